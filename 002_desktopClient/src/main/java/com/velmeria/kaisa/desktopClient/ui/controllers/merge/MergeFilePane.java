/*
 * A merge row for file attributes. Copying sends the old pane's copy data to the new pane as a
 * file name. Refresh restores the main card's file string that was read when the new field was
 * built.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.merge;

import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

public class MergeFilePane extends MergeAttributePane<MergeFileAttributePane>
{

    private String newValue;

    public MergeFilePane(ObjType objType, Long dataId, Obj oldObj, Obj newObj)
    {
        super(objType, dataId, oldObj, newObj);
    }

    @Override
    public void copy()
    {
        // Only the displayed file name is changed. Nothing in this class writes it into newObj's
        // edited values.
        newField.setFileName(oldField.getCopyData());
    }

    @Override
    public void refresh()
    {
        newField.setFileName(newValue);
    }

    @Override
    public MergeFileAttributePane createField(Obj obj, boolean isOldField)
    {
        MergeFileAttributePane fileAttributePane = new MergeFileAttributePane(obj, attribute, objType);
        fileAttributePane.setEdit(!isOldField);
        if(!isOldField)
        {
            // The main card's starting string value is captured for refresh and may be null if the
            // card has none.
            newValue = obj.getStringValue(attribute.getId());
        }
        return fileAttributePane;
    }
}
