package com.velmeria.kaisa.model.rest;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

/**
 * Only the no-args constructor exists, so objId and relationId stay null until set, and their
 * setters reject null. Equality ignores inherited fields.
 */
@Data
@NoArgsConstructor
public class RelationListRequestData extends BaseRequestData {
    //хранит id объекта для которого надо искать связки
    @NonNull
    private Long objId;
    //хранит id связки для поиска по ней
    @NonNull
    private Long relationId;
    //номер текущей страницы в постраничном отображении
    private int pageNumber=1;
    //размер страницы в постраничном отображении
    private int pageSize=100;
    //id объекта для фильтрации
    private Long filterObjectId;
    //у объекта все связки
    private boolean allChildrens;
    //массив хранит атрибуты для отображения
    private List<Long> attributes;
    //хранит id связок
    private List<Long> relations;


}
