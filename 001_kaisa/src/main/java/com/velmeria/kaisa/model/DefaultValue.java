/*
 * Display row holding an attribute title, its group title and a default value as JavaFX string
 * properties for table binding. There are no setters, but the property objects returned by the
 * accessors can still be written, so values change only through them.
 */
package com.velmeria.kaisa.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class DefaultValue {
    private final StringProperty attributeTitle;
    private final StringProperty groupTitle;
    private final StringProperty value;

    public DefaultValue(String attributeTitle, String groupTitle, String value) {
        this.attributeTitle = new SimpleStringProperty(attributeTitle);
        this.groupTitle = new SimpleStringProperty(groupTitle);
        this.value = new SimpleStringProperty(value);
    }

    public String getGroupTitle() {
        return groupTitle.get();
    }

    public StringProperty groupTitleProperty() {
        return groupTitle;
    }

    public String getValue() {
        return value.get();
    }

    public StringProperty valueProperty() {
        return value;
    }

    public String getAttributeTitle() {
        return attributeTitle.get();
    }

    public StringProperty attributeTitleProperty() {
        return attributeTitle;
    }
}
