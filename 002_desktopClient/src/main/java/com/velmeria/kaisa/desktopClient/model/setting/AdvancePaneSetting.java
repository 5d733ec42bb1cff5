/*
 * Holds a pane's title, expanded flag and show-title flag as JavaFX properties that are created
 * lazily. Every getter and setter goes through the matching property method, so each property is
 * built with its default the first time it is read or written. The title starts as a fixed default
 * label, and both flags start true.
 */
package com.velmeria.kaisa.desktopClient.model.setting;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class AdvancePaneSetting {

    private StringProperty title;
    private BooleanProperty expanded;
    private BooleanProperty showTitle;

    public String getTitle() {
        return titleProperty().get();
    }

    public StringProperty titleProperty() {
        if (title == null) {
            title = new SimpleStringProperty("Новая панель");
        }
        return title;
    }

    public void setTitle(String title) {
        titleProperty().set(title);
    }

    public boolean isExpanded() {
        return expandedProperty().get();
    }

    /**
     * This is private, unlike titleProperty, so outside code can read and set the flag but cannot
     * bind to it.
     */
    private BooleanProperty expandedProperty() {
        if (expanded == null) {
            expanded = new SimpleBooleanProperty(true);
        }
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        expandedProperty().set(expanded);
    }

    public boolean isShowTitle() {
        return showTitleProperty().get();
    }

    private BooleanProperty showTitleProperty() {
        if (showTitle == null) {
            showTitle = new SimpleBooleanProperty(true);
        }
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitleProperty().set(showTitle);
    }

}
