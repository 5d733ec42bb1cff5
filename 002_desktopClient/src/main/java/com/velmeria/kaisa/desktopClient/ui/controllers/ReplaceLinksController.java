/*
 * Lets the user pick a replacement object from a dictionary combobox and has the server repoint
 * every link held by the given objects to it, optionally deleting the old objects afterwards. init
 * must run first, because it stores the shared fields and builds the combobox that every handler
 * reads. In merge mode, a background task first fetches the old and new objects and collects their
 * conflicting attributes and group records. It then shows a merge window and copies the user's
 * choices into a fresh object before calling the same replace step. Server calls run in WaitPane
 * tasks; on failure a warning dialog can restart the same step.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.FileData;
import com.velmeria.kaisa.desktopClient.model.MergeData;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.DictionaryDialog;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox.DictionaryCombobox;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.controllers.merge.MergeObjectsController;
import com.velmeria.kaisa.desktopClient.ui.docking.DockManager;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Group;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for the replace-links and merge window; its FXML fields are injected, and everything
 * else is set in init.
 */
public class ReplaceLinksController {
    public static Logger log = LogManager.getLogger(ReplaceLinksController.class);

    @FXML
    public Button btnAdd;
    @FXML
    public WaitPane wpMain;
    @FXML
    Label lblObject;
    @FXML
    TextField tfObject;
    @FXML
    Label lblReplaceTo;
    @FXML
    HBox hbNewObject;
    @FXML
    Button btnOpen;
    @FXML
    CheckBox cbDeleteAfterReplace;
    @FXML
    Button btnReplace;
    @FXML
    Button btnCancel;

    private DictionaryCombobox dictionaryCombobox;
    private Loader application;
    private String resourceBundleName;
    private ObjType objType;
    /**
     * Objects whose links are being replaced; their ids go to the server, and setSelectedValue
     * uses them to reject picking one of them as the target.
     */
    private List<Obj> objs;

    /**
     * Held in a field because the combobox gets it only through a WeakChangeListener; without this
     * strong reference the lambda could be garbage collected and the buttons would stop updating.
     */
    private ChangeListener<Number> dictionatyComboboxChangeListener;

    /**
     * Chooses between the merge path and a plain replace, in doMerge and in the texts set by
     * setText.
     */
    private boolean merge;

    /**
     * Static, so every instance shares the last warning-dialog result; it is only written on the
     * FX thread inside runLater blocks.
     */
    private static int status;

    /**
     * Must be called once, after FXML loading and before any handler runs, since the handlers read
     * the fields stored here.
     */
    public void init(Loader application, String resourceBundleName, ObjType objType, List<Obj> objs, boolean merge) {
        this.application = application;
        this.resourceBundleName = resourceBundleName;
        this.objType = objType;
        this.objs = objs;
        this.merge = merge;

        wpMain.setShowCancelButton(false);

        dictionaryCombobox = new DictionaryCombobox(objType);
        dictionaryCombobox.setEditable(true);
        HBox.setHgrow(dictionaryCombobox, Priority.ALWAYS);
        // Replace needs any selected id, but Open also needs an id other than 0; null disables
        // both buttons and 0 disables only Open.
        dictionatyComboboxChangeListener = (observable, oldValue, newValue) -> {
            btnReplace.setDisable(newValue == null);
            btnOpen.setDisable(newValue == null || newValue.longValue() == 0);
        };
        dictionaryCombobox.dictionaryIDProperty().addListener(new WeakChangeListener<>(dictionatyComboboxChangeListener));
        // Inserted at index 0 so the combobox sits before the buttons already in the HBox.
        hbNewObject.getChildren().add(0, dictionaryCombobox);

        // The summary text is filled only when the type has a main list attribute; otherwise
        // tfObject keeps its FXML text.
        Attribute attrMain = objType.getMainListAttribute();
        if (attrMain != null) {
            StringBuilder sb = new StringBuilder();
            // Each object contributes its name, or else its main attribute value, and objects with
            // neither are skipped. For example, objects named "A", unnamed with value "B", and
            // unnamed with no value give "A, B".
            for (Obj obj : objs) {
                Object attrValue = obj.getName();
                if (attrValue == null) {
                    attrValue = obj.getValue(attrMain.getId());
                }

                if (attrValue != null) {
                    if (!sb.toString().isEmpty()) {
                        sb.append(", ");
                    }
                    sb.append(attrValue.toString());
                }
            }
            tfObject.setText(sb.toString());
        }

        setText();

        // Deferred with runLater so the focus request runs after init returns and the control is
        // in a shown scene.
        Platform.runLater(btnOpen::requestFocus);

    }

    /**
     * Handler for the Replace/Merge button; both branches end in doReplace, which closes the
     * window on success.
     */
    public void doMerge(ActionEvent actionEvent) {
        if (merge) {
            Task<MergeData> task = new WaitPaneTask<MergeData>(wpMain) {
                @Override
                protected void succeeded() {
                    super.succeeded();
                    // A null value means mergeObjects threw, and call already showed the warning,
                    // so nothing more happens here.
                    if (getValue() != null) {
                        Obj mergeObj = getValue().getObj();

                        try {
                            WindowData window = new WindowBuilder("/fxml/mergeObjects.fxml",
                                    MessageUtil.getMessage(resourceBundleName, "mergeTitle")).build();
                            MergeObjectsController controller =
                                    (MergeObjectsController) window.getController();
                            controller.init(application,
                                    resourceBundleName,
                                    objType,
                                    getValue().getOldMergeObj(),
                                    getValue().getNewMergeObj());

                            // Blocks until the merge window closes; isResult then tells whether
                            // the user confirmed.
                            window.showAndWait();

                            if (controller.isResult()) {
                                Obj newObj = controller.getNewObj();
                                // Only edited top-level values on editable attributes, excluding
                                // types 9 and 11, are copied onto mergeObj; an attribute id
                                // unknown to objType would make getObjectAttributeById's result
                                // null here.
                                newObj.getEditedValues().entrySet().stream()
                                        .filter(entry -> {
                                            Attribute attribute = objType.getObjectAttributeById(entry.getKey());
                                            return attribute.getAttributeType() != 9
                                                && attribute.getAttributeType() != 11
                                                && attribute.isEditable();
                                        })
                                        .forEach(entry -> mergeObj.setValue(entry.getKey(), entry.getValue()));
                                // Group-record edits are copied per record, keyed by group id and
                                // serial number, so each value lands in the same record position
                                // of mergeObj.
                                newObj.getAllGroupRecords().stream().filter(Obj::isChanged)
                                        .forEach(groupRecord -> groupRecord.getEditedValues().forEach(
                                                (attributeId, value) -> {
                                                    Attribute attribute =
                                                            ObjTypeUtil.getAttributeById(objType, attributeId);
                                                    if (attribute.getAttributeType() == 10
                                                            || attribute.getAttributeType() == 5) {
                                                        // For types 10 and 5 the value is passed to
                                                        // FileService.isForCopy as a String; when it returns
                                                        // file data, the stored value becomes
                                                        // "objId,attributeId,serial", for example 12, 3 and
                                                        // 1 give "12,3,1".
                                                        FileData fileData =
                                                                FileService.isForCopy(value != null ?
                                                                            (String) value.getValue() : null);
                                                        if (fileData != null) {
                                                            mergeObj.setValue(attributeId,
                                                                    groupRecord.getGroupID(),
                                                                    groupRecord.getSerialNum(),
                                                                    fileData.getObjId() + "," +
                                                                            fileData.getAttributeId() + "," +
                                                                            fileData.getSerial());
                                                        } else {
                                                            mergeObj.setValue(attributeId,
                                                                    groupRecord.getGroupID(),
                                                                    groupRecord.getSerialNum(), value);
                                                        }
                                                    } else {
                                                        mergeObj.setValue(attributeId,
                                                                groupRecord.getGroupID(),
                                                                groupRecord.getSerialNum(), value);
                                                    }
                                                }));
                                // With isOnlySave true, doReplace sends an empty id list, so only
                                // mergeObj is submitted.
                                doReplace(actionEvent, mergeObj, controller.isOnlySave());
                            }
                        } catch (IOException e) {
                            log.error("Error", e);
                            Dialogs.showError(14, e);
                        }
                    }
                }

                @Override
                protected MergeData call() throws Exception {
                    MergeData newObj = null;

                    try {
                        newObj = mergeObjects();
                    } catch (Exception e) {
                        // The dialog must run on the FX thread; a result of 8 restarts doMerge
                        // from the beginning with a new task.
                        Platform.runLater(() -> {
                            status = Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"),
                                    e.getMessage());
                            if (status == 8) {
                                doMerge(actionEvent);
                            }
                        });
                        log.error("Error", e);
                    }

                    return newObj;
                }
            };

            Loader.execute(task);
        } else {
            // Plain replace: the target is a new Obj built from the selected dictionary id with
            // fixed values for the other constructor arguments, so nothing is fetched first.
            Obj newObj = new Obj(dictionaryCombobox.getDictionaryID(),
                    Long.valueOf(-1), Long.valueOf(1), objType.getId(), true);
            doReplace(actionEvent, newObj, false);
        }
    }

    /**
     * Sends the replacement to the server in the background and closes the window only when the
     * server call returns true; on an exception the result stays false and the window stays open.
     */
    private void doReplace(ActionEvent actionEvent, Obj newObj, boolean isOnlySave) {
        Task<Boolean> task = new WaitPaneTask<Boolean>(wpMain) {
            @Override
            protected void succeeded() {
                super.succeeded();
                if (getValue()) {
                    close(actionEvent);
                }
            }

            @Override
            protected Boolean call() throws Exception {
                boolean res = false;

                try {
                    // When isOnlySave is true, the list of old ids is empty instead of holding
                    // every id in objs.
                    res = (KaisaServer
                            .replaceLinks(isOnlySave ? new ArrayList<>() :
                                            objs.stream().map(Obj::getId).collect(Collectors.toList()), newObj,
                                    cbDeleteAfterReplace.isSelected()));
                } catch (Exception e) {
                    Platform.runLater(() -> {
                        status = Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"),
                                e.getMessage());

                        if (status == 8) {
                            // A result of 8 from the warning repeats the same replace with the
                            // same arguments.
                            doReplace(actionEvent, newObj, isOnlySave);
                        }
                    });

                    log.error("Error", e);
                }

                return res;
            }
        };

        Loader.execute(task);
    }

    /**
     * Builds three objects from the old and new objects. mergeObj starts empty and receives the
     * user's choices later. mergeOldObject and mergeNewObject hold only the attributes and groups
     * that checkAttribute or checkGroup mark as conflicting.
     */
    private MergeData mergeObjects() throws Exception {
        MergeData mergeData = new MergeData();

        // The old object's id is taken only when exactly one object is selected; with several it
        // is null.
        Long objId = objs.size() == 1 ? objs.get(0).getId() : null;
        Obj oldObj = KaisaServer.getObject(objId, null);
        Obj newObj = KaisaServer.getObject(dictionaryCombobox.getDictionaryID(), null);

        // Разделяем основной объект на три, чтобы добавить к нему конфликтующие атрибуты
        Obj mergeOldObject = new Obj(oldObj.getId(), oldObj.getParentId(), oldObj.getLanguageId(),
                oldObj.getObjTypeId(), true);
        Obj mergeNewObject = new Obj(newObj.getId(), newObj.getParentId(), newObj.getLanguageId(),
                newObj.getObjTypeId(), true);
        Obj mergeObj = new Obj(newObj.getId(), newObj.getParentId(), newObj.getLanguageId(),
                newObj.getObjTypeId(), true);

        // Each attribute of the old object is compared with the same attribute of the new one, and
        // only a conflicting pair is copied to both side objects.
        oldObj.getAttributeValues().forEach((attrId, value) -> {
            Object newValue = newObj.getValue(attrId);
            Object oldValue = value != null ? value.getValue() : null;

            if (checkAttribute(attrId, oldValue, newValue)) {
                mergeOldObject.setValue(attrId, oldValue);
                mergeNewObject.setValue(attrId, newValue);
            }
        });

        // Collected into a set so that a group used by several attributes or blocks is compared
        // only once.
        Set<Group> groups = new HashSet<>();
        Stream.concat(objType.getListBlocks().stream(), objType.getObjectBlocks().stream())
            .forEach(block -> block.getAttributes().stream()
                    .filter(attribute -> attribute.getGroup() != null)
                    .forEach(attribute -> groups.add(attribute.getGroup())));

        for (Group group : groups) {
            // A conflicting group is copied whole from both sides, record by record, keeping each
            // record's serial number.
            if (checkGroup(group, oldObj, newObj)) {
                getGroupRecords(group, oldObj).forEach(groupRecord -> groupRecord.getAttributeValues()
                        .forEach((key, value) -> mergeOldObject
                                .setValue(key, group.getId(), groupRecord.getSerialNum(), value)));
                getGroupRecords(group, newObj).forEach(groupRecord -> groupRecord.getAttributeValues()
                        .forEach((key, value) -> mergeNewObject
                                .setValue(key, group.getId(), groupRecord.getSerialNum(), value)));
            }
        }

        mergeData.setObj(mergeObj);
        mergeData.setOldMergeObj(mergeOldObject);
        mergeData.setNewMergeObj(mergeNewObject);

        return mergeData;
    }

    /**
     * Returns true when at least one old record has no matching record among the new ones. For
     * example, one old record against an empty new list gives true, and an empty old list gives
     * false.
     */
    private boolean checkGroup(Group group, Obj oldObj, Obj newObj) throws Exception {
        List<GroupRecord> oldGroupRecords = getGroupRecords(group, oldObj);
        List<GroupRecord> newGroupRecords = getGroupRecords(group, newObj);

        for (GroupRecord gr : oldGroupRecords) {
            if (!checkGroupRecord(gr, newGroupRecords)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if some record in groupRecords matches groupRecord, that is, none of
     * groupRecord's attributes conflict under checkAttribute; an empty list gives false.
     */
    private boolean checkGroupRecord(GroupRecord groupRecord, List<GroupRecord> groupRecords) {
        for (GroupRecord newGroupRecord : groupRecords) {
            boolean check = true;
            for (Map.Entry<Long, AttributeValue> entry : groupRecord.getAttributeValues().entrySet()) {
                // Null attribute values are skipped, so they never count as a conflict.
                if (entry.getValue() != null) {
                    if (checkAttribute(entry.getKey(),
                            entry.getValue().getValue(),
                            newGroupRecord.getValue(entry.getKey()))) {
                        check = false;
                    }
                }
            }

            if (check)
                return true;
        }

        return false;
    }

    /**
     * Returns the group's records, either fetched from the server or read from the object; it
     * never returns null, and an empty list means the group has no records.
     */
    private List<GroupRecord> getGroupRecords(Group group, Obj obj) throws Exception {
        List<GroupRecord> groupRecords = new ArrayList<>();

        // A nonzero padding makes it load all records from the server in one call, starting at
        // page 1 with an Integer.MAX_VALUE limit. Otherwise the records come from the object's own
        // map.
        if (group.getPadding() != 0) {
            ArrayList<GroupRecord> list =
                    KaisaServer.getGroupRecordList(obj.getId(), obj.getObjTypeId(),
                            objType.getObjectBlockByGroupId(group.getId()).getId(),
                            group.getId(), 1, Integer.MAX_VALUE);
            if (list != null) {
                groupRecords.addAll(list);
            }
        } else {
            HashMap<Long, GroupRecord> map = obj.getGroupRecords(group.getId());

            if (map != null) {
                groupRecords.addAll(new ArrayList<>(map.values()));
            }
        }

        return groupRecords;
    }

    /**
     * True means the old value should be shown as a conflict: the attribute must be editable and
     * the old value non-null. A null new value always conflicts; for example "A" against "A"
     * conflicts only for types 10 and 5.
     */
    private boolean checkAttribute(Long attrId, Object oldValue, Object newValue) {
        Attribute attribute = ObjTypeUtil.getAttributeById(objType, attrId);

        if (oldValue != null && attribute.isEditable()) {
            if (newValue == null) return true;

            // Types 8 and 6 hold Dictionary values, so they are compared by id rather than by
            // equals; for other types, any inequality conflicts, and types 10 and 5 conflict even
            // when equal.
            if (attribute.getAttributeType() == 8
                    || attribute.getAttributeType() == 6) {
                Long oldId = ((Dictionary) oldValue).getId();
                Long newId = ((Dictionary) newValue).getId();
                return !oldId.equals(newId);
            } else if (!oldValue.equals(newValue)
                    || attribute.getAttributeType() == 10
                    || attribute.getAttributeType() == 5) {
                return true;
            }
        }

        return false;
    }

    public void doCancel(ActionEvent actionEvent) {
        close(actionEvent);
    }

    /**
     * Assumes the event source is a Node in a Stage and closes that Stage.
     */
    private void close(ActionEvent actionEvent) {
        Node source = (Node) actionEvent.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    /**
     * Opens the currently selected dictionary object; btnOpen is disabled when the id is null or
     * 0.
     */
    public void doOpen(ActionEvent actionEvent) {
        createDictionaryObjectPane(dictionaryCombobox.getDictionaryID());
    }

    /**
     * Uses only the first entry of the dialog's map: the key is the chosen id and the value is the
     * text to display.
     */
    private void setSelectedValue(HashMap<Long, Object> value) {
        Long id = null;
        Object attrValue = null;
        if (value != null && value.entrySet().iterator().hasNext()) {
            id = (Long) ((Map.Entry) value.entrySet().iterator().next()).getKey();
            attrValue = ((Map.Entry) value.entrySet().iterator().next()).getValue();
        }

        if (id != null) {
            dictionaryCombobox.setDictionaryID(id);

            // Choosing one of the objects being replaced is refused: a warning is shown and both
            // the id and the text are cleared.
            if (dictionaryCombobox.getDictionaryID() != null
                    && objs.stream()
                    .map(Obj::getId)
                    .collect(Collectors.toList())
                    .contains(dictionaryCombobox.getDictionaryID())) {
                Dialogs.showWarning(MessageUtil.getMessage("errorMessages",
                        "title"),
                        MessageUtil.getResourceBundle(resourceBundleName).getString("errorSameObject"));

                attrValue = null;
                dictionaryCombobox.setDictionaryID(null);
            }

            if (attrValue != null)
                dictionaryCombobox.setText(attrValue.toString());
            else
                dictionaryCombobox.setText(null);
        }
    }

    /**
     * Labels switch between merge and replace wording based on the merge flag, so init must set
     * merge before calling this.
     */
    public void setText() {
        ResourceBundle resourceBundle = MessageUtil.getResourceBundle(resourceBundleName);

        lblObject.setText(resourceBundle.getString("lblObject"));
        lblReplaceTo.setText(resourceBundle.getString(merge ? "lblMergeWith" : "lblReplaceTo"));
        btnOpen.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("searchTabMessages", "btnOpen")));
        btnAdd.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("objectPaneMessages", "btnAdd")));
        cbDeleteAfterReplace.setText(resourceBundle.getString(merge ? "cbDeleteAfterMerge" :
                "cbDeleteAfterReplace"));
        btnReplace.setText(resourceBundle.getString(merge ? "btnMerge" : "btnReplace"));
        btnCancel.setText(resourceBundle.getString("btnCancel"));
    }

    /**
     * A null dialog result, as from a cancelled dialog, leaves the current selection unchanged.
     */
    public void doAdd(ActionEvent actionEvent) {
        DictionaryDialog dlg = new DictionaryDialog(objType).build();
        HashMap<Long, Object> res = dlg.getResult();
        if (res != null) {
            setSelectedValue(res);
        }
    }

    /**
     * Loads the object's data in the background and adds it as a dialog tab, but only when
     * DockManager.openObjectTab returns false.
     */
    private void createDictionaryObjectPane(Long id) {
        Task<ObjData> task = new Task<ObjData>() {
            @Override
            protected void succeeded() {
                super.succeeded();
                if (getValue() != null) {
                    DockTab dockTab = new DockTab("OBJECT");
                    dockTab.setObjType(objType);
                    dockTab.setObjData(getValue());
                    dockTab.setDialog(true);
                    dockTab.setCreateMenuItem(true);

                    DockManager.addTab(dockTab.build(), null, true, true);
                }
            }

            @Override
            protected ObjData call() throws Exception {
                return AppEngine.getInstance().getObjectService().getObjectData(id, null, null);
            }
        };

        boolean notShow = DockManager.openObjectTab(id);
        if (!notShow) {
            Loader.execute(task);
        }
    }
}
