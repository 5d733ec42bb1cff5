/*
 * Builds one radio button for each entry in the FieldMeta values map. The button shows the entry's
 * value and stores its key as user data, and getValue returns that key. The starting selection is
 * the key matching the FieldMeta value, ignoring case, or the first button when the value is
 * empty. clear reapplies the preset.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.dialog.field;

import com.velmeria.kaisa.desktopClient.ui.docking.dialog.DBDialog;
import com.velmeria.kaisa.model.FieldMeta;

import javafx.scene.Node;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class DBRadioButtonField extends DBField {

    final ToggleGroup group = new ToggleGroup();
    final VBox vBox = new VBox(5d);

    public DBRadioButtonField(DBDialog dbDialog, FieldMeta fieldMeta, Integer serial) {
        super(dbDialog, fieldMeta, serial);
        HBox.setHgrow(vBox, Priority.ALWAYS);
        VBox.setVgrow(vBox, Priority.ALWAYS);
        fieldMeta.getValues().entrySet().forEach(entry -> {
            RadioButton rb = new RadioButton(entry.getValue());
            rb.setUserData(entry.getKey());
            HBox.setHgrow(rb, Priority.ALWAYS);
            rb.setToggleGroup(group);
            vBox.getChildren().add(rb);
            // If several keys match ignoring case, the ToggleGroup keeps only the last one
            // selected.
            if (entry.getKey().equalsIgnoreCase(fieldMeta.getValue())) {
                rb.setSelected(true);
            }
        });

        // If the value is non-empty but matches no key, nothing is selected and getValue returns
        // "".
        if ((fieldMeta.getValue() == null || fieldMeta.getValue().isEmpty()) && !vBox.getChildren().isEmpty()) {
            ((RadioButton)vBox.getChildren().get(0)).setSelected(true);
        }

        getChildren().add(vBox);
    }

    @Override
    public String getValue() {
        return group.getSelectedToggle() == null ? "" : (String)group.getSelectedToggle().getUserData();
    }

    @Override
    public void clear() {
        // With no buttons, clear does nothing.
        if (!vBox.getChildren().isEmpty()) {
            if (fieldMeta.getValue() != null && !fieldMeta.getValue().isEmpty()) {
                vBox.getChildren().forEach(child -> {
                    RadioButton rb = ((RadioButton) child);
                    // Keys are matched with exact equals here. If no key matches, the current
                    // selection is left as it is.
                    if (rb.getUserData().equals(fieldMeta.getValue())) {
                        rb.setSelected(true);
                    }
                });
            } else {
                ((RadioButton) vBox.getChildren().get(0)).setSelected(true);
            }
        }
    }

    @Override
    public Node getCellNode() {
        // Uses the first radio button as the cell node, or null when the map is empty.
        return vBox.getChildren().size() > 0 ? vBox.getChildren().get(0) : null;
    }

    @Override
    public void buildParams() {
        super.buildParams();
    }

}
