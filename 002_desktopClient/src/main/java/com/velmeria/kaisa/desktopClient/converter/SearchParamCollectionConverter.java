/*
 * Converts saved search parameter collections to text and back, looking them up in the observable
 * list handed in.
 */
package com.velmeria.kaisa.desktopClient.converter;

import com.velmeria.kaisa.model.SearchParamCollection;

import javafx.collections.ObservableList;
import javafx.util.StringConverter;

public class SearchParamCollectionConverter extends StringConverter<SearchParamCollection> {

    private ObservableList<SearchParamCollection> searchParamCollections;

    public SearchParamCollectionConverter(ObservableList<SearchParamCollection> searchParamCollections) {
        this.searchParamCollections = searchParamCollections;
    }

    @Override
    public String toString(SearchParamCollection collection) {
        // Display text comes from toString, while fromString matches on getTitle, so typed text
        // maps back only when it equals a collection's title.
        return (collection != null) ? collection.toString() : "";
    }

    @Override
    public SearchParamCollection fromString(String str) {
        // Walks the list held by reference, so collections added to it later are found too.
        for (SearchParamCollection searchParamCollection : searchParamCollections) {
            if (searchParamCollection.getTitle().equalsIgnoreCase(str)) {
                return searchParamCollection;
            }
        }
        return null;
    }
}
