/*
 * Editable combo box whose drop-down narrows to the items whose text contains the typed text,
 * ignoring case. The full sorted list lives in currentList; a key release of an accepted
 * character, or Backspace, replaces the shown items with a filtered view of it, and a mouse click
 * restores the full list. Item text comes from toStr, which a custom StringConverter overrides,
 * and the converter maps typed text back to an item by exact match against the items shown.
 */
package com.velmeria.kaisa.desktopClient.ui;

import com.velmeria.kaisa.model.Attribute;

import java.util.Comparator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.util.StringConverter;

public class FilteredComboBox<T> extends ComboBox<T> {

    private EventHandler<KeyEvent> keyEventHandler;
    private EventHandler<MouseEvent> mouseEventEventHandler;
    private StringConverter<T> stringConverter;
    /**
     * Unfiltered copy that every filter starts from, so narrowing never loses items.
     */
    private ObservableList<T> currentList;

    public FilteredComboBox(ObservableList<T> list) {
        super(list);
        // Sorts the caller's list in place by displayed text before copying it.
        list.sort(Comparator.comparing(this::toStr));
        currentList = FXCollections.observableArrayList(list);
        setEditable(true);

        mouseEventEventHandler = event -> setItems(currentList);
        keyEventHandler = event -> {
            // Keys whose text falls outside this class of letters, digits and dot do not trigger
            // the general filtering; Backspace has empty text, so it takes its own branch.
            if (!event.getText().matches("[a-zA-\u042f\u0430-\u044f0-9\\.]")) {
                if (event.getCode().equals(KeyCode.BACK_SPACE)) {
                    TextField editor = FilteredComboBox.this.getEditor();
                    if (editor.getText() != null) {
                        hide();
                        // Text and caret are captured before setItems and restored after it; the
                        // popup is hidden and shown again only when something matches. Typing "ap"
                        // over [Apple, Grape, Pear] leaves Apple and Grape.
                        int position = editor.getCaretPosition();
                        String text = editor.getText();
                        setItems(currentList.filtered(i -> toStr(i).toLowerCase().contains(text.toLowerCase())));
                        if (!getItems().isEmpty()) {
                            show();
                        }
                        editor.setText(text);
                        editor.positionCaret(position);
                    }
                    return;
                }
                // Down opens the popup if it is closed; every other non-matching key is consumed
                // without filtering.
                if (event.getCode().equals(KeyCode.DOWN)) {
                    if (!isShowing()) {
                        show();
                    }
                    event.consume();
                }
                event.consume();
                return;

            }

            TextField editor = getEditor();
            if (editor.getText() != null) {
                hide();
                int position = editor.getCaretPosition();
                String text = editor.getText();
                setItems(currentList.filtered(i -> toStr(i).toLowerCase().contains(text.toLowerCase())));
                if (!getItems().isEmpty()) {
                    show();
                }
                editor.setText(text);
                editor.positionCaret(position);
            }
        };
        setOnKeyReleased(new WeakEventHandler<>(keyEventHandler));
        setOnMouseClicked(new WeakEventHandler<>(mouseEventEventHandler));

        setConverter(new StringConverter<T>() {
            @Override
            public String toString(T t) {
                return t != null ? toStr(t) : null;
            }

            @Override
            public T fromString(String s) {
                // Matches exact displayed text against the current, possibly filtered, items;
                // returns null for no match, empty items or null text.
                if (s == null || getItems() == null || getItems().isEmpty()) {
                    return null;
                }
                for (T item : getItems()) {
                    if (toStr(item).equals(s)) {
                        return item;
                    }
                }
                return null;
            }
        });
    }

    /**
     * Null becomes an empty string; an attribute with a group shows as group, dot, attribute, such
     * as "Address.City".
     */
    private String toStr(T object) {
        if (object != null) {
            if (stringConverter != null) {
                return stringConverter.toString(object);
            } else if (object instanceof Attribute) {
                Attribute attr = (Attribute) object;
                return attr.getGroup() != null ? attr.getGroup().toString() + "." + attr.toString() : attr.toString();
            } else {
                return object.toString();
            }
        } else {
            return "";
        }
    }

    public StringConverter<T> getStringConverter() {
        return stringConverter;
    }

    /**
     * Also installs the supplied converter as the combo's converter, replacing the constructor's,
     * so typed text is then parsed by it.
     */
    public void setStringConverter(StringConverter<T> stringConverter) {
        this.stringConverter = stringConverter;
        setConverter(stringConverter);
    }

    /**
     * Sorts the given list in place, copies it as the new full list and shows it unfiltered.
     */
    public void setNewItems(ObservableList<T> value) {
        value.sort(Comparator.comparing(this::toStr));
        currentList = FXCollections.observableArrayList(value);
        setItems(currentList);
    }

}
