package com.velmeria.kaisa.model.rest;

import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SortParam;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Only objectTypeId is required. The one-argument constructor takes it, and its setter throws
 * NullPointerException on null, but the no-args constructor leaves it null. The defaults below
 * apply except under the all-args constructor, which sets every field.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@RequiredArgsConstructor
public class ObjectListRequestData extends BaseRequestData {
    //хранит id типа объекта
    @NonNull
    private Long objectTypeId;
    //хранит параметры поиска
    private List<SearchParam> searchParams;
    //хранит параметры сортировки
    private List<SortParam> sortParams;
    //хранит id представления, если указан
    private Long objTypeViewId;
    //номер текущей страницы в постраничном отображении
    private int pageNumber = 1;
    //размер страницы в постраничном отображении
    private int pageSize = 100;
    //тип отображаемых объектов, по умолчанию SIMPLE
    private String listMode = "SIMPLE";
    //id объекта для фильтрации
    private Long filterObjectId;
    //массив хранит атрибуты для отображения
    private List<Long> attributes;
    private Obj obj;
    //расширенные параметры поиска
    private List<SearchParam> advanceSearchParams;
    //хранит один id атрибута
    private Long attributeId;
    private Long serial=1L;

 


}
