/*
 * Drives the window that turns the PDF attached to an object (a volume, journal issue or journal
 * article) into Contents and Pages objects on the server. init resolves the object's type, the
 * attribute holding the PDF, the display name and file name, and caches the attribute ids of the
 * Contents and Pages types. processPDF starts a background check task that records which pages and
 * contents are already linked to the object, along with their relation ids. It asks for
 * confirmation if any exist and then calls processBook. processBook runs a second task: it deletes
 * the old items, reads the page count, saves the PDF bookmarks as contents (TOME only), saves one
 * page per scan and finally asks the server to save the full text. Both tasks share this
 * controller's fields and test for cancellation between steps, and the cancel button and window
 * close request cancel them.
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
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.PDFProcessUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RelationHeader;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.process.pdf.ContentPoint;
import com.velmeria.kaisa.model.process.pdf.Contents;
import com.velmeria.kaisa.model.process.pdf.Page;
import com.velmeria.kaisa.util.ObjUtil;
import com.velmeria.kaisa.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Контроллер для обработки тома.
 */
public class ProcessPDFController extends AbstractController implements AdvancePaneController {

    /**
     * Подпанель ожидания.
     */
    @FXML
    public WaitPane wpProcessPDF;
    /**
     * Кнопка закрытия окна обработки.
     */
    @FXML
    public Button btnCancelProcess;
    /**
     * Кнопка, запускающая процесс обработки.
     */
    @FXML
    public Button btnProcessPDF;
    /**
     * Контейнер для прогресс-бара и лога обработки.
     */
    @FXML
    public VBox vbProgressAndLog;
    /**
     * Прогресс-бар обработки файла PDF.
     */
    @FXML
    public ProgressBar pbProcessProgress;
    /**
     * Поле лога обработки.
     */
    @FXML
    public TextArea taProcessLog;
    /**
     * Метка названия тома.
     */
    @FXML
    public Label lblTomeNameLabel;

    /**
     * Логгер.
     */
    private static Logger log = LogManager.getLogger(ProcessPDFController.class);
    /**
     * Объект Task для фоновой обработки тома.
     */
    private Task<Void> taskBookProcessing;
    /**
     * Объект Task для проверки наличия связанных с томом страниц и пунктов содержания.
     */
    private Task<Boolean> checkExistingElementTask;
    /**
     * Переданный в контроллер объект.
     */
    private Obj obj;
    /**
     * Тип передданного в контроллер объекта.
     */
    private ObjType objType;
    /**
     * Имя тома для обработки.
     */
    private String tomeName;
    /**
     * Имя файла на обработку.
     */
    private String fileName;
    /**
     * Идентификатор тома.
     */
    private Long objId;
    /**
     * Тип объекта Содержание.
     */
    private ObjType contentsType;
    /**
     * Тип объекта Страница.
     */
    private ObjType pageType;
    /**
     * Идентификатор типа Содержание.
     */
    private Long contentsTypeId;
    /**
     * Идентификатор типа Страница.
     */
    private Long pageTypeId;
    /**
     * Идентификатор атрибута с файлом PDF.
     */
    private Long attributeId;
    /**
     * Серийный номер PDF-файла.
     */
    private Long serial = 1L;
    /**
     * Идентификатор хранилища PDF-файла.
     */
    private Long storageId;
    /**
     * Номера отсканенных страниц, не имеющие нумерации.
     */
    private List<Integer> scansWithoutNumeration = new ArrayList<>();
    /**
     * Список пропущенных при оцифровке страниц.
     */
    private List<Integer> missedPages = new ArrayList<>();
    /**
     * Собрание сочинений, к которому относится том.
     */
    private Dictionary collectedWorks;
    /**
     * Идентификатор атрибута Содержание.NAME.
     */
    private Long contentsNameAttributeId;
    /**
     * Идентификатор атрибута Содержание.STARTPAGE.
     */
    private Long contentsStartPageAttributeId;
    /**
     * Идентификатор атрибута Содержание.ENDPAGE.
     */
    private Long contentsEndPageAttributeId;
    /**
     * Идентификатор атрибута Содержание.STARTNUMBSCAN.
     */
    private Long contentsStartNumbScanAttributeId;
    /**
     * Идентификатор атрибута Содержание.ENDNUMBSCAN.
     */
    private Long contentsEndNumbScanAttributeId;
    /**
     * Идентификатор атрибута Содержание.TOM.
     */
    private Long contentsTomAttributeId;
    /**
     * Идентификатор атрибута Содержание.COLLECTEDWORKS.
     */
    private Long contentsCollectedWorksAttributeId;
    /**
     * Идентификатор атрибута Содержание.COMPOSITION.
     */
    private Long contentsCompositionAttributeId;

    /**
     * Идентификатор атрибута Страница.TOM.
     */
    private Long pageTomAttributeId;
    /**
     * Идентификатор атрибута Страница.NUMBPAGE.
     */
    private Long pagePageAttributeId;
    /**
     * Идентификатор атрибута Страница.NUMBSCAN.
     */
    private Long pageNumbScanAttributeId;
    /**
     * Идентификатор атрибута Страница.CONTENT.
     */
    private Long pageContentsAttributeId;
    /**
     * Идентификатор атрибута Страница.TEXTPAGE.
     */
    private Long pageTextAttributeId;
    /**
     * Идентификатор атрибута Страница.FULLTEXT.
     */
    private Long pageFullTextAttributeId;

    /**
     * Атрибут (свойство) объекта PAGES, свойство CONTENT.
     */
    private Attribute pageContentsAttribute;

    /**
     * Идентификатор связи "Том"-"Оглавление".
     */
    private Long tomeContentRelationId = 0L;
    /**
     * Идентификатор связи "Оглавление"-"Оглавление".
     */
    private Long contentContentRelationId = 0L;
    /**
     * Идентификатор связи "Том"-"Страница".
     */
    private Long tomePageRelationId = 0L;

    /**
     * Индикатор наличия объектов содержания, связанных с Томом.
     */
    private boolean contentTomeChildrenPresent;
    /**
     * Индикатор наличия страниц, связанных с Томом.
     */
    private boolean pageTomeChildrenPresent;

    /**
     * Пункты содержания верхнего уровня, связанные с томом.
     */
    private List<Obj> rootContentObjects = new ArrayList<>();
    /**
     * Страницы, связанные с объектом Том.
     */
    private List<Obj> pageObjects = new ArrayList<>();

    /**
     * Заголовочный текст для окна подтверждения удаления страниц и содержания тома при его обработке.
     */
    private String confirmDeleteTitleMessage;
    /**
     * Текст подтверждения удаления страниц и содержания тома при его обработке.
     */
    private String confirmDeleteTextMessage;
    /**
     * Текст в логе обработки "ЗАПУЩЕНО УДАЛЕНИЕ СТРАНИЦ...".
     */
    private String deletingPagesLog;
    /**
     * Текст в логе обработки об успешном удалении текущего сканирования.
     */
    private String deletingCurrentScanSuccessLog;
    /**
     * Текст в логе обработки "ЗАПУЩЕНО УДАЛЕНИЕ СОДЕРЖАНИЯ...".
     */
    private String deletingContentsLog;
    /**
     * Текст в логе обработки об успешном удалении содержания.
     */
    private String deletingContentsSuccessLog;
    /**
     * Текст в логе обработки об ошибке удаления страниц.
     */
    private String errorDeletingPagesLog;
    /**
     * Текст в логе обработки об ошибке удаления содержания.
     */
    private String errorDeletingContentsLog;
    /**
     * Текст в логе обработки об отмене удаления.
     */
    private String cancelDeletingLog;
    /**
     * Текст в логе обработки "ПОЛУЧЕНИЕ ЧИСЛА СТРАНИЦ...".
     */
    private String gettingNumberOfPagesLog;
    /**
     * Текст в логе обработки об ошибке получения числа страниц.
     */
    private String gettingNumberOfPagesErrorLog;
    /**
     * Текст в логе обработки "ОБРАБОТКА СОДЕРЖАНИЯ...".
     */
    private String processingContentsLog;
    /**
     * Текст в логе обработки об успешной обработке содержания.
     */
    private String processingContentsSuccessLog;
    /**
     * Текст в логе обработки "СОХРАНЕНИЕ СОДЕРЖАНИЯ...".
     */
    private String savingContentsLog;
    /**
     * Текст в логе обработки об успешном завершении сохранения содержания.
     */
    private String savingContentsSuccessLog;
    /**
     * Текст в логе обработки об успешном завершении сохранения отсутствующего содержания.
     */
    private String savingNoContentsSuccessLog;
    /**
     * Текст в логе обработки об ошибке обработки содержания.
     */
    private String errorContentsLog;
    /**
     * Текст в логе обработки об отсутствии обработки содержаний для данного типа объекта.
     */
    private String contentsNotProcessedForThisObjectTypeLog;
    /**
     * Текст в логе обработки "ОБРАБОТКА СТРАНИЦЫ № ...".
     */
    private String processingPageLog;
    /**
     * Текст в логе обработки об успешной обработке страницы № ....
     */
    private String processingPageSuccessLog;
    /**
     * Текст в логе обработки "СОХРАНЕНИЕ СТРАНИЦЫ № ...".
     */
    private String savingPageLog;
    /**
     * Текст в логе обработки об успешном завершении сохранения страницы № ....
     */
    private String savingPageSuccessLog;
    /**
     * Текст в логе обработки об ошибке обработки страницы № ....
     */
    private String errorPageLog;
    /**
     * Текст в логе обработки об успешном окончании обработки PDF файла.
     */
    private String processingSuccessfullyCompleteLog;
    /**
     * Текст в логе обработки об отмене обработки PDF файла.
     */
    private String cancelProcessingLog;
    /**
     * Текст в логе обработки об отмене всех процессов.
     */
    private String cancellingLog;
    /**
     * Текст на кнопке "Отменить" в случае, если процесс обработки еще идет.
     */
    private String cancelButtonText;
    /**
     * Текст на кнопке "Отменить" в случае, если процесс обработки уже закончился или не стартовал.
     */
    private String closeButtonText;
    
    /**
     * Системное имя типа обрабатываемого объекта. По умолчанию - пустая строка.
     */
    private String objTypeName = "";
    
    /**
     * Показывает, надо ли обрабатывать файл с расширением .ocr. Получается из настроек программы.
     */
    private boolean processTheOCRFile = false;
    /**
     * Определяет, существует ли распознанный файл с расширением .ocr. Получается при помощи метода сервера.
     */
    private boolean isOcrProcessed = false;
    
    /* Тексты логов сохранения полного текста PDF */
    private String savingFullPDFTextLog;
    private String savedFullPDFTextLog;
    private String errorSavingFullPDFTextLog;

    /**
     * Sets up the controller's state in a fixed order. The object's type comes first, then the PDF
     * attribute, the names, the Contents and Pages attribute ids, the unnumbered-scan and
     * missed-page lists and the OCR setting. setText runs last because the label needs tomeName
     * and fileName. If the type lookup fails, the TOME type is used but objTypeName stays empty,
     * so processBook then skips bookmark processing and savePage adds no content links.
     */
    @Override
    public void init(WindowData window, Command command, double height, double width, Object... params) {
        // The window has a fixed size.
        window.getStage().setResizable(false);
        //При закрытии окна отменяются все запущенные процессы
        window.getStage().setOnCloseRequest((event) -> {
            try {
                cancelAllProcesseses();
            } catch (InterruptedException e) {
                log.info(e.getMessage(), e);
            }
        });
        obj = command.getObj();
        //Попытка получения типа переданного объекта
        try {
            // Any failure of the lookup shows a warning later on the FX thread and leaves objType
            // null, so the fallback below applies.
            objType = KaisaServer.getObjType(obj.getObjTypeId());
        } catch (Exception e) {
            Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("processPDFMessages", "gettingObjTypeErrorLog")));
            log.error(e.getMessage(), e);
            objType = null;
        }
        // The fallback fetches the TOME type by system name, and objTypeName is deliberately left
        // at its empty default in that case.
        if (objType == null) {
            objType = KaisaServer.getObjectTypeBySystemName("TOME");
        }
        else {
            objTypeName = objType.getSystemName();
        }
        Attribute attribute = null;
        if (objType != null) {
            // Journal issues and journal articles keep their PDF in the CONTENT attribute, and
            // every other type keeps it in TOMPDF. The attribute id is passed to every server call
            // that reads the PDF.
            if (!objTypeName.equalsIgnoreCase("NUMBJOURNAL")
                &&
                !objType.getSystemName().equalsIgnoreCase("ARTICLESJOURNAL")) {
                attribute = objType.getAttributeBySystemName("TOMPDF");
            }
            else {
                attribute = objType.getAttributeBySystemName("CONTENT");
            }
        }
        objId = obj.getId();
        if (attribute != null) {
            attributeId = attribute.getId();
            // A storage id of 0 is turned into null before it is passed to the server calls.
            storageId = ((attribute.getIdStorage() != 0) ? attribute.getIdStorage() : null);
        }
        // The display name comes from NEMEFULL for an issue and TITLEINFO for an article. Other
        // types use NAMETOM, or DESCR when the type has no NAMETOM attribute. The file name is
        // read from the same attribute that holds the PDF.
        if (objType.getSystemName().equalsIgnoreCase("NUMBJOURNAL")) {
            tomeName = obj.getStringValue(objType.getAttributeBySystemName("NEMEFULL").getId());
            fileName = obj.getStringValue(objType.getAttributeBySystemName("CONTENT").getId());
        } else if (objType.getSystemName().equalsIgnoreCase("ARTICLESJOURNAL")){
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
        // The Contents and Pages types are looked up by system name. Their attribute ids are
        // cached here so that saveContentPoint and savePage can fill new objects without further
        // lookups.
        contentsType = KaisaServer.getObjectTypeBySystemName("CONTENT");
        pageType = KaisaServer.getObjectTypeBySystemName("PAGES");
        contentsTypeId = contentsType.getId();
        pageTypeId = pageType.getId();
        contentsNameAttributeId = contentsType.getAttributeBySystemName("NAME").getId();
        // The start and end page and scan attributes are looked up with a null group, unlike NAME
        // and TOM.
        contentsStartPageAttributeId = contentsType.getAttributeBySystemNameAndGroup("STARTPAGE", null).getId();
        contentsEndPageAttributeId = contentsType.getAttributeBySystemNameAndGroup("ENDPAGE", null).getId();
        contentsStartNumbScanAttributeId = contentsType.getAttributeBySystemNameAndGroup("STARTNUMBSCAN", null).getId();
        contentsEndNumbScanAttributeId = contentsType.getAttributeBySystemNameAndGroup("ENDNUMBSCAN", null).getId();
        contentsTomAttributeId = contentsType.getAttributeBySystemName("TOM").getId();
        // COLLECTEDWORKS is optional on the Contents type. While its id stays null, neither the
        // collected works value below nor the matching field in saveContentPoint is filled.
        if (contentsType.getAttributeBySystemName("COLLECTEDWORKS") != null) {
            contentsCollectedWorksAttributeId = contentsType.getAttributeBySystemName("COLLECTEDWORKS").getId();
        }
        contentsCompositionAttributeId = contentsType.getAttributeBySystemName("COMPOSITION").getId();
        pageTomAttributeId = pageType.getAttributeBySystemName("TOM").getId();
        // The attribute that links a page to its parent object depends on that parent's type:
        // JOURNAL for an issue, ARTICLEJOURNAL for an article and TOM otherwise. This final value
        // is the one savePage uses.
        if (objTypeName.equalsIgnoreCase("NUMBJOURNAL")) {
            pageTomAttributeId = pageType.getAttributeBySystemName("JOURNAL").getId();
        }
        else if (objType != null && objType.getSystemName().equalsIgnoreCase("ARTICLESJOURNAL")) {
            pageTomAttributeId = pageType.getAttributeBySystemName("ARTICLEJOURNAL").getId();
        }
        else {
            pageTomAttributeId = pageType.getAttributeBySystemName("TOM").getId();
        }
        pagePageAttributeId = pageType.getAttributeBySystemName("NUMBPAGE").getId();
        pageNumbScanAttributeId = pageType.getAttributeBySystemName("NUMBSCAN").getId();
        pageTextAttributeId = pageType.getAttributeBySystemName("TEXTPAGE").getId();
        pageFullTextAttributeId = pageType.getAttributeBySystemName("FULLTEXT").getId();
        // The whole attribute is kept, not just its id, because savePage needs its group id when
        // it adds content links.
        pageContentsAttribute = pageType.getAttributeBySystemName("CONTENT");
        pageContentsAttributeId = pageContentsAttribute.getId();
        if (contentsCollectedWorksAttributeId != null) {
            // The collected works value is read from the object's COMPLETE attribute only when the
            // Contents type can store it.
            collectedWorks = (Dictionary) obj.getValue(objType.getAttributeBySystemName("COMPLETE").getId());
        }
        // SCANS and MISSEDPAGES are optional on the object's type. When present, their strings are
        // parsed by PDFProcessUtil into the integer lists that createPageNumbersFromScanNumbers
        // uses.
        if (objType.getAttributeBySystemName("SCANS") != null) {
            String tempScansString = obj.getStringValue(objType.getAttributeBySystemName("SCANS").getId());
            PDFProcessUtil.parsePagesAttribute(tempScansString, scansWithoutNumeration);
        }
        if (objType.getAttributeBySystemName("MISSEDPAGES") != null) {
            String tempMissedPagesString = obj.getStringValue(objType.getAttributeBySystemName("MISSEDPAGES").getId());
            PDFProcessUtil.parsePagesAttribute(tempMissedPagesString, missedPages);
        }
        // The setting is enabled only when its value equals "true", ignoring case. A missing
        // setting defaults to "false".
        processTheOCRFile = SettingsUtil.getApplicationProperty("processTheOCRFile", "false").equalsIgnoreCase("true");
        setText();
        
        //Если запрошена обработка файла .ocr, а распознанного файла нет - выведем предупреждение
        if (processTheOCRFile) {
            // The server check runs only when OCR processing is requested. getIsOcrProcessed
            // returns false on any error, so a failed check also shows the warning.
            isOcrProcessed = getIsOcrProcessed();
            
            if (!isOcrProcessed) {
                Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("updatePDFPageMessages", "warningTitle"),
                                MessageUtil.getMessage("updatePDFPageMessages", "notOcrProcessedLog")));
            }
        }
    }
    
    /** 
     * Обработчик кнопки "Запустить обработку".
     * @throws Exception
     */
    public void processPDF() throws Exception {
        // Reveals the progress and log area and relabels the close button as cancel.
        // switchDefaultButton(false) keeps the process button as the default button.
        vbProgressAndLog.setVisible(true);
        btnCancelProcess.setText(cancelButtonText);
        switchDefaultButton(false);
        // The flags and lists from a previous run are reset. Otherwise a second run in the same
        // window would delete objects that the earlier run already removed.
        contentTomeChildrenPresent = false;
        pageTomeChildrenPresent = false;
        rootContentObjects = new ArrayList<>();
        pageObjects = new ArrayList<>();
        // The task's Boolean result is never used, because call returns null. The check results
        // reach processBook only through the controller's fields.
        checkExistingElementTask = new WaitPaneTask<Boolean>(wpProcessPDF) {
            
            // The flag is set on failure, cancellation or an interrupted loop. finish then only
            // restores the close text and skips processing.
            boolean orderToStop = false;
            
            // JavaFX calls succeeded, failed and cancelled on the FX thread, which is why finish
            // can open a dialog here. When old items exist, processing starts only if the
            // confirmation returns 1. Any other answer leaves everything in place and only
            // relabels the button.
            void finish(){
                if (orderToStop){
                    btnCancelProcess.setText(closeButtonText);
                    return;
                }
                if ((contentTomeChildrenPresent) || (pageTomeChildrenPresent)) {
                    if (Dialogs.showConfirmation(confirmDeleteTitleMessage, confirmDeleteTextMessage) == 1) {
                        processBook();
                        return;
                    }
                } else {
                    processBook();
                    return;
                }
                btnCancelProcess.setText(closeButtonText);
            }
            
            @Override
            protected void succeeded(){
                super.succeeded();
                finish();
            }
            
            @Override
            protected void failed(){
                super.failed();
                orderToStop = true;
                finish();
            }
            
            @Override
            protected void cancelled(){
                super.cancelled();
                orderToStop = true;
                finish();
            }
            
            @Override
            protected Boolean call() throws Exception {
                // While the check runs, the wait pane's cancel button cancels only this check
                // task, not the book task.
                getWaitPane().getBtnReqCancel().setOnAction((event) -> {
                    try {
                        cancelCheckProcess();
                    } catch (InterruptedException e) {
                        log.info(e.getMessage(), e);
                    }
                });
                // Requests the relation headers of the object for every related type (null
                // filters). Only headers whose count is above zero are treated as existing links.
                List<RelationHeader> tomeRelationHeaders = KaisaServer.getRelationHeaderList(objId, null, null);
                try {
                for (RelationHeader header : tomeRelationHeaders) {
                    if (isCancelled()){
                        throw new InterruptedException();
                    }
                    if (Objects.equals(header.getObjectTypeId(), contentsTypeId)
                        && (header.getCount() > 0)) {
                        contentTomeChildrenPresent = true;
                        tomeContentRelationId = header.getRelationId();
                        // Loads all top-level content items in one request: the first page with
                        // Integer.MAX_VALUE as the page size. processBook later deletes these
                        // items and their nested items.
                        rootContentObjects = KaisaServer.getRelationObjectsList(
                                objId, tomeContentRelationId, 1, Integer.MAX_VALUE,
                                new ArrayList<Long>(), null);
                        // Looks for a Contents-to-Contents relation under each top-level item. If
                        // several items report one, the last id found wins. queueContents uses
                        // that single id for the whole tree.
                        for (Obj rootContent : rootContentObjects) {
                            List<RelationHeader> contentRelationHeaders =
                                    KaisaServer.getRelationHeaderList(rootContent.getId(), null, null);
                            for (RelationHeader rootContentHeader : contentRelationHeaders) {
                                if (Objects.equals(rootContentHeader.getObjectTypeId(), contentsTypeId)
                                    && (rootContentHeader.getCount() > 0)) {
                                    contentContentRelationId = rootContentHeader.getRelationId();
                                }
                            }
                        }
                    } else if (Objects.equals(header.getObjectTypeId(), pageTypeId)
                            && (header.getCount() > 0)) {
                        // Page objects are loaded in one request in the same way, and processBook
                        // deletes them first.
                        pageTomeChildrenPresent = true;
                        tomePageRelationId = header.getRelationId();
                        pageObjects = KaisaServer.getRelationObjectsList(
                                objId, tomePageRelationId, 1, Integer.MAX_VALUE,
                                new ArrayList<Long>(), null);
                    }
                    if (isCancelled()){
                        throw new InterruptedException();
                    }
                }
                } catch (InterruptedException e){
                    orderToStop = true;
                    log.info("Exiting PDF processing gracefully");
                    return null;
                }
                return null;
            }
        };
        
        Loader.execute(checkExistingElementTask);
    }
    
    /**
     * Метод, осуществляющий процесс обработки тома.
     */
    private void processBook() {
        // call runs off the FX thread, so every UI change goes through Platform.runLater or
        // printLog. The stages run in this order: delete pages, delete contents, count scans, save
        // bookmarks, save pages, save full text. A stage that fails or sees cancellation logs a
        // message and returns, so the stages after it never run.
        taskBookProcessing = new Task<Void>() {

            @Override
            protected Void call() throws Exception {
                //Начать печать лога
                Platform.runLater(() -> {
                    // The process button stays disabled until setProcessPDFEnabled re-enables it
                    // at the end or after an error.
                    taProcessLog.clear();
                    btnProcessPDF.setDisable(true);
                });
                if (pageTomeChildrenPresent) {
                    printLog(deletingPagesLog);
                    // Pages are deleted one request at a time. After each one the log is cleared
                    // and the formatted line is reprinted with the count done and the total, for
                    // example 3 and 40, so only the latest count stays visible.
                    int numOfScans = pageObjects.size();
                    int scanDeleted = 0;
                    for (Obj page : pageObjects) {
                        try {
                            if (isCancelled()){
                                throw new InterruptedException();
                            }
                            KaisaServer.deleteObject(page);
                            scanDeleted++;
                            Platform.runLater(() -> taProcessLog.clear());
                            printLog(String.format(deletingCurrentScanSuccessLog, scanDeleted, numOfScans));
                            if (isCancelled()){
                                throw new InterruptedException();
                            }
                        } catch (InterruptedException e){
                            printLog(cancelDeletingLog);
                            log.info("Exiting PDF processing gracefully");
                            return null;
                        } catch (Exception e) {
                            printLogError(errorDeletingPagesLog);
                            log.error(e.getMessage(), e);
                            return null;
                        }
                    }
                }
                if (contentTomeChildrenPresent) {
                    printLog(deletingContentsLog);
                    // The queue is LIFO, and queueContents adds each item before its nested items.
                    // Nested items are therefore removed before their parents. For a root A with
                    // children A1 and A2, plus a root D, the queue is filled A, A1, A2, D and
                    // deleted D, A2, A1, A.
                    Queue<Obj> contentsToDelete = Collections.asLifoQueue(new ArrayDeque<Obj>());
                    try {
                        // A failure while walking the tree stops the task before anything is
                        // deleted from the contents.
                        queueContents(rootContentObjects, contentsToDelete);
                    } catch (Exception e) {
                        printLogError(errorDeletingContentsLog);
                        log.error(e.getMessage(), e);
                        return null;
                    }
                    try {
                        // Cancellation is checked after each delete, so an interrupted run can
                        // leave part of the contents on the server.
                        while (!contentsToDelete.isEmpty()) {
                            Obj toDelete = contentsToDelete.remove();
                            KaisaServer.deleteObject(toDelete);
                            if (isCancelled()){
                                throw new InterruptedException();
                            }
                        }
                    printLog(deletingContentsSuccessLog);
                    } catch (InterruptedException e){
                        printLog(cancelDeletingLog);
                        log.info("Exiting PDF processing gracefully");
                        return null;
                    } catch (Exception e) {
                        printLogError(errorDeletingContentsLog);
                        log.error(e.getMessage(), e);
                        return null;
                    }
                }
                int maxPageNum;
                try {
                    // Reads the number of scans in the PDF stored under the object's PDF
                    // attribute, serial and storage id. That count bounds the page loop and the
                    // page-number map.
                    maxPageNum = KaisaServer.getPDFPageCount(objId, attributeId, serial, storageId);
                    printLog(String.format(gettingNumberOfPagesLog, maxPageNum));
                } catch (Exception e) {
                    e.printStackTrace();
                    printLogError(gettingNumberOfPagesErrorLog);
                    setProcessPDFEnabled();
                    log.error(e.getMessage(), e);
                    return null;
                }
                // Maps each scan number to a book page number, or to null for unnumbered scans.
                // Contents.setPageNumbers and the page loop both read this map.
                Map<Integer, Integer> pageNumbers = createPageNumbersFromScanNumbers(maxPageNum);
                // This map stays empty unless bookmarks are saved below. When it is empty, no page
                // receives content links.
                Map<Long, ContentPoint> contentsMap = new LinkedHashMap<>();
                try {
                    if (isCancelled()){
                        throw new InterruptedException();
                    }
                    // Bookmarks are processed only when the object's own type name is TOME.
                    // Journals and the fallback case with an empty type name just log a message.
                    if (objTypeName.equalsIgnoreCase("TOME"))
                    {
                       printLog(processingContentsLog);
                       // A null tree or a root with no user object is turned into an exception
                       // here, so the error is reported as errorContentsLog.
                       DefaultMutableTreeNode contents = KaisaServer.getPDFContent(objId, attributeId, serial, storageId);
                       if ((contents != null) && (contents.getUserObject() != null)) {
                           // After this call, the code below reads the root's user object as a
                           // ContentPoint.
                           Contents.convertJSONToContentPoints(contents);
                       }
                       else {
                           throw new Exception("Ошибка получения объекта содержания");
                       }
                       // A root whose indentation level is -10 is treated as having no contents.
                       // Only savingNoContentsSuccessLog is printed, and nothing is saved.
                       if (((ContentPoint) contents.getUserObject()).getIndentationLevel() == -10) {
                           printLog(savingNoContentsSuccessLog);
                           if (isCancelled()){
                               throw new InterruptedException();
                           }
                       } else {
                           // Assigns tree ids, parent tree ids and page numbers (taken from
                           // pageNumbers) on the tree, and gives the root the object's id as its
                           // content id. The tree is then saved with the object as the parent of
                           // the top-level items.
                           Contents.setTreeIDs(contents);
                           Contents.setParentTreeIDs(contents, null);
                           Contents.setPageNumbers(contents, pageNumbers);
                           ((ContentPoint) contents.getUserObject()).setContentID(objId);
                           if (isCancelled()){
                               throw new InterruptedException();
                           }
                           printLog(processingContentsSuccessLog);
                           printLog(savingContentsLog);
                           saveBookmarksTree(contents, objId);
                           if (isCancelled()){
                               throw new InterruptedException();
                           }
                           // Runs after saveBookmarksTree, which has by then given each saved
                           // point its server id. That id is what savePage stores in the page's
                           // content links.
                           Contents.setMap(contents,contentsMap);
                           printLog(savingContentsSuccessLog);
                           if (isCancelled()){
                               throw new InterruptedException();
                           }
                       }
                    } else {
                    	printLog(contentsNotProcessedForThisObjectTypeLog);
                    }
                 }
                catch (InterruptedException e){
                    printLog(cancelProcessingLog);
                    log.info("Exiting PDF processing gracefully");
                    return null;
                } catch (Exception e) {
                    printLogError(errorContentsLog);
                    setProcessPDFEnabled();
                    log.error(e.getMessage(), e);
                    return null;
                } 
                // Текст страниц берется из файла .ocr, только если это включено в настройках и файл существует
                boolean callOcr = processTheOCRFile && isOcrProcessed; 
                try {
                    // Scans are numbered from 1 up to and including the count. With a count of 0
                    // no page is saved, but the full-text stage still runs.
                    for (int pageNum = 1; pageNum <= maxPageNum; pageNum++) {
                        printLog(String.format(processingPageLog, pageNum));
                        if (isCancelled()){
                            throw new InterruptedException();
                        }
                        // The text is fetched twice per scan, once with mode 0 and once with mode
                        // 1. savePage stores the first in TEXTPAGE and the second in FULLTEXT.
                        // Each string is trimmed only when it is not empty.
                        String textPage = KaisaServer.getPDFPageText(objId, attributeId, serial, storageId, pageNum, 0, callOcr);
                        if (StringUtils.isNotEmpty(textPage)) {
                            textPage = textPage.trim();
                        }
                        String textPageFull = KaisaServer.getPDFPageText(objId, attributeId, serial, storageId, pageNum, 1, callOcr);
                        if (StringUtils.isNotEmpty(textPageFull)) {
                            textPageFull = textPageFull.trim();
                        }
                        Page tempPage = new Page(pageNum, textPage, textPageFull, objId);
                        // The book page number is null for a scan listed as unnumbered. savePage
                        // then leaves NUMBPAGE unset.
                        tempPage.setPageNoBook(pageNumbers.get(pageNum));
                        // Attaches every saved content point whose scan range covers this scan.
                        computePageContentPointByScanNumbers(tempPage, contentsMap);
                        if (isCancelled()){
                            throw new InterruptedException();
                        }
                        printLog(String.format(processingPageSuccessLog, pageNum));
                        printLog(String.format(savingPageLog, pageNum));
                        if (isCancelled()){
                            throw new InterruptedException();
                        }
                        savePage(tempPage);
                        if (isCancelled()){
                            throw new InterruptedException();
                        }
                        printLog(String.format(savingPageSuccessLog, pageNum));
                        // The progress value is the fraction of scans done, for example 0.25 after
                        // scan 3 of 12.
                        final double progress = (double) pageNum / (double) maxPageNum;
                        Platform.runLater(() -> pbProcessProgress.setProgress(progress));
                    }
                } catch (InterruptedException e){
                    printLog(cancelProcessingLog);
                    log.info("Exiting PDF processing gracefully");
                    return null;
                } catch (Exception e) {
                    printLogError(errorPageLog);
                    setProcessPDFEnabled();
                    log.error(e.getMessage(), e);
                    return null;
                }
                
                try {
                    printLog(savingFullPDFTextLog);
                    // The server builds the object's full text for the current KaisaData.language.
                    // A non-blank error message in the result is turned into a plain exception and
                    // logged as errorSavingFullPDFTextLog.
                    Result result = KaisaServer.saveFullPDFText(objId, KaisaData.language);
                    
                    if ((result.getErrorMessage() == null) || (result.getErrorMessage().trim().isEmpty())) {
                        printLog(savedFullPDFTextLog);
                    }
                    else {
                        throw new Exception();
                    }
                    
                } catch (InterruptedException e) {
                    printLog(cancelProcessingLog);
                    log.info("Exiting PDF processing gracefully");
                    return null;
                } catch (Exception e) {
                    printLogError(errorSavingFullPDFTextLog);
                    setProcessPDFEnabled();
                    log.error(e.getMessage(), e);
                    return null;
                }

                printLog(processingSuccessfullyCompleteLog);
                // Passing true relabels the close button "OK" and makes it the default button.
                setProcessPDFEnabled(true);
                return null;
            }

            /**
             * Рекурсивно ставит в очередь на удаление пункты содержания и все вложенные в них пункты.
             */
            private void queueContents(List<Obj> contentObjects, Queue<Obj> contentsToDelete) throws Exception {
                // Walks the tree depth-first, adding each item before its nested items. This costs
                // one server request per content item, because each item's children are fetched
                // through contentContentRelationId. Any server exception propagates to the caller,
                // which logs errorDeletingContentsLog.
                for (Obj contentPoint: contentObjects) {
                    contentsToDelete.add(contentPoint);
                    List<Obj> childContentObjects = KaisaServer.getRelationObjectsList(
                            contentPoint.getId(), contentContentRelationId, 1, Integer.MAX_VALUE,
                            new ArrayList<Long>(), null);
                    if (!childContentObjects.isEmpty()) {
                        queueContents(childContentObjects, contentsToDelete);
                    }
                }
            }

        }; // Task
        
        Loader.execute(taskBookProcessing);

    } // processBook

    /**
     * Cancels the book task with interruption if it is running, printing the cancelling line first
     * and re-enabling the process button. The dialog is closed in every case. A check task that is
     * still running is not cancelled here.
     */
    public void cancelProcess() throws InterruptedException {
        if ((taskBookProcessing != null) && taskBookProcessing.isRunning()){
            printLog(cancellingLog);
            // The 100 ms pause runs on the calling thread before the task is cancelled.
            Thread.sleep(100);   //пауза отключения
            taskBookProcessing.cancel(true);
            setProcessPDFEnabled();
        }
        closeDialog();
    }
    
    /**
     * Cancels only the check task. finish then sees orderToStop and skips processing.
     */
    private void cancelCheckProcess() throws InterruptedException{
        if ((checkExistingElementTask != null) && checkExistingElementTask.isRunning()){
            checkExistingElementTask.cancel(true);
        }
    }

    /**
     * Cancels whichever of the two tasks is running. logPrinted keeps the cancelling line from
     * being printed twice when both are running.
     */
    private void cancelAllProcesseses() throws InterruptedException {
        Boolean logPrinted = false;

        if ((checkExistingElementTask != null) && checkExistingElementTask.isRunning()){
            checkExistingElementTask.cancel(true);
            printLog(cancellingLog);
            logPrinted = true;
        }
        if ((taskBookProcessing != null) && taskBookProcessing.isRunning()){
            taskBookProcessing.cancel(true);
            if (!logPrinted) {
                printLog(cancellingLog);
            }
        }
    }
    
    private void closeDialog() {
        // Closes the stage that holds the cancel button, which is this controller's window.
        Stage stage = (Stage) btnCancelProcess.getScene().getWindow();
        stage.close();
    }

    /**
     * Создает словарь, соответствующий скан-номеру PDF-файла и номеру страницы книги.
     * @param maxPageNum Количество сканов в PDF-файле.
     */
    private Map<Integer, Integer> createPageNumbersFromScanNumbers(int maxPageNum) {
        // Without unnumbered scans, scan n maps to page n. Unnumbered scans map to null, and each
        // shifts the later scans down by one: for unnumbered [1, 2] and 5 scans, 3→1, 4→2, 5→3.
        // Missed pages then push the numbers up. With missed [2], 4 would get page 2, which is
        // missed, so it becomes 3, and 5 becomes 4 because the shift carries on.
        Map<Integer, Integer> pageNumbers = new LinkedHashMap<>();
        if (scansWithoutNumeration.size() == 0) {
            // Entries are added in scan order, so iterating the LinkedHashMap below visits scans
            // in ascending order, which the carried shift depends on.
            IntStream.range(1, maxPageNum + 1).forEach(scanNum -> {
                Integer replaced = pageNumbers.putIfAbsent(scanNum, scanNum);
            });
        }
        else {
            int lesserPageDelta = 0;
            for (int scanNum = 1; scanNum <= maxPageNum; scanNum++) {
                if (scansWithoutNumeration.contains(scanNum)) {
                    pageNumbers.putIfAbsent(scanNum, null);
                    lesserPageDelta++;
                }
                else {
                    pageNumbers.putIfAbsent(scanNum, scanNum - lesserPageDelta);
                }
            }
        }
        // The shift accumulates over the entries in scan order and skips null entries. The while
        // loop handles runs of missed pages: with missed [2, 3], a value of 2 becomes 4.
        if (missedPages.size() > 0) {
            int missedPageDelta = 0;
            for (Map.Entry<Integer, Integer> entry : pageNumbers.entrySet()) {
                Integer currentValue = entry.getValue();
                if (currentValue != null) {
                    entry.setValue(entry.getValue() + missedPageDelta);
                    while (missedPages.contains(entry.getValue())) {
                        missedPageDelta++;
                        entry.setValue(entry.getValue() + 1);
                    }
                }
            }
        }
        return pageNumbers;
    }

    /**
     * Вычисляет пункты содержания, вхожящие в заданную страницу.
     * @param tempPage Страница тома.
     * @param contents Таблица всех найденых пунктов содержания.
     */
    private void computePageContentPointByScanNumbers(Page tempPage, Map<Long, ContentPoint> contents) {
        // Compares the scan number with each point's start and end scan numbers, both bounds
        // inclusive. A scan can therefore collect several nested points. With an empty map,
        // nothing is added.
        int pageNum = tempPage.getPageNo();
        for (ContentPoint point : contents.values()) {
            if ((pageNum >= point.getPageNo()) && (pageNum <= point.getEndPageNo())) {
                tempPage.addContentPoint(point);
            }
        }
    }

    /**
     * Сохраняет дерево закладок PDF-файла в виде пунктов содержания.
     * <p>
     * Рекурсивный метод. Первый вызов происходит из метода {@link ProcessPDFController#processBook()}.<br>
     * Сохраняет текущую закладку и все соседние с ней, а для каждой из них рекурсивно вызывается
     * для вложенных закладок. Узел с отрицательным уровнем вложенности не сохраняется, обрабатываются
     * только его дочерние узлы.
     * @param thisContentNode Узел дерева закладок, с которого начинается сохранение.
     * @param parentID id родительского объекта для сохраняемых закладок.
     */
    private void saveBookmarksTree(DefaultMutableTreeNode thisContentNode, Long parentID) throws Exception {
        // Each node is saved before its children, so the id the server assigns becomes the parent
        // id of the nested bookmarks. Siblings are followed through getNextSibling from the node
        // given. The task flag is checked on every call, and the thrown InterruptedException
        // reaches processBook's cancellation handler.
        DefaultMutableTreeNode current = thisContentNode;
        /*Проверка отмены задачи обработки*/
        if (taskBookProcessing.isCancelled()){
            throw new InterruptedException();
        }
        // A negative-level node is not saved itself. Its first child is processed with the same
        // parent id, and because the else branch walks siblings from that child, all of the node's
        // children are saved.
        if (((ContentPoint)thisContentNode.getUserObject()).getIndentationLevel() < 0) {
            DefaultMutableTreeNode firstChild = thisContentNode.isLeaf() ? null : (DefaultMutableTreeNode) thisContentNode.getFirstChild();
            if (firstChild != null) {
                saveBookmarksTree(firstChild, parentID);
            }
        }
        else {
            while (current != null) {
                ContentPoint thisPoint = (ContentPoint) current.getUserObject();
                Long assignedID = saveContentPoint(thisPoint, parentID);
                thisPoint.setContentID(assignedID);
                DefaultMutableTreeNode firstChild = current.isLeaf() ? null : ((DefaultMutableTreeNode) current.getFirstChild());
                if (firstChild != null) {
                    saveBookmarksTree(firstChild, assignedID);
                }
                current = current.getNextSibling();
            }
        }
    }

    /**
     * Сохраняет точку содержания.
     * <p>
     * Дополняет ее отсутствующими полями. Для уровня вложенности не больше нуля указывает объект тома,
     * для остальных родительский объект. Если у типа Содержание есть атрибут COLLECTEDWORKS,
     * указывает также собрание сочинений, к которому относится том.
     * @param thisPoint Точка содержания для сохранения.
     * @param parentID id родительского пункта содержания.
     * @return id сохраненного объекта.
     * @throws Exception при ошибке сохранения.
     */
    private Long saveContentPoint(ContentPoint thisPoint, Long parentID) throws Exception {
        // Starts from a new object that the server supplies for the Contents type. It stores the
        // title, the book page range and the scan range. The scan range is what
        // computePageContentPointByScanNumbers later compares against.
        Obj objTemp = KaisaServer.getNewObject(contentsTypeId);
        objTemp.setValue(contentsNameAttributeId, thisPoint.getContentValue());
        objTemp.setValue(contentsStartPageAttributeId, thisPoint.getPageNoBook());
        objTemp.setValue(contentsEndPageAttributeId, thisPoint.getEndPageNoBook());
        objTemp.setValue(contentsStartNumbScanAttributeId, thisPoint.getPageNo());
        objTemp.setValue(contentsEndNumbScanAttributeId, thisPoint.getEndPageNo());
        // Top-level points (level zero or below) are linked to the volume through TOM by its id
        // and name. Deeper points are linked to their parent through COMPOSITION, by id only with
        // an empty name.
        Dictionary tom = new Dictionary(objId, tomeName);
        if (contentsCollectedWorksAttributeId != null) {
            objTemp.setValue(contentsCollectedWorksAttributeId, collectedWorks);
        }
        if (thisPoint.getIndentationLevel() <= 0) {
            objTemp.setValue(contentsTomAttributeId, tom);
        } else {
            objTemp.setValue(contentsCompositionAttributeId, new Dictionary(parentID, ""));
        }
        Result result = KaisaServer.saveObject(objTemp);
        // The server's error text is not carried into the exception, so the processing log shows
        // only errorContentsLog. The stack trace goes to the logger.
        if ((result.getErrorMessage() != null) && (! result.getErrorMessage().trim().isEmpty())) {
           throw new Exception();
        }
        // The returned id becomes the point's content id and the parent id of its nested points.
        return result.getResult();
    }
   
    /**
     * Сохраняет страницу тома.
     * 
     * @param thisPage Страница для сохранения.
     * @throws Exception при ошибке сохранения.
     */
    private void savePage(Page thisPage) throws Exception {
        // The setting is read again for every page. When it equals "true", ignoring case, the book
        // page number is stored as a BigDecimal, otherwise as a string.
        boolean pageIsNumber = SettingsUtil.getApplicationProperty("pdfPagenumIsNumber", "false").equalsIgnoreCase("true");
        Obj objPageTemp = KaisaServer.getNewObject(pageTypeId);
        Dictionary tom = new Dictionary(objId, tomeName);
        // The page is linked to the processed object through the attribute chosen in init for its
        // type, and its scan number is always stored.
        objPageTemp.setValue(pageTomAttributeId, tom);
        objPageTemp.setValue(pageNumbScanAttributeId, new BigDecimal(thisPage.getPageNo()));
        String pageText = thisPage.getPageText();
        String fullPageText = thisPage.getFullPageText();
        // Empty text is not written at all, so a blank scan is saved without TEXTPAGE or FULLTEXT.
        if (StringUtils.isNotEmpty(pageText)) {
            objPageTemp.setValue(pageTextAttributeId, pageText);
        }
        if (StringUtils.isNotEmpty(fullPageText)) {
            objPageTemp.setValue(pageFullTextAttributeId, fullPageText);
        } 
        if (objTypeName.equalsIgnoreCase("TOME"))
        {
            // Each covering content point becomes its own value of the grouped CONTENT attribute,
            // with a fresh serial from ObjUtil.getSerial(). The link holds the server id assigned
            // in saveContentPoint and the point's title.
            for (ContentPoint point : thisPage.getRelevantContentPoints().values()) {
                Dictionary contentMap = new Dictionary(point.getContentID(), point.getContentValue());
                objPageTemp.setValue(pageContentsAttributeId, pageContentsAttribute.getGroup().getId(), ObjUtil.getSerial(), contentMap);
            }
        }
        if (thisPage.getPageNoBook() != null) {
            objPageTemp.setValue(pagePageAttributeId, pageIsNumber ? new BigDecimal(thisPage.getPageNoBook()) : Integer.toString(thisPage.getPageNoBook()));
        }
        Result result = KaisaServer.saveObject(objPageTemp);
        // As in saveContentPoint, a non-blank error message aborts the page loop with a plain
        // exception.
        if ((result.getErrorMessage() != null) && (! result.getErrorMessage().trim().isEmpty())) {
           throw new Exception();
        }
    }

    @Override
    public void setText() {
        // All texts come from the processPDFMessages bundle. The close button starts labelled with
        // the close text.
        ResourceBundle resourceBundle = MessageUtil.getResourceBundle("processPDFMessages");
        cancelButtonText = resourceBundle.getString("btnCancelProcess");
        closeButtonText = resourceBundle.getString("btnClose");
        btnCancelProcess.setText(closeButtonText);
        btnProcessPDF.setText(resourceBundle.getString("btnProcessPDF"));
        // The label prefix depends on the type. Issues, articles and TOME types that have an
        // AUTHORMARK attribute each get their own text, and every other type keeps
        // forLoadingTomeData.
        String loadingDataLabelBeginning = resourceBundle.getString("forLoadingTomeData");
        if ((objType != null) 
            && 
            (objType.getSystemName() != null) 
            && 
            objType.getSystemName().equalsIgnoreCase("NUMBJOURNAL")) {
            loadingDataLabelBeginning = resourceBundle.getString("forLoadingNumbJournalData");
        }
        if ((objType != null) 
            && 
            (objType.getSystemName() != null) 
            && 
            objType.getSystemName().equalsIgnoreCase("ARTICLESJOURNAL")) {
            loadingDataLabelBeginning = resourceBundle.getString("forLoadingArticleJournalData");
        }
        if ((objType != null) 
            && 
            (objType.getSystemName() != null)
            &&
            objType.getSystemName().equalsIgnoreCase("TOME")            
            && 
            (objType.getAttributeBySystemName("AUTHORMARK") != null)) {
            loadingDataLabelBeginning = resourceBundle.getString("forLoadingNiiPhTomeData");
        }
        // String concatenation prints "null" for a missing name or file name. This line must run
        // after init has set both fields.
        lblTomeNameLabel.setText(loadingDataLabelBeginning + tomeName + ".\n" 
                + resourceBundle.getString("PDFAvailableForProcessing") + fileName + ".");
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
        errorSavingFullPDFTextLog = resourceBundle.getString("errorSavingFullPDFTextLog");
        //Конечные тексты
        processingSuccessfullyCompleteLog = resourceBundle.getString("processingSuccessfullyCompleteLog");
        cancelProcessingLog = resourceBundle.getString("cancelProcessingLog");
        cancellingLog = resourceBundle.getString("cancellingLog");
        contentsNotProcessedForThisObjectTypeLog = resourceBundle.getString("contentsNotProcessedForThisObjectTypeLog");
        //Тексты логов сохранения полного текста PDF
        savingFullPDFTextLog = resourceBundle.getString("savingFullPDFTextLog");
        savedFullPDFTextLog = resourceBundle.getString("savedFullPDFTextLog");
        errorSavingFullPDFTextLog = resourceBundle.getString("errorSavingFullPDFTextLog");
    }

    /**
     * Safe to call from the task's thread. The text-area update is queued on the FX thread in call
     * order, while the logger writes immediately.
     */
    private void printLog(String message){
        Platform.runLater(() -> taProcessLog.appendText(message + "\n"));
        log.info(message);
    }
    
    /**
     * Identical to printLog, except that it writes at error level to the logger.
     */
    private void printLogError(String message){
        Platform.runLater(() -> taProcessLog.appendText(message + "\n"));
        log.error(message);
    }
    
    @Override
    public void showWait() {}
    @Override
    public void hideWait() {}
    
    /**
     * Always re-enables the process button. true marks completion: "OK" label and cancel as the
     * default button. false after an error gives the close label, with the process button as the
     * default.
     */
    private void setProcessPDFEnabled(boolean processComplete){
        Platform.runLater(() -> {
            btnProcessPDF.setDisable(false);
            switchDefaultButton(processComplete);
        });
        if (processComplete) {
            Platform.runLater(() -> btnCancelProcess.setText("OK"));
        }
        else {
            Platform.runLater(() -> btnCancelProcess.setText(closeButtonText));
        }
    }
    
    private void setProcessPDFEnabled(){
        setProcessPDFEnabled(false);
    }
    
    /**
     * Touches the buttons directly, so it must run on the FX thread. It is called from the button
     * handler in processPDF and from inside runLater.
     */
    private void switchDefaultButton(boolean processComplete){
        btnProcessPDF.setDefaultButton(!processComplete);
        btnCancelProcess.setDefaultButton(processComplete);
    }
    
    /**
     * Checks for the OCR file using the fixed serial of 1. Any exception is written to the
     * processing log and treated as no OCR file, which makes init show its warning.
     */
    private boolean getIsOcrProcessed() {
        try {
            return KaisaServer.isOCRProcessed(objId, attributeId, serial);
        } catch (Exception e) {
            printLogError("Ошибка получения информации о существовании распознанного файла: " + e.getMessage());
            return false;
        }
    }
    
}
