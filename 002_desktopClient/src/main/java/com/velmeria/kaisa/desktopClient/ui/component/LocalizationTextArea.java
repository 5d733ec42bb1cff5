/*
 * Plain TextArea that installs a TextInputContextMenu at construction, giving it localized edit
 * items that follow the current selection.
 */
package com.velmeria.kaisa.desktopClient.ui.component;

import javafx.scene.control.TextArea;

/**
 * TextArea с локализированным контекстным меню
 */
public class LocalizationTextArea extends TextArea {

    public LocalizationTextArea() {
        super();
        setContextMenu(new TextInputContextMenu(this));
    }

    public LocalizationTextArea(String text) {
        super(text);
        setContextMenu(new TextInputContextMenu(this));
    }
    
}
