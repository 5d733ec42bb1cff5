/*
 * Merge row for one text attribute shown in a multi-line area: the old side is read-only, and
 * every change in the editable area is written straight to newObj as its edited value.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.merge;

import com.velmeria.kaisa.desktopClient.ui.component.AttributeTextArea;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class MergeTextAreaPane extends MergeAttributePane<TextArea> {

    /**
     * Starting text of the editable area, which refresh restores.
     */
    private String newValue;
    private ChangeListener<String> changeListener;

    public MergeTextAreaPane(ObjType objType, Long dataId, Obj oldObj, Obj newObj) {
        super(objType, dataId, oldObj, newObj);
    }

    @Override
    public void copy() {
        newField.setText(oldField.getText());
    }

    @Override
    public void refresh() {
        newField.setText(newValue);
    }

    @Override
    public TextArea createField(Obj obj, boolean isOldField) {
        AttributeTextArea textArea = new AttributeTextArea(attribute);
        textArea.setEditable(!isOldField);
        textArea.setText(obj.getStringValue(attribute.getId()));
        // Equal minimum and maximum of 100 fix the height.
        textArea.setMinHeight(100);
        textArea.setMaxHeight(100);
        if (!isOldField) {
            newValue = obj.getStringValue(attribute.getId());
            // The lambda's newValue is the changed text and shadows the field of the same name.
            changeListener = (observable, oldValue, newValue) -> newObj.setEditedValue(attribute.getId(), newValue);
            textArea.textProperty().addListener(new WeakChangeListener(changeListener));
        }
        HBox.setHgrow(textArea, Priority.ALWAYS);
        return textArea;
    }
}
