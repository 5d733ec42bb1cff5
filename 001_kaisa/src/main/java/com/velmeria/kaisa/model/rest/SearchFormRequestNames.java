/*
 * Adds object type names to a search form request; equality and text form here use only these
 * names, not the inherited id lists.
 */
package com.velmeria.kaisa.model.rest;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class SearchFormRequestNames extends SearchFormRequestData {


    private List<String> objectTypeNames;

    public List<String> getObjectTypeNames() {
        return objectTypeNames;
    }

    public void setObjectTypeNames(List<String> objectTypeNames) {
        this.objectTypeNames = objectTypeNames;
    }
}
