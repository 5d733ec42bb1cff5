/*
 * Base for the dialog's field widgets: an HBox that starts with a fixed-width, right-aligned title
 * label, followed by whatever control the subclass adds. Subclasses supply getValue, clear and
 * getCellNode, and checkRequired builds on getValue. When the metadata has a disable parameter,
 * the disableOther flag is forwarded to the dialog to disable the listed fields. buildParams is
 * meant to run after the dialog has created all its fields, since it finds other fields by system
 * name and makes this one depend on a lookup field's chosen id.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.dialog.field;

import com.velmeria.kaisa.desktopClient.ui.docking.Disposable;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.DBDialog;
import com.velmeria.kaisa.desktopClient.util.ClearUtil;
import com.velmeria.kaisa.model.FieldMeta;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

public abstract class DBField extends HBox implements Disposable {
    protected TextFlow lblTitle;
    /**
     * Set or bound by subclasses; its changes reach the dialog only when a disable list is
     * configured.
     */
    protected BooleanProperty disableOther = new SimpleBooleanProperty();
    protected DBDialog dbDialog;
    /**
     * When set, overrides the system name from the metadata; see getSystemName.
     */
    private String systemName;
    /**
     * Kept as a strong reference because it is registered only through a WeakChangeListener.
     */
    private ChangeListener<Boolean> disableChangeListener;
    private ChangeListener<Number> dictionaryChangeListener;
    private Text text;
    private Integer serial;
    protected FieldMeta fieldMeta;

    public DBField(DBDialog dbDialog, FieldMeta fieldMeta, Integer serial) {
        this.dbDialog = dbDialog;
        this.fieldMeta = fieldMeta;
        this.serial = serial;
        HBox.setHgrow(this, Priority.ALWAYS);
        VBox.setVgrow(this, Priority.ALWAYS);
        setAlignment(Pos.BASELINE_CENTER);
        setSpacing(5);
        // E.g. a required field titled "Name" shows "Name*:".
        text = new Text(fieldMeta.getTitle() + (fieldMeta.isRequired() ? "*" : "") + ":");
        lblTitle = new TextFlow(text);
        lblTitle.setMinWidth(150);
        lblTitle.setMaxWidth(150);
        lblTitle.setTextAlignment(TextAlignment.RIGHT);
        // The disable parameter is passed to dbDialog.disableFields unparsed, together with each
        // new flag value.
        String disableList = fieldMeta.getParams() != null ? fieldMeta.getParams().get("disable") : null;
        if (disableList != null && !disableList.isEmpty()) {
            disableChangeListener = (observable, oldValue, newValue) -> {
                dbDialog.disableFields(disableList, newValue);
            };
            disableOther.addListener(new WeakChangeListener<>(disableChangeListener));
        }
        getChildren().add(lblTitle);
    }

    public String getSystemName() {
        if (systemName == null) {
            return fieldMeta.getSystemName();
        }
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public abstract String getValue();

    public boolean checkRequired() {
        // True means validation fails: the field is required and its value is null or empty.
        return fieldMeta.isRequired() && (getValue() == null || getValue().isEmpty());
    }

    public String getLabelText() {
        return fieldMeta.getTitle();
    }

    public abstract void clear();

    public abstract Node getCellNode();

    public Text getText() {
        return text;
    }

    public Integer getSerial() {
        return serial;
    }

    public void buildParams() {
        // A disableBy field starts disabled and stays so unless the named field is a
        // DBComboboxField, whose chosen id then drives it.
        if (fieldMeta.getParams() != null && fieldMeta.getParams().containsKey("disableBy")) {
            setDisable(true);
            String systemName = fieldMeta.getParams().get("disableBy");
            // The serial suffix links fields of the same repeated group, e.g. "city" with serial 3
            // looks up "city_3".
            DBField field = dbDialog.findFieldBySystemName(systemName + (getSerial() != null ? "_" + getSerial() : ""));
            if (field != null && field instanceof DBComboboxField) {
                // Enabled only while the lookup's id is a positive number.
                setDisable((((DBComboboxField) field).getDictionaryCombobox().getDictionaryID() == null || ((DBComboboxField) field).getDictionaryCombobox().getDictionaryID() <= 0));
                dictionaryChangeListener = (observable, oldValue, newValue) -> {
                    // Null, -1 or 0 disables this field and resets it through clear; any other id
                    // enables it.
                    if (newValue == null || newValue.longValue() == -1L || newValue.longValue() == 0L) {
                        setDisable(true);
                        clear();
                    } else {
                        setDisable(false);
                    }
                };
                ((DBComboboxField) field).getDictionaryCombobox().dictionaryIDProperty().addListener(new WeakChangeListener<>(dictionaryChangeListener));
            }
        }
    }

    public boolean isDisableOther() {
        return disableOther.get();
    }

    public BooleanProperty disableOtherProperty() {
        return disableOther;
    }

    @Override
    public void dispose() {
        // Removes the children and drops references, then ClearUtil.clearFields handles the
        // remaining fields; dbDialog is null afterwards, so buildParams can no longer run.
        getChildren().clear();
        lblTitle = null;
        text = null;
        dictionaryChangeListener = null;

        dbDialog = null;
        ClearUtil.clearFields(this);
    }
}
