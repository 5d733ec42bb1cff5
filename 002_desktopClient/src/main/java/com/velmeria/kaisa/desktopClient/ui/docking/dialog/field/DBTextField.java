/*
 * A dialog field that edits one text value through a localization text field, which starts from
 * the field metadata's value. Its text is the field's value and the field itself is its cell node.
 * The disableOther flag follows whether any text is present. Dispose releases the base field
 * first, then the text field.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.dialog.field;

import com.velmeria.kaisa.desktopClient.ui.component.LocalizationTextField;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.DBDialog;
import com.velmeria.kaisa.model.FieldMeta;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class DBTextField extends DBField {

    private LocalizationTextField textField;

    public DBTextField(DBDialog dbDialog, FieldMeta fieldMeta, Integer serial) {
        super(dbDialog, fieldMeta, serial);
        textField = new LocalizationTextField(fieldMeta.getValue());
        textField.setMask(fieldMeta.getMask());
        textField.setMask(fieldMeta.getMaskText());
        HBox.setHgrow(textField, Priority.ALWAYS);
        // disableOther is true only while the text is non-null and non-empty, so typing one
        // character sets it and deleting all text clears it.
        disableOther.bind(textField.textProperty().isNotNull().and(textField.textProperty().isNotEmpty()));
        getChildren().add(textField);
    }

    @Override
    public String getValue() {
        return textField.getText();
    }

    @Override
    public void clear() {
        // Clear restores the metadata value instead of emptying the box, so a non-empty default
        // keeps disableOther true after clear.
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
    
    @Override
    public void dispose() {
        super.dispose();
        textField.dispose();
        // Once the reference is dropped, getValue, clear and getCellNode would dereference null,
        // so dispose must be the last call on this field.
        textField = null;
    }
}
