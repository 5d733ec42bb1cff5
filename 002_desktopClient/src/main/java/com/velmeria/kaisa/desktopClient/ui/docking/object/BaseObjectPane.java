/*
 * A base pane that shows one object: it holds the object, its type, the object's versions keyed by
 * language id and a change flag. Callers construct it and then call build. Build lays out a padded
 * border pane with a toolbar on top and lets the subclass prepare data for a new or copied object.
 * It then stores the object under its language id, reports saved objects to the object service as
 * shown, and collects attributes of type 10 or 5. Subclasses supply the type, view settings, view
 * service and GUI refreshes.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.object;

import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.service.ViewService;
import com.velmeria.kaisa.desktopClient.ui.component.htmleditor.CustomHTMLEditor;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.Waitable;
import com.velmeria.kaisa.desktopClient.ui.table.TablePane;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RelationHeader;
import com.velmeria.kaisa.model.ViewSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public abstract class BaseObjectPane extends WaitPane implements Waitable {

    protected ObjType objType;
    /**
     * Keys are language ids; an object with a language id already present replaces the earlier
     * entry.
     */
    protected final HashMap<Long, Obj> objMap;

    protected Obj obj;
    /**
     * Starts false; subclasses and callers flip it through setChangeProperty and can observe it
     * through changeProperty().
     */
    final BooleanProperty changeProperty;
    protected TablePane objectsListPane;
    protected ObjData objData;
    /**
     * When non-null, build takes the new-object path even for an object that already has an id.
     */
    Map<Long, Obj> copyObjMap;
    protected BorderPane bpMain;
    ToolBar hbSmallButton;

    protected Button btnSave;
    protected Button btnCancel;
    protected Boolean editable;
    protected EventHandler<ActionEvent> btnSaveHandler;
    protected EventHandler<ActionEvent> btnCancelHandler;
    protected EventHandler<KeyEvent> keyEventHandler;

    private boolean showWindowsInsteadTabs;
    List<Attribute> fileAttributes = new ArrayList<>();

    public BaseObjectPane(ObjData objData, TablePane objectsListPane) {
        this.objectsListPane = objectsListPane;
        this.objData = objData;
        objMap = new HashMap<>();
        changeProperty = new SimpleBooleanProperty(false);
    }

    public BaseObjectPane build() {
        if (objData != null) {
            obj = objData.getObj();
            objType = objData.getObjType();
        }
        bpMain = new BorderPane();
        bpMain.setPadding(new Insets(5));
        getChildren().addAll(bpMain);

        hbSmallButton = new ToolBar();
        hbSmallButton.setPadding(new Insets(5));
        HBox.setHgrow(hbSmallButton, Priority.ALWAYS);
        bpMain.setTop(hbSmallButton);

        // The new-object path runs when there is no object, the object is unsaved (null id) or a
        // copy map is set. processNewObjectData must leave obj non-null, because the next line
        // dereferences it.
        if (obj == null || obj.getId() == null || copyObjMap != null) {
            processNewObjectData();
        }
        objMap.put(obj.getLanguageId(), obj);

        // Only objects with an id are reported, and isObjectShow keeps the same id from being
        // reported twice.
        if (obj.getId() != null && !AppEngine.getInstance().getObjectService().isObjectShow(obj.getId())) {
            AppEngine.getInstance().getObjectService().showObject(obj.getId());
        }
        
        // This list is rebuilt on every build and keeps only attributes whose type code is 10 or
        // 5.
        fileAttributes = objType.getAllAttributes().stream().filter(attribute -> attribute.getAttributeType() == 10 || attribute.getAttributeType() == 5).collect(Collectors.toList());

        return this;
    }

    void removeOnSave() {
        // Nodes are found by the selector "CustomHTMLEditor" and cast, so every match must be a
        // CustomHTMLEditor.
        lookupAll("CustomHTMLEditor").forEach(editor -> ((CustomHTMLEditor) editor).removeSpans());
    }

    protected abstract void processNewObjectData();

    public abstract ObjType getObjType();

    public abstract ViewSetting getViewSetting();

    public abstract ViewService getViewService();

    public BooleanProperty changeProperty() {
        return changeProperty;
    }

    public boolean getChangeProperty() {
        return changeProperty.get();
    }

    public void setChangeProperty(boolean changeProperty) {
        this.changeProperty.set(changeProperty);
    }

    /**
     * Returns null by default, so callers must handle a pane that has no dock tab.
     */
    public DockTab getDockTab() {
        return null;
    }

    public List<RelationHeader> getRelationHeaders() {
        return null;
    }

    /**
     * @return the obj
     */
    public Obj getObj() {
        return obj;
    }

    public abstract void refreshGUI();

    public abstract void refreshEDITGUI();

    public void setShowWindowsInsteadTabs(boolean showWindowsInsteadTabs) {
        this.showWindowsInsteadTabs = showWindowsInsteadTabs;
    }

    public boolean isShowWindowsInsteadTabs() {
        return showWindowsInsteadTabs;
    }

    public ToolBar getHbSmallButton() {
        return hbSmallButton;
    }

    public List<Attribute> getFileAttributes() {
        return fileAttributes;
    }
}
