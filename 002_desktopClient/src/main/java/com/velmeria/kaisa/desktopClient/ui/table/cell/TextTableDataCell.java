/*
 * A plain-text edit cell for TableData rows whose value is shown and edited with HTML-like tags
 * removed. Editing swaps the cell's text for a lazily created TextField and registers the cell
 * with the favourite controller until commit or cancel. Enter and Tab commit, and Escape cancels.
 */
package com.velmeria.kaisa.desktopClient.ui.table.cell;

import com.velmeria.kaisa.desktopClient.ui.controllers.FavoriteController;
import com.velmeria.kaisa.model.TableData;

import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class TextTableDataCell <S extends TableData, T> extends BaseAttributeTableCell <S, T> {
    
    private TextField textField;
    private FavoriteController favoriteController;
    /**
     * Strong reference for the handler, which the field only holds weakly.
     */
    EventHandler<KeyEvent> textFieldHandler;
    
    public TextTableDataCell(FavoriteController favoriteController) {
        super();
        this.favoriteController = favoriteController;
    }
    
    @Override
    public void startEdit() {
        if (!isEmpty()) {
            super.startEdit();
            if (textField == null) {
                createTextField();
            }
            textField.setText(getString());
            setText(null);
            setGraphic(textField);
            // Table user data, when set, overrides the item as the starting text.
            if (getTableView().getUserData() != null) {
                textField.setText(getTableView().getUserData().toString());
            }
            favoriteController.setEditingCell(this);
        }
    }
    
    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getString());
        setGraphic(null);
        favoriteController.setEditingCell(null);
    }
    
    public void commit() {
        if (textField != null) {
            // Unlike a compare-first commit, this always commits the field's text, even when
            // unchanged.
            commitEdit((T) textField.getText());
        }
        favoriteController.setEditingCell(null);
    }
    
    @Override
    protected void updateItem(T o, boolean empty) {
                
        super.updateItem(o, empty);
        
        if (!empty) {
            
            if (isEditing()) {
                // A reused editing cell reloads the field from its new item.
                if (textField != null) {
                    textField.setText(getString());
                }
                setText(null);
                setGraphic(textField);
            } else {
                    setGraphic(null);
                    setText(getString());
            }
        }
    }
    
    private void createTextField() {
        textField = new TextField();
        textFieldHandler = t -> {
            if (t.getCode().equals(KeyCode.ENTER) || t.getCode().equals(KeyCode.TAB)) {
                commit();
            } else if (t.getCode().equals(KeyCode.ESCAPE)) {        
                cancelEdit();
            }
        };
        textField.setOnKeyPressed(new WeakEventHandler<>(textFieldHandler));
    }
    
    @Override
    public String getString() {
        String res = null;
        if (getItem() != null && getItem().toString() != null) {
            // The non-greedy pattern removes each <...> span, so "<b>Hi</b>" becomes "Hi". A null
            // item gives null.
            res =  getItem().toString().replaceAll("\\<.*?>","");
        }
        return res;
    }
}
