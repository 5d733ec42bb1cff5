/*
 * Holds a numbered list of attachment panes for one object and the files the user has removed. The
 * constructor adds one RequestFilePane per given FileData, or one empty pane with a new serial
 * when there are none. Callers read three lists from the box: files still shown, files to remove,
 * and rows to remove that have a positive serial. Every child is cast to RequestFilePane, so only
 * such panes may be added.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.request;

import com.velmeria.kaisa.desktopClient.model.FileData;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.util.ObjUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.layout.VBox;

public class RequestFileBox extends VBox {

    private final double width;
    private final ObjType objType;
    /**
     * Counter used by renameFiles; it is a field because the lambda there cannot change a local
     * variable.
     */
    private int i;
    private Attribute attribute;
    private final Obj obj;
    /**
     * Files taken out of the box; getRemoved returns this list itself, not a copy.
     */
    private List<FileData> removed;

    public RequestFileBox(Obj obj, List<FileData> fileDatas, Attribute attribute, double width, ObjType objType) {
        super(5);
        i = 1;
        removed = new ArrayList<>();
        this.obj = obj;
        this.attribute = attribute;
        this.width = width;
        this.objType = objType;
        if (fileDatas == null || fileDatas.isEmpty()) {
            addFile();
        } else {
            fileDatas.forEach(this::addFile);
        }
    }

    private void addFile(FileData fileData) {
        RequestFilePane requestFilePane = new RequestFilePane(fileData, this);
        if (fileData == null) {
            // A pane without FileData still needs a serial, so it gets a new one.
            requestFilePane.setSerial(ObjUtil.getSerial());
        }
        getChildren().add(requestFilePane);
        // Renumbered after each add, so labels always run 1..n in the order the panes appear.
        renameFiles();
    }

    void addFile() {
        addFile(null);
    }

    void renameFiles() {
        i = 1;
        getChildren().stream().map(child -> (RequestFilePane) child).forEach(child -> {
            child.setText("Копия документа № " + (i++));
        });
    }

    public double getPanelWidth() {
        return width;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    /**
     * Files removed from the box, followed by those still shown whose panes are flagged for
     * removal.
     */
    public List<FileData> getRemoveData() {
        List<FileData> fileDatas = new ArrayList<>();
        fileDatas.addAll(removed);
        fileDatas.addAll(getChildren()
                .stream()
                .map(child -> (RequestFilePane) child)
                .filter(RequestFilePane::isToRemove)
                .map(RequestFilePane::getFileData).collect(Collectors.toList()));
        return fileDatas;
    }

    /**
     * Empty panes are left out, so the list holds only panes that hold a file.
     */
    public List<FileData> getFileDatas() {
        return getChildren()
                .stream()
                .map(child -> (RequestFilePane) child)
                .filter(child -> !child.isEmpty())
                .map(RequestFilePane::getFileData).collect(Collectors.toList());
    }

    /**
     * Only entries with a serial above zero, from panes still shown and from removed files, are
     * returned.
     */
    public List<FileData> getRemoveDBData() {
        List<FileData> fileDatas = new ArrayList<>();
        fileDatas.addAll(getChildren()
                .stream()
                .map(child -> (RequestFilePane) child)
                .filter(child -> child.getSerial() > 0)
                .map(RequestFilePane::getFileData).collect(Collectors.toList()));
        fileDatas.addAll(removed.stream().filter(data -> data.getSerial() > 0).collect(Collectors.toList()));
        return fileDatas;
    }

    public Long getObjectId() {
        return obj.getId();
    }

    public List<FileData> getRemoved() {
        return removed;
    }

    /**
     * Replaces the list, so a list got earlier from getRemoved no longer reflects the box.
     */
    public void setRemoved(List<FileData> removed) {
        this.removed = removed;
    }

    public void disableFields() {
        getChildren().stream().filter(child -> child instanceof RequestFilePane).forEach(child -> ((RequestFilePane) child).disableFields());
    }

    public ObjType getObjType() {
        return objType;
    }

    public Obj getObj() {
        return obj;
    }
}
