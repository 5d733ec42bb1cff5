/*
 * Shows and edits per-document-type counts for one attribute group of the object open in an
 * ObjectPane, as a JavaFX VBox with five tables: an overall total, paper, media, micro and
 * electronic documents. The constructor picks the group from the block's system name, turns each
 * numeric attribute of that group into a table column, loads the rows from the object's group
 * records and then attaches change listeners. Each instance adds itself to a list shared through
 * the pane, so the refresh and sum buttons of any one part update every part of the same object.
 * Refresh fetches computed values for the chosen archive from the server in a background Task. Sum
 * All totals rows locally, and preSave writes every row back into group records before the object
 * is saved.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.converter.AF5IntegerStringConverter;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.model.AF5CustomTableData;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.table.EditableTextFieldTableCell;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.AttributePane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.block.BlockPane;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.ui.table.cell.TitleCell;
import com.velmeria.kaisa.desktopClient.util.AF5Util;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Group;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.util.ObjUtil;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AF5NewPassport extends VBox implements AdvanceForm {
    private static Logger log = LogManager.getLogger(AF5NewPassport.class);

    protected ObjectPane objectPane;
    private ObjType objType;
    /**
     * Supplies the button captions, section titles and dialog messages used throughout the form.
     */
    private ResourceBundle rb = MessageUtil.getResourceBundle("af5Messages");

    /**
     * The buttons and rows hold only weak wrappers of these handlers and the listener, so these
     * fields are what keeps them alive; without them clicks and change notifications could stop
     * once the lambdas are garbage collected.
     */
    private EventHandler<ActionEvent> refreshEvent;
    private EventHandler<ActionEvent> sumAllEvent;
    private ChangeListener<Boolean> changeListener;

    private TableView<AF5CustomTableData> tvAllDocuments;
    private TableView<AF5CustomTableData> tvPaperDocuments;
    private TableView<AF5CustomTableData> tvMediaDocuments;
    private TableView<AF5CustomTableData> tvMicroDocuments;
    private TableView<AF5CustomTableData> tvElectronicDocuments;

    private static ObjType typeFond;

    /**
     * True while cancelEdit reloads values, so that the reload does not mark the object as
     * changed.
     */
    private boolean cancel;

    private Group group = null;

    /**
     * Keys are upper-cased attribute system names kept in insertion order, so column order and
     * each row's field set follow the group's attribute order; putIfAbsent keeps the first
     * attribute when two names differ only by case.
     */
    private HashMap<String, Attribute> groupNumberAttributesWithNames = new LinkedHashMap<>();
    /**
     * Filled lazily by getGroupDocTypeAttribute and reused for every record lookup.
     */
    private Attribute groupDocTypeAttribute;
    /**
     * Last archive id resolved by a button handler; -1 means no usable archive.
     */
    private Long archiveId;

    /**
     * When true, the NUMBERDOC column is neither cleared nor overwritten by server values during a
     * refresh.
     */
    private boolean isAF5SkipNumberDoc = false;

    public AF5NewPassport(ObjectPane objectPane, Block block) {
        this.objectPane = objectPane;
        this.objType = objectPane.getObjType();

        // The block's system name is mapped through AF5Util to a group system name; a block with
        // no entry, or a name the type lacks, leaves group null.
        this.group = ObjTypeUtil.getGroupBySystemName(
                objectPane.getObjType(),
                (String) AF5Util.getLogavNewPassportGrMap().get(block.getSystemName())
        );
        // Without a matching group no tables are built and this part is not added to the pane's
        // shared list.
        if (null != this.group) {
            // attribute type 2 marks the numeric attributes shown as table columns
            ObjTypeUtil.getAttributesByGroup(objType, group.getSystemName())
                    .stream()
                    .filter(attribute -> attribute.getAttributeType() == 2)
                    .forEach(attribute -> {
                        Attribute prev = this.groupNumberAttributesWithNames
                                .putIfAbsent(attribute.getSystemName().toUpperCase(), attribute);
                    });

            // The number attributes are collected first because createTable and createData build
            // their columns and row fields from that map.
            setSpacing(2);
            getChildren().add(createButtonsBox());
            getChildren().add(createAllDocuments());
            TitledPane tp = new TitledPane(rb.getString("titlePaperDocuments"), createPaperDocuments());
            tp.setCollapsible(false);
            getChildren().add(tp);
            tp = new TitledPane(rb.getString("titleMediaDocuments"), createMediaDocuments());
            tp.setCollapsible(false);
            getChildren().add(tp);
            tp = new TitledPane(rb.getString("titleMicroDocuments"), createMicroDocuments());
            tp.setCollapsible(false);
            getChildren().add(tp);
            tp = new TitledPane(rb.getString("titleElectronicDocuments"), createElectronicDocuments());
            tp.setCollapsible(false);
            getChildren().add(tp);
            // Values are loaded before listeners are attached, so the initial fill does not reach
            // changeListener and mark the pane changed.
            setDatas();
            addListeners();

            // Joining the pane's shared list lets refreshData and sumAll started from any part
            // update every part of this object.
            this.objectPane.getAf5ObjectPaneInfo().getThisPaneAF5NewPassportParts().add(this);
        }
    }

    /**
     * Resolves the archive from the ARCHIVE attribute of the object's edited values: an explicitly
     * cleared value gives -1, a Dictionary value gives its id, and both store the result in
     * archiveId; a missing attribute or any other value type returns -1 and leaves the field as it
     * was.
     */
    private Long getArchiveId() {
        Attribute archiveAttribute = objType.getAttributeBySystemName("ARCHIVE");
        if (archiveAttribute != null) {
            // A key present with a null value means the user cleared the archive, unlike an
            // attribute that was never edited.
            if (objectPane.getObj().getEditedValues().containsKey(archiveAttribute.getId())
                    && objectPane.getObj().getEditedValues().get(archiveAttribute.getId()) == null) {
                return this.archiveId = -1L;

            } else {
                Object archiveValue = objectPane.getObj().getEditedValue(archiveAttribute.getId());
                if (archiveValue != null && (archiveValue instanceof Dictionary)) {
                    return this.archiveId = ((Dictionary) archiveValue).getId();
                }
            }
        }
        return -1L;
    }

    private HBox createButtonsBox() {
        HBox hBox = new HBox(4);

        Button btnRefresh = new Button(rb.getString("btnRefreshStock"));
        btnRefresh.disableProperty().bind(objectPane.editProperty().not());
        // With AF5DisableRefresh set to true the binding is removed, so entering edit mode can
        // never re-enable Refresh; a notice label is added further down.
        final boolean isAF5DisableRefresh = SettingsUtil.getApplicationProperty("AF5DisableRefresh", "false").equalsIgnoreCase("true");
        if (isAF5DisableRefresh) {
            btnRefresh.disableProperty().unbind();
            btnRefresh.setDisable(true);
        }

        // Runs the server calculation only for a positive archive id and otherwise shows a
        // no-archive notice; an id of 0 matches neither branch, so the click does nothing.
        refreshEvent = event -> {
            archiveId = getArchiveId();
            if (group != null && archiveId != null && archiveId > 0) {
                refreshData();
            } else if(archiveId == null || archiveId < 0) {
                Platform.runLater(() -> Dialogs.showInfo("", rb.getString("calculate.no-archive")));
            }
        };

        btnRefresh.setOnAction(new WeakEventHandler<>(refreshEvent));

        Button btnSumAll = new Button(rb.getString("btnSumAll"));
        btnSumAll.disableProperty().bind(objectPane.editProperty().not());
        // Same archive check as Refresh, but it only totals values already in the tables and does
        // not call the server.
        sumAllEvent = event -> {
            archiveId = getArchiveId();
            if (group != null && archiveId != null && archiveId > 0) {
                sumAll();
            } else if (archiveId == null || archiveId < 0) {
                Platform.runLater(() -> Dialogs.showInfo("", rb.getString("calculate.no-archive")));
            }
        };

        btnSumAll.setOnAction(new WeakEventHandler<>(sumAllEvent));
        hBox.getChildren().addAll(btnRefresh, btnSumAll);

        // Explains next to the buttons why Refresh is disabled.
        if (isAF5DisableRefresh){
            HBox hLabelBox = new HBox(4);
            hLabelBox.setAlignment(Pos.CENTER_LEFT);
            Label labelDisableRefresh = new Label(rb.getString("calculate.block"));
            hLabelBox.getChildren().add(labelDisableRefresh);
            hBox.getChildren().add(hLabelBox);
        }
        return hBox;
    }

    /**
     * Submits the server calculation to Loader and then shows the wait overlay; succeeded and
     * failed hide it again, and since those callbacks run on the FX thread, which is busy in this
     * method until it returns, they cannot run before the overlay is shown.
     */
    private void refreshData() {
        Task<Map<String, String>> task = new Task<Map<String, String>>() {
            @Override
            protected void succeeded() {
                super.succeeded();
                objectPane.getVbWait().setLabelText("");
                objectPane.getVbWait().setShowLabel(false);
                objectPane.hideWait();
                Map<String, String> map = getValue();
                // A null or empty result skips every update but still ends with the finish
                // message.
                if (null != map && !map.isEmpty()) {
                    Map<String, Map<String, String>> docTypesAndValues = sortReceivedValues(map);
                    isAF5SkipNumberDoc = SettingsUtil.getApplicationProperty("AF5SkipNumberDoc", "false").equalsIgnoreCase("true");
                    // Every registered part gets the same sorted values, so one refresh fills all
                    // groups of this object.
                    objectPane.getAf5ObjectPaneInfo().getThisPaneAF5NewPassportParts().forEach(
                            af5NewPassport -> ((AF5NewPassport) af5NewPassport).setNewValues(docTypesAndValues)
                    );

                    //При пересчете проставлять в разделе Справочно - если имеется, значение ОБЩ - количество единиц картонаж
                    String totalPassportCategoryName = SettingsUtil.getApplicationProperty("AF5TotalPassportCategoryName","TOTALPASSPORT");
                    String cardboardedAttributeName = SettingsUtil.getApplicationProperty("AF5PassportZakartonAttributeName","ZAKARTON");
                    String cardboardedKeyName = SettingsUtil.getApplicationProperty("AF5PassportZakartonKeyName","ZAKARTON");

                    // If the total category returned the cardboard key, its raw string is written
                    // to that attribute, but only from inside the loop, so the value is stored
                    // only when some block pane shows the attribute, and that pane is redrawn.
                    Map<String, String> totalPassport = docTypesAndValues.get(totalPassportCategoryName);
                    if(totalPassport != null && !totalPassport.isEmpty()) {
                        if(totalPassport.containsKey(cardboardedKeyName)) {
                            String valueCardboarded = totalPassport.get(cardboardedKeyName);
                            Attribute cardboardAttr = objType.getAttributeBySystemName(cardboardedAttributeName);
                            if(cardboardAttr != null) {
                                for (BlockPane pb : objectPane.getBlockArrayList()) {
                                    for (AttributePane ap : pb.getAttributePanes()) {
                                        if (ap.getAttribute() != null && Objects.equals(ap.getAttribute().getId(), cardboardAttr.getId())) {
                                            objectPane.getObj().setEditedValue(cardboardAttr.getId(), valueCardboarded);
                                            ap.refresh();
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
                Platform.runLater(() -> Dialogs.showInfo("", rb.getString("calculate.finish")));
            }

            @Override
            protected void failed() {
                super.failed();
                objectPane.getVbWait().setLabelText("");
                objectPane.getVbWait().setShowLabel(false);
                objectPane.hideWait();
                // A null exception message becomes the text "null" through String.valueOf; with no
                // exception the dialog is empty.
                log.error("Passport calculation failed", getException());
                String message = getException() != null ? String.valueOf(getException().getMessage()) : "";
                Platform.runLater(() -> Dialogs.showInfo("", message));
            }

            @Override
            protected Map<String, String> call() throws Exception {
                // Runs on a background thread and resolves the archive again rather than using the
                // value found by the click handler.
                return KaisaServer.calculatePassport(getArchiveId());
            }

            // Splits keys of the form DOCTYPE_ATTR into a nested map: "UDOCPAPER_NUMBERDOC" with
            // "12" becomes {"UDOCPAPER": {"NUMBERDOC": "12"}}; only the first two pieces are used,
            // so "A_B_C" lands under A then B.
            private Map<String, Map<String, String>> sortReceivedValues(Map<String, String> serverValues) {
                Map<String, Map<String, String>> result = new LinkedHashMap<>();
                serverValues.forEach((key, value) -> {
                    String[] tempTypeDocAndAttribute = key.toUpperCase().split("_");
                    String docType = tempTypeDocAndAttribute[0];
                    String docAttr = tempTypeDocAndAttribute[1];
                    result.computeIfAbsent(docType, k -> new LinkedHashMap<>()).put(docAttr, value);
                });
                return result;
            }
        };

        Loader.execute(task);
        objectPane.getVbWait().setLabelText(rb.getString("calculate"));
        objectPane.getVbWait().setShowLabel(true);
        objectPane.showWait();
    }

    /**
     * For each editable, non-total row, every number field is cleared first, so document types the
     * server left out end up empty; then each field the server sent is set from its string, which
     * must parse as an int. Total rows are left alone and change only through Sum All.
     */
    private void setNewValues(Map<String, Map<String, String>> docTypesAndValues) {
        final List<String> fieldNames = groupNumberAttributesWithNames.entrySet()
                .stream()
                .map(entry -> entry.getKey().toUpperCase())
                .collect(Collectors.toList());
        getAllStream().filter(data -> data.isEditable() && !data.isTotal()).forEach(data -> {
            groupNumberAttributesWithNames.keySet().forEach(name -> {
                // The skip flag protects NUMBERDOC both here and when new values are written
                // below.
                if (!isAF5SkipNumberDoc || !name.equalsIgnoreCase("NUMBERDOC")) {
                    data.setField(name.toUpperCase(), null);
                }
            });
            String dataSystemName = data.getSystemName();
            if (docTypesAndValues.get(dataSystemName) != null) {
                Map<String, String> thisTypeValues = docTypesAndValues.get(dataSystemName);
                fieldNames.forEach(fieldName -> {
                    if (thisTypeValues.containsKey(fieldName)
                            && (!isAF5SkipNumberDoc || !fieldName.equalsIgnoreCase("NUMBERDOC"))) {
                        data.setField(fieldName, Integer.parseInt(thisTypeValues.get(fieldName)));
                    }
                });
            }
        });
    }

    /**
     * The Task's call only posts the summing to the FX thread, because it changes table rows bound
     * to visible cells; any exception there is printed and not shown to the user.
     */
    private void sumAll() {
        Task<Void> task = new Task<Void>() {
            @Override
            protected void succeeded() {
                super.succeeded();
                objectPane.getVbWait().setLabelText("");
                objectPane.getVbWait().setShowLabel(false);
                objectPane.hideWait();
                Platform.runLater(() -> Dialogs.showInfo("", rb.getString("calculate.finish.all")));
            }

            @Override
            protected Void call() throws Exception {
                Platform.runLater(() -> {
                    try {
                        objectPane.getAf5ObjectPaneInfo().getThisPaneAF5NewPassportParts().forEach(part -> {
                            ((AF5NewPassport) part).sumValues();
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                return null;
            }
        };
        Loader.execute(task);
        objectPane.getVbWait().setLabelText(rb.getString("calculate.all"));
        objectPane.getVbWait().setShowLabel(true);
        objectPane.showWait();
    }

    /**
     * Section totals must be recomputed before the overall total, which adds them up. Because &&
     * binds tighter than ||, the filter keeps every total row except allTotal plus the MICROFORMS
     * row, as the micro table has no total row: paper 10, media 5, electronic 3 and microforms 2
     * give TOTAL 20.
     */
    private void sumValues() {
        sumInTable(tvElectronicDocuments);
        sumInTable(tvMediaDocuments);
        sumInTable(tvPaperDocuments);

        // The overall total is the only row of tvAllDocuments.
        AF5CustomTableData allTotal = tvAllDocuments.getItems().get(0);
        makeSum(allTotal, getAllStream()
                .filter(data -> data.isTotal() && !data.equals(allTotal) || data.getSystemName().equalsIgnoreCase("MICROFORMS"))
                .collect(Collectors.toList()));
    }

    /**
     * The table must contain a total row, otherwise get() throws NoSuchElementException; this is
     * why the micro table is never passed here.
     */
    private void sumInTable(TableView<AF5CustomTableData> tableView) {
        AF5CustomTableData total = tableView.getItems().stream()
                .filter(AF5CustomTableData::isTotal)
                .findFirst()
                .get();
        makeSum(total, tableView.getItems().stream()
                .filter(data -> !data.isTotal())
                .collect(Collectors.toList()));
    }

    /**
     * Sums each column over the given rows and ignores null cells, but keeps the result null when
     * every cell is null, so rows 3, null and 4 give 7, while an empty list or all-null rows give
     * null rather than 0.
     */
    private void makeSum(AF5CustomTableData data, List<AF5CustomTableData> list) {
        groupNumberAttributesWithNames.keySet().forEach(attrName -> {
            boolean notNull = !list.stream()
                    .map(tableData -> tableData.getField(attrName))
                    .allMatch(Objects::isNull);

            data.setField(attrName, notNull
                    ? list.stream()
                    .filter(tableData -> tableData.getField(attrName) != null)
                    .mapToInt(tableData -> tableData.getField(attrName))
                    .sum()
                    : null
            );
        });
    }

    /**
     * Heights are scaled by the font size, with min equal to max so the tables keep a fixed size.
     */
    private TableView<AF5CustomTableData> createAllDocuments() {
        tvAllDocuments = createTable();
        tvAllDocuments.setMinHeight(100 * SettingsUtil.getFontSize());
        tvAllDocuments.setMaxHeight(100 * SettingsUtil.getFontSize());
        tvAllDocuments.getItems().add(createData("TOTAL", true));
        return tvAllDocuments;
    }

    private TableView<AF5CustomTableData> createPaperDocuments() {
        tvPaperDocuments = createTable();
        tvPaperDocuments.setMinHeight(280 * SettingsUtil.getFontSize());
        tvPaperDocuments.setMaxHeight(280 * SettingsUtil.getFontSize());
        // The first row is the read-only section total and the rest are editable components summed
        // into it.
        tvPaperDocuments.getItems().addAll(
                createData("TOTALDOCPAPER", true),
                createData("UDOCPAPER", false),
                createData("LSDOCPAPER", false),
                createData("LPDOCPAPER", false),
                createData("NTDDOCPAPER", false)
        );
        return tvPaperDocuments;
    }

    private TableView<AF5CustomTableData> createMediaDocuments() {
        tvMediaDocuments = createTable();
        tvMediaDocuments.setMinHeight(200 * SettingsUtil.getFontSize());
        tvMediaDocuments.setMaxHeight(200 * SettingsUtil.getFontSize());
        tvMediaDocuments.getItems().addAll(
                createData("TOTALAUDIODOC", true),
                createData("FTAUDIODOC", false),
                createData("FNAUDIODOC", false),
                createData("KAUDIODOC", false),
                createData("VAUDIODOC", false)
        );
        return tvMediaDocuments;
    }

    private TableView<AF5CustomTableData> createMicroDocuments() {
        tvMicroDocuments = createTable();
        tvMicroDocuments.setMinHeight(120 * SettingsUtil.getFontSize());
        tvMicroDocuments.setMaxHeight(120 * SettingsUtil.getFontSize());
        // A single editable row with no total; sumValues adds it straight into the overall total.
        tvMicroDocuments.getItems().add(createData("MICROFORMS", false));
        return tvMicroDocuments;
    }

    private TableView<AF5CustomTableData> createElectronicDocuments() {
        tvElectronicDocuments = createTable();
        tvElectronicDocuments.setMinHeight(250 * SettingsUtil.getFontSize());
        tvElectronicDocuments.setMaxHeight(250 * SettingsUtil.getFontSize());
        tvElectronicDocuments.getItems().addAll(
                createData("TOTALEDOCS", true),
                createData("NTDEDOCS", false),
                createData("FTEDOCS", false),
                createData("FNEDOCS", false),
                createData("KEDOCS", false),
                createData("VEDOCS", false)
        );
        return tvElectronicDocuments;
    }

    /**
     * Editing follows the pane's edit mode through the binding; after the read-only title column
     * comes one Integer column per number attribute, in the map's order.
     */
    private TableView<AF5CustomTableData> createTable() {
        TableView<AF5CustomTableData> tableView = new TableView();
        tableView.setItems(FXCollections.observableArrayList());
        tableView.editableProperty().bind(objectPane.editProperty());

        TableColumn<AF5CustomTableData, String> clmTitle = new TableColumn();
        clmTitle.setCellValueFactory(new PropertyValueFactory("title"));
        clmTitle.setCellFactory(param -> new TitleCell<>());
        clmTitle.setEditable(false);
        clmTitle.setSortable(false);
        clmTitle.setPrefWidth(170);

        tableView.getColumns().add(clmTitle);

        groupNumberAttributesWithNames.forEach((key, value) -> {
            tableView.getColumns().add(createNumberColumn(value));
        });

        return tableView;
    }


    private TableColumn<AF5CustomTableData, Integer> createNumberColumn(Attribute attribute) {
        return createNumberColumn(attribute, 87);
    }

    /**
     * Cells read the row property keyed by the upper-cased system name, the same key form used in
     * groupNumberAttributesWithNames and therefore in each row's fields.
     */
    private TableColumn<AF5CustomTableData, Integer> createNumberColumn(Attribute attribute, double width) {
        TableColumn<AF5CustomTableData, Integer> clmData = new TableColumn();
        ObjectsListPane.makeAF5NewPassportHeaderWrappable(clmData, attribute.toString());
        clmData.setCellValueFactory(data ->
                data.getValue().getProperty(attribute.getSystemName().toUpperCase())
        );
        clmData.setCellFactory(EditableTextFieldTableCell.forTableColumn(new AF5IntegerStringConverter()));
        clmData.setEditable(true);
        clmData.setSortable(false);
        clmData.setPrefWidth(width);

        return clmData;
    }

    /**
     * Total rows are not editable, so their values come only from makeSum.
     */
    private AF5CustomTableData createData(String systemName, boolean total) {
        AF5CustomTableData result = new AF5CustomTableData(groupNumberAttributesWithNames, systemName, total);
        result.setEditable(!total);
        return result;
    }

    /**
     * Walks rows in a fixed order: overall total, paper, media, micro, electronic; each call
     * builds a fresh stream over the current items.
     */
    private Stream<AF5CustomTableData> getAllStream() {
        return Stream.concat(
                Stream.concat(
                        Stream.concat(
                                Stream.concat(
                                        tvAllDocuments.getItems().stream(),
                                        tvPaperDocuments.getItems().stream()
                                ),
                                tvMediaDocuments.getItems().stream()
                        ),
                        tvMicroDocuments.getItems().stream()
                ),
                tvElectronicDocuments.getItems().stream()
        );
    }

    /**
     * Writes every row, totals included, into the object's group records so the save picks them
     * up.
     */
    @Override
    public void preSave() {
        Obj obj = objectPane.getObj();
        getAllStream().forEach(data -> {
            updateObject(obj, data);
        });
    }

    /**
     * Looks up the record tagged with this row's document type and creates one with a new serial
     * if none exists. The doc-type Dictionary set on a new record is what getDataRecord matches
     * later, so a second preSave updates that record instead of adding another.
     */
    private void updateObject(Obj obj, AF5CustomTableData data) {
        Attribute docTypeAttribute = getGroupDocTypeAttribute();
        GroupRecord groupRecord = getDataRecord(data.getSystemName());
        if (groupRecord == null) {
            groupRecord = new GroupRecord(obj, group.getId(), ObjUtil.getSerial());
            obj.addGroupRecords(group.getId(), 1, Collections.singletonList(groupRecord));

            Dictionary value = new Dictionary(AF5Util.getLogavTypeIdByName(data.getSystemName()), data.getSystemName());
            if (docTypeAttribute != null) {
                groupRecord.setEditedValue(docTypeAttribute.getId(), value);
            }
        }
        GroupRecord finalGroupRecord = groupRecord;
        // Every field is written, null included, so a cleared cell also clears the stored value.
        data.getPropertyMap().forEach((fieldName, integerProperty) -> {
            updateObjectValue(finalGroupRecord, data.getField(fieldName), fieldName, group.getId());
        });
    }

    /**
     * Looks the attribute up inside the group when a group id is given; names the type does not
     * know are skipped, and Integer values are stored as BigDecimal.
     */
    private void updateObjectValue(Obj obj, Integer data, String systemName, Long groupId) {
        Attribute attribute = groupId != null
                ? objType.getAttributeBySystemNameAndGroup(systemName, groupId)
                : objType.getAttributeBySystemName(systemName);
        if (attribute != null) {
            obj.setEditedValue(attribute.getId(), data != null ? new BigDecimal(data) : null);
        }
    }

    /**
     * Linear search over the group's records that returns the first record whose doc-type name
     * matches systemName without regard to case, or null.
     */
    private GroupRecord getDataRecord(String systemName) {
        Obj obj = objectPane.getObj();
        if (obj != null) {
            HashMap<Long, GroupRecord> groupRecords = obj.getGroupRecords(group.getId());
            if (groupRecords != null) {
                Attribute attribute = getGroupDocTypeAttribute();
                for (GroupRecord gr : groupRecords.values()) {
                    String name = getCodeSystemNameFromGroup(gr, attribute);
                    if (systemName.equalsIgnoreCase(name)) {
                        return gr;
                    }
                }
            }
        }
        return null;
    }

    private String getCodeSystemNameFromGroup(GroupRecord gr, Attribute attribute) {
        // The string value serves only as a presence test; the edited value is then read as a
        // Dictionary and its id is mapped back to a type name through AF5Util.
        if (gr.getStringValue(attribute.getId()) == null) {
            return null;
        } else {
            return AF5Util.getLogavTypeNameById(((Dictionary) gr.getEditedValue(attribute.getId())).getId());
        }
    }

    /**
     * Tries DOCTYPES and falls back to DOCTYPS; if neither exists, null is returned and the lookup
     * is retried on the next call.
     */
    private Attribute getGroupDocTypeAttribute() {
        if (groupDocTypeAttribute == null) {
            groupDocTypeAttribute = objType.getAttributeBySystemNameAndGroup("DOCTYPES", group.getId());
            if (groupDocTypeAttribute == null) {
                groupDocTypeAttribute = objType.getAttributeBySystemNameAndGroup("DOCTYPS", group.getId());
            }
        }
        return groupDocTypeAttribute;
    }

    /**
     * Reloads every row from its group record; rows without a record get null in every field, and
     * each row's change flag is reset first.
     */
    private void setDatas() {
        getAllStream().forEach(data -> {
            GroupRecord groupRecord = getDataRecord(data.getSystemName());
            data.setChange(false);
            data.getPropertyMap().forEach((fieldName, property) -> {
                data.setField(fieldName, getDataValue(groupRecord, fieldName.toUpperCase()));
            });
        });
    }

    private void addListeners() {
        // Marks the pane changed only when a row reports a change, no cancel is in progress and
        // the pane is in edit mode.
        changeListener = (observable, oldValue, newValue) -> {
            if (newValue && !cancel && objectPane.editProperty().get()) {
                objectPane.setChangeProperty(true);
            }
        };

        getAllStream().forEach(data -> {
            data.build();
            data.changeProperty().addListener(new WeakChangeListener<>(changeListener));
        });
    }

    /**
     * Type 1 attributes and String values are parsed through BigDecimal from their text, and other
     * values are cast to BigDecimal; intValue drops any fraction, so "12.7" reads as 12.
     */
    private Integer getDataValue(GroupRecord groupRecord, String systemName) {
        if (groupRecord == null) {
            return null;
        }
        Attribute attribute = objType.getAttributeBySystemNameAndGroup(systemName, group.getId());
        if (attribute != null) {
            BigDecimal value;
            Object recordValue = groupRecord.getEditedValue(attribute.getId());
            if (attribute.getAttributeType() == 1 || recordValue instanceof String) {
                value = recordValue != null ? new BigDecimal(String.valueOf(recordValue)) : null;
            } else {
                value = (BigDecimal) recordValue;
            }
            if (value != null) {
                return value.intValue();
            }
        }
        return null;
    }

    @Override
    public void refresh() {
        setDatas();
    }

    /**
     * The cancel flag stays set while the reload runs and is cleared later on the FX thread after
     * Loader.sleep(500), so change events caused by restoring the values do not mark the object
     * changed.
     */
    @Override
    public void cancelEdit() {
        cancel = true;
        setDatas();
        Platform.runLater(() -> {
            Loader.sleep(500);
            cancel = false;
        });
    }

    /**
     * Lets other code suppress or re-enable change marking.
     */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
