/*
 * Adds an object type name to SearchResult. Equals, hashCode and toString consider only that name,
 * not the inherited result fields.
 */
package com.velmeria.kaisa.model.rest;

import com.velmeria.kaisa.model.SearchResult;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = false)
@ToString
public class NamedSearchResult extends SearchResult {

    private String objectTypeName;

    public String getObjectTypeName() {
        return objectTypeName;
    }

    public void setObjectTypeName(String objectTypeName) {
        this.objectTypeName = objectTypeName;
    }
}
