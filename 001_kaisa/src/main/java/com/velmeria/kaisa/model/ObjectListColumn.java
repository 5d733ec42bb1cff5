/*
 * Describes a list column by attribute and group ids, with the titles, width and visibility held
 * as lazily created JavaFX properties for binding. Lombok generates getters only where none is
 * written, which here means getAttributeId and getGroupId. It also generates a setter for groupId
 * alone.
 */
package com.velmeria.kaisa.model;

import java.io.Serializable;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.Getter;
import lombok.Setter;

@Getter
public class ObjectListColumn implements Serializable {

    private Long attributeId;
    private StringProperty attributeTitle;
    @Setter
    private Long groupId;
    private StringProperty groupTitle;
    private IntegerProperty width;
    private BooleanProperty visible;

    public ObjectListColumn(Long attributeId, Long groupId) {
        this.attributeId = attributeId;
        this.groupId = groupId;
    }

    public String getAttributeTitle() {
        return attributeTitle != null ? attributeTitle.get() : "";
    }

    public StringProperty attributeTitleProperty() {
        if (attributeTitle == null) {
            attributeTitle = new SimpleStringProperty();
        }
        return attributeTitle;
    }

    public void setAttributeTitle(String attributeTitle) {
        attributeTitleProperty().set(attributeTitle);
    }

    /**
     * Treats a missing property and a stored 0 alike and reports 100. After setWidth(0) this
     * returns 100, while widthProperty().get() still returns 0.
     */
    public int getWidth() {
        return width != null && width.getValue() != 0 ? width.get() : 100;
    }

    public IntegerProperty widthProperty() {
        if (width == null) {
            // Starts a new property at 100, matching what getWidth reports before the property
            // exists.
            width = new SimpleIntegerProperty(100);
        }
        return width;
    }

    public void setWidth(int width) {
        widthProperty().set(width);
    }

    public boolean getVisible() {
        // A column counts as visible until a property exists and is set to false.
        return visible == null || visible.get();
    }

    public BooleanProperty visibleProperty() {
        if (visible == null) {
            // Created as true, so creating the property does not hide the column.
            visible = new SimpleBooleanProperty(true);
        }
        return visible;
    }

    public void setVisible(boolean visible) {
        visibleProperty().set(visible);
    }

    /**
     * Returns an empty string until a group title is set.
     */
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

}
