/*
 * Turns one field's metadata into a dialog input control. The numeric type code picks one of
 * eleven field classes, and each one gets the owning dialog, the metadata and an optional serial.
 * The control is then set to grow horizontally inside an HBox. Callers set the serial with
 * setSerial, which returns the builder, before calling build.
 */
package com.velmeria.kaisa.desktopClient.builder;

import com.velmeria.kaisa.desktopClient.ui.docking.dialog.DBDialog;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.field.DBCheckBoxField;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.field.DBComboboxField;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.field.DBDateField;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.field.DBField;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.field.DBFileField;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.field.DBHiddenField;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.field.DBImageField;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.field.DBLabelField;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.field.DBNumberField;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.field.DBRadioButtonField;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.field.DBTextAreaField;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.field.DBTextField;
import com.velmeria.kaisa.model.FieldMeta;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class DBFieldBuilder {

    private FieldMeta field;
    private DBDialog dbDialog;
    /**
     * Stays null unless setSerial is called, and is passed unchanged to whichever field class is
     * chosen.
     */
    private Integer serial;

    public DBFieldBuilder(DBDialog dbDialog, FieldMeta field) {
        this.dbDialog = dbDialog;
        this.field = field;
    }

    /**
     * Codes 1 to 11 map in order to label, text, text area, radio button, check box, combo box,
     * hidden, date, file, number and image fields; any other code matches no case and leaves
     * dbField null.
     */
    public DBField build() {
        DBField dbField = null;
        switch (field.getType()) {
            case 1:
                dbField = new DBLabelField(dbDialog, field, serial);
                break;
            case 2:
                dbField = new DBTextField(dbDialog, field, serial);
                break;
            case 3:
                dbField = new DBTextAreaField(dbDialog, field, serial);
                break;
            case 4:
                dbField = new DBRadioButtonField(dbDialog, field, serial);
                break;
            case 5:
                dbField = new DBCheckBoxField(dbDialog, field, serial);
                break;
            case 6:
                dbField = new DBComboboxField(dbDialog, field, serial);
                break;
            case 7:
                dbField = new DBHiddenField(dbDialog, field, serial);
                break;
            case 8:
                dbField = new DBDateField(dbDialog, field, serial);
                break;
            case 9:
                dbField = new DBFileField(dbDialog, field, serial);
                break;
            case 10:
                dbField = new DBNumberField(dbDialog, field, serial);
                break;
            case 11:
                dbField = new DBImageField(dbDialog, field, serial);
                break;
        }
        // Lets the field take the spare width when it sits in an HBox row.
        HBox.setHgrow(dbField, Priority.ALWAYS);
        return dbField;
    }

    public Integer getSerial() {
        return serial;
    }

    /**
     * Returns this so calls can chain, e.g. new DBFieldBuilder(dialog, meta).setSerial(3).build()
     * gives the field serial 3.
     */
    public DBFieldBuilder setSerial(Integer serial) {
        this.serial = serial;
        return this;
    }
}
