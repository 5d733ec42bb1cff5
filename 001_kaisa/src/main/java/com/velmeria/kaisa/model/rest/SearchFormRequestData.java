/*
 * Carries a search form request: the object type ids to search and, optionally, attribute ids. Its
 * equality includes the fields of BaseRequestData.
 */
package com.velmeria.kaisa.model.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Rest-query со списком типов объектов и списком атрибутов
 */
@EqualsAndHashCode(callSuper = true)
@ToString
@NoArgsConstructor
@RequiredArgsConstructor
@AllArgsConstructor
public class SearchFormRequestData extends BaseRequestData{
    /**
     * Lombok's required-args and all-args constructors and the annotated setter throw
     * NullPointerException on a null list; the no-args constructor leaves it null.
     */
    @NonNull
    private List<Long> objectTypeIdList;

    private List<Long> attributes;

    @NonNull
    public List<Long> getObjectTypeIdList() {
        return objectTypeIdList;
    }

    public List<Long> getAttributes() {
        return attributes;
    }

    public void setObjectTypeIdList(@NonNull List<Long> objectTypeIdList) {
        this.objectTypeIdList = objectTypeIdList;
    }

    public void setAttributes(List<Long> attributes) {
        this.attributes = attributes;
    }
}
