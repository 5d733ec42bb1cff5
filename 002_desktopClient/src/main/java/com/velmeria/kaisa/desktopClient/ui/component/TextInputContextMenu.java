/*
 * Localized context menu for any JavaFX TextInputControl, with undo, cut, copy, paste, delete and
 * select all. Each item forwards to the matching control method through a weak handler whose
 * target is kept in a field of the menu. Cut, copy and delete are bound to the control's selected
 * text, so from construction on they are disabled whenever nothing is selected. Labels are loaded
 * once from "controlMessages" by setText.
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
import javafx.scene.control.TextInputControl;

/**
 * Контекстное меню для TextInputControl
 */
public class TextInputContextMenu extends ContextMenu {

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

    public TextInputContextMenu(TextInputControl control) {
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
        // isNotEmpty().not() is true for an empty selection, so the item is disabled exactly when
        // no text is selected.
        miCut.disableProperty().bind(control.selectedTextProperty().isNotEmpty().not());

        miCopy = new MenuItem();
        copyEvent = event -> {
            control.copy();
        };
        miCopy.setOnAction(new WeakEventHandler<>(copyEvent));
        miCopy.disableProperty().bind(control.selectedTextProperty().isNotEmpty().not());

        miPaste = new MenuItem();
        pasteEvent = event -> {
            control.paste();
        };
        miPaste.setOnAction(new WeakEventHandler<>(pasteEvent));

        miDelete = new MenuItem();
        deleteEvent = event -> {
            // For a LocalizationTextField this goes through its overridden replaceSelection, so
            // the mask check also covers deleting the selected text.
            control.replaceSelection("");
        };
        miDelete.setOnAction(new WeakEventHandler<>(deleteEvent));
        miDelete.disableProperty().bind(control.selectedTextProperty().isNotEmpty().not());

        miSelectAll = new MenuItem();
        selectAllEvent = event -> {
            control.selectAll();
        };
        miSelectAll.setOnAction(new WeakEventHandler<>(selectAllEvent));

        getItems().addAll(miUndo, miCut, miCopy, miPaste, miDelete, new SeparatorMenuItem(), miSelectAll);
        setText();
    }

    private void setText() {
        ResourceBundle rb = MessageUtil.getResourceBundle("controlMessages");
        miUndo.setText(rb.getString("miUndo"));
        miCut.setText(rb.getString("miCut"));
        miCopy.setText(rb.getString("miCopy"));
        miPaste.setText(rb.getString("miPaste"));
        miDelete.setText(rb.getString("miDelete"));
        miSelectAll.setText(rb.getString("miSelectAll"));
    }

}
