/*
 * Wraps an Attribute as a row of JavaFX properties for a column-settings table: attribute title,
 * group title and a visibility flag. The properties are created once in the constructor, so the
 * setters change their values in place and any bindings made through the property getters stay
 * attached.
 */
package com.velmeria.kaisa.desktopClient.model.setting;

import com.velmeria.kaisa.model.Attribute;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class SettingAttributeColumnData {

    private Attribute attribute;
    private StringProperty attributeTitle;
    private StringProperty groupTitle;
    private BooleanProperty visible;

    /**
     * The attribute must not be null, because its toString and group are read at once. The visible
     * flag starts false.
     */
    public SettingAttributeColumnData(Attribute attribute) {
        this.attribute = attribute;
        this.visible = new SimpleBooleanProperty();
        this.attributeTitle = new SimpleStringProperty(attribute.toString());
        // An attribute with no group gets an empty group title instead of null.
        this.groupTitle = new SimpleStringProperty(attribute.getGroup() != null ? attribute.getGroup().toString() : "");
    }

    public Attribute getAttribute() {
        return attribute;
    }

    /**
     * Replacing the attribute does not refresh either title property; both keep the values taken
     * from the first attribute.
     */
    public void setAttribute(Attribute attribute) {
        this.attribute = attribute;
    }

    public String getAttributeTitle() {
        return attributeTitle.get();
    }

    public StringProperty attributeTitleProperty() {
        return attributeTitle;
    }

    public void setAttributeTitle(String attributeTitle) {
        this.attributeTitle.set(attributeTitle);
    }

    public String getGroupTitle() {
        return groupTitle.get();
    }

    public StringProperty groupTitleProperty() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle.set(groupTitle);
    }

    public boolean isVisible() {
        return visible.get();
    }

    public BooleanProperty visibleProperty() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible.set(visible);
    }

}
