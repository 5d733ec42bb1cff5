/*
 * Describes one column by the ids of its attribute, group and block, with the three titles and a
 * size held as JavaFX properties that UI controls can bind to. Each property is created on first
 * request through its xxxProperty method. Plain getters read a property only if it exists,
 * returning an empty string or 0 otherwise. Setters create the property before storing the value.
 */
package com.velmeria.kaisa.model;

import java.io.Serializable;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObjectColumn implements Serializable {

    /**
     * The three ids are fixed by the constructor; no setters change them.
     */
    private Long attributeId;
    private StringProperty attributeTitle;
    private Long groupId;
    private StringProperty groupTitle;
    private Long blockId;
    private StringProperty blockTitle;
    private IntegerProperty size;

    public ObjectColumn(Long attributeId, Long groupId, Long blockId) {
        this.attributeId = attributeId;
        this.groupId = groupId;
        this.blockId = blockId;
    }

    public Long getAttributeId() {
        return attributeId;
    }

    /**
     * Does not create the property, so reading a title never allocates one.
     */
    public String getAttributeTitle() {
        return attributeTitle != null ? attributeTitle.get() : "";
    }

    /**
     * Returns the same instance after the first call, so a binding made here still sees later
     * setAttributeTitle calls.
     */
    public StringProperty attributeTitleProperty() {
        if (attributeTitle == null) {
            attributeTitle = new SimpleStringProperty();
        }
        return attributeTitle;
    }

    public void setAttributeTitle(String attributeTitle) {
        attributeTitleProperty().set(attributeTitle);
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getGroupTitle() {
        return groupTitle != null ? groupTitle.get() : "";
    }

    public StringProperty groupTitleProperty() {
        if (groupTitle == null) {
            groupTitle = new SimpleStringProperty();
        }
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        groupTitleProperty().set(groupTitle);
    }

    public Long getBlockId() {
        return blockId;
    }

    /**
     * Returns an empty string until a block title is set or bound.
     */
    public String getBlockTitle() {
        return blockTitle != null ? blockTitle.get() : "";
    }

    public StringProperty blockTitleProperty() {
        if (blockTitle == null) {
            blockTitle = new SimpleStringProperty();
        }
        return blockTitle;
    }

    public void setBlockTitle(String blockTitle) {
        blockTitleProperty().set(blockTitle);
    }

    /**
     * Reports 0 while no size has been set or bound.
     */
    public int getSize() {
        return size != null ? size.get() : 0;
    }

    public IntegerProperty sizeProperty() {
        if (size == null) {
            size = new SimpleIntegerProperty();
        }
        return size;
    }

    public void setSize(int size) {
        sizeProperty().set(size);
    }

}
