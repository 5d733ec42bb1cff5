/*
 * Lets a combo box show ComboItem entries by their text and map typed text back to an item from
 * its list.
 */
package com.velmeria.kaisa.desktopClient.converter;

import com.velmeria.kaisa.desktopClient.model.ComboItem;

import java.util.List;

import javafx.util.StringConverter;

public class ComboItemStringConverter extends StringConverter<ComboItem> {

    private List<ComboItem> items;

    public ComboItemStringConverter(List<ComboItem> items) {
        this.items = items;
    }

    @Override
    public String toString(ComboItem cmbItem) {
        // A null item shows as an empty string.
        return (cmbItem != null) ? cmbItem.getText() : "";
    }

    @Override
    public ComboItem fromString(String fieldForScan) {
        for (ComboItem cmbItem : getItems()) {
            // Matching ignores case and the first match wins; if nothing matches, fromString
            // returns null.
            if (cmbItem.getText().equalsIgnoreCase(fieldForScan)) {
                return cmbItem;
            }
        }
        return null;
    }

    private List<ComboItem> getItems() {
        return items;
    }

    /**
     * Replaces the whole item list used by later lookups.
     */
    public void setOperations(List<ComboItem> items) {
        this.items = items;
    }
}
