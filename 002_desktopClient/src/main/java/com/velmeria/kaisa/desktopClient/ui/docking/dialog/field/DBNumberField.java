/*
 * Wraps a NumberTextField that starts with the FieldMeta value. getValue returns the current text,
 * and clear restores the starting value.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.dialog.field;

import com.velmeria.kaisa.desktopClient.ui.component.NumberTextField;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.DBDialog;
import com.velmeria.kaisa.model.FieldMeta;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class DBNumberField extends DBField {

    private NumberTextField textField = new NumberTextField();

    public DBNumberField(DBDialog dbDialog, FieldMeta fieldMeta, Integer serial) {
        super(dbDialog, fieldMeta, serial);
        textField.setText(fieldMeta.getValue());
        HBox.setHgrow(textField, Priority.ALWAYS);
        // disableOther stays true while the text is non-null and non-empty, and turns false again
        // once the text is emptied.
        disableOther.bind(textField.textProperty().isNotNull().and(textField.textProperty().isNotEmpty()));
        getChildren().add(textField);
    }

    @Override
    public String getValue() {
        return textField.getText();
    }

    @Override
    public void clear() {
        textField.setText(fieldMeta.getValue());
    }

    @Override
    public Node getCellNode() {
        return textField;
    }

    @Override
    public void buildParams() {
        super.buildParams();
    }
}
