/*
 * Drives a dialog that pulls the text out of the PDF files attached to one object and stores it in
 * each file's text attribute. A first background task loads the object's group records and keeps
 * those whose file value ends in ".pdf". It also notes whether any of them already hold text, and
 * when it ends the FX thread asks whether to overwrite and then starts a second task. That second
 * task may blank the existing texts and save, then asks the server for each file's page count and
 * page text, joins the pages and saves the object once after the last file. Both tasks share the
 * record list and flags in this controller, and they report through the log area and progress bar
 * via Platform.runLater.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.processPDF;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.AbstractController;
import com.velmeria.kaisa.desktopClient.ui.controllers.AdvancePaneController;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProcessAttachedPDFController extends AbstractController implements AdvancePaneController {

    @FXML
    public WaitPane wpProcessAttachedPDF;
    @FXML
    public Button btnCancelProcess;
    @FXML
    public Button btnProcessAttached;
    @FXML
    public VBox vbProgressAndLog;
    @FXML
    public ProgressBar pbProcessProgress;
    @FXML
    public TextArea taProcessLog;
    @FXML
    public Label lblProcessAttachedPDFLabel;
    @FXML
    public CheckBox cbUsePdfUtil;

    private static Logger log = LogManager.getLogger(ProcessAttachedPDFController.class);

    /**
     * Second-phase task, built anew by each doProcessAttached call; it stays null until then, so
     * both cancel methods check for null before using it.
     */
    private Task<Void> taskGroupFilesProcessing;
    /**
     * First-phase task, rebuilt on every click of the process button; cancelCheckProcess and
     * cancelAllProcesseses check it for null and running.
     */
    private Task<Boolean> checkExistingElementTask;

    private Obj obj;
    private ObjType objType;
    private Attribute documAttribute;
    private Attribute textDocumAttribute;
    /**
     * Ids of the file attribute and the text attribute, resolved in init; the filter and the
     * record updates read record values by these keys.
     */
    private Long documAttributeId;
    private Long textDocumAttributeId;
    /**
     * Passed to every PDF server call; null when the file attribute reports storage id 0.
     */
    private Long storageId;
    /**
     * Marker that the page text from the server is split on; pages are rejoined with a blank line,
     * so the marker never reaches the stored text.
     */
    private final static String pageDelimiter = "___PDF_PAGE_END___";
    /**
     * Pages asked for per server call on long files. For 1500 pages the calls cover 1-600,
     * 601-1200 and 1201-1800, so the last range may pass the real page count.
     */
    private final static int pageInterval = 600;
    /**
     * Page count at or above which text is fetched in chunks; a 799-page file is fetched in one
     * call, an 800-page file in two.
     */
    private final static int longTomeLimit = 800;

    /**
     * Filled by the check task and then read by the processing task; it is cleared on each click
     * so stale records from a former run are not reused.
     */
    private List<GroupRecord> documRecords = new ArrayList<>();
    /**
     * Set by the check task when any PDF record already has non-empty text; it decides whether the
     * user is asked to confirm and whether old texts are blanked first.
     */
    private boolean textsAlreadyPresent = false;
    /**
     * Snapshot of the checkbox taken at the click, so toggling it mid-run has no effect; it is
     * sent to the server as 1 or 0.
     */
    private boolean useUtil = false;

    private String documentName;
    private String confirmDeleteTitleMessage;
    private String confirmDeleteTextMessage;
    private String deletingTextsLog;
    private String deletingCurrentTextSuccessLog;
    private String errorDeletingTextsLog;
    private String cancelDeletingLog;
    private String gettingNumberOfPagesLog;
    private String gettingNumberOfPagesErrorLog;
    private String processingPDFLog;
    private String processingPDFSuccessLog;
    private String processingPDFTextLog;
    private String savingPDFLog;
    private String savingPDFSuccessLog;
    private String errorPDFLog;
    private String processingSuccessfullyCompleteLog;
    private String cancelProcessingLog;
    private String cancellingLog;
    private String filteringAttachedFilesLog;
    private String filteringAttachedFilesEndLog;
    private String errorFilteringAttachedFilesLog;
    private String noAttachedFilesToProcessLog;

    private String cancelButtonText;
    private String closeButtonText;

    /**
     * Finds the DOCUMENTS type and its TEXTDOCUM attribute, then the DOCUM attribute in the same
     * group, so file and text live in the same group records. If a lookup returns null, the
     * attributes and ids after it stay null.
     */
    @Override
    public void init(WindowData window, Command command, double height, double width, Object... params) {
        window.getStage().setResizable(false);
        // Closing the window cancels any running task rather than leaving it working in the
        // background.
        window.getStage().setOnCloseRequest((WindowEvent event) -> {
            try {
                cancelAllProcesseses();
            } catch (InterruptedException e) {
                log.info(e.getMessage(), e);
            }
        });
        objType = KaisaServer.getObjectTypeBySystemName("DOCUMENTS");
        if (objType != null) {
            textDocumAttribute = objType.getAttributeBySystemName("TEXTDOCUM");
            if (textDocumAttribute != null) {
                textDocumAttributeId = textDocumAttribute.getId();
                if (textDocumAttribute.getGroup() != null) {
                    documAttribute = objType.getAttributeBySystemNameAndGroup("DOCUM", textDocumAttribute.getGroup().getId());
                }
            }
        }
        obj = command.getObj();
        if (documAttribute != null) {
            documAttributeId = documAttribute.getId();
            // A storage id of 0 is turned into null for the server calls.
            storageId = (documAttribute.getIdStorage() != 0) ? documAttribute.getIdStorage() : null;
        }
        documentName = obj.getName();
        // A name that StringUtils.isEmpty rejects becomes "", so the label built in setText gets
        // an empty second line.
        if (StringUtils.isEmpty(documentName)) {
            documentName = "";
        }
        // Runs last because the label text includes documentName.
        setText();
    }

    /**
     * Handler for the process button on the FX thread: resets shared state, takes the checkbox
     * value and starts the check task, whose end decides whether phase two runs.
     */
    public void processAttachedFiles(ActionEvent actionEvent) {
        vbProgressAndLog.setVisible(true);
        btnCancelProcess.setText(cancelButtonText);
        // Makes the process button the default one while work is pending.
        switchDefaultButton(false);
        documRecords.clear();
        textsAlreadyPresent = false;
        useUtil = cbUsePdfUtil.isSelected();

        checkExistingElementTask = new WaitPaneTask<Boolean>(wpProcessAttachedPDF) {
            // Set when the check task must not lead to processing: on cancel, on error, or when no
            // PDF records are found.
            boolean orderToStop = false;

            // Called from succeeded, failed and cancelled, which JavaFX runs on the FX thread, so
            // showing the dialog and touching controls here is allowed.
            void finish() {
                if (orderToStop) {
                    cbUsePdfUtil.setDisable(false);
                    btnCancelProcess.setText(closeButtonText);
                    return;
                }
                if (textsAlreadyPresent) {
                    // Only a return value of 1 goes on; any other answer restores the controls and
                    // leaves the stored texts as they are.
                    if (Dialogs.showConfirmation(confirmDeleteTitleMessage, confirmDeleteTextMessage) != 1) {
                        cbUsePdfUtil.setDisable(false);
                        btnCancelProcess.setText(closeButtonText);
                        return;
                    }
                }
                doProcessAttached();
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                finish();
            }

            @Override
            protected void failed() {
                super.failed();
                finish();
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                orderToStop = true;
                finish();
            }

            @Override
            protected Boolean call() throws Exception {
                // call() runs off the FX thread, so control changes are queued; the wait pane's
                // cancel button is wired here to cancel this task.
                Platform.runLater(() -> {
                    cbUsePdfUtil.setDisable(true);
                    taProcessLog.clear();
                    getWaitPane().getBtnReqCancel().setOnAction(event -> {
                        try {
                            cancelCheckProcess();
                        } catch (InterruptedException e) {
                            log.info(e.getMessage(), e);
                        }
                    });
                });
                try {
                    // Cancellation is checked between steps; the thrown InterruptedException is
                    // caught below and ends the task with orderToStop set.
                    if (isCancelled()) {
                        throw new InterruptedException();
                    }
                    documRecords = getGroupRecords(obj, documAttribute);
                    if (isCancelled()) {
                        throw new InterruptedException();
                    }
                    printLog(filteringAttachedFilesLog);
                    // Keeps only records whose file value ends with ".pdf", matched by case, so
                    // "scan.PDF" is dropped; records with no file value are dropped too.
                    documRecords = documRecords.stream().filter(record -> {
                        if (record.getAttributeValues().get(documAttributeId) != null) {
                            return record.getAttributeValues().get(documAttributeId).getString().endsWith(".pdf");
                        }
                        return false;
                    }).collect(Collectors.toList());
                    printLog(String.format(filteringAttachedFilesEndLog, documRecords.size()));
                    // With no PDFs, orderToStop makes finish restore the controls without starting
                    // phase two.
                    if (documRecords.size() == 0) {
                        printLog(noAttachedFilesToProcessLog);
                        orderToStop = true;
                        return null;
                    }
                    if (isCancelled()) {
                        throw new InterruptedException();
                    }
                    // Stops at the first record whose text is non-empty; one is enough to need
                    // confirmation.
                    for (GroupRecord groupRecord : documRecords) {
                        if (groupRecord.getAttributeValues().get(textDocumAttributeId) != null
                                && StringUtils.isNotEmpty(groupRecord.getAttributeValues().get(textDocumAttributeId).getString())) {
                            textsAlreadyPresent = true;
                            break;
                        }
                    }
                    return null;
                } catch (InterruptedException e) {
                    orderToStop = true;
                    log.info("Exiting PDF processing gracefully");
                    return null;
                } catch (Exception e) {
                    orderToStop = true;
                    e.printStackTrace();
                    printLogError(errorFilteringAttachedFilesLog);
                    setProcessPDFEnabled();
                    log.error(e.getMessage(), e);
                    return null;
                }
            }

        };
        Loader.execute(checkExistingElementTask);
    }

    /**
     * Builds and runs the processing task. It relies on documRecords, textsAlreadyPresent and
     * useUtil as left by the check task.
     */
    private void doProcessAttached() {
        taskGroupFilesProcessing = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                Platform.runLater(() -> btnProcessAttached.setDisable(true));
                printLog(processingSuccessfullyCompleteLog);
                // Reached only after the user confirmed. Every record's text is set to "" and the
                // object is saved once before any new text is fetched.
                if (textsAlreadyPresent) {
                    try {
                        printLog(deletingTextsLog);
                        if (isCancelled()) {
                            throw new InterruptedException();
                        }
                        for (GroupRecord documRecord : documRecords) {
                            if (isCancelled()) {
                                throw new InterruptedException();
                            }
                            if (documRecord.getAttributeValues() != null) {
                                documRecord.getAttributeValues().put(textDocumAttributeId, new AttributeValue(""));
                            }
                        }
                        Result result = KaisaServer.saveObject(obj);
                        // A non-blank error message in the Result counts as failure; the thrown
                        // Exception is caught below, logs errorDeletingTextsLog and ends without
                        // extraction.
                        if (result.getErrorMessage() != null && !result.getErrorMessage().trim().isEmpty()) {
                            throw new Exception();
                        }
                        printLog(deletingCurrentTextSuccessLog);
                    } catch (InterruptedException e) {
                        printLog(cancelDeletingLog);
                        log.info("Exiting PDF processing gracefully");
                        return null;
                    } catch (Exception e) {
                        printLogError(errorDeletingTextsLog);
                        log.error(e.getMessage(), e);
                        return null;
                    }
                }
                try {
                    final int usingUtil = (useUtil) ? 1 : 0; // convert boolean to int -> 1(true) / 0(false)
                    if (isCancelled()) {
                        throw new InterruptedException();
                    }
                    int numOfValidRecords = documRecords.size();
                    int currentRecordNum = 0;
                    for (GroupRecord documRecord : documRecords) {
                        currentRecordNum++;
                        // The serial number tells the server which attached file in the group to
                        // read.
                        Long currentSerial = documRecord.getSerialNum();
                        if (isCancelled()) {
                            throw new InterruptedException();
                        }
                        printLog(String.format(processingPDFLog, currentRecordNum, documRecord.getAttributeValues().get(documAttributeId).getString()));
                        int maxPageNum;
                        try {
                            if (isCancelled()) {
                                throw new InterruptedException();
                            }
                            // If the page count can't be fetched the whole task ends; text already
                            // set on earlier records is not saved, as the save comes after the
                            // loop.
                            maxPageNum = KaisaServer.getPDFPageCount(obj.getId(), documAttributeId, currentSerial, storageId);
                            printLog(String.format(gettingNumberOfPagesLog, maxPageNum));
                        } catch (InterruptedException e) {
                            printLog(cancelProcessingLog);
                            log.info("Exiting PDF processing gracefully");
                            return null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            printLogError(gettingNumberOfPagesErrorLog);
                            setProcessPDFEnabled();
                            log.error(e.getMessage(), e);
                            return null;
                        }

                        printLog(String.format(processingPDFTextLog, currentRecordNum));
                        List<String> tomePagesFull;
                        // Long files are fetched in ranges of pageInterval pages and the parts are
                        // joined before splitting, so the page markers from each part stay in
                        // order.
                        if (maxPageNum >= longTomeLimit) {
                            StringBuilder textOfTomeFull = new StringBuilder();
                            for (int i = 1; i <= maxPageNum; i += pageInterval) {
                                String partText = KaisaServer.getPDFTomeText(obj.getId(), documAttributeId, currentSerial, storageId, i, (i - 1) + pageInterval, 1, usingUtil);
                                textOfTomeFull.append(partText);
                            }
                            tomePagesFull = Arrays.asList(textOfTomeFull.toString().split(pageDelimiter));
                        } else {
                            tomePagesFull = Arrays.asList(KaisaServer.getPDFTomeText(obj.getId(), documAttributeId, currentSerial, storageId, 1, maxPageNum, 1, usingUtil).split(pageDelimiter));
                        }
                        // Pages are joined with a blank line: "A___PDF_PAGE_END___B" becomes
                        // "A\n\nB". Trailing empty pieces are dropped by split.
                        String finalText = tomePagesFull.stream().collect(Collectors.joining("\n\n"));
                        documRecord.getAttributeValues().put(textDocumAttributeId, new AttributeValue(finalText));
                        printLog(String.format(processingPDFSuccessLog, currentRecordNum));
                        // Fraction of files done, e.g. the 3rd of 4 gives 0.75; the list is
                        // non-empty here, since phase one stops on an empty one.
                        final double progress = (double) currentRecordNum / numOfValidRecords;
                        Platform.runLater(() -> pbProcessProgress.setProgress(progress));
                    }
                    printLog(savingPDFLog);
                    // One save for all records; the texts set in the loop reach the server only
                    // here, so a cancel before this point saves none of them.
                    Result result = KaisaServer.saveObject(obj);
                    if (result.getErrorMessage() != null && !result.getErrorMessage().trim().isEmpty()) {
                        throw new Exception();
                    }
                    printLog(savingPDFSuccessLog);
                } catch (InterruptedException e) {
                    printLog(cancelProcessingLog);
                    log.info("Exiting PDF processing gracefully");
                    return null;
                } catch (Exception e) {
                    printLogError(errorPDFLog);
                    // Error path re-enables with processComplete true, so the cancel button reads
                    // "OK" and becomes the default.
                    setProcessPDFEnabled(true);
                    log.error(e.getMessage(), e);
                    return null;
                }
                // On success the controls return, the cancel button reads "OK" and becomes the
                // default button.
                setProcessPDFEnabled(true);
                return null;
            }

        };
        Loader.execute(taskGroupFilesProcessing);
    }

    /**
     * Reads the count of records the object reports for the attribute's group, with null taken as
     * 0. At -1 with a loaded record map it uses the loaded records; at 0 it returns an empty list.
     * Any other count, including -1 with no map, fetches rows 1 to Integer.MAX_VALUE from the
     * server through the group's block, or yields an empty list if there is no block.
     */
    private ArrayList<GroupRecord> getGroupRecords(Obj obj, Attribute groupAttribute) throws Exception {
        long groupRecordItems = obj.getGroupRecordCount(groupAttribute.getGroup().getId()) != null ? obj.getGroupRecordCount(groupAttribute.getGroup().getId()) : 0L;
        ArrayList<GroupRecord> groupRecords = new ArrayList<>();
        if (groupRecordItems == -1 && obj.getGroupRecords(groupAttribute.getGroup().getId()) != null) {
            groupRecords.addAll(obj.getGroupRecords(groupAttribute.getGroup().getId()).values());
        } else if (groupRecordItems == 0) {
        } else {
            Block block = objType.getObjectBlockByGroupId(groupAttribute.getGroup().getId());
            if (block != null) {
                groupRecords = KaisaServer.getGroupRecordList(obj.getId(), obj.getObjTypeId(), block.getId(), groupAttribute.getGroup().getId(), 1, Integer.MAX_VALUE);
            }
        }
        return groupRecords;
    }

    /**
     * Can be called from any thread: the text area append is queued on the FX thread, and the
     * message also goes to the logger.
     */
    private void printLog(String message) {
        Platform.runLater(() -> taProcessLog.appendText(message + "\n"));
        log.info(message);
    }

    private void printLogError(String message) {
        Platform.runLater(() -> taProcessLog.appendText(message + "\n"));
        log.error(message);
    }

    @Override
    public void showWait() {

    }

    @Override
    public void hideWait() {

    }

    /**
     * Loads all button labels and log templates from the bundle; the cancel button starts as
     * Close. Several templates are filled later with String.format, so their placeholders must
     * match those calls.
     */
    @Override
    public void setText() {
        ResourceBundle resourceBundle = MessageUtil.getResourceBundle("processAttachedPDFMessages");
        cancelButtonText = resourceBundle.getString("btnCancelProcess");
        closeButtonText = resourceBundle.getString("btnClose");
        btnCancelProcess.setText(closeButtonText);
        btnProcessAttached.setText(resourceBundle.getString("btnProcessAttached"));
        lblProcessAttachedPDFLabel.setText(resourceBundle.getString("lblProcessAttachedPDFLabel") + "\n" + documentName);
        cbUsePdfUtil.setText(resourceBundle.getString("usePDFUtilText"));
        cbUsePdfUtil.setTooltip(ButtonUtil.getTooltip(resourceBundle.getString("usePDFUtilToolTipText")));
        confirmDeleteTitleMessage = resourceBundle.getString("confirmDeleteTitle");
        confirmDeleteTextMessage = resourceBundle.getString("confirmDeleteText");
        deletingTextsLog = resourceBundle.getString("deletingTextsLog");
        deletingCurrentTextSuccessLog = resourceBundle.getString("deletingCurrentTextSuccessLog");
        errorDeletingTextsLog = resourceBundle.getString("errorDeletingTextsLog");
        cancelDeletingLog = resourceBundle.getString("cancelDeletingLog");
        gettingNumberOfPagesLog = resourceBundle.getString("gettingNumberOfPagesLog");
        gettingNumberOfPagesErrorLog = resourceBundle.getString("gettingNumberOfPagesErrorLog");
        processingPDFLog = resourceBundle.getString("processingPDFLog");
        processingPDFSuccessLog = resourceBundle.getString("processingPDFSuccessLog");
        processingPDFTextLog = resourceBundle.getString("processingPDFTextLog");
        savingPDFLog = resourceBundle.getString("savingPDFLog");
        savingPDFSuccessLog = resourceBundle.getString("savingPDFSuccessLog");
        errorPDFLog = resourceBundle.getString("errorPDFLog");
        processingSuccessfullyCompleteLog = resourceBundle.getString("processingSuccessfullyCompleteLog");
        cancelProcessingLog = resourceBundle.getString("cancelProcessingLog");
        cancellingLog = resourceBundle.getString("cancellingLog");
        filteringAttachedFilesLog = resourceBundle.getString("filteringAttachedFilesLog");
        filteringAttachedFilesEndLog = resourceBundle.getString("filteringAttachedFilesEndLog");
        errorFilteringAttachedFilesLog = resourceBundle.getString("errorFilteringAttachedFilesLog");
        noAttachedFilesToProcessLog = resourceBundle.getString("noAttachedFilesToProcessLog");

    }

    /**
     * Wired to the wait pane's cancel button; cancel(true) also interrupts the worker thread, and
     * the task's checks turn that into a graceful exit.
     */
    private void cancelCheckProcess() throws InterruptedException {
        if (checkExistingElementTask != null && checkExistingElementTask.isRunning()) {
            checkExistingElementTask.cancel(true);
        }
    }

    /**
     * Stops a running processing task, logs it and re-enables the controls; the dialog is closed
     * whether or not a task was running.
     */
    public void cancelProcess() throws InterruptedException {
        if (taskGroupFilesProcessing != null && taskGroupFilesProcessing.isRunning()) {
            printLog(cancellingLog);
            Thread.sleep(50);
            taskGroupFilesProcessing.cancel(true);
            setProcessPDFEnabled();
        }
        closeDialog();
    }

    /**
     * Cancels whichever tasks are running and logs the cancelling message once even when both were
     * running.
     */
    private void cancelAllProcesseses() throws InterruptedException {
        Boolean logPrinted = false;
        if (checkExistingElementTask != null && checkExistingElementTask.isRunning()) {
            checkExistingElementTask.cancel(true);
            printLog(cancellingLog);
            logPrinted = true;
        }
        if (taskGroupFilesProcessing != null && taskGroupFilesProcessing.isRunning()) {
            taskGroupFilesProcessing.cancel(true);
            if (!logPrinted) printLog(cancellingLog);
        }
    }

    /**
     * Queues the re-enabling on the FX thread. With true the cancel button reads "OK" and is the
     * default; with false it reads the close text and the process button is the default.
     */
    private void setProcessPDFEnabled(boolean processComplete) {
        Platform.runLater(() -> {
            btnProcessAttached.setDisable(false);
            cbUsePdfUtil.setDisable(false);
            switchDefaultButton(processComplete);
        });
        if (processComplete) {
            Platform.runLater(() -> btnCancelProcess.setText("OK"));
        } else {
            Platform.runLater(() -> btnCancelProcess.setText(closeButtonText));
        }
    }

    private void setProcessPDFEnabled() {
        setProcessPDFEnabled(false);
    }

    /**
     * Exactly one of the two buttons is the default; callers use the FX thread.
     */
    private void switchDefaultButton(boolean processComplete) {
        btnProcessAttached.setDefaultButton(!processComplete);
        btnCancelProcess.setDefaultButton(processComplete);
    }

    /**
     * Closes the window that holds the cancel button's scene.
     */
    private void closeDialog() {
        Stage stage = (Stage) btnCancelProcess.getScene().getWindow();
        stage.close();
    }
}
