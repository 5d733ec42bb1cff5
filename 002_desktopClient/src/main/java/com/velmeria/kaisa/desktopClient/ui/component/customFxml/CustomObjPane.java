/*
 * Holds the state of a JavaFX object-editing pane: the loaded object with its id and type, and
 * toolbar buttons and a view-setting combo box that are handed in through setters. It also keeps
 * group panes by id, relation blocks, attribute nodes, reports and handlers, which other code
 * fills through public fields and the list getters. Its methods forward actions to those parts:
 * refresh one group pane, delete ids from every relation block, strip spans from HTML editors
 * before saving, or close the tab or window. prepareWait binds the pane's size to its tab pane
 * once. dispose clears and nulls everything and must be the last call.
 */
package com.velmeria.kaisa.desktopClient.ui.component.customFxml;

import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.service.BarcodeService;
import com.velmeria.kaisa.desktopClient.ui.component.htmleditor.CustomHTMLEditor;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.Waitable;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.GroupPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.block.RelationBlockPane;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ReportInfo;
import com.velmeria.kaisa.model.ViewSetting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class CustomObjPane extends WaitPane implements Waitable {

    /**
     * Public string constants exposed for other classes; none of them is read inside this class.
     */
    public static final String CUSTOM_PANE_NODE_PREFIX = "customPane";
    public final static String MULTY_PANE_PREFIX = "multyTextPane_";
    public final static String TEXT_PANE_PREFIX = "textPane_";
    public final static String DICTIONARY_PANE_PREFIX = "dictionaryPane_";
    public final static String GROUP_PANE_PREFIX = "groupPane_";
    public final static String DATE_PANE_PREFIX = "datePane_";
    public final static String FILE_PANE_PREFIX = "filePane_";
    public final static String IMAGE_PANE_PREFIX = "imagePane_";
    public final static String FXML_VIEW_NAME_PREFIX = "FXML: ";

    /**
     * Created with each pane and handed out through getBarcodeService; dispose sets it to null.
     */
    private BarcodeService barcodeService = new BarcodeService();
    private DockTab dockTab;
    private Long objId;
    private Obj obj;
    private ObjType objType;
    private Obj disableObj;
    private ToggleButton btnEdit;
    private Button btnCancel;
    private Button btnSave;
    private Button btnSaveAndExit;
    private Button btnDelete;
    private Button btnRefresh;
    private Button btnCopy;
    private ComboBox<ViewSetting> cbViewSetting;

    private boolean defaultValuesDialog;
    /**
     * Guards prepareWait so the size bindings are set up at most once until dispose resets it.
     */
    private boolean sizeBound = false;
    private List<ReportInfo> reports = new ArrayList<>();
    private List<EventHandler> reportHandlers = new ArrayList<>();

    /**
     * Public collections assigned by other code; the methods here only read them, so
     * deleteRelationObjects and refreshGroupPane need them set first.
     */
    public List<RelationBlockPane> relationBlockArrayList;
    public List<Node> attributeNodes;
    public LinkedHashMap<Long, GroupPane> groupMap;
    public List<Attribute> attributes = new ArrayList<>();
    private List<EventHandler> handlers = new ArrayList<>();
    /**
     * Starts false; exposed both as a plain boolean and as the property itself so callers can bind
     * to it or listen to it.
     */
    BooleanProperty changeProperty = new SimpleBooleanProperty(false);

    /**
     * True only when an object is loaded and it has no id yet; false when no object is set or the
     * object already has an id.
     */
    public boolean notCreatedNewObj() {
        return Objects.nonNull(obj) && Objects.isNull(obj.getId());
    }

    /**
     * Requires setBtnEdit to have been called first; passing true disables the edit toggle.
     */
    public void setDisableEditing(Boolean value) {
        btnEdit.setDisable(value);
    }

    /**
     * Resolves an id with the explicit argument taking priority: getObjId(5L, data) returns 5
     * whatever data holds, getObjId(null, data) returns the id of data's object, and null comes
     * back when both sources are missing.
     */
    public static Long getObjId(Long objId, ObjData objData) {

        if (objId != null) {
            return objId;
        }

        if (objData != null && objData.getObj() != null) {
            return objData.getObj().getId();
        }

        return null;
    }

    /**
     * Delegates to the docking tab's close request, so setDockTab must have been called before.
     */
    public void closeCurrentTab() {
        dockTab.requestClose();
    }

    public void removeOnSave() {
        // lookupAll takes a CSS selector, and a bare name is a type selector that matches nodes
        // whose type selector is CustomHTMLEditor (by default the class's simple name), so the
        // cast holds for each match under this pane.
        lookupAll("CustomHTMLEditor").forEach(e -> ((CustomHTMLEditor) e).removeSpans());
    }

    public boolean getChangeProperty() {
        return changeProperty.get();
    }

    public BooleanProperty getChangePropertyItem() {
        return changeProperty;
    }

    public void setChangeProperty(boolean changeProperty) {
        this.changeProperty.set(changeProperty);
    }

    /**
     * Fires a close-request event at the owning stage instead of closing it directly, so
     * close-request handlers registered on the stage run; the pane must sit in a scene whose
     * window is a Stage.
     */
    public void close() {
        Stage stage = (Stage) getScene().getWindow();
        stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));

    }

    /**
     * Forwards the same id list to every relation block in turn; relationBlockArrayList must be
     * assigned before this is called.
     */
    public void deleteRelationObjects(ArrayList<Long> objIds) {
        for (RelationBlockPane relationBlockPane : relationBlockArrayList) {
            relationBlockPane.deleteObjects(objIds);
        }

    }

    /**
     * Binds preferred width to the tab pane's width and preferred height to its height minus 50,
     * so a 600-pixel-high tab pane gives a preferred height of 550. Nothing happens without a tab
     * and tab pane, and the sizeBound flag stops a second bind on later calls.
     */
    public void prepareWait() {
        if (getDockTab() != null && getDockTab().getTabPane() != null && !isSizeBound()) {
            prefWidthProperty().bind(getDockTab().getTabPane().widthProperty());
            prefHeightProperty().bind(getDockTab().getTabPane().heightProperty().subtract(50d));
            setSizeBound(true);
        }
    }

    /**
     * An id with no group pane in the map is ignored rather than failing.
     */
    public void refreshGroupPane(Long groupID) {
        GroupPane groupPane = groupMap.get(groupID);
        if (groupPane != null) {
            groupPane.refresh();
        }
    }

    /**
     * Returns the same combo box as getCbViewSetting, only with a raw type.
     */
    public ComboBox getViewCombobox() {
        return cbViewSetting;
    }

    /**
     * Empties each collection before dropping it, then nulls every field including the change
     * property and the buttons. Treat this as the last call on the pane: afterwards the getters
     * return null and the change-property accessors have no property left to read.
     */
    public void dispose() {

        barcodeService = null;
        changeProperty = null;
        if (reports != null) {
            reports.clear();
        }
        reports = null;
        if (reportHandlers != null) {
            reportHandlers.clear();
        }
        reportHandlers = null;
        if (relationBlockArrayList != null) {
            relationBlockArrayList.clear();
        }
        relationBlockArrayList = null;
        if (attributeNodes != null) {
            attributeNodes.clear();
        }
        attributeNodes = null;
        if (groupMap != null) {
            groupMap.clear();
        }
        groupMap = null;
        if (attributes != null) {
            attributes.clear();
        }
        attributes = null;
        if (handlers != null) {
            handlers.clear();
        }
        handlers = null;


        // Reset here so that a later prepareWait would bind the size again.
        sizeBound = false;
        defaultValuesDialog = false;


        objId = null;
        obj = null;
        objType = null;
        disableObj = null;

        btnEdit = null;
        btnCancel = null;
        btnSave = null;
        btnSaveAndExit = null;
        btnDelete = null;
        btnRefresh = null;
        btnCopy = null;
        // Only the items are emptied and the reference dropped; this method does not detach the
        // combo box from the scene graph.
        if (cbViewSetting != null)
            cbViewSetting.getItems().clear();
        cbViewSetting = null;
    }

    public BarcodeService getBarcodeService() {
        return barcodeService;
    }

    public DockTab getDockTab() {
        return dockTab;
    }

    public void setDockTab(DockTab dockTab) {
        this.dockTab = dockTab;
    }

    public Long getObjId() {
        return objId;
    }

    public void setObjId(Long objId) {
        this.objId = objId;
    }

    public Obj getObj() {
        return obj;
    }

    public void setObj(Obj obj) {
        this.obj = obj;
    }

    public ObjType getObjType() {
        return objType;
    }

    public void setObjType(ObjType objType) {
        this.objType = objType;
    }

    public Obj getDisableObj() {
        return disableObj;
    }

    public void setDisableObj(Obj disableObj) {
        this.disableObj = disableObj;
    }

    public ToggleButton getBtnEdit() {
        return btnEdit;
    }

    public void setBtnEdit(ToggleButton btnEdit) {
        this.btnEdit = btnEdit;
    }

    public Button getBtnCancel() {
        return btnCancel;
    }

    public void setBtnCancel(Button btnCancel) {
        this.btnCancel = btnCancel;
    }

    public Button getBtnSave() {
        return btnSave;
    }

    public void setBtnSave(Button btnSave) {
        this.btnSave = btnSave;
    }

    public Button getBtnSaveAndExit() {
        return btnSaveAndExit;
    }

    public void setBtnSaveAndExit(Button btnSaveAndExit) {
        this.btnSaveAndExit = btnSaveAndExit;
    }

    public Button getBtnDelete() {
        return btnDelete;
    }

    public void setBtnDelete(Button btnDelete) {
        this.btnDelete = btnDelete;
    }

    public Button getBtnRefresh() {
        return btnRefresh;
    }

    public void setBtnRefresh(Button btnRefresh) {
        this.btnRefresh = btnRefresh;
    }

    public Button getBtnCopy() {
        return btnCopy;
    }

    public void setBtnCopy(Button btnCopy) {
        this.btnCopy = btnCopy;
    }

    public ComboBox<ViewSetting> getCbViewSetting() {
        return cbViewSetting;
    }

    public void setCbViewSetting(ComboBox<ViewSetting> cbViewSetting) {
        this.cbViewSetting = cbViewSetting;
    }

    public boolean isDefaultValuesDialog() {
        return defaultValuesDialog;
    }

    public void setDefaultValuesDialog(boolean defaultValuesDialog) {
        this.defaultValuesDialog = defaultValuesDialog;
    }

    public boolean isSizeBound() {
        return sizeBound;
    }

    public void setSizeBound(boolean sizeBound) {
        this.sizeBound = sizeBound;
    }

    /**
     * Returns the live list, so callers fill it by adding to it directly; the other list getters
     * below behave the same way.
     */
    public List<ReportInfo> getReports() {
        return reports;
    }

    public List<EventHandler> getReportHandlers() {
        return reportHandlers;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public List<EventHandler> getHandlers() {
        return handlers;
    }
}
