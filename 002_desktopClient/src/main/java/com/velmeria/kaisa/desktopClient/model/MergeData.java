/*
 * Holds a selected Obj together with an old and a new merge Obj. It reports the merge as done once
 * the old object holds no attribute values and no group records.
 */
package com.velmeria.kaisa.desktopClient.model;

import com.velmeria.kaisa.model.Obj;

/**
 * Информация о слиянии. Выбранный объект и его дубли
 */
public class MergeData {

    private Obj obj;
    private Obj oldMergeObj;
    private Obj newMergeObj;

    public Obj getObj() {
        return obj;
    }

    public void setObj(Obj obj) {
        this.obj = obj;
    }

    public Obj getOldMergeObj() {
        return oldMergeObj;
    }

    public void setOldMergeObj(Obj oldMergeObj) {
        this.oldMergeObj = oldMergeObj;
    }

    public Obj getNewMergeObj() {
        return newMergeObj;
    }

    public void setNewMergeObj(Obj newMergeObj) {
        this.newMergeObj = newMergeObj;
    }

    /**
     * Throws NullPointerException if oldMergeObj was never set, so set it before calling this.
     */
    public boolean isMerged() {
        return oldMergeObj.getAttributeValues().isEmpty() && oldMergeObj.getAllGroupRecords().isEmpty();
    }
}
