/*
 * Links an attribute pane with a dialog field. The pane is given at construction, while the field
 * stays null until setDbField attaches one.
 */
package com.velmeria.kaisa.desktopClient.model;

import com.velmeria.kaisa.desktopClient.ui.docking.dialog.field.DBField;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.AttributePane;

/***
 * Класс, позволяющий получить данные о действии атрибута
 */
public class AttributeAction {
    AttributePane attributePane;
    /**
     * Both fields are package-private, so classes in this package can read or write them without
     * going through the accessors.
     */
    DBField dbField;

    public AttributeAction(AttributePane attributePane) {
        this.attributePane = attributePane;
    }

    public AttributePane getAttributePane() {
        return attributePane;
    }

    public void setAttributePane(AttributePane attributePane) {
        this.attributePane = attributePane;
    }

    public DBField getDbField() {
        return dbField;
    }

    public void setDbField(DBField dbField) {
        this.dbField = dbField;
    }
}
