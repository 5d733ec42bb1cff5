/*
 * Holds one row of copy settings: an attribute and the group it belongs to, plus a flag saying
 * whether that row should be copied. The two ids are plain Long fields and cannot be observed. The
 * titles and the flag are JavaFX properties, so a table column or a checkbox can bind to them
 * through the xxxProperty accessors, and edits made there show up in getCopy() and the title
 * getters.
 */
package com.velmeria.kaisa.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class CopySetting {
    private Long attributeId;
    private StringProperty attributeTitle;
    private Long groupId;
    private StringProperty groupTitle;
    private BooleanProperty copy;

    /**
     * The copy argument is unboxed when the SimpleBooleanProperty is built, so passing null throws
     * NullPointerException. Null titles are accepted and kept as null values.
     */
    public CopySetting(Long attributeId, String attributeTitle, Long groupId, String groupTitle, Boolean copy) {
        this.attributeId = attributeId;
        this.attributeTitle = new SimpleStringProperty(attributeTitle);
        this.groupTitle = new SimpleStringProperty(groupTitle);
        this.copy = new SimpleBooleanProperty(copy);
        this.groupId = groupId;
    }

    public Long getAttributeId() {
        return attributeId;
    }

    /**
     * Changing either id through its setter fires no property event, unlike the title and flag
     * setters.
     */
    public void setAttributeId(Long attributeId) {
        this.attributeId = attributeId;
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

    public boolean getCopy() {
        return copy.get();
    }

    public BooleanProperty copyProperty() {
        return copy;
    }

    public void setCopy(boolean copy) {
        this.copy.set(copy);
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }
}
