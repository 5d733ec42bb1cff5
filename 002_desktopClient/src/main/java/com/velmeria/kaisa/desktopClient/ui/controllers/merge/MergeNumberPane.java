/*
 * Merge row for one numeric attribute: the old value shows in a read-only decimal field, and edits
 * in the editable field are written to newObj as a BigDecimal, or as null when the text is empty.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.merge;

import com.velmeria.kaisa.desktopClient.ui.component.DecimalNumberTextField;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.util.StringUtils;

import java.math.BigDecimal;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class MergeNumberPane extends MergeAttributePane<TextField> {

    /**
     * Initial text of the editable field, which refresh restores.
     */
    private String newValue;
    /**
     * Held in a field because the text property gets only a weak wrapper; without this strong
     * reference the listener could be garbage collected and edits would stop reaching newObj.
     */
    private ChangeListener<String> changeListener;

    public MergeNumberPane(ObjType objType, Long dataId, Obj oldObj, Obj newObj) {
        super(objType, dataId, oldObj, newObj);
    }

    @Override
    public void copy() {
        // Setting the text fires the listener, so the copied number also lands in newObj.
        newField.setText(oldField.getText());
    }

    @Override
    public void refresh() {
        newField.setText(newValue);
    }

    @Override
    public TextField createField(Obj obj, boolean disable) {
        DecimalNumberTextField textField = new DecimalNumberTextField();
        textField.setEditable(!disable);
        textField.setText(obj.getStringValue(attribute.getId()));
        if (!disable) {
            newValue = obj.getStringValue(attribute.getId());
            changeListener = (observable, oldValue, newValue) -> newObj.setEditedValue(attribute.getId(), StringUtils.isNotEmpty(newValue) ? new BigDecimal(newValue) : null);
            textField.textProperty().addListener(new WeakChangeListener(changeListener));
        }
        HBox.setHgrow(textField, Priority.ALWAYS);
        return textField;
    }
}
