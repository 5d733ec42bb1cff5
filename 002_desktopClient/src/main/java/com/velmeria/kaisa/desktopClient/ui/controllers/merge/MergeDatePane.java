package com.velmeria.kaisa.desktopClient.ui.controllers.merge;

import com.velmeria.kaisa.desktopClient.util.DatePickerFactory;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import java.time.LocalDate;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.control.DatePicker;

public class MergeDatePane extends MergeAttributePane<DatePicker> {
    private LocalDate newValue;
    private ChangeListener<LocalDate> changeListener;

    /**
     * Конструктор
     *
     * отображает в двух соседних панелях значения старой и основной карточки
     * объекта по выбранному атрибуту, позволяет перенести значение из старой
     * карточки в основную
     *
     * @param objType тип объекта
     * @param oldObj старая карточка объекта
     * @param newObj основная карточка объекта
     */
    public MergeDatePane(ObjType objType, Long dataId, Obj oldObj, Obj newObj)
    {
        super(objType, dataId, oldObj, newObj);
    }

    @Override
    public void copy()
    {
        // The new picker's listener then records the copied date as an edited value of newObj.
        newField.setValue(oldField.getValue());
    }

    @Override
    public void refresh()
    {
        // Restores the date the new card had when the pane was built, which may be null.
        newField.setValue(newValue);
    }

    @Override
    public DatePicker createField(Obj obj, boolean isOldField)
    {
        DatePicker datePicker = DatePickerFactory.create();
        datePicker.setEditable(!isOldField);
        // The stored value must be a LocalDate or null, or the cast throws.
        datePicker.setValue((LocalDate) obj.getValue(attribute.getId()));
        if(!isOldField)
        {
            newValue = (LocalDate) obj.getValue(attribute.getId());
            // Kept in a field because WeakChangeListener holds it only weakly. Without this
            // reference it could be collected, and edits would stop reaching newObj.
            changeListener = (observable, oldValue, value) -> newObj.setEditedValue(attribute.getId(), value);
            datePicker.valueProperty().addListener(new WeakChangeListener<LocalDate>(changeListener));
        }
        return datePicker;
    }
}
