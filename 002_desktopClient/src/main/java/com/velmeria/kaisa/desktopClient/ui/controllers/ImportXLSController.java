/*
 * Imports rows from the first sheet of a spreadsheet as server objects of one object type, with
 * each sheet column mapped to an attribute through an ImportXLSPane. init must run first:
 * parseStartInfo reads the header row and the object numbers in column 0, and then one pane is
 * built per named column. doImport starts a background Task that walks the rows and groups
 * consecutive rows with the same column-0 number into one object. It fills that object through
 * parseRow and processRowValue and stores it with saveObject, finding or creating connected
 * objects and uploading attached files along the way. Each outcome is copied into a companion
 * "_report" workbook, which is rewritten to disk after every copied row.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.ImportXLSData;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.util.FileChooserUtil;
import com.velmeria.kaisa.desktopClient.util.ImportXLSUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.desktopClient.util.XLSUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.SearchCondition;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SearchResult;
import com.velmeria.kaisa.util.ObjUtil;
import com.velmeria.kaisa.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.FileSystemException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Per-object state is shared between methods through fields: getNewObj sets successfullySearch and
 * searchInCurrentRowById, parseRow and processRowValue add to incorrectObject, and saveObject
 * reads all three. The task loop therefore always calls getNewObj, then parseRow for each row of
 * the object, then saveObject, before it starts the next object.
 */
public class ImportXLSController {
    private static final String REPORT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Used only by formatImportElapsedTimeReportString to split a duration in milliseconds into
     * minutes and seconds.
     */
    private static final int MILLIS_IN_SECOND = 1000;
    private static final long SECONDS_IN_MINUTE = 60;

    private static Logger log = LogManager.getLogger(ImportXLSController.class);

    /**
     * A header equal to this text, ignoring case, marks the column that holds object ids for
     * search by ID. Such a column gets no pane.
     */
    private static String ID_COLUMN_NAME = "ID";

    /**
     * The public controls are never created in this class. init and setText expect them to be set
     * already and only configure them.
     */
    public CheckBox cbParentObject;
    public Label lblCreate;
    public Label lblProgressCount;
    public Label lblFrom;
    public Label lblProgressAll;
    public ProgressBar pbWork;
    public TextArea taLog;
    public Button btnImport;
    public Button btnCancel;
    public VBox vbAttributes;
    public Label lblCount;
    public Label lblIdSearch;
    public CheckBox cbIncorrectValue;
    public CheckBox cbCreateObj;
    public BorderPane bpMain;
    public TextField tfDirectoryPath;
    public Button btnSelectDirectory;
    /**
     * Accepts an optional minus sign, digits and an optional fraction after a comma or a dot, so
     * "-12,5" and "7" match but "1e3" and "12." do not. The same pattern checks column-0 object
     * numbers, values of attribute type 2 and numeric date serials of type 3.
     */
    private Pattern numberPattern = Pattern.compile("-?\\d+(?:[,.]\\d+)?");
    /**
     * Two digits, a dot, two digits, a dot and two to four digits, for example "05.03.2021". A
     * match only selects the text-date branch; the actual parse happens later in processRowValue.
     */
    private Pattern datePattern = Pattern.compile("\\d{2}[.]\\d{2}[.]\\d{2,4}");

    private File file;
    private Obj parentObj;
    private ObjType objType;
    /**
     * first, last and all are filled by parseStartInfo. all grows each time the column-0 number
     * differs from the previous numbered row, so the sequence 1,1,2,1 gives all = 3 and not 2.
     */
    private Integer first;
    private Integer last;
    private Integer all;
    /**
     * Bound to lblProgressCount in setText. The task only changes it through Platform.runLater, so
     * the bound label is updated on the FX thread.
     */
    private IntegerProperty count;
    /**
     * The physical cell count of the header row. Later it also serves as the index of the status
     * column that the report methods write, with the message column at columns + 1.
     */
    private int columns;
    /**
     * Maps column index to header text, starting at index 1 because column 0 holds object numbers.
     * Insertion order keeps the panes in sheet column order.
     */
    private Map<Integer, String> hashMapColunmName;
    private List<ImportXLSPane> importXLSPanes;
    /**
     * Error texts for the object currently being built. The task replaces this list whenever a new
     * object starts, and saveObject appends it to the messages it writes to the report.
     */
    private List<String> incorrectObject = new ArrayList<>();
    private String btnCancelText;
    private String btnCloseText;
    private String emptyColumnErrorText;
    private String emptyAttributeErrorText;
    private String saveObjectText;
    private String saveObjectEndText;
    private String saveObjectLongEndText;
    private String saveObjectRewriteIdLongEndText;
    private String saveObjectErrorText;
    private String saveObjectSaveObjErrorText;
    private String saveObjectErrorObjText;
    private String saveObjectCodeText;
    private String valueText;
    private String saveFileErrorText;
    private String saveFileDictErrorText;
    private String otherErrorsText;
    private String idObjectText;
    private String incorrectAttributeText;
    private String finishWorkText;
    private String proccessColumnText;
    private String selectDirectoryText;
    private String separator = File.separator;
    /**
     * Matches a run of letters followed by a dot at a word start, so "St. Main" becomes "Main"
     * when abbreviations are cut for a dictionary search.
     */
    private Pattern addressPattern = Pattern.compile("\\b\\p{L}+\\.");
    /**
     * Maps each reference attribute of the imported type to the attribute of the connected type
     * that it fills. Built in init and read when reference values are copied into a created
     * dictionary object.
     */
    private HashMap<Attribute, Attribute> referredAttributes = new LinkedHashMap<>();
    /**
     * For each dictionary attribute, maps its reference attributes to the referred attributes in
     * the connected type. Both the search conditions and the cache names with the "_REF" suffix
     * are built from this map.
     */
    private Map<Attribute, Map<Attribute, Attribute>> connectedAttributesWithRefs = new LinkedHashMap<>();
    /**
     * Rebuilt by every doImport. Maps the id of a column attribute linked to the parent hierarchy
     * to the attribute in its connected type that points at the parent's type.
     */
    private HashMap<Long, Attribute> parentLinkAttributes = new LinkedHashMap<>();
    /**
     * For each hierarchy-linked attribute id, holds the connected-type objects already linked to
     * parentObj. Objects created during the run are appended, so later rows can find them.
     */
    private HashMap<Long, List<Obj>> childObjectsOfParent = new LinkedHashMap<>();
    /**
     * Stands in for a single backslash inside a hierarchical value, so "A\B" becomes
     * "A[[[SUBLEVEL]]]B". Level names are joined with it and split on it when they are compared.
     */
    private String hierarchySymbol = "[[[SUBLEVEL]]]";
    /**
     * Column index to attribute, as read from the template by
     * CreateImportXLSTemplateController.readTemplate. Each pane gets the entry for its column as
     * its starting choice.
     */
    private Map<Integer, Attribute> attributeMap;
    private ObjectsListPane objectsListPane;
    /**
     * The listeners and handlers are kept in fields because the controls only receive weak
     * wrappers. Without these strong references they could be garbage collected and stop firing.
     */
    private ChangeListener<Number> bpMainWidthChangeListener;
    private ChangeListener<Number> tfDirectoryWidthChangeListener;
    private EventHandler<ActionEvent> btnCancelHandler;
    private EventHandler<WindowEvent> btnCancelWindowHandler;
    private Stage stage;

    /**
     * Dictionary objects created in this run, keyed by connected type id and then by name plus
     * reference suffix. Later rows with the same value reuse them instead of creating duplicates.
     */
    private Map<Long, Map<String, Obj>> createdMap = new HashMap<>();
    /**
     * Both flags describe the current object. Calls to getNewObj without a row, such as those that
     * create dictionary levels, leave them unchanged.
     */
    private boolean successfullySearch;
    private boolean searchById = false;
    private boolean searchInCurrentRowById = false;
    /**
     * Index of the first ID column, or -1 when there is none. A second ID column is ignored
     * completely.
     */
    private int idColumnNo = -1;
    /**
     * Next free row index in the report sheet. Every writeReportRow call appends at this index and
     * increments it, so report rows follow call order, not sheet order.
     */
    private int reportRowsWritten = 0;
    private String dictionaryAttributeNotEditableText;
    private String fileReportErrorMessage;
    /**
     * Cache of name to object for createGeographyHierarchy. It lives for the controller's
     * lifetime, so levels created for one row are found by later rows.
     */
    private Map<String, Obj> existedGeography = new HashMap<>();

    /**
     * The order of steps matters. file and objType must be set before parseStartInfo reads the
     * workbook, count must exist before setText binds to it, and the panes can only be built once
     * the headers and the template mapping are known.
     */
    public void init(Stage stage, Obj parentObj, ObjType objType, File file, ObjectsListPane objectsListPane) {
        this.stage = stage;
        this.parentObj = parentObj;
        this.objType = objType;
        this.file = file;
        hashMapColunmName = new LinkedHashMap<>();
        importXLSPanes = new ArrayList<>();
        count = new SimpleIntegerProperty(0);
        this.objectsListPane = objectsListPane;
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        bpMain.setPrefHeight(bounds.getHeight() / 1.2);
        // Fills hashMapColunmName, attributeMap and first/last/all. searchById is computed right
        // after it from the header texts.
        parseStartInfo();
        this.searchById = hashMapColunmName.values().stream().anyMatch(value -> value != null && value.equalsIgnoreCase(ID_COLUMN_NAME));

        // Must run after parseStartInfo, because lblCount shows first and last and lblProgressAll
        // shows all.
        setText();
        if (!this.searchById) {
            lblIdSearch.setManaged(false);
            lblIdSearch.setVisible(false);
        }

        cbCreateObj.setDisable(true);
        // With a saved parent, the checkbox starts selected and its label gains the parent's main
        // list attribute value and id. If the type lookup fails, an error dialog is shown and the
        // label still gets the id with empty text.
        if (parentObj != null && parentObj.getId() != null) {
            String text = "";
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
            cbParentObject.setSelected(true);
            cbParentObject.setText(cbParentObject.getText() + " " + text + "(ID: " + parentObj.getId() + ")");
        } else {
            cbParentObject.setDisable(true);
        }
        // Keeps the progress bar 20 px narrower than the window, and the directory field 20 px
        // narrower than the window minus the select button.
        bpMainWidthChangeListener = (observable, oldValue, newValue) -> pbWork.setPrefWidth(newValue.doubleValue() - 20);
        bpMain.widthProperty().addListener(new WeakChangeListener(bpMainWidthChangeListener));

        tfDirectoryWidthChangeListener =
            (observable, oldValue, newValue) -> tfDirectoryPath.setPrefWidth(newValue.doubleValue() - btnSelectDirectory.getWidth() - 20);

        bpMain.widthProperty().addListener(new WeakChangeListener<>(tfDirectoryWidthChangeListener));

        List<Attribute> attributes = new ArrayList<>();

        // Gathers attributes from every block, so panes can offer any attribute of the type
        // regardless of its block.
        for (Block block : objType.getObjectBlocks()) {
            attributes.addAll(block.getAttributes());
        }

        // The reference setup runs in three steps: find reference attributes, record which
        // dictionary attributes they connect to, then drop references with no connection.
        // Attribute validation then runs against that reduced map, and the template mapping is
        // validated against it as well.
        this.referredAttributes = ImportXLSUtil.getReferencedAttributes(attributes);
        ImportXLSUtil.formConnectionOfReferencesInfo(attributes, this.referredAttributes, this.connectedAttributesWithRefs);
        this.referredAttributes = (HashMap) ImportXLSUtil.removeNonConnectedReferencesFromList(this.referredAttributes, this.connectedAttributesWithRefs);

        attributes = ImportXLSUtil.validateReferenceAttributes(attributes, this.referredAttributes);

        if (!attributeMap.isEmpty()) {
            ImportXLSUtil.validateReferenceAttributes(attributeMap, this.referredAttributes);
        }

        // Sorts by "group.attribute" text, ignoring case, so a grouped "Address.City" sorts among
        // A entries and not under C.
        attributes.sort((o1, o2) -> {
            String name1 = o1.getGroup() != null ? (o1.getGroup().toString() + "." + o1.toString()) : o1.toString();
            String name2 = o2.getGroup() != null ? (o2.getGroup().toString() + "." + o2.toString()) : o2.toString();
            return name1.compareToIgnoreCase(name2);
        });

        final List<Attribute> finalAttributes = attributes;

        // Builds one pane per named column except the ID column. finalAttributes exists only
        // because the lambda needs an effectively final reference.
        hashMapColunmName.forEach((key, value) -> {
            if (value != null && value.equalsIgnoreCase(ID_COLUMN_NAME)) {
                if (this.idColumnNo < 0) {
                    this.idColumnNo = key;
                }
            } else {
                importXLSPanes.add(
                    new ImportXLSPane(bpMain, cbParentObject, parentObj, objType, key, value, finalAttributes, this.referredAttributes,
                        attributeMap.get(key), this));
            }
        });

        vbAttributes.getChildren().addAll(importXLSPanes);

        pbWork.setProgress(0);
    }

    /**
     * Reads the workbook once before import to get the header names, the template mapping and the
     * object number range. It uses the same hidden-row and zero-height rules as isValidRow, so all
     * matches the rows the task will process.
     */
    private void parseStartInfo() {
        try (FileInputStream fis = new FileInputStream(file)) {
            this.all = 0;
            columns = 0;
            Workbook readWorkbook = WorkbookFactory.create(fis);

            attributeMap = CreateImportXLSTemplateController.readTemplate(readWorkbook, objType);

            Sheet sheet = readWorkbook.getSheetAt(0);

            int rows = sheet.getLastRowNum() + 1;
            for (int i = 0; i < rows; i++) {
                // получаем строку
                Row row = sheet.getRow(i);

                if (row != null) {
                    String cellValue;
                    if (i == 0) {
                        // The header loop runs over indexes 1 up to the physical cell count minus
                        // one, and an empty header cell adds no entry.
                        columns = row.getPhysicalNumberOfCells();
                        for (int j = 1; j < columns; j++) {
                            cellValue = XLSUtil.getCellValue(row.getCell(j));
                            if (StringUtils.isNotEmpty(cellValue)) {
                                hashMapColunmName.put(j, cellValue);
                            }
                        }
                    } else if (row.getRowStyle() == null || !row.getRowStyle().getHidden()) {
                        if (!row.getZeroHeight()) {
                            cellValue = XLSUtil.getCellValue(row.getCell(0));
                            if (cellValue != null) {
                                cellValue = cellValue.trim();
                                Matcher matcher = numberPattern.matcher(cellValue);
                                if (matcher.matches()) {
                                    Integer integerValue = Integer.parseInt(cellValue);
                                    // Counts a new object only when the number differs from the
                                    // previous numbered row. last ends as the last number seen,
                                    // which lblCount then shows with first.
                                    if (first == null) {
                                        first = integerValue;
                                        last = integerValue;
                                        this.all++;
                                    } else {
                                        if (!last.equals(integerValue)) {
                                            last = integerValue;
                                            this.all++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            lblProgressAll.setText(this.all.toString());
        } catch (Exception e) {
            log.error("Ошибка получения данных файла");
            Platform.runLater(() -> Dialogs.showError(23, e));
        }
    }

    /**
     * Runs on the FX thread. The checks and the server lookups for hierarchy children happen here
     * synchronously, and only the row walk runs inside the Task.
     */
    public void doImport() {
        ArrayList<ImportXLSData> importXLSDatas = getImportXSLDatas();
        if (importXLSDatas.isEmpty()) {
            Dialogs.showWarning("", emptyColumnErrorText);
        } else {
            parentLinkAttributes = new LinkedHashMap<>();
            childObjectsOfParent = new LinkedHashMap<>();

            StringBuilder sb = new StringBuilder();
            // Reports checked columns with no attribute chosen, using 1-based numbers: a pane for
            // sheet index 2 is listed as column 3.
            importXLSDatas.forEach(data -> {
                if (data.getAttribute() == null) {
                    int columnNumber = data.getColumn() + 1;
                    sb.append(emptyAttributeErrorText).append(" ").append(columnNumber).append("\n");
                }
            });

            if (!sb.toString().isEmpty()) {
                Dialogs.showWarning("", sb.toString());
            }

            // For each hierarchy-linked column, finds the attributes of type 6 in its connected
            // type whose connected type is the parent's type. If several match, the last one found
            // is kept.
            boolean isLinkToParentInHierarchy =
                importXLSDatas.stream().anyMatch(ImportXLSData::isLinkToParentObjectHierarchy);
            if (isLinkToParentInHierarchy) {
                importXLSDatas.forEach(importXLSData -> {
                    if (importXLSData.getAttribute().getConnectedObjType() != null
                        && importXLSData.isLinkToParentObjectHierarchy()) {
                        importXLSData.getAttribute().getConnectedObjType().getObjectBlocks().forEach(block -> {
                            block.getAttributes().forEach(attribute -> {
                                if (attribute.getAttributeType() == 6) {
                                    if (attribute.getConnectedObjTypeId().equals(parentObj.getObjTypeId())) {
                                        parentLinkAttributes.put(importXLSData.getAttribute().getId(), attribute);
                                    }
                                }
                            });
                        });
                    }
                });
                // For each linked attribute, counts the parent's children with condition 10 on the
                // parent id, then fetches them all in one page sized to that count. The
                // attribute's list is created before the lookup, so it exists even when the search
                // fails.
                if (parentObj != null) {
                    parentLinkAttributes.forEach((attributeId, linkObjAttribute) -> {
                        childObjectsOfParent.put(attributeId, new ArrayList<>(0));
                        ObjType childObjType = linkObjAttribute.getObjType();
                        try {
                            if (childObjType != null) {
                                SearchParamCollection searchParamCollection = new SearchParamCollection();
                                searchParamCollection
                                    .addSearchParam(new SearchParam(null, linkObjAttribute.getId(), 10L, parentObj.getLanguageId(), null,
                                        parentObj.getId()));
                                ArrayList<SearchResult> searchResults =
                                    KaisaServer.getSearchResults(childObjType, searchParamCollection, null);

                                if (!searchResults.isEmpty() && searchResults.get(0).getQty() > 0) {
                                    ArrayList<Obj> objs =
                                        KaisaServer.getObjectsList(childObjType, 1, Math.toIntExact(searchResults.get(0).getQty()),
                                            searchParamCollection, new ArrayList<>());
                                    childObjectsOfParent.get(attributeId).addAll(objs);
                                }
                            }
                            // Passes hierarchySymbol so the children's names can be compared with
                            // the symbol-joined level names that findDictionaryValue and
                            // processRowValue build.
                            ImportXLSUtil.setObjNamesInChildTree(linkObjAttribute.getObjType().getMainListAttribute().getId(),
                                childObjectsOfParent.get(attributeId), parentObj.getId(), "", this.hierarchySymbol);
                        } catch (Exception e) {
                            log.error("Ошибка получения потомков родительского объекта: ", e);
                            Platform.runLater(() -> Dialogs.showError(40, e));
                        }
                    });
                }
            }

            // Collects the distinct group ids of columns marked to replace group values. Each
            // group is mapped to every attribute of the type in that group;
            // getObjWithRemovedAttributeValues later blanks these on found objects.
            List<Long> removeGroupIds = new ArrayList<>(
                importXLSDatas.stream().filter(ImportXLSData::isReplaceGroupValues).map(data -> data.getAttribute().getGroup().getId())
                    .collect(Collectors.toSet()));

            HashMap<Long, List<Long>> removeGroupAndAttributeIds = new LinkedHashMap<>();

            removeGroupIds.forEach(removeGroupId -> {
                List<Long> removeGroupAttributes = new ArrayList<>(0);
                removeGroupAndAttributeIds.put(removeGroupId, removeGroupAttributes);
                this.objType.getObjectBlocks().forEach(block -> {
                    block.getAttributes().stream()
                        .filter(attribute -> attribute.getGroup() != null && Objects.equals(attribute.getGroup().getId(), removeGroupId))
                        .forEach(attribute -> removeGroupAttributes.add(attribute.getId()));
                });
            });

            // The same error text stops the import here, so the task starts only when every
            // checked column has an attribute.
            if (!sb.toString().isEmpty()) {
                Dialogs.showWarning("", sb.toString());
            } else {
                // JavaFX calls failed, succeeded and cancelled on the FX thread, so finish can
                // touch the controls directly. Every way the task can end runs finish.
                Task<Boolean> task = new Task<Boolean>() {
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
                        long start = System.currentTimeMillis();
                        updateProgress(0, all);
                        // The report sits next to the input with "_report" before the extension,
                        // so "C:\data\in.xlsx" gives "C:\data\in_report.xlsx".
                        String fileext = ".xsl";
                        String filename = file.getAbsolutePath();
                        if (filename.contains(".")) {
                            fileext = filename.substring(filename.lastIndexOf("."));
                            filename = filename.substring(0, filename.lastIndexOf("."));
                        }
                        File fileReport = new File(filename + "_report" + fileext);
                        // A report that cannot be deleted, for example because it is open
                        // elsewhere, ends the task with a log message before any row is read.
                        if (fileReport.exists()) {
                            try {
                                java.nio.file.Files.delete(fileReport.toPath());
                            } catch (FileSystemException e) {
                                updateText(String.format(fileReportErrorMessage, fileReport.getAbsolutePath()) + "\n");
                                return null;
                            }
                        }
                        // The report file must exist, because writeReportToFile copies its
                        // temporary file over the report only when the report exists.
                        java.nio.file.Files.createFile(fileReport.toPath());
                        try (FileInputStream fis = new FileInputStream(file);
                            FileOutputStream fos = new FileOutputStream(fileReport)) {
                            Workbook readWorkbook = WorkbookFactory.create(fis);
                            Sheet sheet = readWorkbook.getSheetAt(0);

                            // Creates an empty workbook of the same implementation class as the
                            // input, so the report keeps the input's format, with a single results
                            // sheet.
                            Workbook reportWorkbook = readWorkbook.getClass().newInstance();
                            reportWorkbook.createSheet("Результаты");

                            // Copies the header row with its styles, making it the report's first
                            // row.
                            writeReportRow(sheet.getRow(0), reportWorkbook, fileReport, true);
                            long rows = sheet.getLastRowNum() + 1;
                            // This local last is the number of the object being built. save tells
                            // whether that object has been stored yet, g is the row where it
                            // started, and fin becomes false once an end-of-data save has
                            // happened.
                            Integer last = null;
                            Obj saveObj = null;
                            boolean fin = true;
                            boolean save = false;
                            int g = 1;
                            // Maps group serial to attribute id to file for the current object. A
                            // new map is made per object, and the files are uploaded by saveObject
                            // after the object gets an id.
                            HashMap<Long, HashMap<Long, File>> fileMap = new HashMap<>();

                            // Next group serial per checked attribute, starting at 1. Grouped
                            // values use it to pick their group record.
                            HashMap<Long, Long> serialMap = new HashMap<>();
                            for (ImportXLSData attrData : importXLSDatas) {
                                serialMap.putIfAbsent(attrData.getAttribute().getId(), 1L);
                            }

                            setSerialNumsToOne(serialMap);

                            int i = 1;
                            rowBody:
                            while (i < rows & !isCancelled()) {
                                // получаем строку
                                Row row = sheet.getRow(i);
                                // Hidden and zero-height rows are skipped with the same rule
                                // parseStartInfo used for counting.
                                if (!isValidRow(row)) {
                                    i++;
                                    continue;
                                } else {
                                    // получаем значение первой ячейки
                                    String value = XLSUtil.getCellValue(row.getCell(0));
                                    if (value != null) {
                                        Matcher matcher = numberPattern.matcher(value);
                                        // For each numbered row: the first one starts an object; a
                                        // row with the same number adds to it; a new number saves
                                        // the previous object first. For example, rows numbered 1,
                                        // 1, 2 build object 1 from two rows and save it when the
                                        // third row is reached.
                                        if (matcher.matches()) {
                                            Integer integerValue = Integer.parseInt(value);
                                            if (last == null) {
                                                last = integerValue;
                                                if (isCancelled()) {
                                                    break;
                                                }
                                                String textName = proccessColumnText + " " + last + ".\n";
                                                updateText(textName);
                                                List<String> incorrectNewObject = new ArrayList<>(0);
                                                saveObj = getNewObj(objType, cbParentObject.isSelected(), row, getSearchImportXSLDatas(),
                                                    removeGroupAndAttributeIds, incorrectNewObject);
                                                save = false;
                                                incorrectObject = new ArrayList<>();
                                                incorrectObject.addAll(incorrectNewObject);
                                            } else {
                                                if (last.equals(integerValue)) {
                                                    // A second row of the same object moves every
                                                    // grouped attribute to one serial past the current
                                                    // maximum. Serials {a:2, b:1} both become 3, so the
                                                    // row's grouped values fill a fresh, aligned record.
                                                    setMaxNumToAll(serialMap);
                                                } else {
                                                    if (isCancelled()) {
                                                        break;
                                                    }
                                                    updateText(
                                                        saveObjectText + " " + last + " " + saveObjectEndText + "\n");
                                                    // Passes the row of the next object.
                                                    // writeErrorToReport walks upward from the row
                                                    // before it, and writeObjectIdToReport finds the
                                                    // object's first row from it.
                                                    saveObject(saveObj, fileMap, sheet, i, last, this, readWorkbook,
                                                        reportWorkbook, fileReport);
                                                    save = true;
                                                    int c = count.getValue() + 1;
                                                    Platform.runLater(() -> count.set(c));
                                                    updateProgress(c, all);
                                                    last = integerValue;
                                                    if (isCancelled()) {
                                                        break;
                                                    }
                                                    String textName = proccessColumnText + " " + last + ".\n";
                                                    updateText(textName);
                                                    List<String> incorrectNewObject = new ArrayList<>(0);
                                                    saveObj =
                                                        getNewObj(objType, cbParentObject.isSelected(), row, getSearchImportXSLDatas(),
                                                            removeGroupAndAttributeIds, incorrectNewObject);
                                                    save = false;
                                                    // Serials, file map and error list start fresh for
                                                    // the new object, and g records where it begins for
                                                    // a possible final save.
                                                    g = i;
                                                    incorrectObject = new ArrayList<>();
                                                    incorrectObject.addAll(incorrectNewObject);
                                                    setSerialNumsToOne(serialMap);
                                                    fileMap = new HashMap<>();
                                                }
                                            }
                                            // Runs for every numbered row, including the first row
                                            // of a new object, after any save of the previous
                                            // object.
                                            parseRow(this, saveObj, fileMap, importXLSDatas, row, serialMap);
                                            // On the sheet's last row the object is saved at once,
                                            // passing i + 1 so the upward walk starts on this row
                                            // itself.
                                            if (i != rows - 1) {
                                                i++;
                                                continue;
                                            } else {
                                                if (!isCancelled()) {
                                                    updateText(
                                                        saveObjectText + " " + last + " " + saveObjectEndText + "\n");
                                                    saveObject(saveObj, fileMap, sheet, i + 1, last, this, readWorkbook,
                                                        reportWorkbook, fileReport);
                                                    save = true;
                                                    int c = count.getValue() + 1;
                                                    Platform.runLater(() -> count.set(c));
                                                    updateProgress(c, all);
                                                    fin = false;
                                                    i++;
                                                    continue;
                                                }
                                            }
                                        } else {
                                            i++;
                                            continue;
                                        }
                                    } else {
                                        // A row whose column-0 cell is null ends the current
                                        // object: it is saved once and fin turns false, so later
                                        // such rows are skipped. Non-numeric text in column 0 only
                                        // skips the row.
                                        if (!fin) {
                                            i++;
                                            continue;
                                        }
                                        if (!isCancelled()) {
                                            updateText(
                                                saveObjectText + " " + last + " " + saveObjectEndText + "\n");
                                            saveObject(saveObj, fileMap, sheet, i, last, this, readWorkbook,
                                                reportWorkbook, fileReport);
                                            save = true;
                                            int c = count.getValue() + 1;
                                            Platform.runLater(() -> count.set(c));
                                            updateProgress(c, all);
                                            fin = false;
                                            i++;
                                            continue;
                                        }
                                    }
                                    // Reached only when the task was cancelled in one of the
                                    // branches above.
                                    break rowBody;
                                }
                            }
                            // Saves an object the loop left unsaved, for example when the final
                            // rows were hidden, using its starting row g.
                            if (!save && saveObj != null) {
                                if (!isCancelled()) {
                                    updateText(saveObjectText + " " + last + " " + saveObjectEndText + "\n");
                                    saveObject(saveObj, fileMap, sheet, g, last, this, readWorkbook, reportWorkbook,
                                        fileReport);
                                    int c = count.getValue() + 1;
                                    Platform.runLater(() -> count.set(c));
                                    updateProgress(c, all);
                                }
                            }
                            if (isCancelled()) {
                                updateProgress(all, all);
                            }

                            // Looks only at the file map of the last object, since each object
                            // gets its own map.
                            checkZeroLengthFiles(fileMap, fileReport, sheet, reportWorkbook);

                            printReportImportElapsedTime(start, fileReport, sheet, reportWorkbook);

                            if (reportWorkbook == null) {
                                try {
                                    readWorkbook.write(fos);
                                } catch (Exception e) {
                                    log.error("Ошибка", e);
                                    Platform.runLater(() -> Dialogs.showError(22, e));
                                    return null;
                                }
                            }
                            updateText(finishWorkText + "\n" + fileReport.getPath() + "\n");
                            return null;
                        } catch (Exception e) {
                            log.error("Ошибка", e);
                            Platform.runLater(() -> Dialogs.showError(23, e));
                        }
                        return null;
                    }

                };

                // The controls stay disabled while the task runs. The parent checkbox is bound
                // only if it was enabled, the same check finish uses before unbinding it.
                if (!cbParentObject.isDisable()) {
                    cbParentObject.disableProperty().bind(task.runningProperty());
                }
                cbIncorrectValue.disableProperty().bind(task.runningProperty());
                importXLSPanes.forEach(pane -> pane.disableProperty().bind(task.runningProperty()));
                btnImport.disableProperty().bind(task.runningProperty());
                cbCreateObj.disableProperty().bind(task.runningProperty());
                btnCancel.setText(btnCancelText);
                // During the task, both the button and a window close request cancel it; finish
                // later switches the button back to closing the window.
                btnCancelHandler = event -> task.cancel();
                btnCancel.setOnAction(new WeakEventHandler<>(btnCancelHandler));
                btnCancelWindowHandler = event -> task.cancel();
                btnCancel.getScene().getWindow().setOnCloseRequest(new WeakEventHandler<>(btnCancelWindowHandler));
                count.setValue(0);
                pbWork.setProgress(0F);
                pbWork.progressProperty().bind(task.progressProperty());
                Loader.execute(task);

            }
        }
    }

    /**
     * Adds the elapsed-time row to the input sheet in memory, past its physical row count, and
     * copies it into the report as the next row.
     */
    private void printReportImportElapsedTime(long start, File fileReport, Sheet sheet, Workbook reportWorkbook) throws IOException {
        long end = System.currentTimeMillis();
        String reportString = formatImportElapsedTimeReportString(start, end);

        Row newRow = sheet.createRow(sheet.getPhysicalNumberOfRows() + 1);
        newRow.createCell(0).setCellValue(reportString);

        ImportXLSController.this.writeReportRow(newRow, reportWorkbook, fileReport);
    }

    private void checkZeroLengthFiles(HashMap<Long, HashMap<Long, File>> fileMap, File fileReport, Sheet sheet,
                                      Workbook reportWorkbook) throws IOException {
        for (Map.Entry<Long, HashMap<Long, File>> outerEntry : fileMap.entrySet()) {
            HashMap<Long, File> innerMap = outerEntry.getValue();
            for (Map.Entry<Long, File> innerEntry : innerMap.entrySet()) {
                File file = innerEntry.getValue();
                if (file.length() == 0) {
                    Row newRow = sheet.createRow(sheet.getPhysicalNumberOfRows() + 1);
                    newRow.createCell(0).setCellValue("Невозможно загрузить пустой файл: " + file.getName());
                    ImportXLSController.this.writeReportRow(newRow, reportWorkbook, fileReport);
                }
            }
        }
    }

    /**
     * Seconds come from integer division: 125 000 ms gives 125 s, printed as 2 minutes and 5
     * seconds; 59 999 ms gives 59 seconds.
     */
    String formatImportElapsedTimeReportString(long start, long end) {
        long elapsedSeconds = ((end - start) / MILLIS_IN_SECOND);
        String reportString;
        if (elapsedSeconds >= SECONDS_IN_MINUTE) {
            long elapsedMinutes = elapsedSeconds / SECONDS_IN_MINUTE;
            elapsedSeconds = elapsedSeconds - (elapsedMinutes * SECONDS_IN_MINUTE);
            reportString = String.format("Загрузка данных длилась: %s минут и %s секунд", elapsedMinutes, elapsedSeconds);
        } else {
            reportString = String.format("Загрузка данных длилась: %s секунд", elapsedSeconds);
        }
        return reportString;
    }

    /**
     * Counts the rows that pass isValidRow by streaming the sheet's row iterator in order.
     */
    private long validNumberOfRows(Sheet sheet) {
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(sheet.rowIterator(), Spliterator.ORDERED),
            false).filter(this::isValidRow).count();
    }

    /**
     * A row counts only if it exists, its row style (if any) is not hidden, and it is not zero
     * height.
     */
    private boolean isValidRow(Row row) {
        return row != null && (row.getRowStyle() == null || !row.getRowStyle().getHidden()) && !row.getZeroHeight();
    }

    /**
     * Only grouped attributes advance, so ungrouped ones stay at serial 1. The id must already be
     * in the map, which call() guarantees by pre-filling every checked column.
     */
    private void increaseSerialNum(Attribute key, HashMap<Long, Long> attributeMap) {
        if (key.getGroup() != null) {
            attributeMap.put(key.getId(), attributeMap.get(key.getId()) + 1);
        }
    }

    private void setSerialNumsToOne(HashMap<Long, Long> attributeMap) {
        for (Map.Entry<Long, Long> entry : attributeMap.entrySet()) {
            attributeMap.put(entry.getKey(), 1L);
        }
    }

    /**
     * Takes the map's maximum plus one and gives it to every grouped attribute, looking the
     * attribute up first among object attributes and then among list attributes. Ids matching
     * neither keep their value.
     */
    private void setMaxNumToAll(HashMap<Long, Long> attributeMap) {
        Long maxSerial = Collections.max(attributeMap.values());
        maxSerial++;
        for (Map.Entry<Long, Long> entry : attributeMap.entrySet()) {
            Attribute attribute = this.objType.getObjectAttributeById(entry.getKey());
            if (attribute == null) {
                attribute = this.objType.getListAttributeById(entry.getKey());
            }
            if (attribute != null && attribute.getGroup() != null) {
                attributeMap.put(entry.getKey(), maxSerial);
            }
        }
    }

    /**
     * Checked panes only, in pane order, which matches column order.
     */
    private ArrayList<ImportXLSData> getImportXSLDatas() {
        ArrayList<ImportXLSData> importXLSDatas = new ArrayList<>();
        importXLSPanes.stream().filter(pane -> pane.getImportXLSData().isCheck())
            .forEach(pane -> importXLSDatas.add(pane.getImportXLSData()));
        return importXLSDatas;
    }

    /**
     * Search columns are panes marked for search use that are not reference columns. Unlike
     * getImportXSLDatas, this does not require the pane to be checked.
     */
    private ArrayList<ImportXLSData> getSearchImportXSLDatas() {
        ArrayList<ImportXLSData> importXLSDatas = new ArrayList<>();
        importXLSPanes.stream()
            .filter(pane -> pane.getImportXLSData().isSearchUsage() && pane.getImportXLSData().getReferredAttribute() == null)
            .forEach(pane -> importXLSDatas.add(pane.getImportXLSData()));
        return importXLSDatas;
    }

    /**
     * Returns a result only when exactly one checked pane maps to the attribute; none, or two or
     * more, give null.
     */
    private ImportXLSData getXLSDataByAttrId(Long attributeId) {
        ArrayList<ImportXLSData> importXLSDatas = new ArrayList<>();
        importXLSPanes.stream().filter(
            pane -> pane.getImportXLSData().isCheck() && pane.getImportXLSData().getAttribute().getId().equals(attributeId))
            .forEach(pane -> importXLSDatas.add(pane.getImportXLSData()));

        return importXLSDatas.size() == 1 ? importXLSDatas.get(0) : null;
    }

    public void doCancel(ActionEvent event) {
        close(event);
    }

    /**
     * Closes whichever window holds the control that fired the event.
     */
    private void close(ActionEvent event) {
        Node source = (Node) event.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    /**
     * Can be called from the task thread because the append is posted to the FX thread.
     */
    private void updateText(String text) {
        Platform.runLater(() -> taLog.appendText(text));
    }

    /**
     * Reverses every binding made by doImport, turns the cancel button into a close button,
     * removes the close-request handler and refreshes the object list. The progress bar keeps its
     * last value.
     */
    private void finish() {
        if (!cbParentObject.isDisable()) {
            cbParentObject.disableProperty().unbind();
        }
        pbWork.progressProperty().unbind();
        cbIncorrectValue.disableProperty().unbind();
        importXLSPanes.forEach(pane -> pane.disableProperty().unbind());
        btnImport.disableProperty().unbind();
        cbCreateObj.disableProperty().unbind();
        btnCancel.setText(btnCloseText);
        btnCancelHandler = this::close;
        btnCancel.setOnAction(new WeakEventHandler<>(btnCancelHandler));
        btnCancel.getScene().getWindow().setOnCloseRequest(null);
        if (objectsListPane != null) {
            if (objectsListPane.getRefreshPane() != null) {
                objectsListPane.getRefreshPane().refresh();
            } else {
                objectsListPane.refresh();
            }
        }
    }

    /**
     * Reference columns are read first because dictionary values need them. Only-search columns
     * are skipped unless a new object is being created, that is, creation is allowed and the
     * object has no id.
     */
    private void parseRow(Task<Boolean> task, Obj saveObj, HashMap<Long, HashMap<Long, File>> fileMap,
                          ArrayList<ImportXLSData> importXLSDatas, Row row, HashMap<Long, Long> serialMap) {
        HashMap<Attribute, List<String>> thisRowValuesOfReferences = (HashMap<Attribute, List<String>>) getRowReferencesInfo(row, importXLSDatas);

        for (ImportXLSData importXLSData : importXLSDatas.stream().filter(data -> data.getReferredAttribute() == null)
            .collect(Collectors.toList())) {
            if (importXLSData.isOnlySearch() && !(cbCreateObj.isSelected() && saveObj.getId() == null)) {
                continue;
            }
            Cell cell = row.getCell(importXLSData.getColumn());
            if (cell != null) {
                String value = XLSUtil.getCellValue(cell);
                List<String> incorrect = new ArrayList<>();
                if (StringUtils.isNotEmpty(value)) {
                    Attribute attr = importXLSData.getAttribute();
                    // A grouped attribute's cell may hold several values, and each one goes to its
                    // own group record in turn.
                    List<String> cellValues = this.getStringXLSCellValues(value, importXLSData, attr);

                    int indexOfCellValue = -1;
                    for (String value1 : cellValues) {
                        indexOfCellValue++;

                        Long serial = serialMap.get(attr.getId());
                        int numOfErrorsBeforeProcessing = incorrect.size();
                        Object insValue =
                            processRowValue(task, row, attr, incorrect, importXLSData, false, thisRowValuesOfReferences, value1, fileMap,
                                indexOfCellValue, serial, serialMap);
                        boolean hadError = incorrect.size() > numOfErrorsBeforeProcessing;
                        if (!hadError) {
                            if (insValue != null) {
                                if (attr.getGroup() == null) {
                                    saveObj.setValue(attr.getId(), insValue);
                                } else {
                                    // New group records use negative serials, so serial 2 is
                                    // stored as -2. saveObject later maps -2 to the server's real
                                    // serial when it uploads files.
                                    saveObj.setValue(attr.getId(), attr.getGroup().getId(), -serial, insValue);
                                }
                            }
                            // The serial advances only after an error-free value, so a rejected
                            // value leaves no empty record.
                            increaseSerialNum(attr, serialMap);
                        }
                    }
                }
                // Errors paint the cell red in the input sheet in memory and put 1 in the status
                // column. The report copy of the row carries both.
                if (!incorrect.isEmpty()) {
                    incorrectObject.addAll(incorrect);
                    // Clones the cell's current style so its format is kept and only the fill
                    // changes.
                    CellStyle errorCellStyle = row.getSheet().getWorkbook().createCellStyle();
                    CellStyle cellStyle = cell.getCellStyle();
                    errorCellStyle.cloneStyleFrom(cellStyle);
                    errorCellStyle.setFillBackgroundColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
                    errorCellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
                    errorCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    cell.setCellStyle(errorCellStyle);

                    row.createCell(columns).setCellValue(1);
                }
            }
        }
    }

    /**
     * Only columns whose pane has a referred attribute are included, and empty cells are left out.
     * The value lists are read in parallel with the main column's values through indexOfCellValue.
     */
    private Map<Attribute, List<String>> getRowReferencesInfo(Row row, List<ImportXLSData> importXLSDatas) {
        HashMap<Attribute, List<String>> thisRowValuesOfReferences = new LinkedHashMap<>();
        for (ImportXLSData importXLSData : importXLSDatas.stream().filter(data -> data.getReferredAttribute() != null)
            .collect(Collectors.toList())) {
            Cell cell = row.getCell(importXLSData.getColumn());
            if (cell != null) {
                String value = XLSUtil.getCellValue(cell);
                if (StringUtils.isNotEmpty(value)) {
                    Attribute attr = importXLSData.getAttribute();
                    List<String> cellStringValues = this.getStringXLSCellValues(value, importXLSData, attr);
                    if (!cellStringValues.isEmpty()) {
                        thisRowValuesOfReferences.put(attr, cellStringValues);
                    }
                }
            }
        }

        return thisRowValuesOfReferences;
    }

    /**
     * Required attributes are checked only for new objects. A failed ID search replaces any
     * earlier message. When nothing failed, an object not found by its search columns is an error
     * unless creation is allowed. Otherwise the object is saved when it has no errors or when
     * incorrect values are allowed.
     */
    private void saveObject(Obj saveObj, HashMap<Long, HashMap<Long, File>> fileMap, Sheet sheet, int rowNumber,
                            Integer last, Task task, Workbook readWorkbook, Workbook reportWorkbook, File fileReport) {
        try {
            String errorMessage = null;
            if (saveObj.getId() == null || saveObj.getId() == -1L) {
                Map<Long, Obj> objs = new HashMap<>();
                objs.put(saveObj.getLanguageId(), saveObj);
                errorMessage = ObjUtil.checkRequired(objType, objs, MessageUtil.getMessage("objectPaneMessages", "requiredAttribute"),
                    MessageUtil.getMessage("objectPaneMessages", "requiredGroup"));
                // The collected cell errors are added only when the required check already
                // produced a message.
                if (StringUtils.isNotEmpty(errorMessage) && !incorrectObject.isEmpty()) {
                    errorMessage = errorMessage + "; " + otherErrorsText + "\n" + String.join("\n", incorrectObject);
                }
            }
            if (this.searchInCurrentRowById && !this.successfullySearch) {
                errorMessage = "Не удалось найти объект по ID " + (incorrectObject.isEmpty() ? "" : String.join("\n", incorrectObject));
            }
            if (StringUtils.isEmpty(errorMessage)) {
                ArrayList<ImportXLSData> searchImportXSLDatas = getSearchImportXSLDatas();
                if (searchImportXSLDatas != null && !searchImportXSLDatas.isEmpty() && !this.successfullySearch
                    && !cbCreateObj.isSelected()) {
                    errorMessage = "Не удалось найти объект с данными: " + searchImportXSLDatas.stream()
                        .map(importXLSData -> importXLSData.getAttribute().getLangValue(KaisaData.language.getId()))
                        .collect(Collectors.joining(", "));
                    if (!incorrectObject.isEmpty()) {
                        errorMessage = errorMessage + "; " + otherErrorsText + "\n" + String.join("\n", incorrectObject);
                    }
                } else {
                    Result result = null;
                    // When the save is skipped because of errors, result stays null and the
                    // message lists the incorrect attributes.
                    if (incorrectObject.isEmpty() || cbIncorrectValue.isSelected()) {
                        result = KaisaServer.saveObject(saveObj);
                    }
                    if (result != null && result.getResult() != null && result.getResult() != -1L && (
                        result.getErrorMessage() == null || result.getErrorMessage().trim().isEmpty())) {
                        updateText(saveObjectText + " " + last + " " + (this.searchInCurrentRowById ? saveObjectRewriteIdLongEndText
                            : saveObjectLongEndText) + result.getResult() + ".\n");
                        saveObj.setId(result.getResult());
                        btnImport.disableProperty().unbind();
                        // Files are uploaded only after the save, because they need the object's
                        // id. A file in record 2 was sent under -2; if the server's new group map
                        // gives 15 for -2, the file goes to serial 15, otherwise to 2.
                        for (Long ser : fileMap.keySet()) {
                            HashMap<Long, File> innerFileMap = fileMap.get(ser);
                            if (innerFileMap != null) {
                                for (Map.Entry<Long, File> entry : innerFileMap.entrySet()) {
                                    if (task.isCancelled()) {
                                        break;
                                    }
                                    Attribute attribute = objType.getObjectAttributeById(entry.getKey());
                                    if (attribute == null) {
                                        attribute = objType.getListAttributeById(entry.getKey());
                                    }
                                    if (result.getNewGroupMap() != null && attribute.getGroup() != null) {
                                        Map<Long, Long> newGroupSerials = result.getNewGroupMap().get(attribute.getGroup().getId());
                                        ser = newGroupSerials != null && newGroupSerials.get(-ser) != null ? newGroupSerials.get(-ser) : ser;
                                    }
                                    try {
                                        FileService.saveFile(saveObj.getId(), entry.getKey(), ser,
                                            attribute.getIdStorage() != 0 ? attribute.getIdStorage() : null, entry.getValue(),
                                            saveObj.getObjTypeId());
                                    } catch (Exception e) {
                                        log.error("Ошибка", e);
                                        Platform.runLater(() -> Dialogs.showError(36, e));
                                        String errorFileMessage =
                                            String.format(saveFileErrorText, entry.getValue().toString()) + ";" + " " + String
                                                .format(saveObjectCodeText, 36) + ": " + ImportXLSUtil.getStringExceptionInfo(e);
                                        writeErrorToReport(task, fileReport, reportWorkbook, sheet, rowNumber, last, saveObj,
                                            errorFileMessage);
                                        // The first failed upload writes the error rows and stops.
                                        // The remaining files are not uploaded and no id row is
                                        // written for this object.
                                        return;
                                    }
                                }
                            }
                        }
                        writeObjectIdToReport(task, fileReport, reportWorkbook, sheet, rowNumber, last, saveObj, result);
                    } else {
                        errorMessage = result != null ? result.getErrorMessage()
                            : incorrectAttributeText + " " + String.join(", ", incorrectObject);
                    }
                }
            }
            if (StringUtils.isNotEmpty(errorMessage)) {
                updateText(saveObjectErrorText + " " + last + " " + saveObjectEndText + "\n");
                writeErrorToReport(task, fileReport, reportWorkbook, sheet, rowNumber, last, saveObj, errorMessage);
            }
        } catch (Exception e) {
            log.error("Ошибка", e);
            updateText(saveObjectSaveObjErrorText + " " + last + ".\n");
            Platform.runLater(() -> Dialogs.showError(32, e));
            writeErrorToReport(task, fileReport, reportWorkbook, sheet, rowNumber, last, saveObj,
                String.format(saveObjectCodeText, 32) + ImportXLSUtil.getStringExceptionInfo(e));
        }
    }

    /**
     * Search without the created-objects cache. getNewObj uses it when it looks up existing
     * objects.
     */
    private Obj findDictionaryValue(Attribute attr, Row row, Map<Attribute, List<String>> rowReferencesInfo, int indexOfCellValue, String value,
                                    boolean removeAbbrevs, Long condition, boolean findWithParentObj, boolean isCreateGeographyHierarchy)
        throws Exception {
        return this.findDictionaryValue(attr, row, rowReferencesInfo, indexOfCellValue, value, removeAbbrevs, condition, false,
            findWithParentObj, isCreateGeographyHierarchy);
    }


    /**
     * In hierarchy mode, only the parent's children are compared. Otherwise the lookup tries the
     * created cache, then geography creation, then a server search with the column's condition and
     * reference conditions. A second search with condition 12 follows only when the first finds
     * nothing.
     */
    private Obj findDictionaryValue(Attribute attr, Row row, Map<Attribute, List<String>> rowReferencesInfo, int indexOfCellValue, String value,
                                    boolean removeAbbrevs, Long condition, boolean findInCreated, boolean findWithParentObj, boolean isCreateGeographyHierarchy)
        throws Exception {
        Attribute mainAttribute = attr.getConnectedObjType().getMainListAttribute();
        if (findWithParentObj) {
            List<Obj> comparedObjects = childObjectsOfParent.computeIfAbsent(attr.getId(), k -> new ArrayList<>(0));
            for (Obj childTreeObj : comparedObjects) {
                // Escapes the brackets and lowercases the symbol to match the lowercased name.
                // "north[[[sublevel]]]city" then splits to "north" and "city", so either the whole
                // name or any one level can match.
                String regex = hierarchySymbol.replaceAll("\\[", "\\\\\\[").toLowerCase();
                List<String> razd = Arrays.asList(childTreeObj.getName().trim().toLowerCase().split(regex));
                if (!Objects.equals(childTreeObj.getName().trim().toLowerCase(), value.toLowerCase().trim()) && !razd
                    .contains(value.toLowerCase().trim())) {
                    continue;
                }
                return childTreeObj;
            }
            return null;
        } else {
            if (findInCreated) {
                String valueWithReferences = value;
                if (rowReferencesInfo != null && !rowReferencesInfo.isEmpty()) {
                    // The cache key includes the reference suffix, so equal names with different
                    // reference values are kept apart.
                    valueWithReferences = createNameWithReferences(value, attr, rowReferencesInfo, indexOfCellValue);
                }

                Obj obj = findInCreated(attr.getConnectedObjType().getId(), valueWithReferences);
                if (obj != null) {
                    return obj;
                }
            }
            String fullValue = value.trim();

            // Geography values take their own path and return before abbreviation cutting and the
            // server search.
            if (isCreateGeographyHierarchy) {
                Obj existed = createGeographyHierarchy(attr, value);
                return existed;
            }
            // Abbreviations are cut only for the query; the full value is restored for comparing
            // names.
            if (removeAbbrevs) {
                value = addressPattern.matcher(value).replaceAll("").trim();
            }
            SearchParamCollection searchParamCollection = new SearchParamCollection();
            SearchParam searchParam = new SearchParam(mainAttribute.getId(), condition, value);
            searchParamCollection.addSearchParam(searchParam);
            if (row != null && indexOfCellValue >= 0) {
                List<SearchParam> paramsRef =
                    getSearchRefConditionsForTheDictionaryAttribute(attr, row, indexOfCellValue, this.connectedAttributesWithRefs);
                paramsRef.forEach(searchParamCollection::addSearchParam);
            }
            List<Obj> list = KaisaServer
                .getObjectsList(attr.getConnectedObjType(), 1, Integer.MAX_VALUE, searchParamCollection, null, "SIMPLE", new ArrayList());

            Obj sendObj = null;
            if (list != null && !list.isEmpty()) {
                boolean oneFound = false;
                sendObj = null;
                if (removeAbbrevs) {
                    value = fullValue;
                }
                String strValue;
                for (Obj foundObj : list) {
                    strValue = foundObj.getName();
                    if (Objects.equals(strValue.trim().toLowerCase(), value.trim().toLowerCase())) {
                        // Requires exactly one case-insensitive exact match. A second match
                        // returns null, and none leaves sendObj null.
                        if (oneFound) {
                            return null;
                        }
                        sendObj = foundObj;
                        oneFound = true;
                    }
                }
            } else {
                // Values with a slash or backslash get no second search.
                if (!value.contains("/") && !value.contains("\\")) {
                    // если ничего не найдено, повторяем поиск по главному атрибуту с условием 12
                    searchParamCollection = new SearchParamCollection();
                    searchParam = new SearchParam(mainAttribute.getId(), 12L, value);
                    searchParamCollection.addSearchParam(searchParam);
                    if (row != null && indexOfCellValue >= 0) {
                        List<SearchParam> paramsRef =
                            getSearchRefConditionsForTheDictionaryAttribute(attr, row, indexOfCellValue, this.connectedAttributesWithRefs);
                        paramsRef.forEach(searchParamCollection::addSearchParam);

                    }
                    list = KaisaServer
                        .getObjectsList(attr.getConnectedObjType(), 1, Integer.MAX_VALUE, searchParamCollection, null, "SIMPLE",
                            new ArrayList());

                    // Needs exactly one result. A level of its slash- or backslash-separated name
                    // must then equal the value exactly, with case, or null comes back.
                    if (list != null && list.size() == 1) {
                        Obj foundObj = list.get(0);
                        String[] hierarchicalNames;
                        if (foundObj.getName().contains("/")) {
                            hierarchicalNames = foundObj.getName().split("/");
                        } else if (foundObj.getName().contains("\\")) {
                            hierarchicalNames = foundObj.getName().split("\\\\");
                        } else {
                            hierarchicalNames = new String[] { foundObj.getName() };
                        }
                        for (String name : hierarchicalNames) {
                            if (name.equals(value)) {
                                return foundObj;
                            }
                        }

                    } else
                        return null;

                }
            }
            return sendObj;
        }
    }

    /**
     * Splits "A\B\C" into levels and, when the main attribute's hierarchy order is 3, reverses
     * them. On a first-level cache miss, it caches every object found for that level by name. It
     * then shortens the full name one level at a time until a cached ancestor is found. It creates
     * each missing level under the previous one through the GROUPNAME attribute.
     */
    private Obj createGeographyHierarchy(Attribute attr, String value) throws Exception {
        Attribute mainAttribute = attr.getConnectedObjType().getMainListAttribute();
        Attribute nameGroup = null;
        for (Block b : attr.getConnectedObjType().getObjectBlocks()) {
            if (nameGroup != null) {
                break;

            }
            for (Attribute a : b.getAttributes()) {
                if (a.getSystemName().equals("GROUPNAME")) {
                    nameGroup = a;
                    break;
                }

            }
        }
        List<String> groups = Arrays.asList(value.split("\\\\"));
        String fullValueWithGroup = value;
        int hierarchyOrder = mainAttribute.getHierarchyOrder();
        if (hierarchyOrder == 3) {
            if (groups.size() > 1) {
                Collections.reverse(groups);
            }
        }
        if (!existedGeography.containsKey(groups.get(0))) {
            SearchParamCollection searchParamCollection = new SearchParamCollection();
            SearchParam searchParam = new SearchParam(mainAttribute.getId(), 12L, groups.get(0));
            searchParamCollection.addSearchParam(searchParam);

            List<Obj> list = KaisaServer
                .getObjectsList(attr.getConnectedObjType(), 1, Integer.MAX_VALUE, searchParamCollection, null, "SIMPLE",
                    new ArrayList());

            Map<String, Obj> address = list.stream().collect(Collectors.toMap(Obj::getName, Function.identity()));
            existedGeography.putAll(address);
        }
        if (existedGeography.containsKey(fullValueWithGroup)) {
            return existedGeography.get(fullValueWithGroup);
        }
        // For "A\B\C" with "A\B" cached, the loop stops at count 1 and only "C" is created, named
        // "A\B\C" and placed under "A\B". With nothing cached, count reaches 3 and "A", "A\B" and
        // "A\B\C" are created in that order.
        int count = 1;
        Obj existed = null;
        List<String> fullNames = new ArrayList<>();
        fullNames.add(fullValueWithGroup);
        for (; count < groups.size(); count++) {
            if (hierarchyOrder == 3) {
                fullValueWithGroup = fullValueWithGroup.substring(fullValueWithGroup.indexOf("\\") + 1);
            } else {
                fullValueWithGroup = fullValueWithGroup.substring(0, fullValueWithGroup.lastIndexOf("\\"));
            }
            if (existedGeography.containsKey(fullValueWithGroup)) {
                existed = existedGeography.get(fullValueWithGroup);
                break;

            }
            fullNames.add(fullValueWithGroup);

        }
        int k = 0;
        for (int i = groups.size() - count; i < groups.size(); i++) {
            String levelValue = groups.get(i);
            Obj dictLevelObj = getNewObj(attr.getConnectedObjType(), false, incorrectObject);
            dictLevelObj.setValue(mainAttribute.getId(), levelValue);
            if (i != 0) {
                dictLevelObj.setValue(nameGroup.getId(), new Dictionary(existed.getId(), existed.getName()));
            }
            dictLevelObj.setName(fullNames.get(fullNames.size() - 1 - k));
            k++;
            Result result = KaisaServer.saveObject(dictLevelObj);
            // A failed level save records the attribute in incorrectObject and returns null.
            // Levels saved before it stay on the server and in the cache.
            if (result.getResult() == null || result.getResult() == -1L) {
                incorrectObject.add(attr.toString());
                return null;
            } else {
                dictLevelObj.setId(result.getResult());
                existedGeography.put(dictLevelObj.getName(), dictLevelObj);
                existed = dictLevelObj;
            }
        }

        return existed;
    }

    /**
     * Adds the row's reference values in ascending referred-attribute id order. Name "Main" with
     * id 7 = "x" and id 3 = "y" gives "Main_REF3_y_REF7_x_". Values are trimmed and lowercased,
     * and empty ones are skipped.
     */
    private String createNameWithReferences(String name, Attribute attr, Map<Attribute, List<String>> rowReferencesInfo, int indexOfCellValue) {
        StringBuilder result = new StringBuilder(name);

        Map<Attribute, Attribute> thisDictionaryRefAttrs = this.connectedAttributesWithRefs.get(attr);
        if (thisDictionaryRefAttrs != null && !thisDictionaryRefAttrs.isEmpty()) {
            Map<Attribute, List<String>> thisDictionaryRefValues = rowReferencesInfo.entrySet().stream().filter(
                entry -> thisDictionaryRefAttrs.keySet().stream().anyMatch(key -> key.getId().equals(entry.getKey().getId())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            if (!thisDictionaryRefValues.isEmpty()) {
                HashMap<Long, String> idsAndValues = new LinkedHashMap<>();
                for (Map.Entry<Attribute, List<String>> refAttrEntry : thisDictionaryRefValues.entrySet()) {
                    Attribute referenceAttribute = refAttrEntry.getKey();
                    Attribute referredAttribute = this.referredAttributes.get(referenceAttribute);

                    if (referredAttribute != null) {
                        String refValue = refAttrEntry.getValue().get(indexOfCellValue).trim().toLowerCase();
                        if (!refValue.isEmpty()) {
                            idsAndValues.put(referredAttribute.getId(), refValue);
                        }
                    }
                }
                for (Map.Entry<Long, String> entry : new TreeMap<>(idsAndValues).entrySet()) {
                    result.append("_REF").append(entry.getKey()).append("_").append(entry.getValue()).append("_");
                }
            }
        }
        return result.toString();
    }

    private void addToCreated(Long objTypeId, String name, Obj obj) {
        createdMap.computeIfAbsent(objTypeId, k -> new HashMap<>()).put(name, obj);
    }

    /**
     * Looking up an unknown type also creates an empty inner map for it.
     */
    private Obj findInCreated(Long objTypeId, String name) {
        return createdMap.computeIfAbsent(objTypeId, k -> new HashMap<>()).get(name);
    }

    /**
     * Without a row, no search runs: the result is always a new object with the type's default
     * values.
     */
    private Obj getNewObj(ObjType currentObjType, boolean parentProcess, List<String> incorrect) {
        return this.getNewObj(currentObjType, parentProcess, null, null, null, incorrect);
    }

    /**
     * Tries three sources in order: the object with the id from the ID column; the single object
     * matching the search columns; a new object from the server, filled with defaults and, when
     * required, linked to the parent. Both lookups reset the object's values before returning it.
     */
    private Obj getNewObj(ObjType currentObjType, boolean parentProcess, Row row, List<ImportXLSData> importXLSDatas,
                          Map<Long, List<Long>> removeGroupAndAttributeIds, List<String> incorrect) {

        Map<Attribute, List<String>> rowReferencesInfo = new LinkedHashMap<>();
        if (row != null) {
            rowReferencesInfo = getRowReferencesInfo(row, getImportXSLDatas());
        }

        long searchIdValue = -1L;
        boolean idIsSpecified = false;

        if (searchById && row != null) {
            Cell cell = row.getCell(idColumnNo);
            if (cell != null) {
                String val = XLSUtil.getCellValue(cell);
                // Only plain digits are accepted, so "12.0" or " 12" leaves the row without an id
                // search.
                if (StringUtils.isNotEmpty(val) && val.matches("[0-9]+")) {
                    idIsSpecified = true;
                    searchIdValue = Long.valueOf(val);
                }
            }
        }

        SearchParamCollection searchParamCollection = new SearchParamCollection();

        if (row != null) {
            this.searchInCurrentRowById = this.searchById && idIsSpecified;
        }
        if (row != null && searchInCurrentRowById) {
            try {
                Obj obj = KaisaServer.getObject(searchIdValue, currentObjType.getOtViewObjectDefault());
                // A found object has its loaded values cleared, so only imported values and the
                // blanks for replaced groups are sent on save.
                if (obj != null && obj.getId() > 0) {
                    obj = getObjWithRemovedAttributeValues(obj, row, removeGroupAndAttributeIds);
                    successfullySearch = true;
                    return obj;
                } else {
                    successfullySearch = false;
                }
            } catch (Exception e) {
                successfullySearch = false;
                log.error("Ошибка поиска объекта по ID: ", e);
                int errorCode = 31;

                if (row.getCell(0) != null) {
                    String errorMessage =
                        "Ошибка поиска по ID (" + String.format(saveObjectCodeText, errorCode).trim() + ") -"
                            + " " + ImportXLSUtil.getStringExceptionInfo(e);
                    updateText(proccessColumnText + " " + XLSUtil.getCellValue(row.getCell(0)) + ": [" + errorMessage + "]" + "\n");
                    incorrect.add(" [" + errorMessage + "]");
                }
            }
        } else if (importXLSDatas != null && !importXLSDatas.isEmpty()) {
            successfullySearch = false;
            for (ImportXLSData data : importXLSDatas) {
                Cell cell = row.getCell(data.getColumn());
                if (cell != null) {
                    String val = XLSUtil.getCellValue(cell);
                    if (val != null && !val.isEmpty()) {
                        List<String> vals = getStringXLSCellValues(val, data, data.getAttribute());
                        int index = 0;
                        for (String valIter : vals) {
                            // Connected-type search columns are first resolved to an object and
                            // then searched by its id with condition 10; other columns use their
                            // own condition. Parameter ids start at 2 and rise by one: 2, 3, 4 and
                            // so on.
                            if (data.getAttribute().getAttributeType() == 6 || data.getAttribute().getAttributeType() == 8) {
                                try {
                                    Obj obj = this.findDictionaryValue(data.getAttribute(), row, rowReferencesInfo, index++, valIter,
                                        data.isCutAbbrevs(), data.getConditionId(),
                                        parentObj != null && data.isLinkToParentObjectHierarchy(), data.isCreateGeographyHierarchy());
                                    if (obj != null) {
                                        SearchParam searchParam = new SearchParam(data.getAttribute().getId(), 10L, obj.getId().toString());
                                        searchParam.setId((long) (searchParamCollection.getSearchParams().size() + 2));
                                        searchParamCollection.addSearchParam(searchParam);
                                    }
                                } catch (Exception e) {
                                    log.error("Ошибка при получении объекта для поиска:", e);
                                    Platform.runLater(() -> Dialogs.showError(40, e));
                                    String errorMessage =
                                        ObjTypeUtil.getAttributeName(data.getAttribute()) + "; " + valueText + " " + valIter + ": "
                                            + "Ошибка при получении объекта для поиска: " + ImportXLSUtil.getStringExceptionInfo(e);
                                    updateText(proccessColumnText + " " + XLSUtil.getCellValue(row.getCell(0)) + "; [" + errorMessage + "]"
                                        + "\n");
                                    incorrect.add(" [" + errorMessage + "]");
                                }
                            } else {
                                SearchParam searchParam = new SearchParam(data.getAttribute().getId(), data.getConditionId(), valIter);
                                searchParam.setId((long) (searchParamCollection.getSearchParams().size() + 2));
                                searchParamCollection.addSearchParam(searchParam);
                            }
                        }
                    }
                }
            }
            if (!searchParamCollection.getSearchParams().isEmpty()) {
                // Under a parent, results are limited to objects whose link attribute points at
                // that parent.
                if (parentProcess && parentObj != null && parentObj.getId() != null && parentObj.getObjTypeId() != null) {
                    currentObjType.getObjectBlocks().forEach(block -> {
                        block.getAttributes().forEach(attribute -> {
                            if (attribute.getAttributeType() == 6 || attribute.getAttributeType() == 8) {
                                if (attribute.getConnectedObjType() != null && attribute.getConnectedObjType().getId() != null && attribute
                                    .getConnectedObjType().getId().equals(parentObj.getObjTypeId())) {
                                    SearchParam searchParam1 = new SearchParam(1L, attribute.getId(), 10L, 1L, null, parentObj.getId());
                                    searchParamCollection.addSearchParam(searchParam1);
                                }
                            }
                        });
                    });
                }

                boolean gettingObjects = false;
                try {
                    ArrayList<SearchResult> searchResults = KaisaServer.getSearchResults(currentObjType, searchParamCollection, null);
                    // Exactly one match is required. Zero or several matches fall through to a new
                    // object with successfullySearch false, which saveObject reports unless
                    // creation is allowed.
                    if (!searchResults.isEmpty() && searchResults.get(0).getQty() == 1) {
                        gettingObjects = true;
                        ArrayList<Obj> objs =
                            KaisaServer.getObjectsList(currentObjType, 1, 1, searchParamCollection, new ArrayList<>());
                        Obj obj = objs.get(0);
                        obj = getObjWithRemovedAttributeValues(obj, row, removeGroupAndAttributeIds);
                        successfullySearch = true;
                        return obj;
                    } else {
                        successfullySearch = false;
                    }
                } catch (Exception e) {
                    log.error("Ошибка поиска объекта: ", e);
                    // The error code tells whether the count query succeeded before the failure.
                    int errorCode = gettingObjects ? 40 : 39;
                    Platform.runLater(() -> Dialogs.showError(errorCode, e));
                    if (row != null && row.getCell(0) != null) {
                        String errorMessage =
                            "Ошибка поиска объекта (" + String.format(saveObjectCodeText, errorCode).trim() + ") -" + " "
                                + ImportXLSUtil.getStringExceptionInfo(e);
                        updateText(proccessColumnText + " " + XLSUtil.getCellValue(row.getCell(0)) + ": [" + errorMessage + "]" + "\n");
                        incorrect.add(" [" + errorMessage + "]");
                    }
                }
            }
        }
        Obj obj = null;

        try {
            obj = KaisaServer.getNewObjectByLanguage(currentObjType.getId(), KaisaData.language,
                parentProcess && parentObj != null && parentObj.getId() != null ? parentObj.getId().toString() : null,
                currentObjType.getOtViewObjectDefault());
        } catch (Exception e) {
            log.error("Ошибка получения значений по умолчанию", e);
            Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"),
                MessageUtil.getMessage("errorMessages", "kaisaServerGetNewObjectError"));
        }
        // If the server gives no template, a bare object in the current language is built instead.
        if (obj == null) {
            obj = new Obj(null, null, KaisaData.language.getId(), objType.getId(), true);
        }

        Obj newObj = obj;

        // Default text is converted by type. Type 3 is parsed with Loader.dateTimeFormatter; types
        // 6 and 8 are split on colons, so "42:North" becomes Dictionary(42, "North"), and "42:A:B"
        // keeps only "A" as the name.
        HashMap<Long, String> valueHashMap = KaisaServer.getDefaultValues(currentObjType.getId(), KaisaData.language.getId());
        for (Long attributeid : valueHashMap.keySet()) {
            Attribute attr = currentObjType.getObjectAttributeById(attributeid);
            if (attr != null) {
                String value = valueHashMap.get(attributeid);
                if (attr.getAttributeType() == 3) {
                    if (value != null && !value.isEmpty()) {
                        newObj.setValueAndEditedValue(attributeid, LocalDate.parse(value, Loader.dateTimeFormatter));
                    }

                } else if (attr.getAttributeType() == 8 || attr.getAttributeType() == 6) {
                    if (value != null && !value.isEmpty()) {
                        String[] values = value.split(":");
                        newObj.setValueAndEditedValue(attributeid, new Dictionary(Long.parseLong(values[0]), values[1]));
                    }
                } else {
                    if (value != null && !value.isEmpty()) {
                        newObj.setValueAndEditedValue(attributeid, value);
                    }
                }
            }
        }

        HashMap<Long, HashMap<Integer, HashMap<Long, String>>> groupHashMap =
            KaisaServer.getDefaultGroupValues(currentObjType.getId(), KaisaData.language.getId());

        // Each default group record gets a temporary negative serial, -1, -2 and so on, in the
        // map's iteration order.
        groupHashMap.keySet().forEach(groupId -> {
            HashMap<Integer, HashMap<Long, String>> serialMap = groupHashMap.get(groupId);
            if (serialMap != null) {
                Long i = -1L;
                for (Integer serial : serialMap.keySet()) {
                    HashMap<Long, String> valueMap = serialMap.get(serial);
                    for (Long attributeId : valueMap.keySet()) {
                        Attribute attr = currentObjType.getObjectAttributeById(attributeId);
                        if (attr != null) {
                            String value = valueMap.get(attributeId);
                            Object objValue = null;
                            if (attr.getAttributeType() == 3) {
                                if (value != null && !value.isEmpty()) {
                                    objValue = LocalDate.parse(value, Loader.dateTimeFormatter);
                                }
                            } else if (attr.getAttributeType() == 8 || attr.getAttributeType() == 6) {
                                if (value != null && !value.isEmpty()) {
                                    String[] values = value.split(":");
                                    objValue = new Dictionary(Long.parseLong(values[0]), values[1]);
                                }
                            } else {
                                if (value != null && !value.isEmpty()) {
                                    objValue = value;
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

        if (parentProcess && parentObj != null && parentObj.getId() != null && parentObj.getObjTypeId() != null) {
            ObjTypeUtil.setParentObject(newObj, this.parentObj, currentObjType);
        }

        return newObj;
    }

    /**
     * Loads the texts and sets up the labels. Several texts get a trailing space here because the
     * messages concatenate them directly. lblProgressCount is bound to count, so count must
     * already exist.
     */
    private void setText() {
        ResourceBundle rb = MessageUtil.getResourceBundle("importXLSMessages");

        btnCancelText = rb.getString("btnCancel");
        btnCloseText = rb.getString("btnClose");
        emptyColumnErrorText = rb.getString("emptyColumnErrorText");
        emptyAttributeErrorText = rb.getString("emptyAttributeErrorText");
        saveObjectText = rb.getString("saveObjectText");
        saveObjectEndText = rb.getString("saveObjectEndText") + " ";
        saveObjectLongEndText = rb.getString("saveObjectLongEndText");
        saveObjectRewriteIdLongEndText = rb.getString("saveObjectRewriteIdLongEndText");
        saveObjectErrorText = rb.getString("saveObjectErrorText") + " ";
        saveObjectSaveObjErrorText = rb.getString("saveObjectSaveObjErrorText") + " ";
        saveObjectErrorObjText = rb.getString("saveObjectErrorObjText");
        saveObjectCodeText = rb.getString("saveObjectCodeText") + "; ";
        valueText = rb.getString("valueText");
        otherErrorsText = rb.getString("otherErrorsText");
        saveFileErrorText = rb.getString("saveFileErrorText");
        saveFileDictErrorText = rb.getString("saveFileDictErrorText");
        idObjectText = rb.getString("idObjectText");
        incorrectAttributeText = rb.getString("incorrectAttributeText");
        dictionaryAttributeNotEditableText = rb.getString("dictionaryAttributeNotEditableText");
        this.fileReportErrorMessage = rb.getString("fileReportErrorMessage");
        finishWorkText = rb.getString("finishWorkText");
        proccessColumnText = rb.getString("proccessColumnText") + " ";
        cbParentObject.setText(rb.getString("cbParentObject"));
        cbIncorrectValue.setText(rb.getString("cbIncorrectValue"));
        cbCreateObj.setText(rb.getString("cbCreateObj"));
        lblCreate.setText(rb.getString("lblCreate"));
        lblProgressCount.textProperty().bind(this.count.asString());
        lblFrom.setText(rb.getString("lblFrom"));
        lblIdSearch.setText(rb.getString("lblIdSearch"));
        lblProgressAll.setText(this.all.toString());
        btnImport.setText(rb.getString("btnImport"));
        btnCancel.setText(btnCloseText);
        lblCount.setText(
            rb.getString("lblCountFirst") + " " + (this.first != null ? this.first : 0) + " - " + (this.last != null ? this.last : 0)
                + ".");

        tfDirectoryPath.setPromptText(rb.getString("tfDirectoryPath"));
        this.selectDirectoryText = rb.getString("getDirectory");
    }

    /**
     * The chosen directory becomes the base that file attribute values are resolved against.
     */
    public void doSelectDirectory() {
        FileChooserUtil.setTitle(this.selectDirectoryText);
        File file = FileChooserUtil.showDirectoryChooser(this.stage);
        if (file != null && file.exists()) {
            tfDirectoryPath.setText(file.getAbsolutePath());
        }

    }

    /**
     * Converts one cell value by attribute type. On failure it adds a text to incorrect and
     * returns null. Callers detect errors by whether incorrect grew, because null is also a normal
     * result, for example for files.
     */
    private Object processRowValue(Task<Boolean> task, Row row, Attribute attr, List<String> incorrect, ImportXLSData importXLSData,
                                   boolean creatingRefObject, Map<Attribute, List<String>> rowReferencesInfo, String value1,
                                   HashMap<Long, HashMap<Long, File>> fileMap, int indexOfCellValue, Long serial,
                                   HashMap<Long, Long> serialMap) {
        Object insValue = null;

        String firstOriginalValue = value1;

        // A comma decimal is allowed, so "3,5" becomes 3.5.
        if (attr.getAttributeType() == 2) {
            Matcher m = this.numberPattern.matcher(value1);
            if (!m.matches()) {
                incorrect.add(attr.toString());
                return null;
            } else {
                // десятичная запятая допускается шаблоном числа
                insValue = new BigDecimal(value1.replace(',', '.'));
            }
        } else if (attr.getAttributeType() == 3) {
            // A number is taken as a spreadsheet date serial and converted in the system time
            // zone. Text such as "05.03.2021" is parsed day.month.year, and text the formatter
            // rejects counts as incorrect.
            Matcher m = this.numberPattern.matcher(value1);
            Matcher dataMatcher = this.datePattern.matcher(value1);
            if (m.matches()) {
                Date date = HSSFDateUtil.getJavaDate(Double.parseDouble(value1));
                insValue = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            } else if (dataMatcher.matches()) {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.M.yyyy");
                try {
                    insValue = LocalDate.parse(value1, formatter);
                } catch (DateTimeParseException e) {
                    incorrect.add(attr.toString());
                    return null;
                }
            } else {
                incorrect.add(attr.toString());
                return null;
            }
        } else if (attr.getAttributeType() == 8 || attr.getAttributeType() == 6) {
            boolean dictObjSearched = false;
            // In hierarchy mode, a single backslash between two other characters becomes
            // hierarchySymbol and a doubled backslash becomes one: "A\B" gives "A[[[SUBLEVEL]]]B",
            // and "A\\B" gives "A\B".
            boolean createLinkWithParent = parentObj != null && importXLSData.isLinkToParentObjectHierarchy();
            if (createLinkWithParent) {
                value1 = value1.replaceAll("([^\\\\])\\\\([^\\\\])", "$1" + hierarchySymbol + "$2").replace("\\\\", "\\");
            }
            try {
                List<String> incorrectRef = new ArrayList<>(0);

                Attribute mainAttribute = attr.getConnectedObjType().getMainListAttribute();
                Obj dictObj = null;
                // Unless the column always creates, lookup uses condition 23 and the created cache
                // first.
                if (!importXLSData.isAlwaysCreateDictionary()) {
                    dictObj = this.findDictionaryValue(attr, row, rowReferencesInfo, indexOfCellValue, value1,
                        importXLSData.isCutAbbrevs(), 23L, true, createLinkWithParent, importXLSData.isCreateGeographyHierarchy());
                }
                dictObjSearched = true;
                Dictionary dictionary = null;
                String originalValue = value1;

                if (dictObj != null) {
                    dictionary = new Dictionary(dictObj.getId(), dictObj.getStringValue(mainAttribute.getId()));
                } else if (importXLSData.isCreateDictionary() || importXLSData.isAlwaysCreateDictionary()) {
                    // Creating needs create permission on the connected type and an editable main
                    // attribute; without the latter, an error naming the attribute is recorded.
                    if (mainAttribute.getObjType().isCreatePermission()) {
                        Obj dictionaryParent = this.parentObj;
                        if (mainAttribute.isEditable()) {
                            if (createLinkWithParent && this.parentLinkAttributes.containsKey(importXLSData.getAttribute().getId())) {
                                // Builds prefixes such as "A", then "A" + symbol + "B", and then
                                // finds the deepest one already among the parent's children. For
                                // levels A, B, C with A existing, only B is created here, under A;
                                // C is created below, under B.
                                if (value1.contains(this.hierarchySymbol)) {
                                    List<String> mainAttrNames = Arrays.asList(value1.split(Pattern.quote(this.hierarchySymbol)));
                                    List<String> mainNames = new ArrayList<>(mainAttrNames.size());
                                    StringBuilder currentName = new StringBuilder();
                                    for (String mainAttrName : mainAttrNames) {
                                        currentName.append((currentName.length() == 0 ? "" : this.hierarchySymbol)).append(mainAttrName);
                                        mainNames.add(currentName.toString().trim());
                                    }
                                    int indexStart = 0;
                                    for (String mainName : mainNames) {
                                        Obj matchedHierarchyObject =
                                            this.childObjectsOfParent.computeIfAbsent(attr.getId(), k -> new ArrayList<>(0)).stream()
                                                .filter(obj -> Objects.equals(obj.getName().trim().toLowerCase(), mainName.toLowerCase()))
                                                .findFirst().orElse(null);
                                        if (matchedHierarchyObject == null) {
                                            break;
                                        } else {
                                            indexStart += 1;
                                            dictionaryParent = matchedHierarchyObject;
                                        }
                                    }
                                    for (int i = indexStart; i < mainAttrNames.size() - 1; i++) {
                                        String levelValue = mainAttrNames.get(i);
                                        Obj dictLevelObj = getNewObj(attr.getConnectedObjType(), false, incorrect);
                                        dictLevelObj.setValue(mainAttribute.getId(), levelValue);
                                        dictLevelObj.setValue(this.parentLinkAttributes.get(importXLSData.getAttribute().getId()).getId(),
                                            new Dictionary(dictionaryParent.getId(), dictionaryParent.getName()));
                                        dictLevelObj.setName(mainNames.get(i));
                                        Result result = KaisaServer.saveObject(dictLevelObj);
                                        if (result.getResult() == null || result.getResult() == -1L) {
                                            incorrect.add(attr.toString());
                                            return null;
                                        } else {
                                            dictLevelObj.setId(result.getResult());
                                            this.childObjectsOfParent.computeIfAbsent(attr.getId(), k -> new ArrayList<>(0))
                                                .add(dictLevelObj);
                                            dictionaryParent = dictLevelObj;
                                        }
                                    }
                                    value1 = mainAttrNames.get(mainAttrNames.size() - 1);
                                }
                            }
                            // The new object stores the last level in its main attribute and the
                            // full symbol-joined value as its name.
                            dictObj = getNewObj(attr.getConnectedObjType(), false, incorrect);
                            dictObj.setValue(mainAttribute.getId(), value1);
                            dictObj.setName(originalValue);

                            ObjType dictObjType = KaisaServer.getObjType(dictObj.getObjTypeId());
                            if (dictObjType == null) {
                                incorrect.add(attr.toString());
                                return null;
                            }

                            HashMap<Long, HashMap<Long, File>> thisRefFileMap = new LinkedHashMap<>();

                            // Reference columns fill the new object only for type 8 and only when
                            // it is not itself a reference value, which stops processRowValue from
                            // recursing further.
                            if (!creatingRefObject && attr.getAttributeType() == 8 && rowReferencesInfo != null) {
                                incorrectRef =
                                    processAndSetDictionaryRefAttrsOfRow(task, dictObj, attr, rowReferencesInfo, indexOfCellValue,
                                        thisRefFileMap, serialMap);
                            }

                            if (createLinkWithParent && this.parentLinkAttributes.containsKey(importXLSData.getAttribute().getId())) {
                                dictObj.setValue(this.parentLinkAttributes.get(importXLSData.getAttribute().getId()).getId(),
                                    new Dictionary(dictionaryParent.getId(), dictionaryParent.getName()));
                            }

                            // A reference error skips the save; the errors are deduplicated,
                            // sorted and reported with the attribute below.
                            if (incorrectRef.isEmpty()) {
                                Result result = KaisaServer.saveObject(dictObj);
                                if (result.getResult() != null && result.getResult() != -1L) {
                                    dictObj.setId(result.getResult());
                                    // A failed upload of a reference file deletes the new object,
                                    // which leaves dictionary null and the value counted as
                                    // incorrect.
                                    if (!thisRefFileMap.isEmpty()) {
                                        if (!processRefFilesOfDictObj(task, row, dictObj, dictObjType, thisRefFileMap, incorrectRef)) {
                                            dictObj = null;
                                        }
                                    }
                                    if (dictObj != null) {
                                        value1 = originalValue;
                                        dictionary = new Dictionary(result.getResult(), value1);
                                        dictObj.setId(result.getResult());
                                        if (rowReferencesInfo != null && !rowReferencesInfo.isEmpty()) {
                                            value1 =
                                                createNameWithReferences(value1, attr, rowReferencesInfo, indexOfCellValue);
                                        }
                                        // Cached under the same name-with-references key that
                                        // findDictionaryValue builds, so later rows find this
                                        // object.
                                        addToCreated(attr.getConnectedObjType().getId(), value1, dictObj);
                                        if (createLinkWithParent) {
                                            this.childObjectsOfParent.computeIfAbsent(attr.getId(), k -> new ArrayList<>(0))
                                                .add(dictObj);
                                        }
                                    }
                                }
                            } else {
                                incorrectRef =
                                    new ArrayList<>(incorrectRef.stream().distinct().sorted().collect(Collectors.toList()));
                            }
                        } else {
                            incorrect.add(attr.toString() + " " + String.format(dictionaryAttributeNotEditableText,
                                mainAttribute.getGroup() != null
                                    ? mainAttribute.getGroup().toString() + "." + mainAttribute.toString()
                                    : mainAttribute.toString(), attr.getConnectedObjType().toString()));
                            return null;
                        }
                    }
                }
                if (dictionary != null) {
                    insValue = dictionary;
                } else {
                    incorrect.add(attr.toString());
                    incorrect.addAll(incorrectRef);
                    return null;
                }
            } catch (Exception e) {
                log.error("Ошибка обработки справочного объекта:", e);
                // Error code 32 is used once the lookup has finished, 40 if it failed before that.
                boolean finalDictObjSearched = dictObjSearched;
                String exceptionMessage =
                    ObjTypeUtil.getAttributeName(attr) + "; " + valueText + " " + firstOriginalValue + ": " + "Ошибка обработки " +
                        "справочного объекта" + ", " + String.format(saveObjectCodeText, finalDictObjSearched ? 32 : 40) + ": "
                        + ImportXLSUtil.getStringExceptionInfo(e);
                Platform.runLater(() -> Dialogs.showError(finalDictObjSearched ? 32 : 40, e));
                updateText(proccessColumnText + " " + XLSUtil.getCellValue(row.getCell(0)) + ": " + exceptionMessage + "\n");
                incorrect.add(attr.toString() + " [" + exceptionMessage + "]");
                return insValue;
            }
        } else if (attr.getAttributeType() == 10 || attr.getAttributeType() == 5) {
            // A value is resolved against the chosen directory. A name without an extension means
            // the first listed regular file starting with "name.", so "photo" finds "photo.jpg".
            // The file must exist and, when a directory is set, lie inside it. It is recorded in
            // fileMap under the current serial, and null is returned.
            String valueWithAttachments = value1;
            String directoryPath = this.tfDirectoryPath.getText().trim();
            if (!directoryPath.isEmpty()) {
                if (!directoryPath.endsWith(this.separator)) {
                    directoryPath += this.separator;
                }
                valueWithAttachments = directoryPath + value1;
            }
            File insFile = new File("");
            if (value1.lastIndexOf(".") < 0) {
                String currentPath;
                String fileName = value1;
                if (!directoryPath.isEmpty()) {
                    currentPath = directoryPath;
                } else {
                    currentPath = value1.substring(0, value1.lastIndexOf(separator) + 1);
                    fileName = value1.substring(value1.lastIndexOf(separator) + 1);
                }
                File dir = new File(currentPath);
                String finalFileName = fileName;
                File[] listOfFiles = dir.listFiles((dir1, name) -> name.startsWith(finalFileName + "."));
                if (listOfFiles != null && listOfFiles.length > 0) {
                    for (File file : listOfFiles) {
                        if (file.isFile()) {
                            insFile = file;
                            break;
                        }
                    }
                }
            } else {
                insFile = new File(valueWithAttachments);
            }
            if (!insFile.exists() || (!directoryPath.isEmpty() && !isInsideDirectory(directoryPath, insFile))) {
                incorrect.add(attr.toString());
                return null;
            } else {
                HashMap<Long, File> innerFileMap = fileMap.computeIfAbsent(serial, k -> new HashMap<>());
                innerFileMap.put(attr.getId(), insFile);
            }
        } else {
            insValue = value1;
        }
        return insValue;
    }

    /**
     * Path.startsWith compares whole path elements after normalising, so "D:\imp2\a" is not inside
     * "D:\imp" and "D:\imp\..\x" is rejected.
     */
    private boolean isInsideDirectory(String directoryPath, File file) {
        Path base = Paths.get(directoryPath).toAbsolutePath().normalize();
        return file.toPath().toAbsolutePath().normalize().startsWith(base);
    }

    /**
     * Only grouped attributes are split. The delimiter setting is split on whitespace and joined
     * into a character class: "; ," gives "[;,]+", which turns "a; b,,c" into "a", "b", "c". Other
     * attributes keep the raw value.
     */
    private List<String> getStringXLSCellValues(String cellValue, ImportXLSData importXLSData, Attribute attr) {
        List<String> cellValues = new ArrayList<>();
        List<String> delimiters = Arrays.asList(importXLSData.getDelimiterValue().trim().split(("\\s+")));
        delimiters = delimiters.stream().filter(i -> !i.isEmpty()).collect(Collectors.toList());
        if (attr.getGroup() != null && !delimiters.isEmpty()) {
            StringBuilder delimiter = new StringBuilder("[");
            for (String possibleToken : delimiters) {
                delimiter.append(possibleToken.trim());
            }
            delimiter.append("]+");

            ArrayList<String> insValuesDelimited = new ArrayList<>(Arrays.asList(cellValue.split(delimiter.toString())));
            insValuesDelimited.replaceAll(String::trim);
            cellValues.addAll(insValuesDelimited);
        } else {
            cellValues.add(cellValue);
        }
        return cellValues;
    }

    /**
     * Adds one condition per checked reference column of this dictionary attribute, using the
     * value at the same index. Non-connected referred types use condition 3413 if their type
     * supports it, else 10. A missing cell adds condition 1335 with no value. Each reference
     * column must split into at least indexOfCellValue + 1 values.
     */
    private List<SearchParam> getSearchRefConditionsForTheDictionaryAttribute(
        Attribute dictionaryAttr, Row row, int indexOfCellValue, Map<Attribute, Map<Attribute, Attribute>> connectedAttributesWithRefs) {
        List<SearchParam> result = new ArrayList<>(0);
        if (row != null && connectedAttributesWithRefs.containsKey(dictionaryAttr)) {
            List<Long> attrIdsInReferredType =
                connectedAttributesWithRefs.get(dictionaryAttr).values().stream().map(Attribute::getId).collect(Collectors.toList());
            List<ImportXLSData> searchDatas = getImportXSLDatas().stream().filter(
                data -> data.getReferredAttribute() != null && attrIdsInReferredType.contains(data.getReferredAttribute().getId()))
                .collect(Collectors.toList());

            searchDatas.forEach(data -> {
                Cell cell = row.getCell(data.getColumn());
                if (cell != null) {
                    String val = XLSUtil.getCellValue(cell);
                    if (val != null && !val.isEmpty()) {
                        String valUsed = getStringXLSCellValues(val, data, data.getAttribute()).get(indexOfCellValue).trim();
                        if (!valUsed.isEmpty()) {
                            if (data.getReferredAttribute().getAttributeType() != 6 && data.getReferredAttribute().getAttributeType() != 8) {
                                Map<Long, SearchCondition> searchConditions =
                                    KaisaServer.getAllMetaData().getSearchConditions().get(data.getReferredAttribute().getAttributeType());
                                if (searchConditions.containsKey(3413L)) {
                                    result.add(new SearchParam(data.getReferredAttribute().getId(), 3413L, valUsed));
                                } else if (searchConditions.containsKey(10L)) {
                                    result.add(new SearchParam(data.getReferredAttribute().getId(), 10L, valUsed));
                                }
                            }
                        }
                    }
                } else {
                    result.add(new SearchParam(data.getReferredAttribute().getId(), 1335L, null));
                }
            });
            return result;
        } else {
            return result;
        }
    }

    /**
     * Converts each reference value against its referred attribute and sets it on the new
     * dictionary object. Error texts naming the referred attribute are renamed to the reference
     * attribute, so the report names the sheet column.
     */
    private List<String> processAndSetDictionaryRefAttrsOfRow(
        Task<Boolean> task, Obj dictObj, Attribute attr, Map<Attribute, List<String>> rowReferencesInfo, int indexOfCellValue,
        HashMap<Long, HashMap<Long, File>> thisRefFileMap, HashMap<Long, Long> serialMap) {
        List<String> incorrectRef = new ArrayList<>(0);
        Map<Attribute, Attribute> thisDictionaryRefAttrs = this.connectedAttributesWithRefs.get(attr);
        if (thisDictionaryRefAttrs != null && !thisDictionaryRefAttrs.isEmpty()) {
            Map<Attribute, List<String>> thisDictionaryRefValues = rowReferencesInfo.entrySet().stream()
                .filter(entry -> thisDictionaryRefAttrs.keySet().stream().anyMatch(key -> key.getId().equals(entry.getKey().getId())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            if (!thisDictionaryRefValues.isEmpty()) {
                for (Map.Entry<Attribute, List<String>> refAttrEntry : thisDictionaryRefValues.entrySet()) {
                    Attribute referenceAttribute = refAttrEntry.getKey();
                    ImportXLSData refXLSData = getXLSDataByAttrId(referenceAttribute.getId());

                    Attribute referredAttribute = this.referredAttributes.get(referenceAttribute);

                    Long refSerial = serialMap.get(referenceAttribute.getId());

                    String refValue = refAttrEntry.getValue().get(indexOfCellValue);
                    int numOfErrorsBeforeProcessing = incorrectRef.size();
                    Object insRefValue =
                        processRowValue(task, null, referredAttribute, incorrectRef, refXLSData, true, null, refValue, thisRefFileMap, -1,
                            refSerial, serialMap);
                    boolean hadError = incorrectRef.size() > numOfErrorsBeforeProcessing;
                    if (!hadError) {
                        if (insRefValue != null) {
                            dictObj.setValue(referredAttribute.getId(), insRefValue);
                        }
                        increaseSerialNum(referenceAttribute, serialMap);
                    }
                    for (int i = 0; i < incorrectRef.size(); i++) {
                        if (incorrectRef.get(i).equals(referredAttribute.toString())) {
                            incorrectRef.set(i, referenceAttribute.toString());
                        }
                    }
                }
            }
        }
        return incorrectRef;
    }

    /**
     * Uploads every file of the new object. At the first failure it deletes the object, records
     * the message and returns false. Cancellation returns true, and the break is reached only
     * after a failure.
     */
    private boolean processRefFilesOfDictObj(Task<Boolean> task, Row row, Obj dictObj, ObjType dictObjType,
                                             HashMap<Long, HashMap<Long, File>> thisRefFileMap, List<String> incorrectRef) throws Exception {
        for (Long ser : thisRefFileMap.keySet()) {
            HashMap<Long, File> innerFileMap = thisRefFileMap.get(ser);
            if (innerFileMap != null) {
                for (Map.Entry<Long, File> entry : innerFileMap.entrySet()) {
                    if (task.isCancelled()) {
                        return true;
                    }
                    Attribute attribute = dictObjType.getObjectAttributeById(entry.getKey());
                    if (attribute == null) {
                        attribute = dictObjType.getListAttributeById(entry.getKey());
                    }
                    try {
                        FileService.saveFile(dictObj.getId(), entry.getKey(), ser,
                            attribute.getIdStorage() != 0 ? attribute.getIdStorage() : null, entry.getValue(),
                            dictObj.getObjTypeId());
                        continue;
                    } catch (Exception e) {
                        log.error("Ошибка", e);
                        Platform.runLater(() -> Dialogs.showError(36, e));
                        KaisaServer.deleteObject(dictObj);
                        dictObj = null;
                        String exceptionMessage =
                            String.format(saveFileErrorText, entry.getValue().toString()) + " " + saveFileDictErrorText + ";" + " "
                                + String.format(saveObjectCodeText, 36) + ": " + ImportXLSUtil.getStringExceptionInfo(e);
                        updateText(proccessColumnText + " " + XLSUtil.getCellValue(row.getCell(0)) + ": [" + exceptionMessage + "]"
                            + "\n");
                        incorrectRef.add(" [" + exceptionMessage + "]");
                    }
                    break;
                }
                if (dictObj == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private void writeReportRow(Row newRow, Workbook reportWorkbook, File fileReport) throws IOException {
        this.writeReportRow(newRow, reportWorkbook, fileReport, false, null);
    }

    private void writeReportRow(Row newRow, Workbook reportWorkbook, File fileReport, boolean firstLine) throws IOException {
        this.writeReportRow(newRow, reportWorkbook, fileReport, firstLine, null);
    }

    private void writeReportRow(Row newRow, Workbook reportWorkbook, File fileReport, CellStyle errorStyle) throws IOException {
        this.writeReportRow(newRow, reportWorkbook, fileReport, false, errorStyle);
    }

    /**
     * Appends a copy of the row at reportRowsWritten. Styles are cloned into the report workbook,
     * because POI styles belong to one workbook. Header styles are always copied and error styles
     * when given, and the whole workbook is written to disk after every row.
     */
    private void writeReportRow(Row newRow, Workbook reportWorkbook, File fileReport, boolean firstLine, CellStyle errorStyle)
        throws IOException {
        Sheet sheet1 = reportWorkbook.getSheet("Результаты");
        Row newCopyRow = sheet1.createRow(reportRowsWritten++);
        CellStyle newErrorStyle = null;
        if (errorStyle != null) {
            newErrorStyle = reportWorkbook.createCellStyle();
            newErrorStyle.cloneStyleFrom(errorStyle);
        }
        // getLastCellNum is one past the last cell index, or -1 for an empty row, in which case
        // nothing is copied.
        for (int newIndex = 0; newIndex < newRow.getLastCellNum(); newIndex++) {
            Cell newCopyCell = newCopyRow.createCell(newIndex);
            Cell oldCell = newRow.getCell(newIndex);
            if (oldCell == null) {
                newCopyCell = null;
                continue;
            }
            // Если исходная строка является первой строкой таблицы - копируем стиль
            if (firstLine) {
                CellStyle newStyle = reportWorkbook.createCellStyle();
                newStyle.cloneStyleFrom(oldCell.getCellStyle());
                newCopyCell.setCellStyle(newStyle);
            }
            if (errorStyle != null) {
                newCopyCell.setCellStyle(newErrorStyle);
            }
            // Если исходная ячейка содержит примечание - копируем его
            if (oldCell.getCellComment() != null) {
                newCopyCell.setCellComment(oldCell.getCellComment());
            }
            // Если исходная ячейка содержит ссылку - копируем ее
            if (oldCell.getHyperlink() != null) {
                newCopyCell.setHyperlink(oldCell.getHyperlink());
            }
            // Копируем тип и значение исходной ячейки
            newCopyCell.setCellType(oldCell.getCellTypeEnum());
            switch (oldCell.getCellTypeEnum()) {
                case STRING:
                    newCopyCell.setCellValue(oldCell.getRichStringCellValue());
                    break;
                case NUMERIC:
                    newCopyCell.setCellValue(oldCell.getNumericCellValue());
                    break;
                case BLANK:
                    newCopyCell.setCellValue(oldCell.getStringCellValue());
                    break;
                case BOOLEAN:
                    newCopyCell.setCellValue(oldCell.getBooleanCellValue());
                    break;
                case ERROR:
                    newCopyCell.setCellErrorValue(oldCell.getErrorCellValue());
                    break;
                case FORMULA:
                    newCopyCell.setCellFormula(oldCell.getCellFormula());
                    break;
            }
        }
        // Запишем изменения в файл
        writeReportToFile(reportWorkbook, fileReport);
    }

    /**
     * Writes to "<report>.tmp" in the same directory, copies it over the report and deletes it. A
     * failure to create the temporary file throws; write errors are only shown.
     */
    private void writeReportToFile(Workbook reportWorkbook, File fileReport) throws IOException {
        File temporary = new File(
            fileReport.getAbsoluteFile().getParentFile() + File.separator + fileReport.getName() + ".tmp");
        if (temporary.exists()) {
            temporary.delete();
        }
        if (!temporary.createNewFile()) {
            throw new IOException("Ошибка создания временного файла");
        }
        // Запишем изменения во временный файл
        try (FileOutputStream outputReportStream = new FileOutputStream(temporary)) {
            reportWorkbook.write(outputReportStream);
            if (temporary.exists() && fileReport.exists()) {
                FileUtils.copyFile(temporary, fileReport);
            }
        } catch (Exception e) {
            log.error("Ошибка", e);
            Platform.runLater(() -> Dialogs.showError(22, e));
        }
        if (temporary.exists()) {
            temporary.delete();
        }
    }

    /**
     * Finds the object's first row, writes 0 in the status column if it is empty (a 1 set by
     * parseRow stays) and puts the id text in the next column. It then copies every following row
     * with the same number, stopping at a missing row or column-0 cell.
     */
    private void writeObjectIdToReport(Task task, File fileReport, Workbook reportWorkbook, Sheet sheet,
                                       Integer rowNumber, Integer last, Obj saveObj, Result result) throws IOException {
        int newRomNum = findFirstRowOfObject(sheet, rowNumber, last);
        Row newRow = sheet.getRow(newRomNum);
        int j = newRomNum;
        Cell newCell = newRow.getCell(columns);
        if (newCell != null) {
            String cellValue = XLSUtil.getCellValue(newCell);
            if (cellValue == null || cellValue.isEmpty()) {
                newCell.setCellValue(0);
            }
        } else {
            newCell = newRow.createCell(columns);
            newCell.setCellValue(0);
        }
        newCell = newRow.createCell(columns + 1);
        newCell.setCellValue(idObjectText + " " + result.getResult());
        String value = XLSUtil.getCellValue(newRow.getCell(0));
        while ((value != null && value.equals(last.toString()) && !task.isCancelled())) {
            writeReportRow(newRow, reportWorkbook, fileReport);
            j++;
            newRow = sheet.getRow(j);
            if (newRow != null && newRow.getCell(0) != null) {
                value = XLSUtil.getCellValue(newRow.getCell(0));
            } else {
                return;
            }
            if (task.isCancelled()) {
                writeReportRow(newRow, reportWorkbook, fileReport);
            }
        }
    }

    /**
     * For object 5 on rows 7 to 9 and rowNumber 10, it steps up from 10 to 9, the nearest row of
     * 5, then up to 7. It never goes below row 1, so the header is never returned.
     */
    private int findFirstRowOfObject(Sheet sheet, int rowNumber, Integer last) {
        int j = Math.min(rowNumber, sheet.getLastRowNum());
        while (j > 1 && !isRowOfObject(sheet.getRow(j), last)) {
            j--;
        }
        while (j > 1 && isRowOfObject(sheet.getRow(j - 1), last)) {
            j--;
        }
        return j;
    }

    private boolean isRowOfObject(Row row, Integer last) {
        return row != null && row.getCell(0) != null && last.toString().equals(XLSUtil.getCellValue(row.getCell(0)));
    }

    /**
     * Walks upward from rowNumber - 1 while column 0 equals the object's number. Each row gets
     * status 2, the message and a red fill, then goes to the report, so rows 7 to 9 are written as
     * 9, 8, 7.
     */
    private void writeErrorToReport(Task task, File fileReport, Workbook reportWorkbook, Sheet sheet,
                                    Integer rowNumber,
                                    Integer last, Obj saveObj, String errorMessage) {
        if (saveObj != null && saveObj.getId() != null && saveObj.getId() > -1) {
            errorMessage = String.format(saveObjectErrorObjText, saveObj.getId()) + "; " + errorMessage;
        }
        try {
            int j = rowNumber;
            j--;
            Row newRow = sheet.getRow(j);
            String value = XLSUtil.getCellValue(newRow.getCell(0));
            while ((value != null && value.equals(last.toString()) && j >= 0 && !task.isCancelled())) {
                Cell newCell = newRow.createCell(columns);
                newCell.setCellValue(2);
                newCell = newRow.createCell(columns + 1);
                newCell.setCellValue(errorMessage);
                CellStyle errorCellStyle = newRow.getSheet().getWorkbook().createCellStyle();
                errorCellStyle.setFillBackgroundColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
                errorCellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
                errorCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                for (int g = 0; g < columns; g++) {
                    Cell cell = newRow.getCell(g);
                    if (cell == null) {
                        cell = newRow.createCell(g);
                    }
                    cell.setCellStyle(errorCellStyle);
                }
                writeReportRow(newRow, reportWorkbook, fileReport, errorCellStyle);
                j--;
                if (j >= 0) {
                    newRow = sheet.getRow(j);
                    value = XLSUtil.getCellValue(newRow.getCell(0));
                    if (task.isCancelled()) {
                        writeReportRow(newRow, reportWorkbook, fileReport, errorCellStyle);
                    }
                }
            }
        } catch (IOException reportE) {
            log.error("Ошибка записи в отчет", reportE);
            Platform.runLater(() -> Dialogs.showError(22, reportE));
        }
    }

    /**
     * Clears every loaded value of the found object. For the imported type, it also sets null on
     * every attribute of each replaced group, across all existing records of that group.
     */
    private Obj getObjWithRemovedAttributeValues(Obj obj, Row row, Map<Long, List<Long>> removeGroupAndAttributeIds) {
        obj.getAttributeValues().clear();
        if (row != null && Objects.equals(obj.getObjTypeId(), this.objType.getId()) && removeGroupAndAttributeIds != null
            && !removeGroupAndAttributeIds.isEmpty()) {
            removeGroupAndAttributeIds.forEach((groupId, groupAttrs) -> {
                obj.getGroupRecords(groupId).forEach((key, deletedRecord) -> {
                    groupAttrs.forEach(groupAttrId -> {
                        obj.setValue(groupAttrId, groupId, deletedRecord.getSerialNum(), null);
                    });
                });
            });
        }
        return obj;
    }

    public CheckBox getCbCreateObj() {
        return cbCreateObj;
    }

    /**
     * True when any pane has its find checkbox selected.
     */
    public boolean isThereActiveSearch() {
        for (ImportXLSPane pane : importXLSPanes) {
            if (pane.getCbFind().isSelected()) {
                return true;
            }
        }
        return false;
    }

    public static String getID_COLUMN_NAME() {
        return ID_COLUMN_NAME;
    }
}
