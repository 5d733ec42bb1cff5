/*
 * Wraps a date picker as a dialog field whose stored value is a dd.MM.yyyy string, parsed on
 * creation and on clear and formatted back in getValue. While a date is chosen, disableOther is
 * true.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.dialog.field;

import com.velmeria.kaisa.desktopClient.ui.docking.dialog.DBDialog;
import com.velmeria.kaisa.desktopClient.util.DatePickerFactory;
import com.velmeria.kaisa.model.FieldMeta;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class DBDateField extends DBField {
    private DatePicker datePicker;

    public DBDateField(DBDialog dbDialog, FieldMeta fieldMeta, Integer serial) {
        super(dbDialog, fieldMeta, serial);

        // A null or empty stored value gives an empty picker; text that is not in dd.MM.yyyy form
        // makes LocalDate.parse throw out of the constructor.
        datePicker = DatePickerFactory.create(fieldMeta.getValue() != null && !fieldMeta.getValue().isEmpty() ? LocalDate.parse(fieldMeta.getValue(), DateTimeFormatter.ofPattern("dd.MM.yyyy")) : null);
        HBox.setHgrow(datePicker, Priority.ALWAYS);
        // Binding keeps disableOther equal to whether a date is chosen, so it cannot also be set
        // directly.
        super.disableOther.bind(datePicker.valueProperty().isNotNull());
        getChildren().add(datePicker);
    }

    @Override
    public String getValue() {
        // Day and month are zero-padded to two digits; no date gives an empty string.
        return datePicker.getValue() != null ? datePicker.getValue().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) : "";
    }

    @Override
    public void clear() {
        datePicker.setValue(fieldMeta.getValue() != null && !fieldMeta.getValue().isEmpty() ? LocalDate.parse(fieldMeta.getValue(), DateTimeFormatter.ofPattern("dd.MM.yyyy")) : null);
    }

    @Override
    public Node getCellNode() {
        return datePicker;
    }

    @Override
    public void buildParams() {
        super.buildParams();
    }
}
