/*
 * Renders a dialog field as a vertical stack of check boxes, one per entry of the field's value
 * map, each holding its map key as user data and showing the map value as its label. Only the
 * first box is read by getValue, getCellNode and getCheckBox; the other boxes take part only in
 * the initial selection and in clear.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.dialog.field;

import com.velmeria.kaisa.desktopClient.ui.docking.dialog.DBDialog;
import com.velmeria.kaisa.model.FieldMeta;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class DBCheckBoxField extends DBField {

    private final VBox vBox = new VBox(5);

    public DBCheckBoxField(DBDialog dbDialog, FieldMeta fieldMeta, Integer serial) {
        super(dbDialog, fieldMeta, serial);
        // Boxes follow the iteration order of the values map, and the box whose key matches the
        // stored value, ignoring case, starts ticked.
        fieldMeta.getValues().forEach((key, value) -> {
            CheckBox cb = new CheckBox(value);
            cb.setUserData(key);
            HBox.setHgrow(cb, Priority.ALWAYS);
            vBox.getChildren().add(cb);
            if (key.equalsIgnoreCase(fieldMeta.getValue())) {
                cb.setSelected(true);
            }
        });
        getChildren().add(vBox);
    }

    @Override
    public String getValue() {
        // Returns the first box's key when it is ticked, otherwise an empty string, which is also
        // the result with no boxes; e.g. a ticked first box with key "Y" gives "Y".
        return vBox.getChildren().size() > 0 && ((CheckBox) vBox.getChildren().get(0)).isSelected() ? (String) (vBox.getChildren().get(0)).getUserData() : "";
    }

    @Override
    public void clear() {
        if (!vBox.getChildren().isEmpty()) {
            vBox.getChildren().forEach(child -> {
                CheckBox cb = (CheckBox) child;
                // Restores the initial state, but here a box is ticked only when its key equals
                // the stored value with case taken into account.
                cb.setSelected(cb.getUserData().equals(fieldMeta.getValue()));
            });
        }
    }

    @Override
    public Node getCellNode() {
        return vBox.getChildren().size() > 0 ? (Node) vBox.getChildren().get(0) : null;
    }

    @Override
    public void dispose() {

    }

    @Override
    public void buildParams() {
        super.buildParams();
    }

    public CheckBox getCheckBox() {
        return vBox.getChildren().size() > 0 ? (CheckBox) vBox.getChildren().get(0) : null;
    }
}
