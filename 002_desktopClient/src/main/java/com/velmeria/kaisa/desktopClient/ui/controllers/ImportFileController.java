/*
 * Imports the files of a chosen folder to the server, either as records of one group attribute on
 * an existing object or by creating a new object for each file or each subfolder. Progress lives
 * in an XML document, loadDoc, which is saved beside the files under a name built from the object
 * type, object and attribute ids. Each step is written through a ".tmp" copy, so a run that stops
 * can be continued later. On init or on a folder change, selectSettingsFile looks for such a
 * document, loadSettingsFromFile parses it and getSettingsFromLoadDoc restores the dialog options.
 * doImport builds a background Task whose call() first analyses the folder into the document,
 * unless it is continuing, and then walks the document's top elements. For each element it creates
 * an object if needed and sends files through saveFile. The task's finish step releases the locked
 * controls and refreshes whichever pane opened the dialog.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.NumberTextField;
import com.velmeria.kaisa.desktopClient.ui.component.customFxml.CustomObjPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.FileChooserUtil;
import com.velmeria.kaisa.desktopClient.util.FileWithSortableCreateTime;
import com.velmeria.kaisa.desktopClient.util.FileWithSortableName;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.desktopClient.util.XMLUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.util.StringUtils;
import com.velmeria.kaisa.util.XMLWorker;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Controller for a single import dialog. The fields below are shared between the FX thread and the
 * background task that doImport starts, and loadDoc, timeoutFile and attributeIdDuringSettingLoad
 * carry the state of an unfinished load between presses of the import button.
 */
public class ImportFileController {
    private static Logger log = LogManager.getLogger(ImportFileController.class);
    /**
     * Controls are injected from the FXML view. init wires them up, and doImport binds most of
     * their disable states to the running task until finish unbinds them.
     */
    public Label lblAttribute;
    public ComboBox<Attribute> cbAttribute;
    public Label lblFolder;
    public TextField tfFolder;
    public Button btnFolder;
    public CheckBox cbEmptyFolder;
    public Label lblCreate;
    public Label lblProgressCount;
    public Label lblFrom;
    public Label lblProgressAll;
    public ProgressBar pbWork;
    public TextArea taLog;
    public Button btnImport;
    public Button btnCancel;
    public HBox hbAttribute;
    @FXML
    public Label lblPNumb;
    @FXML
    public CheckBox cbParentObject, cbContinueLoad, cbCheckFileLoad;
    @FXML
    public RadioButton cbFileTitleNumberSort, cbFileCreateTimeSort, cbFileTitleBracketsNumberSort;
    /**
     * count is the number of top-level elements handled in the current run and all is the total
     * from the analysis. Both are shown through bound labels and are only changed on the FX thread
     * through Platform.runLater.
     */
    private IntegerProperty count;
    private IntegerProperty all;

    private ObjType objType;
    /**
     * Object that receives the files as group records. When it is null, a new object of objType is
     * created for each file or folder instead.
     */
    private Obj obj;
    private ObjectPane objectPane;
    private CustomObjPane customObjPane;
    private ObjectsListPane objectsListPane;
    /**
     * Objects created during a run that are not yet in the list table. finish adds them to
     * objectsListPane and then starts a new empty list.
     */
    private List<Obj> objs;
    /**
     * Holds the object most recently built by getNewObj. getNewObj reassigns it on every call.
     */
    private Obj newObj;
    /**
     * Folder chosen for import, from FileChooserUtil at init or from the directory chooser.
     */
    private File file;
    /**
     * Path of the progress XML file. Its ".tmp" sibling is written first by saveUploadProgress and
     * is used as a backup by loadSettingsFromFile.
     */
    private File timeoutFile;
    /**
     * Progress document for the current or unfinished load. Null means the next press of the
     * import button starts a new analysis.
     */
    private Document loadDoc;
    private String separator = File.separator;
    @FXML
    private NumberTextField ntfPNumb;

    /**
     * Localised texts, filled by setText from the "importFileMessages" bundle.
     */
    private String errorText, analysisText, fileWorkText, createObjectText, loadFileText, loadFileErrorText, 
            createObjectErrorText, finishText1, finishText2, finishText3, finishText4, closeText, cancelText, 
            noCorrectLoadDataErrorLog, unfinishedDetectedWindowTitle, unfinishedDetectedWindowText, uploadTempProgressErrorText, 
            errorCreatingTimeoutFileLog, analysisFinishedText, elementAlreadyDoneText, couldNotRenameFileText,
            attributeChangedWindowTitle, attributeChangedWindowText, errorDeletingLoadFileText, attributeRequiredForLoadText,
            uploadContinuedText, createObjectUnsuccesfulText, attributeChangedWithExistingUploadWindowTitle, 
            attributeChangedWithExistingUploadWindowText, xmlFileUploadErrorText, fileDoesNotExistErrorText, 
            loadFileServerErrorText, beginImportButtonText, continueImportButtonText, beginningNewLoadText, fileAlreadyLoadedInGroupText;

    /**
     * Attribute id of the load whose progress is held in loadDoc. doImport compares it with the
     * selected attribute to detect a change before continuing.
     */
    private Long attributeIdDuringSettingLoad;
    /**
     * These listeners and handlers are kept in fields because they are registered only through
     * weak wrappers. Without a strong reference here they could be garbage collected and silently
     * stop working.
     */
    private ChangeListener<String> taLogChangeListener;
    private ChangeListener<Number> taLogWidhtChangeListener, hbAttributeWidthChangeListener;
    private EventHandler<ActionEvent> btnCancelHandler, btnFolderHandler;

    private Stage stage;
    /**
     * Parent object taken from the list pane. When it has an id, getNewObj can link each new
     * object to it.
     */
    private Obj parentObj;

    /**
     * Entry point used when no custom object pane is involved; it delegates to the full init with
     * a null customObjPane.
     */
    public void init(Stage stage, ObjType objType, ObjectPane objectPane, ObjectsListPane objectsListPane) {
        init(stage, objType, objectPane, objectsListPane, null);
    }

    /**
     * Stores the calling context and takes obj from the panes; when both panes are given,
     * customObjPane wins because it is read second. It then fills the attribute combo, wires the
     * listeners, preselects a folder and looks for an unfinished load in it, loads the texts and
     * sets up the parent-object checkbox.
     */
    public void init(Stage stage, ObjType objType, ObjectPane objectPane, ObjectsListPane objectsListPane, CustomObjPane customObjPane) {
        this.stage = stage;
        this.objType = objType;
        this.objectPane = objectPane;
        this.objectsListPane = objectsListPane;
        this.customObjPane = customObjPane;
        if(objectPane != null) {
            this.obj = objectPane.getObj();
        }
        if(customObjPane != null) {
            this.obj = customObjPane.getObj();
        }
        // Progress counters start at zero and are bound to their labels once, so later updates
        // only have to set the property values.
        objs = new ArrayList<>();
        count = new SimpleIntegerProperty(0);
        all = new SimpleIntegerProperty(0);
        // Import stays disabled until a folder is known, either from the preselected directory
        // below or from changeDirectory.
        btnImport.setDisable(true);
        lblProgressCount.textProperty().bind(count.asString());
        lblProgressAll.textProperty().bind(all.asString());

        // Only attributes of type 5 or 10 from all object blocks are offered. When importing into
        // an existing obj, an attribute must also belong to a group, because each file becomes a
        // group record of that object.
        List<Attribute> attributes = new ArrayList<>();
        objType.getObjectBlocks().forEach(block -> {
            block.getAttributes().stream()
                    .filter(attr -> (attr.getAttributeType() == 5 || attr.getAttributeType() == 10)
                            && (obj == null || attr.getGroup() != null)
                    )
                    .forEach(attributes::add);
        });
        ObservableList<Attribute> datas = FXCollections.observableArrayList(attributes);
        cbAttribute.setItems(datas);
        // Shows a grouped attribute as "group.attribute" so attributes with the same name in
        // different groups can be told apart. fromString returns null, so only the display
        // direction is supported.
        cbAttribute.setConverter(new StringConverter<Attribute>() {
            @Override
            public String toString(Attribute attribute) {
                if (attribute.getGroup() != null) {
                    return attribute.getGroup().toString() + "." + attribute.toString();
                }
                return attribute.toString();
            }

            @Override
            public Attribute fromString(String string) {
                return null;
            }
        });

        // With an existing obj, folders are never turned into objects, so the empty-folder option
        // has no effect and is hidden.
        if(obj != null) {
            ComponentUtil.setManaged(false, cbEmptyFolder);
        }

        // The progress bar follows the log's width, and the attribute combo takes the width of its
        // box minus 75 pixels for the label. For example, a box 400 wide gives a combo 325 wide.
        taLogWidhtChangeListener = (observable, oldValue, newValue) -> pbWork.setPrefWidth(newValue.doubleValue());
        taLog.widthProperty().addListener(new WeakChangeListener<>(taLogWidhtChangeListener));
        hbAttributeWidthChangeListener = (observable, oldValue, newValue) -> cbAttribute.setPrefWidth(newValue.doubleValue() - 75);
        hbAttribute.widthProperty().addListener(new WeakChangeListener<>(hbAttributeWidthChangeListener));
        // Listeners fire only on later changes, so the starting widths are applied once here by
        // hand.
        pbWork.setPrefWidth(taLog.getWidth());
        cbAttribute.setPrefWidth(hbAttribute.getWidth() - 75);

        btnFolderHandler = event -> changeDirectory();
        btnFolder.setOnAction(new WeakEventHandler<>(btnFolderHandler));
        pbWork.setProgress(0);
        // Scrolls the log to the bottom on every text change so the newest line stays visible
        // while the task appends.
        taLogChangeListener = (observable, oldValue, newValue) -> taLog.setScrollTop(Double.MAX_VALUE);
        taLog.textProperty().addListener(new WeakChangeListener<>(taLogChangeListener));

        // If a folder is already known, its path is shown and an unfinished load in it is picked
        // up silently, without asking, before import is enabled.
        file = FileChooserUtil.getDirectory();
        if (file != null) {
            tfFolder.setText(file.getAbsolutePath());
            selectSettingsFile(true);
            btnImport.setDisable(false);
        }

        // setText overwrites the parent checkbox text, so it has to run before the parent name is
        // appended to that text below.
        setText();
        // When the parent object has no name, the label falls back to the value of the main list
        // attribute of the parent's type, fetched from the server. If that fetch fails, an error
        // dialog is shown and the label is still built with whatever text was found.
        parentObj = objectsListPane != null ? objectsListPane.getParentObject() : null;
        if (parentObj != null && parentObj.getId() != null) {
            String text = parentObj.getName();
            if (StringUtils.isEmpty(text)) {
                try {
                    ObjType parentObjType = KaisaServer.getObjType(parentObj.getObjTypeId(), null);
                    if (parentObjType != null) {
                        Attribute parentAttribute = parentObjType.getMainListAttribute();
                        if (parentAttribute != null) {
                            text = parentObj.getStringValue(parentAttribute.getId());
                        }
                    }
                } catch (Exception e) {
                    log.error("Ошибка", e);
                    Dialogs.showError(33, e);
                }
            }
            // A known parent is linked by default. Without one the option is disabled, and
            // setFieldsDisabled and setDisableProcedure keep it that way.
            cbParentObject.setSelected(true);
            cbParentObject.setText(cbParentObject.getText() + " " + text + "(ID: " + parentObj.getId() + ")");
        } else {
            cbParentObject.setDisable(true);
        }

        // Defaults are to continue an unfinished load and to sort by number in the title. A
        // progress file found above can override them later through getSettingsFromLoadDoc.
        cbContinueLoad.setSelected(true);
        cbFileTitleNumberSort.setSelected(true);
        // The duplicate-file check is only offered when an object pane opened the dialog. saveFile
        // runs the check only while this box is both selected and visible.
        ComponentUtil.setManaged(objectPane != null, cbCheckFileLoad);
    }

    /**
     * Lets the user pick another folder. If one is chosen, import is enabled and any unfinished
     * load found there is offered through a confirmation dialog instead of being taken silently.
     */
    private void changeDirectory() {
        file = FileChooserUtil.showDirectoryChooser(this.stage);
        if (file != null) {
            tfFolder.setText(file.getAbsolutePath());
            btnImport.setDisable(false);
            selectSettingsFile(false);
        }
    }

    /**
     * The import task runs off the FX thread, so log lines are appended through Platform.runLater.
     */
    private void updateText(String text) {
        Platform.runLater(() -> taLog.appendText(text));
    }

    /**
     * Checks that an attribute is selected and handles a change of attribute against a loaded
     * progress document. It then resets the progress display, locks the controls to the task's
     * running state, points Cancel at task.cancel and starts the task through Loader.execute.
     */
    public void doImport(ActionEvent actionEvent) {
        Task<Boolean> task = new Task<Boolean>() {
            // Set by loadFailedActions when a file or object fails. succeeded then locks every
            // option so the only way forward is to continue the same load.
            boolean loadFailed = false;
            // Id of the transfer in progress, "objId_attrId_serial", for example "42_7_3".
            // cancelled passes it to KaisaServer.stopSendFile.
            String uploadFileID;

            // Runs after success, failure or cancel. It releases every control bound in doImport
            // and turns Cancel into Close. It then refreshes the group of the chosen attribute on
            // the object pane, or else pushes the collected new objects into the list pane.
            private void finish() {
                ComponentUtil.unbind(btnImport.disableProperty(),
                        taLog.textProperty(),
                        pbWork.progressProperty(),
                        btnFolder.disableProperty(),
                        cbParentObject.disableProperty(),
                        cbContinueLoad.disableProperty(),
                        cbCheckFileLoad.disableProperty(),
                        cbAttribute.disableProperty(),
                        cbFileTitleNumberSort.disableProperty(),
                        cbFileCreateTimeSort.disableProperty(),
                        cbFileTitleBracketsNumberSort.disableProperty(),
                        btnFolder.disableProperty(),
                        tfFolder.disableProperty(),
                        ntfPNumb.disableProperty(),
                        cbEmptyFolder.disableProperty()
                );
                btnCancel.setText(closeText);
                btnCancelHandler = event -> close(event);
                btnCancel.setOnAction(new WeakEventHandler<>(btnCancelHandler));
                if (objectPane != null) {
                    objectPane.refreshGroupPane(cbAttribute.getValue().getGroup().getId());
                } else if (customObjPane != null) {
                    customObjPane.refreshGroupPane(cbAttribute.getValue().getGroup().getId());
                } else if (objectsListPane != null) {
                    objs.forEach(obj -> objectsListPane.addObject(obj, false));
                    objs = new ArrayList<>();
                }

            }

            @Override
            protected void failed() {
                super.failed();
                finish();
            }

            // Raises the stop flag first so saveFile refuses any further transfer, then stops the
            // current transfer before the shared cleanup.
            @Override
            protected void cancelled() {
                super.cancelled();
                KaisaServer.setIsSendFileStopped(true);
                KaisaServer.stopSendFile(uploadFileID);
                finish();
            }

            // call also returns false on its error paths and still ends here, so loadFailed tells
            // the two apart. After a failure the progress files are kept and the options are
            // locked. Otherwise the progress files are deleted, the checkbox states saved in the
            // document are restored, and loadDoc and the attribute id are cleared so the next
            // press starts fresh.
            @Override
            protected void succeeded() {
                super.succeeded();
                finish();
                if (loadFailed) {
                    setAllFieldsDisabled(true);
                } else {
                    deleteTempFiles();
                    getCheckboxSettingsFromDoc(loadDoc);
                    loadDoc = null;
                    attributeIdDuringSettingLoad = null;
                }
            }

            // Works in two phases. First, unless it is continuing, it analyses the folder into a
            // new progress document and saves it. Then it walks the document's top elements,
            // creating objects and uploading files, and saves progress after each change. Any
            // false return ends the run; loadFailed shows whether a resume is expected.
            @Override
            protected Boolean call() throws Exception {
                // Clears a stop flag that an earlier cancelled run may have left, because saveFile
                // refuses every transfer while the flag is set.
                KaisaServer.setIsSendFileStopped(false);
                Platform.runLater(() -> all.setValue(0));
                // The selected attribute is recorded so a later press can detect that it was
                // changed before continuing.
                attributeIdDuringSettingLoad = cbAttribute.getValue().getId();
                Attribute attribute = cbAttribute.getValue();
                boolean createEmpty = cbEmptyFolder.isSelected();

                // A new analysis runs when nothing was loaded or when the user turned off
                // continuing, and any older progress document is then discarded.
                if (loadDoc == null || !cbContinueLoad.isSelected()) {
                    loadDoc = XMLWorker.createNewDocument();
                    String directoryPath = tfFolder.getText().trim();
                    updateText(beginningNewLoadText + " " + directoryPath + ".\n");
                    // A separator is added at the end so the progress file name can be appended
                    // directly.
                    if (!directoryPath.endsWith(separator)) {
                        directoryPath += separator;
                        tfFolder.setText(directoryPath);
                    }
                    // Uses the same name pattern that selectSettingsFile searches for. For type
                    // 12, no object and attribute 7 it gives "<folder>/_UPLOAD_12_-1_7.xml", with
                    // -1 standing for a missing type or object.
                    String newSettingsFileName = directoryPath +
                            "_UPLOAD" + "_" +
                            (objType != null ? objType.getId() : -1L) + "_" +
                            (obj != null ? obj.getId() : -1L) + "_" +
                            attribute.getId() + ".xml";
                    timeoutFile = new File(newSettingsFileName);
                    // An old progress file with the same name would block createNewFile later, so
                    // it is removed here and the run is aborted if that fails.
                    if (timeoutFile.exists()) {
                        if (!timeoutFile.delete()) {
                            log.error(errorDeletingLoadFileText);
                            Platform.runLater(() -> Dialogs.showError(12, new Throwable(errorDeletingLoadFileText)));
                            return false;
                        }
                    }
                    Element fileRoot = XMLUtil.prepareDirXMLDoc(loadDoc);
                    int taskAll = 0;
                    if(isCancelled()) return false;
                    if (file != null) {
                        List<File> files = file.listFiles() != null ? Arrays.asList(file.listFiles()) : null;
                        if (files != null) {
                            files = sortFilesBySelectedCb(files);
                            updateText(analysisText + "\n");
                            // This first pass only counts the work and validates the folder. A
                            // subfolder is rejected when the attribute has no group or when
                            // importing into an existing object. Files, and subfolders of a
                            // grouped attribute, count as one task each when
                            // XMLUtil.isNotUploadFile accepts them; for example, 3 files and 2
                            // folders give taskAll 5.
                            boolean check = true;
                            for (File innerFile : files) {
                                if(isCancelled()) break;
                                if (innerFile.isDirectory() && (attribute.getGroup() == null || obj != null)) {
                                    check = false;
                                    break;
                                } else {
                                    if ((innerFile.isFile() || (attribute.getGroup() != null && innerFile.isDirectory())) && XMLUtil.isNotUploadFile(innerFile)) {
                                        taskAll++;
                                    }
                                }
                            }
                            // Serials for an existing object continue after the highest one
                            // already in the group. When the count is -1 and records are held
                            // locally, the result is the largest key plus 1, so keys {1, 2, 5}
                            // give 6. Otherwise, when the count is not zero, records 1 to count
                            // are fetched from the server and the largest serialNum plus 1 is
                            // used. An empty group starts at 1.
                            Long serial = 1L;
                            if (obj != null) {
                                long groupRecordItems = obj.getGroupRecordCount(attribute.getGroup().getId()) != null ? obj.getGroupRecordCount(attribute.getGroup().getId()) : 0L;
                                if (groupRecordItems == -1L && obj.getGroupRecords(attribute.getGroup().getId()) != null) {
                                    HashMap<Long, GroupRecord> groupRecords = obj.getGroupRecords(attribute.getGroup().getId());
                                    if (!groupRecords.isEmpty()) {
                                        serial = Collections.max(groupRecords.keySet()) + 1;
                                    }
                                } else {
                                    if (groupRecordItems != 0L) {
                                        Block block = objType.getObjectBlockByGroupId(attribute.getGroup().getId());
                                        if (block != null) {
                                            List<GroupRecord> groupRecords = KaisaServer.getGroupRecordList(obj.getId(), obj.getObjTypeId(), block.getId(), attribute.getGroup().getId(), 1, (int) groupRecordItems);
                                            if (groupRecords != null && !groupRecords.isEmpty()) {
                                                serial = groupRecords.stream()
                                                        .mapToLong(GroupRecord::getSerialNum)
                                                        .max()
                                                        .getAsLong() + 1L;
                                            }
                                        }
                                    }
                                }
                            }
                            // The validation result is acted on only after the serial lookup, and
                            // a rejected folder aborts the run with a warning.
                            if (!check) {
                                Platform.runLater(() -> Dialogs.showWarning("", errorText));
                                return false;
                            }
                            XMLUtil.setSettingValue(loadDoc, "taskAll", String.valueOf(taskAll));
                            // The optional starting page number steps by 10 for each file. A field
                            // value of 10 gives 10, 20, 30 and so on.
                            Integer pNumbIn = (ntfPNumb.getText() != null && !ntfPNumb.getText().isEmpty()) ? Integer.parseInt(ntfPNumb.getText()) : null;
                            for (File innerFile : files) {
                                if(isCancelled()) break;
                                // Importing into an existing object: each accepted file becomes a
                                // top element bound to obj's id with the next consecutive serial.
                                // Subfolders were already rejected during validation.
                                if (obj != null && innerFile.isFile()) {
                                    if(XMLUtil.isNotUploadFile(innerFile)){
                                        XMLUtil.addFileToDoc(loadDoc, innerFile, fileRoot);
                                        XMLUtil.setFileObjectId(loadDoc, innerFile, obj.getId());
                                        XMLUtil.setFileAttribute(loadDoc, innerFile, "serial", String.valueOf(serial));
                                        if (pNumbIn != null) {
                                            XMLUtil.setFileAttribute(loadDoc, innerFile, "pNumb", String.valueOf(pNumbIn));
                                            pNumbIn += 10;
                                        }
                                        serial++;
                                    }
                                } else if (obj == null && innerFile.isFile()) {
                                    if(XMLUtil.isNotUploadFile(innerFile)) {
                                        XMLUtil.addFileToDoc(loadDoc, innerFile, fileRoot);
                                        XMLUtil.setFileObjectId(loadDoc, innerFile, -1L);
                                        XMLUtil.setFileAttribute(loadDoc, innerFile, "serial", "1");
                                    }
                                } else if (obj == null && attribute.getGroup() != null && innerFile.isDirectory()) {
                                    List<File> innerFiles = innerFile.listFiles() != null ? Arrays.asList(innerFile.listFiles()) : null;
                                    if (innerFiles != null) {
                                        innerFiles.sort((f1, f2) -> f1.getName().compareToIgnoreCase(f2.getName()));
                                        Element folderRoot = XMLUtil.addFolderToDoc(loadDoc, innerFile, fileRoot);
                                        if (innerFiles.size() != 0) {
                                            XMLUtil.setFileObjectId(loadDoc, innerFile, -1L);
                                            int i = 1;
                                            Integer pNumb = StringUtils.isNotEmpty(ntfPNumb.getText()) ? Integer.parseInt(ntfPNumb.getText()) : null;
                                            for (File inFile : innerFiles) {
                                                if(isCancelled()) break;
                                                if (inFile.isFile() && XMLUtil.isNotUploadFile(innerFile)) {
                                                    XMLUtil.addFileToDoc(loadDoc, inFile, folderRoot);
                                                    XMLUtil.setFileObjectId(loadDoc, inFile, -1L);
                                                    XMLUtil.setFileAttribute(loadDoc, inFile, "serial", String.valueOf(i));
                                                    if (pNumb != null) {
                                                        XMLUtil.setFileAttribute(loadDoc, inFile, "pNumb", String.valueOf(pNumb));
                                                        pNumb += 10;
                                                    }
                                                    i++;
                                                }
                                            }
                                            // Stores how many files were added. With 3 accepted
                                            // files the loop leaves i at 4, so "3" is written.
                                            XMLUtil.setFileAttribute(loadDoc, innerFile, "folderFiles", String.valueOf(i - 1));
                                            if(isCancelled()) break;
                                        } else {
                                            // A folder with no entries is still bound to a new
                                            // object but flagged emptyFolder. The second phase
                                            // either creates an object for it or skips it,
                                            // depending on the empty-folder option.
                                            XMLUtil.setFileObjectId(loadDoc, innerFile, -1L);
                                            XMLUtil.setFileAttribute(loadDoc, innerFile, "emptyFolder", "true");
                                        }
                                    }
                                }
                            }

                            Integer pNumbCurrent = StringUtils.isNotEmpty(ntfPNumb.getText()) ? Integer.parseInt(ntfPNumb.getText()) : null;
                            if (pNumbCurrent != null) {
                                XMLUtil.setSettingValue(loadDoc, "pNumb", String.valueOf(pNumbCurrent));
                            }
                        }
                    }
                    // After a cancel, the partly built progress files are removed so they are not
                    // offered later as an unfinished load.
                    if(isCancelled()) {
                        deleteTempFiles();
                        return false;
                    }
                    updateText(analysisFinishedText + "\n");
                    // The file was deleted above, so createNewFile normally succeeds. A false
                    // result aborts the run with an error dialog. A failure while saving is
                    // wrapped and rethrown, which makes the task fail.
                    if (!timeoutFile.createNewFile()) {
                        log.error(errorCreatingTimeoutFileLog + " " + timeoutFile);
                        Platform.runLater(() -> Dialogs.showError(8, new Throwable(errorCreatingTimeoutFileLog + ".")));
                        return false;
                    } else {
                        try {
                            XMLWorker.saveDocumentToFile(loadDoc, timeoutFile);
                            if(isCancelled()) {
                                deleteTempFiles();
                                return false;
                            }

                        } catch (Exception e) {
                            throw new Exception(e);
                        }
                    }
                } else {
                    // Continuing: the folder recorded in the document replaces the text field, so
                    // the run works on the folder where the load started.
                    String folderFromDoc = XMLUtil.getSettingValue(loadDoc, "folder");
                    if (folderFromDoc != null && StringUtils.isNotEmpty(folderFromDoc.trim())) {
                        folderFromDoc = folderFromDoc.trim();
                        if (!folderFromDoc.endsWith(separator)) {
                            folderFromDoc += separator;
                        }
                        tfFolder.setText(folderFromDoc);
                    }
                    updateText(uploadContinuedText + "\n");
                }

                // The folder setting is taken from the progress file's location rather than from
                // the text field, so it always matches where the document is kept.
                if (StringUtils.isNotEmpty(tfFolder.getText())) {
                    XMLUtil.setSettingValue(loadDoc, "folder", timeoutFile.getParent() + separator);
                }
                saveCheckboxSettingsToDoc(loadDoc);
                Integer pNumbCurrent = StringUtils.isNotEmpty(ntfPNumb.getText()) ? Integer.parseInt(ntfPNumb.getText()) : null;
                if (pNumbCurrent != null) {
                    XMLUtil.setSettingValue(loadDoc, "pNumb", String.valueOf(pNumbCurrent));
                }
                saveProgress();

                // Counters default to 0 for a new document. For a continued one they resume where
                // the last run stopped.
                int taskCount = Integer.parseInt(XMLUtil.getSettingValue(loadDoc, "taskCount","0"));
                int fileCount = Integer.parseInt(XMLUtil.getSettingValue(loadDoc, "fileCount","0"));
                int objectCount = Integer.parseInt(XMLUtil.getSettingValue(loadDoc, "objectCount","0"));
                int taskAll = Integer.parseInt(XMLUtil.getSettingValue(loadDoc, "taskAll","0"));

                NodeList rootFileNodes = XMLUtil.getTopElementsFromDoc(loadDoc);
                Platform.runLater(() -> all.setValue(taskAll));
                // The bar starts at the saved position, so continuing 4 of 10 tasks shows 0.4
                // before any new work.
                updateProgress(taskCount, taskAll);
                for (int i = 0; i < rootFileNodes.getLength(); i++) {
                    Element tempElem = (Element) rootFileNodes.item(i);
                    boolean isFolder = XMLUtil.isFolder(tempElem);
                    // Elements finished earlier, or marked as zero-length files, are only logged
                    // and counted on screen. taskCount already includes them from the earlier run.
                    if ((XMLUtil.isDone(tempElem) || XMLUtil.isFileLengthZero(tempElem))) {
                        updateText(elementAlreadyDoneText + " " + tempElem.getAttribute("name") + ".\n");
                        Platform.runLater(() -> count.setValue(count.get() + 1));
                    } else {
                        if(isCancelled()) {
                            deleteTempFiles();
                            return false;
                        }
                        // An empty folder is marked done without creating an object when empty
                        // objects are not wanted, and it still counts as a task.
                        if(tempElem.hasAttribute("emptyFolder") && !createEmpty){
                            setDone(tempElem);
                            taskCount++;
                            XMLUtil.setSettingValue(loadDoc, "taskCount", String.valueOf(taskCount));
                            saveProgress();
                        } else {
                            updateText(fileWorkText + "\n" + tempElem.getAttribute("name") + "\n");
                            // objectId -1 means the object does not exist yet. A result of -1, or
                            // any unsuccessful result, is recorded in the element's objectCreated
                            // attribute and ends the run as a failed load. The id stays -1, so a
                            // resume tries to create the object again.
                            Long objId = Long.valueOf(tempElem.getAttribute("objectId"));
                            if (objId == -1L) {
                                Obj obj = getNewObj();
                                Result result = KaisaServer.saveObject(obj);
                                if (result.getResult() == -1L) {
                                    updateText(createObjectErrorText + "\n");
                                    tempElem.setAttribute("objectCreated", "error creating object");
                                    saveProgress();
                                    loadFailedActions();
                                    return false;
                                } else if(!result.isSuccess()) {
                                    updateText(createObjectUnsuccesfulText + " " + result.getResult() + ": " + result.getErrorMessage() + "\n");
                                    tempElem.setAttribute("objectCreated", "error saving object");
                                    saveProgress();
                                    loadFailedActions();
                                    return false;
                                } else {
                                    updateText(createObjectText + " " + result.getResult() + ".\n");
                                }
                                // The new id is written into the element and into every file
                                // element of a folder, and then saved at once, so a resume after a
                                // later failure reuses this object instead of creating another.
                                objId = result.getResult();
                                tempElem.setAttribute("objectId", String.valueOf(objId));
                                if(isFolder){
                                    NodeList folderFileNodes = tempElem.getChildNodes();
                                    for(int j = 0; j < folderFileNodes.getLength(); j++){
                                        ((Element) folderFileNodes.item(j)).setAttribute("objectId", String.valueOf(objId));
                                    }
                                }
                                tempElem.setAttribute("objectCreated", "true");
                                saveProgress();
                            }
                            if (!isFolder) {
                                if(isCancelled()) {
                                    deleteTempFiles();
                                    return false;
                                }
                                // A top-level file element's name is used directly as its path, as
                                // stored during the analysis.
                                File currentFile = new File(tempElem.getAttribute("name"));
                                if (!currentFile.exists()) {
                                    return processError(tempElem, fileDoesNotExistErrorText + " " + currentFile.getAbsolutePath() + ".\n",
                                            "Ошибка при сохранении: файл отсутствует на диске!");
                                }
                                Integer pNumb = null;
                                if (tempElem.hasAttribute("pNumb")) {
                                    pNumb = Integer.valueOf(tempElem.getAttribute("pNumb"));
                                }
                                try {
                                    // The storage id is passed only when the attribute has one
                                    // other than 0; otherwise null is sent.
                                    uploadFileID = objId + "_" + attribute.getId() + "_" + Long.parseLong(tempElem.getAttribute("serial"));
                                    int saveResult = saveFile(objId, attribute, Long.parseLong(tempElem.getAttribute("serial")), attribute.getIdStorage() != 0L ? attribute.getIdStorage() : null, currentFile, objType.getId(), pNumb);
                                    // On a server failure, an empty file is marked
                                    // isFileLengthZero, so a resume skips it instead of failing on
                                    // it again.
                                    if (saveResult < 0) {
                                        if(currentFile.length() == 0){
                                            tempElem.setAttribute("isFileLengthZero", "true");
                                        }
                                        return processError(tempElem, loadFileServerErrorText + ": " + currentFile.getAbsolutePath() + ".\n",
                                                "Ошибка при сохранении на сервере!");
                                    }
                                    // Result 2 means the file already exists in the group and was
                                    // not sent. Both counters are lowered here to cancel the
                                    // increments below, so the totals stay the same for an element
                                    // not yet marked hasObject. For example, fileCount 5 goes to 4
                                    // here and back to 5 after the upload step.
                                    if (saveResult == 2) {
                                        objectCount--;
                                        fileCount--;
                                        XMLUtil.setSettingValue(loadDoc, "fileCount", String.valueOf(fileCount));
                                        XMLUtil.setSettingValue(loadDoc, "objectCount", String.valueOf(objectCount));
                                        saveProgress();
                                    }
                                } catch (Exception e) {
                                    return processError(tempElem, loadFileErrorText + " " + currentFile.getAbsolutePath() + ": " +
                                            e.getMessage() + ".\n", e);
                                }
                                updateText(currentFile.getAbsolutePath() + ": " + loadFileText + " 1.\n");
                                fileCount++;
                                setDone(tempElem);
                                XMLUtil.setSettingValue(loadDoc, "fileCount", String.valueOf(fileCount));
                                saveProgress();
                            } else {
                                NodeList folderFileNodes = tempElem.getChildNodes();
                                for (int j = 0; j < folderFileNodes.getLength(); j++) {
                                    if(isCancelled()) {
                                        deleteTempFiles();
                                        return false;
                                    }
                                    Element folderElem = ((Element) folderFileNodes.item(j));
                                    File currentFile = new File(folderElem.getAttribute("name"));
                                    if (!currentFile.exists()) {
                                        return processError(folderElem, fileDoesNotExistErrorText + " " + currentFile.getAbsolutePath() + ".\n",
                                                "Ошибка при сохранении: файл отсутствует на диске!");
                                    }
                                    Integer pNumb = null;
                                    if (folderElem.hasAttribute("pNumb")) {
                                        pNumb = Integer.valueOf(folderElem.getAttribute("pNumb"));
                                    }
                                    try {
                                        if (saveFile(objId, attribute, Long.parseLong(folderElem.getAttribute("serial")), attribute.getIdStorage() != 0L ? attribute.getIdStorage() : null, currentFile, objType.getId(), pNumb) < 0) {
                                            return processError(folderElem, loadFileServerErrorText + ": " + currentFile.getAbsolutePath() + ".\n",
                                                    "Ошибка при сохранении на сервере!");
                                        }
                                    } catch (Exception e) {
                                        return processError(folderElem, loadFileErrorText + " " + currentFile.getAbsolutePath() + ": " +
                                                e.getMessage() + ".\n", e);
                                    }
                                    fileCount++;
                                    setDone(folderElem);
                                    XMLUtil.setSettingValue(loadDoc, "fileCount", String.valueOf(fileCount));
                                    saveProgress();
                                }
                                setDone(tempElem);
                                saveProgress();
                                updateText(tempElem.getAttribute("name") + ": " + loadFileText + " " + tempElem.getAttribute("folderFiles") + ".\n");
                            }

                            // hasObject ensures each element adds to objectCount only once, even
                            // across resumed runs.
                            if (!tempElem.hasAttribute("hasObject")) {
                                tempElem.setAttribute("hasObject", "true");
                                objectCount++;
                                XMLUtil.setSettingValue(loadDoc, "objectCount", String.valueOf(objectCount));
                                saveProgress();
                            }

                            // Objects created in this run that are missing from the list table are
                            // fetched and collected, and finish adds them to the list pane.
                            if (tempElem.hasAttribute("objectCreated") && Objects.equals(tempElem.getAttribute("objectCreated"), "true") && objectsListPane != null) {
                                Long createdObjectId = Long.valueOf(tempElem.getAttribute("objectId"));
                                if (objectsListPane.getTableView().getItems().stream().noneMatch(object -> Objects.equals(object.getId(), createdObjectId))) {
                                    objs.add(KaisaServer.getObject(createdObjectId, null));
                                }
                            }

                            Platform.runLater(() -> count.setValue(count.get() + 1));
                            taskCount++;
                            XMLUtil.setSettingValue(loadDoc, "taskCount", String.valueOf(taskCount));
                            saveProgress();
                            updateProgress(taskCount, taskAll);
                        }
                    }
                }
                updateText(finishText1 + "\n" + finishText2 + fileCount + ".\n" + finishText3 + " " + objectCount + " " + finishText4 + " (" + objType.toString() + ").");
                Platform.runLater(() -> btnImport.setText(beginImportButtonText));
                return true;
            }


            // Once the task is cancelled nothing more is written, so the progress files removed by
            // deleteTempFiles are not written again.
            private void saveProgress() throws IOException {
                if (!isCancelled()) saveUploadProgress();
            }

            // Marks the run as a failed load that can be continued: succeeded then locks the
            // options and the button offers to continue.
            private void loadFailedActions() {
                Platform.runLater(() -> btnImport.setText(continueImportButtonText));
                loadFailed = true;
            }

            // Removes any error message left by an earlier failed attempt on the same element.
            private void setDone(Element elem) {
                elem.setAttribute("status", "done");
                elem.removeAttribute("errorMessage");
            }

            // Error states are kept in the document, so a continued run can still show which
            // element failed and why.
            private void setError(Element elem) {
                elem.setAttribute("status", "error");
                elem.setAttribute("errorMessage", xmlFileUploadErrorText);
            }

            private void setError(Element elem, Exception e) {
                elem.setAttribute("status", "error");
                elem.setAttribute("errorMessage", xmlFileUploadErrorText + ": " + e.getMessage());
            }

            private void setError(Element elem, String errorMessage) {
                elem.setAttribute("status", "error");
                elem.setAttribute("errorMessage", xmlFileUploadErrorText + ": " + errorMessage);
            }

            private boolean processError(Element element, String text, String errorMessage) throws IOException {
                return processError(element, text, null, errorMessage);
            }

            private boolean processError(Element element, String text, Exception e) throws IOException {
                return processError(element, text, e, null);
            }

            // Logs the text and marks the element with the exception message, or with the given
            // message when there is no exception. It then saves progress, flags the load as failed
            // and returns false, so a caller can return its result directly from call.
            private boolean processError(Element element, String text, Exception e, String errorMessage) throws IOException {
                updateText(text);
                if (e != null) {
                    setError(element, e);
                } else {
                    setError(element, errorMessage);
                }
                saveProgress();
                loadFailedActions();
                return false;
            }
        };

        // Without an attribute neither the progress file name nor the upload target is known, so
        // nothing starts.
        if (cbAttribute.getValue() == null) {
            Platform.runLater(() -> Dialogs.showWarning("", attributeRequiredForLoadText));
            return;
        }

        // When a loaded progress document belongs to a different attribute, a showConfirmation
        // result of 1 discards it, unlocks the options and starts fresh. Any other result leaves
        // everything unchanged.
        if(cbContinueLoad.isSelected() && loadDoc != null && attributeIdDuringSettingLoad != null &&
                !Objects.equals(attributeIdDuringSettingLoad, cbAttribute.getValue().getId())){
            if(Dialogs.showConfirmation(attributeChangedWithExistingUploadWindowTitle, attributeChangedWithExistingUploadWindowText) == 1) {
                setFieldsDisabled(false);
                btnImport.setText(beginImportButtonText);
                loadDoc = null;
            } else {
                return;
            }
        }

        count.setValue(0);
        taLog.setText("");
        btnCancel.setText(cancelText);
        pbWork.setProgress(0);
        // Binds the import, folder, attribute, sort and option controls to the running state. The
        // parent checkbox is bound separately and only when a parent exists, so otherwise it stays
        // disabled.
        ComponentUtil.bind(task.runningProperty(), btnImport.disableProperty(), btnFolder.disableProperty(), cbContinueLoad.disableProperty(), cbCheckFileLoad.disableProperty(), cbAttribute.disableProperty(),
                cbFileTitleNumberSort.disableProperty(), cbFileCreateTimeSort.disableProperty(), cbFileTitleBracketsNumberSort.disableProperty(), btnFolder.disableProperty(), tfFolder.disableProperty(), ntfPNumb.disableProperty(),
                cbEmptyFolder.disableProperty());
        pbWork.progressProperty().bind(task.progressProperty());
        setDisableProcedure(cbParentObject, task);

        btnCancelHandler = event -> task.cancel();
        btnCancel.setOnAction(new WeakEventHandler<>(btnCancelHandler));

        Loader.execute(task);
    }

    /**
     * The three sort options act as radio buttons. The bracket-number sort is used when neither of
     * the first two is selected.
     */
    private List<File> sortFilesBySelectedCb(List<File> files) {
        if (cbFileTitleNumberSort.isSelected()) {
            return sortFilesByTitleNumber(files);
        } else if (cbFileCreateTimeSort.isSelected()) {
            return sortFilesByCreateTime(files);
        } else {
            return sortFilesByTitleNumberBeforeBrackets(files);
        }
    }

    /**
     * Orders the files by the long value from FileWithSortableCreateTime, smallest first.
     */
    private List<File> sortFilesByCreateTime(List<File> files) {
        return files.stream()
                .map(FileWithSortableCreateTime::new)
                .sorted(Comparator.comparingLong(FileWithSortableCreateTime::getSortableCreateTime))
                .map(FileWithSortableCreateTime::getFile)
                .collect(Collectors.toList());
    }

    /**
     * Wraps each file in FileWithSortableName and compares its sortable name ignoring case. It is
     * package-private rather than private like the other sorters.
     */
    List<File> sortFilesByTitleNumber(List<File> files) {
        return files.stream()
                .map(FileWithSortableName::new)
                .sorted((o1, o2) -> o1.getSortableFileName().compareToIgnoreCase(o2.getSortableFileName()))
                .map(FileWithSortableName::getFile)
                .collect(Collectors.toList());
    }

    /**
     * Same ordering as sortFilesByTitleNumber, except that FileWithSortableName is built with
     * false, which changes the name key it produces.
     */
    private List<File> sortFilesByTitleNumberBeforeBrackets(List<File> files) {
        return files.stream()
                .map(f -> new FileWithSortableName(f, false))
                .sorted((o1, o2) -> o1.getSortableFileName().compareToIgnoreCase(o2.getSortableFileName()))
                .map(FileWithSortableName::getFile)
                .collect(Collectors.toList());
    }

    /**
     * Binds the control's disabled state to the task only when a saved parent object exists.
     * Without one the control was disabled in init and must stay that way.
     */
    private void setDisableProcedure(Control c, Task task) {
        if (parentObj != null && parentObj.getId() != null) { //disable CB только если родительский объект есть
            c.disableProperty().bind(task.runningProperty());
        }
    }

    /**
     * Stores the option states as "true"/"false" settings, so the document records the options a
     * load ran with.
     */
    private void saveCheckboxSettingsToDoc(Document doc) {
        XMLUtil.setSettingValue(doc, "cbParentObject", Boolean.toString(cbParentObject.isSelected()));
        XMLUtil.setSettingValue(doc, "cbEmptyFolder", Boolean.toString(cbEmptyFolder.isSelected()));
        XMLUtil.setSettingValue(doc, "cbContinueLoad", Boolean.toString(cbContinueLoad.isSelected()));
        XMLUtil.setSettingValue(doc, "cbCheckFileLoad", Boolean.toString(cbCheckFileLoad.isSelected()));
        XMLUtil.setSettingValue(doc, "cbFileCreateTimeSort", Boolean.toString(cbFileCreateTimeSort.isSelected()));
        XMLUtil.setSettingValue(doc, "cbFileTitleNumberSort", Boolean.toString(cbFileTitleNumberSort.isSelected()));
        XMLUtil.setSettingValue(doc, "cbFileTitleBracketsNumberSort", Boolean.toString(cbFileTitleBracketsNumberSort.isSelected()));
    }

    /**
     * Restores the saved option states after a successful run. Boolean.parseBoolean turns any
     * value other than "true" (ignoring case), including a missing one, into false.
     */
    private void getCheckboxSettingsFromDoc(Document doc) {
        cbParentObject.setSelected(Boolean.parseBoolean(XMLUtil.getSettingValue(doc, "cbParentObject")));
        cbEmptyFolder.setSelected(Boolean.parseBoolean(XMLUtil.getSettingValue(doc, "cbEmptyFolder")));
        cbContinueLoad.setSelected(Boolean.parseBoolean(XMLUtil.getSettingValue(doc, "cbContinueLoad")));
        cbCheckFileLoad.setSelected(Boolean.parseBoolean(XMLUtil.getSettingValue(doc, "cbCheckFileLoad")));
        cbFileCreateTimeSort.setSelected(Boolean.parseBoolean(XMLUtil.getSettingValue(doc, "cbFileCreateTimeSort")));
        cbFileTitleNumberSort.setSelected(Boolean.parseBoolean(XMLUtil.getSettingValue(doc, "cbFileTitleNumberSort")));
        cbFileTitleBracketsNumberSort.setSelected(Boolean.parseBoolean(XMLUtil.getSettingValue(doc, "cbFileTitleBracketsNumberSort")));
    }

    /**
     * Builds the object to be created for one file or folder. It starts from the server's
     * new-object template, or from a bare local Obj if the template fails or is null. It then
     * applies the type's default values and links the parent when that option is on.
     */
    private Obj getNewObj() {
        newObj = null;
        try {
            newObj = KaisaServer.getNewObjectByLanguage(objType.getId(), KaisaData.language, null, objType.getOtViewObjectDefault());
        } catch (Exception e) {
            log.error("Ошибка получения значений по умолчанию", e);
            Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), 
                    MessageUtil.getMessage("errorMessages", "kaisaServerGetNewObjectError"));
        }
        if (newObj == null) {
            newObj = new Obj(null, null, KaisaData.language.getId(), objType.getId(), true);
        }
        HashMap<Long, String> valueHashMap = KaisaServer.getDefaultValues(objType.getId(), KaisaData.language.getId());
        for (Long attributeid : valueHashMap.keySet()) {
            Attribute attr = objType.getObjectAttributeById(attributeid);
            if (attr != null) {
                String value = valueHashMap.get(attributeid);
                // Defaults arrive as strings. Type 3 is parsed as a date with
                // Loader.dateTimeFormatter. Types 8, 6 and 9 are "id:label" pairs, so "15:Text"
                // becomes Dictionary(15, "Text"). Anything else is stored as text, and empty
                // values are skipped.
                if (attr.getAttributeType() == 3) {
                    if (value != null && !value.isEmpty()) {
                        newObj.setValueAndEditedValue(attributeid, LocalDate.parse(value, Loader.dateTimeFormatter));
                    }
                } else if (attr.getAttributeType() == 8 || attr.getAttributeType() == 6
                        || attr.getAttributeType() == 9) {
                    if (value != null && !value.isEmpty()) {
                        String[] values = value.split(":");
                        newObj.setValueAndEditedValue(attributeid, new Dictionary(Long.valueOf(Long.parseLong(values[0])), values[1]));
                    }
                } else {
                    if (value != null && !value.isEmpty()) {
                        newObj.setValueAndEditedValue(attributeid, value);
                    }
                }
            }
        }

        // Group defaults are grouped by group id and then by serial. Each serial's values go into
        // a temporary record with a negative id, -1 for the first serial taken from the key set
        // and -2 for the next, so they cannot clash with stored record ids.
        HashMap<Long, HashMap<Integer, HashMap<Long, String>>> groupHashMap = KaisaServer.getDefaultGroupValues(objType.getId(), KaisaData.language.getId());
        groupHashMap.keySet().forEach(groupId -> {
            HashMap<Integer, HashMap<Long, String>> serialMap = groupHashMap.get(groupId);
            if (serialMap != null) {
                Long i = -1L;
                for (Integer serial : serialMap.keySet()) {
                    HashMap<Long, String> valueMap = serialMap.get(serial);
                    for (Long attributeId : valueMap.keySet()) {
                        Attribute groupAttr = objType.getObjectAttributeById(attributeId);
                        if (groupAttr != null) {
                            String groupValue = valueMap.get(attributeId);
                            Object objValue = null;
                            if (groupAttr.getAttributeType() == 3) {
                                if (groupValue != null && !groupValue.isEmpty()) {
                                    objValue = LocalDate.parse(groupValue, Loader.dateTimeFormatter);
                                }
                            } else if (groupAttr.getAttributeType() == 8 || groupAttr.getAttributeType() == 6
                                    || groupAttr.getAttributeType() == 9) {
                                if (groupValue != null && !groupValue.isEmpty()) {
                                    String[] groupValues = groupValue.split(":");
                                    objValue = new Dictionary(Long.parseLong(groupValues[0]), groupValues[1]);
                                }
                            } else {
                                if (groupValue != null && !groupValue.isEmpty()) {
                                    objValue = groupValue;
                                }
                            }
                            if (objValue != null) {
                                newObj.setValueAndEditedValue(attributeId, groupId, i, objValue);
                            }
                        }
                    }
                    i--;
                }
            }
        });

        // The parent link is set only when the user kept the option and the parent has both an id
        // and a type id.
        if (cbParentObject.isSelected() && parentObj != null && parentObj.getId() != null && parentObj.getObjTypeId() != null) {  //связь с родительским объектом, если есть
            ObjTypeUtil.setParentObject(newObj, parentObj, objType);
        }
        return newObj;
    }

    public void doCancel(ActionEvent actionEvent) {
        close(actionEvent);
    }

    /**
     * Closes the window that holds the control that fired the event.
     */
    private void close(ActionEvent actionEvent) {
        Node source = (Node) actionEvent.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    /**
     * Loads every label and message from the "importFileMessages" bundle. With an existing object,
     * the "Obj" variants of the summary and create texts are chosen. It resets the parent checkbox
     * text, so any appended parent name must be added afterwards.
     */
    public void setText() {
        ResourceBundle rb = MessageUtil.getResourceBundle("importFileMessages");
        errorText = rb.getString("errorText");
        analysisText = rb.getString("analysisText");
        fileWorkText = rb.getString("fileWorkText");
        createObjectText = rb.getString("createObjectText");
        loadFileText = rb.getString("loadFileText");
        loadFileErrorText = rb.getString("loadFileErrorText");
        createObjectErrorText = rb.getString("createObjectErrorText");
        finishText1 = rb.getString("finishText1");
        finishText2 = rb.getString("finishText2");
        finishText3 = rb.getString("finishText3");
        finishText4 = rb.getString(obj != null ? "finishText4Obj" : "finishText4");
        closeText = rb.getString("btnClose");
        cancelText = rb.getString("btnCancel");
        lblPNumb.setText(rb.getString("lblPNumb"));
        cbParentObject.setText(rb.getString("cbParentObject"));
        lblAttribute.setText(rb.getString("lblAttribute"));
        lblFolder.setText(rb.getString("lblFolder"));
        btnFolder.setTooltip(ButtonUtil.getTooltip(rb.getString("btnFolder")));
        cbEmptyFolder.setText(rb.getString("cbEmptyFolder"));
        lblCreate.setText(rb.getString(obj != null ? "lblCreateObj" : "lblCreate"));
        lblFrom.setText(rb.getString("lblFrom"));
        btnCancel.setText(closeText);
        cbContinueLoad.setText(rb.getString("cbContinueLoad"));
        cbCheckFileLoad.setText(rb.getString("cbCheckFileLoad"));
        cbFileTitleNumberSort.setText(rb.getString("cbFileTitleNumberSort"));
        cbFileCreateTimeSort.setText(rb.getString("cbFileCreateTimeSort"));
        cbFileTitleBracketsNumberSort.setText(rb.getString("cbFileTitleBracketsNumberSort"));

        noCorrectLoadDataErrorLog = rb.getString("noCorrectLoadDataErrorLog");
        unfinishedDetectedWindowTitle = rb.getString("unfinishedDetectedWindowTitle");
        unfinishedDetectedWindowText = rb.getString("unfinishedDetectedWindowText");
        uploadTempProgressErrorText = rb.getString("uploadTempProgressErrorText");
        errorCreatingTimeoutFileLog = rb.getString("errorCreatingTimeoutFileLog");
        analysisFinishedText = rb.getString("analysisFinishedText");
        elementAlreadyDoneText = rb.getString("elementAlreadyDoneText");
        couldNotRenameFileText = rb.getString("couldNotRenameFileText");
        attributeChangedWindowTitle = rb.getString("attributeChangedWindowTitle");
        attributeChangedWindowText = rb.getString("attributeChangedWindowText");
        errorDeletingLoadFileText = rb.getString("errorDeletingLoadFileText");
        attributeRequiredForLoadText = rb.getString("attributeRequiredForLoadText");
        uploadContinuedText = rb.getString("uploadContinuedText");
        createObjectUnsuccesfulText = rb.getString("createObjectUnsuccesfulText");
        attributeChangedWithExistingUploadWindowTitle = rb.getString("attributeChangedWithExistingUploadWindowTitle");
        attributeChangedWithExistingUploadWindowText = rb.getString("attributeChangedWithExistingUploadWindowText");
        xmlFileUploadErrorText = rb.getString("xmlFileUploadErrorText");
        fileDoesNotExistErrorText = rb.getString("fileDoesNotExistErrorText");
        loadFileServerErrorText = rb.getString("loadFileServerErrorText");
        beginImportButtonText = rb.getString("btnImport");
        continueImportButtonText = rb.getString("continueImportButtonText");
        beginningNewLoadText = rb.getString("beginningNewLoadText");
        fileAlreadyLoadedInGroupText = rb.getString("fileAlreadyLoadedInGroupText");

        btnImport.setText(beginImportButtonText);
    }

    /**
     * Returns 2 when the duplicate check finds the file already in the group, 1 when
     * FileService.saveFile succeeds, and -1 when it fails or when sending has been stopped. With
     * the check on, all records of the attribute's group for objId are fetched and the file name
     * is compared, ignoring case, with each record's value for the attribute.
     */
    private int saveFile(Long objId, Attribute attribute, Long serialNumber, Long storageId, File file, Long objTypeID, Integer pNumber) throws Exception {
        if(cbCheckFileLoad.isSelected() && cbCheckFileLoad.isVisible()) {
            String fileName = file.getName();
            Block block = objType.getObjectBlockByGroupId(attribute.getGroup().getId());
            if (block != null) {
                List<GroupRecord> groupRecords = KaisaServer.getGroupRecordList(objId, objTypeID, block.getId(), attribute.getGroup().getId(), 1, Integer.MAX_VALUE);
                if (groupRecords != null && !groupRecords.isEmpty()) {
                    for (GroupRecord record : groupRecords) {
                        if (fileName.equalsIgnoreCase(((AttributeValue) record.getAttributeValues().get(attribute.getId())).getString())) {
                            updateText(String.format(fileAlreadyLoadedInGroupText, fileName));
                            return 2;
                        }
                    }
                }
            }
        }
        // The stop flag is raised by cancelled, so after a cancel no new transfer begins.
        if(!KaisaServer.isSendFileStopped()) {
            return FileService.saveFile(objId, attribute.getId(), serialNumber, storageId, file, objTypeID, pNumber, null) ? 1 : -1;
        }
        return -1;
    }

    /**
     * Looks for an unfinished load in the folder. The current attribute is checked first, then
     * every attribute in the combo in order, and either the ".xml" file or its ".tmp" copy counts.
     * A find is taken silently or after confirmation. If it is taken, the combo may switch
     * attribute and the saved settings are loaded and locked; if it is declined, continuing is
     * turned off so the next run starts fresh.
     */
    private void selectSettingsFile(boolean silentSelectOnFound) {
        String directoryPath = tfFolder.getText().trim();
        boolean loadFileFound = false;
        Attribute currentAttr = cbAttribute.getValue(), newAttr = null;
        if (!directoryPath.endsWith(separator)) {
            directoryPath += separator;
            tfFolder.setText(directoryPath);
        }
        String newSettingsFileNameRoot = directoryPath +
                "_UPLOAD" + "_" +
                (objType != null ? objType.getId() : -1L) + "_" +
                (obj != null ? obj.getId() : -1L);
        if(currentAttr != null) {
            String newSettingsFileName = newSettingsFileNameRoot + "_" + currentAttr.getId() + ".xml";
            File possibleFile = new File(newSettingsFileName);
            File possibleFileTemp = new File(newSettingsFileName + ".tmp");
            if (possibleFile.exists() || possibleFileTemp.exists()) {
                timeoutFile = possibleFile;
                loadFileFound = true;
            }
        }
        if(!loadFileFound) {
            for (Attribute iterateAttr : cbAttribute.getItems()) {
                String newSettingsFileName = newSettingsFileNameRoot + "_" + iterateAttr.getId() + ".xml";
                File possibleFile = new File(newSettingsFileName);
                File possibleFileTemp = new File(newSettingsFileName + ".tmp");
                if (possibleFile.exists() || possibleFileTemp.exists()) {
                    timeoutFile = possibleFile;
                    newAttr = iterateAttr;
                    loadFileFound = true;
                    break;
                }
            }
        }
        if(loadFileFound) {
            if (silentSelectOnFound || Dialogs.showConfirmation(unfinishedDetectedWindowTitle,
                    String.format(unfinishedDetectedWindowText, directoryPath)) == 1) {
                if(newAttr != null) {
                    cbAttribute.setValue(newAttr);
                    // The notice runs later on the FX thread and reads the combo's value when it
                    // shows, through the same converter used for display.
                    Platform.runLater(() -> Dialogs.showInfo(attributeChangedWindowTitle, attributeChangedWindowText + " " + cbAttribute.getConverter().toString(cbAttribute.getValue())));

                }
                // If the document loaded, its attribute id is recorded for the change check in
                // doImport, and the button offers to continue.
                if(loadSettingsFromFile()) {
                    attributeIdDuringSettingLoad = cbAttribute.getValue().getId();
                    btnImport.setText(continueImportButtonText);
                    getSettingsFromLoadDoc();
                }
            } else {
                cbContinueLoad.setSelected(false);
            }
        }
    }

    /**
     * Parses the main progress file. If that fails, the file is deleted and the ".tmp" copy is
     * parsed instead; if that works, the copy is renamed to the main name, so
     * "_UPLOAD_12_-1_7.xml.tmp" becomes "_UPLOAD_12_-1_7.xml". It returns false, after an error
     * dialog, when no readable document remains.
     */
    private boolean loadSettingsFromFile() {
        try {
            loadDoc = XMLWorker.getDocumentFromFileWithExceptions(timeoutFile, true);
        } catch (IOException | SAXException | ParserConfigurationException e) {
            if (!timeoutFile.delete()) {
                log.error(errorDeletingLoadFileText);
                Platform.runLater(() -> Dialogs.showError(12, new Throwable(errorDeletingLoadFileText)));
                return false;
            } else {
                String backupName = timeoutFile.getAbsolutePath() + ".tmp";
                timeoutFile = new File(backupName);
                String actualFileName = timeoutFile.getAbsolutePath();
                if (!timeoutFile.exists()) {
                    log.error(noCorrectLoadDataErrorLog);
                    Platform.runLater(() -> Dialogs.showError(12, new Throwable(noCorrectLoadDataErrorLog)));
                    return false;
                } else {
                    try {
                        loadDoc = XMLWorker.getDocumentFromFileWithExceptions(timeoutFile);
                        // Cutting at the last dot removes only the ".tmp" ending, leaving the
                        // ".xml" name.
                        File tempFile = new File(actualFileName.substring(0, actualFileName.lastIndexOf('.')));
                        if (!timeoutFile.renameTo(tempFile)) {
                            throw new IOException(couldNotRenameFileText + " " + actualFileName);
                        }
                        timeoutFile = tempFile;
                    } catch (Exception e1) {
                        log.error(noCorrectLoadDataErrorLog);
                        Platform.runLater(() -> Dialogs.showError(12, new Throwable(noCorrectLoadDataErrorLog)));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Restores the options saved in the progress document. The defaults are page number 10,
     * continuing on and everything else off. The options are then locked so a continued load keeps
     * the settings it started with.
     */
    private void getSettingsFromLoadDoc() {
        ntfPNumb.setText(XMLUtil.getSettingValue(loadDoc, "pNumb", "10"));
        cbParentObject.setSelected(Boolean.parseBoolean(XMLUtil.getSettingValue(loadDoc, "cbParentObject", "false")));
        cbEmptyFolder.setSelected(Boolean.parseBoolean(XMLUtil.getSettingValue(loadDoc, "cbEmptyFolder", "false")));
        cbContinueLoad.setSelected(Boolean.parseBoolean(XMLUtil.getSettingValue(loadDoc, "cbContinueLoad", "true")));
        cbCheckFileLoad.setSelected(Boolean.parseBoolean(XMLUtil.getSettingValue(loadDoc, "cbCheckFileLoad", "false")));
        cbFileCreateTimeSort.setSelected(Boolean.parseBoolean(XMLUtil.getSettingValue(loadDoc, "cbFileCreateTimeSort", "false")));
        cbFileTitleNumberSort.setSelected(Boolean.parseBoolean(XMLUtil.getSettingValue(loadDoc, "cbFileTitleNumberSort", "false")));
        cbFileTitleBracketsNumberSort.setSelected(Boolean.parseBoolean(XMLUtil.getSettingValue(loadDoc, "cbFileTitleBracketsNumberSort", "false")));
        setFieldsDisabled(true);
    }

    /**
     * The parent checkbox stays disabled whenever there is no saved parent, whatever is passed in.
     */
    private void setFieldsDisabled(boolean disable) {
        ntfPNumb.setDisable(disable);
        cbParentObject.setDisable(parentObj == null || parentObj.getId() == null || disable);
        cbEmptyFolder.setDisable(disable);
        cbCheckFileLoad.setDisable(disable);
    }

    /**
     * Used after a failed load: the attribute, folder and continue option are locked too, so only
     * the same load can be continued.
     */
    private void setAllFieldsDisabled(boolean disable) {
        setFieldsDisabled(disable);
        cbContinueLoad.setDisable(disable);
        cbAttribute.setDisable(disable);
        btnFolder.setDisable(disable);
        tfFolder.setDisable(disable);
    }

    /**
     * Removes the progress file and its ".tmp" copy, so the folder is no longer offered as an
     * unfinished load.
     */
    private void deleteTempFiles(){
        File tempTimeoutFile = new File(timeoutFile.getAbsolutePath() + ".tmp");
        timeoutFile.delete();
        if(tempTimeoutFile.exists()) tempTimeoutFile.delete();
    }

    /**
     * Writes the document to a fresh ".tmp" file first and copies it over the main file only when
     * both exist. The main file is therefore only ever replaced by a fully written copy. If the
     * write is cut short, the main file keeps the previous state and loadSettingsFromFile can
     * still fall back to the copy.
     */
    private void saveUploadProgress() throws IOException {
        File temporary = new File(timeoutFile.getAbsoluteFile().getParentFile() + File.separator + timeoutFile.getName() + ".tmp");
        if(temporary.exists()) {
            temporary.delete();
        }
        if(!temporary.createNewFile()) {
            throw new IOException(uploadTempProgressErrorText);
        } else {
            XMLWorker.saveDocumentToFile(loadDoc, temporary);
            if(temporary.exists() && timeoutFile.exists()) FileUtils.copyFile(temporary, timeoutFile);
        }
    }
}
