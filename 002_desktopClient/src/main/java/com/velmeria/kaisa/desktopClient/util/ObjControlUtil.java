/*
 * Static helpers that run the lifecycle of an object editing pane: saving the edited object in one
 * or more language variants and uploading its file attributes, reloading it from the server,
 * moving to the previous or next object, deleting it, and keeping per-user default values. Nearly
 * every entry point takes an ObjPaneData that bundles the panes, toolbar controls and a map of
 * language id to Obj, and reads or replaces that shared state. Server calls run in the call()
 * method of a WaitPaneTask started through Loader.execute, and UI updates happen in its
 * succeeded() handler. A successful save ends by calling refresh, which reloads the object and
 * updates titles, lists and buttons. Smaller helpers open the replace-links, favorites and copy
 * windows, prepare data for a new or copied object, write drafts and JSON exports, show referred
 * dictionary objects inside a pane and order view settings.
 */
package com.velmeria.kaisa.desktopClient.util;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.FileData;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.model.SettingContainerDictionary;
import com.velmeria.kaisa.desktopClient.model.data.ReferredObjInfo;
import com.velmeria.kaisa.desktopClient.model.data.custom.obj.ObjPaneData;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.service.ObjectService;
import com.velmeria.kaisa.desktopClient.service.ViewService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.customFxml.CustomObjPane;
import com.velmeria.kaisa.desktopClient.ui.component.dictionary.IDictionaryPane;
import com.velmeria.kaisa.desktopClient.ui.controllers.CopyObjectController;
import com.velmeria.kaisa.desktopClient.ui.controllers.FavoriteController;
import com.velmeria.kaisa.desktopClient.ui.controllers.ReplaceLinksController;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.docking.DockManager;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.BaseObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.block.BlockPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.block.RelationBlockPane;
import com.velmeria.kaisa.desktopClient.ui.docking.search.SearchResultsPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.ui.table.TablePane;
import com.velmeria.kaisa.model.ActionMeta;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Language;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RelationHeader;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SortParam;
import com.velmeria.kaisa.model.ViewSetting;
import com.velmeria.kaisa.util.ObjUtil;
import com.velmeria.kaisa.util.XMLWorker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ObjControlUtil {
    /**
     * Used directly only by getNewViewSettingsObj; the other methods log through the Logger passed
     * in by their caller.
     */
    private static Logger log = LogManager.getLogger(ObjControlUtil.class);

    public static long draftCountAll = 1;
    /**
     * Shared by saveObject and deleteObject: each stores the warning dialog's return value here
     * and reruns its whole operation when that value is 8.
     */
    private static int status;

    /**
     * Passes the request straight to the pane's command interface, so any pane type that supplies
     * one can be refreshed the same way.
     */
    public static void refreshGUI(ObjPaneData objPaneData) {
        objPaneData.getCommandInterface().refreshGUI();
    }

    /**
     * Takes the background save path when the object is missing, has no id yet, is marked as
     * changed, or no ActionMeta is set. Only an already saved, unchanged object with a pending
     * ActionMeta skips the save and goes straight to processAction. A failed save is shown as a
     * warning that can restart this method, and a successful one finishes by calling refresh.
     */
    public static void saveObject(ObjPaneData objPaneData) {
        objPaneData.getCommandInterface().removeOnSave();

        ObjectPane objectPane = objPaneData.getObjectPane();
        CustomObjPane customObjPane = objPaneData.getCustomObjPane();
        Obj obj = objPaneData.getObj();
        Obj disableObj = objPaneData.getDisableObj();
        ObjType objType = objPaneData.getObjType();
        ActionMeta actionMeta = objPaneData.getActionMeta();
        DockTab dockTab = objPaneData.getDockTab();
        List<BlockPane> blockArrayList = objPaneData.getBlockArrayList();
        // A null multi-language flag is read as false, and the value is copied into a final
        // variable so the anonymous task can use it.
        Boolean multiLangInput = objPaneData.getMultiLangInput();

        if (multiLangInput == null) {
            multiLangInput = false;
        }

        Boolean finalMultiLangInput = multiLangInput;

        Map<Long, Obj> objMap = objPaneData.getObjMap();

        ToggleButton btnEdit = objPaneData.getBtnEdit();
        Button btnRefresh = objPaneData.getBtnRefresh();
        Button btnDelete = objPaneData.getBtnDelete();
        MenuItem miMergeObjects = objPaneData.getMiMergeObjects();
        MenuItem miReplaceLinks = objPaneData.getMiReplaceLinks();
        MenuItem miPrintBarcode = objPaneData.getMiPrintBarcode();

        // An explicit flag on the pane data wins; otherwise the object counts as new when it has
        // no id. The result is stored back because the save gives the object an id: without the
        // stored flag, refresh would recompute it as false and skip the steps it runs for new
        // objects.
        boolean isNew = objPaneData.getIsNew() != null ? objPaneData.getIsNew() : obj != null && obj.getId() == null;

        objPaneData.setIsNew(isNew);

        // The info dialog appears when the save path is entered without the change flag set, for
        // example for a new object with no id; the save task runs anyway.
        if ((obj == null || obj.getId() == null || objPaneData.isChangePropertyValue()) || (actionMeta == null)) {
            if (!objPaneData.isChangePropertyValue()) {
                Dialogs.showInfo(MessageUtil.getMessage("dialogStageMessages", "titleInformation"), MessageUtil.getMessage("objectPaneMessages", "ObjectHasNotBeenChanged"));
            }

            // The wait overlay covers the custom pane when one exists, otherwise the standard
            // object pane.
            Task<Void> task = new WaitPaneTask<Void>((customObjPane != null ? customObjPane : objectPane)) {
                // isSuccessful holds the outcome of the last server save in call(), and
                // uploadFileID is updated before each file upload so that cancelling can stop the
                // transfer in progress.
                boolean isSuccessful = false;
                String uploadFileID;

                // Raising the global stop flag makes the upload loop in call() skip every file
                // that has not started yet, and stopSendFile ends the current one.
                @Override
                protected void cancelled() {
                    super.cancelled();

                    KaisaServer.setIsSendFileStopped(true);
                    KaisaServer.stopSendFile(uploadFileID);
                }

                // Runs on the FX thread after call() returns. A message with no successful save is
                // shown as a warning; a message after a successful save is shown as plain
                // information.
                @Override
                protected void succeeded() {
                    super.succeeded();

                    if (getMessage() != null && !getMessage().isEmpty() && !isSuccessful) {
                        status = Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());

                        // A dialog result of 8 restarts the whole save with the same pane data,
                        // which runs the required check and the server save again.
                        if (status == 8) {
                            saveObject(objPaneData);
                        }
                    }
                    else {
                        if (getMessage() != null && !getMessage().isEmpty()) {
                            Dialogs.showInfo("C\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435", getMessage());
                        }

                        // Leaves edit mode and enables the toolbar again. The delete, merge and
                        // replace-links controls follow the object type's delete permission.
                        objPaneData.getCommandInterface().setEdit(false);

                        if (btnEdit != null) {
                            btnEdit.setSelected(false);
                        }

                        if (btnRefresh != null) {
                            btnRefresh.setDisable(false);
                        }

                        if (btnDelete != null && objType.isDelete()) {
                            btnDelete.setDisable(false);
                        }

                        if (miMergeObjects != null) {
                            miMergeObjects.setDisable(!objType.isDelete());
                        }

                        if (miReplaceLinks != null) {
                            miReplaceLinks.setDisable(!objType.isDelete());
                        }

                        if (miPrintBarcode != null) {
                            // Barcode printing stays disabled until the object has a server id.
                            miPrintBarcode.setDisable(obj == null || obj.getId() == null);
                        }

                        if (customObjPane != null) {
                            customObjPane.setChangeProperty(false);
                        }
                        else if (objectPane != null) {
                            objectPane.setChangeProperty(false);
                        }

                        // Reloads from the server. Because isNew was stored on the pane data,
                        // refresh still treats a freshly saved object as new and adds it to the
                        // lists.
                        refresh(objPaneData);

                        // After a first save the tab takes the id that the server assigned.
                        if (dockTab != null && obj != null) {
                            dockTab.setObjId(obj.getId());
                        }

                        if (obj != null) {
                            // Releases the editing block registered with Loader for this object
                            // and pane.
                            Loader.setBlockEditingObject(obj.getId(), objectPane, false);
                        }
                    }

                    // This static flag is reset after every save attempt, whether it failed or
                    // succeeded.
                    TablePane.isForceSave = false;
                }

                // Runs off the FX thread. It builds a reduced Obj for each language variant that
                // needs saving, sends it, and then uploads the collected file attributes only if
                // no save reported a failure.
                @Override
                protected Void call() throws Exception {
                    // Clears a stop flag left over from an earlier cancelled save, which would
                    // otherwise block every upload below.
                    KaisaServer.setIsSendFileStopped(false);
                    String errorMessage = null;
                    boolean skipFileSave = false;

                    // A non-empty result from the required-attribute check ends the task before
                    // any server call. isSuccessful stays false, so succeeded() shows the text as
                    // a warning.
                    String requiredText = checkRequired(objPaneData);

                    if (!requiredText.isEmpty()) {
                        errorMessage = requiredText;
                        this.updateMessage(requiredText);
                    }
                    else {
                        List<FileData> fileDatas = new ArrayList<>();
                        List<Obj> objs = new ArrayList<>();

                        // Each block pane gets its preSave step before any value is read from the
                        // language objects.
                        if (blockArrayList != null) {
                            blockArrayList.forEach(BlockPane::preSave);
                        }

                        // In single-language mode only the current language's Obj is saved. If the
                        // map has no entry for that language, the null is skipped by the check in
                        // the loop.
                        if (!finalMultiLangInput) {
                            objs.add(objMap.get(KaisaData.language.getId()));
                        }
                        else {
                            objs.addAll(objMap.values());
                        }

                        // Changed group records are taken from the pane's main object and sent
                        // only with the current language's variant.
                        List<GroupRecord> changeGroupRecords = getChangeGroupRecords(obj);

                        for (Obj langObj : objs) {
                            // A language variant is sent when it has edits, when it is the current
                            // language and some group record changed, or when the object is new
                            // and has any attribute values at all.
                            if (langObj != null && (langObj.isChanged() || (langObj.getLanguageId().equals(KaisaData.language.getId()) && !changeGroupRecords.isEmpty()) || (isNew && langObj.getAttributeValues().size() > 0))) {
                                // A fresh Obj with the same identity is filled so that only the
                                // selected values go to the server, not the whole loaded state.
                                Obj saveObj = new Obj(langObj.getId(), langObj.getParentId(), langObj.getLanguageId(), langObj.getObjTypeId(), true);

                                // Edited values of attribute types 9 and 11 are left out here.
                                langObj.getEditedValues().entrySet().stream().filter(entry -> {
                                    Attribute attribute = objType.getObjectAttributeById(entry.getKey());
                                    return attribute.getAttributeType() != 9
                                            && attribute.getAttributeType() != 11;
                                }).forEach(entry -> saveObj.setValue(entry.getKey(), entry.getValue()));

                                // Values held in disableObj are added without the type filter.
                                // processNewObjectData fills it with type 9, type 11 and
                                // non-editable values, so those still reach the server.
                                if (disableObj != null) {
                                    disableObj.getEditedValues().forEach(saveObj::setValue);
                                }

                                // A new object sends all of its attribute values. This pass comes
                                // after the first copy of edited values, so for a shared attribute
                                // id the stored value briefly replaces the edited one.
                                if (isNew) {
                                    langObj.getAttributeValues().entrySet().stream().filter(entry -> {
                                        Attribute attribute = objType.getObjectAttributeById(entry.getKey());
                                        return attribute.getAttributeType() != 9
                                                && attribute.getAttributeType() != 11;
                                    }).forEach(entry -> saveObj.setValue(entry.getKey(), entry.getValue()));
                                }

                                // The second pass over edited values runs last, so edited values
                                // win over the stored values written above. Attribute types 10 and
                                // 5 are treated as local file paths: each non-null one is queued
                                // as a FileData with serial 1, and only the bare file name is sent
                                // with the object.
                                langObj.getEditedValues().forEach((attributeId, value) ->
                                {
                                    Attribute attribute = objType.getObjectAttributeById(attributeId);
                                    if (attribute.getAttributeType() != 9 && attribute.getAttributeType() != 11) {
                                        if (attribute.getAttributeType() == 10 || attribute.getAttributeType() == 5) {
                                            // A null edited file value queues no upload but still
                                            // sends a null, which clears the attribute.
                                            if (langObj.getEditedValues().get(attributeId) != null) {
                                                fileDatas.add(new FileData(attributeId, 1L, value != null ? (String) value.getValue() : null));
                                            }
                                            String valueAsString = null;
                                            if (value != null && value.getValue() != null) {
                                                valueAsString = (String) value.getValue();

                                                // Only forward slashes split the path, then commas
                                                // are removed. For example "C:/docs/a,b.pdf" becomes
                                                // "a,b.pdf" and then "ab.pdf"; a path that uses only
                                                // backslashes keeps its full text apart from commas.
                                                if (valueAsString.contains("/")) {
                                                    valueAsString = StringUtils.substringAfterLast(valueAsString, "/");
                                                }
                                                valueAsString = StringUtils.remove(valueAsString, ",");
                                            }
                                            saveObj.setValue(attributeId, valueAsString);
                                        }
                                        else {
                                            saveObj.setValue(attributeId, value);
                                        }
                                    }
                                });

                                // Group record edits go only with the current language's variant
                                // and are addressed by group id and serial number.
                                if (langObj.getLanguageId().equals(KaisaData.language.getId()) && !changeGroupRecords.isEmpty()) {
                                    changeGroupRecords.forEach(groupRecord -> groupRecord.getEditedValues().forEach((attributeId, value) ->
                                    {
                                        Attribute attribute = objType.getObjectAttributeById(attributeId);
                                        if (attribute.getAttributeType() == 10 || attribute.getAttributeType() == 5) {
                                            if (groupRecord.getEditedValues().get(attributeId) != null) {
                                                // A new group record can carry a negative serial.
                                                // The FileData keeps it together with the group id
                                                // so the serial can be replaced once the server
                                                // reports the real one.
                                                FileData data = new FileData(attributeId, groupRecord.getSerialNum(), value != null ? (String) value.getValue() : null);
                                                data.setGroup(groupRecord.getGroupID());
                                                fileDatas.add(data);
                                            }

                                            String valueAsString = null;
                                            // Unlike the ungrouped case, an empty string is
                                            // handled like null here, so the value sent is null.
                                            if (StringUtils.isNotEmpty(value != null ? (String) value.getValue() : null)) {
                                                valueAsString = (String) value.getValue();

                                                if (valueAsString.contains("/")) {
                                                    valueAsString = StringUtils.substringAfterLast(valueAsString, "/");
                                                }
                                                valueAsString = StringUtils.remove(valueAsString, ",");
                                            }
                                            saveObj.setValue(attributeId, groupRecord.getGroupID(), groupRecord.getSerialNum(), valueAsString);
                                        }
                                        else {
                                            saveObj.setValue(attributeId, groupRecord.getGroupID(), groupRecord.getSerialNum(), value);
                                        }

                                    }));
                                }

                                // One server call per language variant. isSuccessful is
                                // overwritten each time, and once skipFileSave is set it stays
                                // false for every later variant.
                                try {
                                    Result result = KaisaServer.saveObject(saveObj);
                                    isSuccessful = result.isSuccess() && !skipFileSave;

                                    // A failure that carries a message flags the upload step to be
                                    // skipped, keeps this variant's edits uncommitted and moves on
                                    // to the next language.
                                    if (result.getErrorMessage() != null && !result.getErrorMessage().trim().isEmpty() && !result.isSuccess()) {
                                        errorMessage = result.getErrorMessage();

                                        skipFileSave = true;

                                        this.updateMessage(result.getErrorMessage());
                                        continue;
                                    }
                                    else if (result.getErrorMessage() != null && !result.getErrorMessage().trim().isEmpty()) {
                                        errorMessage = result.getErrorMessage();
                                        this.updateMessage(result.getErrorMessage());
                                    }

                                    Long objId = result.getResult();

                                    // On the first save of a new object, the returned id is copied
                                    // to every language variant, so the later variants in this
                                    // loop are saved against the same object.
                                    if (obj.getId() == null) {
                                        objMap.values().forEach(languageObj -> languageObj.setId(objId));
                                    }

                                    // Edits are committed only after the server has accepted this
                                    // variant.
                                    langObj.commitEdit();

                                    // Temporary negative serials are replaced using the server's
                                    // map of group to temporary serial to real serial. For
                                    // example, for group 7 with serial -1 and a map {7: {-1: 12}},
                                    // the file is uploaded with serial 12.
                                    fileDatas.forEach(data -> {
                                        if (data.getGroup() != null && data.getSerial() < 0 && result.getNewGroupMap() != null && result.getNewGroupMap().get(data.getGroup()) != null && result.getNewGroupMap().get(data.getGroup()).get(data.getSerial()) != null) {
                                            data.setSerial(result.getNewGroupMap().get(data.getGroup()).get(data.getSerial()));
                                        }
                                    });
                                }
                                catch (Exception e) {
                                    this.updateMessage(e.getMessage());
                                    return null;
                                }
                            }
                        }

                        // When a save failed, the error text is made to end with a newline, and a
                        // note that files were not saved is added only if files were queued.
                        if (skipFileSave) {
                            String message = errorMessage;

                            if (com.velmeria.kaisa.util.StringUtils.isEmpty(message)) {
                                message = "";
                            }
                            else if (!message.endsWith("\n")) {
                                message += "\n";
                            }

                            if (fileDatas.size() > 0) {
                                message += MessageUtil.getMessage("errorMessages", "skipFileSaveMessage");
                            }

                            errorMessage = message;

                            this.updateMessage(errorMessage);
                        }
                        else if (obj.getId() != null) {
                            for (FileData fileData : fileDatas) {
                                Attribute attr = objType.getObjectAttributeById(fileData.getAttributeId());

                                Integer pNum = null;

                                // A file in a group row also needs a position number taken from
                                // that group's PNUMB attribute.
                                if (fileData.getGroup() != null) {
                                    Attribute attrPNumb;
                                    Long attrPNumbId;

                                    attrPNumb = objType.getAttributeBySystemNameAndGroup("PNUMB", fileData.getGroup());
                                    if (attrPNumb != null) {
                                        attrPNumbId = attrPNumb.getId();
                                    }
                                    else {
                                        // Without a PNUMB attribute in the group the id is -1, so
                                        // no record value matches, the maximum is 0 and new rows
                                        // get 10.
                                        attrPNumbId = -1L;
                                    }

                                    // Keeps only the entries whose key is zero or negative,
                                    // meaning group rows that have not been saved yet. A file is
                                    // matched with the first of these rows.
                                    HashMap<Long, GroupRecord> addedGroupRecords = obj.getGroupRecords(fileData.getGroup());

                                    addedGroupRecords.entrySet().removeIf(entry -> {
                                        return entry.getKey() > 0;
                                    });

                                    Block block = objType.getObjectBlockByGroupId(fileData.getGroup());

                                    // Loads every saved row of the group in one page, using a page
                                    // size of Integer.MAX_VALUE, so the highest position number in
                                    // use can be found.
                                    ArrayList<GroupRecord> groupRecordsList = KaisaServer.getGroupRecordList(obj.getId(), objType.getId(), block.getId(), fileData.getGroup(), 1, Integer.MAX_VALUE);

                                    int maxPNum = groupRecordsList.stream().map(groupRecord -> {
                                        HashMap<Long, AttributeValue> attributeValues = groupRecord.getAttributeValues();
                                        if (attributeValues != null) {
                                            AttributeValue attributeValue = attributeValues.get(attrPNumbId);
                                            if (attributeValue != null) {
                                                BigDecimal index = attributeValue.getDecimal();
                                                return index != null ? index.intValue() : 0;
                                            }
                                        }
                                        return 0;
                                    }).max(Integer::compare).orElse(0);

                                    // Rounds up to the next multiple of ten: a maximum of 37 gives
                                    // 40, a maximum of 40 gives 50, and no rows give 10.
                                    final int nextPNum = (maxPNum / 10 + 1) * 10;

                                    // The first remaining new row supplies its own PNUMB if it has
                                    // one, otherwise the computed next number. It is then removed
                                    // from the map.
                                    Iterator iterator = addedGroupRecords.keySet().iterator();
                                    if (iterator.hasNext()) {
                                        Long key = (Long) iterator.next();
                                        GroupRecord groupRecord = addedGroupRecords.get(key);
                                        if (groupRecord.getAttributeValues().get(attrPNumbId) != null) {
                                            pNum = ((AttributeValue) groupRecord.getAttributeValues().get(attrPNumbId)).getDecimal().intValue();
                                            addedGroupRecords.remove(key);
                                        }
                                        else {
                                            pNum = nextPNum;
                                            addedGroupRecords.remove(key);
                                        }
                                    }
                                }

                                // The FILENAME attribute supplies a display name for the upload.
                                // For a grouped FILENAME the first row of page 1 is used, falling
                                // back to page 0 when page 1 is empty.
                                Attribute fileNameAttribute = objType.getAttributeBySystemName("FILENAME");

                                String fileName = null;
                                if (fileNameAttribute != null) {
                                    if (fileNameAttribute.getGroup() == null) {
                                        fileName = (String) obj.getValue(fileNameAttribute.getId());
                                    }
                                    else {
                                        List<GroupRecord> groupRecords = obj.getGroupRecordPage(fileData.getGroup(), 1);
                                        if (groupRecords == null || groupRecords.isEmpty()) {
                                            groupRecords = obj.getGroupRecordPage(fileData.getGroup(), 0);
                                        }

                                        if (!groupRecords.isEmpty()) {
                                            fileName = (String) Optional.ofNullable(groupRecords.get(0).getAttributeValues().get(fileNameAttribute.getId())).map(AttributeValue::getValue).orElse(null);
                                        }
                                    }
                                }

                                // The id has the form objectId_attributeId_serial, for example
                                // "15_3_2", and is the key that cancelled() passes to
                                // stopSendFile.
                                uploadFileID = obj.getId() + "_" + fileData.getAttributeId() + "_" + fileData.getSerial();

                                // Once a cancel has raised the stop flag, every later file in the
                                // loop is skipped.
                                if (!KaisaServer.isSendFileStopped()) {
                                    // A storage id of 0 is sent as null.
                                    FileService.saveFile(obj.getId(), fileData.getAttributeId(), fileData.getSerial(), attr.getIdStorage() != 0 ? attr.getIdStorage() : null, new File(fileData.getPath()), obj.getObjTypeId(), pNum, fileName);
                                }
                            }
                        }
                    }

                    return null;
                }
            };

            Loader.execute(task);
        }
        else {
            // An existing object with no changes and a pending action goes straight to the action
            // handler; nothing is saved.
            objPaneData.getCommandInterface().processAction(actionMeta);
        }
    }

    /**
     * Reloads the object and its language variants from the server in the background, then updates
     * the tab title, lists, dialogs and buttons on the FX thread. A new object is added to the
     * list and shown; in save-and-select mode the pane is closed instead of rebuilt. Nested
     * referred object panes are reloaded last.
     */
    public static void refresh(ObjPaneData objPaneData) {
        Obj obj = objPaneData.getObj();

        // Same rule as in saveObject. After a save it reads the flag that saveObject stored, not
        // the object's new id.
        boolean isNew = objPaneData.getIsNew() != null ? objPaneData.getIsNew() : obj != null && obj.getId() == null;

        Map<Long, Obj> objMap = objPaneData.getObjMap();

        ObjectPane objectPane = objPaneData.getObjectPane();
        CustomObjPane customObjPane = objPaneData.getCustomObjPane();
        TablePane objectsListPane = objPaneData.getObjectsListPane();
        Map<String, String>[] navigationObjects = new Map[]{objPaneData.getNavigationObjects()};
        Button btnPrevObject = objPaneData.getBtnPrevObject();
        Button btnNextObject = objPaneData.getBtnNextObject();
        ToggleButton btnEdit = objPaneData.getBtnEdit();
        Button btnDelete = objPaneData.getBtnDelete();
        MenuItem btnAddFavorites = objPaneData.getBtnAddFavorites();
        ToggleButton miEmptyAttribute = objPaneData.getMiEmptyAttribute();
        ActionMeta actionMeta = objPaneData.getActionMeta();
        ObjType objType = objPaneData.getObjType();

        // Each optional flag counts as false when it is null; the final copies below let the
        // anonymous task use them.
        Boolean isSaveAndSelect = objPaneData.getSaveAndSelect();
        if (isSaveAndSelect == null) {
            isSaveAndSelect = false;
        }

        Boolean isDialog = objPaneData.getIsDialog();
        if (isDialog == null) {
            isDialog = false;
        }

        Boolean multiLangInput = objPaneData.getMultiLangInput();
        if (multiLangInput == null) {
            multiLangInput = false;
        }

        Boolean forEdit = objPaneData.getForEdit();
        if (forEdit == null) {
            forEdit = false;
        }

        Boolean finalIsDialog = isDialog;
        Boolean finalIsSaveAndSelect = isSaveAndSelect;
        Boolean finalForEdit = forEdit;
        Boolean finalMultiLangInput = multiLangInput;
        DockTab dockTab = objPaneData.getDockTab();
        List<RelationHeader>[] relationHeaders = new List[]{objPaneData.getRelationHeaders()};
        List<RelationBlockPane> relationBlockArrayList = objPaneData.getRelationBlockArrayList();
        ViewService viewService = objPaneData.getViewService();
        ObjectService objectService = objPaneData.getObjectService();
        ComboBox<ViewSetting> cbViewSetting = objPaneData.getCbViewSetting();
        IDictionaryPane dictionaryAttributePane = objPaneData.getDictionaryAttributePane();
        SearchResultsPane searchResultsPane = objPaneData.getSearchResultsPane();

        Task<Void> task = new WaitPaneTask<Void>((customObjPane != null ? customObjPane : objectPane)) {
            @Override
            protected void succeeded() {
                super.succeeded();

                // The object is read again because call() may have replaced it with the copy just
                // loaded.
                Obj obj = objPaneData.getObj();

                // The cached previous/next ids are dropped and both buttons enabled, so the next
                // navigateObject asks the server again for positions that match the current data.
                if (btnPrevObject != null) {
                    btnPrevObject.setDisable(false);
                    if (btnNextObject != null) {
                        btnNextObject.setDisable(false);
                    }

                    try {
                        objPaneData.getCommandInterface().setNavigationObjects(null);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Discards pending edits on every language variant so the reloaded values are what
                // the pane shows.
                objMap.values().forEach(Obj::cancelEdit);

                // Builds a title such as "Invoice. A-1", or "Invoice. A-1 (ID: 42)" when the
                // setting to show ids is on.
                String title = objType.toString() + (obj.getName() != null ? ". " + obj.getName() : "");

                if (SettingsUtil.isShowIdObject()) {
                    title += " (ID: " + obj.getId() + ")";
                }

                dockTab.setTitle(title);

                // An existing object is pushed to Loader's object updates. A new one is shown
                // through the object service, added to the list pane and its page reloaded.
                if (!isNew) {
                    Loader.updateObjects(new ArrayList(objMap.values()));
                }

                if (isNew) {
                    if (objectService != null && !objectService.isObjectShow(obj.getId())) {
                        objectService.showObject(obj.getId());
                    }

                    if (btnAddFavorites != null) {
                        btnAddFavorites.setDisable(false);
                    }

                    if (objectsListPane != null) {
                        objectsListPane.addObject(obj, false);

                        if (objectsListPane instanceof ObjectsListPane && ((ObjectsListPane) objectsListPane).getPagingPane() != null) {
                            ((ObjectsListPane)objectsListPane).getPagingPane().reloadPageData();
                        }
                    }
                }
                else {
                    // In dialog mode an existing object also updates the list pane's row.
                    if (finalIsDialog) {
                        if (objectsListPane != null) {
                            objectsListPane.updateObjects(new ArrayList(objMap.values()));
                        }
                    }
                }

                if (searchResultsPane != null) {
                    searchResultsPane.updateObject(obj);
                }

                if (dictionaryAttributePane != null) {
                    dictionaryAttributePane.update(obj, false);
                }

                // Save-and-select picks the object in an open dictionary dialog and then closes
                // this pane. The tab is closed unless the pane is a dialog or the standard pane
                // shows windows instead of tabs; otherwise the command interface closes it.
                if (finalIsSaveAndSelect) {
                    if(objectsListPane!=null && objectsListPane instanceof ObjectsListPane && ((ObjectsListPane) objectsListPane).getSearchResultsPane()!=null && ((ObjectsListPane) objectsListPane).getSearchResultsPane().getDictionaryDialog()!=null){
                        ((ObjectsListPane) objectsListPane).getSearchResultsPane().getDictionaryDialog().selectAndClose();
                    }

                    if (objectPane != null && objectPane.getDockTab() != null && !finalIsDialog && !objectPane.isShowWindowsInsteadTabs()) {
                        objectPane.getDockTab().requestClose();
                    }
                    else if (customObjPane != null && customObjPane.getDockTab() != null && !finalIsDialog){
                        customObjPane.getDockTab().requestClose();
                    }
                    else {
                        objPaneData.getCommandInterface().close();
                    }
                }
                else {
                    // The normal path rebuilds the GUI and relation blocks, discards edits a
                    // second time, clears the change flags and recreates the action buttons.
                    objPaneData.getCommandInterface().refreshGUI();

                    if (relationBlockArrayList != null) {
                        relationBlockArrayList.forEach(RelationBlockPane::refresh);
                    }

                    objMap.values().forEach(Obj::cancelEdit);

                    if (objectPane != null) {
                        objectPane.setChangeProperty(false);
                    }

                    if (customObjPane != null) {
                        customObjPane.setChangeProperty(false);
                    }

                    // Empty attributes are hidden again when the empty-attribute toggle is off.
                    if (miEmptyAttribute != null && !miEmptyAttribute.isSelected()) {
                        objPaneData.getCommandInterface().showEmptyAttributes(false);
                    }

                    objPaneData.getCommandInterface().createActionButtons();

                    if (finalForEdit) {
                        objPaneData.getCommandInterface().edit();
                    }

                    // A pending action is run with edit mode forced on.
                    if (actionMeta != null) {
                        objPaneData.getCommandInterface().setForEdit(true);
                        objPaneData.getCommandInterface().processAction(actionMeta);
                    }

                    // Edit is disabled when either the object or its type is not editable; delete
                    // is disabled when the object is not editable or the type does not allow
                    // deletion.
                    boolean disableEdit = (obj != null && !obj.isEditable()) || !objType.isEditable();
                    boolean disableDelete = (obj != null && !obj.isEditable()) || !objType.isDelete();

                    if (btnEdit != null) {
                        btnEdit.setDisable(disableEdit);
                    }

                    if (btnDelete != null) {
                        btnDelete.setDisable(disableDelete);
                    }
                }

                // Nested ObjectPanes inside the pane are collected and each one reloads the
                // referred object for its dictionary attribute. A VBox parent is passed so its
                // content can be replaced.
                List<ObjectPane> refObjPanes = new ArrayList<>();

                if (objectPane != null) {
                    objectPane.getChildren().forEach(node -> {
                        if (node instanceof Parent) {
                            appendRefObjPanes(refObjPanes, ((Parent) node).getChildrenUnmodifiable());
                        }
                    });

                    refObjPanes.forEach(refObjPane -> processReferredDictionaryObjectPane(null, objectPane, refObjPane, objMap, (refObjPane.getParent() != null && refObjPane.getParent() instanceof VBox ? (VBox) refObjPane.getParent() : null)));
                }

                int test = 0;
            }

            @Override
            protected Void call() throws Exception
            {
                Obj[] obj = {objPaneData.getObj()};
                // Only saved objects are reloaded; for an unsaved object objMap keeps its current
                // contents.
                if (objPaneData.getObj() != null && objPaneData.getObj().getId() != null) {
                    // The map is emptied first, so a language whose load fails or returns null
                    // stays absent afterwards.
                    objMap.clear();

                    List<Language> languages = new ArrayList<>();

                    // Multi-language mode loads every language the server lists; otherwise only
                    // the current one.
                    if (finalMultiLangInput) {
                        languages.addAll(KaisaServer.getLanguages().values());
                    }
                    else {
                        languages.add(KaisaData.language);
                    }

                    languages.forEach(language -> {
                        try {
                            // A standard pane loads the variant for each language with the type's
                            // default view and the attributes of the selected view setting.
                            if (customObjPane == null && viewService != null && cbViewSetting != null) {
                                Obj languageObj = KaisaServer.getObjectByLanguage(objPaneData.getObj().getId(), language, objType.getOtViewObjectDefault(), viewService.getAttributeList(cbViewSetting.getValue()));

                                if (languageObj != null) {
                                    // Only the current language's variant replaces the pane's main
                                    // object and is handed to the panes.
                                    if (language.getId().equals(KaisaData.language.getId())) {
                                        objPaneData.setObj(languageObj);

                                        if (objPaneData.getObjectPane() != null) {
                                            objPaneData.getObjectPane().setObj(objPaneData);
                                        }

                                        if (objPaneData.getCustomObjPane() != null) {
                                            objPaneData.getCustomObjPane().setObj(objPaneData.getObj());
                                        }
                                    }

                                    objMap.put(language.getId(), languageObj);
                                }
                            }
                            else if (customObjPane != null) {
                                Obj customPaneObj = KaisaServer.getObject(objPaneData.getObj().getId(), objType.getOtViewObjectDefault());

                                if (customPaneObj != null) {
                                    if (language.getId().equals(KaisaData.language.getId())) {
                                        objPaneData.setObj(customPaneObj);

                                        if (objPaneData.getObjectPane() != null) {
                                            objPaneData.getObjectPane().setObj(objPaneData);
                                        }

                                        if (objPaneData.getCustomObjPane() != null) {
                                            objPaneData.getCustomObjPane().setObj(objPaneData.getObj());
                                        }
                                    }

                                    objMap.put(language.getId(), customPaneObj);
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();

                            Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), e.getMessage()));
                        }
                    });

                    // Relation headers are reset to null and then set again from the command
                    // interface's own getter, except in save-and-select mode, where the pane is
                    // closed anyway.
                    if (!finalIsSaveAndSelect) {
                        objPaneData.getCommandInterface().setRelationHeaders(null);
                        objPaneData.getCommandInterface().setRelationHeaders(objPaneData.getCommandInterface().getRelationHeaders());
                    }
                }
                return null;
            }
        };

        Loader.execute(task);
    }

    /**
     * Depth-first walk: an ObjectPane is collected and its own children are walked too, so panes
     * nested inside referred panes are found as well.
     */
    private static void appendRefObjPanes(List<ObjectPane> refObjPanes, ObservableList<Node> children)
    {
        children.forEach(node -> {
            if (node instanceof ObjectPane) {
                refObjPanes.add((ObjectPane) node);
            }

            if (node instanceof Parent) {
                appendRefObjPanes(refObjPanes, ((Parent) node).getChildrenUnmodifiable());
            }
        });
    }

    /**
     * Opens the neighbouring object in a new tab and closes the current one; type is the key
     * "prev" or "next" into the map of neighbouring ids. The ids follow the list pane's search and
     * sort parameters and are cached in the pane data until refresh clears them.
     */
    public static void navigateObject(ObjPaneData objPaneData, String type) {
        ObjectPane objectPane = objPaneData.getObjectPane();
        CustomObjPane customObjPane = objPaneData.getCustomObjPane();

        Task<ObjData> task = new WaitPaneTask<ObjData>((customObjPane != null ? customObjPane : objectPane)) {
            @Override
            protected void succeeded()
            {
                TablePane objectsListPane = objPaneData.getObjectsListPane();

                ObjType objType = objPaneData.getObjType();

                super.succeeded();

                // A new tab is built only when a target was found and DockManager.openObjectTab
                // returns false for its id.
                if (getValue() != null && !DockManager.openObjectTab(getValue().getObj().getId())) {
                    String title = objType.toString() + (getValue().getObj().getName() != null ? ". " + getValue().getObj().getName() : "") + " (id: " + getValue().getObj().getId() + ")";
                    DockTab dockTab1 = new DockTab("OBJECT");
                    dockTab1.setObjType(objType);
                    dockTab1.setObjData(getValue());
                    dockTab1.setOnlyTitle(title);
                    dockTab1.setCreateMenuItem(true);
                    dockTab1.setObjectsListPane(objectsListPane);

                    DockManager.addTab(dockTab1.build());

                    // The current pane's tab is closed after the new tab has been added, so the
                    // new tab takes the place of the current one.
                    if (customObjPane != null) {
                        customObjPane.getDockTab().requestClose();
                    }
                    else if (objectPane != null) {
                        objectPane.getDockTab().requestClose();
                    }
                }
            }

            @Override
            protected ObjData call() throws Exception
            {
                Map<String, String> navigationObjects = objPaneData.getNavigationObjects();
                Button btnPrevObject = objPaneData.getBtnPrevObject();
                Button btnNextObject = objPaneData.getBtnNextObject();
                TablePane objectsListPane = objPaneData.getObjectsListPane();
                ObjectService objectService = objPaneData.getObjectService();
                ObjType objType = objPaneData.getObjType();

                Obj obj = objPaneData.getObj();

                SearchParamCollection searchParamCollection = null;
                List<SortParam> sortParams = null;

                // Search filters and sort order are taken only from an ObjectsListPane, so the
                // neighbours match its order; otherwise both are null.
                if (objectsListPane != null && objectsListPane instanceof ObjectsListPane) {
                    searchParamCollection = ((ObjectsListPane) objectsListPane).getSearchParamCollection();
                    sortParams = ((ObjectsListPane) objectsListPane).getSortParams();
                }

                // The server is asked only when nothing is cached. Button states are set on the FX
                // thread: an empty or missing "prev" or "next" entry disables that button.
                if (navigationObjects == null) {
                    navigationObjects = KaisaServer.navigateObject(obj.getId(), searchParamCollection, sortParams);
                    Map<String, String> finalNavigationObjects = navigationObjects;

                    Platform.runLater(() -> {
                        btnPrevObject.setDisable(finalNavigationObjects == null || StringUtils.isEmpty(finalNavigationObjects.get("prev")));
                        btnNextObject.setDisable(finalNavigationObjects == null || StringUtils.isEmpty(finalNavigationObjects.get("next")));
                    });
                }

                // The neighbouring id comes back as a string and is parsed to a Long.
                if (navigationObjects != null && !navigationObjects.isEmpty() && StringUtils.isNotEmpty(navigationObjects.get(type))) {
                    Long objectId = Long.parseLong(navigationObjects.get(type));

                    // If a tab already exists for that id, only a stub ObjData holding the id,
                    // language and type is returned, and no full load is made.
                    if (Loader.getMainController().getDockTabByObjectId(objectId) != null) {
                        ObjData objData = new ObjData();
                        objData.setObj(new Obj(objectId, null, KaisaData.language.getId(), objType.getId(), true));
                        return objData;
                    }

                    return objectService.getObjectData(objectId, objType.getId(),null);
                }

                return null;
            }
        };

        Loader.execute(task);
    }

    /**
     * Saves the pane's current values as per-user defaults in two XML forms. Attribute types 4 and
     * 1 go into one document per language, keyed "typeId:languageId"; the other eligible types go
     * into one shared document keyed by the type id. Group values are nested by group and serial.
     */
    public static void saveDefaultValues(ObjPaneData objPaneData) {
        ObjType objType = objPaneData.getObjType();
        Map<Long, Obj> objMap = objPaneData.getObjMap();
        HashMap<Long, String> noMultiLangAttributeValueMap = new HashMap<>();
        HashMap<Long, HashMap<Long, HashMap<Long, String>>> noMultiLangGroupMap = new HashMap<>();

        HashSet<Long> groupSet = new HashSet<>();

        // Collects the id of every group used by any attribute in the type's blocks.
        objType.getObjectBlocks().forEach(block -> block.getAttributes().forEach(attribute ->
        {
            if (attribute.getGroup() != null) {
                groupSet.add(attribute.getGroup().getId());
            }
        }));

        // The shared map is filled from every language variant, so a later variant overwrites an
        // earlier one for the same attribute. Edited values are read after stored values, so edits
        // win.
        objMap.values().forEach(obj -> {
            obj.getAttributeValues().keySet().forEach(id ->
            {
                putValueToMap(objType, obj, id, noMultiLangAttributeValueMap, false, false);
            });

            obj.getEditedValues().keySet().forEach(id ->
            {
                putValueToMap(objType, obj, id, noMultiLangAttributeValueMap, true, false);
            });

            for (Long groupID : groupSet) {
                // Nested layout: group id, then row serial, then attribute id, then string value.
                HashMap<Long, HashMap<Long, String>> serialMap = noMultiLangGroupMap.computeIfAbsent(groupID, k -> new HashMap<>());

                // Rows come from the server for a saved object and from the object itself for an
                // unsaved one.
                List<GroupRecord> groupRecords = getGroupRecords(objType, obj, groupID);

                for (GroupRecord groupRecord : groupRecords) {
                    HashMap<Long, String> finalValueMap = serialMap.computeIfAbsent(groupRecord.getSerialNum(), k -> new HashMap<>());

                    groupRecord.getAttributeValues().keySet().forEach(id ->
                    {
                        putValueToMap(objType, groupRecord, id, finalValueMap, false, true);
                    });

                    groupRecord.getEditedValues().keySet().forEach(id ->
                    {
                        putValueToMap(objType, groupRecord, id, finalValueMap, true, true);
                    });

                }
            }

        });

        // Second pass: one document per language, holding only attribute types 4 and 1.
        objMap.values().forEach(obj -> {
            Document doc = XMLWorker.createNewDocument();
            if (doc != null) {
                HashMap<Long, String> stringValueMap = new HashMap<>();
                HashMap<Long, HashMap<Long, HashMap<Long, String>>> stringGroupMap = new HashMap<>();

                obj.getAttributeValues().keySet().forEach(id ->
                {
                    putMultiLangValueToMap(objType, obj, id, stringValueMap, false, false);
                });

                obj.getEditedValues().keySet().forEach(id ->
                {
                    putMultiLangValueToMap(objType, obj, id, stringValueMap, true, false);
                });

                for (Long groupID : groupSet) {
                    HashMap<Long, HashMap<Long, String>> serialMap = stringGroupMap.computeIfAbsent(groupID, k -> new HashMap<>());

                    List<GroupRecord> groupRecords = getGroupRecords(objType, obj, groupID);

                    for (GroupRecord groupRecord : groupRecords) {
                        HashMap<Long, String> finalValueMap = serialMap.computeIfAbsent(groupRecord.getSerialNum(), k -> new HashMap<>());

                        groupRecord.getAttributeValues().keySet().forEach(id ->
                        {
                            putMultiLangValueToMap(objType, groupRecord, id, finalValueMap, false, true);
                        });

                        groupRecord.getEditedValues().keySet().forEach(id ->
                        {
                            putMultiLangValueToMap(objType, groupRecord, id, finalValueMap, true, true);
                        });
                    }
                }

                createDefaultData(doc, stringValueMap, stringGroupMap);
                String output = XMLWorker.getStringFromDocument(doc);
                if (output != null) {
                    // For example, type 5 in language 2 is stored under "5:2".
                    SettingsUtil.putUserDataProperty("object_attribute_value", objType.getId().toString() + ":" + obj.getLanguageId(), output);
                }
            }
        });

        Document doc = XMLWorker.createNewDocument();
        if (doc != null) {
            createDefaultData(doc, noMultiLangAttributeValueMap, noMultiLangGroupMap);
            String output = XMLWorker.getStringFromDocument(doc);
            if (output != null) {
                SettingsUtil.putUserDataProperty("object_attribute_value", objType.getId().toString(), output);
            }
        }

        if (objPaneData.getDockTab() != null) {
            objPaneData.getDockTab().showAttention();
        }

        // When the pane was opened only to set default values, it closes once they are saved.
        if (objPaneData.getDefaultValuesDialog()) {
            objPaneData.getCommandInterface().close();
        }
    }

    /**
     * Boolean.TRUE.equals reads a null multi-language flag as false.
     */
    private static String checkRequired(ObjPaneData objPaneData) {
        return checkRequired(objPaneData.getObjMap(), objPaneData.getObj(), objPaneData.getObjType(), Boolean.TRUE.equals(objPaneData.getMultiLangInput()));
    }

    /**
     * In single-language mode only the main object is checked, placed in a one-entry map under its
     * own language id.
     */
    private static String checkRequired(Map<Long, Obj> objMap, Obj obj, ObjType objType, boolean multiLangInput) {
        Map<Long, Obj> objs = objMap;

        if (!multiLangInput) {
            objs = new HashMap<>();
            objs.put(obj.getLanguageId(), obj);
        }

        return ObjUtil.checkRequired(objType, objs, MessageUtil.getMessage("objectPaneMessages", "requiredAttribute"), MessageUtil.getMessage("objectPaneMessages", "requiredGroup"));
    }

    /**
     * A null object gives an empty list; otherwise every group record of the object that reports a
     * change.
     */
    public static List<GroupRecord> getChangeGroupRecords(Obj obj) {
        if (obj == null) {
            return new ArrayList<>();
        }

        return obj.getAllGroupRecords().stream()
                .filter(Obj::isChanged)
                .collect(Collectors.toList());
    }

    /**
     * A saved object (id neither null nor -1) has all rows loaded from the server in the object's
     * own language, and an error there gives an empty list. An unsaved object returns the rows it
     * holds locally.
     */
    private static List<GroupRecord> getGroupRecords(ObjType objType, Obj obj, Long groupID) {
        if (obj.getId() != null && !obj.getId().equals(-1L)) {
            Block block = objType.getObjectBlockByGroupId(groupID);

            try {
                return KaisaServer.getGroupRecordList(obj.getId(), objType.getId(), block.getId(), groupID, 1, Integer.MAX_VALUE, KaisaServer.getLanguages().get(obj.getLanguageId()));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            HashMap<Long, GroupRecord> groupRecordsMap = obj.getGroupRecords(groupID);

            if (groupRecordsMap != null) {
                return new ArrayList<>(groupRecordsMap.values());
            }
        }

        return new ArrayList<>();
    }

    /**
     * Stores one attribute as a default-value string. Only editable attributes qualify, grouped
     * ones only when group is true, and types 4, 1, 5 and 10 never do. A null edited value is
     * stored as "" so a cleared field stays cleared. Dictionary types 8, 6, 9 and 3133 are stored
     * as "id:name", for example "17:North"; an entry without an id is left out.
     */
    private static void putValueToMap(ObjType objType, Obj obj, long id, HashMap<Long, String> map, boolean edit, boolean group) {
        Attribute attr = objType.getObjectAttributeById(id);

        if (attr.isEditable() && (attr.getGroup() == null || group) && attr.getAttributeType() != 4 && attr.getAttributeType() != 1 && attr.getAttributeType() != 5 && attr.getAttributeType() != 10) {
            if (edit && obj.getEditedValues().get(id) == null) {
                map.put(id, "");
            }
            else {
                if (attr.getAttributeType() == 8 || attr.getAttributeType() == 6 || attr.getAttributeType() == 9 || attr.getAttributeType() == 3133) {
                    Dictionary hmValues;

                    if (edit) {
                        hmValues = (Dictionary) obj.getEditedValue(id);
                    }
                    else {
                        hmValues = (Dictionary) obj.getValue(id);
                    }

                    if (hmValues != null) {
                        Long value = hmValues.getId();

                        if (value != null) {
                            String valueStr = hmValues.getName();

                            map.put(id, value + ":" + valueStr);
                        }
                    }
                }
                else {
                    map.put(id, obj.getStringValue(id));
                }
            }
        }
    }

    /**
     * Counterpart of putValueToMap for attribute types 4 and 1 only, with the same rules for
     * editable, grouped and cleared values.
     */
    private static void putMultiLangValueToMap(ObjType objType, Obj obj, long id, HashMap<Long, String> map, boolean edit, boolean group) {
        Attribute attr = objType.getObjectAttributeById(id);

        if (attr.isEditable() && (attr.getGroup() == null || group) && (attr.getAttributeType() == 4 || attr.getAttributeType() == 1)) {
            if (edit && obj.getEditedValues().get(id) == null) {
                map.put(id, "");
            }
            else {
                map.put(id, obj.getStringValue(id));
            }
        }
    }

    /**
     * The first child node of the document is used as the root. Output: one attribute element per
     * value, and group elements holding serial elements that hold grattribute elements. All maps
     * are HashMaps, so element order is not fixed.
     */
    private static void createDefaultData(Document doc, HashMap<Long, String> map, HashMap<Long, HashMap<Long, HashMap<Long, String>>> groupMap) {
        Element root = ((Element) doc.getChildNodes().item(0));

        map.keySet().forEach(id -> {
            Element attribute = doc.createElement("attribute");
            attribute.setAttribute("id", id.toString());
            attribute.setAttribute("value", map.get(id));

            root.appendChild(attribute);
        });

        groupMap.keySet().forEach(groupId -> {
            Element group = doc.createElement("group");
            group.setAttribute("id", groupId.toString());

            HashMap<Long, HashMap<Long, String>> serialMap = groupMap.get(groupId);

            if (serialMap != null) {
                serialMap.keySet().forEach(serial -> {
                    Element serialElem = doc.createElement("serial");

                    serialElem.setAttribute("id", serial.toString());

                    HashMap<Long, String> valueMap = serialMap.get(serial);

                    if (valueMap != null) {
                        valueMap.keySet().forEach(id -> {
                            Element attribute = doc.createElement("grattribute");

                            attribute.setAttribute("id", id.toString());
                            attribute.setAttribute("value", valueMap.get(id));

                            serialElem.appendChild(attribute);
                        });
                    }

                    group.appendChild(serialElem);
                });
            }

            root.appendChild(group);
        });
    }

    /**
     * Asks for confirmation and deletes the object on the server in the background. On success it
     * removes the object through Loader and updates the dictionary pane; on failure it shows a
     * warning that can restart the delete.
     */
    public static void deleteObject(ObjPaneData objPaneData) {
        ObjectPane objectPane = objPaneData.getObjectPane();
        CustomObjPane customObjPane = objPaneData.getCustomObjPane();
        Obj obj = objPaneData.getObj();
        ObjType objType = objPaneData.getObjType();
        IDictionaryPane dictionaryAttributePane = objPaneData.getDictionaryAttributePane();

        String deleteMessage = MessageUtil.getMessage("objectPaneMessages", "deleteObjectText");
        if (objType != null) {
            // When the type's main list attribute has text, the prompt names the object, for
            // example invoice "A-1"; otherwise the generic text is used. Either one is then put
            // into the dialog template.
            Attribute attr = objType.getMainListAttribute();
            if (attr != null) {
                String text = obj.getStringValue(attr.getId());

                if (text != null && !text.isEmpty()) {
                    deleteMessage = objType.toString().toLowerCase() + " \"" + text + "\"";
                }
            }
        }

        deleteMessage = String.format(MessageUtil.getMessage("objectPaneMessages", "deleteObjectDlgText"), deleteMessage);

        // The delete proceeds only when the confirmation dialog returns 1.
        if (Dialogs.showConfirmation(MessageUtil.getMessage("dialogStageMessages", "titleConfirmation"), deleteMessage) == 1) {
            Task<Void> task = new WaitPaneTask<Void>(customObjPane != null ? customObjPane : objectPane) {
                @Override
                protected void succeeded() {
                    super.succeeded();

                    if (getMessage() != null && !getMessage().isEmpty()) {
                        status = Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());

                        if (status == 8) {
                            deleteObject(objPaneData);
                        }
                    }
                    else {
                        ArrayList<Long> deleteObjects = new ArrayList<>();
                        deleteObjects.add(obj.getId());
                        // Queued with runLater, so the removal runs after this handler finishes.
                        Platform.runLater(() -> Loader.deleteObjects(deleteObjects));

                        if (dictionaryAttributePane != null) {
                            dictionaryAttributePane.update(obj, true);
                        }
                    }
                }

                @Override
                protected Void call() throws Exception {
                    // An object without an id is never sent to the server, and succeeded() then
                    // treats it as deleted locally.
                    if (obj.getId() != null) {
                        try {
                            KaisaServer.deleteObject(obj);
                        }
                        catch (Exception e) {
                            this.updateMessage(e.getMessage());
                        }
                    }

                    return null;
                }
            };

            Loader.execute(task);
        }
    }

    /**
     * Same as the four-argument version with merge set to false.
     */
    public static void showReplaceLinksStage(Obj obj, ObjType objType, Logger log) {
        showReplaceLinksStage(obj, objType, log, false);
    }

    /**
     * Opens the replace-links window, or the merge window when merge is true, for a single object
     * and blocks until it closes. A window load failure is logged and shown as error 14.
     */
    public static void showReplaceLinksStage(Obj obj, ObjType objType, Logger log, boolean merge) {
        try {
            String stageTitle = merge ? MessageUtil.getMessage("replaceLinksStageMessages", "mergeStageTitle") : MessageUtil.getMessage("replaceLinksStageMessages", "replaceStageTitle");

            WindowData window = new WindowBuilder("/fxml/replaceLinks.fxml", stageTitle).build();

            ReplaceLinksController replaceLinksController = (ReplaceLinksController) window.getController();
            replaceLinksController.init(null, "replaceLinksStageMessages", objType, Collections.singletonList(obj), merge);

            window.showAndWait();
        }
        catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Collects the ids of the given objects, an empty list when there are none, and opens the
     * favorites window modally.
     */
    public static void addToFavorites(ObjType objType, ObservableList<Obj> objects, Logger log) {
        try {
            ArrayList<Long> ids = new ArrayList<>();

            if (objects != null && !objects.isEmpty()) {
                ids.addAll(objects.stream().map(Obj::getId).collect(Collectors.toList()));
            }

            WindowData window = new WindowBuilder("/fxml/favorite.fxml", MessageUtil.getMessage("favoriteMessages", "title")).build();

            FavoriteController favoriteController = (FavoriteController) window.getController();
            favoriteController.init(objType, null, null, ids);

            window.showAndWait();
        }
        catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Same as the five-argument version without a custom pane.
     */
    public static void copy(ObjType objType, HashMap<Long, Obj> objMap, TablePane objectsListPane, Logger log) {
        copy(objType, objMap, objectsListPane, null,  log);
    }

    public static void copy(ObjType objType, HashMap<Long, Obj> objMap, TablePane objectsListPane, CustomObjPane customObjPane, Logger log) {
        try {
            WindowData window = new WindowBuilder("/fxml/copyObject.fxml", MessageUtil.getMessage("copyObjectMessages", "title")).build();

            CopyObjectController copyObjectController = (CopyObjectController) window.getController();
            // The list pane is cast to ObjectsListPane, so callers must pass that type or null.
            copyObjectController.init(objType, objMap, (ObjectsListPane) objectsListPane, customObjPane);

            window.showAndWait();
        }
        catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Returns the attributes of types 6 and 8 that link to the parent object's type, keyed by
     * their display text; two attributes with the same text keep only the later one. Without a
     * saved parent with a known type the map is empty.
     */
    public static Map<String, Attribute> getConnectedWithParentObjectAttributes(ObjType objType, Obj parentObject) {
        Map<String, Attribute> attributes = new HashMap<>();

        if (parentObject != null && parentObject.getId() != null && parentObject.getObjTypeId() != null) {
            objType.getObjectBlocks().forEach(block -> {
                block.getAttributes().forEach(attribute -> {
                    if ((attribute.getAttributeType() == 6 || attribute.getAttributeType() == 8) && attribute.getConnectedObjType() != null && attribute.getConnectedObjType().getId() != null && attribute.getConnectedObjType().getId().equals(parentObject.getObjTypeId())) {
                        attributes.put(attribute.toString(), attribute);
                    }
                });
            });
        }

        return attributes;
    }

    /**
     * Presets a link attribute of a new object to point at its parent. It fills only when there is
     * no list relation to respect, or when that relation searches by this same attribute.
     */
    public static void fillConnectedAttributesInNewObject(Obj obj, Attribute attribute, DockTab dockTab, Obj parentObject, Logger log) {
        if (dockTab == null || dockTab.getObjectsListPane() == null || ((ObjectsListPane) dockTab.getObjectsListPane()).getRelationHeader() == null || ((ObjectsListPane) dockTab.getObjectsListPane()).getRelationHeader().getSearchAttributeId().equals(attribute.getId())) {
            String text = "";

            try {
                // The parent's name is used when present; otherwise the parent type is fetched and
                // its main list attribute gives the text. A failure is logged and shown, and the
                // text stays "".
                if (parentObject.getName() != null && !parentObject.getName().isEmpty()) {
                    text = parentObject.getName();
                }
                else {
                    ObjType parentObjType = KaisaServer.getObjType(parentObject.getObjTypeId(), null);
                    if (parentObjType != null) {
                        Attribute parentAttribute = parentObjType.getMainListAttribute();
                        if (parentAttribute != null) {
                            text = parentObject.getStringValue(parentAttribute.getId());
                        }
                    }
                }
            }
            catch (Exception e) {
                log.error("Ошибка", e);
                Dialogs.showError(33, e);
            }

            Dictionary dictionary = new Dictionary(parentObject.getId(), text);

            // A grouped attribute is written into row -1 of its group, which is a new, unsaved
            // row.
            if (attribute.getGroup() == null) {
                obj.setValueAndEditedValue(attribute.getId(), dictionary);
            }
            else {
                obj.setValueAndEditedValue(attribute.getId(), attribute.getGroup().getId(), -1L, dictionary);
            }
        }
    }

    /**
     * Prepares the data of a new object in a custom pane. With copyObjMap set, values are copied
     * from the source object's language variants. Without it, the type's defaults are applied and
     * links to the parent object are filled. The pane is marked as changed so the data can be
     * saved.
     */
    public static void processNewObjectData(ObjectService objectService, CustomObjPane customObjPane, Obj parentObject, ObjType objType, ObjData objData, HashMap<Long, Obj> objMap, HashMap<Long, Obj> copyObjMap, Logger log) {
        long start = System.currentTimeMillis();

        if (copyObjMap != null) {
            HashSet<Long> groupSet = new HashSet<>();

            objType.getObjectBlocks().forEach(block -> block.getAttributes().stream()
                            .filter(attr -> attr.getGroup() != null)
                            .forEach(attr -> groupSet.add(attr.getGroup().getId())));

            // The current pane object's id, or null if there is no object yet, is given to every
            // language copy.
            Long id = customObjPane.getObj() != null ? customObjPane.getObj().getId() : null;

            // Values of types 9 and 11 and non-editable values are moved into disableObj, because
            // saveObject sends them without its type filter.
            if (id == null && customObjPane.getObj() != null) {
                customObjPane.setDisableObj(new Obj(null, null, KaisaData.language.getId(), objType.getId(), true));
                customObjPane.getObj().getEditedValues().entrySet().stream().filter(entry -> {
                    Attribute attribute = objType.getObjectAttributeById(entry.getKey());

                    return attribute.getAttributeType() == 9
                            || attribute.getAttributeType() == 11
                            || !attribute.isEditable();
                }).forEach(entry -> customObjPane.getDisableObj().setEditedValue(entry.getKey(), entry.getValue()));
            }

            if (customObjPane.getObj() == null) {
                customObjPane.setObj(new Obj(id, null, KaisaData.language.getId(), objType.getId(), true));
            }

            // Values already held in group rows are repeated as edited values so that they are
            // saved as changes.
            customObjPane.getObj().getAllGroupRecords().forEach(groupRecord -> groupRecord.getAttributeValues().forEach(groupRecord::setEditedValue));

            copyObjMap.forEach((key, languageObj) -> {
                // The current language's values go into the pane's own object; every other
                // language gets a new Obj that is put into objMap.
                Obj newObj = key.equals(KaisaData.language.getId()) ? customObjPane.getObj() : new Obj(id, null, key, languageObj.getObjTypeId(), languageObj.isEditable());

                if (key.equals(KaisaData.language.getId())) {
                    languageObj.getAttributeValues().forEach((attributeid, value) -> {
                        Attribute attribute = objType.getObjectAttributeById(attributeid);
                        // A copied value replaces a value already present only when the attribute
                        // is editable.
                        if (customObjPane.getObj().getStringValue(attributeid) == null || attribute.isEditable()) {
                            customObjPane.getObj().setValueAndEditedValue(attributeid, value);
                        }
                    });

                    languageObj.getEditedValues().forEach((attributeid, value) -> {
                        Attribute attribute = objType.getObjectAttributeById(attributeid);
                        if (customObjPane.getObj().getStringValue(attributeid) == null || attribute.isEditable()) {
                            customObjPane.getObj().setValueAndEditedValue(attributeid, value);
                        }
                    });
                }
                else {
                    languageObj.getAttributeValues().forEach((attributeid, value) -> {
                        Attribute attribute = objType.getObjectAttributeById(attributeid);
                        // Only attribute types 4 and 1 are copied into other-language variants.
                        if (attribute.getAttributeType() == 4 || attribute.getAttributeType() == 1) {
                            newObj.setValueAndEditedValue(attributeid, value);
                        }
                    });

                    languageObj.getEditedValues().forEach((attributeid, value) -> {
                        Attribute attribute = objType.getObjectAttributeById(attributeid);
                        if (attribute.getAttributeType() == 4 || attribute.getAttributeType() == 1) {
                            newObj.setValueAndEditedValue(attributeid, value);
                        }
                    });

                    objMap.put(key, newObj);
                }

                // Every copied group row gets a fresh serial from ObjUtil.getSerial, so it is
                // saved as a new row instead of overwriting the source row.
                groupSet.forEach(groupId -> {
                    HashMap<Long, GroupRecord> groupRecords = languageObj.getGroupRecords(groupId);

                    if (groupRecords != null && !groupRecords.isEmpty()) {
                        for (GroupRecord groupRecord : groupRecords.values()) {
                            long finalI = ObjUtil.getSerial();

                            groupRecord.getAttributeValues().forEach((attributeId, value) -> {
                                newObj.setValueAndEditedValue(attributeId, groupId, finalI, value);
                            });

                            groupRecord.getEditedValues().forEach((attributeId, value) -> {
                                newObj.setValueAndEditedValue(attributeId, groupId, finalI, value);
                            });
                        }
                    }
                });
            });

            customObjPane.setChangeProperty(true);
        }
        else {
            if (customObjPane.getObj() == null) {
                customObjPane.setObj(new Obj(null, null, KaisaData.language.getId(), objType.getId(), true));
            }
            else {
                // When the pane already holds an object, its type 9, type 11 and non-editable
                // values are moved into disableObj, just as in the copy path.
                customObjPane.setDisableObj(new Obj(null, null, KaisaData.language.getId(), objType.getId(), true));
                customObjPane.getObj().getEditedValues().entrySet().stream().filter(entry -> {
                    Attribute attribute = objType.getObjectAttributeById(entry.getKey());

                    return attribute.getAttributeType() == 9
                            || attribute.getAttributeType() == 11
                            || !attribute.isEditable();
                }).forEach(entry -> customObjPane.getDisableObj().setEditedValue(entry.getKey(), entry.getValue()));
            }

            customObjPane.getObj().getAllGroupRecords().forEach(groupRecord -> groupRecord.getAttributeValues().forEach(groupRecord::setEditedValue));
            // Default values are applied through the object service after the group rows' stored
            // values have been marked as edited.
            objectService.setDefaultValue(objType, customObjPane.getObj(), objData);

            Map<String, Attribute> connectedAttributes = getConnectedWithParentObjectAttributes(objType, parentObject);

            // A tab text with brackets is reduced to the text inside the first pair, for example
            // "Orders (Customer)" gives "Customer". That text is then matched against the names of
            // the link attributes.
            String tabName = DockManager.getCurrentTab() == null ? "" : DockManager.getCurrentTab().getText();
            if (tabName.contains("(") && tabName.contains(")")) {
                int openBracket = DockManager.getCurrentTab().getText().indexOf("(");
                int closeBracket = DockManager.getCurrentTab().getText().indexOf(")");
                tabName = DockManager.getCurrentTab().getText().substring(openBracket + 1, closeBracket);
            }

            // If the bracketed text names one link attribute, only that one is filled; otherwise
            // every link to the parent's type is filled.
            if (connectedAttributes.containsKey(tabName)) {
                fillConnectedAttributesInNewObject(customObjPane.getObj(), connectedAttributes.get(tabName), customObjPane.getDockTab(), parentObject, log);
            }
            else {
                connectedAttributes.values().forEach(connectedAttribute -> fillConnectedAttributesInNewObject(customObjPane.getObj(), connectedAttribute, customObjPane.getDockTab(), parentObject, log));
            }

            // The pane is marked as changed only if defaults or links produced any values or group
            // rows.
            if (customObjPane.getObj() != null && (!customObjPane.getObj().getAttributeValues().isEmpty() || !customObjPane.getObj().getAllGroupRecords().isEmpty())) {
                customObjPane.setChangeProperty(true);
            }
        }

        log.debug("Получение данных нового объекта: " + (System.currentTimeMillis() - start));
    }

    /**
     * Lets the user pick a .dat file and writes the draft to it. A temporary Stage owns the dialog
     * and is closed afterwards. If the file cannot be created, a warning is shown and saveDraft is
     * still called.
     */
    public static void saveInDraft(ObjType objType, HashMap<Long, Obj> objMap, Logger log) {
        try {
            Stage stage = new Stage();
            FileChooserUtil.setTitle("Укажите файл для сохранения");
            FileChooserUtil.addExtensionFilter("Data files", "*.dat");
            FileChooserUtil.setInitialFileName(".dat");
            File file = FileChooserUtil.showSaveDialog(stage);

            if (file != null) {
                if (!file.exists()) {
                    if (!file.createNewFile()) {
                        Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("errorMessages", "createFileError"));
                    }
                }

                saveDraft(file, objType, objMap, log);
            }

            stage.close();
        }
        catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(8, e);
        }
    }

    /**
     * Writes the type and then the language map with Java serialization, so a reader must read
     * them back in the same order. Errors are logged and shown on the FX thread.
     */
    public static void saveDraft(File file, ObjType objType, HashMap<Long, Obj> objMap, Logger log) {
        try {
            try (FileOutputStream fos = new FileOutputStream(file); ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(objType);
                oos.writeObject(objMap);
            }
        }
        catch (IOException e) {
            log.error("Error", e);
            Platform.runLater(() -> Dialogs.showError(22, e));
        }
    }

    /**
     * Shows, inside refObjPane, the object chosen in a dictionary attribute of the current object.
     * The attribute and view come from the setting container when one is given, otherwise from the
     * pane itself. Only ungrouped attributes of types 8, 6 and 3133 qualify, and only when the
     * current language's edited value is null or a Dictionary.
     */
    public static void processReferredDictionaryObjectPane(SettingContainerDictionary settingContainerDictionary, BaseObjectPane objectPane, ObjectPane refObjPane, Map<Long, Obj> objMap, VBox vBox)
    {
        Attribute refAttribute = settingContainerDictionary != null ? settingContainerDictionary.getCurrentAttribute() : refObjPane != null ? refObjPane.getRefAttribute() : null;
        ViewSetting refViewSetting = settingContainerDictionary != null ? settingContainerDictionary.getCurrentViewSetting() : refObjPane != null ? refObjPane.getRefViewSetting() : null;

        if (refAttribute != null && (refAttribute.getAttributeType() == 8 || refAttribute.getAttributeType() == 6 || refAttribute.getAttributeType() == 3133) && refAttribute.getGroup() == null) {
            Obj obj = objMap.get(KaisaData.language.getId());

            if (obj != null) {
                Object dictionaryValue = obj.getEditedValue(refAttribute.getId());
                if (dictionaryValue == null || dictionaryValue instanceof Dictionary) {
                    Long dictionaryObjId = dictionaryValue == null ? null : ((Dictionary) dictionaryValue).getId();

                    // The overlay covers the host pane while the referred object loads in the
                    // background.
                    Task<ReferredObjInfo> task = new WaitPaneTask<ReferredObjInfo>(objectPane)
                    {
                        @Override
                        protected void succeeded()
                        {
                            super.succeeded();

                            // A null result means nothing is selected; the pane then shows a label
                            // naming the attribute, and the enclosing titled pane is collapsed.
                            if (getValue() != null) {
                                ViewService viewService = getValue().getViewService();

                                // The referred object is shown only when its type could be loaded
                                // and gave a ViewService.
                                if (viewService != null) {
                                    DockTab dockTab = new DockTab("OBJECT");
                                    ObjData refObjData = AppEngine.getInstance().getObjectService().getObjectData(getValue().getObj().getId(), getValue().getObj().getObjTypeId(), null);

                                    // In both branches the view setting map ends up holding only
                                    // refViewSetting.
                                    if (refViewSetting != null) {
                                        if (refObjData.getViewSettingMap().values().stream().noneMatch(viewSetting -> viewSetting.getId().equals(refViewSetting.getId()))) {
                                            refObjData.getViewSettingMap().clear();
                                            refObjData.getViewSettingMap().putIfAbsent(refViewSetting.getId(), refViewSetting);
                                        }
                                        else {
                                            refObjData.getViewSettingMap().clear();
                                            refObjData.getViewSettingMap().putIfAbsent(refViewSetting.getId(), refViewSetting);
                                        }
                                    }

                                    refObjPane.setDockTab(dockTab);
                                    refObjPane.setObjData(refObjData);
                                    refObjPane.setRefAttribute(refAttribute);
                                    refObjPane.setRefViewSetting(refViewSetting);
                                    refObjPane.setRefObj(true);
                                    // The pane is built first and then set up for display inside
                                    // another object.
                                    refObjPane.build();
                                    refObjPane.prepareForViewInAnotherObj();
                                    refObjPane.setTreeNode(true);

                                    if (vBox != null) {
                                        vBox.getChildren().clear();
                                        vBox.getChildren().add(refObjPane);
                                        // The box gets at least a quarter of the host pane's
                                        // height, for example 200 for a pane 800 high, and an
                                        // enclosing titled pane is expanded.
                                        vBox.setMinHeight(objectPane.getHeight() / 4);

                                        if (vBox.getParent() instanceof TitledPane) {
                                            ((TitledPane) vBox.getParent()).setExpanded(true);
                                        }
                                    }
                                }
                            }
                            else {
                                DockTab dockTab = new DockTab("OBJECT");

                                refObjPane.setDockTab(dockTab);
                                refObjPane.setObjData(null);
                                refObjPane.setRefAttribute(refAttribute);
                                refObjPane.setRefViewSetting(refViewSetting);
                                refObjPane.setRefObj(true);
                                refObjPane.getChildren().clear();
                                refObjPane.getChildren().add(new Label(MessageUtil.getMessage("objectSettingsStageMessages", "dictionaryValueNotSelected") + ": " + refAttribute.toString()));
                                refObjPane.setTreeNode(true);

                                if (vBox != null) {
                                    vBox.getChildren().clear();
                                    vBox.getChildren().add(refObjPane);
                                    vBox.setMinHeight(objectPane.getHeight() / 4);

                                    if (vBox.getParent() instanceof TitledPane) {
                                        ((TitledPane) vBox.getParent()).setExpanded(false);
                                    }
                                }
                            }
                        }

                        @Override
                        protected ReferredObjInfo call() throws Exception
                        {
                            ReferredObjInfo referredObjInfo = new ReferredObjInfo();

                            // With no selected dictionary value the task returns null, and
                            // succeeded() shows the not-selected label.
                            if (dictionaryObjId == null) {
                                return null;
                            }

                            referredObjInfo.setObj(KaisaServer.getObject(dictionaryObjId, null));

                            if (referredObjInfo.getObj() != null) {
                                // The object's type is looked up by its id; an id of zero or less,
                                // or no type, leaves the ViewService unset.
                                Long objTypeId = KaisaServer.getObjectTypeByObjectId(referredObjInfo.getObj().getId());

                                if (objTypeId != null && objTypeId > 0) {
                                    ObjType objType = KaisaServer.getObjType(objTypeId);
                                    if (objType != null) {
                                        ViewService viewService = new ViewService(objType, false);
                                        referredObjInfo.setViewService(viewService);
                                    }
                                }
                            }

                            return referredObjInfo;
                        }
                    };

                    Loader.execute(task);
                }
            }
        }
    }

    /**
     * Exports one object as JSON into a file the user chooses. The server supplies the JSON, which
     * is re-formatted with indentation and written as UTF-8.
     */
    public static void exportObjJson(Obj obj, ObjType objType, Logger log, WaitPane pane) {
        FileChooserUtil.setTitle(MessageUtil.getMessage("fileMessages", "exportObjectToJsonText"));
        FileChooserUtil.setInitialFileName("export_objects.json");
        FileChooserUtil.addExtensionFilter("JSON", "*.json");

        File file = FileChooserUtil.showSaveDialog(Loader.getMainStage());
        if (file != null) {
            Task<Void> task = new WaitPaneTask<Void>(pane)
            {
                @Override
                protected void succeeded()
                {
                    super.succeeded();

                    Dialogs.showInfo(MessageUtil.getMessage("fileMessages", "exportObjectToJsonDone"), MessageUtil.getMessage("fileMessages", "exportObjectToJsonDoneText"));
                }

                @Override
                protected Void call() throws Exception
                {
                    try {
                        // Cancellation is checked between steps. The InterruptedException thrown
                        // here is caught below and ignored, so a cancel writes nothing and shows
                        // no error.
                        if (isCancelled()) {
                            throw new InterruptedException();
                        }

                        List<Long> objIds = new ArrayList<>();
                        objIds.add(obj.getId());

                        if (isCancelled()) {
                            throw new InterruptedException();
                        }

                        SearchParamCollection paramCollection = new SearchParamCollection();

                        String jsonString = KaisaServer.getObjectsJsonExport(Loader.getUser(), KaisaData.language, objIds, objType, paramCollection);

                        if (com.velmeria.kaisa.util.StringUtils.isNotEmpty(jsonString)) {
                            if (isCancelled()) {
                                throw new InterruptedException();
                            }

                            JsonParser parser = new JsonParser();
                            // The server text must have a JSON object at its root; anything else
                            // throws and is reported like any other error.
                            JsonObject json = parser.parse(jsonString).getAsJsonObject();
                            Gson gson = new GsonBuilder().setPrettyPrinting().create();

                            jsonString = gson.toJson(json);

                            try (FileWriter fw = new FileWriter(file, StandardCharsets.UTF_8); BufferedWriter bw = new BufferedWriter(fw); PrintWriter out = new PrintWriter(bw)) {
                                if (isCancelled()) {
                                    throw new InterruptedException();
                                }

                                out.print(jsonString);
                            }
                        }
                    }
                    catch (InterruptedException ignored) {

                    }
                    catch (Exception e) {
                        log.error("Ошибка экспорта объекта", e);
                        Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), e.getMessage()));
                        throw e;
                    }

                    return null;
                }
            };

            Loader.execute(task);
        }
    }

    /**
     * Moves custom view settings, those matched by ViewService.settingIsCustom, to the end of the
     * list while keeping the relative order within each part. For example [A, C1, B] with C1
     * custom becomes [A, B, C1]. The list passed in is changed in place and returned; null or
     * empty is returned as is.
     */
    public static List<ViewSetting> sortViewSettings(List<ViewSetting> viewSettings)
    {
        if (viewSettings != null && !viewSettings.isEmpty()) {
            List<ViewSetting> fxmlViewSettings = new ArrayList<>(viewSettings.stream().filter(ViewService::settingIsCustom).collect(Collectors.toList()));
            viewSettings.removeAll(fxmlViewSettings);
            viewSettings.addAll(fxmlViewSettings);

            return viewSettings;
        }

        return viewSettings;
    }

    /**
     * Same as the two-argument version with list set to false.
     */
    public static Map<Long, ViewSetting> getNewViewSettingsObj(Long objTypeId)
    {
        return getNewViewSettingsObj(objTypeId, false);
    }

    /**
     * Asks the server for the view settings of a type; a null reply becomes an empty map. An error
     * is logged, shown on the FX thread as error 46, and also gives an empty map, so callers never
     * receive null.
     */
    public static Map<Long, ViewSetting> getNewViewSettingsObj(Long objTypeId, boolean list)
    {
        try {
            Map<Long, ViewSetting> result = KaisaServer.getViewSettings(objTypeId, list, true);
            if (result == null) {
                result = new HashMap<>();
            }

            return result;
        }
        catch (Exception e) {
            log.error("Ошибка получения:", e);

            Platform.runLater(() -> Dialogs.showError(46, e));

            return new HashMap<>();
        }
    }
}
