/*
 * Shows and edits per-document-type counters for one object as a form of five tables and three
 * number fields, and writes them back into the object's group records. The constructor reads
 * settings and the object type, builds the buttons and tables, fills the rows with setDatas and
 * only then attaches change listeners. The buttons run background Tasks that ask KaisaServer for
 * counts, put the results into the editable rows, and can roll row values up into the section
 * totals and the grand total. preSave copies every row and field into the object. Instance state
 * is shared through three boolean properties that can force the steps into a fixed order, and
 * static caches map document type names to codes and ids across all instances.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.NumberTextField;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.converter.AF5IntegerStringConverter;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.model.AF5InstanceInfo;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.model.AF5ServerName;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.model.AF5TableData;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.table.EditableTextFieldTableCell;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.table.GroupRecordsListPane;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.ui.table.cell.TitleCell;
import com.velmeria.kaisa.desktopClient.util.AF5Util;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Group;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.util.ObjUtil;
import com.velmeria.kaisa.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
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

/**
 * Advance form built on a VBox, working in two modes chosen by the object type: the STOCKS type
 * ("stock") or any other type. The server flavour (LOGAV or DEFAULT) changes how rows are matched
 * to document types and which attribute names are used.
 */
public class AF5 extends VBox implements AdvanceForm {

    private static Logger log = LogManager.getLogger(AF5.class);

    /**
     * Static caches shared by all instances, created on first use by the synchronized getters
     * below and filled through computeIfAbsent. A name that is cached once is never looked up
     * again; a lookup that yields null is not stored, so it is retried on the next call.
     */
    private static Map<String, String> codeMap;
    private static Map<String, Long> codeIdMap;
    private static Map<String, String> logavTableCodeMap;
    private static Map<String, Long> logavTableCodeIdMap;
    /**
     * DOCTYPES code attribute, resolved lazily by getCodeAttribute and kept for the lifetime of
     * this instance.
     */
    private Attribute codeAttribute;

    /**
     * Объект грид панель-контейнер
     */
    protected ObjectPane objectPane;
    /**
     * group is VOLDOC and holds one record of counters per document type; editGroup is DOCTYPES
     * and lists the document types the object uses, which decides row editability in bindEditable.
     */
    private ObjType objType;
    private String objTypeName;
    private Group group;
    private Group editGroup;

    /**
     * Each table's first item is its total row, except the micro table, which has only the
     * MICROFORMS row.
     */
    private TableView<AF5TableData> tvAllDocuments;
    private TableView<AF5TableData> tvPaperDocuments;
    private TableView<AF5TableData> tvMediaDocuments;
    private TableView<AF5TableData> tvMicroDocuments;
    private TableView<AF5TableData> tvElectronicDocuments;
    private NumberTextField tfUnwrittenDocuments;
    private NumberTextField tfPersonalOrigin;
    private NumberTextField tfUnwrittenSheets;

    private ResourceBundle rb = MessageUtil.getResourceBundle("af5Messages");

    /**
     * The listeners and handlers are kept in fields because they are registered through Weak
     * wrappers; without these strong references they could be garbage-collected and the buttons
     * and change tracking would stop reacting.
     */
    private ChangeListener<Boolean> changeListener;
    private ChangeListener<String> tfChangeListener;
    private EventHandler<ActionEvent> refreshEvent;
    private EventHandler<ActionEvent> sumAllEvent;
    private EventHandler<ActionEvent> calculateActEvent;
    private boolean stock;
    private boolean stocksUsesIntroducedUnit;
    /**
     * Set by cancelEdit while values are reloaded, so that the resulting change events do not mark
     * the object as changed.
     */
    private boolean cancel;
    private String docTypeGroupAttributeName;
    private String docTypeEditGroupAttributeName;
    private String codeDocTypeGroupAttributeName;
    private String unwrittenDocumentsAttributeName;
    private String personalOriginAttributeName;
    private String unwrittenSheetsAttributeName;
    private Attribute logavTableCodeAttribute;
    /**
     * Only consulted for LOGAV; they decide whether electronic rows, traditional rows or both can
     * be edited.
     */
    private boolean usesTraditional = false;
    private boolean usesElectronic = false;

    private final AF5ServerName serverInstance;

    /**
     * Step flags for the AF5CalculateInSequence setting: cases calculated, acts calculated and sum
     * done. Button disable bindings read them.
     */
    private final BooleanProperty casesCalculatedProperty;
    private final BooleanProperty casesActsCalculatedProperty;
    private final BooleanProperty casesSumCalculatedProperty;

    /**
     * Конструктор
     *
     * @param objectPane объект грид панель-контейнер
     */
    public AF5(ObjectPane objectPane) {
        // Uses the DEFAULT server flavour.
        this(objectPane, AF5ServerName.DEFAULT);
    }

    /**
     * Конструктор
     * @param objectPane объект грид панель-контейнер
     */
    public AF5(ObjectPane objectPane, AF5ServerName serverInstance) {

        super();

        this.objectPane = objectPane;
        objType = objectPane.getObjType();
        this.serverInstance = serverInstance;
        // Uppercased so the STOCKS check and later comparisons do not depend on the case of the
        // stored name.
        objTypeName = objType.getSystemName().toUpperCase();
        stock = objTypeName.equalsIgnoreCase("STOCKS");
        // Both groups must exist on the object type, because their ids are dereferenced right away
        // and later without null checks.
        group = ObjTypeUtil.getGroupBySystemName(objType, "VOLDOC");
        editGroup = ObjTypeUtil.getGroupBySystemName(objType, "DOCTYPES");
        // The introduced-unit column for stocks needs the setting to be true and an INTRODUCEDUNIT
        // attribute in VOLDOC; if either is missing, that column and its values are skipped
        // everywhere.
        stocksUsesIntroducedUnit = stock && SettingsUtil.getApplicationProperty("AF5StockCountIntroducedAccounting", "false").equalsIgnoreCase("true");

        if (objType.getAttributeBySystemNameAndGroup("INTRODUCEDUNIT", group.getId()) == null) {

            stocksUsesIntroducedUnit = false;
        }

        codeDocTypeGroupAttributeName = "CODEDOCTYPE";
        docTypeGroupAttributeName = stock ? "TYPEDOC" : "VIEWDOCUMENT";
        // The flags start true and are immediately set by resetCalculationProperties according to
        // the sequence setting.
        casesCalculatedProperty = new SimpleBooleanProperty(true);
        casesActsCalculatedProperty = new SimpleBooleanProperty(true);
        casesSumCalculatedProperty = new SimpleBooleanProperty(true);
        resetCalculationProperties();

        switch (serverInstance) {

            case LOGAV -> {

                docTypeEditGroupAttributeName = stock ? "TYPEDOCTYPES" : "TYPEDOC";

                // A new object has no id yet, so the traditional and electronic flags are only
                // read for a stored object.
                if (objectPane.getObj().getId() != null) {

                    usesTraditional = AF5Util.isUsingTraditional(objectPane.getObj(), objectPane.getObjType());
                    usesElectronic = AF5Util.isUsingElectronic(objectPane.getObj(), objectPane.getObjType());
                }

                // If neither kind is in use, traditional rows stay editable, so the form never
                // ends up with every row locked.
                if (!usesTraditional && !usesElectronic) {

                    usesTraditional = true;
                }
            }
            default -> {

                docTypeEditGroupAttributeName = stock ? "TYPEDOCTYPES" : "DOCTYPES";
            }
        }

        setSpacing(2);

        // The order of the children fixes the on-screen layout: buttons, grand total, paper
        // section, the three text fields, then media, micro and electronic sections.
        getChildren().add(createButtonsBox());
        getChildren().add(createAllDocuments());

        TitledPane tp = new TitledPane(rb.getString("titlePaperDocuments"), createPaperDocuments());
        tp.setCollapsible(false);
        getChildren().add(tp);
        getChildren().add(createTextFieldBox());

        tp = new TitledPane(rb.getString("titleMediaDocuments"), createMediaDocuments());
        tp.setCollapsible(false);
        getChildren().add(tp);

        tp = new TitledPane(rb.getString("titleMicroDocuments"), createMicroDocuments());
        tp.setCollapsible(false);
        getChildren().add(tp);

        tp = new TitledPane(rb.getString("titleElectronicDocuments"), createElectronicDocuments());
        tp.setCollapsible(false);
        getChildren().add(tp);

        // Rows are filled before addListeners attaches the change listeners, so loading the
        // initial values does not flag the object as changed.
        setDatas();
        addListeners();
    }

    /**
     * Builds the toolbar from settings. In single-button stock mode only one refresh button is
     * created; it runs refreshDataStock(true), which then chains sumAll. Otherwise there is a
     * refresh button, an optional act button and a sum button, with enablement tied to edit mode
     * and, under AF5CalculateInSequence, to the step flags.
     */
    private HBox createButtonsBox() {

        HBox hBox = new HBox(4);

        boolean sequenceUsed = SettingsUtil.getApplicationProperty("AF5CalculateInSequence", "false").equalsIgnoreCase("true");
        boolean countStockTotal = SettingsUtil.getApplicationProperty("AF5StockSingleCountingButton", "false").equalsIgnoreCase("true");

        // Early return: this mode creates no act or sum button and adds no blocking label.
        if (countStockTotal && stock) {

            Button btnRefresh = new Button(rb.getString("btnRefreshStock"));
            btnRefresh.disableProperty().bind(objectPane.editProperty().not());
            refreshEvent = event -> refreshDataStock(true);
            btnRefresh.setOnAction(new WeakEventHandler<>(refreshEvent));
            hBox.getChildren().add(btnRefresh);

            return hBox;
        }

        Button btnRefresh = new Button(rb.getString(stock ? "btnRefreshStock" : "btnRefresh"));
        btnRefresh.disableProperty().bind(objectPane.editProperty().not());

        boolean isAF5DisableRefresh = SettingsUtil.getApplicationProperty("AF5DisableRefresh", "false").equalsIgnoreCase("true");

        // AF5DisableRefresh replaces the edit-mode binding with a permanent disable; unbinding
        // first is needed because a bound disableProperty cannot be set directly.
        if (isAF5DisableRefresh) {

            btnRefresh.disableProperty().unbind();
            btnRefresh.setDisable(true);
        }

        refreshEvent = event -> {

            if (stock) {

                refreshDataStock(false);
            } else {

                refreshData();
            }
        };
        btnRefresh.setOnAction(new WeakEventHandler<>(refreshEvent));
        hBox.getChildren().add(btnRefresh);

        boolean hasInventoryActCalculation = SettingsUtil.getApplicationProperty("hasInventoryActCalculation", "false").equalsIgnoreCase("true");
        boolean hasStockActCalculation = SettingsUtil.getApplicationProperty("hasStockActCalculation", "false").equalsIgnoreCase("true");

        if (!stock) {

            if (hasInventoryActCalculation) {

                Button btnCalculateAct = new Button(rb.getString("btnCalculateAct"));
                btnCalculateAct.disableProperty().bind(objectPane.editProperty().not());

                // In sequence mode the act button only becomes enabled after the refresh step has
                // set casesCalculatedProperty.
                if (sequenceUsed) {

                    btnCalculateAct.disableProperty().unbind();
                    btnCalculateAct.disableProperty().bind(Bindings.or(objectPane.editProperty().not(),
                            casesCalculatedProperty.not()));
                }

                if (isAF5DisableRefresh) {

                    btnCalculateAct.disableProperty().unbind();
                    btnCalculateAct.setDisable(true);
                }

                calculateActEvent = event -> calculateAct();
                btnCalculateAct.setOnAction(new WeakEventHandler<>(calculateActEvent));
                hBox.getChildren().add(btnCalculateAct);
            } else if (sequenceUsed) {

                casesActsCalculatedProperty.setValue(true);
            }
        } else {

            if (hasStockActCalculation) {

                Button btnCalculateAct = new Button(rb.getString("btnCalculateAct"));
                btnCalculateAct.disableProperty().bind(objectPane.editProperty().not());

                if (sequenceUsed) {

                    btnCalculateAct.disableProperty().unbind();
                    btnCalculateAct.disableProperty().bind(Bindings.or(objectPane.editProperty().not(),
                            casesCalculatedProperty.not()));
                }

                if (isAF5DisableRefresh) {

                    btnCalculateAct.disableProperty().unbind();
                    btnCalculateAct.setDisable(true);
                }

                calculateActEvent = event -> calculateActStock();
                btnCalculateAct.setOnAction(new WeakEventHandler<>(calculateActEvent));
                hBox.getChildren().add(btnCalculateAct);
            } else if (sequenceUsed) {

                casesActsCalculatedProperty.setValue(true);
            }
        }

        Button btnSumAll = new Button(rb.getString("btnSumAll"));
        btnSumAll.disableProperty().bind(objectPane.editProperty().not());

        // In sequence mode the sum needs both the refresh and the act steps done, for example
        // cases true and acts false keeps the button disabled.
        if (sequenceUsed) {

            btnSumAll.disableProperty().unbind();
            btnSumAll.disableProperty().bind(Bindings.or(objectPane.editProperty().not(),
                    Bindings.or(casesCalculatedProperty.not(),
                            casesActsCalculatedProperty.not())));
        }

        sumAllEvent = event -> sumAll(false);
        btnSumAll.setOnAction(new WeakEventHandler<>(sumAllEvent));
        hBox.getChildren().add(btnSumAll);

        // With refresh blocked, the sum button drops the step gating and follows edit mode only,
        // so summing stays possible even though the steps before it cannot run.
        if (isAF5DisableRefresh) {

            btnSumAll.disableProperty().unbind();
            btnSumAll.disableProperty().bind(objectPane.editProperty().not());
        }

        if (isAF5DisableRefresh) {

            HBox hLabelBox = new HBox(4);
            hLabelBox.setAlignment(Pos.CENTER_LEFT);

            Label labelDisableRefresh = new Label(rb.getString("calculate.block"));

            hLabelBox.getChildren().add(labelDisableRefresh);
            hBox.getChildren().add(hLabelBox);
        }

        return hBox;
    }

    /**
     * Three free number fields, editable only in edit mode; they are loaded in setDatas and saved
     * in preSave under attribute names resolved there.
     */
    private HBox createTextFieldBox() {

        HBox hBox = new HBox(4);
        hBox.setMinHeight(50);
        hBox.setAlignment(Pos.CENTER_LEFT);

        Label lblUnwrittenDocuments = new Label(rb.getString("lblUnwrittenDocuments"));
        tfUnwrittenDocuments = new NumberTextField();
        tfUnwrittenDocuments.disableProperty().bind(objectPane.editProperty().not());

        Label lblPersonalOrigin = new Label(rb.getString("lblPersonalOrigin"));
        tfPersonalOrigin = new NumberTextField();
        tfPersonalOrigin.disableProperty().bind(objectPane.editProperty().not());

        Label lblUnwrittenSheets = new Label(rb.getString("lblUnwrittenSheets"));
        tfUnwrittenSheets = new NumberTextField();
        tfUnwrittenSheets.disableProperty().bind(objectPane.editProperty().not());

        hBox.getChildren().addAll(lblUnwrittenDocuments, tfUnwrittenDocuments,
                lblPersonalOrigin, tfPersonalOrigin, lblUnwrittenSheets, tfUnwrittenSheets);

        return hBox;
    }

    private TableView<AF5TableData> createAllDocuments() {

        tvAllDocuments = createTable();
        // Heights scale with the font size setting, for example a factor of 1.5 gives 150 for this
        // table.
        tvAllDocuments.setMinHeight(100 * SettingsUtil.getFontSize());
        tvAllDocuments.setMaxHeight(100 * SettingsUtil.getFontSize());
        // The single TOTAL row becomes the grand total in sumAll, made from the section totals
        // plus the micro row.
        tvAllDocuments.getItems().add(createData("TOTAL", true));

        return tvAllDocuments;
    }

    private TableView<AF5TableData> createPaperDocuments() {

        tvPaperDocuments = createTable();
        tvPaperDocuments.setMinHeight(280 * SettingsUtil.getFontSize());
        tvPaperDocuments.setMaxHeight(280 * SettingsUtil.getFontSize());
        // The total row must be first and unique in its table, because sumInTable takes the first
        // total row and sums every other row into it.
        tvPaperDocuments.getItems().addAll(createData("TOTALDOCPAPER", true),
                createData("UDOCPAPER", false),
                createData("LSDOCPAPER", false),
                createData("LPDOCPAPER", false),
                createData("NTDDOCPAPER", false)
        );

        return tvPaperDocuments;
    }

    private TableView<AF5TableData> createMediaDocuments() {

        tvMediaDocuments = createTable();
        tvMediaDocuments.setMinHeight(200 * SettingsUtil.getFontSize());
        tvMediaDocuments.setMaxHeight(200 * SettingsUtil.getFontSize());
        tvMediaDocuments.getItems().addAll(createData("TOTALAUDIODOC", true),
                createData("FTAUDIODOC", false),
                createData("FNAUDIODOC", false),
                createData("KAUDIODOC", false),
                createData("VAUDIODOC", false)
        );

        return tvMediaDocuments;
    }

    private TableView<AF5TableData> createMicroDocuments() {

        tvMicroDocuments = createTable();
        tvMicroDocuments.setMinHeight(120 * SettingsUtil.getFontSize());
        tvMicroDocuments.setMaxHeight(120 * SettingsUtil.getFontSize());
        // There is no total row here; sumAll adds the MICROFORMS row straight into the grand
        // total.
        tvMicroDocuments.getItems().add(createData("MICROFORMS", false));

        return tvMicroDocuments;
    }

    private TableView<AF5TableData> createElectronicDocuments() {

        tvElectronicDocuments = createTable();
        tvElectronicDocuments.setMinHeight(250 * SettingsUtil.getFontSize());
        tvElectronicDocuments.setMaxHeight(250 * SettingsUtil.getFontSize());
        tvElectronicDocuments.getItems().addAll(createData("TOTALEDOCS", true),
                createData("NTDEDOCS", false),
                createData("FTEDOCS", false),
                createData("FNEDOCS", false),
                createData("KEDOCS", false),
                createData("VEDOCS", false)
        );

        return tvElectronicDocuments;
    }

    private AF5TableData createData(String systemName, boolean total) {

        AF5TableData data = new AF5TableData(systemName, total);
        calculateEditable(data, total);

        return data;
    }

    /**
     * Total rows are never editable. Other rows get a live editability binding, and when a row is
     * not editable and showUneditedAF5 is off its values are cleared, so only columns that exist
     * in the current mode are touched.
     */
    private void calculateEditable(AF5TableData data, boolean total) {

        boolean showUneditedAF5 = SettingsUtil.getApplicationProperty("showUneditedAF5", "false").equalsIgnoreCase("true");

        if (!total) {

            bindEditable(data);

            // This check reads the binding right after it is created, so it reflects the group
            // records present at this moment.
            if (!(data.isEditable()) && !showUneditedAF5) {

                data.setAllStorageUnit(null);
                data.setAllAccountingUnit(null);
                data.setEnteredStorageUnit(null);

                if (!stock) {

                    data.setEnteredAccountingUnit(null);
                } else {

                    data.setAllInventoryStorageUnit(null);
                    data.setUnwrittenStorageUnit(null);

                    if (stocksUsesIntroducedUnit) {

                        data.setEnteredAccountingUnit(null);
                    }
                }

                data.setOcd(null);
                data.setUnique(null);
                data.setSf(null);
                data.setFp(null);
                data.setUndetected(null);
                data.setSecret(null);
                data.setCatalog(null);
            }
        } else {

            data.setEditable(false);
        }
    }

    /**
     * Loads every row from its VOLDOC record, using stock or non-stock attribute names for the
     * same column, for example allStorageUnit comes from ALLUNITS for stocks and from TOTALINVENT
     * otherwise. A missing record yields null in every column.
     */
    private void setDatas() {

        boolean showUneditedAF5 = SettingsUtil.getApplicationProperty("showUneditedAF5", "false").equalsIgnoreCase("true");

        getAllStream().forEach(data -> {

            GroupRecord groupRecord = getDataRecord(data.getSystemName());
            // Resets the row's change flag before loading, so the loaded values are not counted as
            // user edits.
            data.setChange(false);

            // Non-total rows that are not editable keep the nulls set in calculateEditable unless
            // showUneditedAF5 asks to show them.
            if (data.isTotal() || data.isEditable() || showUneditedAF5) {

                data.setAllStorageUnit(getDataValue(groupRecord, stock ? "ALLUNITS" : "TOTALINVENT"));
                data.setAllAccountingUnit(getDataValue(groupRecord, stock ? "UNITREGISTR" : "REGISTRUNIT"));
                data.setEnteredStorageUnit(getDataValue(groupRecord, "INTRODUCED"));

                if (!stock) {

                    data.setEnteredAccountingUnit(getDataValue(groupRecord, "INTRODUCEDUNIT"));
                } else {

                    data.setAllInventoryStorageUnit(getDataValue(groupRecord, "TOTALINVENTORY"));
                    data.setUnwrittenStorageUnit(getDataValue(groupRecord, "NOTOPIS"));

                    if (stocksUsesIntroducedUnit) {

                        data.setEnteredAccountingUnit(getDataValue(groupRecord, "INTRODUCEDUNIT"));
                    }
                }

                data.setOcd(getDataValue(groupRecord, "OCD"));
                data.setUnique(getDataValue(groupRecord, stock ? "UNIQUEUNITS" : "UNIQUEDOC"));
                data.setSf(getDataValue(groupRecord, "HAVESF"));
                data.setFp(getDataValue(groupRecord, "HAVEFP"));
                data.setUndetected(getDataValue(groupRecord, "UNDETECTED"));
                data.setSecret(getDataValue(groupRecord, "SECRET"));
                data.setCatalog(getDataValue(groupRecord, "CATALOGED"));
            }
        });

        Obj obj = objectPane.getObj();

        // The unwritten documents and personal origin fields each try a second attribute name when
        // the first is missing from the type; the resolved name is kept for preSave.
        unwrittenDocumentsAttributeName = "UNDESCDOCUM";
        Attribute attribute = objType.getAttributeBySystemName(unwrittenDocumentsAttributeName);

        if (attribute == null) {

            unwrittenDocumentsAttributeName = "UNDOCNUMB";
            attribute = objType.getAttributeBySystemName(unwrittenDocumentsAttributeName);
        }
        // The stored value can be a String or a BigDecimal, so strings are converted; any other
        // type would fail the cast.
        BigDecimal value = attribute != null
                ? (obj.getEditedValue(attribute.getId()) instanceof String
                ? new BigDecimal(String.valueOf(obj.getEditedValue(attribute.getId())))
                : (BigDecimal) obj.getEditedValue(attribute.getId()))
                : null;

        tfUnwrittenDocuments.setText(value != null ? value.toString() : "");

        personalOriginAttributeName = "PERSONALORIGIN";
        attribute = objType.getAttributeBySystemName(personalOriginAttributeName);

        if (attribute == null) {

            personalOriginAttributeName = "PERSONORIDGIN";
            attribute = objType.getAttributeBySystemName(personalOriginAttributeName);
        }
        value = attribute != null
                ? (obj.getEditedValue(attribute.getId()) instanceof String
                ? new BigDecimal(String.valueOf(obj.getEditedValue(attribute.getId())))
                : (BigDecimal) obj.getEditedValue(attribute.getId()))
                : null;

        tfPersonalOrigin.setText(value != null ? value.toString() : "");

        // Unwritten sheets has no alternative attribute name; if UNDESCSHEETS is missing the field
        // stays empty and preSave writes nothing for it.
        unwrittenSheetsAttributeName = "UNDESCSHEETS";
        attribute = objType.getAttributeBySystemName(unwrittenSheetsAttributeName);
        value = attribute != null
                ? (obj.getEditedValue(attribute.getId()) instanceof String
                ? new BigDecimal(String.valueOf(obj.getEditedValue(attribute.getId())))
                : (BigDecimal) obj.getEditedValue(attribute.getId()))
                : null;

        tfUnwrittenSheets.setText(value != null ? value.toString() : "");
    }

    /**
     * Binds a row's editable flag to whether any DOCTYPES record of the object has a document type
     * whose code matches the row. The binding depends on the record list, so it is recomputed when
     * that list changes.
     */
    private void bindEditable(AF5TableData data) {

        Attribute docTypeAttribute = objType.getAttributeBySystemNameAndGroup("DOCTYPE", editGroup.getId());
        // DOCTYPE is tried first, then the mode-specific name chosen in the constructor; at least
        // one must exist, because its id is used inside the binding.
        Attribute finalDocTypeAttribute = docTypeAttribute == null
                ? objType.getAttributeBySystemNameAndGroup(docTypeEditGroupAttributeName, editGroup.getId())
                : docTypeAttribute;
        AF5InstanceInfo thisInfo = new AF5InstanceInfo(this, serverInstance);

        GroupRecordsListPane pane = objectPane.findGroupPane(editGroup.getId());

        final ObservableList<Obj> groupRecords;

        // Prefers the live table items of the DOCTYPES group pane when it has rows, so records
        // added but not yet saved count; otherwise a copy of the object's stored records is used.
        if (pane != null && !pane.getTableView().getItems().isEmpty()) {

            groupRecords = pane.getTableView().getItems();
        } else {

            Obj obj = objectPane.getObj();

            if (obj != null) {

                groupRecords = FXCollections.observableList(
                        new ArrayList<>(obj.getGroupRecords(editGroup.getId()).values())
                );
            } else {

                groupRecords = FXCollections.emptyObservableList();
            }
        }

        data.editableProperty().bind(Bindings.createBooleanBinding(() -> {

            // For LOGAV the kind check runs first: electronic rows are locked when electronic is
            // not in use, and other rows when traditional is not in use, because && binds tighter
            // than ||.
            if (serverInstance == AF5ServerName.LOGAV
                    && (!usesElectronic && AF5Util.getLogavRealElectronicDocsNames().contains(data.getSystemName())
                    || !usesTraditional && !AF5Util.getLogavRealElectronicDocsNames().contains(data.getSystemName()))) {

                return false;
            }

            for (Obj gr : groupRecords) {

                Dictionary documentType = (Dictionary) gr.getEditedValue(finalDocTypeAttribute.getId());

                if (documentType != null) {

                    Long id = documentType.getId();
                    // Side effect: the row id is set to each visited type id in turn, so it ends
                    // on the matching type or, with no match, on the last type with a value.
                    data.setId(id);
                    String code = getDocumentTypeCode(documentType.getName(), id);

                    if (documentTypeCodeMatchesAF5DataName(code, data, thisInfo)) {

                        return true;
                    }
                }
            }

            return false;
        }, groupRecords));
    }

    /**
     * Decides whether a document type code belongs to a row. DEFAULT compares the row's system
     * name with the code, ignoring case. LOGAV first maps electronic row names through
     * transformElectronicSystemName and then checks them against the document classes filtered for
     * this instance.
     */
    private boolean documentTypeCodeMatchesAF5DataName(String code, AF5TableData data, AF5InstanceInfo info) {

        switch (serverInstance) {

            case LOGAV -> {

                String dataEffectiveSystemName = AF5Util.getLogavRealElectronicDocsNames().contains(data.getSystemName()) ?
                        AF5Util.transformElectronicSystemName(data.getSystemName()) :
                        data.getSystemName();

                return AF5Util.getLogavFilteredDocClasses(AF5Util.getLogavPassportDocClasses(code), info)
                        .stream()
                        .anyMatch(dataEffectiveSystemName::equalsIgnoreCase);
            }

            default -> {

                return data.getSystemName().equalsIgnoreCase(code);
            }
        }
    }

    /**
     * Finds the VOLDOC record whose document type code equals the row name, ignoring case. It
     * returns null when there is no object, no records or no match; if several match, the first in
     * map iteration order wins.
     */
    private GroupRecord getDataRecord(String systemName) {

        Obj obj = objectPane.getObj();

        if (obj != null) {

            HashMap<Long, GroupRecord> groupRecords = obj.getGroupRecords(group.getId());

            if (groupRecords != null) {

                Attribute attribute = getDocumentTypeCodeAttribute(objType, group);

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

    /**
     * LOGAV stores the type in the TYPEDOC or VIEWDOCUMENT attribute; DEFAULT uses CODEDOCTYPE.
     */
    private Attribute getDocumentTypeCodeAttribute(ObjType objType, Group group) {

        return objType.getAttributeBySystemNameAndGroup(
                serverInstance == AF5ServerName.LOGAV ? docTypeGroupAttributeName : codeDocTypeGroupAttributeName,
                group.getId()
        );
    }

    /**
     * Gets the type code stored in a VOLDOC record. LOGAV holds a dictionary: its id is first
     * resolved through AF5Util, and if that fails the code is read from TYPEFOND and cached under
     * the record's string value.
     */
    private String getCodeSystemNameFromGroup(GroupRecord gr, Attribute attribute) {

        switch (serverInstance) {

            case LOGAV -> {

                if (gr.getStringValue(attribute.getId()) == null) {

                    return null;
                }

                Long typeId = ((Dictionary) gr.getEditedValue(attribute.getId())).getId();
                String typeName = AF5Util.getLogavTypeNameById(typeId);

                return typeName != null ? typeName
                        : getDocumentTypeCode(
                        getLogavTableCodeMap(),
                        getLogavTableCodeAttribute(),
                        gr.getStringValue(attribute.getId()),
                        typeId
                );
            }

            default -> {

                return gr.getStringValue(attribute.getId());
            }
        }
    }

    /**
     * Reads a VOLDOC attribute as an Integer. Values of attribute type 1, and any String, are
     * parsed from text; others are cast to BigDecimal. intValue drops the fraction, so 12.7
     * becomes 12. A null record, attribute or value gives null.
     */
    private Integer getDataValue(GroupRecord groupRecord, String systemName) {

        if (groupRecord == null) {

            return null;
        }

        Attribute attribute = objType.getAttributeBySystemNameAndGroup(systemName, group.getId());

        if (attribute != null) {

            Object recordValue = groupRecord.getEditedValue(attribute.getId());
            BigDecimal value;

            if (attribute.getAttributeType() != 1 && !(recordValue instanceof String)) {

                value = (BigDecimal) recordValue;
            } else {

                value = recordValue != null ? new BigDecimal(String.valueOf(recordValue)) : null;
            }

            if (value != null) {

                return value.intValue();
            }
        }

        return null;
    }

    /**
     * Server results are text; a non-integer string makes parseInt throw, and a missing key gives
     * null.
     */
    private Integer getMapValue(String mapValue) {

        return mapValue != null ? Integer.parseInt(mapValue) : null;
    }

    /**
     * Asks the server to count the editable stock rows and fills them from the returned map. When
     * countStockTotal is true the act setting is ignored, the all-storage column is filled too,
     * and sumAll runs afterwards instead of the finish dialog.
     */
    private void refreshDataStock(boolean countStockTotal) {

        boolean hasStockActCalculation = !(countStockTotal) && SettingsUtil.getApplicationProperty("hasStockActCalculation", "false").equalsIgnoreCase("true");
        boolean showUneditedAF5 = SettingsUtil.getApplicationProperty("showUneditedAF5", "false").equalsIgnoreCase("true");

        Task<Map<String, String>> task = new Task<Map<String, String>>() {

            @Override
            protected void succeeded() {

                super.succeeded();

                objectPane.getVbWait().setLabelText("");
                objectPane.getVbWait().setShowLabel(false);
                objectPane.hideWait();

                Map<String, String> map = getValue();

                if (map != null && !map.isEmpty()) {

                    // Each editable non-total row is cleared first, so a row with no
                    // _totaldocument key in the reply ends up empty rather than keeping old
                    // numbers.
                    getAllStream().filter(data -> data.isEditable() && !(data.isTotal())).forEach(data -> {

                        if (!hasStockActCalculation) {

                            data.setAllStorageUnit(null);
                        }

                        data.setAllAccountingUnit(null);
                        data.setAllInventoryStorageUnit(null);
                        data.setEnteredStorageUnit(null);
                        data.setOcd(null);
                        data.setUnique(null);
                        data.setSf(null);
                        data.setFp(null);
                        data.setUndetected(null);
                        data.setSecret(null);
                        data.setCatalog(null);

                        // Keys are the row name plus a suffix, for example
                        // FTAUDIODOC_totaldocument; the lookup is case-sensitive.
                        if (map.get(data.getSystemName() + "_totaldocument") != null) {

                            // When acts are counted separately, all-storage belongs to the act
                            // step and is left alone here.
                            if (!hasStockActCalculation) {

                                data.setAllStorageUnit(getMapValue(map.get(data.getSystemName() + "_totaldocument")));
                            }

                            data.setAllAccountingUnit(getMapValue(map.get(data.getSystemName() + "_totalunit")));

                            // The same _totaldocument value also fills the inventory column.
                            data.setAllInventoryStorageUnit(getMapValue(map.get(data.getSystemName() + "_totaldocument")));
                            data.setEnteredStorageUnit(getMapValue(map.get(data.getSystemName() + "_introduced")));
                            data.setOcd(getMapValue(map.get(data.getSystemName() + "_ocd")));
                            data.setUnique(getMapValue(map.get(data.getSystemName() + "_uniquedoc")));
                            data.setSf(getMapValue(map.get(data.getSystemName() + "_havesf")));
                            data.setFp(getMapValue(map.get(data.getSystemName() + "_havefp")));
                            data.setUndetected(getMapValue(map.get(data.getSystemName() + "_undetected")));
                            data.setSecret(getMapValue(map.get(data.getSystemName() + "_secret")));
                            data.setCatalog(getMapValue(map.get(data.getSystemName() + "_cataloged")));

                            if (stocksUsesIntroducedUnit) {

                                data.setEnteredAccountingUnit(getMapValue(map.get(data.getSystemName() + "_introducedunit")));
                            }
                        }
                    });

                    if (showUneditedAF5) {

                        getAllStream().filter(data -> !(data.isEditable()) && !(data.isTotal())).forEach(data -> {

                            if (!hasStockActCalculation) {

                                data.setAllStorageUnit(null);
                            }

                            data.setAllAccountingUnit(null);
                            data.setAllInventoryStorageUnit(null);
                            data.setEnteredStorageUnit(null);
                            data.setOcd(null);
                            data.setUnique(null);
                            data.setSf(null);
                            data.setFp(null);
                            data.setUndetected(null);
                            data.setSecret(null);
                            data.setCatalog(null);

                            if (stocksUsesIntroducedUnit) {

                                data.setEnteredAccountingUnit(null);
                            }
                        });
                    }

                    // The three text fields take the server's values whenever the map is
                    // non-empty.
                    tfUnwrittenDocuments.setText(map.get("undesdocum"));
                    tfPersonalOrigin.setText(map.get("personalorigin"));
                    tfUnwrittenSheets.setText(map.get("undescheets"));
                }

                boolean sequenceUsed = SettingsUtil.getApplicationProperty("AF5CalculateInSequence", "false").equalsIgnoreCase("true");

                // Marks the refresh step done, which enables the act button under sequence mode.
                if (sequenceUsed) {

                    casesCalculatedProperty.setValue(true);
                }

                if (!countStockTotal) {

                    Platform.runLater(() -> Dialogs.showInfo("", rb.getString("calculate.finish")));
                } else {

                    sumAll(countStockTotal);
                }
            }

            @Override
            protected void failed() {

                super.failed();

                objectPane.getVbWait().setLabelText("");
                objectPane.getVbWait().setShowLabel(false);
                objectPane.hideWait();

                log.error("Calculation failed", getException());
                Platform.runLater(() -> Dialogs.showInfo("", String.valueOf(getException())));
            }

            @Override
            protected Map<String, String> call() throws Exception {

                // Sends the object id and the distinct positive document type ids of editable
                // non-total rows; rows whose id cannot be resolved are left out.
                return KaisaServer.calculate(objectPane.getObj().getId(),
                        getAllStream().filter(data -> data.isEditable() && !(data.isTotal()))
                                .map(data -> getCodeId(data.getSystemName()))
                                .filter(code -> code != null && code > 0)
                                .distinct().collect(Collectors.toList())
                );
            }
        };

        // The wait overlay is shown right after the task is handed to Loader, and hidden again in
        // succeeded or failed.
        Loader.execute(task);

        objectPane.getVbWait().setLabelText(rb.getString("calculate"));
        objectPane.getVbWait().setShowLabel(true);
        objectPane.showWait();
    }

    /**
     * Non-stock counterpart of refreshDataStock. The server's _totaldocument value fills both
     * all-storage (unless acts are counted separately) and entered-storage, while the accounting
     * and secret columns are not touched.
     */
    private void refreshData() {

        boolean hasInventoryActCalculation = SettingsUtil.getApplicationProperty("hasInventoryActCalculation", "false").equalsIgnoreCase("true");
        boolean showUneditedAF5 = SettingsUtil.getApplicationProperty("showUneditedAF5", "false").equalsIgnoreCase("true");

        Task<Map<String, String>> task = new Task<Map<String, String>>() {

            @Override
            protected void succeeded() {

                super.succeeded();

                objectPane.getVbWait().setLabelText("");
                objectPane.getVbWait().setShowLabel(false);
                objectPane.hideWait();

                Map<String, String> map = getValue();

                if (map != null && !map.isEmpty()) {

                    getAllStream().filter(data -> data.isEditable() && !(data.isTotal())).forEach(data -> {

                        if (!hasInventoryActCalculation) {

                            data.setAllStorageUnit(null);
                        }

                        data.setEnteredStorageUnit(null);
                        data.setOcd(null);
                        data.setUnique(null);
                        data.setSf(null);
                        data.setFp(null);
                        data.setUndetected(null);
                        data.setCatalog(null);

                        String dataSystemName = data.getSystemName();

                        if (map.get(dataSystemName + "_totaldocument") != null) {

                            if (!hasInventoryActCalculation) {

                                data.setAllStorageUnit(getMapValue(map.get(dataSystemName + "_totaldocument")));
                            }

                            data.setEnteredStorageUnit(getMapValue(map.get(dataSystemName + "_totaldocument")));
                            data.setOcd(getMapValue(map.get(dataSystemName + "_ocd")));
                            data.setUnique(getMapValue(map.get(dataSystemName + "_uniquedoc")));
                            data.setSf(getMapValue(map.get(dataSystemName + "_havesf")));
                            data.setFp(getMapValue(map.get(dataSystemName + "_havefp")));
                            data.setUndetected(getMapValue(map.get(dataSystemName + "_undetected")));
                            data.setCatalog(getMapValue(map.get(dataSystemName + "_cataloged")));
                        }
                    });

                    if (showUneditedAF5) {

                        getAllStream().filter(data -> !(data.isEditable()) && !(data.isTotal())).forEach(data -> {

                            if (!hasInventoryActCalculation) {

                                data.setAllStorageUnit(null);
                            }

                            data.setEnteredStorageUnit(null);
                            data.setOcd(null);
                            data.setUnique(null);
                            data.setSf(null);
                            data.setFp(null);
                            data.setUndetected(null);
                            data.setCatalog(null);
                        });
                    }
                }

                boolean sequenceUsed = SettingsUtil.getApplicationProperty("AF5CalculateInSequence", "false").equalsIgnoreCase("true");

                if (sequenceUsed) {

                    casesCalculatedProperty.setValue(true);
                }

                Platform.runLater(() -> Dialogs.showInfo("", rb.getString("calculate.finish")));
            }

            @Override
            protected void failed() {

                super.failed();

                objectPane.getVbWait().setLabelText("");
                objectPane.getVbWait().setShowLabel(false);
                objectPane.hideWait();

                log.error("Calculation failed", getException());
                Platform.runLater(() -> Dialogs.showInfo("", String.valueOf(getException())));
            }

            @Override
            protected Map<String, String> call() throws Exception {

                return KaisaServer.calculate(objectPane.getObj().getId(),
                        getAllStream().filter(data -> data.isEditable() && !(data.isTotal()))
                                .map(data -> getCodeId(data.getSystemName()))
                                .filter(code -> code != null && code > 0)
                                .distinct().collect(Collectors.toList())
                );
            }
        };

        Loader.execute(task);

        objectPane.getVbWait().setLabelText(rb.getString("calculate"));
        objectPane.getVbWait().setShowLabel(true);
        objectPane.showWait();
    }

    /**
     * Rolls values up: each section total becomes the sum of its rows, then the grand total
     * becomes the sum of the section totals plus the MICROFORMS row. The work is posted to the FX
     * thread from inside the task, and any exception there is only printed.
     */
    private void sumAll(boolean countStockTotal) {

        Task<Void> task = new Task<Void>() {

            @Override
            protected void succeeded() {

                super.succeeded();

                objectPane.getVbWait().setLabelText("");
                objectPane.getVbWait().setShowLabel(false);
                objectPane.hideWait();

                boolean sequenceUsed = SettingsUtil.getApplicationProperty("AF5CalculateInSequence", "false").equalsIgnoreCase("true");

                if (sequenceUsed) {

                    casesSumCalculatedProperty.setValue(true);
                }

                Platform.runLater(() -> Dialogs.showInfo("", countStockTotal
                        ? rb.getString("calculate.finish")
                        : rb.getString("calculate.finish.all")));
            }

            @Override
            protected Void call() throws Exception {

                Platform.runLater(() -> {

                try {

                    // The sections are summed before the grand total, so the grand total reads
                    // freshly computed totals, for example paper 10, media 5, electronic 3 and
                    // micro 2 give 20.
                    sumInTable(tvElectronicDocuments);
                    sumInTable(tvMediaDocuments);
                    sumInTable(tvPaperDocuments);

                    AF5TableData allTotal = tvAllDocuments.getItems().get(0);

                    // The filter takes every total row except the grand total itself, plus the
                    // micro row that has no section total.
                    makeSum(allTotal, getAllStream().filter(data -> (data.isTotal() && !data.equals(allTotal)) || data.getSystemName().equalsIgnoreCase("MICROFORMS")).collect(Collectors.toList()));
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
     * Non-stock act calculation. The server reply is used only when it has exactly one entry: the
     * key ERROR shows its value as an error, and any other key is a type code whose count goes
     * into the matching row's all-storage column while every other editable row is cleared. A
     * reply of another size changes no row but still marks the step done.
     */
    private void calculateAct() {

        boolean showUneditedAF5 = SettingsUtil.getApplicationProperty("showUneditedAF5", "false").equalsIgnoreCase("true");

        Task<Map<String, String>> task = new Task<Map<String, String>>() {

            @Override
            protected void succeeded() {

                super.succeeded();

                objectPane.getVbWait().setLabelText("");
                objectPane.getVbWait().setShowLabel(false);
                objectPane.hideWait();

                Map<String, String> map = getValue();

                if (map != null && !map.isEmpty() && map.size() == 1) {

                    for (Map.Entry<String, String> entry : map.entrySet()) {

                        String doctypeCode = entry.getKey();
                        String value = entry.getValue();

                        if (doctypeCode.equalsIgnoreCase("ERROR")) {

                            Platform.runLater(() -> Dialogs.showInfo(rb.getString("calculate.acts.error"), value));

                            // Returning here also skips marking the act step done and the finish
                            // dialog.
                            return;
                        }

                        getAllStream().filter(data -> data.isEditable() && !(data.isTotal())).forEach(data -> {

                            if (data.getSystemName().equalsIgnoreCase(doctypeCode)) {

                                data.setAllStorageUnit(getMapValue(value));
                            } else {

                                data.setAllStorageUnit(null);
                            }
                        });

                        if (showUneditedAF5) {

                            getAllStream().filter(data -> !(data.isEditable()) && !(data.isTotal())).forEach(data -> data.setAllStorageUnit(null));
                        }
                    }
                }

                boolean sequenceUsed = SettingsUtil.getApplicationProperty("AF5CalculateInSequence", "false").equalsIgnoreCase("true");

                if (sequenceUsed) {

                    casesActsCalculatedProperty.setValue(true);
                }

                Platform.runLater(() -> Dialogs.showInfo("", rb.getString("calculate.finish.acts")));
            }

            @Override
            protected void failed() {

                super.failed();

                objectPane.getVbWait().setLabelText("");
                objectPane.getVbWait().setShowLabel(false);
                objectPane.hideWait();

                log.error("Calculation failed", getException());
                Platform.runLater(() -> Dialogs.showInfo("", String.valueOf(getException())));
            }

            @Override
            protected Map<String, String> call() throws Exception {

                return KaisaServer.calculateAct(objectPane.getObj().getId());
            }
        };

        Loader.execute(task);

        objectPane.getVbWait().setLabelText(rb.getString("calculate.acts"));
        objectPane.getVbWait().setShowLabel(true);
        objectPane.showWait();
    }

    /**
     * Stock act calculation. Reply keys are a type code plus a suffix, for example
     * LSDOCPAPER_totaldocument and LSDOCPAPER_notopis; each code is applied once, and editable
     * rows that get no value are cleared at the end. An ERROR key shows the error and stops.
     */
    private void calculateActStock() {

        boolean showUneditedAF5 = SettingsUtil.getApplicationProperty("showUneditedAF5", "false").equalsIgnoreCase("true");

        Task<Map<String, String>> task = new Task<Map<String, String>>() {

            @Override
            protected void succeeded() {

                super.succeeded();

                objectPane.getVbWait().setLabelText("");
                objectPane.getVbWait().setShowLabel(false);
                objectPane.hideWait();

                Map<String, String> map = getValue();
                List<String> changedCodes = new ArrayList<>();

                if (map != null && !map.isEmpty() && map.size() >= 1) {

                    // Defaults to true, unlike the other switches, which default to false.
                    boolean sumNotopisAndTotalInFundAct = SettingsUtil.getApplicationProperty("sumNotopisAndTotalInFundAct", "true").equalsIgnoreCase("true");

                    for (Map.Entry<String, String> entry : map.entrySet()) {

                        String doctypeCodeWithDash = entry.getKey();
                        String value = entry.getValue();

                        if (doctypeCodeWithDash.equalsIgnoreCase("ERROR")) {

                            Platform.runLater(() -> Dialogs.showInfo(rb.getString("calculate.acts.error"), value));

                            return;
                        }

                        // The code is the text before the last underscore, so LSDOCPAPER_notopis
                        // gives LSDOCPAPER; keys other than ERROR must contain an underscore.
                        String doctypeCode = doctypeCodeWithDash.substring(0, doctypeCodeWithDash.lastIndexOf("_"));

                        // A code appears under several suffixes, so changedCodes stops the rows
                        // from being rewritten for each of them.
                        if (!changedCodes.contains(doctypeCode)) {

                            getAllStream().filter(data -> data.isEditable() && !(data.isTotal())).forEach(data -> {

                                if (data.getSystemName().equalsIgnoreCase(doctypeCode)) {

                                    Integer total = getMapValue(map.get(data.getSystemName() + "_totaldocument"));
                                    Integer notopis = getMapValue(map.get(data.getSystemName() + "_notopis"));

                                    // With summing on, the unwritten count is added to the total,
                                    // for example 40 plus 5 gives 45, and a missing total counts
                                    // as 0, so 5 alone gives 5.
                                    if (sumNotopisAndTotalInFundAct && notopis != null) {

                                        if (total == null) {

                                            total = 0;
                                        }

                                        total = total + notopis;
                                    }

                                    data.setAllStorageUnit(total);
                                    data.setUnwrittenStorageUnit(notopis);
                                    changedCodes.add(doctypeCode);
                                }
                            });

                            if (showUneditedAF5) {

                                getAllStream().filter(data -> !(data.isEditable()) && !(data.isTotal())).forEach(data -> {

                                    data.setAllStorageUnit(null);
                                    data.setUnwrittenStorageUnit(null);
                                });
                            }
                        }
                    }
                }

                // Clears editable rows the reply did not mention, so old act values do not remain.
                getAllStream()
                        .filter(data -> data.isEditable() && !(data.isTotal()) && !changedCodes.contains(data.getSystemName()))
                        .forEach(data -> {

                            data.setAllStorageUnit(null);
                            data.setUnwrittenStorageUnit(null);
                        });

                boolean sequenceUsed = SettingsUtil.getApplicationProperty("AF5CalculateInSequence", "false").equalsIgnoreCase("true");

                if (sequenceUsed) {

                    casesActsCalculatedProperty.setValue(true);
                }

                Platform.runLater(() -> Dialogs.showInfo("", rb.getString("calculate.finish.acts")));
            }

            @Override
            protected void failed() {

                super.failed();

                objectPane.getVbWait().setLabelText("");
                objectPane.getVbWait().setShowLabel(false);
                objectPane.hideWait();

                log.error("Calculation failed", getException());
                Platform.runLater(() -> Dialogs.showInfo("", String.valueOf(getException())));
            }

            @Override
            protected Map<String, String> call() throws Exception {

                return KaisaServer.calculateActStock(objectPane.getObj().getId());
            }
        };

        Loader.execute(task);

        objectPane.getVbWait().setLabelText(rb.getString("calculate.acts"));
        objectPane.getVbWait().setShowLabel(true);
        objectPane.showWait();
    }

    /**
     * The table must contain a total row, otherwise get() throws; for that reason the micro table
     * is never passed here.
     */
    private void sumInTable(TableView<AF5TableData> tableView) {

        AF5TableData total = tableView.getItems().stream().filter(AF5TableData::isTotal).findFirst().get();
        makeSum(total, tableView.getItems().stream().filter(data -> !(data.isTotal())).collect(Collectors.toList()));
    }

    /**
     * Each column of the target becomes the sum of the non-null values in the list, or null when
     * all are null, for example 3, null and 4 give 7. The columns summed follow the stock mode,
     * and the int sums wrap on overflow.
     */
    private void makeSum(AF5TableData data, List<AF5TableData> list) {

        data.setAllStorageUnit(list.stream().filter(listData -> listData.getAllStorageUnit() != null).count() > 0
                ? list.stream().filter(listData -> listData.getAllStorageUnit() != null).mapToInt(AF5TableData::getAllStorageUnit).sum()
                : null);
        data.setAllAccountingUnit(list.stream().filter(listData -> listData.getAllAccountingUnit() != null).count() > 0
                ? list.stream().filter(listData -> listData.getAllAccountingUnit() != null).mapToInt(AF5TableData::getAllAccountingUnit).sum()
                : null);
        data.setEnteredStorageUnit(list.stream().filter(listData -> listData.getEnteredStorageUnit() != null).count() > 0
                ? list.stream().filter(listData -> listData.getEnteredStorageUnit() != null).mapToInt(AF5TableData::getEnteredStorageUnit).sum()
                : null);

        if (!stock) {

            data.setEnteredAccountingUnit(list.stream().filter(listData -> listData.getEnteredAccountingUnit() != null).count() > 0
                    ? list.stream().filter(listData -> listData.getEnteredAccountingUnit() != null).mapToInt(AF5TableData::getEnteredAccountingUnit).sum()
                    : null);
        } else {

            data.setAllInventoryStorageUnit(list.stream().filter(listData -> listData.getAllInventoryStorageUnit() != null).count() > 0
                    ? list.stream().filter(listData -> listData.getAllInventoryStorageUnit() != null).mapToInt(AF5TableData::getAllInventoryStorageUnit).sum()
                    : null);
            data.setUnwrittenStorageUnit(list.stream().filter(listData -> listData.getUnwrittenStorageUnit() != null).count() > 0
                    ? list.stream().filter(listData -> listData.getUnwrittenStorageUnit() != null).mapToInt(AF5TableData::getUnwrittenStorageUnit).sum()
                    : null);

            if (stocksUsesIntroducedUnit) {

                data.setEnteredAccountingUnit(list.stream().filter(listData -> listData.getEnteredAccountingUnit() != null).count() > 0
                        ? list.stream().filter(listData -> listData.getEnteredAccountingUnit() != null).mapToInt(AF5TableData::getEnteredAccountingUnit).sum()
                        : null);
            }
        }

        data.setOcd(list.stream().filter(listData -> listData.getOcd() != null).count() > 0
                ? list.stream().filter(listData -> listData.getOcd() != null).mapToInt(AF5TableData::getOcd).sum()
                : null);
        data.setUnique(list.stream().filter(listData -> listData.getUnique() != null).count() > 0
                ? list.stream().filter(listData -> listData.getUnique() != null).mapToInt(AF5TableData::getUnique).sum()
                : null);
        data.setSf(list.stream().filter(listData -> listData.getSf() != null).count() > 0
                ? list.stream().filter(listData -> listData.getSf() != null).mapToInt(AF5TableData::getSf).sum()
                : null);
        data.setFp(list.stream().filter(listData -> listData.getFp() != null).count() > 0
                ? list.stream().filter(listData -> listData.getFp() != null).mapToInt(AF5TableData::getFp).sum()
                : null);
        data.setUndetected(list.stream().filter(listData -> listData.getUndetected() != null).count() > 0
                ? list.stream().filter(listData -> listData.getUndetected() != null).mapToInt(AF5TableData::getUndetected).sum()
                : null);
        data.setSecret(list.stream().filter(listData -> listData.getSecret()  != null).count() > 0
                ? list.stream().filter(listData -> listData.getSecret() != null).mapToInt(AF5TableData::getSecret).sum()
                : null);
        data.setCatalog(list.stream().filter(listData -> listData.getCatalog() != null).count() > 0
                ? list.stream().filter(listData -> listData.getCatalog() != null).mapToInt(AF5TableData::getCatalog).sum()
                : null);
    }

    /**
     * Построение таблицы для ввода всех данных
     *
     * @return постоенная таблица
     */
    private TableView<AF5TableData> createTable() {

        // Columns are tied to AF5TableData properties by name, and the table is editable only
        // while the object pane is in edit mode.
        TableView<AF5TableData> tableView = new TableView();
        tableView.setItems(FXCollections.observableArrayList());
        tableView.editableProperty().bind(objectPane.editProperty());

        //Колонка типы документов
        TableColumn<AF5TableData, String> clmTitle = new TableColumn();
        clmTitle.setCellValueFactory(new PropertyValueFactory<>("title"));
        clmTitle.setCellFactory(param -> new TitleCell<>());
        clmTitle.setEditable(false);
        clmTitle.setSortable(false);
        clmTitle.setPrefWidth(170);

        tableView.getColumns().add(clmTitle);
        tableView.getColumns().addAll(createNumberColumn("allStorageUnit"), createNumberColumn("allAccountingUnit"));

        // The column set must match what setDatas, makeSum and updateObject fill for the same
        // mode, so a change here needs the same change there.
        if (!stock) {

            tableView.getColumns().addAll(createNumberColumn("enteredStorageUnit"), createNumberColumn("enteredAccountingUnit"));
        } else {

           if (!SettingsUtil.getApplicationProperty("AF5StockSkipAllInventoryStorageUnit", "false").equalsIgnoreCase("true")) {

               tableView.getColumns().addAll(createNumberColumn("allInventoryStorageUnit"));
           }

           if (SettingsUtil.getApplicationProperty("AF5StockUseAlternateIntroducedLabel", "false").equalsIgnoreCase("true")) {

                // The alternate label uses a different resource key for the header while still
                // reading the enteredStorageUnit property.
                tableView.getColumns().addAll(createNumberColumn("enteredStorageUnitByInventory", "enteredStorageUnit", 140 - 3));
            } else {

               tableView.getColumns().addAll(createNumberColumn("enteredStorageUnit"));
           }

            if (stocksUsesIntroducedUnit) {

                if (SettingsUtil.getApplicationProperty("AF5StockUseAlternateAccountingLabel", "false").equalsIgnoreCase("true")) {

                    tableView.getColumns().addAll(createNumberColumn("enteredAccountingUnitByInventory", "enteredAccountingUnit", 140 - 3));
                } else {

                    tableView.getColumns().addAll(createNumberColumn("enteredAccountingUnit"));
                }
            }

            tableView.getColumns().addAll(createNumberColumn("unwrittenStorageUnit"));
        }

        tableView.getColumns().addAll(
                createNumberColumn("ocd"),
                createNumberColumn("unique"),
                createNumberColumn("sf"),
                createNumberColumn("fp"),
                createNumberColumn("undetected"),
                createNumberColumn("secret"),
                createNumberColumn("catalog")
        );

        return tableView;
    }

    /**
     * Создание колонки редактирования числовых значений
     *
     * @param systemName ситемное имя атрибута
     * @return колонка таблицы
     */
    private TableColumn<AF5TableData, Integer> createNumberColumn(String systemName) {

        // 87 is the default column width.
        return createNumberColumn(systemName, 90 - 3);
    }

    /**
     * Создание колонки редактирования числовых значений
     *
     * @param systemName название атрибута
     * @param width      ширина колонки в таблице
     * @return колонка таблицы
     */
    private TableColumn<AF5TableData, Integer> createNumberColumn(String systemName, double width) {

        // The single system name serves both as the resource key for the header and as the
        // property name.
        return createNumberColumn(systemName, systemName, 90 - 3);
    }

    /**
     * Создание колонки редактирования числовых значений
     *
     * @param titleSystemName ситемное имя атрибута
     * @param systemName      системное имя атрибута
     * @param width           ширина колонки в таблице
     * @return колонка таблицы
     */
    private TableColumn<AF5TableData, Integer> createNumberColumn(String titleSystemName, String systemName, double width) {

        TableColumn<AF5TableData, Integer> clmData = new TableColumn();
        // The header text comes from af5Messages, so every column name needs a key there or
        // getString throws.
        ObjectsListPane.makeHeaderWrappable(clmData, rb.getString(titleSystemName));
        clmData.setCellValueFactory(new PropertyValueFactory(systemName));
        clmData.setCellFactory(EditableTextFieldTableCell.forTableColumn(new AF5IntegerStringConverter()));
        clmData.setEditable(true);
        clmData.setSortable(false);
        clmData.setPrefWidth(width);

        return clmData;
    }

    /**
     * Получить код типа документа
     * @param objectId id измененного объекта
     * @param name название типа документа
     * @return код типа документа
     */
    private String getDocumentTypeCode(String name, Long objectId) {

        // Uses the shared DOCTYPES code cache and code attribute.
        return getDocumentTypeCode(getCodeMap(), getCodeAttribute(), name, objectId);
    }

    /**
     * Получить код типа документа
     * @param objectId id измененного объекта
     * @param thisCodeMap мапа с известными кодами
     * @param codeAttribute атрибут,в котором собирается код
     * @param name название типа документа
     * @return код типа документа
     */
    private String getDocumentTypeCode(Map<String, String> thisCodeMap, Attribute codeAttribute, String name, Long objectId) {

        // Cached by name only, so for a name already in the cache, later calls with another
        // objectId get the first result; without a code attribute the result is null and nothing
        // is cached.
        return codeAttribute != null ? thisCodeMap.computeIfAbsent(name, k ->
                KaisaServer.getTextAttributeValue(objectId, codeAttribute.getId(), 1L)
        ) : null;
    }

    /**
     * Получить id типа документа
     * @param name название типа документа
     * @return id типа документа
     */
    private Long getCodeId(String name) {

        // Resolves a row name to a document type object id, cached by name. LOGAV stock searches
        // TYPEFOND; LOGAV non-stock rewrites electronic names and recurses, and looks up other
        // names by their archive class; DEFAULT searches DOCTYPES by the name as given.
        boolean useLogavTypeFondCodes = serverInstance == AF5ServerName.LOGAV && stock;
        Map<String, Long> thisCodeIdMap = useLogavTypeFondCodes ? getLogavTableCodeIdMap() : getCodeIdMap();
        Attribute codeAttribute = useLogavTypeFondCodes ? getLogavTableCodeAttribute() : getCodeAttribute();

        if (!useLogavTypeFondCodes && serverInstance == AF5ServerName.LOGAV && AF5Util.getLogavRealElectronicDocsNames().contains(name)) {

            return getCodeId(AF5Util.transformElectronicSystemName(name));
        }

        String codeName = !useLogavTypeFondCodes && serverInstance == AF5ServerName.LOGAV ?
                AF5Util.getLogavArchiveClassByTypefondClass(name) :
                name;

        // The cache key is the original row name even when the search uses the LOGAV archive class
        // name.
        return codeAttribute != null ? thisCodeIdMap.computeIfAbsent(name, k ->{

            ObjType objType = KaisaServer.getObjectTypeBySystemName(useLogavTypeFondCodes ? "TYPEFOND" : "DOCTYPES");
            SearchParamCollection searchParamCollection = new SearchParamCollection();
            searchParamCollection.addSearchParam(new SearchParam(codeAttribute.getId(), 10L, codeName));

            try {

                // The id of the first object found is used; no match gives null, which is not
                // cached.
                List<Obj> objs = KaisaServer.getObjectsListCombo(objType, 1, 1, searchParamCollection, null, "list");

                if (objs == null || objs.isEmpty()) {

                    return null;
                }

                return objs.get(0).getId();
            } catch (Exception e) {

                log.error("Ошибка получения id типа документа");
                Platform.runLater(() -> Dialogs.showError(41, e));
            }

            return null;
        }) : null;
    }

    /**
     * Получить атрибут в котором собирается код типа документа
     * @return атрибут в котором собирается код типа документа
     */
    private Attribute getCodeAttribute() {

        // If the DOCTYPES type or both code attributes are missing, this stays null and the server
        // is asked again on each call.
        if (codeAttribute == null) {

            ObjType objType = KaisaServer.getObjectTypeBySystemName("DOCTYPES");

            if (objType != null) {

                codeAttribute = objType.getAttributeBySystemName("SYSTEMNAME");

                if (codeAttribute == null) {

                    codeAttribute = objType.getAttributeBySystemName("SYSNAME");
                }
            }
        }

        return codeAttribute;
    }

    /**
     * Rows come in the order grand total, paper, media, micro, electronic; a new stream is built
     * on each call because a stream can be consumed only once.
     */
    private Stream<AF5TableData> getAllStream() {

        return Stream.concat(Stream.concat(Stream.concat(Stream.concat(tvAllDocuments.getItems().stream(),
                tvPaperDocuments.getItems().stream()),
                tvMediaDocuments.getItems().stream()),
                tvMicroDocuments.getItems().stream()),
                tvElectronicDocuments.getItems().stream());
    }

    /**
     * Calls build on every row and then marks the object pane changed on a row change or on a real
     * edit in a text field, but only in edit mode and not while cancelEdit is reloading.
     */
    private void addListeners() {

        changeListener = (observable, oldValue, newValue) -> {
            if (newValue && !cancel) {

                if (objectPane.editProperty().get()) {

                    objectPane.setChangeProperty(true);
                }
            }
        };
        tfChangeListener = (observable, oldValue, newValue) -> {

            if (!Objects.equals(newValue, oldValue) && !cancel) {

                if (objectPane.editProperty().get()) {

                    objectPane.setChangeProperty(true);
                }
            }
        };

        getAllStream().forEach(data -> {

            data.build();
            data.changeProperty().addListener(new WeakChangeListener<>(changeListener));
        });
        tfPersonalOrigin.textProperty().addListener(new WeakChangeListener<>(tfChangeListener));
        tfUnwrittenSheets.textProperty().addListener(new WeakChangeListener<>(tfChangeListener));
        tfUnwrittenDocuments.textProperty().addListener(new WeakChangeListener<>(tfChangeListener));
    }

    /**
     * Writes every row, totals included, and the three text fields into the object. Empty text
     * writes null; any other text must parse as an int. Afterwards the step flags are reset, so
     * sequence mode starts over.
     */
    @Override
    public void preSave() {

        Obj obj = objectPane.getObj();
        getAllStream().forEach(data -> updateObject(obj, data));

        updateObjectValue(obj, StringUtils.isNotEmpty(tfUnwrittenDocuments.getText())
                ? Integer.parseInt(tfUnwrittenDocuments.getText())
                : null, unwrittenDocumentsAttributeName
        );
        updateObjectValue(obj, StringUtils.isNotEmpty(tfPersonalOrigin.getText())
                ? Integer.parseInt(tfPersonalOrigin.getText())
                : null, personalOriginAttributeName
        );
        updateObjectValue(obj, StringUtils.isNotEmpty(tfUnwrittenSheets.getText())
                ? Integer.parseInt(tfUnwrittenSheets.getText())
                : null, unwrittenSheetsAttributeName
        );

        resetCalculationProperties();
    }

    /**
     * Writes one row into its VOLDOC record, creating the record when none matches. A new record
     * gets the type dictionary on both the type attribute and the code attribute, so getDataRecord
     * finds it on the next lookup.
     */
    private void updateObject(Obj obj, AF5TableData data) {

        Attribute docTypeAttribute = objType.getAttributeBySystemNameAndGroup("DOCTYPE", group.getId());
        Attribute finalDocTypeAttribute = docTypeAttribute == null
                ? objType.getAttributeBySystemNameAndGroup(docTypeGroupAttributeName, group.getId())
                : docTypeAttribute;
        GroupRecord groupRecord = getDataRecord(data.getSystemName());

        if (groupRecord == null) {

            groupRecord = new GroupRecord(
                    obj,
                    group.getId(),
                    ObjUtil.getSerial()
            );

            obj.addGroupRecords(group.getId(), 1, Collections.singletonList(groupRecord));

            // The dictionary id comes from the LOGAV type table or from getCodeId and may be null
            // if the type cannot be resolved.
            Dictionary value = new Dictionary(getOutputCodeId(data.getSystemName()), data.getSystemName());
            Attribute attribute = finalDocTypeAttribute;

            if (attribute != null) {

                groupRecord.setEditedValue(attribute.getId(), value);
            }

            attribute = objType.getAttributeBySystemNameAndGroup(codeDocTypeGroupAttributeName, group.getId());

            if (attribute != null) {

                groupRecord.setEditedValue(attribute.getId(), value);
            }
        }

        // Each column goes to its stock or non-stock attribute, mirroring setDatas.
        updateObjectValue(groupRecord, data.getAllStorageUnit(), stock ? "ALLUNITS" : "TOTALINVENT", group.getId());

        updateObjectValue(groupRecord, data.getAllAccountingUnit(), stock ? "UNITREGISTR" : "REGISTRUNIT", group.getId());

        updateObjectValue(groupRecord, data.getEnteredStorageUnit(), "INTRODUCED", group.getId());

        if (!stock) {

            updateObjectValue(groupRecord, data.getEnteredAccountingUnit(), "INTRODUCEDUNIT", group.getId());
        } else {

            updateObjectValue(groupRecord, data.getAllInventoryStorageUnit(), "TOTALINVENTORY", group.getId());
            updateObjectValue(groupRecord, data.getUnwrittenStorageUnit(), "NOTOPIS", group.getId());

            if (stocksUsesIntroducedUnit) {

                updateObjectValue(groupRecord, data.getEnteredAccountingUnit(), "INTRODUCEDUNIT", group.getId());
            }
        }

        updateObjectValue(groupRecord, data.getOcd(), "OCD", group.getId());

        updateObjectValue(groupRecord, data.getUnique(), stock ? "UNIQUEUNITS" : "UNIQUEDOC", group.getId());

        updateObjectValue(groupRecord, data.getSf(), "HAVESF", group.getId());

        updateObjectValue(groupRecord, data.getFp(), "HAVEFP", group.getId());

        updateObjectValue(groupRecord, data.getUndetected(), "UNDETECTED", group.getId());

        updateObjectValue(groupRecord, data.getSecret(), "SECRET", group.getId());

        updateObjectValue(groupRecord, data.getCatalog(), "CATALOGED", group.getId());
    }

    private Long getOutputCodeId(String systemName) {

        // LOGAV ids come from AF5Util's table; DEFAULT searches the server through the cached
        // getCodeId.
        return serverInstance == AF5ServerName.LOGAV ? AF5Util.getLogavTypeIdByName(systemName) : getCodeId(systemName);
    }

    private void updateObjectValue(Obj obj, Integer data, String systemName) {

        updateObjectValue(obj, data, systemName, null);
    }

    /**
     * Null data writes null, clearing the attribute; an attribute missing from the type is skipped
     * without error. A group id selects a group attribute; without one the attribute is looked up
     * on the object type itself.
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
     * Re-reads the LOGAV kind flags, rebinds editability for every row, reloads the values and
     * resets the step flags; editability must be set before setDatas because setDatas checks it.
     */
    @Override
    public void refresh() {

        if (serverInstance == AF5ServerName.LOGAV) {

            usesTraditional = AF5Util.isUsingTraditional(objectPane.getObj(), objectPane.getObjType());
            usesElectronic = AF5Util.isUsingElectronic(objectPane.getObj(), objectPane.getObjType());

            if (!usesTraditional && !usesElectronic) {

                usesTraditional = true;
            }
        }

        getAllStream().forEach(data -> calculateEditable(data, data.isTotal()));
        setDatas();

        resetCalculationProperties();
    }

    @Override
    public void cancelEdit() {

        // Suppresses change marking during the reload; the flag is cleared from a runLater after
        // Loader.sleep(500L), so change events fired late by the reload are also ignored.
        cancel = true;
        setDatas();

        resetCalculationProperties();

        Platform.runLater(() -> {

            Loader.sleep(500L);
            cancel = false;
        });
    }

    /**
     * TYPEFOND SYSNAME attribute, looked up lazily; it stays null and is retried if the type is
     * missing.
     */
    private Attribute getLogavTableCodeAttribute() {

        if (logavTableCodeAttribute == null) {

            ObjType objType = KaisaServer.getObjectTypeBySystemName("TYPEFOND");

            if (objType != null) {

                logavTableCodeAttribute = objType.getAttributeBySystemName("SYSNAME");
            }
        }

        return logavTableCodeAttribute;
    }

    /**
     * These four getters are synchronized only around the lazy creation of their map; callers then
     * use the returned HashMap directly.
     */
    private static synchronized Map<String, String> getCodeMap() {

        if (codeMap == null) {

            codeMap = new HashMap<>();
        }

        return codeMap;
    }

    private static synchronized Map<String, Long> getCodeIdMap() {

        if (codeIdMap == null) {

            codeIdMap = new HashMap<>();
        }

        return codeIdMap;
    }

    private static synchronized Map<String, String> getLogavTableCodeMap() {

        if (logavTableCodeMap == null) {

            logavTableCodeMap = new HashMap<>();
        }

        return logavTableCodeMap;
    }

    private static synchronized Map<String, Long> getLogavTableCodeIdMap() {

        if (logavTableCodeIdMap == null) {

            logavTableCodeIdMap = new HashMap<>();
        }

        return logavTableCodeIdMap;
    }

    /**
     * True if any text field has text or any row reports values, so the fields are checked first
     * and the rows are not scanned when a field has text.
     */
    public boolean hasAnyValues() {

        if (StringUtils.isNotEmpty(tfUnwrittenDocuments.getText()) ||
                StringUtils.isNotEmpty(tfPersonalOrigin.getText()) ||
                StringUtils.isNotEmpty(tfUnwrittenSheets.getText())) {

            return true;
        }

        return getAllStream().anyMatch(AF5TableData::hasAnyValues);
    }

    /**
     * Without sequence mode every flag is true and the buttons follow edit mode only. With it
     * every flag is false, so the order refresh, then acts, then sum has to be followed again.
     */
    private void resetCalculationProperties() {

        boolean sequenceUsed = SettingsUtil.getApplicationProperty("AF5CalculateInSequence", "false").equalsIgnoreCase("true");

        if (!sequenceUsed) {

            casesCalculatedProperty.setValue(true);
            casesActsCalculatedProperty.setValue(true);
            casesSumCalculatedProperty.setValue(true);
        } else {

            casesCalculatedProperty.setValue(false);
            casesActsCalculatedProperty.setValue(false);
            casesSumCalculatedProperty.setValue(false);
        }
    }

    /**
     * Only set for LOGAV; for DEFAULT both stay false.
     */
    public boolean isUsesTraditional() {

        return usesTraditional;
    }

    public boolean isUsesElectronic() {

        return usesElectronic;
    }
}
