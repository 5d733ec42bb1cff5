/*
 * Runs a JavaFX dialog that downloads the file attributes of objects of one type from the server
 * into a chosen directory, and can resume an interrupted run. init sets up the form and, if state
 * files from an unfinished run exist, offers to resume it. An export runs processObjects, then the
 * background task createFileList, which builds the ordered exportFiles map from target path to
 * download record. It then runs deleteExistingFilesOnRequest and finally downloadFiles, which
 * saves that map to timeoutFile and runs GetFileTask downloads on a four-thread pool. bindButtons
 * and unbindButtons switch the form between its running and idle states, and deleteTempFiles
 * removes the state files when a run ends or is cancelled.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.errors.KaisaConnectException;
import com.velmeria.kaisa.desktopClient.errors.ServerSideException;
import com.velmeria.kaisa.desktopClient.errors.ZeroFileSizeException;
import com.velmeria.kaisa.desktopClient.model.DownloadDataWithObjectInfo;
import com.velmeria.kaisa.desktopClient.model.ExportFileData;
import com.velmeria.kaisa.desktopClient.model.ExportFilesSettingsInfo;
import com.velmeria.kaisa.desktopClient.task.GetFileTask;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.LocalizationTextArea;
import com.velmeria.kaisa.desktopClient.ui.component.customFxml.CustomObjPane;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.FileChooserUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RelationHeader;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FXML controller; init must be called after the controls are injected, because it reads them and
 * loads every message string that later methods format.
 */
public class ExportFileController {
    private static Logger log = LogManager.getLogger(ExportFileController.class);
    @FXML
    public WaitPane wpExportFile;
    @FXML
    public BorderPane bpMain;
    @FXML
    public Label lblSelectMode;
    @FXML
    public Label lblSelectAttributes;
    @FXML
    public RadioButton rbSelectSearch;
    @FXML
    public RadioButton rbSelectObjects;
    @FXML
    public HBox hbSelectMode;
    @FXML
    public CheckBox cbSplitBySubfolders;
    @FXML
    public TextField tfDirectoryPath;
    @FXML
    public Button btnSelectExportDirectory;
    @FXML
    public VBox vbAttributes;
    @FXML
    public ProgressBar pbWork;
    @FXML
    public LocalizationTextArea taLog;
    @FXML
    public Button btnAddAttribute;
    @FXML
    public Button btnExport;
    @FXML
    public Button btnCancel;
    @FXML
    public Label progressCount;
    private String selectDirectoryText;
    private String btnCloseText;
    private String btnCancelText;
    /**
     * Platform path separator, appended to the target directory, to per-object subfolders and to
     * the state-file folder.
     */
    private String separator = File.separator;
    private Obj parentObj;
    private RelationHeader relationHeader;
    private ObjType objType;
    /**
     * Planned downloads keyed by full target path. It is created as a LinkedHashMap, so downloads
     * are queued in the order createFileList added them. Its key set is what getOrderNum checks to
     * keep target names unique. On resume, the map read back from timeoutFile replaces it.
     */
    private HashMap<String, DownloadDataWithObjectInfo> exportFiles;
    private String emptyAttributeErrorText;
    private String emptyDirectoryFieldErrorText;
    private String noAttributesErrorText;
    /**
     * File-holding attributes of objType; index 0 is the preset for each new attribute row.
     */
    private List<Attribute> fileAttributes;
    private ObjectsListPane objectsListPane;
    private ObjectPane objectPane;
    private CustomObjPane customObjPane;
    private Obj loadObj;
    private SearchParamCollection searchParamCollection;
    /**
     * These handler fields keep strong references because the properties only get
     * WeakChangeListener or WeakEventHandler wrappers; without the fields the lambdas could be
     * garbage-collected and stop firing.
     */
    private ChangeListener<Number> bpMainWidthChangeListener;
    private ChangeListener<Number> tfDirectoryWidthChangeListener;
    private EventHandler<ActionEvent> btnCancelHandler;
    private EventHandler<WindowEvent> btnCancelWindowHandler;
    private EventHandler<ActionEvent> wbCancelHandler;
    private Stage stage;
    /**
     * Current list-building task; cancelAllProcesses cancels it only while it is running.
     */
    private Task<Boolean> processObjects;
    private Task<Boolean> downloadFiles;
    /**
     * Serialized copy of exportFiles, written when downloading starts and also handed to every
     * GetFileTask. If it exists at init or on Export, the previous run was left unfinished. Its
     * path can be switched to a ".tmp" sibling when the main file turns out to be empty.
     */
    private File timeoutFile;
    /**
     * Serialized ExportFilesSettingsInfo snapshot of the form, used to rebuild the attribute rows,
     * the mode and the directory on resume.
     */
    private File settingsFile;
    /**
     * Maps each queued GetFileTask to its 1-based position in the download order. The download
     * task's thread writes it and FX-thread handlers read it, which is why most uses are wrapped
     * in synchronized blocks.
     */
    private HashMap<Task<?>, Integer> currentLoadTasks;
    private String unfinishedDetectedWindowTitle;
    private String unfinishedDetectedWindowText;
    private String downloadResumedLog;
    private String filesExistWindowTitle;
    private String filesExistWindowText;
    private String deletingFilesLog;
    private String deletingFilesErrorLog;
    private String deletingFilesSuccessLog;
    private String creatingFileListLog;
    private String processingObjectLog;
    private String processingObjectErrorLog;
    private String filesNumLog;
    private String fileDownloadStartedLog;
    private String fileDownloadCompletedLog;
    private String fileDownloadErrorLog;
    private String connectionErrorLog;
    private String zeroFileSizeErrorLog;
    private String serverSideErrorLog;
    private String allFilesSuccessLog;
    private String processingCancelLog;
    private String downloadCancelLog;
    private String noCorrectLoadDataErrorLog;
    private String errorCreatingTimeoutFileLog;
    private String filesProcessedLog;
    private String downloadInfoDirectoryNotCreatedMessage;
    private String creatingObjectListLog;
    private String creatingObjectListErrorLog;
    private String creatingObjectListSuccessLog;
    private String noObjectsFoundLog;
    private String failedLoadingFormSettingsLog;
    private String numberOfObjectsLog;
    private String errorCreatingAttributeLog;
    private String exportFromObjectText;
    /**
     * Size of the fixed pool that runs GetFileTasks, so at most this many downloads run at once.
     */
    private static final int MAX_EXPORT_TASKS = 4;
    /**
     * Limits only the name part; the root folder, subfolder and prefix are added after trimming.
     */
    private static final int MAX_FILENAME_LENGTH = 100;
    private ExecutorService loadTaskExecutorService;

    /**
     * Convenience overload for callers without a custom object pane; it passes null for that pane.
     */
    public void init(Stage stage, Obj parentObj,
                     ObjType objType,
                     ObjectPane objectPane,
                     ObjectsListPane objectsListPane,
                     RelationHeader relationHeader

    ) {
        init(stage, parentObj, objType, objectPane, objectsListPane, null, relationHeader);
    }

    /**
     * The order of steps matters here: setText must run before anything formats a message, and
     * timeoutFile and settingsFile must be set before checkTimeOutFile. Any exception is shown as
     * error 26 and logged, which leaves the form partly set up.
     */
    public void init(
            Stage stage,
            Obj parentObj,
            ObjType objType,
            ObjectPane objectPane,
            ObjectsListPane objectsListPane,
            CustomObjPane customObjPane,
            RelationHeader relationHeader) {
        try {
            this.stage = stage;
            this.objType = objType;
            this.objectPane = objectPane;
            this.customObjPane = customObjPane;
            if (objectPane != null) this.loadObj = this.objectPane.getObj();
            // If both panes are given, the custom pane's object wins because it is assigned last.
            // A non-null loadObj switches the dialog to single-object export.
            if (customObjPane != null) this.loadObj = this.customObjPane.getObj();
            this.objectsListPane = objectsListPane;
            this.relationHeader = relationHeader;
            this.parentObj = parentObj;
            this.exportFiles = new LinkedHashMap();
            this.selectDirectoryText = "";
            this.stage.getScene().getRoot().getStylesheets().add(CssUtil.getCss("/css/startPage.bss"));
            this.setText();
            // Binding managed to visible lets prepareForSingleObject hide the mode row without
            // leaving an empty gap in the layout.
            this.hbSelectMode.managedProperty().bind(this.hbSelectMode.visibleProperty());
            this.wpExportFile.setShowCancelButton(true);
            this.btnCancel.setText(this.btnCloseText);
            this.fileAttributes = new ArrayList();
            // collect the attributes of types 10 and 5, which hold files
            objType.getObjectBlocks().forEach((block) -> {
                block.getAttributes().stream().filter((attr) -> {
                    return attr.getAttributeType() == 10 || attr.getAttributeType() == 5;
                }).forEach(this.fileAttributes::add);
            });
            // Relative path, so the state-file folder sits under the process working directory.
            File timeOutFolderName = new File("file_downloads" + this.separator);

            try {
                // If the folder cannot be created, init stops after error 24. The controller then
                // has no state files and no attribute row.
                if (!timeOutFolderName.exists() && !timeOutFolderName.mkdirs()) {
                    throw new Exception(String.format(this.downloadInfoDirectoryNotCreatedMessage, timeOutFolderName));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Dialogs.showError(24, e);
                log.error(e.getMessage(), e);
                return;
            }

            // state files used to resume an interrupted export
            this.timeoutFile = new File(timeOutFolderName + this.separator + Loader.serverParam.getTitle() + "_" + Loader.serverParam.getLogin() + "_" + "stopped_connection_" + objType.getId());
            this.settingsFile = new File(timeOutFolderName + this.separator + Loader.serverParam.getTitle() + "_" + Loader.serverParam.getLogin() + "_" + "file_export_settings_" + objType.getId());
            // If the user resumes, loadDownloadSettings has already filled vbAttributes, so the
            // default row below is skipped.
            this.checkTimeOutFile();
            if (this.vbAttributes.getChildren().size() <= 0) {
                this.doAddAttribute();
                if (loadObj != null) {
                    prepareForSingleObject(loadObj);
                }
            }

            // The progress bar is kept 20 px narrower than the main pane. The directory field gets
            // the pane width minus the browse button and 20 px.
            this.pbWork.setProgress(0.0D);
            this.bpMainWidthChangeListener = (observable, oldValue, newValue) -> {
                this.pbWork.setPrefWidth(newValue.doubleValue() - 20.0D);
            };
            this.bpMain.widthProperty().addListener(new WeakChangeListener(this.bpMainWidthChangeListener));
            this.tfDirectoryWidthChangeListener = (observable, oldValue, newValue) -> {
                this.tfDirectoryPath.setPrefWidth(newValue.doubleValue() - this.btnSelectExportDirectory.getWidth() - 20.0D);
            };
            this.bpMain.widthProperty().addListener(new WeakChangeListener(this.tfDirectoryWidthChangeListener));
        } catch (Exception e) {
            e.printStackTrace();
            Dialogs.showError(26, e);
            log.error(e.getMessage(), e);
        }

    }

    /**
     * Hides the mode radios and relabels the mode line with the object's name and id, since
     * single-object export ignores the mode choice.
     */
    private void prepareForSingleObject(Obj obj) {
        hbSelectMode.setVisible(false);
        lblSelectMode.setText(exportFromObjectText + " " + obj.getName() + " (" + obj.getId() + ").");
    }

    /**
     * Replaces spaces, forward slashes and backslashes with underscores; the regex "\\\\" matches
     * one backslash. Example: "Lease 2/B" becomes "Lease_2_B".
     */
    private String replaceSpaces(String str) {
        return str.replaceAll(" ", "_").replaceAll("/", "_").replaceAll("\\\\", "_");
    }

    /**
     * Like replaceSpaces but keeps spaces. String.valueOf turns a null name into "null" instead of
     * throwing.
     */
    private String replaceSeparators(String str) {
        return String.valueOf(str).replaceAll("/", "_").replaceAll("\\\\", "_");
    }

    /**
     * Example: a 130-character name keeps its first 100 characters; shorter names are returned
     * unchanged.
     */
    private String trimFileNameLength(String fileName) {
        return fileName.substring(0, Math.min(fileName.length(), MAX_FILENAME_LENGTH));
    }

    /**
     * Gives one ExportFileData per attribute row, and distinct() drops rows whose data are equal,
     * so a duplicated row is processed once. Every child of vbAttributes must be an
     * ExportFilePane, or the cast fails.
     */
    private List<ExportFileData> getExportFileDatas() {
        return vbAttributes.getChildren().stream().map(pane -> (ExportFilePane) pane).map(ExportFilePane::getExportFileData).distinct().collect(Collectors.toList());
    }

    /**
     * A cancelled chooser returns null and leaves the directory field unchanged.
     */
    public void doSelectExportDirectory() {
        FileChooserUtil.setTitle(this.selectDirectoryText);
        File file = FileChooserUtil.showDirectoryChooser(this.stage);
        if (file != null && file.exists()) {
            this.tfDirectoryPath.setText(file.getAbsolutePath());
        }

    }

    /**
     * The new row is preset with the first file attribute as both its file and name attribute.
     * With no file attributes, get(0) throws; the error is logged and shown on the FX thread, but
     * the row is still added, without a preset.
     */
    public void doAddAttribute() {
        ExportFilePane tempPane = new ExportFilePane(this.stage, this.fileAttributes, this.objType, this.loadObj);
        try {
            tempPane.setAttributes(new ExportFileData(fileAttributes.get(0), fileAttributes.get(0)));
        } catch (Exception e) {
            log.error(errorCreatingAttributeLog + " " + timeoutFile);
            Platform.runLater(() -> Dialogs.showError(26, new Throwable(errorCreatingAttributeLog + ".")));
        }
        this.vbAttributes.getChildren().add(tempPane);
    }

    /**
     * Binds the disabled state of the rows, the Export button, the directory field and the add
     * button to the task's running property, so they re-enable once it stops. Rows added later are
     * not bound. It then turns the button into Cancel and makes a window close request cancel the
     * work as well.
     */
    private void bindButtons(Task<?> currentTask) {
        if (currentTask != null) {
            if (!this.vbAttributes.getChildren().isEmpty()) {
                this.vbAttributes.getChildren().forEach((pane) -> {
                    pane.disableProperty().bind(currentTask.runningProperty());
                });
            }

            this.btnExport.disableProperty().bind(currentTask.runningProperty());
            this.tfDirectoryPath.disableProperty().bind(currentTask.runningProperty());
            this.btnAddAttribute.disableProperty().bind(currentTask.runningProperty());
        }

        this.setRadioModeOn(false);
        this.btnCancel.setText(this.btnCancelText);
        this.btnCancelHandler = (event) -> {
            this.cancelAllProcesses();
        };
        this.btnCancel.setOnAction(new WeakEventHandler(this.btnCancelHandler));
        this.btnCancelWindowHandler = (event) -> {
            this.cancelAllProcesses();
        };
        this.btnCancel.getScene().getWindow().setOnCloseRequest(new WeakEventHandler(this.btnCancelWindowHandler));
    }

    /**
     * Returns the form to idle: the radios become usable again, the bindings are released, and the
     * button goes back to Close with doClose. The window close request no longer has a handler.
     */
    private void unbindButtons() {
        setRadioModeOn(true);
        if (!this.vbAttributes.getChildren().isEmpty()) {
            this.vbAttributes.getChildren().forEach((pane) -> {
                pane.disableProperty().unbind();
            });
        }

        this.tfDirectoryPath.disableProperty().unbind();
        this.btnExport.disableProperty().unbind();
        this.btnAddAttribute.disableProperty().unbind();
        this.btnCancel.setText(this.btnCloseText);
        this.btnCancelHandler = this::doClose;
        this.btnCancel.setOnAction(new WeakEventHandler(this.btnCancelHandler));
        this.btnCancel.getScene().getWindow().setOnCloseRequest((EventHandler) null);
    }

    /**
     * Export entry point. If an unfinished run exists, checkTimeOutFile handles it and nothing
     * else happens here. Each validation failure re-enables the mode controls before returning.
     */
    public void processObjects() throws Exception {
        this.setRadioModeOn(false);
        this.progressCount.setText(String.format(filesProcessedLog, 0, 0));
        if (!this.checkTimeOutFile()) {
            String directoryPath = this.tfDirectoryPath.getText().trim();
            if (directoryPath.isEmpty()) {
                this.setRadioModeOn(true);
                Dialogs.showWarning("", this.emptyDirectoryFieldErrorText);
                return;
            }

            // Ensures a trailing separator, e.g. "/home/u/out" becomes "/home/u/out/", so
            // createFileList can append the subfolder and name directly.
            if (!directoryPath.endsWith(this.separator)) {
                directoryPath = directoryPath + this.separator;
                this.tfDirectoryPath.setText(directoryPath);
            }

            if (this.vbAttributes.getChildren().isEmpty()) {
                this.setRadioModeOn(true);
                Dialogs.showWarning("", this.noAttributesErrorText);
            } else {
                List<ExportFileData> exportFileDatas = this.getExportFileDatas();
                // Collects the distinct attribute ids to request from the server. Name ids of 0 or
                // below are markers that getFileName handles (-1000, -500) and are not requested.
                // Example: rows (file 7, name 9) and (file 7, name -500) give [7, 9].
                List<Long> allAttributeIds = new ArrayList<>();
                for (ExportFileData data : exportFileDatas) {
                    if (data.getFileAttribute() == null) {
                        this.setRadioModeOn(true);
                        Dialogs.showWarning("", this.emptyAttributeErrorText);
                        return;
                    }

                    Long fileAttrId = data.getFileAttribute().getId();
                    if (!allAttributeIds.contains(fileAttrId)) {
                        allAttributeIds.add(fileAttrId);
                    }

                    if (data.getNameAttribute() != null) {
                        Long nameAttrId = data.getNameAttribute().getId();
                        if (nameAttrId > 0L && !allAttributeIds.contains(nameAttrId)) {
                            allAttributeIds.add(nameAttrId);
                        }
                    }
                }
                // The callbacks run on the FX thread. A value other than TRUE, including a failure
                // where getValue is null, returns the form to idle. TRUE goes on to the overwrite
                // check and then to downloads. There is no cancelled override, because
                // cancelAllProcesses unbinds the form itself.
                this.processObjects = new Task<Boolean>() {
                    private void finish() {
                        if (!Boolean.TRUE.equals(this.getValue())) {
                            ExportFileController.this.unbindButtons();
                        } else if (deleteExistingFilesOnRequest()) {
                            ExportFileController.this.downloadFiles();
                        }
                    }

                    protected void failed() {
                        super.failed();
                        this.finish();
                    }

                    protected void succeeded() {
                        super.succeeded();
                        this.finish();
                    }

                    protected Boolean call() throws Exception {
                        // Passing the task lets createFileList poll isCancelled between steps.
                        return ExportFileController.this.createFileList(exportFileDatas, allAttributeIds, this);
                    }
                };
                this.bindButtons(this.processObjects);
                Loader.execute(this.processObjects);
            }
        }
    }

    /**
     * Asks only when at least one target file already exists and no resume state is present; on
     * resume, existing partial files are kept. Only a dialog result of 1 deletes them. The first
     * failed delete stops the run with an error. Returns true when the download may go ahead.
     */
    private boolean deleteExistingFilesOnRequest() {
        if (this.downloadFilesAlreadyExist(this.exportFiles.values()) && !this.timeoutFile.exists()) {
            if (Dialogs.showConfirmation(this.filesExistWindowTitle, this.filesExistWindowText) != 1) {
                this.unbindButtons();
                return false;
            }

            this.printLog(this.deletingFilesLog);
            Iterator<DownloadDataWithObjectInfo> iterator = this.exportFiles.values().iterator();
            while (iterator.hasNext()) {
                DownloadDataWithObjectInfo downloadInfo = iterator.next();
                File downloadFile = new File(downloadInfo.getFileName());
                if (downloadFile.exists() && !downloadFile.delete()) {
                    this.printLogError(this.deletingFilesErrorLog + " " + downloadFile);
                    this.unbindButtons();
                    return false;
                }
            }
            this.printLog(this.deletingFilesSuccessLog);
        }
        return true;
    }

    /**
     * Runs on a background thread. A fresh settings snapshot is written first so that a resumed
     * run can rebuild the form. Then the objects are gathered, and each object gets one entry per
     * file for each attribute row. Returns false on cancellation (after deleting the state files),
     * when gathering fails, when no objects are found, or at the first object error; returns true
     * only when the whole list is built.
     */
    private Boolean createFileList(List<ExportFileData> exportFileDatas, List<Long> allAttributeIds, Task task) throws IOException {
        if (settingsFile.exists()) {
            settingsFile.delete();
        }
        settingsFile.createNewFile();
        saveDownloadSettings();
        if (task.isCancelled()) {
            deleteTempFiles();
            return false;
        }
        // The UI is reset through runLater because this code runs off the FX thread.
        Platform.runLater(() -> {
            this.taLog.clear();
            this.pbWork.setProgress(0.0D);
        });
        this.exportFiles.clear();
        String rootfolderName = this.tfDirectoryPath.getText().trim();
        String subfolderName = "";
        this.printLog(creatingObjectListLog);
        // Cache of name-attribute values shared across the whole run, keyed
        // "objectId_attributeId", so repeated rows do not re-query the server.
        Map<String, String> knownAttributeValues = new HashMap<>();
        List<Obj> tempObjs;
        boolean workingWithASingleObject = false;

        try {
            // Single-object mode uses loadObj as it is, without fetching it again.
            if (loadObj != null) {
                tempObjs = Collections.singletonList(loadObj);
                workingWithASingleObject = true;
            } else
                tempObjs = selectObjects(allAttributeIds, task);
        } catch (Exception e) {
            this.printLog(creatingObjectListErrorLog);
            return false;
        }
        this.printLog(creatingObjectListSuccessLog);
        if (tempObjs == null || tempObjs.isEmpty()) {
            this.printLog(noObjectsFoundLog);
            return false;
        }
        this.printLog(String.format(numberOfObjectsLog, tempObjs.size()));
        this.printLog(creatingFileListLog);
        int objNum = 0;
        for (Obj selectedObject : tempObjs) {
            if (task.isCancelled()) {
                deleteTempFiles();
                return false;
            }
            ++objNum;

            try {
                this.printLog(processingObjectLog + " " + objNum);
                if (task.isCancelled()) {
                    deleteTempFiles();
                    return false;
                }

                // One subfolder per object when the box is checked; e.g. name "House A" with id 17
                // gives "House A(17)/". Otherwise subfolderName stays "".
                if (this.cbSplitBySubfolders.isSelected()) {
                    subfolderName = replaceSeparators(selectedObject.getName()) + "(" + selectedObject.getId() + ")" + this.separator;
                }
                // In single-object mode, records the group files already added for this object so
                // that overlapping rows add each one once.
                List<String> loadObjFiles = new ArrayList<>();
                Iterator dataIterator = exportFileDatas.iterator();
                // The label lets "continue outer" move on to the next attribute row once the group
                // records are used up.
                outer:
                while (dataIterator.hasNext()) {
                    if (task.isCancelled()) {
                        deleteTempFiles();
                        return false;
                    }
                    ExportFileData data = (ExportFileData) dataIterator.next();
                    Attribute currentFileAttribute = data.getFileAttribute();
                    Attribute currentNameAttribute = data.getNameAttribute();
                    List<Long> currentSerialNums = data.getGroupFiles();
                    // Group attributes give one entry per group record. The do-while only ends
                    // through cancellation, so leaving it means cleanup and false.
                    if (currentFileAttribute.getGroup() != null) {
                        List<GroupRecord> groups = getGroupRecords(selectedObject, currentFileAttribute);
                        Iterator recordIterator = groups.iterator();
                        GroupRecord fileRecord;

                        do {
                            if (!recordIterator.hasNext()) {
                                continue outer;
                            }
                            fileRecord = (GroupRecord) recordIterator.next();
                            Long serialNum = fileRecord.getSerialNum();
                            // A null or empty getGroupFiles selects every record; otherwise only
                            // the listed serial numbers are selected. This filter is consulted
                            // only in single-object mode, together with the duplicate check.
                            boolean serialNumNeeded = currentSerialNums == null || currentSerialNums.isEmpty() || currentSerialNums.contains(serialNum);
                            boolean addFile = true;
                            if (workingWithASingleObject) {
                                // Duplicate key example: group "docs", file attribute "scan", no
                                // name attribute, serial 3 give "docs.scan_ _3". A second row with
                                // the same attributes yields the same key and is skipped.
                                String processFileName = (currentFileAttribute.getGroup() != null ? currentFileAttribute.getGroup().getSystemName() + "." : "")
                                        + currentFileAttribute.getSystemName() + "_" + (
                                        currentNameAttribute != null
                                                ? (currentNameAttribute.getGroup() != null ? currentNameAttribute.getGroup().getSystemName() + "." : "")
                                                + currentNameAttribute.getSystemName()
                                                : " "
                                ) + "_" + serialNum.toString();
                                if (!loadObjFiles.contains(processFileName) && serialNumNeeded)
                                    loadObjFiles.add(processFileName);
                                else
                                    addFile = false;
                            }

                            if (task.isCancelled()) {
                                deleteTempFiles();
                                return false;
                            }

                            if (addFile) {
                                this.addFileInfoToList(selectedObject, currentFileAttribute, currentNameAttribute,
                                        serialNum, fileRecord, rootfolderName, subfolderName, knownAttributeValues, data.getBeginFileName()
                                );
                            }
                        } while (!task.isCancelled());

                        deleteTempFiles();
                        return false;
                    }

                    if (task.isCancelled()) {
                        deleteTempFiles();
                        return false;
                    }
                    // A non-group attribute holds one file per object, so it is recorded with
                    // serial number 1 and no group record.
                    this.addFileInfoToList(selectedObject, currentFileAttribute, currentNameAttribute,
                            1L, null, rootfolderName, subfolderName, knownAttributeValues, data.getBeginFileName()
                    );
                    if (task.isCancelled()) {
                        deleteTempFiles();
                        return false;
                    }
                }
            } catch (Exception e) {
                this.printLogError(processingObjectErrorLog);
                log.error(e.getMessage(), e);
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a unique target path and records it. Example: stored value "deed.final.pdf" gives ext
     * ".pdf". With name value "Lease 2/B", root "/out/", subfolder "House(17)/" and prefix "A_",
     * the path is "/out/House(17)/A_Lease_2_B.pdf", or "..._1.pdf" if that key is already taken.
     */
    private void addFileInfoToList(Obj selectedObject, Attribute currentFileAttribute, Attribute currentNameAttribute,
                                   Long serialNum, GroupRecord fileRecord, String rootfolderName, String subfolderName,
                                   Map<String, String> knownAttributeValues, String beginFileName
    ) throws Exception {
        String fileSystemName;
        if (currentFileAttribute.getGroup() != null) {
            // For a group attribute the stored name comes from the record; otherwise it comes from
            // the object, where String.valueOf gives "null" for a missing value.
            fileSystemName = ((AttributeValue) fileRecord.getAttributeValues().get(currentFileAttribute.getId())).getString();
        } else {
            fileSystemName = String.valueOf((Object) selectedObject.getValue(currentFileAttribute.getId()));
        }
        String fileExt = getFileAttributeExtension(fileSystemName);
        fileSystemName = removeFileExtension(fileSystemName, fileExt);
        String fileName = getFileName(selectedObject, currentNameAttribute, fileRecord, serialNum, knownAttributeValues);

        // With no name value the stored file name is used. Otherwise the name's own extension is
        // stripped; the extension always comes from the stored file.
        if (StringUtils.isEmpty(fileName)) {
            fileName = fileSystemName;
        } else {
            fileName = removeFileExtension(fileName, getFileAttributeExtension(fileName));
        }
        fileName = replaceSpaces(fileName);
        fileName = trimFileNameLength(fileName);
        // Trimming is done before the prefixes are added, so only the name part is limited to 100
        // characters.
        fileName = rootfolderName + subfolderName + beginFileName + fileName;
        int tempNum = getOrderNum(fileName, this.exportFiles, fileExt);
        fileName = generateFileName(fileName, tempNum, fileExt);
        // Downloaded and total bytes start at 0; the object id, attribute id and serial number
        // identify the file on the server.
        DownloadDataWithObjectInfo downloadInfo = new DownloadDataWithObjectInfo(selectedObject.getId(),
                currentFileAttribute.getId(), serialNum, 0L, 0L, fileName, fileExt
        );
        // getOrderNum has already made the key unique, so this always inserts.
        this.exportFiles.putIfAbsent(fileName, downloadInfo);
    }

    /**
     * Returns null if cancelled, otherwise the objects to export. In search mode the query lists
     * the attribute ids only when checkAllAttributesArePresent holds, and then the search result
     * is returned directly. In every other case each found or selected object is fetched again
     * with those attributes.
     */
    private List<Obj> selectObjects(List<Long> allAttributeIds, Task task) throws Exception {
        List<Obj> tempObjs = new ArrayList();
        List<Obj> searchObjs = null;
        if (task.isCancelled()) {
            this.deleteTempFiles();
            return null;
        } else {
            boolean allAttributesIdPresent = false;
            if (this.rbSelectSearch.isSelected()) {
                allAttributesIdPresent = this.checkAllAttributesArePresent(allAttributeIds, this.objType);
                if (this.parentObj != null) {
                    if (task.isCancelled()) {
                        this.deleteTempFiles();
                        return null;
                    }

                    if (this.parentObj.getId() != null) {
                        if (task.isCancelled()) {
                            this.deleteTempFiles();
                            return null;
                        }

                        // Page 1 with Integer.MAX_VALUE as the page size asks the server for every
                        // related object in one call.
                        searchObjs = KaisaServer.getRelationObjectsList(this.parentObj.getId(), this.relationHeader.getRelationId(), 1, Integer.MAX_VALUE,
                                allAttributesIdPresent ? allAttributeIds : new ArrayList<>(), null
                        );
                    }
                } else {
                    if (task.isCancelled()) {
                        this.deleteTempFiles();
                        return null;
                    }

                    // The list pane's current search parameters define the export set, and they
                    // are kept in a field.
                    this.searchParamCollection = this.objectsListPane.getSearchParamCollection();
                    searchObjs = KaisaServer.getObjectsList(this.objType, 1, Integer.MAX_VALUE, this.searchParamCollection, null, null,
                            allAttributesIdPresent ? allAttributeIds : new ArrayList<>()
                    );
                }
            } else if (this.rbSelectObjects.isSelected()) {
                if (task.isCancelled()) {
                    this.deleteTempFiles();
                    return null;
                }

                // Objects mode uses the rows currently selected in the list table;
                // allAttributesIdPresent stays false, so each one is fetched again below.
                searchObjs = this.objectsListPane.getTableView().getSelectionModel().getSelectedItems();
            }

            if (searchObjs != null) {
                if (allAttributesIdPresent) {
                    if (task.isCancelled()) {
                        this.deleteTempFiles();
                        return null;
                    }

                    return searchObjs;
                }

                for (Object item : searchObjs) {
                    if (task.isCancelled()) {
                        this.deleteTempFiles();
                        return null;
                    }
                    // One server call per object, which is the slow path when the list columns
                    // lack the needed attributes.
                    tempObjs.add(KaisaServer.getObject(((Obj) item).getId(), null, allAttributeIds));
                }
            }

            // Empty when neither radio is selected, which createFileList reports as no objects
            // found.
            return tempObjs;
        }
    }

    /**
     * Only list-block attributes count, because those are the ones the list query can return. An
     * empty id list returns true.
     */
    private boolean checkAllAttributesArePresent(List<Long> allAttributeIds, ObjType objType) {
        List<Long> presentIds = objType.getListBlocks()
                .stream()
                .flatMap(block -> block.getAttributes().stream().map(Attribute::getId))
                .collect(Collectors.toList());
        return presentIds.containsAll(allAttributeIds);
    }

    /**
     * Creates a new pool on every call and runs the download task in the background. bindButtons
     * is called first so Cancel can stop both the task and the pool.
     */
    private void downloadFiles() {
        // One-element array so the failure handler lambda can set a flag the wait loop reads.
        final boolean[] errorInTasksOfDownload = {false};
        this.loadTaskExecutorService = Executors.newFixedThreadPool(MAX_EXPORT_TASKS);
        this.downloadFiles = new Task<Boolean>() {
            private void finish() {
                ExportFileController.this.unbindButtons();
            }

            protected void failed() {
                super.failed();
                this.finish();
            }

            protected void succeeded() {
                super.succeeded();
                this.finish();
            }

            protected void cancelled() {
                super.cancelled();
                this.finish();
            }

            protected Boolean call() {
                // Counts downloads not yet succeeded, and the wait loop ends at 0. A failed
                // download never decrements it, so in that case only the error flag ends the wait.
                final AtomicInteger tasksToComplete = new AtomicInteger(0);
                currentLoadTasks = new HashMap();
                // Stays -1 until a failure records the failing task's index.
                Integer[] numFail = {-1};

                queueDownloads:
                {
                    try {
                        // On a first run the file is created and the whole exportFiles map is
                        // serialized into it. A failed createNewFile is only reported, and writing
                        // is still attempted. On resume the map is read back instead.
                        if (!timeoutFile.exists()) {
                            if (!timeoutFile.createNewFile()) {
                                log.error(errorCreatingTimeoutFileLog + " " + timeoutFile);
                                Platform.runLater(() -> Dialogs.showError(8, new Throwable(errorCreatingTimeoutFileLog + ".")));
                            }

                            try {
                                ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(timeoutFile));
                                Throwable writeError = null;

                                try {
                                    out.writeObject(exportFiles);
                                } catch (Throwable thrown) {
                                    writeError = thrown;
                                    throw thrown;
                                } finally {
                                    if (out != null) {
                                        if (writeError != null) {
                                            try {
                                                out.close();
                                            } catch (Throwable closeError) {
                                                writeError.addSuppressed(closeError);
                                            }
                                        } else {
                                            out.close();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                throw new Exception(e);
                            }
                        } else {
                            try {
                                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(timeoutFile));
                                Throwable readError = null;

                                try {
                                    this.readFromTimeoutFile(ois);
                                } catch (Throwable thrown) {
                                    readError = thrown;
                                    throw thrown;
                                } finally {
                                    if (ois != null) {
                                        if (readError != null) {
                                            try {
                                                ois.close();
                                            } catch (Throwable closeError) {
                                                readError.addSuppressed(closeError);
                                            }
                                        } else {
                                            ois.close();
                                        }
                                    }
                                }
                            } catch (EOFException e) {
                                String backupName = timeoutFile.getAbsolutePath() + ".tmp";
                                timeoutFile.delete();
                                timeoutFile = new File(backupName);
                                if (!timeoutFile.exists()) {
                                    log.error(noCorrectLoadDataErrorLog);
                                    Platform.runLater(() -> Dialogs.showError(12, new Throwable(noCorrectLoadDataErrorLog)));
                                    return false;
                                }

                                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(timeoutFile));
                                Throwable readError = null;

                                try {
                                    this.readFromTimeoutFile(ois);
                                } catch (Throwable thrown) {
                                    readError = thrown;
                                    throw thrown;
                                } finally {
                                    if (ois != null) {
                                        if (readError != null) {
                                            try {
                                                ois.close();
                                            } catch (Throwable closeError) {
                                                readError.addSuppressed(closeError);
                                            }
                                        } else {
                                            ois.close();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                throw new Exception(e);
                            }
                        }

                        // Fixed total used for the "x of y" counter and the progress ratio.
                        final int fileNum = exportFiles.size();
                        printLog(filesNumLog + " " + fileNum);
                        tasksToComplete.set(fileNum);
                        Platform.runLater(() -> progressCount.setText(String.format(filesProcessedLog, 0, fileNum)));
                        int filesProcessedIndex = 0;
                        if (this.isCancelled()) {
                            deleteTempFiles();
                            return false;
                        }

                        Iterator fileIterator = exportFiles.values().iterator();
                        // The loop ends only when the iterator runs out, which breaks to the wait
                        // loop, or when the task is cancelled.
                        do {
                            if (!fileIterator.hasNext()) {
                                break queueDownloads;
                            }

                            DownloadDataWithObjectInfo downloadInfo = (DownloadDataWithObjectInfo) fileIterator.next();
                            ++filesProcessedIndex;
                            printLog(fileDownloadStartedLog + " " + filesProcessedIndex + ": " + downloadInfo.getFileName() + "...");
                            if (this.isCancelled()) {
                                deleteTempFiles();
                                return false;
                            }

                            File downloadFile = new File(downloadInfo.getFileName());
                            // A missing target restarts at 0 bytes; an existing one passes on the
                            // recorded byte count.
                            if (!downloadFile.exists()) {
                                downloadInfo.setDownloadedBytes(0L);
                            }

                            try {
                                Task<String> task = new GetFileTask(downloadInfo.getObjID(), downloadInfo.getAttrID(), downloadInfo.getSerialNum(),
                                        downloadFile, downloadInfo.getExt(), false, downloadInfo.getDownloadedBytes(), timeoutFile, exportFiles
                                );
                                ((GetFileTask) task).setFileIndex(filesProcessedIndex);
                                // Task handlers run on the FX thread. processMessageNum is read
                                // before the decrement; with fileNum 10 and tasksToComplete still
                                // 10, the first success shows 1 of 10 and progress 0.1.
                                task.setOnSucceeded(event -> {
                                    int processMessageNum = fileNum - tasksToComplete.get() + 1;
                                    Platform.runLater(() -> {
                                        Integer taskIndex;
                                        synchronized (currentLoadTasks) {
                                            taskIndex = currentLoadTasks.remove(task);
                                        }
                                        String message = String.format(fileDownloadCompletedLog, taskIndex, downloadInfo.getFileName());
                                        taLog.appendText(message + "\n");
                                        log.info(message);
                                        progressCount.setText(String.format(filesProcessedLog, processMessageNum, fileNum));
                                        pbWork.setProgress((double) processMessageNum / (double) fileNum);
                                    });
                                    tasksToComplete.decrementAndGet();
                                });
                                // Sets the flag that the wait loop acts on. Only these three
                                // exception types get a specific message here; the rest are
                                // covered by the generic message logged in the wait loop.
                                task.setOnFailed(event -> {
                                    errorInTasksOfDownload[0] = true;
                                    synchronized (currentLoadTasks) {
                                        numFail[0] = currentLoadTasks.get(task);
                                    }
                                    if (task.getException() instanceof ZeroFileSizeException) {
                                        printLogError(String.format(zeroFileSizeErrorLog, ((GetFileTask) task).getFileIndex()));
                                    } else if (task.getException() instanceof ServerSideException) {
                                        printLogError(String.format(serverSideErrorLog, ((GetFileTask) task).getFileIndex()));
                                    } else if (task.getException() instanceof KaisaConnectException) {
                                        printLogError(String.format(connectionErrorLog, ((GetFileTask) task).getFileIndex()));
                                    }
                                });
                                // The task is registered before it is submitted, so its handlers
                                // always find its index.
                                synchronized (currentLoadTasks) {
                                    currentLoadTasks.put(task, filesProcessedIndex);
                                }
                                loadTaskExecutorService.submit(task);
                            } catch (Exception e) {
                                printLogError(fileDownloadErrorLog);
                                return false;
                            }
                        } while (!this.isCancelled());

                        // Reached only when cancelled while queuing.
                        deleteTempFiles();
                        return false;
                    } catch (Exception e) {
                        printLogError(fileDownloadErrorLog);
                        return false;
                    }
                }

                // wait until all submitted downloads have finished
                do {
                    // After the first failure, all downloads are stopped with shutdownNow, which
                    // interrupts running threads. The state files are kept, so the next init or
                    // Export offers to resume.
                    if (errorInTasksOfDownload[0]) {
                        printLogError("№" + numFail[0] + ": " + fileDownloadErrorLog);
                        synchronized (currentLoadTasks) {
                            currentLoadTasks.clear();
                        }
                        loadTaskExecutorService.shutdownNow();
                        return false;
                    }

                    if (this.isCancelled()) {
                        deleteTempFiles();
                        return false;
                    }

                    // Polls every 100 ms for completion, failure or cancellation.
                    Loader.sleep(100L);
                } while (tasksToComplete.get() > 0);
                synchronized (currentLoadTasks) {
                    currentLoadTasks.clear();
                }
                // Every download succeeded, so the pool is stopped and the state files are
                // removed.
                loadTaskExecutorService.shutdownNow();
                printLog(allFilesSuccessLog);
                deleteTempFiles();
                return true;
            }

            // Replaces the field with the map that was read; the cast accepts any HashMap
            // subclass, including LinkedHashMap.
            private void readFromTimeoutFile(ObjectInputStream ois) throws IOException, ClassNotFoundException {
                exportFiles.clear();
                exportFiles = (HashMap) ois.readObject();
            }
        };
        this.bindButtons(this.downloadFiles);
        Loader.execute(this.downloadFiles);
    }

    /**
     * The ".tmp" path is derived from the current timeoutFile path. The results of delete are not
     * checked.
     */
    private void deleteTempFiles() {
        File tempTimeoutFile = new File(timeoutFile.getAbsolutePath() + ".tmp");
        timeoutFile.delete();
        settingsFile.delete();
        if (tempTimeoutFile.exists())
            tempTimeoutFile.delete();
    }

    /**
     * cancel(true) interrupts running work. logPrinted ensures that a single cancel message is
     * logged when both tasks are stopped.
     */
    private void cancelAllProcesses() {
        Boolean logPrinted = false;
        if (this.processObjects != null && this.processObjects.isRunning()) {
            this.processObjects.cancel(true);
            this.unbindButtons();
            this.printLog(this.processingCancelLog);
            logPrinted = true;
        }

        if (this.downloadFiles != null && this.downloadFiles.isRunning()) {
            this.downloadFiles.cancel(true);
            // Cancels each running GetFileTask directly before shutting the pool down.
            if (this.currentLoadTasks != null && !this.currentLoadTasks.isEmpty()) {
                Iterator taskIterator = this.currentLoadTasks.keySet().iterator();

                while (taskIterator.hasNext()) {
                    Task task = (Task) taskIterator.next();
                    if (task != null && task.isRunning()) {
                        task.cancel(true);
                    }
                }
                this.currentLoadTasks.clear();
            }
            this.loadTaskExecutorService.shutdownNow();
            if (!logPrinted) {
                this.printLog(this.downloadCancelLog);
            }
        }

    }

    /**
     * Returns true at the first target path that exists on disk; an empty collection gives false.
     */
    private boolean downloadFilesAlreadyExist(Collection fileInfos) {
        Iterator fileInfoIterator = fileInfos.iterator();

        DownloadDataWithObjectInfo fileInfo;
        do {
            if (!fileInfoIterator.hasNext()) {
                return false;
            }

            fileInfo = (DownloadDataWithObjectInfo) fileInfoIterator.next();
        } while (!(new File(fileInfo.getFileName())).exists());

        return true;
    }

    /**
     * Returns null for the stored-name marker, or the object id for the id marker. Otherwise it
     * returns the name attribute's value as text, taken from the cache, the group record, the
     * object, or the server's full-text value.
     */
    private String getFileName(Obj selectedObject, Attribute currentNameAttribute, GroupRecord fileRecord, Long serialNum, Map<String, String> knownAttributeValues) throws Exception {
        // -1000: no name attribute, the stored file name is used; -500: the object id is used
        if (currentNameAttribute.getId() == -1000L) {
            return null;
        } else if (currentNameAttribute.getId() == -500L) {
            return String.valueOf(selectedObject.getId());
        } else {

            // Serial number used for the server lookup: 1 for non-group attributes, the record's
            // own number for group ones.
            Long num = 1L;

            if (currentNameAttribute.getGroup() != null) {
                num = serialNum.longValue();
            }

            if (currentNameAttribute.getGroup() == null) {
                // Only non-group values are cached, because group values differ per record.
                String searchKey = selectedObject.getId() + "_" + currentNameAttribute.getId();
                if (knownAttributeValues.containsKey(searchKey)) {
                    return knownAttributeValues.get(searchKey);
                }
            }

            Object value = currentNameAttribute.getGroup() != null ?
                    (fileRecord.getAttributeValues().containsKey(currentNameAttribute.getId()) ? ((AttributeValue) fileRecord.getAttributeValues().get(currentNameAttribute.getId())).getString() : null)
                    : selectedObject.getValue(currentNameAttribute.getId());

            // No local value, so the full text is fetched from the server. It is cached even when
            // null, and later rows for the same object reuse it without another call.
            if (value == null) {
                String value1 = KaisaServer.getFullTextAttributeValue(selectedObject.getId(),
                        currentNameAttribute.getId(), num
                );
                if (currentNameAttribute.getGroup() == null) {
                    knownAttributeValues.putIfAbsent(selectedObject.getId() + "_" + currentNameAttribute.getId(), value1);
                }
                return value1;
            }

            // Dictionary values contribute their name instead of the object itself.
            if (value instanceof Dictionary) {
                value = ((Dictionary) value).getName();
            }

            String finalValue = value != null ? value.toString() : null;

            if (currentNameAttribute.getGroup() == null) {
                knownAttributeValues.putIfAbsent(selectedObject.getId() + "_" + currentNameAttribute.getId(), finalValue);
            }

            return finalValue;
        }
    }

    /**
     * "scan.tif" gives ".tif", while a name with no extension gives "." since the library returns
     * an empty extension.
     */
    private String getFileAttributeExtension(String attrvalue) {
        return "." + FilenameUtils.getExtension(attrvalue);
    }

    /**
     * "." stands for no extension, and the name is then left unchanged.
     */
    private String removeFileExtension(String fileName, String fileExt) {
        if (!Objects.equals(fileExt, ".")) {
            fileName = FilenameUtils.removeExtension(fileName);
        }
        return fileName;
    }

    /**
     * Example: "/out/a", 2, ".pdf" give "/out/a_2.pdf"; with 0 and "." the result is plain
     * "/out/a".
     */
    private String generateFileName(String fileName, int orderNum, String fileExt) {
        String concatenatedFileName = fileName + orderNumWithDash(orderNum);
        concatenatedFileName = concatenatedFileName + (!Objects.equals(fileExt, ".") ? fileExt : "");
        return concatenatedFileName;
    }

    private String orderNumWithDash(int orderNum) {
        return (orderNum > 0 ? "_" + orderNum : "");
    }

    /**
     * Finds the lowest free suffix. If "/out/a.pdf" and "/out/a_1.pdf" are already keys, it
     * returns 2.
     */
    private int getOrderNum(String fileName, HashMap<String, DownloadDataWithObjectInfo> filesList, String fileExt) {
        int orderNum;
        for (orderNum = 0; filesList.containsKey(this.generateFileName(fileName, orderNum, fileExt)); ++orderNum)
            ;
        return orderNum;
    }

    /**
     * A count of -1 with records present means the object already holds them, and these are used.
     * A null or 0 count gives an empty list. Otherwise all records are fetched from the server, or
     * an empty list is returned if objType has no block for the group.
     */
    private List<GroupRecord> getGroupRecords(Obj obj, Attribute groupAttribute) throws Exception {
        long groupRecordItems = obj.getGroupRecordCount(groupAttribute.getGroup().getId()) != null ? obj.getGroupRecordCount(groupAttribute.getGroup().getId()) : 0L;
        List<GroupRecord> groupRecords = new ArrayList<>();
        if (groupRecordItems == -1L && obj.getGroupRecords(groupAttribute.getGroup().getId()) != null) {
            groupRecords.addAll((Collection) obj.getGroupRecords(groupAttribute.getGroup().getId()).values());
        } else {
            if (groupRecordItems == 0L) {
                return groupRecords;
            }
            Block block = objType.getObjectBlockByGroupId(groupAttribute.getGroup().getId());
            if (block != null) {
                groupRecords = KaisaServer.getGroupRecordList(obj.getId(),
                        obj.getObjTypeId(), block.getId(), groupAttribute.getGroup().getId(), 1, Integer.MAX_VALUE
                );
            }
        }
        return groupRecords;
    }

    /**
     * Safe to call from any thread: the text area is changed only on the FX thread, while log4j is
     * called directly.
     */
    private void printLog(String message) {
        Platform.runLater(() -> this.taLog.appendText(message + "\n"));
        log.info(message);
    }

    private void printLogError(String message) {
        Platform.runLater(() -> this.taLog.appendText(message + "\n"));
        log.error(message);
    }

    /**
     * Disables or enables both mode radios and the subfolder checkbox together.
     */
    private void setRadioModeOn(boolean modeOn) {
        this.rbSelectObjects.setDisable(!modeOn);
        this.rbSelectSearch.setDisable(!modeOn);
        this.cbSplitBySubfolders.setDisable(!modeOn);
    }


    /**
     * Handler for the idle-state Close button; it cancels any running work and closes the window
     * that contains the event source.
     */
    public void doClose(ActionEvent event) {
        close(event);
    }

    private void close(ActionEvent event) {
        cancelAllProcesses();
        Node source = (Node) event.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    /**
     * The nested blocks close the three streams in reverse order and attach close errors as
     * suppressed exceptions. IOException is wrapped and rethrown, while ClassNotFoundException
     * propagates as is.
     */
    private void loadDownloadSettings() throws Exception {
        ExportFilesSettingsInfo temp;
        try {
            FileInputStream settingsFileIn = new FileInputStream(this.settingsFile);
            Throwable inputError = null;

            try {
                BufferedInputStream buffer = new BufferedInputStream(settingsFileIn);
                Throwable bufferError = null;

                try {
                    ObjectInputStream oin = new ObjectInputStream(buffer);
                    Throwable objectError = null;

                    try {
                        temp = (ExportFilesSettingsInfo) oin.readObject();
                    } catch (Throwable thrown) {
                        objectError = thrown;
                        throw thrown;
                    } finally {
                        if (oin != null) {
                            if (objectError != null) {
                                try {
                                    oin.close();
                                } catch (Throwable closeError) {
                                    objectError.addSuppressed(closeError);
                                }
                            } else {
                                oin.close();
                            }
                        }

                    }
                } catch (Throwable thrown) {
                    bufferError = thrown;
                    throw thrown;
                } finally {
                    if (buffer != null) {
                        if (bufferError != null) {
                            try {
                                buffer.close();
                            } catch (Throwable closeError) {
                                bufferError.addSuppressed(closeError);
                            }
                        } else {
                            buffer.close();
                        }
                    }

                }
            } catch (Throwable thrown) {
                inputError = thrown;
                throw thrown;
            } finally {
                if (settingsFileIn != null) {
                    if (inputError != null) {
                        try {
                            settingsFileIn.close();
                        } catch (Throwable closeError) {
                            inputError.addSuppressed(closeError);
                        }
                    } else {
                        settingsFileIn.close();
                    }
                }

            }
        } catch (IOException e) {
            throw new IOException(e);
        }

        // Rebuilds one row per saved ExportFileData, including its chosen group files, then
        // restores the mode, subfolder option, directory and single-object target.
        if (temp != null) {
            this.vbAttributes.getChildren().clear();
            Obj loadObj = temp.getLoadObj();
            Iterator dataIterator = temp.getExportFileDatas().iterator();
            while (dataIterator.hasNext()) {
                ExportFileData data = (ExportFileData) dataIterator.next();
                ExportFilePane tempPane = new ExportFilePane(this.stage, this.fileAttributes, this.objType, loadObj);
                tempPane.setAttributes(data);
                tempPane.setGroupFiles(data.getGroupFiles());
                this.vbAttributes.getChildren().add(tempPane);
            }

            this.rbSelectObjects.setSelected(temp.getRbSelectObjectsState());
            this.rbSelectSearch.setSelected(temp.getRbSelectSearchState());
            this.cbSplitBySubfolders.setSelected(temp.getCbSplitBySubfolderState());
            this.tfDirectoryPath.setText(temp.getTfDirectoryPath());
            this.loadObj = loadObj;
            if (this.loadObj != null) {
                prepareForSingleObject(this.loadObj);
            }
        }

    }

    /**
     * Snapshots the mode radios, the subfolder option, the directory text, loadObj and the row
     * data, and serializes them into settingsFile, overwriting it.
     */
    private void saveDownloadSettings() throws IOException {
        ExportFilesSettingsInfo temp = new ExportFilesSettingsInfo(this.rbSelectObjects.isSelected(), this.rbSelectSearch.isSelected(),
                this.cbSplitBySubfolders.isSelected(), this.tfDirectoryPath.getText(), this.loadObj, this.getExportFileDatas()
        );

        try {
            FileOutputStream settingsFileOut = new FileOutputStream(this.settingsFile);
            Throwable outputError = null;

            try {
                BufferedOutputStream bout = new BufferedOutputStream(settingsFileOut);
                Throwable bufferError = null;

                try {
                    ObjectOutputStream out = new ObjectOutputStream(bout);
                    Throwable objectError = null;

                    try {
                        out.writeObject(temp);
                        out.flush();
                    } catch (Throwable thrown) {
                        objectError = thrown;
                        throw thrown;
                    } finally {
                        if (out != null) {
                            if (objectError != null) {
                                try {
                                    out.close();
                                } catch (Throwable closeError) {
                                    objectError.addSuppressed(closeError);
                                }
                            } else {
                                out.close();
                            }
                        }

                    }
                } catch (Throwable thrown) {
                    bufferError = thrown;
                    throw thrown;
                } finally {
                    if (bout != null) {
                        if (bufferError != null) {
                            try {
                                bout.close();
                            } catch (Throwable closeError) {
                                bufferError.addSuppressed(closeError);
                            }
                        } else {
                            bout.close();
                        }
                    }

                }
            } catch (Throwable thrown) {
                outputError = thrown;
                throw thrown;
            } finally {
                if (settingsFileOut != null) {
                    if (outputError != null) {
                        try {
                            settingsFileOut.close();
                        } catch (Throwable closeError) {
                            outputError.addSuppressed(closeError);
                        }
                    } else {
                        settingsFileOut.close();
                    }
                }

            }

        } catch (IOException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns true when an unfinished run was resumed. Only a dialog result of 1 resumes; any
     * other answer deletes the state files. A failed settings load is only logged, and downloads
     * still start from the saved file list, without createFileList.
     */
    private boolean checkTimeOutFile() throws Exception {
        if (timeoutFile.exists()) {
            if (Dialogs.showConfirmation(unfinishedDetectedWindowTitle, unfinishedDetectedWindowText) == 1) {
                this.taLog.clear();
                this.printLog(this.downloadResumedLog);
                try {
                    loadDownloadSettings();
                } catch (IOException e) {
                    printLogError(String.format(failedLoadingFormSettingsLog, settingsFile));
                }
                downloadFiles();
                return true;
            } else {
                deleteTempFiles();
            }
        }
        return false;
    }

    /**
     * Loads the exportFileMessages bundle. filesProcessedLog is a format string that takes the
     * processed count and the total, and the counter is reset here to 0 of 0.
     */
    private void setText() {
        ResourceBundle rb = MessageUtil.getResourceBundle("exportFileMessages");
        this.emptyAttributeErrorText = rb.getString("emptyAttributeErrorText");
        this.emptyDirectoryFieldErrorText = rb.getString("emptyDirectoryFieldErrorText");
        this.noAttributesErrorText = rb.getString("noAttributesErrorText");
        this.btnCancelText = rb.getString("btnCancel");
        this.btnCloseText = rb.getString("btnClose");
        this.btnExport.setText(rb.getString("btnExport"));
        this.tfDirectoryPath.setPromptText(rb.getString("tfDirectoryPath"));
        this.lblSelectMode.setText(rb.getString("lblSelectMode"));
        this.lblSelectAttributes.setText(rb.getString("lblSelectAttributes"));
        this.rbSelectSearch.setText(rb.getString("rbSelectSearch"));
        this.rbSelectObjects.setText(rb.getString("rbSelectObjects"));
        this.cbSplitBySubfolders.setText(rb.getString("cbSplitBySubfolders"));
        this.unfinishedDetectedWindowTitle = rb.getString("unfinishedDetectedWindowTitle");
        this.unfinishedDetectedWindowText = rb.getString("unfinishedDetectedWindowText");
        this.downloadResumedLog = rb.getString("downloadResumedLog");
        this.filesExistWindowTitle = rb.getString("filesExistWindowTitle");
        this.filesExistWindowText = rb.getString("filesExistWindowText");
        this.deletingFilesLog = rb.getString("deletingFilesLog");
        this.deletingFilesErrorLog = rb.getString("deletingFilesErrorLog");
        this.deletingFilesSuccessLog = rb.getString("deletingFilesSuccessLog");
        this.creatingFileListLog = rb.getString("creatingFileListLog");
        this.processingObjectLog = rb.getString("processingObjectLog");
        this.processingObjectErrorLog = rb.getString("processingObjectErrorLog");
        this.filesNumLog = rb.getString("filesNumLog");
        this.fileDownloadStartedLog = rb.getString("fileDownloadStartedLog");
        this.fileDownloadCompletedLog = rb.getString("fileDownloadCompletedLog");
        this.fileDownloadErrorLog = rb.getString("fileDownloadErrorLog");
        this.connectionErrorLog = rb.getString("connectionErrorLog");
        this.zeroFileSizeErrorLog = rb.getString("zeroFileSizeErrorLog");
        this.serverSideErrorLog = rb.getString("serverSideErrorLog");
        this.allFilesSuccessLog = rb.getString("allFilesSuccessLog");
        this.processingCancelLog = rb.getString("processingCancelLog");
        this.downloadCancelLog = rb.getString("downloadCancelLog");
        this.noCorrectLoadDataErrorLog = rb.getString("noCorrectLoadDataErrorLog");
        this.errorCreatingTimeoutFileLog = rb.getString("errorCreatingTimeoutFileLog");
        this.filesProcessedLog = rb.getString("filesProcessedLog");
        this.downloadInfoDirectoryNotCreatedMessage = rb.getString("downloadInfoDirectoryNotCreatedMessage");
        this.creatingObjectListLog = rb.getString("creatingObjectListLog");
        this.creatingObjectListErrorLog = rb.getString("creatingObjectListErrorLog");
        this.creatingObjectListSuccessLog = rb.getString("creatingObjectListSuccessLog");
        this.noObjectsFoundLog = rb.getString("noObjectsFoundLog");
        this.failedLoadingFormSettingsLog = rb.getString("failedLoadingFormSettingsLog");
        this.numberOfObjectsLog = rb.getString("numberOfObjectsLog");
        this.errorCreatingAttributeLog = rb.getString("errorCreatingAttributeLog");
        this.exportFromObjectText = rb.getString("exportFromObjectText");
        this.progressCount.setText(String.format(filesProcessedLog, 0, 0));
        btnAddAttribute.setTooltip(ButtonUtil.getTooltip(rb.getString("addAttributeTip")));
    }
}
