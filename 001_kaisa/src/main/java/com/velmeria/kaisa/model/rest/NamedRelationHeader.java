/*
 * Extends RelationHeader with two display names: an object type name and a search attribute name.
 */
package com.velmeria.kaisa.model.rest;

import com.velmeria.kaisa.model.RelationHeader;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality, hashCode and toString use only the two name fields, so headers that differ only in
 * inherited fields compare equal.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class NamedRelationHeader extends RelationHeader {

    private String objectTypeName;
    private String searchAttributeName;

    public String getObjectTypeName() {
        return objectTypeName;
    }

    public String getSearchAttributeName() {
        return searchAttributeName;
    }

    public void setObjectTypeName(String objectTypeName) {
        this.objectTypeName = objectTypeName;
    }

    public void setSearchAttributeName(String searchAttributeName) {
        this.searchAttributeName = searchAttributeName;
    }
}
