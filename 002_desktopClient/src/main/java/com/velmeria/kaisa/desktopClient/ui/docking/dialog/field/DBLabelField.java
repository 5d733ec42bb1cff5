/*
 * A DBField that shows only its FieldMeta title, centred and stretched across the row. Its value
 * is always empty and clear does nothing. The title node also serves as its table cell node.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.dialog.field;

import com.velmeria.kaisa.desktopClient.ui.docking.dialog.DBDialog;
import com.velmeria.kaisa.model.FieldMeta;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.text.Text;

public class DBLabelField extends DBField {

    public DBLabelField(DBDialog dbDialog, FieldMeta fieldMeta, Integer serial) {
        super(dbDialog, fieldMeta, serial);
        setAlignment(Pos.BASELINE_CENTER);
        setMaxWidth(Double.MAX_VALUE);
        // -1 is Region.USE_COMPUTED_SIZE, so the title's width follows its text.
        lblTitle.setMinWidth(-1d);
        lblTitle.setMaxWidth(-1d);
        ((Text)lblTitle.getChildren().get(0)).setText(fieldMeta.getTitle());
    }

    @Override
    public String getValue() {
        return "";
    }

    @Override
    public void clear() {

    }

    @Override
    public Node getCellNode() {
        return lblTitle;
    }

    @Override
    public void buildParams() {
        super.buildParams();
    }

}
