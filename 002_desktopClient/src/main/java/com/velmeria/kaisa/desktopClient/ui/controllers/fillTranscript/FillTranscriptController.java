/*
 * Gathers the .txt attachments of objects of the current type and writes their text into each
 * object's FULLTEXT attribute. The objects are either every object matching the list pane's
 * current search or the rows selected in its table. init wires up the pane, the attributes and the
 * progress bar. processTranscript runs a background Task that first builds the file list
 * (createFileList, selectObjects, getGroupRecords). It then submits one fetch task per file to a
 * four-thread pool, and each successful fetch queues a fill step on a single-thread executor that
 * reads the temporary file and saves the object. While the task runs, bindButtons and
 * unbindButtons switch the cancel button and the window close request between cancelling and
 * closing, and cancelAllProcesses stops all work and deletes the temporary files.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.fillTranscript;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.errors.ZeroFileSizeException;
import com.velmeria.kaisa.desktopClient.model.DownloadDataWithObjectInfo;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.CommandService;
import com.velmeria.kaisa.desktopClient.task.GetFileTask;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.AbstractController;
import com.velmeria.kaisa.desktopClient.ui.controllers.AdvancePaneController;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.SearchParamCollection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FillTranscriptController extends AbstractController implements AdvancePaneController {

    @FXML public WaitPane wpFillTranscript;
    @FXML public VBox vbProgressAndLog;
    @FXML public VBox hbProgressArea;
    @FXML public Label progressCount;
    @FXML public ProgressBar pbProcessProgress;
    @FXML public TextArea taProcessLog;
    @FXML public Button btnFillTranscript;
    @FXML public Button btnCancelFill;
    @FXML public Label lblSelectMode;
    @FXML public RadioButton rbSelectSearch;
    @FXML public RadioButton rbSelectObjects;
    @FXML public BorderPane bpMain;

    private static Logger log = LogManager.getLogger(FillTranscriptController.class);

    private String btnCloseText;
    private String btnCancelText;
    private ObjType objType;
    private ObjectsListPane objectsListPane;
    private SearchParamCollection searchParamCollection;
    private EventHandler<ActionEvent> btnCancelFillHandler;
    /**
     * System name of the attribute holding attachment file names; the same attribute's group
     * supplies the attachment records.
     */
    private final static String ATTFILE_SYSNAME = "ATTFILE";
    /**
     * System name of the attribute that receives the concatenated text.
     */
    private final static String TRANSCRIPT_SYSNAME = "FULLTEXT";
    /**
     * Extensions compared exactly, including the dot and case, against the output of
     * getFileAttributeExtension.
     */
    private final static List<String> textFileExtensions = Collections.singletonList(".txt");
    /**
     * Charset used by readFileLines to decode every attachment, whatever encoding the file was
     * written in.
     */
    private final static String textFileEncoding = "windows-1251";

    private Attribute currentUnitAttribute;
    /**
     * Maps each submitted fetch task to its 1-based position in transcriptFiles, which is the
     * number printed in error and completion messages. It is written only through
     * Platform.runLater.
     */
    private HashMap<Task<?>, Integer> currentLoadTasks;
    /**
     * Temporary files created during one run; deleteAllTempFiles empties this list after deleting
     * them.
     */
    private List<File> tempFiles;
    /**
     * Insertion-ordered map from an objId_serial_name key to the data needed to fetch one text
     * attachment; it is rebuilt by each createFileList call.
     */
    private HashMap<String, DownloadDataWithObjectInfo> transcriptFiles;

    private String creatingFileListLog;
    private String filesProcessedLog;
    private String creatingObjectListLog;
    private String creatingObjectListErrorLog;
    private String creatingObjectListSuccessLog;
    private String noObjectsFoundLog;
    private String numberOfObjectsLog;
    private String processingObjectErrorLog;
    private String creatingFileListSuccessLog;
    private String noTextFilesSuccessLog;
    private String processingObjectLog;
    private String fillTranscriptsCancelLog;
    private String filesNumLog;
    private String transcriptFileDownloadErrorLog;
    private String allTranscriptFilesSuccessLog;
    private String transcriptFileReadErrorLog;
    private String transcriptObjectErrorLog;
    private String zeroFileSizeErrorLog;
    private String errorInTasksOfDownloadAndFillLog;
    private String errorCreatingTempFileLog;
    private String transcriptFileCompletedLog;
    private String transcriptFileProcessingErrorLog;
    private String fileNumberIdentifierLog;
    private String fileProcessDescriptionLog;

    /**
     * Number of fetch tasks that may run in parallel; filling is kept to a single thread.
     */
    private final static int MAX_EXPORT_TASKS = 4;
    private ExecutorService loadTaskExecutorService;
    private ExecutorService fillTaskExecutorService;

    /**
     * Task of the current run. cancelAllProcesses checks it to decide whether there is anything to
     * stop.
     */
    private Task<Boolean> processFileList;
    private List<Long> transcriptAttributeIds;
    /**
     * Id of the FULLTEXT attribute; transcriptAttributeIds wraps it so object fetches load only
     * that attribute.
     */
    private long transcriptAttributeId;

    /**
     * Kept in a field because the width property holds it only through a WeakChangeListener;
     * without this strong reference the listener could be garbage-collected and the bar would stop
     * resizing.
     */
    private ChangeListener<Number> bpMainWidthChangeListener;

    @Override
    public void init(WindowData window, Command command, double height, double width, Object... params) {
        transcriptFiles = new LinkedHashMap<>();
        objectsListPane = (ObjectsListPane) CommandService.getInstance().getPane();
        objType = objectsListPane.getObjType();
        window.getStage().setResizable(false);
        setText();
        wpFillTranscript.setShowCancelButton(true);
        searchParamCollection = objectsListPane.getSearchParamCollection();
        currentUnitAttribute = objType.getAttributeBySystemName(ATTFILE_SYSNAME);
        pbProcessProgress.setProgress(0);
        // Keeps the progress bar 20 pixels narrower than the main pane; for example, a 400 pixel
        // pane gives a 380 pixel bar.
        bpMainWidthChangeListener = (observableValue, number, newPaneWidth) -> pbProcessProgress.setPrefWidth(newPaneWidth.doubleValue() - 20);
        bpMain.widthProperty().addListener(new WeakChangeListener<>(bpMainWidthChangeListener));
        transcriptAttributeId = objType.getAttributeBySystemName(TRANSCRIPT_SYSNAME).getId();
        transcriptAttributeIds = Collections.singletonList(transcriptAttributeId);
        // Starts in idle mode: radio buttons enabled and the cancel button acting as Close.
        unbindButtons();
    }

    public void processTranscript() {
        // Fresh executors are created for every run because both are shut down with shutdownNow
        // when a run ends, fails or is cancelled.
        loadTaskExecutorService = Executors.newFixedThreadPool(MAX_EXPORT_TASKS);
        fillTaskExecutorService = Executors.newSingleThreadExecutor();
        setRadioModeOn(false);
        progressCount.setText(String.format(filesProcessedLog, 0, 0));
        // Each of the three end states calls finish, so the buttons and radio buttons return to
        // idle mode however the run ends.
        processFileList = new Task<Boolean>() {
            private void finish() {unbindButtons();}
            @Override
            protected void failed() {
                super.failed();
                finish();
            }
            @Override
            protected void succeeded() {
                super.succeeded();
                finish();
            }
            @Override
            protected void cancelled() {
                super.cancelled();
                finish();
            }
            @Override
            protected Boolean call() throws Exception {
                // createFileList returns false when cancelled, when object selection throws, when
                // no objects are found or when reading their records fails. An empty file list
                // still returns true and is handled below.
                if (!createFileList(this)) return false;
                // The one-element arrays are mutable holders, since the success, failure and fill
                // lambdas cannot assign to captured local variables.
                final boolean[] errorInTranscriptLoad = new boolean[]{false};
                if (isCancelled()) return false;
                // Counts fills still outstanding. Only a successful save decrements it, so the
                // wait loop below ends either when it reaches zero or when the error flag is set.
                final int[] transcriptsToComplete = new int[]{0};
                tempFiles = new ArrayList<>();
                currentLoadTasks = new HashMap<>();
                // Position of the file whose fetch or fill failed; -1 means no failure has been
                // recorded yet.
                final Integer[] numFail = new Integer[]{-1};
                int textFileNum = transcriptFiles.size();
                printLog(filesNumLog + " " + textFileNum);
                transcriptsToComplete[0] = textFileNum;
                Platform.runLater(() -> progressCount.setText(String.format(filesProcessedLog, 0, textFileNum)));
                // With zero text files the run is reported as complete: the bar is filled, a
                // success message is printed and the task succeeds.
                if (textFileNum == 0) {
                    Platform.runLater(() -> pbProcessProgress.setProgress(1));
                    printLog(allTranscriptFilesSuccessLog);
                    return true;
                }
                int filesProcessedIndex = 0;
                if (isCancelled()) return false;
                // Objects whose first text file has already been saved. The first file of an
                // object overwrites FULLTEXT, and later files are appended to it.
                final HashSet<Long> startedObjectsIDs = new LinkedHashSet<>();
                for (DownloadDataWithObjectInfo downloadInfo : transcriptFiles.values()) {
                    if (isCancelled()) return false;
                    filesProcessedIndex++;
                    printLog(String.format(fileProcessDescriptionLog, filesProcessedIndex, downloadInfo.getFileName(), downloadInfo.getObjID(), downloadInfo.getSerialNum()));
                    if (isCancelled()) return false;
                    File tempTranscriptFile;
                    try {
                        // The attachment name is the temp file prefix and its extension the
                        // suffix; the file is recorded for deletion at the end of the run and also
                        // marked for deletion at JVM exit.
                        tempTranscriptFile = File.createTempFile(downloadInfo.getFileName(), downloadInfo.getExt());
                        tempFiles.add(tempTranscriptFile);
                        tempTranscriptFile.deleteOnExit();
                    } catch (IOException e) {
                        printLog(fileNumberIdentifierLog + " " + filesProcessedIndex + ":" + " " + errorCreatingTempFileLog);
                        return false;
                    }
                    try {
                        if (isCancelled()) return false;
                        // Fetch task that fills tempTranscriptFile with the attachment identified
                        // by object, attribute and serial number.
                        Task<String> task = new GetFileTask(downloadInfo.getObjID(), downloadInfo.getAttrID(), downloadInfo.getSerialNum(), tempTranscriptFile, downloadInfo.getExt(), false);
                        if (isCancelled()) return false;
                        // JavaFX runs this handler on the FX application thread. It does nothing
                        // once the run is cancelled or another file has already failed.
                        task.setOnSucceeded(event -> {
                            if (isCancelled()) return;
                            if (errorInTranscriptLoad[0]) return;
                            // The lookup succeeds because the put at the end of this loop body was
                            // queued on the FX thread before the task was submitted, so it runs
                            // before this handler.
                            int possibleNumOfTextOperationsFail = currentLoadTasks.get(task);
                            Platform.runLater(() -> {
                                currentLoadTasks.remove(task);
                            });
                            // A single fill thread handles one fetched file at a time, so reads,
                            // appends and saves for the same object never overlap. Files are
                            // appended in the order their fetches finish, not in list order.
                            fillTaskExecutorService.submit(() -> {
                            try {
                                if (isCancelled()) return;
                                Long currentObjId = downloadInfo.getObjID();
                                // Decided before the save; the object is added to
                                // startedObjectsIDs only after the save succeeds, so a failed
                                // first save does not turn the next file into an append.
                                boolean firstFileInObject = !startedObjectsIDs.contains(currentObjId);
                                String transcriptText = readFileLines(tempTranscriptFile);
                                // Fetches the object with only FULLTEXT loaded, giving the value
                                // that later files are appended to.
                                Obj currentObjectForTranscript = KaisaServer.getObject(currentObjId, null, transcriptAttributeIds);
                                if (isCancelled()) return;
                                if (firstFileInObject) {
                                    currentObjectForTranscript.setValue(transcriptAttributeId, transcriptText);
                                } else {
                                    // Appends after a blank line. For example, a stored "A\n" plus
                                    // a file read as "B\n" becomes "A\n\n\nB\n".
                                    currentObjectForTranscript.setValue(transcriptAttributeId, currentObjectForTranscript.getValue(transcriptAttributeId) + "\n" + "\n" + transcriptText);
                                }
                                Result transcriptSaveResult = KaisaServer.saveObject(currentObjectForTranscript);
                                // A failed save records this file's position, sets the error flag
                                // and returns without decrementing the counter. The wait loop then
                                // aborts the run.
                                if (!transcriptSaveResult.isSuccess()) {
                                    numFail[0] = possibleNumOfTextOperationsFail;
                                    printLogError(fileNumberIdentifierLog + " " + possibleNumOfTextOperationsFail + ":" + " " + transcriptObjectErrorLog);
                                    errorInTranscriptLoad[0] = true;
                                    return;
                                }
                                if (firstFileInObject) startedObjectsIDs.add(currentObjId);
                                // Computed before the decrement below. With 5 files, the first
                                // completed fill sees 5 remaining and shows 1 of 5 and a progress
                                // of 0.2; the next one sees 4 and shows 2 of 5.
                                int processMessageNum = textFileNum - transcriptsToComplete[0] + 1;
                                printLog(fileNumberIdentifierLog + " " + possibleNumOfTextOperationsFail + ":" + " " + transcriptFileCompletedLog);
                                Platform.runLater(() -> {
                                    progressCount.setText(String.format(filesProcessedLog, processMessageNum, textFileNum));
                                    pbProcessProgress.setProgress((double) processMessageNum / (double) textFileNum);
                                });
                                transcriptsToComplete[0]--;
                            } catch (IOException e) {
                                numFail[0] = possibleNumOfTextOperationsFail;
                                printLogError(fileNumberIdentifierLog + " " + possibleNumOfTextOperationsFail + ":" + " " + transcriptFileReadErrorLog);
                                errorInTranscriptLoad[0] = true;
                            } catch (Exception e) {
                                numFail[0] = possibleNumOfTextOperationsFail;
                                printLogError(fileNumberIdentifierLog + " " + possibleNumOfTextOperationsFail + ":" + " " + transcriptObjectErrorLog);
                                errorInTranscriptLoad[0] = true;
                            }
                            });
                        });
                        // Only the first failure is handled. It sets the flag, records the file
                        // position and, for a zero-size file, logs a dedicated message before
                        // rethrowing the task's exception wrapped in a RuntimeException.
                        task.setOnFailed(event -> {
                            if (errorInTranscriptLoad[0]) return;
                            errorInTranscriptLoad[0] = true;
                            numFail[0] = currentLoadTasks.get(task);
                            if (task.getException() instanceof ZeroFileSizeException) {
                                printLogError(fileNumberIdentifierLog + " " + currentLoadTasks.get(task) + ":" + " " + zeroFileSizeErrorLog);
                            }
                            throw new RuntimeException(task.getException());
                        });
                        // Copied into a final local because filesProcessedIndex changes on every
                        // pass and cannot be captured by the lambda.
                        final int taskIndex = filesProcessedIndex;
                        Platform.runLater(() -> currentLoadTasks.put(task, taskIndex));
                        loadTaskExecutorService.submit(task);
                    } catch (Exception e) {
                        printLogError(fileNumberIdentifierLog + " " + filesProcessedIndex + ":" + " " + transcriptFileDownloadErrorLog);
                        return false;
                    }
                    if (isCancelled()) return false;
                }
                // wait until every download task has filled its transcript or one of them has failed
                do {
                    // Polls every 100 ms. When the flag is set, it deletes the temporary files,
                    // stops both executors and logs the failing file position before returning
                    // false.
                    if (isCancelled()) return false;
                    if (errorInTranscriptLoad[0]) {
                        deleteAllTempFiles();
                        Platform.runLater(() -> currentLoadTasks.clear());
                        loadTaskExecutorService.shutdownNow();
                        fillTaskExecutorService.shutdownNow();
                        printLogError(fileNumberIdentifierLog + " " + numFail[0] + ":" + " " + transcriptFileProcessingErrorLog);
                        printLog(errorInTasksOfDownloadAndFillLog);
                        return false;
                    } else {
                        Loader.sleep(100L);
                    }
                } while (transcriptsToComplete[0] > 0);
                // Success path: every fill has saved. Temporary files are removed and the
                // executors stopped before the final message.
                deleteAllTempFiles();
                loadTaskExecutorService.shutdownNow();
                fillTaskExecutorService.shutdownNow();
                printLog(allTranscriptFilesSuccessLog);
                Platform.runLater(() -> currentLoadTasks.clear());
                return true;
            }
        };
        // Binding happens before the task starts, so the Fill button is disabled for exactly as
        // long as the task runs.
        bindButtons(processFileList);
        Loader.execute(processFileList);
    }

    /**
     * Resets the log, the progress bar and transcriptFiles, then walks the selected objects and
     * collects their .txt attachments. It returns true even when none are found.
     */
    private Boolean createFileList(Task task) throws IOException {
        if (task.isCancelled()) return false;
        Long fileAttributeId = currentUnitAttribute.getId();
        taProcessLog.clear();
        pbProcessProgress.setProgress(0);
        transcriptFiles.clear();
        printLog(creatingObjectListLog);
        List<Obj> selectedObjs;
        try {
            selectedObjs = selectObjects(task);
        } catch (Exception e) {
            printLog(creatingObjectListErrorLog);
            return false;
        }
        if (task.isCancelled()) return false;
        printLog(creatingObjectListSuccessLog);
        // A null list, which selectObjects returns on cancellation, is treated like an empty
        // selection.
        if (selectedObjs == null || selectedObjs.isEmpty()) {
            printLog(noObjectsFoundLog);
            return false;
        } else printLog(String.format(numberOfObjectsLog, selectedObjs.size()));
        printLog(creatingFileListLog);
        int objNum = 0;
        try {
            if (task.isCancelled()) return false;
            for (Obj selectedObject : selectedObjs) {
                objNum++;
                printLog(String.format(processingObjectLog, objNum, selectedObject.getId()));
                long objId = selectedObject.getId();
                if (task.isCancelled()) return false;
                ArrayList<GroupRecord> unitFileRecords = getGroupRecords(selectedObject, currentUnitAttribute);
                // Only records whose file name ends in exactly ".txt" are kept.
                unitFileRecords.stream().filter(record -> fileIsAText(record.getStringValue(fileAttributeId))).forEach(record -> {
                    String fileName = record.getStringValue(fileAttributeId);
                    Long serialNum = record.getSerialNum();
                    // Key made of object id, serial number and file name with spaces and slashes
                    // replaced. For example, object 12, serial 3 and "my notes.txt" give
                    // "12_3_my_notes.txt". putIfAbsent keeps the first entry if a key repeats.
                    String fileKeyName = String.valueOf(objId) + "_" + String.valueOf(serialNum) + "_" + replaceSpaces(fileName);
                    transcriptFiles.putIfAbsent(fileKeyName, new DownloadDataWithObjectInfo(objId, fileAttributeId, serialNum, 0L, 0L, fileName, getFileAttributeExtension(fileName)));
                });
            }
        } catch (Exception e) {
            printLog(processingObjectErrorLog);
            log.error(e.getMessage(), e);
            return false;
        }
        if (task.isCancelled()) return false;
        if (transcriptFiles.isEmpty()) {
            printLog(noTextFilesSuccessLog);
        } else printLog(creatingFileListSuccessLog);
        return true;
    }

    /**
     * In search mode it reruns the pane's current search for all matches, pages 1 to
     * Integer.MAX_VALUE. In selection mode it takes the table's selected rows. Each result is then
     * fetched again with only the file attribute loaded. If neither radio button is selected the
     * result is an empty list, and on cancellation it is null.
     */
    private List<Obj> selectObjects(Task task) throws Exception {
        List<Obj> tempObjs = new ArrayList<>();
        List<Obj> searchObjs = null;
        List<Long> currentAttribute = Collections.singletonList(currentUnitAttribute.getId());
        if (task.isCancelled()) return null;
        if (rbSelectSearch.isSelected()) {
            if (task.isCancelled()) return null;
            searchParamCollection = objectsListPane.getSearchParamCollection();
            searchObjs = KaisaServer.getObjectsList(objType, 1, Integer.MAX_VALUE, searchParamCollection, null, null, currentAttribute);
        } else if (rbSelectObjects.isSelected()) {
            if (task.isCancelled()) return null;
            searchObjs = objectsListPane.getTableView().getSelectionModel().getSelectedItems();
        }
        if (searchObjs != null) {
            for (Obj item : searchObjs) {
                if (task.isCancelled()) return null;
                tempObjs.add(KaisaServer.getObject(item.getId(), null, currentAttribute));
            }
        }
        return tempObjs;
    }

    /**
     * Takes the record count for the attribute's group, treating a null count as 0. A count of -1
     * with records already loaded on the object uses those records. Any other non-zero count
     * fetches the full list from the server through the block that contains the group. A count of
     * 0, or no such block, gives an empty list.
     */
    private ArrayList<GroupRecord> getGroupRecords(Obj obj, Attribute groupAttribute) throws Exception {
        long groupRecordItems = obj.getGroupRecordCount(groupAttribute.getGroup().getId()) != null ? obj.getGroupRecordCount(groupAttribute.getGroup().getId()) : 0;
        ArrayList<GroupRecord> groupRecords = new ArrayList<>();
        if (groupRecordItems == -1 && obj.getGroupRecords(groupAttribute.getGroup().getId()) != null) {
            groupRecords.addAll(obj.getGroupRecords(groupAttribute.getGroup().getId()).values());
        } else if (groupRecordItems != 0) {
            Block block = objType.getObjectBlockByGroupId(groupAttribute.getGroup().getId());
            if (block != null) {
                groupRecords = KaisaServer.getGroupRecordList(obj.getId(), obj.getObjTypeId(), block.getId(), groupAttribute.getGroup().getId(), 1, Integer.MAX_VALUE);
            }
        }
        return groupRecords;
    }

    /**
     * Returns the extension with a leading dot: "notes.txt" gives ".txt", "NOTES.TXT" gives ".TXT"
     * and a name with no extension gives ".".
     */
    private String getFileAttributeExtension(String attrvalue) {
        return "." +  FilenameUtils.getExtension(attrvalue);
    }

    private boolean fileIsAText(String fileNameValue) {
        return textFileExtensions.contains(getFileAttributeExtension(fileNameValue));
    }

    /**
     * The two modes can only be switched while no run is active.
     */
    private void setRadioModeOn(boolean modeOn) {
        rbSelectObjects.setDisable(!modeOn);
        rbSelectSearch.setDisable(!modeOn);
    }

    /**
     * Running mode: the button becomes Cancel, and a window close request also cancels. The close
     * handler does not consume the event, so the window still closes after cancelling.
     */
    private void bindButtons(Task<?> currentTask) {
        if (currentTask != null) btnFillTranscript.disableProperty().bind(currentTask.runningProperty());
        setRadioModeOn(false);
        btnCancelFill.setText(btnCancelText);
        btnCancelFillHandler = event -> cancelAllProcesses();
        // btnCancelFillHandler keeps the handler strongly referenced, because the button holds it
        // only through a WeakEventHandler.
        btnCancelFill.setOnAction(new WeakEventHandler<>(btnCancelFillHandler));
        EventHandler<WindowEvent> btnCancelFillWindowHandler = event -> cancelAllProcesses();
        btnCancelFill.getScene().getWindow().setOnCloseRequest(btnCancelFillWindowHandler);
    }

    /**
     * Idle mode, called from init and from the task's end callbacks on the FX thread. It releases
     * the Fill button binding, makes the button act as Close again and removes the close-request
     * handler.
     */
    private void unbindButtons() {
        setRadioModeOn(true);
        btnFillTranscript.disableProperty().unbind();
        btnCancelFill.setText(btnCloseText);
        btnCancelFillHandler = this::doClose;
        btnCancelFill.setOnAction(new WeakEventHandler<>(btnCancelFillHandler));
        btnCancelFill.getScene().getWindow().setOnCloseRequest(null);
    }

    /**
     * Stops the outer task, every running fetch task and both executors, but only while a run is
     * active. Temporary files are deleted in every case.
     */
    private void cancelAllProcesses() {
        if (processFileList != null && processFileList.isRunning()) {
            processFileList.cancel(true);
            if (currentLoadTasks != null && !currentLoadTasks.isEmpty()) {
                for (Task task : currentLoadTasks.keySet()) {
                    if (task != null && task.isRunning()) {
                        task.cancel(true);
                    }
                }
                currentLoadTasks.clear();
            }
            loadTaskExecutorService.shutdownNow();
            fillTaskExecutorService.shutdownNow();
            printLog(fillTranscriptsCancelLog);
        }
        deleteAllTempFiles();
    }

    /**
     * Adapter so close can be stored as an ActionEvent handler.
     */
    private void doClose(ActionEvent event) {close(event);}

    @Override
    public void close(ActionEvent event) {
        cancelAllProcesses();
        Node source = (Node) event.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    /**
     * Replaces spaces, forward slashes and backslashes with underscores; the pattern "\\\\" is the
     * regex for one backslash. For example, "a b/c" gives "a_b_c".
     */
    private String replaceSpaces(String str) {return str.replaceAll(" ", "_").replaceAll("/", "_").replaceAll("\\\\", "_");}

    /**
     * Safe to call from any thread: the text area is updated through Platform.runLater, and the
     * message also goes to the log at info level.
     */
    private void printLog(String message) {Platform.runLater(() -> taProcessLog.appendText(message + "\n")); log.info(message);}

    /**
     * Same as printLog, but the message is logged at error level.
     */
    private void printLogError(String message) {Platform.runLater(() -> taProcessLog.appendText(message + "\n")); log.error(message);}

    @Override
    public void showWait() {}
    @Override
    public void hideWait() {}

    @Override
    public void setText() {
        ResourceBundle rb = MessageUtil.getResourceBundle("fillTranscriptMessages");
        btnCancelText = rb.getString("btnCancel");
        btnCloseText = rb.getString("btnClose");
        btnFillTranscript.setText(rb.getString("btnFill"));
        rbSelectSearch.setText(rb.getString("rbSelectSearch"));
        rbSelectObjects.setText(rb.getString("rbSelectObjects"));
        lblSelectMode.setText(rb.getString("lblSelectMode"));
        fillTranscriptsCancelLog = rb.getString("fillTranscriptsCancelLog");
        creatingObjectListLog = rb.getString("creatingObjectListLog");
        creatingObjectListErrorLog = rb.getString("creatingObjectListErrorLog");
        creatingObjectListSuccessLog = rb.getString("creatingObjectListSuccessLog");
        noObjectsFoundLog = rb.getString("noObjectsFoundLog");
        numberOfObjectsLog = rb.getString("numberOfObjectsLog");
        creatingFileListLog = rb.getString("creatingFileListLog");
        processingObjectErrorLog = rb.getString("processingObjectErrorLog");
        creatingFileListSuccessLog = rb.getString("creatingFileListSuccessLog");
        noTextFilesSuccessLog = rb.getString("noTextFilesSuccessLog");
        processingObjectLog = rb.getString("processingObjectLog");
        filesNumLog = rb.getString("filesNumLog");
        transcriptFileDownloadErrorLog = rb.getString("transcriptFileDownloadErrorLog");
        allTranscriptFilesSuccessLog = rb.getString("allTranscriptFilesSuccessLog");
        transcriptFileReadErrorLog = rb.getString("transcriptFileReadErrorLog");
        transcriptObjectErrorLog = rb.getString("transcriptObjectErrorLog");
        zeroFileSizeErrorLog = rb.getString("zeroFileSizeErrorLog");
        errorInTasksOfDownloadAndFillLog = rb.getString("errorInTasksOfDownloadAndFillLog");
        errorCreatingTempFileLog = rb.getString("errorCreatingTempFileLog");
        filesProcessedLog = rb.getString("filesProcessedLog");
        transcriptFileCompletedLog = rb.getString("transcriptFileCompletedLog");
        transcriptFileProcessingErrorLog = rb.getString("transcriptFileProcessingErrorLog");
        fileNumberIdentifierLog = rb.getString("fileNumberIdentifierLog");
        fileProcessDescriptionLog = rb.getString("fileProcessDescriptionLog");
    }

    /**
     * A null list, meaning no run has started yet, is skipped; clearing the list keeps a later
     * call from deleting the same files again.
     */
    private void deleteAllTempFiles() {
        if (tempFiles != null) {
            tempFiles.forEach(File::delete);
            tempFiles.clear();
        }
    }

    /**
     * Decodes the file with textFileEncoding and appends "\n" after every line, so any line ending
     * becomes "\n". For example, lines "one" and "two" give "one\ntwo\n", and an empty file gives
     * "".
     */
    private String readFileLines(File readFile) throws IOException {
        String readTemp;
        StringBuilder sbReadStr = new StringBuilder();
        try (InputStreamReader input = new InputStreamReader(new FileInputStream(readFile), textFileEncoding);
             BufferedReader br = new BufferedReader(input)) {
            while ((readTemp = br.readLine()) != null) {
                sbReadStr.append(readTemp).append("\n");
            }
        }
        return sbReadStr.toString();
    }
}
