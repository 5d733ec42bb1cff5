/*
 * Drives a JavaFX image viewer that pages through a set of stored files, either a flat list of
 * page serials or a Multimedia's entries. Each page is fetched from the server on a background
 * WaitPaneTask, with PDF pages rendered through PdfService, and shown zoomed and rotated. init
 * fills the page source and calls build, which wires the keyboard, scroll and text-field handlers,
 * asks whether the file has OCR word data and, if it has, sets up a debounced OCR text search.
 * Every navigation, search jump or reset ends in setPage, which resolves the ids of the page on
 * screen and loads its image. OCR hits are kept in ocrResultRefs and numbered by page, and their
 * highlight rectangles are fetched lazily and painted as translucent yellow boxes. An index-name
 * mode derives its own highlight words from each page's description, while download, print and
 * custom actions all use the ids of the page currently shown.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.ActionParameters;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.CommandService;
import com.velmeria.kaisa.desktopClient.service.FilePrinterService;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.service.PdfService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.util.ActionMetaUtil;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.FileChooserUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.ActionMeta;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Multimedia;
import com.velmeria.kaisa.model.MultimediaData;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.PublicAttribute;
import com.velmeria.kaisa.model.PublicAttributeGroup;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.ocr.OCRHighlightData;
import com.velmeria.kaisa.model.ocr.OCRResultData;
import com.velmeria.kaisa.util.OCRUtil;
import com.velmeria.kaisa.util.SobrIndexUtil;
import com.velmeria.kaisa.util.StringUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;

import javax.print.PrintException;
import javax.print.PrintService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.reactfx.EventStreams;
import org.springframework.stereotype.Component;

@Component
public class ImageViewerController {

    /**
     * Search condition ids accepted for OCR search.
     */
    private static final List<Long> ocrAcceptableConditions = Arrays.asList(1582L, 12L, 40002L);

    private static Logger log = LogManager.getLogger(ImageViewerController.class);
    /**
     * Controls injected from the FXML by fx:id; build, setPage and the handlers read them
     * directly, so none may be used before loading has filled them.
     */
    @FXML
    public Button btnFirst;
    @FXML
    public Button btnPrev;
    @FXML
    public TextField txNumber;
    @FXML
    public Label lblFrom;
    @FXML
    public Label lblCount;
    @FXML
    public Button btnNext;
    @FXML
    public Button btnLast;
    @FXML
    public ImageView imageView;
    @FXML
    public TextField txSize;
    @FXML
    public Label lblSize;
    @FXML
    public Button btnMinus;
    @FXML
    public Button btnPlus;
    @FXML
    public Label lblNumber;
    @FXML
    public ScrollPane spView;
    @FXML
    public HBox hbImage;
    @FXML
    public WaitPane spMain;
    @FXML
    public Button btnRotateLeft;
    @FXML
    public Button btnRotateRight;
    @FXML
    public Button btnDownload;
    @FXML
    public MenuItem btnPrintWhole;
    @FXML
    public MenuItem btnPrint;
    @FXML
    public HBox hbActions;
    /**
     * Zoom level as a percent of the image's natural size; resize clamps it to the range 10 to
     * 300, and the buttons, arrow keys and Ctrl plus wheel move it in steps of 10.
     */
    private int size;
    /**
     * Ids of the file set given to the list-based init; in the Multimedia init they are copied
     * from the first entry, and setPage derives the per-page ids from them.
     */
    private Long objId;
    private Long attributeId;
    /**
     * For a PDF this is the serial of the single file whose pages are rendered; for separate pages
     * it is the serial the viewer should open on.
     */
    private Long serial;
    /**
     * Serial numbers of the page files in display order, so page N shows pages.get(N - 1); only
     * read when multimedia is null.
     */
    private List<Long> pages;
    /**
     * File extensions parallel to pages; a missing or null entry makes setPage assume a jpeg
     * extension for that page.
     */
    private List<String> pageExts;
    /**
     * When non-null, pages come from its MultimediaData list instead of pages and pageExts, and
     * each entry may point to a different object, attribute, serial and storage.
     */
    private Multimedia multimedia;
    /**
     * Current 1-based page; navigation methods may move it out of range and setPage clamps it to
     * 1..pageSize before use.
     */
    private int page;
    private int pageSize;
    /**
     * True when the list-based set is one PDF; then serial stays fixed for every page and page
     * doubles as the PDF page number.
     */
    private boolean pdf;
    /**
     * Words of the last OCR query, split on whitespace by getOcrSearch; also used when building
     * highlight requests.
     */
    private List<String> ocrToSearch;
    /**
     * OCR hits sorted by their page in the viewer; each search replaces the list as a whole, and
     * setPage's task compares it by identity to detect a newer search.
     */
    private List<OCRResultData> ocrResultRefs;
    /**
     * Index into ocrResultRefs of the selected hit; computeCurrentOcrConfig clamps it into the
     * list's range.
     */
    private int ocrResultCurrent = 0;
    /**
     * Number of hits of the active search; zero is what notInSearch and clearOcrSearch treat as no
     * search running.
     */
    private int ocrResultSize;



    /**
     * System name of the public attribute whose search parameters also feed the OCR search, in
     * addition to those set on the viewed attribute.
     */
    private static final String extendedSearchAttributeName = "SEARCHDOC";
    /**
     * Lazily resolved id of that attribute, shared by all instances; it stays null while no
     * attribute with that name exists, so the metadata scan is repeated on each call.
     */
    private static Long searchDocAttributeId;


    /**
     * Holds the OCR search box and buttons; build empties it and collapses its width to zero when
     * the file has no OCR data.
     */
    @FXML
    public HBox hbOcrActions;
    /**
     * Поиск в PDF или TIFF документе.
     */
    @FXML
    private TextField txSearchOcr;
    /**
     * Its visibility is bound to inOcrSearch in build, so hit navigation appears only while a
     * search has results.
     */
    @FXML
    public HBox hbOcrNavigation;
    /**
     * Кнопка поиска в PDF или TIFF документе.
     */
    @FXML
    private Button btnSearchOcr;
    /**
     * Кнопка перехода на первый результат поиска.
     */
    @FXML
    private Button btnSearchOcrFirst;
    /**
     * Кнопка перехода на предыдущий результат поиска.
     */
    @FXML
    private Button btnSearchOcrPrevious;
    /**
     * Кнопка перехода на следующий результат поиска.
     */
    @FXML
    private Button btnSearchOcrNext;
    /**
     * Кнопка перехода на последний результат поиска.
     */
    @FXML
    private Button btnSearchOcrLast;

    /**
     * Whether the server reports OCR word data for the viewed file; set once per build by
     * checkIfFileIsOcrProcessed and false on any error.
     */
    private BooleanProperty isOcr;
    /**
     * True while a search has results; drives the navigation bar's visibility and gates
     * getCurrentSearch and notInSearch.
     */
    private BooleanProperty inOcrSearch;

    /**
     * Use search by serial number in OCR.<br>
     * Set for a PDF file or for a single page; false for a multi-page non-PDF view.
     */
    private boolean ocrUseSearchBySerialNumber = true;

    /**
     * Search conditions handed over by the panel that opened the viewer; build copies the suitable
     * values into the OCR search box.
     */
    private SearchParamCollection searchParamCollection;

    /**
     * True when the first Multimedia entry's description starts with the index-name prefix;
     * enables the per-page tome title and the index highlights.
     */
    private BooleanProperty inIndexNameSearch;

    /**
     * Description prefix that switches on index-name mode; it is stripped before the search words
     * are extracted.
     */
    private String indexNameSearchPrefix = "SOBR_SEARCH_INDEXNAME_";
    /**
     * Marker between the search text and the tome name in a description; the text after its last
     * occurrence becomes the title, and the text before it is searched.
     */
    private String tomeNamePrefix = "_TOMENAME_";
    /**
     * Prefix that, after the index-name prefix is removed, marks the description as a pseudonym
     * for SobrIndexUtil.
     */
    private String nickNamePrefix = "NICKNAME_";

    /**
     * Highlights for index name.
     * Fields empty by default.
     */
    private List<OCRResultData> indexNameHighlights = new ArrayList<>();

    // Объект справочника Сборники
    @FXML
    public HBox hbSobrTitle;
    @FXML
    public Label lblSobrTitle;

    /**
     * Storage id of the list-based file set, copied into pageStorageId by setPage and by the
     * prefilled search in build.
     */
    private Long storageId;
    /**
     * Ids and extension of the page currently on screen, recomputed by setPage; rotation,
     * download, print, actions and OCR requests all use these rather than the init values.
     */
    private Long pageObjId;
    private Long pageAttributeId;
    private Long pageSerial;
    private Long pageStorageId;
    private String pageExt;
    /**
     * Per-page PDF flag; unlike pdf it is decided per entry in Multimedia mode, from whether the
     * entry's extension contains "pdf".
     */
    private boolean isPdf;
    /**
     * Set when build prefilled the search box and already searched, so the first debounced text
     * event, which carries that same text, is swallowed instead of repeating the query.
     */
    private boolean skipReactionSearch;

    /**
     * Page number sent to the PDF renderer and matched against hit page numbers; equals page in
     * list mode and the entry's own page in Multimedia mode.
     */
    private int pdfPage;

    /**
     * Strong references to handlers that are registered through Weak wrappers; without these
     * fields the lambdas could be garbage collected and the keys, scroll and width reactions would
     * silently stop.
     */
    private ChangeListener<Number> widthChangeListener;
    private EventHandler<KeyEvent> spMainHandler;
    private EventHandler<KeyEvent> txSizeHandler;
    private EventHandler<KeyEvent> txNumberHandler;
    private EventHandler<KeyEvent> txSearchOcrHandler;

    private EventHandler<ScrollEvent> scrollEventHandler;

    /**
     * Strong references to the action buttons' handlers, needed because the buttons hold them only
     * through WeakEventHandler.
     */
    private List<EventHandler<ActionEvent>> actionEvents = new ArrayList<>();
    /**
     * Attribute metadata cached by id, filled by buildActions; build and scaleImageToSize read the
     * entry for attributeId, which relies on setPage having run first.
     */
    private Map<Long, Attribute> attributeMap = new HashMap<>();
    private final PdfService pdfService;
    private final FilePrinterService filePrinterService;
    /**
     * Raw bytes of the last page fetched by setPage's background task, before any highlighting or
     * scaling; printing sends these bytes and does nothing while they are null.
     */
    private byte[] currentImageData;

    /**
     * Scans every public attribute of every group for the system name and caches the first match's
     * id in the static field; returns null when nothing matches.
     */
    private static Long getSearchDocAttributeId() {
        // Если идентификатор искомого атрибута не загружен
        if (searchDocAttributeId == null) {
            // то получаем его по системному имени из метаданных
            for (PublicAttributeGroup publicAttributeGroup : KaisaServer.getPublicAttributesGroups().values()) {
                for (PublicAttribute publicAttribute : publicAttributeGroup.getPublicAttributes()) {
                    if (Objects.equals(publicAttribute.getSystemName(), extendedSearchAttributeName)) {
                        searchDocAttributeId = publicAttribute.getId();
                        return searchDocAttributeId;
                    }
                }
            }
        }
        return searchDocAttributeId;
    }

    private static List<SearchParam> getAcceptableOcrSearchParams(SearchParamCollection searchParamCollection, Long attributeId) {
        // Works on a copy of the parameters and keeps, in their original order, those on the
        // viewed attribute or on the shared search attribute whose condition id is listed in
        // ocrAcceptableConditions; for example a parameter on attributeId with condition 12 is
        // kept, while one on an unrelated attribute is dropped whatever its condition.
        return new ArrayList<>(searchParamCollection.getSearchParams()).stream()
                .filter(searchParam -> Objects.equals(searchParam.getAttributeId(), attributeId) || Objects.equals(searchParam.getAttributeId(), ImageViewerController.getSearchDocAttributeId()))
                .filter(searchParam -> ocrAcceptableConditions.contains(searchParam.getSearchConditionId()))
                .collect(Collectors.toList());
    }

    /**
     * Sets up a file set described by a list of page serials, then builds the view; the lists are
     * kept by reference, not copied.
     */
    public void init(Long objId, Long attributeId, Long serial, ArrayList<Long> pages, ArrayList<String> pageExts, boolean pdf,
                     Long storageId, SearchParamCollection searchParamCollection) {
        this.multimedia = null;
        this.objId = objId;
        this.attributeId = attributeId;
        this.serial = serial;
        this.page = 1;
        this.pages = pages;
        this.pageExts = pageExts;
        this.pdf = pdf;
        this.storageId = storageId;
        // Starts at 100 % zoom; setPage's task may lower it so the first image fits the view.
        size = 100;
        pageSize = pages.size();
        this.searchParamCollection = searchParamCollection;
        // A PDF or a single page is searched by its own serial; with several separate pages
        // getOCRPages sends no serial at all.
        this.ocrUseSearchBySerialNumber = pdf || pageSize == 1;
        build();
    }

    /**
     * Sets up a set whose pages are the Multimedia's entries; the first entry supplies the ids
     * used for the OCR check and decides the PDF flag, and with an empty list these fields keep
     * whatever values they had.
     */
    public void init(Multimedia multimedia) {
        this.multimedia = multimedia;
        page = 1;
        size = 100;
        pageSize = multimedia.getMultimediaDatas().size();
        this.ocrUseSearchBySerialNumber = pageSize == 1;
        if (pageSize >= 1) {
            MultimediaData singleData = multimedia.getMultimediaDatas().get(0);
            objId = singleData.getObjectId();
            attributeId = singleData.getAttributeId();
            serial = singleData.getSerial();
            storageId = singleData.getStorageId();
            pageExt = singleData.getExt();
            // The extension decides PDF handling, so an entry whose extension contains "pdf" is
            // rendered page by page through PdfService.
            pdf = singleData.getExt().contains("pdf");
            pdfPage = singleData.getPage();
        }
        build();
    }

    /**
     * Resets state and wires the view for the current file set. The order matters: the OCR check
     * decides whether a prefilled search runs, setPage must run before attributeMap is read below,
     * and the debounced subscription comes last so its first event can be skipped.
     */
    public void build() {
        inOcrSearch = new SimpleBooleanProperty(false);
        isOcr = new SimpleBooleanProperty(false);
        inIndexNameSearch = new SimpleBooleanProperty(false);
        hbSobrTitle.visibleProperty().bind(inIndexNameSearch);
        // When multimedia's description starts with SOBR_SEARCH_INDEXNAME_,
        // we know that we need highlight search for index name
        if (multimedia != null && multimedia.getMultimediaDatas() != null && !multimedia.getMultimediaDatas().isEmpty()
                && multimedia.getMultimediaDatas().get(0).getDescription().startsWith(indexNameSearchPrefix)) {
            // Only the first entry's description decides index-name mode for the whole set.
            inIndexNameSearch.setValue(true);
        }
        indexNameHighlights.clear();
        if (inIndexNameSearch.getValue()) {
            // One empty holder is added per entry so that the indices match page - 1.
            multimedia.getMultimediaDatas().forEach(data -> indexNameHighlights.add(new OCRResultData()));
        }
        ocrResultCurrent = 0;
        ocrResultSize = 0;
        // A fresh list drops hits from a previous file; setPage checks it for emptiness before
        // anything else.
        ocrResultRefs = new ArrayList<>();
        // Arrow keys page and zoom while neither number field has focus; while the wait overlay is
        // visible a press is ignored but still consumed, so no second load starts during one in
        // progress and the scroll pane does not move.
        spMainHandler = keyEvent -> {
            if (!(txSize.isFocused() || txNumber.isFocused())) {
                if (keyEvent.getCode() == KeyCode.LEFT) {
                    if (!spMain.getVbWait().isVisible()) {
                        btnPrev.fire();
                    }
                    keyEvent.consume();
                } else if (keyEvent.getCode() == KeyCode.RIGHT) {
                    if (!spMain.getVbWait().isVisible()) {
                        btnNext.fire();
                    }
                    keyEvent.consume();
                } else if (keyEvent.getCode() == KeyCode.UP) {
                    if (!spMain.getVbWait().isVisible()) {
                        btnPlus.fire();
                    }
                    keyEvent.consume();
                } else if (keyEvent.getCode() == KeyCode.DOWN) {
                    if (!spMain.getVbWait().isVisible()) {
                        btnMinus.fire();
                    }
                    keyEvent.consume();
                }
            }
        };
        spMain.setOnKeyPressed(new WeakEventHandler<>(spMainHandler));

        // Ctrl plus wheel zooms by firing the zoom buttons, so a disabled button at 10 % or 300 %
        // stops it; the event is consumed so the pane does not scroll as well, and a plain wheel
        // scrolls as usual.
        scrollEventHandler = scrollEvent -> {
            if (scrollEvent.isControlDown()) {

                if (scrollEvent.getDeltaY() < 0) {
                    btnMinus.fire();
                } else {
                    btnPlus.fire();
                }

                scrollEvent.consume();
            }
        };
        // Registered as a filter so it sees the wheel event before the ScrollPane handles it.
        spView.addEventFilter(ScrollEvent.ANY, new WeakEventHandler<>(scrollEventHandler));
        spView.setPannable(true);

        // Keeps the scroll pane's preferred width in step with the container when the window is
        // resized.
        widthChangeListener = (observable, oldValue, newValue) -> setScrollPaneWidth();
        hbImage.widthProperty().addListener(new WeakChangeListener<>(widthChangeListener));

        imageView.setCache(false);
        // Digit-only check shared by the zoom and page fields; rejected input is replaced by the
        // last accepted value and focus is given back.
        Pattern pattern = Pattern.compile("\\d*");
        txSize.setMaxWidth(100);
        txSize.setText("100");
        // Enter applies the typed zoom, and resize then clamps it, so typing 500 shows 300.
        txSizeHandler = keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                if (pattern.matcher(txSize.getText()).matches()) {
                    size = Integer.parseInt(txSize.getText());
                    resize();
                } else {
                    txSize.setText(String.valueOf(size));
                    Platform.runLater(txSize::requestFocus);
                }
            }
        };
        txSize.setOnKeyReleased(new WeakEventHandler<>(txSizeHandler));
        // Multimedia brings its own start page; in list mode a non-PDF opens on the page whose
        // serial was passed, for example serial 42 at index 2 of pages opens page 3, and otherwise
        // the first page.
        if (multimedia != null) {
            page = multimedia.getPage();
        } else {
            if (!pdf && pages.contains(serial)) {
                page = pages.indexOf(serial) + 1;
            } else {
                page = 1;
            }
        }
        txNumber.setMaxWidth(100);
        txNumber.setText(String.valueOf(page));
        // Enter jumps to the typed page, and setPage clamps it, so 99 in a 5-page set shows page
        // 5.
        txNumberHandler = keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                if (pattern.matcher(txNumber.getText()).matches()) {
                    page = Integer.parseInt(txNumber.getText());
                    setPage();
                } else {
                    txNumber.setText(String.valueOf(page));
                    Platform.runLater(txNumber::requestFocus);
                }
            }
        };
        txNumber.setOnKeyReleased(new WeakEventHandler<>(txNumberHandler));
        if (multimedia != null) {
            lblCount.setText(String.valueOf(multimedia.getMultimediaDatas().size()));
        } else {
            lblCount.setText(String.valueOf(pages.size()));
        }

        // Добавление обработчика Enter для поля с OCR-поиском
        this.txSearchOcrHandler = keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                doSearchOcr();
            }
        };
        txSearchOcr.setOnKeyReleased(new WeakEventHandler<>(txSearchOcrHandler));

        // A PDF is checked with its serial, while separate pages are checked with a null serial.
        checkIfFileIsOcrProcessed(objId, attributeId, pdf ? serial : null);
        // Looking at whether the search terms were passed from some other panel to use them for OCR search
        if (isOcr.getValue()) {
            boolean searchParamsForOcrPassed = false;
            if (attributeId != null
                    && searchParamCollection != null
                    && searchParamCollection.getSearchParams() != null) {
                // Values of the matching parameters are joined with single spaces, for example
                // "war" and "peace" give "war peace", which getOcrSearch later splits back into
                // two words.
                List<SearchParam> acceptableSearchParams = getAcceptableOcrSearchParams(searchParamCollection, attributeId);
                StringBuilder ocrSearchValue = new StringBuilder();
                // If there's just one parameter, there will be no spaces in the results
                acceptableSearchParams.forEach(acceptableSearchParam -> {
                    if (ocrSearchValue.length() > 0) {
                        ocrSearchValue.append(" ");
                    }
                    ocrSearchValue.append(acceptableSearchParam.getValue());
                });
                // Put them into OCR search
                if (ocrSearchValue.length() > 0) {
                    txSearchOcr.setText(ocrSearchValue.toString());
                    searchParamsForOcrPassed = true;
                }
            }
            // No need to wait for user input, search is ready to do
            if (searchParamsForOcrPassed) {

                // This first search runs synchronously in build, unlike performNewOCRSearch; the
                // page ids are set here by hand because getOCRPages reads them and setPage has not
                // run yet.
                List<OCRResultData> ocrNewResult = new ArrayList<>();
                try {
                    ocrToSearch = getOcrSearch();
                    pageObjId = objId;
                    pageAttributeId = attributeId;
                    // For separate pages the serial of the page being opened is used.
                    pageSerial = pdf ? serial : pages.get(page - 1);
                    pageStorageId = storageId;
                    ocrNewResult = getOCRPages();
                    ocrNewResult = setNewOcrRefsPageNumbers(ocrNewResult);
                } catch (Exception e) {
                    log.error("Ошибка получения информации о словах в распознанном документе",e);
                    Dialogs.showError(55, e);
                    // пустой результат в случае ошибки при поиске
                    ocrNewResult.clear();
                }
                // An empty list after an error leaves updateOCRInformation with nothing to do.
                ocrResultRefs = ocrNewResult;
                updateOCRInformation();
            }
        }

        // Besides loading the image, setPage runs buildActions, which caches the attribute that
        // the next line reads from attributeMap.
        setPage();
        Attribute attribute = attributeMap.get(attributeId);
        // Roles listed under not.show.download.buttons.roles for this attribute lose the download
        // button and both print items.
        ComponentUtil.setManaged(!SettingsUtil.isThereLimitationForRole(attribute.getObjType().toString(), attribute.toString(),
                "not.show.download.buttons.roles"), btnDownload);
        if (SettingsUtil.isThereLimitationForRole(attribute.getObjType().toString(), attribute.toString(),
                "not.show.download.buttons.roles")) {
            btnPrintWhole.setVisible(false);
            btnPrint.setVisible(false);
        }
        hbOcrNavigation.visibleProperty().bind(inOcrSearch);
        // Without index-name mode the title bar is emptied and collapsed to zero height.
        if (!inIndexNameSearch.getValue()) {
            hbSobrTitle.getChildren().clear();
            hbSobrTitle.setMaxHeight(0);
        } else {
            lblSobrTitle.setFont(new Font(20));
        }
        // Without OCR data the search controls are removed entirely; with it the page and zoom
        // fields shrink to 70 to make room for them.
        if (!isOcr.getValue()) {
            hbOcrActions.getChildren().clear();
            hbOcrActions.setMaxWidth(0.);
        } else {
            txSize.setMaxWidth(70);
            txNumber.setMaxWidth(70);
        }

        // The delay is read from ocrTextSearchDelay in seconds and accepts a decimal comma, so
        // "0,5" becomes 0.5 s and 500 ms.
        if (isOcr.getValue()) {
            // Задержка перед поиском в секундах, по умолчанию 1.2
            double durationOfOcrDelaySeconds = Double.parseDouble(
                    SettingsUtil.getApplicationProperty("ocrTextSearchDelay", "1.2")
                            .trim()
                            .replace(",",".")
            );
            long durationOfOcrDelayMillis = (long) (durationOfOcrDelaySeconds * 1000);
            // The stream emits the field's current text on subscription; when that text was
            // prefilled and already searched, the flag makes the handler skip this one event.
            skipReactionSearch = true;
            if (StringUtils.isEmpty(txSearchOcr.textProperty().getValue())) {
                skipReactionSearch = false;
            }
            // Итак, есть текстовое поле, где ищется текст, есть время задержки (в секундах) в свойствах, после чего начинается поиск текста в бд
            // для этого нужен запуск таймера после каждого изменения значения текстового поля
            EventStreams.valuesOf(txSearchOcr.textProperty())
                    .successionEnds(Duration.ofMillis(durationOfOcrDelayMillis))
                    .subscribe(ignored -> {
                        // Each pause in typing longer than the delay runs a search, and an emptied
                        // box ends the active search.
                        if (!skipReactionSearch) {
                            doSearchOcr();
                        } else {
                            skipReactionSearch = false;
                        }
            });
        }
        // Loads the localized labels and tooltips last, once all controls are configured.
        setText();
    }

    public void first() {
        page = 1;
        setPage();
    }

    /**
     * May take page below 1, which setPage clamps back to 1.
     */
    public void prev() {
        page--;
        setPage();
    }

    /**
     * May take page above pageSize, which setPage clamps back to pageSize.
     */
    public void next() {
        page++;
        setPage();
    }

    public void last() {
        page = pageSize;
        setPage();
    }

    /**
     * Steps of 10 percentage points; resize clamps the result and disables the button at the
     * limit.
     */
    public void plus() {
        size += 10;
        resize();
    }

    public void minus() {
        size -= 10;
        resize();
    }

    /**
     * Turns the view by 90° per click, adding to the current angle until setPage resets it to 0;
     * when canRotatePreview is true the stored image is also rotated on the server.
     */
    public void rotateLeft() {
        imageView.setRotate(imageView.getRotate() - 90);
        if (Boolean.parseBoolean(SettingsUtil.getApplicationProperty("canRotatePreview", "false"))) {
            rotatePreviewImage("-90");
        }
    }

    public void rotateRight() {
        imageView.setRotate(imageView.getRotate() + 90);
        if (Boolean.parseBoolean(SettingsUtil.getApplicationProperty("canRotatePreview", "false"))) {
            rotatePreviewImage("90");
        }
    }

    /**
     * Поворачивает изображение на сервере на заданное количество градусов, если формат файла это поддерживает
     * @param degree угол поворота
     */
    private void rotatePreviewImage(String degree) {
        // Only extensions containing one of these raster names are rotated on the server, so PDF
        // pages turn in the view only.
        if (pageExt.toLowerCase().contains("jpg") ||
                pageExt.toLowerCase().contains("tif") ||
                pageExt.toLowerCase().contains("tiff") ||
                pageExt.toLowerCase().contains("jpeg") ||
                pageExt.toLowerCase().contains("png")) {
            KaisaServer.rotateImage(pageObjId, pageAttributeId, pageSerial, pageStorageId, degree);
        }
    }

    /**
     * Clamps size, sets the buttons and the text, and scales the fit box from the image's natural
     * size; for example an 800×600 image at 150 % gets a 1200×900 box. While no image is loaded
     * only the controls change.
     */
    private void resize() {
        if (size < 10) {
            size = 10;
        } else if (size > 300) {
            size = 300;
        }
        btnPlus.setDisable(false);
        btnMinus.setDisable(false);
        if (size == 10) {
            btnMinus.setDisable(true);
        }
        if (size == 300) {
            btnPlus.setDisable(true);
        }
        txSize.setText(String.valueOf(size));
        Image image = imageView.getImage();
        if (image != null) {
            imageView.setFitHeight(image.getHeight() * size / 100);
            imageView.setFitWidth(image.getWidth() * size / 100);
            setScrollPaneWidth();
        }
    }

    /**
     * Central step for every page change: clamps page, updates the page buttons, resolves the ids
     * of the page on screen, rebuilds its action buttons, picks the OCR hit on this page, and
     * loads the image on a background task.
     */
    private void setPage() {
        if (page > pageSize) {
            page = pageSize;
        }
        if (page < 1) {
            page = 1;
        }
        btnFirst.setDisable(false);
        btnPrev.setDisable(false);
        btnNext.setDisable(false);
        btnLast.setDisable(false);
        // On a single page both checks hold, so all four page buttons end up disabled.
        if (page == 1) {
            btnFirst.setDisable(true);
            btnPrev.setDisable(true);
        }
        if (page == pageSize) {
            btnNext.setDisable(true);
            btnLast.setDisable(true);
        }

        // Each page starts unrotated in the view.
        imageView.setRotate(0);

        if (multimedia == null) {
            pageObjId = objId;
            pageAttributeId = attributeId;
            pageSerial = pdf ? serial : pages.get(page - 1);
            pageStorageId = storageId;
            // A PDF always uses "pdf"; for example page 3 with only two known extensions falls
            // back to the default.
            pageExt = pdf
                    ? "pdf"
                    : (page <= pageExts.size() && pageExts.get(page - 1) != null
                    ? pageExts.get(page - 1)
                    : "p.jpg"); // Если нет данных по расширению полученного файла - предполагаем по умолчанию что это будет jpeg
            isPdf = pdf;
            pdfPage = page;
        } else {
            MultimediaData data = multimedia.getMultimediaDatas().get(page - 1);
            pageObjId = data.getObjectId();
            pageAttributeId = data.getAttributeId();
            pageSerial = data.getSerial();
            pageStorageId = data.getStorageId();
            pageExt = data.getExt();
            isPdf = data.getExt().contains("pdf");
            // A Multimedia entry carries its own page number inside its file, which may differ
            // from its position in the viewer.
            pdfPage = data.getPage();
        }

        // Runs before any image load, which is why build can read attributeMap right after
        // setPage.
        buildActions();

        // Look at whether this page has an OCR search result.
        // If yes, make it the current OCR result. Otherwise update
        // the navigation buttons for a page with no results
        boolean ocrResultOnPage = false;
        // When a hit lies on this page it becomes current and the hit buttons follow it; otherwise
        // the buttons are disabled only toward a side with no hits left, for example hits on pages
        // 4 and 9 while on page 2 disable first and previous.
        if (!ocrResultRefs.isEmpty()) {
            OCRResultData potentialResultOnPage = getCurrentSearch(pdfPage);
            if (null != potentialResultOnPage) {
                ocrResultCurrent = ocrResultRefs.indexOf(potentialResultOnPage);
                computeCurrentOcrConfig();
                ocrResultOnPage = true;
            } else {
                btnSearchOcrFirst.setDisable(false);
                btnSearchOcrPrevious.setDisable(false);
                btnSearchOcrNext.setDisable(false);
                btnSearchOcrLast.setDisable(false);
                if (page < ocrResultRefs.stream().mapToInt(OCRResultData::getPageNoInPane).min().getAsInt()) {
                    btnSearchOcrFirst.setDisable(true);
                    btnSearchOcrPrevious.setDisable(true);
                } else if (page > ocrResultRefs.stream().mapToInt(OCRResultData::getPageNoInPane).max().getAsInt()) {
                    btnSearchOcrNext.setDisable(true);
                    btnSearchOcrLast.setDisable(true);
                }
            }
        }
        // Values captured on the FX thread for the background task; ocrRefs lets the task tell
        // whether a newer search replaced the list before it finished.
        final List<OCRResultData> ocrRefs = ocrResultRefs;
        final OCRResultData currentResultData = ocrResultOnPage ? ocrResultRefs.get(ocrResultCurrent) : null;

        Task<Image> task = new WaitPaneTask<Image>(spMain) {
            @Override
            protected void succeeded() {
                super.succeeded();
                // Extract current page's tome name to display
                if (isPdf && inIndexNameSearch.getValue()) {
                    // In index-name mode a PDF page shows the tome name taken from its entry's
                    // description.
                    setTitleByDescription(multimedia.getMultimediaDatas().get(page - 1).getDescription());
                }
                // If we've moved as a result of search (OCR, index), set text box
                txNumber.setText(String.valueOf(page));
                // A non-empty task message is shown as a warning in place of the image.
                if (getMessage() != null && !getMessage().isEmpty()) {
                    Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage()));
                } else {
                    Image image = getValue();
                    // Auto-fit applies only while the view is still empty, that is for the first
                    // image shown: if it overflows, the smaller fitting percentage wins, for
                    // example 2000×1000 in a 1020-wide pane with a 400-high view gives 50 and 40,
                    // so size 40.
                    if (image != null
                            && imageView.getImage() == null
                            && (image.getHeight() > spView.getHeight() || image.getWidth() > spMain.getWidth() - 20)) {
                        int width = (int) ((spMain.getWidth() - 20) / image.getWidth() * 100);
                        int height = (int) (spView.getHeight() / image.getHeight() * 100);
                        size = Math.min(height, width);
                    }
                    imageView.setImage(null);
                    imageView.setImage(image);
                    // Applies size to the new image and adjusts the scroll pane width.
                    resize();
                }
            }

            @Override
            protected Image call() {
                Image image = null;
                try {
                    boolean ocrResultIsOnCurrentPage = currentResultData != null;

                    // PDF pages are rendered by PdfService for pdfPage, while other files are
                    // fetched directly by extension; the raw bytes are kept for printing.
                    currentImageData = isPdf ?
                            pdfService.getRawPdfPage(pageObjId, pageAttributeId, pageSerial, pageStorageId, pdfPage).get() :
                            KaisaServer.getImage(pageObjId, pageAttributeId, pageSerial, pageExt);

                    // For index search
                    if (isPdf && inIndexNameSearch.getValue() && !indexNameHighlights.get(page - 1).isHighlightLoaded()) {
                        List<String> toSearch = getIndexNameSearchWordsByDescription(multimedia.getMultimediaDatas().get(page - 1).getDescription());
                        List<String> conditions = new ArrayList<>();
                        List<String> searchValues = new ArrayList<>();
                        for (String wordToSearch : toSearch) {
                            // Words with the LIKEC__ prefix are sent with condition LIKEC after
                            // the prefix is removed, and all other words go with LIKEB; both lists
                            // stay aligned by position.
                            if (!wordToSearch.startsWith("LIKEC__")) {
                                conditions.add("LIKEB");
                                searchValues.add(wordToSearch.trim());
                            } else {
                                conditions.add("LIKEC");
                                searchValues.add(
                                        wordToSearch.substring("LIKEC__".length()).trim()
                                );
                            }
                        }
                        try {
                            List<OCRHighlightData> result = KaisaServer.getIndexHighlight(
                                    pageObjId,
                                    pageAttributeId,
                                    pageSerial,
                                    pageStorageId,
                                    Collections.singletonList(pdfPage),
                                    conditions,
                                    searchValues
                            );
                            indexNameHighlights.get(page - 1).setHighlightData(result);
                            indexNameHighlights.get(page - 1).setHighlightLoaded(true);
                        } catch (Exception e) {
                            log.error("Ошибка получения подсветки для именного указателя! ", e);
                            indexNameHighlights.get(page - 1).setHighlightData(new ArrayList<>());
                            indexNameHighlights.get(page - 1).setHighlightLoaded(false);
                            e.printStackTrace();
                        }
                    }

                    // Make PDF highlights if they're on the current page,
                    // and were not loaded. All else is taken care of by the way we change pages.
                    if (ocrResultIsOnCurrentPage && (null != currentResultData) && !currentResultData.isHighlightLoaded()) {
                        // One request covers the pages of all hits; because the copied list holds
                        // the same hit objects, currentResultData already has its rectangles when
                        // it is painted below, and the copy replaces ocrResultRefs on the FX
                        // thread only if no newer search has swapped the list.
                        if (isPdf) {
                            //Для PDF одной заплаткой фиксятся все результаты поиска, они нам все нужны
                            List<OCRResultData> filledRefs = fillUpPdfWithHighlightInfo(ocrRefs, pageObjId, pageAttributeId, pageSerial, pageStorageId);
                            Platform.runLater(() -> {
                                if (ocrResultRefs == ocrRefs) {
                                    ocrResultRefs = filledRefs;
                                }
                            });
                        } else {
                            //Только для TIFF без разделения, одного изображения, одной заплаткой проходимся по всем результатам
                            List<OCRHighlightData> result = KaisaServer.getOCRHighlight(pageObjId, pageAttributeId, pageSerial, null,
                                Collections.singletonList(1), OCRUtil.createHighlightString(getOcrSearch()));
                            if (result != null && !result.isEmpty()) {
                                currentResultData.setHighlightData(result);
                                currentResultData.setHighlightLoaded(true);
                            }
                        }
                    }

                    if (currentImageData != null) {
                        try (ByteArrayInputStream bais = new ByteArrayInputStream(currentImageData)) {
                            // Picture load
                            image = new Image(bais);

                            if (ocrResultIsOnCurrentPage) {
                                // OCR rectangles are painted before index rectangles, and both use
                                // the same yellow.
                                image = paintHighlights(image, currentResultData);
                            }

                            // Index highlight
                            if (isPdf && inIndexNameSearch.getValue()) {
                                image = paintHighlights(image, indexNameHighlights.get(page - 1));
                            }

                            // Scaling comes after highlighting so the rectangles shrink along with
                            // the page.
                            image = scaleImageToSize(image);
                        } catch (IOException e) {
                            log.error("Error", e);
                            Platform.runLater(() -> Dialogs.showError(23, e));
                        }
                    }
                } catch (Exception e) {
                    log.error("Error", e);
                    // Any failure here leaves image null, so succeeded clears the view; the error
                    // dialog is posted to the FX thread.
                    Platform.runLater(() -> Dialogs.showError(isPdf ? 37 : 38, e));
                }
                return image;
            }
        };
        Loader.execute(task);
    }

    /**
     * Extracts the tome name from the description.
     * @param description page description
     */
    private void setTitleByDescription(String description) {
        // For example a description ending in "_TOMENAME_Volume 2" shows "Volume 2"; a description
        // without the marker leaves the previous title.
        if (description.contains(tomeNamePrefix)) {
            String tomeName = description.substring(description.lastIndexOf(tomeNamePrefix) + tomeNamePrefix.length());
            lblSobrTitle.setText(tomeName);
        }
    }

    /**
     * Получает список слов для поиска по именному указателю из входящего description
     * @param description описание страницы
     */
    private List<String> getIndexNameSearchWordsByDescription(String description) {
        // Strips the tome suffix, then the index-name prefix and, if present, the nickname prefix,
        // which marks a pseudonym; SobrIndexUtil then splits and post-processes what remains, and
        // isWork stays false here.
        List<String> result = new ArrayList<>();
        // Отсекаем имя тома, оставляя исключительно текст для поиска
        if (description.contains(tomeNamePrefix)) {
            description = description.substring(0, description.lastIndexOf(tomeNamePrefix)).trim();
        }
        // флаг является ли описание псевдонимом
        boolean isPseudonym = false;
        // и флаг для произведения
        boolean isWork = false;
        // если начинается на префикс индекснейм
        if (description.startsWith(indexNameSearchPrefix)) {
            // startsWith was checked, so indexOf is 0 and this removes exactly the prefix.
            description = description.substring(description.indexOf(indexNameSearchPrefix) + indexNameSearchPrefix.length());
        }
        // Если описание начинается на никнейм, то это псевдоним
        if (description.startsWith(nickNamePrefix)) {
            description = description.substring(description.indexOf(nickNamePrefix) + nickNamePrefix.length());
            isPseudonym = true;
        }
        description = description.trim();
        // Разбиваем описание на слова для поиска
        List<String> wordsToSearch = SobrIndexUtil.getSearchWordsOfIndex(description, isPseudonym, isWork);
        if (wordsToSearch.isEmpty()) {
            return result;
        }
        // Обработка списка слов
        SobrIndexUtil.additionalProcessingOfSearchWords(wordsToSearch);
        result = wordsToSearch;
        return result;
    }


    /**
     * Add some highlights to an image.
     * @param image source image
     * @param currentResultData highlight data to paint
     */
    private Image paintHighlights(Image image, OCRResultData currentResultData) {
        // Highlight coordinates are fractions of the page size: leftX 0.25 on a 1000-px-wide image
        // starts at x 250, and width 0.1 gives 101 px because of the extra pixel added to cover
        // rounding.
        java.awt.Image highlightImg = SwingFXUtils.fromFXImage(image, null);
        BufferedImage bufferedImage = convertToBufferedImage(highlightImg);
        Graphics2D pdfGraphics = bufferedImage.createGraphics();
        // Semi-transparent yellow highlight
        pdfGraphics.setColor(new Color(255, 255, 12, 100));

        // Nothing to paint without result data
        if (null != currentResultData) {
            currentResultData.getHighlightData().forEach(data -> pdfGraphics
                    .fillRect((int) Math.floor(bufferedImage.getWidth() * data.getLeftX()),
                            (int) Math.floor(bufferedImage.getHeight() * data.getLeftY()),
                            (int) Math.ceil(bufferedImage.getWidth() * data.getWidth()) + 1,
                            (int) Math.ceil(bufferedImage.getHeight() * data.getHeight()) + 1)
            );
        }
        pdfGraphics.dispose();
        // Returns a new JavaFX image, and the one passed in is not changed.
        image = SwingFXUtils.toFXImage(bufferedImage, null);
        return image;
    }

    /**
     * Возвращает изображение, отмасштабированное под размер из свойства image.quality.for.roles, если пользователь
     * принадлежит к ролям, указанным в свойстве image.size.limitation.roles.
     * @param image исходное изображение
     */
    private Image scaleImageToSize(Image image) {
        // For roles listed under image.size.limitation.roles, the longer side is set to
        // image.quality.for.roles pixels and the other side keeps the aspect ratio, for example
        // 2000×1000 with 800 gives 800×400; an empty property leaves the image unchanged.
        Attribute attribute = attributeMap.get(attributeId);
        if (SettingsUtil.isThereLimitationForRole(attribute.getObjType().toString(),attribute.toString(),"image.size.limitation.roles")) {
            String size = SettingsUtil.getApplicationProperty("image.quality.for.roles", "");
            if (!size.equals("")) {
                double height = image.getHeight(), width = image.getWidth();
                double newHeight = 0, newWidth = 0;
                if (width >= height) {
                    double ratio = height / width;
                    newWidth = Double.parseDouble(size);
                    newHeight = newWidth * ratio;
                } else {
                    double ratio = width / height;
                    newHeight = Double.parseDouble(size);
                    newWidth = newHeight * ratio;
                }

                java.awt.Image scaleImg = SwingFXUtils.fromFXImage(image, null);
                scaleImg = scaleImg.getScaledInstance((int) newWidth, (int) newHeight, java.awt.Image.SCALE_FAST);
                BufferedImage bufferedImage = convertToBufferedImage(scaleImg);
                image = SwingFXUtils.toFXImage(bufferedImage, null);
            }
        }
        return image;
    }

    private Integer[] getDimensions(String size) {
        Integer sides[] = new Integer[2];
        if (!size.equals("")) {
            size = size.toLowerCase();
            if (size.contains("x") || size.contains("х")) {
                size = size.replaceAll("х", "x");
                String[] dimensions = size.split("x");
                if (dimensions.length == 2) {
                    try {
                        sides[0] = Integer.parseInt(dimensions[0].trim());
                        sides[1] = Integer.parseInt(dimensions[1].trim());
                    } catch (NumberFormatException e) {
                        log.error("Неверный формат разрешения", e);
                    }
                }
            }
        }
        return sides;
    }

    /**
     * Converts a given Image into a BufferedImage
     *
     * @param img The Image to be converted
     * @return The converted BufferedImage
     */
    public static BufferedImage convertToBufferedImage(java.awt.Image img) {
        // Returns the same object when it is already a BufferedImage, so drawing on the result
        // then changes the image that was passed in.
        if (img instanceof BufferedImage) {
            return (BufferedImage) img;
        }

        // Create a buffered image with transparency
        BufferedImage bi = new BufferedImage(
                img.getWidth(null), img.getHeight(null),
                BufferedImage.TYPE_INT_ARGB);

        // Draw the image on to the buffered image
        Graphics2D graphics2D = bi.createGraphics();
        graphics2D.drawImage(img, 0, 0, null);
        graphics2D.dispose();

        return bi;
    }

    /**
     * Rebuilds the action buttons for the current page's attribute from its imageViewerAction
     * parameter. The attribute is found by scanning every object type in the metadata and cached;
     * computeIfAbsent stores nothing when the scan returns null, so a miss is scanned again on
     * each page.
     */
    private void buildActions() {
        hbActions.getChildren().clear();
        Attribute attribute = attributeMap.computeIfAbsent(pageAttributeId, k -> {
            HashMap<Long, ArrayList<ObjType>> objTypes = KaisaServer.getAllMetaData().getObjTypes();
            for (List<ObjType> objTypeList : objTypes.values()) {
                for (ObjType objType : objTypeList) {
                    Attribute attr = ObjTypeUtil.getAttributeById(objType, pageAttributeId);
                    if (attr != null) {
                        return attr;
                    }
                }
            }
            return null;
        });
        if (attribute != null && attribute.getParams() != null) {
            String listAction = attribute.getParams().get("imageViewerAction");
            if (StringUtils.isNotEmpty(listAction)) {
                actionEvents.clear();
                List<ActionMeta> actionMetas = ActionMetaUtil.generateActionList(listAction);
                for (ActionMeta actionMeta : actionMetas) {
                    Button button = new Button();
                    button.setTooltip(ButtonUtil.getTooltip(actionMeta.getText()));
                    button.setGraphic(ImageUtil.createImageView(actionMeta.getUrl()));
                    // Each handler captures its own ActionMeta, so every button runs its own
                    // action against the page shown at click time.
                    EventHandler<ActionEvent> handler = event -> processAction(actionMeta);
                    actionEvents.add(handler);
                    button.setOnAction(new WeakEventHandler<>(handler));
                    hbActions.getChildren().add(button);
                }
            }
        }
    }

    /**
     * Обработчик нажатия кнопки для картинки.
     * @param action действие кнопки
     */
    private void processAction(ActionMeta action) {
        // The current page's serial and attribute id go as strings, for example serial 7 becomes
        // "7", together with the page's object id and the view's wait pane.
        Map<String, String> params = new HashMap<>();
        params.put("serial", "" + pageSerial);
        params.put("attributeId", "" + pageAttributeId);

        ActionParameters actionParameters = new ActionParameters();
        actionParameters.setParams(params);

        CommandService.processAction(action, pageObjId, null, spMain, actionParameters);
    }

    /**
     * Texts come from the imageViewerMessages bundle, so this can be called again to relabel the
     * controls.
     */
    public void setText() {
        ResourceBundle rb = MessageUtil.getResourceBundle("imageViewerMessages");
        lblFrom.setText(rb.getString("lblFrom"));
        lblSize.setText(rb.getString("lblSize"));
        lblNumber.setText(rb.getString("lblNumber"));
        btnFirst.setTooltip(ButtonUtil.getTooltip(rb.getString("btnFirst")));
        btnPrev.setTooltip(ButtonUtil.getTooltip(rb.getString("btnPrev")));
        btnNext.setTooltip(ButtonUtil.getTooltip(rb.getString("btnNext")));
        btnLast.setTooltip(ButtonUtil.getTooltip(rb.getString("btnLast")));
        btnPlus.setTooltip(ButtonUtil.getTooltip(rb.getString("btnPlus")));
        btnMinus.setTooltip(ButtonUtil.getTooltip(rb.getString("btnMinus")));
        btnRotateLeft.setTooltip(ButtonUtil.getTooltip(rb.getString("btnRotateLeft")));
        btnRotateRight.setTooltip(ButtonUtil.getTooltip(rb.getString("btnRotateRight")));
        btnDownload.setTooltip(ButtonUtil.getTooltip(rb.getString("btnDownload")));
        txSearchOcr.setPromptText(rb.getString("lblSearchOcr"));
    }

    /**
     * Fits the scroll pane to the image width plus a 4-px margin but never beyond the container,
     * for example a 600-px image in an 800-px box gives 604 and a 900-px image gives 800.
     */
    private void setScrollPaneWidth() {
        if (imageView.getFitWidth() + 4 > hbImage.getWidth()) {
            spView.setPrefWidth(hbImage.getWidth());
        } else {
            spView.setPrefWidth(imageView.getFitWidth() + 4);
        }
    }

    /**
     * Suggests "<pdfPage>.<ext>" as the file name, using the extension after the last dot, so
     * "p.jpg" on page 3 gives "3.jpg"; it downloads only when a file was chosen that does not
     * exist yet.
     */
    public void doDownload(ActionEvent event) {
        FileChooserUtil.setTitle(MessageUtil.getMessage("fileMessages", "titleSave"));
        String ext = pageExt;
        if (ext.contains(".")) {
            ext = ext.substring(ext.lastIndexOf(".") + 1);
        }
        FileChooserUtil.setInitialFileName(pdfPage + "." + ext);
        if (StringUtils.isNotEmpty(ext)) {
            FileChooserUtil.addExtensionFilter(ext, "*" + ext);
        }

        File newFile = FileChooserUtil.showSaveDialog(Loader.getMainStage());
        if (newFile != null && !newFile.exists()) {
            FileService.getFile(null, newFile, pageObjId, pageAttributeId, pageSerial, "." + ext, false);
        }
    }

    /**
     * Opens the modal printer dialog, then sends the raw bytes of the page on screen with the
     * chosen number of copies; nothing prints without a chosen printer or a loaded page, and an
     * empty result is turned into a PrintException shown as a warning.
     */
    public void doPrint(ActionEvent event) {
        try {
            PrintBarcodeController printBarcodeController = createPrintPropertyWindow();
            if (printBarcodeController.isPrinterIsSelected() && Objects.nonNull(currentImageData)) {
                PrintService printService = printBarcodeController.getResult().orElseThrow(PrintException::new);
                Integer copies = printBarcodeController.getCopiesCount();
                filePrinterService.printFile(printService, currentImageData, copies);
            }
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        } catch (PrintException e) {
            Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"),
                    MessageUtil.getMessage("errorMessages", "printFileError"));
        }
    }

    /**
     * Prints the whole stored file by its ids and extension rather than the shown page;
     * currentImageData is checked only as a sign that a page has loaded.
     */
    public void doPrintWholeFile(ActionEvent event) {
        try {
            PrintBarcodeController printBarcodeController = createPrintPropertyWindow();
            if (printBarcodeController.isPrinterIsSelected() && Objects.nonNull(currentImageData)) {
                PrintService printService = printBarcodeController.getResult().orElseThrow(PrintException::new);
                filePrinterService.printWholeFile(printService, pageObjId, pageAttributeId, pageSerial, pageExt);
            }
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        } catch (PrintException e) {
            Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"),
                    MessageUtil.getMessage("errorMessages", "printFileError"));
        }
    }

    /**
     * Builds the print dialog from FXML, labels its controls from printMessages, and blocks in
     * showAndWait until it closes, so callers can read the choice right after.
     */
    private PrintBarcodeController createPrintPropertyWindow() throws IOException {
        ResourceBundle rb = MessageUtil.getResourceBundle("printMessages");
        WindowData window = new WindowBuilder("/fxml/printBarcode.fxml", MessageUtil.getMessage("printMessages", "title")).build();
        window.getStage().initOwner(null);
        PrintBarcodeController printBarcodeController = (PrintBarcodeController) window.getController();
        printBarcodeController.init(null, null, false);
        printBarcodeController.cbUseDefaultPrinter.setText(rb.getString("cbUseDefaultPrinter"));
        printBarcodeController.lblText.setText(rb.getString("lblText"));
        printBarcodeController.lblPage.setText(rb.getString("lblPage"));
        printBarcodeController.btnSave.setText(rb.getString("btnSave"));
        printBarcodeController.btnPrint.setText(rb.getString("btnPrint"));
        printBarcodeController.btnCancel.setText(rb.getString("btnCancel"));
        window.showAndWait();
        return printBarcodeController;
    }

    /**
     * Узнаём, прошёл ли этот файл OCR, хранятся ли данные о его словах
     * @param objectsId идентификатор объекта
     * @param attributeId идентификатор атрибута
     * @param serialNumber порядковый номер файла
     */
    private void checkIfFileIsOcrProcessed(Long objectsId, Long attributeId, Long serialNumber) {
        // Any error is logged and treated as no OCR data, which removes the search controls in
        // build without telling the user.
        try {
            isOcr.setValue(KaisaServer.isOCRProcessed(objectsId, attributeId, serialNumber));
        } catch (Exception e) {
            log.error("Ошибка получения информации о существовании распознанного файла", e);
            // Ошибку пользователю не показываем
            isOcr.setValue(false);
        }
    }

    /**
     * For example "  war   peace " gives [war, peace]; the list is empty when the file has no OCR
     * data or the box is blank, and it is mutable because clearOcrSearch clears it.
     */
    private List<String> getOcrSearch() {
        if (!isOcr.getValue()) {
            return new ArrayList<>();
        }
        String rawSearch = txSearchOcr.getText();
        rawSearch = rawSearch == null ? "" : rawSearch.trim();
        if (StringUtils.isEmpty(rawSearch)) {
            return new ArrayList<>();
        }
        // Слова поиска разделяются пробельными символами
        return new ArrayList<>(Arrays.asList(rawSearch.split("\\s+")));
    }

    /**
     * Событие OCR для кнопки "Поиск в документе", запускается при каждом нажатии на кнопку
     */
    public void doSearchOcr() {
        // An empty query ends the active search instead of sending a request.
        ocrToSearch = getOcrSearch();
        if (!ocrToSearch.isEmpty()) {
            performNewOCRSearch();
        } else {
            clearOcrSearch();
        }
    }

    /**
     * Runs the query on a background task using the ids of the page on screen; on success the
     * numbered hits become the results and the view jumps to the first one, while an empty result,
     * a cancellation or an error ends the search.
     */
    private void performNewOCRSearch() {
        Task<List<OCRResultData>> task = new WaitPaneTask<List<OCRResultData>>(spMain) {
            @Override
            protected void failed() {
                // After a failure the current page is reloaded so that the overlay and the buttons
                // are consistent again.
                super.failed();
                setPage();
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                if (getMessage() != null && !getMessage().isEmpty()) {
                    Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage()));
                } else {
                    // Replaces the results only on success, so a shown warning keeps the previous
                    // hits.
                    ocrResultRefs = getValue();
                    if (!ocrResultRefs.isEmpty()) {
                        updateOCRInformation();
                        setPage();
                    } else {
                        clearOcrSearch();
                    }
                }
            }

            @Override
            protected List<OCRResultData> call() {
                // ocrToSearch is non-empty here, doSearchOcr checks it before starting the search
                List<OCRResultData> ocrNewResult = new ArrayList<>();
                try {
                    // Check for cancellation between the steps
                    if (isCancelled()) {
                        throw new InterruptedException();
                    }
                    ocrNewResult = getOCRPages();

                    if (isCancelled()) {
                        throw new InterruptedException();
                    }
                    ocrNewResult = setNewOcrRefsPageNumbers(ocrNewResult);

                    if (isCancelled()) {
                        throw new InterruptedException();
                    }
                } catch (InterruptedException e) {
                    log.error("Exiting OCR query gracefully", e);

                    // если поступило прерывание
                    ocrNewResult.clear();
                    // clearOcrSearch touches controls, so it is posted to the FX thread.
                    Platform.runLater(() -> clearOcrSearch());
                } catch (Exception e) {
                    log.error("Ошибка получения информации о словах в распознанном документе",e);
                    Platform.runLater(() -> Dialogs.showError(55, e));
                    // пустой результат в случае ошибки при поиске
                    ocrNewResult.clear();
                    Platform.runLater(() -> clearOcrSearch());
                }
                return ocrNewResult;
            }
        };
        Loader.execute(task);
    }

    private List<OCRResultData> getOCRPages() throws Exception {
        // Uses the page ids set by setPage or by build; the serial is left out when
        // ocrUseSearchBySerialNumber is false.
        return KaisaServer.getOCRPages(
                pageObjId,
                pageAttributeId,
                ocrUseSearchBySerialNumber ? pageSerial : null,
                ocrToSearch);
    }

    /**
     * Изменяет информацию о поиске при завершении поиска.
     */
    private void updateOCRInformation() {
        // Selects the first hit and moves page to its page, while an empty list changes nothing;
        // the caller must then call setPage to show it.
        if (!ocrResultRefs.isEmpty()) {
            inOcrSearch.setValue(true);
            ocrResultCurrent = 0;
            ocrResultSize = ocrResultRefs.size();
            computeCurrentOcrData();
            inOcrSearch.setValue(true);
        }
    }

    /**
     * Checks if we are currently in search mode and have results
     * @return true if we are not in search mode or have no results
     */
    private boolean notInSearch() {
        // Both conditions are checked because the flag and the count are updated in separate
        // steps.
        return !inOcrSearch.getValue() || ocrResultSize == 0;
    }

    public void goToOcrFirstResult() {
        if (notInSearch()) {
            return;
        }

        // Callers such as setPage then load the hit's page and re-evaluate which hit is current
        // there.
        ocrResultCurrent = 0;
        computeCurrentOcrData();
        setPage();
    }

    public void goToOcrPreviousResult() {
        if (notInSearch()) {
            return;
        }

        // Hits are sorted by page, so this picks the last hit on an earlier page; for example hits
        // on pages 2, 2 and 5 viewed from page 5 give index 1, and with no earlier hit the index
        // stays.
        OCRResultData nextDataFromCurrentPage = ocrResultRefs.stream()
                .filter(data -> data.getPageNoInPane() < page)
                .reduce((first, second) -> second)
                .orElse(null);
        if (null != nextDataFromCurrentPage) {
            ocrResultCurrent = ocrResultRefs.indexOf(nextDataFromCurrentPage);
        }

        computeCurrentOcrData();
        setPage();
    }

    public void goToOcrNextResult() {
        if (notInSearch()) {
            return;
        }

        // Takes the first hit on a later page, skipping further hits on the current one; for
        // example hits on pages 2, 5, 5 and 8 viewed from page 5 jump to page 8.
        OCRResultData nextDataFromCurrentPage = ocrResultRefs.stream()
                .filter(data -> data.getPageNoInPane() > page)
                .findFirst().orElse(null);

        if (null != nextDataFromCurrentPage) {
            ocrResultCurrent = ocrResultRefs.indexOf(nextDataFromCurrentPage);
        }

        computeCurrentOcrData();
        setPage();
    }

    public void goToOcrLastResult() {
        if (notInSearch()) {
            return;
        }

        // With no results notInSearch has already returned, so the index is never -1 here.
        ocrResultCurrent = ocrResultSize - 1;
        computeCurrentOcrData();
        setPage();
    }

    /**
     * Computes which page we're currently on and prepares config data, if we've got any results.
     */
    private void computeCurrentOcrData() {
        // Clamps the index first, then moves page to the selected hit's page when that number is
        // not negative.
        if (!ocrResultRefs.isEmpty()) {
            computeCurrentOcrConfig();
            OCRResultData currentResultData = ocrResultRefs.get(ocrResultCurrent);
            Integer pageNo = currentResultData.getPageNoInPane();
            if (pageNo > -1) {
                page = pageNo;
            }
        }
    }

    /**
     * Prepares config data for OCR search.
     */
    private void computeCurrentOcrConfig() {
        // Clamps the index into 0..ocrResultSize - 1 and enables all hit buttons except toward an
        // end; with a single hit all four are disabled.
        if (ocrResultCurrent > ocrResultSize - 1) {
            ocrResultCurrent = ocrResultSize - 1;
        }
        if (ocrResultCurrent < 0) {
            ocrResultCurrent = 0;
        }
        btnSearchOcrFirst.setDisable(false);
        btnSearchOcrPrevious.setDisable(false);
        btnSearchOcrNext.setDisable(false);
        btnSearchOcrLast.setDisable(false);
        if (ocrResultCurrent == 0) {
            btnSearchOcrFirst.setDisable(true);
            btnSearchOcrPrevious.setDisable(true);
        }
        if (ocrResultCurrent == ocrResultSize - 1) {
            btnSearchOcrNext.setDisable(true);
            btnSearchOcrLast.setDisable(true);
        }
    }

    /**
     * Updates page order and new indices.<br>
     * If this one is a supermultimedia, returns empty list.
     * @param ocrResults search results you'd like to prefill
     * @return same data, but with prefilled page numbers, if we're dealing with a normal Multimedia.<br>
     * Empty list otherwise.
     */
    private List<OCRResultData> setNewOcrRefsPageNumbers(List<OCRResultData> ocrResults) {
        // PDF hits are 0-based, so page 0 becomes 1; single-image hits map to their file's place
        // in pages, for example serial 42 at index 2 gives 3, while a serial not in pages gives -1
        // + 1 = 0 and is filtered out. Inner pages of multi-page files are not renumbered. The hit
        // objects are updated in place, and Multimedia views always get an empty list.
        List<OCRResultData> result = new ArrayList<>(ocrResults);
        if (multimedia != null) {
            // This means that we're looking at OCR search in a supermultimedia
            result.clear();
            return result;
        }
        // Setting new page numbers
        for (OCRResultData resultData : result) {
            Integer pageNo;
            if (pdf) {
                // PDF page nums within file start at 0
                pageNo = resultData.getPageNo() + 1;
            } else {
                // Если getPageNo > 0, значит это многостраничный файл. А если нет, то это один рисунок без разбиения на поры
                if (resultData.getPageNo() > 0) {
                    pageNo = -1;
                } else {
                    pageNo = pages.indexOf(resultData.getSerialNumber()) + 1;
                }
            }
            // if -1 was not set, we've got a page number for this result
            if (pageNo > -1) {
                // The filter below then keeps only hits numbered above 0, sorted by page.
                resultData.setPageNoInPane(pageNo);
            }
        }
        // Filtering out those of the results that were not on proper pages
        result = result.stream()
                .filter(data -> data.getPageNoInPane() > 0)
                .sorted(Comparator.comparing(OCRResultData::getPageNoInPane))
                .collect(Collectors.toList());

        return result;
    }

    /**
     * Acts only while hits exist: it empties the query, hides the navigation and reloads the
     * current page, so no hit is current any more.
     */
    private void clearOcrSearch() {
        // No need to do anything if we're already in pure mode
        if (ocrResultSize > 0) {
            ocrToSearch.clear();
            inOcrSearch.setValue(false);
            ocrResultCurrent = 0;
            ocrResultSize = 0;
            setPage();
        }
    }

    /**
     * Постараться определить, есть ли на текущей странице результат поиска и обработать ошибку поиска
     * @param pdfPage номер страницы
     */
    private OCRResultData getCurrentSearch(Integer pdfPage) {
        // Возможно ли в рамках одной страницы PDF получить два соотвествующих запросу результата
        if (inOcrSearch.getValue() && !ocrResultRefs.isEmpty()) {
            // Returns the first hit numbered with this page, or null when there is none, no active
            // search, or more than two hits on the page, which also posts a warning.
            List<OCRResultData> fittingRefs = ocrResultRefs.stream()
                    .filter(ocrResultData -> Objects.equals(ocrResultData.getPageNoInPane(), pdfPage))
                    .collect(Collectors.toList());
            if (fittingRefs.size() > 2) {
                Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"),
                        MessageUtil.getMessage("errorMessages", "tooManyOcrFoundError")));
                return null;
            }
            return fittingRefs.isEmpty() ? null : fittingRefs.get(0);
        }
        return null;
    }

    /**
     * Requests highlights for every hit's page in a single call and gives each hit the rectangles
     * whose page number equals its own, so hits on the same page share the same rectangles; the
     * returned list is a copy holding the same hit objects, which are changed in place.
     */
    private List<OCRResultData> fillUpPdfWithHighlightInfo(List<OCRResultData> ocrResults, Long objId, Long attributeId, Long serialNumber, Long storageId) throws Exception {
        List<OCRResultData> result = new ArrayList<>(ocrResults);
        // Gathering the page of each PDF OCR result, highlighting all of them at once
        List<Integer> pageNosToHighlight = ocrResults.stream()
                .map(OCRResultData::getPageNoInPane)
                .collect(Collectors.toList());
        List<OCRHighlightData> resultHighlight = KaisaServer
                .getOCRHighlight(
                        objId,
                        attributeId,
                        serialNumber,
                        storageId,
                        pageNosToHighlight,
                        OCRUtil.createHighlightString(getOcrSearch())
                );
        // Filling up results with highlight data
        for (OCRResultData ocrResultData : result) {
            List<OCRHighlightData> resultForPage = resultHighlight.stream()
                    .filter(ocrHighlightData -> Objects.equals(ocrHighlightData.getPageNum(), ocrResultData.getPageNoInPane()))
                    .collect(Collectors.toList());
            ocrResultData.setHighlightLoaded(true);
            ocrResultData.setHighlightData(resultForPage);
        }
        return result;
    }

    /**
     * Spring supplies both services; every other field is set by init, build or the FXML loader.
     */
    public ImageViewerController(PdfService pdfService,
                                 FilePrinterService filePrinterService) {
        this.pdfService = pdfService;
        this.filePrinterService = filePrinterService;
    }
}
