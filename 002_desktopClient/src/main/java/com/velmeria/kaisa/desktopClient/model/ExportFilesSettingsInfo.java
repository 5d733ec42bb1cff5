/*
 * Holds the state of the attribute-file export settings as one serializable value: the two
 * radio-button states, the split-by-subfolder checkbox, the directory text, a loaded Obj and the
 * list of ExportFileData rows. The constructor fills every field at once, and the setters replace
 * fields one by one. Nothing here validates or links the fields, so keeping the two radio states
 * consistent is up to the caller. Because the class is Serializable, a non-null Obj or
 * ExportFileData must itself be serializable for an instance to serialize.
 */
package com.velmeria.kaisa.desktopClient.model;

import com.velmeria.kaisa.model.Obj;

import java.io.Serializable;
import java.util.List;

/**
 * @name Экспорт Файлов Аттрибутов - Класс настроек
 *
 * @descr Класс хранящий в себе значения настроек экспорта
 *
 */
public class ExportFilesSettingsInfo implements Serializable {

    /**
     * These states are boxed Booleans, so each can be null when no value was stored, and unboxing
     * a null one into a boolean throws NullPointerException.
     */
    private Boolean rbSelectObjectsState;
    private Boolean rbSelectSearchState;
    private Boolean cbSplitBySubfolderState;
    /**
     * The directory path is kept as raw text, with no check that it exists or is well formed.
     */
    private String tfDirectoryPath;
    private Obj loadObj;
    /**
     * The constructor and setter store the list reference as passed, so later changes made through
     * the caller's reference show up here.
     */
    private List<ExportFileData> exportFileDatas;

    public ExportFilesSettingsInfo(Boolean rbSelectObjectsState, Boolean rbSelectSearchState,
            Boolean cbSplitBySubfolderState, String tfDirectoryPath, Obj loadObj,
            List<ExportFileData> exportFileDatas) {
        this.rbSelectObjectsState = rbSelectObjectsState;
        this.rbSelectSearchState = rbSelectSearchState;
        this.cbSplitBySubfolderState = cbSplitBySubfolderState;
        this.tfDirectoryPath = tfDirectoryPath;
        this.loadObj = loadObj;
        this.exportFileDatas = exportFileDatas;
    }

    public Boolean getRbSelectObjectsState() {
        return rbSelectObjectsState;
    }

    public void setRbSelectObjectsState(Boolean rbSelectObjectsState) {
        this.rbSelectObjectsState = rbSelectObjectsState;
    }

    public Boolean getRbSelectSearchState() {
        return rbSelectSearchState;
    }

    public void setRbSelectSearchState(Boolean rbSelectSearchState) {
        this.rbSelectSearchState = rbSelectSearchState;
    }

    public Boolean getCbSplitBySubfolderState() {
        return cbSplitBySubfolderState;
    }

    public void setCbSplitBySubfolderState(Boolean cbSplitBySubfolderState) {
        this.cbSplitBySubfolderState = cbSplitBySubfolderState;
    }

    public String getTfDirectoryPath() {
        return tfDirectoryPath;
    }

    public void setTfDirectoryPath(String tfDirectoryPath) {
        this.tfDirectoryPath = tfDirectoryPath;
    }

    public Obj getLoadObj() {
        return loadObj;
    }

    public void setLoadObj(Obj loadObj) {
        this.loadObj = loadObj;
    }

    public List<ExportFileData> getExportFileDatas() {
        return exportFileDatas;
    }

    public void setExportFileDatas(List<ExportFileData> exportFileDatas) {
        this.exportFileDatas = exportFileDatas;
    }

}
