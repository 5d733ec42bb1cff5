/*
 * A merge row for dictionary attributes, built on two DictionaryCombobox controls, an old
 * read-only one and a new editable one. Only the new combo has a listener on its dictionary id,
 * which writes the chosen entry into the main card's edited values. Copy and refresh therefore
 * change the main card only through that id change. When the field is built, the main card's
 * starting entry is kept so refresh can restore it.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.merge;

import com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox.DictionaryCombobox;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;

public class MergeDictionaryPane extends MergeAttributePane<DictionaryCombobox>
{

    /**
     * The listener is held in a field because the combo gets only a WeakChangeListener wrapper.
     * Without this strong reference it could be garbage-collected and stop updating newObj.
     */
    private ChangeListener<Number> changeListener;

    private Dictionary newValue;

    public MergeDictionaryPane(ObjType objType, Long dataId, Obj oldObj, Obj newObj)
    {
        super(objType, dataId, oldObj, newObj);
    }

    @Override
    public void copy()
    {
        // The text is set before the id because the listener reads the combo's text when the id
        // changes. Reversing the order would store the previous text with the new id.
        newField.setText(oldField.getText());
        newField.setDictionaryID(oldField.getDictionaryID());
    }

    @Override
    public void refresh()
    {
        if(newValue != null)
        {
            newField.setText(newValue.getName());
            newField.setDictionaryID(newValue.getId());
        }
        else
        {
            // No starting entry is shown as empty text with id 0. The listener turns an id of 0 or
            // less into a null edited value.
            newField.setText("");
            newField.setDictionaryID(0L);
        }
    }

    @Override
    public DictionaryCombobox createField(Obj obj, boolean isOldField)
    {
        DictionaryCombobox dictionaryCombobox = new DictionaryCombobox(attribute);
        dictionaryCombobox.setEditable(!isOldField);
        Object value = obj.getValue(attribute.getId());
        if(value != null)
        {
            Dictionary map = (Dictionary) value;
            dictionaryCombobox.setText(map.getName());
            dictionaryCombobox.setDictionaryID(map.getId());
        }
        if(!isOldField)
        {
            newValue = (Dictionary) value;
            changeListener = (observable, oldValue, id) ->
            {
                if(id != null && id.longValue() > 0L)
                {
                    // For example, choosing an entry with id 15 stores Dictionary(15, current
                    // combo text) as the edited value. A null or non-positive id clears it.
                    newObj.setEditedValue(attribute.getId(), new Dictionary(id.longValue(), dictionaryCombobox.getText()));
                }
                else
                {
                    newObj.setEditedValue(attribute.getId(), null);
                }
            };
            dictionaryCombobox.dictionaryIDProperty().addListener(new WeakChangeListener<Number>(changeListener));
        }
        return dictionaryCombobox;
    }
}
