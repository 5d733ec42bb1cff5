/*
 * Holds pane defaults as lazily created JavaFX properties: default-height and show-button flags,
 * both true, and a title width of 150. Every accessor goes through its property method, so each
 * property is made with its default on first read or write.
 */
package com.velmeria.kaisa.desktopClient.model.setting;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class SettingPaneSetting {

    private BooleanProperty defaultHeight;
    private BooleanProperty showButton;
    private IntegerProperty titleWidth;

    public boolean isDefaultHeight() {
        return defaultHeightProperty().get();
    }

    /**
     * This is private, so the default-height flag can be read and set but not bound from outside,
     * unlike showButton and titleWidth.
     */
    private BooleanProperty defaultHeightProperty() {
        if (defaultHeight == null) {
            defaultHeight = new SimpleBooleanProperty(true);
        }
        return defaultHeight;
    }

    public boolean isShowButton() {
        return showButtonProperty().get();
    }

    public BooleanProperty showButtonProperty() {
        if (showButton == null) {
            showButton = new SimpleBooleanProperty(true);
        }
        return showButton;
    }

    public void setShowButton(boolean showButton) {
        showButtonProperty().set(showButton);
    }

    public void setDefaultHeight(boolean defaultHeight) {
        defaultHeightProperty().set(defaultHeight);
    }

    /**
     * Returns an Integer autoboxed from the int property value, so it is never null.
     */
    public Integer getTitleWidth() {
        return titleWidthProperty().get();
    }

    public IntegerProperty titleWidthProperty() {
        if (titleWidth == null) {
            titleWidth = new SimpleIntegerProperty(150);
        }
        return titleWidth;
    }

    public void setTitleWidth(int titleWidth) {
        titleWidthProperty().set(titleWidth);
    }

}
