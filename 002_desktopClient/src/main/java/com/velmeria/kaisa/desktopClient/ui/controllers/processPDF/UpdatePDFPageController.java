/*
 * Shows a dialog that pulls the text of every scanned page from the PDF attached to an object,
 * writes it into that object's related page objects, and then has the server save the whole PDF's
 * text. init reads the object's type, picks the attribute that holds the PDF and the one that
 * holds its title, and looks up the attribute ids of the PAGES type. It then loads the localized
 * strings and, if the application setting asks for it, checks whether the file has been through
 * OCR. processPDF starts a background Task that walks the object's relations, fetches and saves
 * text page by page, and moves the progress bar forward. Button captions and default-button roles
 * switch between process, cancel, close and OK as the task starts, finishes, fails or is
 * cancelled. Log lines go both to the dialog's text area, posted onto the FX thread, and to log4j.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.processPDF;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.AbstractController;
import com.velmeria.kaisa.desktopClient.ui.controllers.AdvancePaneController;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RelationHeader;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdatePDFPageController extends AbstractController implements AdvancePaneController {

    @FXML
    public WaitPane wpProcessPDF;

    @FXML
    public Button btnCancelProcess;

    @FXML
    public Button btnProcessPDF;

    @FXML
    public VBox vbProgressAndLog;

    @FXML
    public ProgressBar pbProcessProgress;

    @FXML
    public TextArea taProcessLog;

    @FXML
    public Label lblTomeNameLabel;

    private static Logger log = LogManager.getLogger(UpdatePDFPageController.class);

    /**
     * The running or most recent background job; null until processPDF first runs, and replaced on
     * each run. cancelProcess and cancelAllProcesseses only act on it while it is running.
     */
    private Task<Boolean> updatePageTask;
    private Obj obj;
    private ObjType objType;
    private String  tomeName;
    private String fileName;
    private Long objId;

    private ObjType pageType;
    private Long pageTypeId;
    private Long attributeId;
    /**
     * Passed unchanged as the serial to every server call about the PDF; nothing in this class
     * changes it.
     */
    private Long serial = 1l;
    /**
     * Stays null when the PDF attribute's storage id is 0 (see init).
     */
    private Long storageId;

    private Long pageNumbScanAttributeId;
    private Long pageTextAttributeId;
    private Long pageFullTextAttributeId;

    /**
     * Set inside the task from the relation header that points at PAGES objects.
     */
    private Long tomePageRelationId = 0L;
    /**
     * Replaced by the task for each matching relation header; the progress lambda on the FX thread
     * reads its size.
     */
    private List<Obj> pageObjects = new ArrayList();

    /**
     * Filled by setText from the updatePDFPageMessages bundle; init calls setText before any
     * processing can start, so the format strings are non-null when the task uses them.
     */
    private String confirmDeleteTitleMessage;
    private String confirmDeleteTextMessage;
    private String deletingPagesLog;
    private String deletingCurrentScanSuccessLog;
    private String deletingContentsLog;
    private String deletingContentsSuccessLog;
    private String errorDeletingPagesLog;
    private String errorDeletingContentsLog;
    private String cancelDeletingLog;
    private String gettingNumberOfPagesLog;
    private String gettingNumberOfPagesErrorLog;
    private String processingContentsLog;
    private String processingContentsSuccessLog;
    private String savingContentsLog;
    private String savingContentsSuccessLog;
    private String savingNoContentsSuccessLog;
    private String errorContentsLog;
    private String processingPageLog;
    private String processingPageSuccessLog;
    private String savingPageLog;
    private String savingPageSuccessLog;
    private String pageInfoMessage;
    private String errorPageLog;
    private String processingSuccessfullyCompleteLog;
    private String cancelProcessingLog;
    private String savingFullPDFTextLog;
    private String savedFullPDFTextLog;
    private String errorSavingFullPDFTextLog;
    private String cancellingLog;

    /**
     * Cancel button caption while a task runs versus when idle; processPDF and
     * setProcessPDFEnabled swap between them.
     */
    private String cancelButtonText;
    private String closeButtonText;

    private String objTypeName = "";
    /**
     * processTheOCRFile comes from the application property in init; isOcrProcessed is only
     * queried when that property is true, and the task asks the server for OCR text only when both
     * flags are true.
     */
    private boolean
            processTheOCRFile = false,      // Настройка из свойств приложения
            isOcrProcessed = false;         // Есть ли завершенный процесс распознавания объекта

    @Override
    public void init(WindowData window, Command command, double height, double width, Object... params) {

        // Dialog size is fixed.
        window.getStage().setResizable(false);

        // Closing the window cancels a running task and interrupts its thread; the
        // InterruptedException that cancelAllProcesseses declares is only logged here.
        window.getStage().setOnCloseRequest((WindowEvent event) -> {
            try {
                cancelAllProcesseses();
            } catch (InterruptedException e) {
                log.info(e.getMessage(), e);
            }
        });

        obj = command.getObj();

        try {
            // If the type lookup throws, a warning is posted to the FX thread and objType becomes
            // null, which sends control into the fallback below.
            objType = KaisaServer.getObjType(obj.getObjTypeId());
        } catch (Exception e) {

            Platform.runLater(() -> Dialogs.showWarning(
                    MessageUtil.getMessage("errorMessages","title"),
                    MessageUtil.getMessage("updatePDFPageMessages","gettingObjTypeErrorLog")));
            log.error(e.getMessage(), e);
            objType = null;

        }

        if (objType == null) {

            // The fallback type is looked up as TOME, and objTypeName stays "" in that case. The
            // NUMBJOURNAL test below then fails, while the ARTICLESJOURNAL test still reads the
            // fallback type's own system name.
            objType = KaisaServer.getObjectTypeBySystemName("TOME"); // Workaround

        } else {

            objTypeName = objType.getSystemName();
        }

        Attribute attribute = null;

        if (objType != null) {

            // Journal types keep their PDF in CONTENT; every other type keeps it in TOMPDF.
            if (objTypeName.equalsIgnoreCase("NUMBJOURNAL")|| objType.getSystemName().equalsIgnoreCase("ARTICLESJOURNAL")) {

                attribute = objType.getAttributeBySystemName("CONTENT");

            } else {

                attribute = objType.getAttributeBySystemName("TOMPDF");

            }
        }

        objId = obj.getId();

        if (attribute != null) {

            attributeId = attribute.getId();
            // A storage id of 0 becomes null rather than being passed on to the server as 0.
            storageId = attribute.getIdStorage().longValue() != 0L ? attribute.getIdStorage() : null;

        }

        // Chooses the title source per type: NEMEFULL for NUMBJOURNAL, TITLEINFO for
        // ARTICLESJOURNAL, otherwise NAMETOM, or DESCR when the type has no NAMETOM. The file name
        // is always read from the same attribute that holds the PDF.
        if (objTypeName.equalsIgnoreCase("NUMBJOURNAL")) {

            tomeName = obj.getStringValue(objType.getAttributeBySystemName("NEMEFULL").getId());
            fileName = obj.getStringValue(objType.getAttributeBySystemName("CONTENT").getId());

        } else if (objType.getSystemName().equalsIgnoreCase("ARTICLESJOURNAL")) {

            tomeName = obj.getStringValue(objType.getAttributeBySystemName("TITLEINFO").getId());
            fileName = obj.getStringValue(objType.getAttributeBySystemName("CONTENT").getId());

        } else {

            if (objType.getAttributeBySystemName("NAMETOM") == null) {

                tomeName = obj.getStringValue(objType.getAttributeBySystemName("DESCR").getId());

            } else {

                tomeName = obj.getStringValue(objType.getAttributeBySystemName("NAMETOM").getId());

            }

            fileName = obj.getStringValue(objType.getAttributeBySystemName("TOMPDF").getId());

        }

        // Получим информацию о объекте вида PAGES
        pageType = KaisaServer.getObjectTypeBySystemName("PAGES");
        // Ids of the PAGES attributes the task uses: NUMBSCAN holds the page number, TEXTPAGE gets
        // the mode-0 text and FULLTEXT the mode-1 text.
        pageTypeId = pageType.getId();
        pageNumbScanAttributeId = pageType.getAttributeBySystemName("NUMBSCAN").getId();
        pageTextAttributeId = pageType.getAttributeBySystemName("TEXTPAGE").getId();
        pageFullTextAttributeId = pageType.getAttributeBySystemName("FULLTEXT").getId();

        // Only the value "true", in any letter case, turns this on; a missing property defaults to
        // "false".
        processTheOCRFile = SettingsUtil.getApplicationProperty("processTheOCRFile", "false").equalsIgnoreCase("true") ? true : false;

        // Must run after tomeName and fileName are set, because the label text is built from them.
        setText();

        // When OCR processing is enabled but the file has no finished OCR run, the user is warned
        // but can still start processing; the task then asks for text without OCR.
        if (processTheOCRFile) {

            // Проверим, распознан ли файл
            isOcrProcessed = getIsOcrProcessed();

            if (!isOcrProcessed) {

                Platform.runLater(() -> Dialogs.showWarning(
                        MessageUtil.getMessage("updatePDFPageMessages", "warningTitle"),
                        MessageUtil.getMessage("updatePDFPageMessages", "notOcrProcessedLog")));

            }
        }
    }

    /**
     * Called from the process button on the FX thread. It resets the progress bar, turns the close
     * button into a cancel button, builds the task and hands it to Loader.execute; the task's
     * callbacks restore the buttons afterwards.
     */
    public void processPDF() throws Exception {
        // Обнуляем полоску прогресса и выводим информационное сообщение
        pbProcessProgress.setProgress(0);
        printLog(pageInfoMessage);

        // Перезаписываем текст кнопки закрытия на "отмена"
        btnCancelProcess.setText(cancelButtonText);

        // While running, the process button keeps the default role and the cancel button does not.
        switchDefaultButton(false);

        updatePageTask = new Task<Boolean>() {

            // success true leaves the cancel button captioned OK and makes it the default button;
            // false restores the close caption.
            private void finish(boolean success) {
                UpdatePDFPageController.this.setProcessPDFEnabled(success);
            }

            // JavaFX calls succeeded, cancelled and failed on the FX thread once call ends; call's
            // null result is ignored.
            @Override
            protected void succeeded() {
                super.succeeded();
                finish(true);
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                finish(false);
            }

            @Override
            protected void failed() {
                super.failed();
                // String.valueOf keeps a null exception message from throwing, so the log shows
                // the text "null" instead.
                printLogError(String.valueOf(getException().getMessage()));
                finish(false);
            }

            @Override
            protected Boolean call() throws Exception {

                // Fetches every relation header of the object, with no filters, before the
                // cancellable loop starts.
                List<RelationHeader> tomeRelationHeaders = KaisaServer.getRelationHeaderList(objId, null,null);

                try {

                    for (RelationHeader header : tomeRelationHeaders) {

                        if (isCancelled()) throw new InterruptedException();

                        // Only headers that point at the PAGES type and have at least one linked
                        // object are processed. Each matching header gets its own page loop and
                        // its own save of the full text.
                        if (Objects.equals(header.getObjectTypeId(), pageTypeId)) {

                            if (header.getCount() > 0) {

                                tomePageRelationId = header.getRelationId();
                                /* Получим все страницы объекта по связи tomePageRelationId */
                                pageObjects = KaisaServer.getRelationObjectsList(objId, tomePageRelationId, 1, Integer.MAX_VALUE, Collections.singletonList(pageNumbScanAttributeId), null);

                                // Counts only the pages whose text was non-empty and is reset for
                                // each header; it is a double so the progress division gives a
                                // fraction. Example: 3 pages with text out of 4 leaves the bar at
                                // 0.75, so empty pages can leave it below 1 when the task ends.
                                double i = 0;
                                boolean callOcr = processTheOCRFile && isOcrProcessed ? true: false;
                                /*  Проходимся по всем страницам объекта */
                                for (Obj page : pageObjects) {

                                    if (isCancelled()) throw new InterruptedException();

                                    // NUMBSCAN must hold an integer; a missing or non-numeric
                                    // value throws here, fails the task and reports the message
                                    // through failed().
                                    Integer pageNum = Integer.parseInt(page.getStringValue(pageNumbScanAttributeId));

                                    printLog( String.format(processingPageLog,pageNum));

                                    // Each page is fetched twice: mode 0 goes to TEXTPAGE and mode
                                    // 1 to FULLTEXT.
                                    String textPage =  KaisaServer.getPDFPageText(objId, attributeId, serial, storageId, pageNum, 0,callOcr);
                                    String textPageFull = KaisaServer.getPDFPageText(objId, attributeId, serial, storageId, pageNum, 1,callOcr);

                                    printLog( String.format(processingPageSuccessLog,pageNum));

                                    printLog( String.format(savingPageLog,pageNum));

                                    // Checked again after the two server calls so that a cancel
                                    // stops the task before it saves anything more.
                                    if (isCancelled()) throw new InterruptedException();

                                    // A page whose mode-0 text is empty is skipped without saving,
                                    // even if its mode-1 text is not empty.
                                    if (StringUtils.isNotEmpty(textPage)) {
                                        i++;

                                        // Only the mode-0 text is trimmed; the full text is stored
                                        // as returned.
                                        textPage = textPage.trim();
                                        // Создаем копию объекта страницы
                                        Obj objPageTemp = new Obj(page.getId(),-1L,page.getLanguageId(),page.getObjTypeId(),true);
                                        // Вставляем текст в соответствующие атрибуты
                                        objPageTemp.setValue(pageTextAttributeId,textPage);
                                        // The object saved is a new Obj carrying only the page's
                                        // id, language and type plus these two values, not the
                                        // loaded page object.
                                        objPageTemp.setValue(pageFullTextAttributeId,textPageFull);
                                        // Сохраняем объект
                                        Result result = KaisaServer.saveObject(objPageTemp);

                                        // Обновляем progress bar
                                        double finalI = i;
                                        // The counter is copied into finalI because the lambda
                                        // needs an effectively final value. The bar moves before
                                        // the save result is checked.
                                        Platform.runLater(() -> pbProcessProgress.setProgress(finalI / pageObjects.size()));

                                        // A non-blank error message aborts the whole task; pages
                                        // saved before this point stay saved.
                                        if (result.getErrorMessage() != null && !result.getErrorMessage().trim().isEmpty()) {

                                            throw new Exception(result.getErrorMessage());

                                        } else {

                                            printLog( String.format(savingPageSuccessLog,pageNum));

                                        }
                                    }
                                }

                                // Сохранение полного текста ПДФ
                                printLog( savingFullPDFTextLog);
                                // Runs after every page of the header, using the global
                                // KaisaData.language.
                                Result result = KaisaServer.saveFullPDFText(objId, KaisaData.language);

                                if (result.getErrorMessage() != null && !result.getErrorMessage().trim().isEmpty()) {

                                    throw new Exception(result.getErrorMessage());
                                } else {
                                    printLog( savedFullPDFTextLog);
                                }
                            }
                        }

                        // Also checked between headers, so a cancel takes effect before the next
                        // relation is processed.
                        if (isCancelled()) throw new InterruptedException();
                    }

                    return null;

                } catch (InterruptedException e) {
                    // Reached only after isCancelled() was seen as true. By then cancel() has
                    // already moved the task to the cancelled state, so cancelled(), not
                    // succeeded(), restores the buttons.
                    log.info("Exiting PDF processing gracefully");
                }

                return null;
            }
        };

        Loader.execute(updatePageTask);

        // Disabled only after the task has been submitted; finish() in the task's callbacks
        // enables it again.
        btnProcessPDF.setDisable(true);
    }

    /**
     * Bound to the cancel/close button. A running task is logged, then the thread sleeps for 100
     * ms, then the task is cancelled with interruption and the buttons are reset. The dialog is
     * closed in every case, whether or not a task was running.
     */
    public void cancelProcess() throws InterruptedException {

        if(updatePageTask !=null && updatePageTask.isRunning()) {

            printLog(cancellingLog);

            Thread.sleep(100);
            updatePageTask.cancel(true);
            setProcessPDFEnabled();
        }

        closeDialog();

    }

    /**
     * Runs on window close. It cancels and logs but leaves the buttons alone, because the window
     * is going away anyway.
     */
    private void cancelAllProcesseses() throws InterruptedException {

        Boolean mustBeCancelled = false;

        if(updatePageTask !=null && updatePageTask.isRunning()) {

            updatePageTask.cancel(true);
            printLog(cancellingLog);

        }
    }

    private void closeDialog() {

        // The stage is reached through the button's scene, so the button must already be attached
        // to the shown window.
        Stage stage = (Stage) btnCancelProcess.getScene().getWindow();
        stage.close();

    }

    @Override
    public void setText() {

        ResourceBundle resourceBundle = MessageUtil.getResourceBundle("updatePDFPageMessages");

        cancelButtonText = resourceBundle.getString("btnCancelProcess");
        closeButtonText = resourceBundle.getString("btnClose");
        btnCancelProcess.setText(closeButtonText);
        btnProcessPDF.setText(resourceBundle.getString("btnProcessPDF"));

        String loadingDataLabelBeginning = resourceBundle.getString("forLoadingTomeData");

        if (objType != null && objType.getSystemName() != null && objType.getSystemName().equalsIgnoreCase("NUMBJOURNAL")) {
             loadingDataLabelBeginning = resourceBundle.getString("forLoadingNumbJournalData");
        }

        if (objType != null && objType.getSystemName() != null && objType.getSystemName().equalsIgnoreCase("ARTICLESJOURNAL")) {
            loadingDataLabelBeginning = resourceBundle.getString("forLoadingArticleJournalData");
        }

        if (objType != null && objType.getSystemName() != null && objType.getSystemName().equalsIgnoreCase("TOME") && objType.getAttributeBySystemName("AUTHORMARK") != null ) {
            loadingDataLabelBeginning = resourceBundle.getString("forLoadingNiiPhTomeData");
        }

        lblTomeNameLabel.setText(loadingDataLabelBeginning + tomeName + ".\n" + resourceBundle.getString("PDFAvailableForProcessing") + fileName + ".");

        confirmDeleteTitleMessage = resourceBundle.getString("confirmDeleteTitle");
        confirmDeleteTextMessage = resourceBundle.getString("confirmDeleteText");
        deletingPagesLog = resourceBundle.getString("deletingPagesLog");
        deletingCurrentScanSuccessLog = resourceBundle.getString("deletingCurrentScanSuccessLog");
        deletingContentsLog = resourceBundle.getString("deletingContentsLog");
        deletingContentsSuccessLog = resourceBundle.getString("deletingContentsSuccessLog");
        errorDeletingPagesLog = resourceBundle.getString("errorDeletingPagesLog");
        errorDeletingContentsLog = resourceBundle.getString("errorDeletingContentsLog");
        cancelDeletingLog = resourceBundle.getString("cancelDeletingLog");
        gettingNumberOfPagesLog = resourceBundle.getString("gettingNumberOfPagesLog");
        gettingNumberOfPagesErrorLog = resourceBundle.getString("gettingNumberOfPagesErrorLog");
        processingContentsLog = resourceBundle.getString("processingContentsLog");
        processingContentsSuccessLog = resourceBundle.getString("processingContentsSuccessLog");
        savingContentsLog = resourceBundle.getString("savingContentsLog");
        savingContentsSuccessLog = resourceBundle.getString("savingContentsSuccessLog");
        savingNoContentsSuccessLog = resourceBundle.getString("savingNoContentsSuccessLog");
        errorContentsLog = resourceBundle.getString("errorContentsLog");

        processingPageLog = resourceBundle.getString("processingPageLog");
        processingPageSuccessLog = resourceBundle.getString("processingPageSuccessLog");
        savingPageLog = resourceBundle.getString("savingPageLog");
        savingPageSuccessLog = resourceBundle.getString("savingPageSuccessLog");
        errorPageLog = resourceBundle.getString("errorPageLog");
        pageInfoMessage = resourceBundle.getString("pageInfoMessage");

        processingSuccessfullyCompleteLog = resourceBundle.getString("processingSuccessfullyCompleteLog");
        cancelProcessingLog = resourceBundle.getString("cancelProcessingLog");
        cancellingLog = resourceBundle.getString("cancellingLog");

        savingFullPDFTextLog = resourceBundle.getString("savingFullPDFTextLog");
        savedFullPDFTextLog = resourceBundle.getString("savedFullPDFTextLog");
        errorSavingFullPDFTextLog = resourceBundle.getString("errorSavingFullPDFTextLog");
    }

    private void printLog(String message) {

        // The text-area update is queued on the FX thread, which lets the background task call
        // this, while the log4j entry is written at once on the calling thread.
        Platform.runLater(() ->  taProcessLog.appendText(message+"\n"));
        log.info(message);

    }

    private void printLogError(String message) {

        Platform.runLater(() ->  taProcessLog.appendText(message+"\n"));
        log.error(message);

    }

    @Override
    public void showWait() {
    }

    @Override
    public void hideWait() {
    }

    /**
     * Re-enables the process button right away and queues the caption change on the FX thread: OK
     * after success, the close caption otherwise.
     */
    private void setProcessPDFEnabled(boolean processComplete) {

        btnProcessPDF.setDisable(false);

        switchDefaultButton(processComplete);

        if (processComplete) {

            Platform.runLater(() -> btnCancelProcess.setText("OK"));

        } else {

            Platform.runLater(() -> btnCancelProcess.setText(closeButtonText));

        }
    }

    /**
     * Used after a cancel, which always counts as not complete.
     */
    private void setProcessPDFEnabled() {

        setProcessPDFEnabled(false);

    }

    /**
     * Exactly one of the two buttons is the default at any time: the process button while work is
     * pending, the cancel/OK button once processing has completed.
     */
    private void switchDefaultButton(boolean processComplete) {

        btnProcessPDF.setDefaultButton(!processComplete);
        btnCancelProcess.setDefaultButton(processComplete);

    }

    /**
     * Any server error is written to the dialog log and treated as "not processed", which makes
     * init show the not-OCR-processed warning.
     */
    private boolean getIsOcrProcessed() {

        try {

            return KaisaServer.isOCRProcessed(objId, attributeId, serial);

        } catch (Exception e) {

            printLogError("Ошибка получения информации о существовании распознанного файла: "+e.getMessage());
            return false;

        }
    }
}
