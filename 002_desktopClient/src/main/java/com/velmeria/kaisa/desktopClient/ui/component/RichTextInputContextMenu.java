/*
 * Context menu for a rich text area with undo, cut, copy, paste, delete and select-all items
 * acting on the given control. Item labels come from the "controlMessages" resource bundle and are
 * read once by setText during construction. A listener on the control's selected text enables or
 * disables cut, copy and delete, and it runs only when the selection changes. Action handlers are
 * held in fields so the weak wrappers set on the items stay valid for the menu's lifetime.
 */
package com.velmeria.kaisa.desktopClient.ui.component;

import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import org.apache.commons.lang3.StringUtils;
import org.fxmisc.richtext.GenericStyledArea;

/**
 * Контекстное меню для GenericStyledArea
 */
public class RichTextInputContextMenu extends ContextMenu {

    private MenuItem miUndo = new MenuItem();
    private MenuItem miCut;
    private MenuItem miCopy;
    private MenuItem miPaste;
    private MenuItem miDelete;
    private MenuItem miSelectAll;

    private EventHandler<ActionEvent> undoEvent;
    private EventHandler<ActionEvent> cutEvent;
    private EventHandler<ActionEvent> copyEvent;
    private EventHandler<ActionEvent> pasteEvent;
    private EventHandler<ActionEvent> deleteEvent;
    private EventHandler<ActionEvent> selectAllEvent;

    public RichTextInputContextMenu(GenericStyledArea control) {
        super();

        undoEvent = event -> {
            control.undo();
        };
        miUndo.setOnAction(new WeakEventHandler<>(undoEvent));

        miCut = new MenuItem();
        cutEvent = event -> {
            control.cut();
        };
        miCut.setOnAction(new WeakEventHandler<>(cutEvent));

        miCopy = new MenuItem();
        copyEvent = event -> {
            control.copy();
        };
        miCopy.setOnAction(new WeakEventHandler<>(copyEvent));

        miPaste = new MenuItem();
        pasteEvent = event -> {
            control.paste();
        };
        miPaste.setOnAction(new WeakEventHandler<>(pasteEvent));

        miDelete = new MenuItem();
        deleteEvent = event -> {
            // Replacing the selection with an empty string removes the selected text without
            // touching the clipboard.
            control.replaceSelection("");
        };
        miDelete.setOnAction(new WeakEventHandler<>(deleteEvent));

        miSelectAll = new MenuItem();
        selectAllEvent = event -> {
            control.selectAll();
        };
        miSelectAll.setOnAction(new WeakEventHandler<>(selectAllEvent));

        // The control is a raw GenericStyledArea, so the new value arrives untyped and is cast to
        // String. StringUtils.isEmpty treats null and "" alike as no selection.
        control.selectedTextProperty().addListener((observable, oldValue, newValue) -> {
            miCut.setDisable(StringUtils.isEmpty((String) newValue));
            miCopy.setDisable(StringUtils.isEmpty((String) newValue));
            miDelete.setDisable(StringUtils.isEmpty((String) newValue));
        });

        getItems().addAll(miUndo, miCut, miCopy, miPaste, miDelete, new SeparatorMenuItem(), miSelectAll);
        setText();
    }

    private void setText() {
        // getString throws MissingResourceException if any of the six keys is absent.
        ResourceBundle rb = MessageUtil.getResourceBundle("controlMessages");
        miUndo.setText(rb.getString("miUndo"));
        miCut.setText(rb.getString("miCut"));
        miCopy.setText(rb.getString("miCopy"));
        miPaste.setText(rb.getString("miPaste"));
        miDelete.setText(rb.getString("miDelete"));
        miSelectAll.setText(rb.getString("miSelectAll"));
    }

}
