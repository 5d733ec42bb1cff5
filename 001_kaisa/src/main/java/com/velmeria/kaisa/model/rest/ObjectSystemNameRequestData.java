package com.velmeria.kaisa.model.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Equals and hashCode compare only the four fields declared here, not inherited ones.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObjectSystemNameRequestData extends BaseRequestData {

    // имя типа объекта
    private String objTypeName;
    // системное имя объекта
    private String systemName;
    // имя атрибута
    private String attrName;
    // массив хранит атрибуты для отображения
    private List<Long> attributes;

}
