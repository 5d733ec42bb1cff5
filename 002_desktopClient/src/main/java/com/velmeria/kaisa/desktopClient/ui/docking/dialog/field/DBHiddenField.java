/*
 * A DBField that is neither drawn nor laid out. It reports its FieldMeta value unchanged, so it
 * carries a fixed value through the dialog.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.dialog.field;

import com.velmeria.kaisa.desktopClient.ui.docking.dialog.DBDialog;
import com.velmeria.kaisa.model.FieldMeta;

import javafx.scene.Node;

public class DBHiddenField extends DBField {

    public DBHiddenField(DBDialog dbDialog, FieldMeta fieldMeta, Integer serial) {
        super(dbDialog, fieldMeta, serial);
        setVisible(false);
        // setManaged(false) also frees its layout space, not only its visibility.
        setManaged(false);
    }

    @Override
    public String getValue() {
        return fieldMeta.getValue();
    }

    @Override
    public void clear() {
    }

    @Override
    public Node getCellNode() {
        // Offers no node for a table cell.
        return null;
    }

    @Override
    public void buildParams() {
        super.buildParams();
    }
}
