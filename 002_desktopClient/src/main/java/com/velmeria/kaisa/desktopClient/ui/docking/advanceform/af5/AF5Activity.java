/*
 * Builds an editable JavaFX form of up to five fixed activity tables, each backed by one attribute
 * group of the shown object's type, plus two standalone number fields. The constructor finds the
 * groups by system name, collects each group's integer and string attributes as columns, seeds
 * three coded rows per table, loads values from the object and only then attaches change
 * listeners. setDatas copies values from the object's group records into row properties, and
 * preSave writes them back, finding or creating one group record per row code. The refresh button
 * runs a server calculation in a background task and writes the returned code-keyed values into
 * the rows. A cancel flag keeps reloads from marking the object as changed.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.NumberTextField;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.converter.AF5IntegerStringConverter;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.model.AF5ActivityTableData;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.table.EditableTextFieldTableCell;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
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
import com.velmeria.kaisa.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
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

public class AF5Activity extends VBox implements AdvanceForm {

    private static Logger log = LogManager.getLogger(AF5Activity.class);

    protected ObjectPane objectPane;

    private ObjType objType;

    /**
     * Supplies every visible text: pane titles, button and field labels, row titles under
     * "names.<code>" keys, calculation messages and "error.*" texts.
     */
    private ResourceBundle rb = MessageUtil.getResourceBundle("af5ActivityMessages");

    /**
     * Kept in a field because the button only receives a WeakEventHandler wrapper; without this
     * strong reference the handler could be garbage-collected and the button would silently stop
     * working.
     */
    private EventHandler<ActionEvent> refreshEvent;

    /**
     * Both listeners are registered through WeakChangeListener wrappers, so these fields are what
     * keep them reachable for as long as this form lives.
     */
    private ChangeListener<Boolean> changeListener;
    private ChangeListener<String> tfChangeListener;

    private Long archiveId;

    private boolean isPlan;
    private boolean isFact;

    /**
     * True while cancelEdit reloads saved values; both listeners ignore changes then, so restoring
     * values does not raise the pane's change flag.
     */
    private boolean cancel;

    /**
     * These system names locate the groups in the object type and also serve as keys in
     * groupWorkTypeAttributes and as each row's group name.
     */
    private static String createBdGroupName = "CREATEBD";
    private static String formationGroupName = "FORMATION";
    private static String infoServicesGroupName = "INFOSERVICES";
    private static String materialBdGroupName = "MATERIALBD";
    private static String storageDocGroupName = "STORAGEDOC";

    private Group createBdGroup = null;
    /**
     * Maps the upper-cased attribute system name to its attribute. Insertion order becomes column
     * order, and putIfAbsent keeps the first attribute when two names differ only by case.
     */
    private HashMap<String, Attribute> createBdGroupUsedAttributesWithNames = new LinkedHashMap<>();
    private Attribute createBdWorkTypeAttribute;
    private Attribute createBdCodeStrAttribute;

    private Group formationGroup = null;
    private HashMap<String, Attribute> formationGroupUsedAttributesWithNames = new LinkedHashMap<>();
    private Attribute formationWorkTypeAttribute;
    private Attribute formationCodeStrAttribute;

    private Group infoServicesGroup = null;
    private HashMap<String, Attribute> infoServicesGroupUsedAttributesWithNames = new LinkedHashMap<>();
    private Attribute infoServicesWorkTypeAttribute;
    private Attribute infoServicesCodeStrAttribute;

    private Group materialBdGroup = null;
    private HashMap<String, Attribute> materialBdGroupUsedAttributesWithNames = new LinkedHashMap<>();
    private Attribute materialBdWorkTypeAttribute;
    private Attribute materialBdCodeStrAttribute;

    private Group storageDocGroup = null;
    private HashMap<String, Attribute> storageDocGroupUsedAttributesWithNames = new LinkedHashMap<>();
    private Attribute storageDocWorkTypeAttribute;
    private Attribute storageDocCodeStrAttribute;


    /**
     * Assigned in setDatas and read in preSave, so saving relies on setDatas having run at least
     * once.
     */
    private String cadresAttributeName;
    private String sheetsAttributeName;

    /**
     * Holds every group that was found, keyed by id; getCodeStrAttribute(Long) answers only for
     * these ids, so records of any other group never match a row.
     */
    HashMap<Long, Group> idsAndGroups = new LinkedHashMap<>();


    private TableView<AF5ActivityTableData> tvStorageDoc;
    private TableView<AF5ActivityTableData> tvFormation;
    private TableView<AF5ActivityTableData> tvCreateBd;
    private TableView<AF5ActivityTableData> tvInfoServices;
    private TableView<AF5ActivityTableData> tvMaterialBd;

    /**
     * Maps a group system name to that group's TYPEWORK attribute, which may be null; it is used
     * only when a new record is created on save.
     */
    private HashMap<String, Attribute> groupWorkTypeAttributes;


    /**
     * When the STORAGEDOC group is missing, these initial instances are never shown, but setDatas,
     * setNewValues and preSave still read and write them.
     */
    private NumberTextField tfSheets101 = new NumberTextField();
    private NumberTextField tfCadres103 = new NumberTextField();


    private BooleanProperty isFactProperty;


    public AF5Activity(ObjectPane objectPane, Block block) {
        AF5Util.getNovosibActivityWorkTypes();

        this.objectPane = objectPane;
        this.objType = objectPane.getObjType();

        // Each lookup may return null; every later step checks its group first and skips the
        // table, columns and rows of a missing group.
        createBdGroup = ObjTypeUtil.getGroupBySystemName(objectPane.getObjType(), createBdGroupName);
        formationGroup = ObjTypeUtil.getGroupBySystemName(objectPane.getObjType(), formationGroupName);
        infoServicesGroup = ObjTypeUtil.getGroupBySystemName(objectPane.getObjType(), infoServicesGroupName);
        materialBdGroup = ObjTypeUtil.getGroupBySystemName(objectPane.getObjType(), materialBdGroupName);
        storageDocGroup = ObjTypeUtil.getGroupBySystemName(objectPane.getObjType(), storageDocGroupName);

        setSpacing(2);

        // The refresh button appears only when at least one of the five groups exists.
        if (!(createBdGroup == null &&
                formationGroup == null &&
                infoServicesGroup == null &&
                materialBdGroup == null &&
                storageDocGroup == null)) {
            getChildren().add(createButtonBox());
        }

        groupWorkTypeAttributes = new LinkedHashMap<>();


        if (createBdGroup != null) {
            idsAndGroups.put(createBdGroup.getId(), createBdGroup);
            // Keeps attribute types 2 and 1, which createTable turns into integer and string
            // columns. STORAGEDOC is the only other group that also takes type 1.
            ObjTypeUtil.getAttributesByGroup(objType, createBdGroup.getSystemName())
                    .stream()
                    .filter(attribute -> attribute.getAttributeType() == 2 || attribute.getAttributeType() == 1)
                    .forEach(attribute -> createBdGroupUsedAttributesWithNames.putIfAbsent(attribute.getSystemName().toUpperCase(), attribute));
            // The lazy getter dereferences createBdGroup, so it must only be called inside this
            // null guard. The same holds for the other four getters below.
            groupWorkTypeAttributes.put(createBdGroupName, getCreateBdWorkTypeAttribute());
        }

        if (formationGroup != null) {
            idsAndGroups.put(formationGroup.getId(), formationGroup);
            // FORMATION, INFOSERVICES and MATERIALBD keep only type 2, so their tables have
            // integer columns only.
            ObjTypeUtil.getAttributesByGroup(objType, formationGroup.getSystemName())
                    .stream()
                    .filter(attribute -> attribute.getAttributeType() == 2)
                    .forEach(attribute -> formationGroupUsedAttributesWithNames.putIfAbsent(attribute.getSystemName().toUpperCase(), attribute));
            groupWorkTypeAttributes.put(formationGroupName, getFormationWorkTypeAttribute());
        }

        if (infoServicesGroup != null) {
            idsAndGroups.put(infoServicesGroup.getId(), infoServicesGroup);
            ObjTypeUtil.getAttributesByGroup(objType, infoServicesGroup.getSystemName())
                    .stream()
                    .filter(attribute -> attribute.getAttributeType() == 2)
                    .forEach(attribute -> infoServicesGroupUsedAttributesWithNames.putIfAbsent(attribute.getSystemName().toUpperCase(), attribute));
            groupWorkTypeAttributes.put(infoServicesGroupName, getInfoServicesWorkTypeAttribute());
        }

        if (materialBdGroup != null) {
            idsAndGroups.put(materialBdGroup.getId(), materialBdGroup);
            ObjTypeUtil.getAttributesByGroup(objType, materialBdGroup.getSystemName())
                    .stream()
                    .filter(attribute -> attribute.getAttributeType() == 2)
                    .forEach(attribute -> materialBdGroupUsedAttributesWithNames.putIfAbsent(attribute.getSystemName().toUpperCase(), attribute));
            groupWorkTypeAttributes.put(materialBdGroupName, getMaterialBdWorkTypeAttribute());
        }

        if (storageDocGroup != null) {
            idsAndGroups.put(storageDocGroup.getId(), storageDocGroup);
            ObjTypeUtil.getAttributesByGroup(objType, storageDocGroup.getSystemName())
                    .stream().filter(attribute -> attribute.getAttributeType() == 2 || attribute.getAttributeType() == 1)
                    .forEach(attribute -> storageDocGroupUsedAttributesWithNames.putIfAbsent(attribute.getSystemName().toUpperCase(), attribute));
            groupWorkTypeAttributes.put(storageDocGroupName, getStorageDocWorkTypeAttribute());
        }

        // Without any group the form stays empty. setDatas and addListeners are skipped, which
        // leaves the CADRES and SHEETS names unset.
        if (createBdGroup != null ||
                formationGroup != null ||
                infoServicesGroup != null ||
                materialBdGroup != null ||
                storageDocGroup != null) {

            // The storage document pane is followed by the SHEETS and CADRES field box, so those
            // fields exist in the layout only with this group.
            if (storageDocGroup != null) {
                TitledPane tp = new TitledPane(rb.getString("storagedoc"), createStorageDoc());
                tp.setCollapsible(false);
                getChildren().add(tp);
                getChildren().add(createTextFieldBox());
            }

            if (formationGroup != null) {
                TitledPane tp = new TitledPane(rb.getString("formation"), createFormation());
                tp.setCollapsible(false);
                getChildren().add(tp);
            }

            if (createBdGroup != null) {
                TitledPane tp = new TitledPane(rb.getString("createbd"), createCreateBd());
                tp.setCollapsible(false);
                getChildren().add(tp);
            }

            if (infoServicesGroup != null) {
                TitledPane tp = new TitledPane(rb.getString("infoservices"), createInfoServicesGroup());
                tp.setCollapsible(false);
                getChildren().add(tp);
            }

            if (materialBdGroup != null) {
                TitledPane tp = new TitledPane(rb.getString("materialbd"), createMaterialBd());
                tp.setCollapsible(false);
                getChildren().add(tp);
            }

            // Values are loaded before listeners are attached, so the initial fill cannot fire a
            // listener that would mark the object as edited.
            setDatas();
            addListeners();

            isFactProperty = new SimpleBooleanProperty(false);

        }

    }

    /**
     * The button is enabled only while the object pane is in edit mode.
     */
    private HBox createButtonBox() {
        HBox hBox = new HBox(4);
        Button btnRefresh = new Button(rb.getString("btnRefresh"));
        btnRefresh.disableProperty().bind(objectPane.editProperty().not());
        // Reads all five inputs fresh on each click. Every dictionary id must be positive and the
        // year non-null to run the calculation. For example, an archive id of -1 takes the else
        // branch and lists the archive as missing.
        refreshEvent = event -> {
            archiveId = getArchiveId();
            Long taskActivityTypeId = getTypeActivityId();
            Long year = getActivityYear();
            Long mainIndicatorsId = getMainIndicatorsId();
            Long newPassportId = getNewPassportId();

            if ((createBdGroup != null
                    || formationGroup != null
                    || infoServicesGroup != null
                    || materialBdGroup != null
                    || storageDocGroup != null)
                    && (archiveId != null && archiveId > 0L
                    && taskActivityTypeId != null && taskActivityTypeId > 0L
                    && mainIndicatorsId != null && mainIndicatorsId > 0L
                    && newPassportId != null && newPassportId > 0L
                    && year != null
            )
            ) {

                refreshData();

            } else if (archiveId == null || archiveId < 0L || taskActivityTypeId == null || taskActivityTypeId < 0L || mainIndicatorsId == null
                    || mainIndicatorsId < 0L || newPassportId == null || newPassportId < 0L || year == null) {

                showUnsetAttrs(archiveId, taskActivityTypeId, mainIndicatorsId, newPassportId, year);

            }
        };
        btnRefresh.setOnAction(new WeakEventHandler<>(refreshEvent));
        hBox.getChildren().add(btnRefresh);
        return hBox;
    }

    /**
     * Both fields follow edit mode like the tables do. They are recreated here, replacing the
     * field-initialiser instances before addListeners attaches to them.
     */
    private HBox createTextFieldBox() {
        HBox hBox = new HBox(4);
        hBox.setMinHeight(50);
        hBox.setAlignment(Pos.CENTER_LEFT);
        Label lblSheets101 = new Label(rb.getString("lbSheets101"));
        tfSheets101 = new NumberTextField();
        tfSheets101.disableProperty().bind(objectPane.editProperty().not());

        Label lblCadres103 = new Label(rb.getString("lblCadres103"));
        tfCadres103 = new NumberTextField();
        tfCadres103.disableProperty().bind(objectPane.editProperty().not());

        hBox.getChildren().addAll(lblSheets101, tfSheets101, lblCadres103, tfCadres103);
        return hBox;
    }

    /**
     * Builds one localized sentence naming every missing input and returns whether any was
     * missing. Each item is appended with ", ", and the final trim and ",$" strip remove the
     * trailing comma. For example, with archive and year missing, the text is "<start> <archive>,
     * <year>".
     */
    private boolean showUnsetAttrs(Long archiveId, Long taskActivityTypeId, Long mainIndicatorsId, Long newPassportId, Long year) {
        boolean result = false;
        StringBuilder notFullInfoMessage = new StringBuilder();
        notFullInfoMessage.append(rb.getString("calculate.no-variable-start")).append(" ");
        if (archiveId == null || archiveId < 0L) {
            notFullInfoMessage.append(rb.getString("calculate.no-archive-word")).append(", ");
            result = true;
        }
        if (taskActivityTypeId == null || taskActivityTypeId < 0L) {
            notFullInfoMessage.append(rb.getString("calculate.no-activity-word")).append(", ");
            result = true;
        }
        if (mainIndicatorsId == null || mainIndicatorsId < 0L) {
            notFullInfoMessage.append(rb.getString("calculate.no-main-indicators-word")).append(", ");
            result = true;
        }
        if (newPassportId == null || newPassportId < 0L) {
            notFullInfoMessage.append(rb.getString("calculate.no-passport-word")).append(", ");
            result = true;
        }
        if (year == null) {
            notFullInfoMessage.append(rb.getString("calculate.no-year")).append(", ");
            result = true;
        }

        if (result) {
            // Wrapped in runLater because this method is also called from the task's call(), which
            // does not run on the FX application thread.
            Platform.runLater(() ->
                    Dialogs.showInfo("", notFullInfoMessage.toString().trim().replaceAll(",$", "").trim()));

        }
        return result;
    }

    /**
     * Integer and string columns share a default width of 87.
     */
    private TableColumn<AF5ActivityTableData, Integer> createNumberColumn(Attribute attribute) {
        return createNumberColumn(attribute, 87);
    }

    private TableColumn<AF5ActivityTableData, Integer> createNumberColumn(Attribute attribute, double width) {
        TableColumn<AF5ActivityTableData, Integer> clmData = new TableColumn<>();
        // The header text is the attribute's toString, made wrappable so long names fit the narrow
        // column.
        ObjectsListPane.makeAF5NewPassportHeaderWrappable(clmData, attribute.toString());
        // The cell reads the row property stored under the upper-cased system name, the same key
        // form used by the attribute maps and by setNewValues.
        clmData.setCellValueFactory(cellData -> cellData.getValue().getIntProperty(attribute.getSystemName().toUpperCase()));
        // AF5IntegerStringConverter converts between the edited text and the Integer property.
        clmData.setCellFactory(EditableTextFieldTableCell.forTableColumn(new AF5IntegerStringConverter()));
        clmData.setEditable(true);
        clmData.setSortable(false);
        clmData.setPrefWidth(width);
        return clmData;
    }

    /**
     * The height is fixed at 180 units scaled by the font-size setting, so min and max equal each
     * other and the table does not grow.
     */
    private TableView<AF5ActivityTableData> createStorageDoc() {
        tvStorageDoc = createTable(storageDocGroupUsedAttributesWithNames);
        tvStorageDoc.setMinHeight(180 * SettingsUtil.getFontSize());
        tvStorageDoc.setMaxHeight(180 * SettingsUtil.getFontSize());

        // Rows 101 to 103 use their code both as system name and as title key. Server values for
        // codes 101 and 103 also fill the SHEETS and CADRES fields in setNewValues.
        tvStorageDoc.getItems().addAll(
                new AF5ActivityTableData[]{
                        createData(storageDocGroup, storageDocGroupUsedAttributesWithNames, storageDocGroupName, 101L),
                        createData(storageDocGroup, storageDocGroupUsedAttributesWithNames, storageDocGroupName, 102L),
                        createData(storageDocGroup, storageDocGroupUsedAttributesWithNames, storageDocGroupName, 103L)
                });
        return tvStorageDoc;
    }

    private TableView<AF5ActivityTableData> createFormation() {
        tvFormation = createTable(formationGroupUsedAttributesWithNames);
        tvFormation.setMinHeight(180 * SettingsUtil.getFontSize());
        tvFormation.setMaxHeight(180 * SettingsUtil.getFontSize());

        tvFormation.getItems().addAll(
                new AF5ActivityTableData[]{
                        createData(formationGroup, formationGroupUsedAttributesWithNames, formationGroupName, 201L),
                        createData(formationGroup, formationGroupUsedAttributesWithNames, formationGroupName, 202L),
                        createData(formationGroup, formationGroupUsedAttributesWithNames, formationGroupName, 203L)
                });
        return tvFormation;
    }

    private TableView<AF5ActivityTableData> createCreateBd() {
        tvCreateBd = createTable(createBdGroupUsedAttributesWithNames);
        tvCreateBd.setMinHeight(210 * SettingsUtil.getFontSize());
        tvCreateBd.setMaxHeight(210 * SettingsUtil.getFontSize());

        tvCreateBd.getItems().addAll(
                new AF5ActivityTableData[]{
                        createData(createBdGroup, createBdGroupUsedAttributesWithNames, createBdGroupName, 301L),
                        createData(createBdGroup, createBdGroupUsedAttributesWithNames, createBdGroupName, 302L),
                        createData(createBdGroup, createBdGroupUsedAttributesWithNames, createBdGroupName, 303L)
                });
        return tvCreateBd;
    }

    private TableView<AF5ActivityTableData> createInfoServicesGroup() {
        tvInfoServices = createTable(infoServicesGroupUsedAttributesWithNames);
        tvInfoServices.setMinHeight(160 * SettingsUtil.getFontSize());
        tvInfoServices.setMaxHeight(160 * SettingsUtil.getFontSize());

        // This table's rows are coded 401, 4011 and 4012, and those codes must match the server
        // keys and the stored CODESTR values exactly, ignoring case.
        tvInfoServices.getItems().addAll(
                new AF5ActivityTableData[]{
                        createData(infoServicesGroup, infoServicesGroupUsedAttributesWithNames, infoServicesGroupName, 401L),
                        createData(infoServicesGroup, infoServicesGroupUsedAttributesWithNames, infoServicesGroupName, 4011L),
                        createData(infoServicesGroup, infoServicesGroupUsedAttributesWithNames, infoServicesGroupName, 4012L)
                });
        return tvInfoServices;
    }

    private TableView<AF5ActivityTableData> createMaterialBd() {
        tvMaterialBd = createTable(materialBdGroupUsedAttributesWithNames);
        tvMaterialBd.setMinHeight(160 * SettingsUtil.getFontSize());
        tvMaterialBd.setMaxHeight(160 * SettingsUtil.getFontSize());

        tvMaterialBd.getItems().addAll(
                new AF5ActivityTableData[]{
                        createData(materialBdGroup, materialBdGroupUsedAttributesWithNames, materialBdGroupName, 501L),
                        createData(materialBdGroup, materialBdGroupUsedAttributesWithNames, materialBdGroupName, 5011L),
                        createData(materialBdGroup, materialBdGroupUsedAttributesWithNames, materialBdGroupName, 5012L)
                });
        return tvMaterialBd;
    }

    /**
     * The table is editable only while the object pane is in edit mode; column-level
     * setEditable(true) alone would not allow edits.
     */
    private TableView<AF5ActivityTableData> createTable(HashMap<String, Attribute> groupAttributesWithNames) {
        TableView<AF5ActivityTableData> tableView = new TableView<>();
        tableView.setItems(FXCollections.observableArrayList());
        tableView.editableProperty().bind(objectPane.editProperty());

        TableColumn<AF5ActivityTableData, String> clmTitle = new TableColumn<>();
        // The title column reads the row's "title" property through PropertyValueFactory and can
        // never be edited.
        clmTitle.setCellValueFactory(new PropertyValueFactory<>("title"));
        clmTitle.setCellFactory(column -> new TitleCell<>());
        clmTitle.setEditable(false);
        clmTitle.setSortable(false);
        clmTitle.setMinWidth(180.0);
        clmTitle.setPrefWidth(200.0);

        tableView.getColumns().add(clmTitle);
        // Columns follow the map's insertion order. Attribute types other than 2 and 1 would add
        // no column, although the constructor filter already excludes them.
        groupAttributesWithNames.forEach((key, value) -> {
            if (value.getAttributeType() == 2) {
                tableView.getColumns().add(createNumberColumn(value));
            } else if (value.getAttributeType() == 1) {
                tableView.getColumns().add(createStringColumn(value));
            }
        });

        return tableView;
    }

    private TableColumn<AF5ActivityTableData, String> createStringColumn(Attribute attribute) {
        return createStringColumn(attribute, 87);
    }

    private TableColumn<AF5ActivityTableData, String> createStringColumn(Attribute attribute, double width) {
        TableColumn<AF5ActivityTableData, String> clmData = new TableColumn<>();
        ObjectsListPane.makeAF5NewPassportHeaderWrappable(clmData, attribute.toString());
        clmData.setCellValueFactory(cellData -> cellData.getValue()
                .getStringProperty(attribute.getSystemName().toUpperCase()));
        clmData.setCellFactory(EditableTextFieldTableCell.forTableColumn());
        clmData.setEditable(true);
        clmData.setSortable(false);
        clmData.setPrefWidth(width);
        return clmData;
    }

    /**
     * The code becomes the row system name as text, for example 101L gives "101", and the title is
     * looked up under "names.101". Rows made here are never totals, so they are always editable.
     */
    private AF5ActivityTableData createData(Group group, Map<String, Attribute> groupAttributesWithNames, String groupSystemName, Long code) {
        return createData(group, groupAttributesWithNames, groupSystemName, String.valueOf(code), rb.getString("names." + String.valueOf(code)), false);
    }

    private AF5ActivityTableData createData(Group group, Map<String, Attribute> groupAttributesWithNames, String groupSystemName, String systemName, String titleName) {
        return createData(group, groupAttributesWithNames, groupSystemName, systemName, titleName, false);
    }

    private AF5ActivityTableData createData(Group group, Map<String, Attribute> groupAttributesWithNames, String groupSystemName, String name) {
        return createData(group, groupAttributesWithNames, groupSystemName, name, name, false);
    }

    /**
     * Total rows are made read-only. Any constructor failure is printed and rethrown, which aborts
     * building the form.
     */
    private AF5ActivityTableData createData(Group group, Map<String, Attribute> groupAttributesWithNames, String groupSystemName, String systemName, String titleName, boolean total) {
        try {
            AF5ActivityTableData result = new AF5ActivityTableData(group, groupAttributesWithNames, groupSystemName, systemName, titleName, total);
            result.setEditable(!total);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Calculates new values on the server and applies them; the UI work happens in succeeded and
     * failed, which a Task runs on the FX application thread.
     */
    private void refreshData() {

        Task<Map<String, String>> task = new Task<Map<String, String>>() {

            @Override
            protected void succeeded() {
                super.succeeded();
                // The wait overlay shown after Loader.execute is taken down on both outcomes.
                objectPane.getVbWait().setLabelText("");
                objectPane.getVbWait().setShowLabel(false);
                objectPane.hideWait();
                Map<String, String> map = getValue();
                // An empty map, from a missing object or from inputs already reported by
                // showUnsetAttrs, leaves the rows untouched and shows no further dialog.
                if (map!=null && !map.isEmpty()) {

                    // If any key is an error marker, no values are applied and only the error
                    // texts are shown.
                    if (!mapHasErrors(map)) {
                        Map<String, Map<String, String>> codesAndValues = sortReceivedValues(map);
                        setNewValues(codesAndValues);

                        Platform.runLater(() -> Dialogs.showInfo("", rb.getString("calculate.finish")));
                    } else {
                        //Вывод сообщений об ошибке
                        Platform.runLater(() -> Dialogs.showInfo("", constructErrors(map)));
                    }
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
                Obj obj = objectPane.getObj();
                if (obj != null) {
                    //перед отправкой значений на сервер
                    //определим что Факт или План
                    updateTypeActivity();

                    // The inputs are checked again because the object may have changed since the
                    // click. A dialog is shown for missing inputs and an empty map is returned.
                    if (showUnsetAttrs(getArchiveId(), getTypeActivityId(), getMainIndicatorsId(), getNewPassportId(), getActivityYear())) {
                        return new LinkedHashMap<>();
                    }

                    return KaisaServer.calculateActivity(getArchiveId(), obj.getId(), getTypeActivityId(), getMainIndicatorsId(), getNewPassportId(), getActivityYear());
                }
                return new LinkedHashMap<>();
            }

            // Splits each key at underscores into a row code and a field name. For example,
            // "101_sheets" with "12" becomes {"101": {"SHEETS": "12"}}. Every key needs at least
            // one underscore, and anything after the second piece is ignored.
            private Map<String, Map<String, String>> sortReceivedValues(Map<String, String> serverValues) {
                Map<String, Map<String, String>> result = new LinkedHashMap<>();
                serverValues.forEach((key, value) -> {
                    String[] tempTypeDocAndAttribute = key.toUpperCase().split("_");
                    String activityType = tempTypeDocAndAttribute[0];
                    String activityAttr = tempTypeDocAndAttribute[1];
                    result.computeIfAbsent(activityType, k -> new LinkedHashMap<>()).put(activityAttr, value);
                });
                return result;
            }
        };
        // The wait overlay is shown after the task is handed to Loader.execute, and succeeded or
        // failed hides it again.
        Loader.execute(task);
        objectPane.getVbWait().setLabelText(rb.getString("calculate"));
        objectPane.getVbWait().setShowLabel(true);
        objectPane.showWait();
    }

    /**
     * Checks for an error marker ignoring case, so both "ERROR_X" and "error_x" count.
     */
    private boolean mapHasErrors(Map<String, String> map) {
        return map.keySet().stream().anyMatch(key -> key.toUpperCase().startsWith("ERROR"));
    }

    /**
     * Converts each key to a bundle key. For example, "ERROR_NO_DATA" is lowercased, loses
     * "error_", and has its underscores turned to dots, giving "error.no.data". Keys without a
     * bundle entry are dropped silently.
     */
    private String constructErrors(Map<String, String> errorMap) {
        StringBuilder error = new StringBuilder();
        for (Map.Entry<String, String> entry : errorMap.entrySet()) {
            String errorName = entry.getKey();
            if (StringUtils.isNotEmpty(errorName)) {
                String errorCodeInBundle = "error." + errorName.toLowerCase().replace("error_", "").replace("_", ".");
                if (rb.containsKey(errorCodeInBundle)) {
                    error.append(rb.getString(errorCodeInBundle)).append(";\n");
                }
            }
        }
        // Removes the separator after the last message so the dialog does not end with ";" and a
        // blank line.
        error = new StringBuilder(error.toString().replaceAll(";\n$", ""));

        return error.toString();
    }

    /**
     * Replaces the form's values with the server result. Both fields and every property of
     * editable, non-total rows are cleared first, so a code missing from the response leaves that
     * row empty rather than stale.
     */
    private void setNewValues(Map<String, Map<String, String>> codeTypesAndValues) {
        tfSheets101.setText(null);
        tfCadres103.setText(null);
        if (codeTypesAndValues.containsKey("101")) {
            tfSheets101.setText(codeTypesAndValues.get("101").get("SHEETS"));
        }
        if (codeTypesAndValues.containsKey("103")) {
            tfCadres103.setText(codeTypesAndValues.get("103").get("CADRES"));
        }
        getAllStream().filter(data -> data.isEditable() && !data.isTotal())
                .forEach(data -> {
                    data.getPropertyMapInteger().forEach((fieldName, integerProperty) -> {
                        data.setInteger(fieldName, null);
                    });
                    data.getPropertyMapString().forEach((fieldName, stringProperty) -> {
                        data.setString(fieldName, null);
                    });
                    String dataCodeName = data.getSystemName();
                    // Row system names such as "101" or "4011" are matched directly against the
                    // codes that sortReceivedValues produced.
                    if (codeTypesAndValues.get(dataCodeName) != null) {
                        Map<String, String> thisTypeValues = codeTypesAndValues.get(dataCodeName);
                        for (Map.Entry<String, String> entry : thisTypeValues.entrySet()) {
                            String fieldName = entry.getKey().toUpperCase();
                            String fieldValue = entry.getValue();
                            if (StringUtils.isEmpty(fieldValue)) {
                                fieldValue = null;
                            }
                            // Every returned value goes through Integer.valueOf, and blank strings
                            // become null. For example, "5" sets the field to 5 and "" clears it.
                            data.setInteger(fieldName, fieldValue == null ? null : Integer.valueOf(fieldValue));
                        }
                    }
                });
    }

    /**
     * Both listeners mark the object pane as changed only while it is in edit mode and no cancel
     * reload is running.
     */
    private void addListeners() {
        changeListener = (observable, oldValue, newValue) -> {
            // The row listener reacts only to a false-to-true change flag; the text listener
            // reacts to any change of text.
            if (newValue) {
                if (!cancel) {
                    if (objectPane.editProperty().get()) {
                        objectPane.setChangeProperty(true);
                    }
                }
            }
        };

        tfChangeListener = (observable, oldValue, newValue) -> {
            if (!Objects.equals(newValue, oldValue)) {
                if (!cancel) {
                    if (objectPane.editProperty().get()) {
                        objectPane.setChangeProperty(true);
                    }
                }
            }
        };

        // Each row is built before its change property is observed, and every table row gets the
        // same shared listener.
        getAllStream().forEach(data -> {
            data.build();
            data.changeProperty().addListener(new WeakChangeListener<>(changeListener));
        });

        tfCadres103.textProperty().addListener(new WeakChangeListener<>(tfChangeListener));
        tfSheets101.textProperty().addListener(new WeakChangeListener<>(tfChangeListener));

    }

    /**
     * Copies the form back into the object before it is saved. The plan/fact flags are refreshed
     * first, just as before a calculation.
     */
    @Override
    public void preSave() {
        //перед сохранением определим что Факт или План
        updateTypeActivity();

        Obj obj = objectPane.getObj();
        getAllStream().forEach(data -> updateObject(obj, data));

        // An empty field writes null, which clears the ungrouped CADRES and SHEETS attributes.
        updateObjectValueNonGroup(obj, StringUtils.isNotEmpty(tfCadres103.getText()) ? Integer.parseInt(tfCadres103.getText()) : null, cadresAttributeName);
        updateObjectValueNonGroup(obj, StringUtils.isNotEmpty(tfSheets101.getText()) ? Integer.parseInt(tfSheets101.getText()) : null, sheetsAttributeName);

    }

    //метод возвращает запись (GroupRecords) для сохранения значений
    //если ее нет - создает
    private GroupRecord getOrCreateGroupRecord(Obj obj, AF5ActivityTableData data) {
        // A row's record is the one whose CODESTR or CODSTR value equals the row code. A new
        // record gets a serial from ObjUtil and is registered under the row's group id.
        String groupName = data.getGroupSystemName();
        Attribute workTypeAttribute = groupWorkTypeAttributes.get(groupName);
        GroupRecord groupRecord = getDataRecord(data.getGroupId(), data.getSystemName());
        if (groupRecord == null) {
            groupRecord = new GroupRecord(obj, data.getGroupId(), ObjUtil.getSerial());
            obj.addGroupRecords(data.getGroupId(), 1, Collections.singletonList(groupRecord));
            if (workTypeAttribute != null) {
                //заполнение в сохраняемой записи поля "Вид работы" для данной записи
                if (workTypeAttribute.getAttributeType() == 8) {
                    // A type 8 work-type attribute receives a Dictionary made from the work-type
                    // lookup entry for the row code together with the code itself.
                    Dictionary value = new Dictionary(AF5Util.getNovosibActivityWorkTypes().get(data.getSystemName()), data.getSystemName());
                    groupRecord.setEditedValue(workTypeAttribute.getId(), value);
                }
                if (workTypeAttribute.getAttributeType() == 1) {
                    // A type 1 work-type attribute receives the bare row code, for example "101".
                    groupRecord.setEditedValue(workTypeAttribute.getId(), data.getSystemName());
                }
            }
        }
        return groupRecord;
    }

    /**
     * Writes every integer and string property of the row into its record, including null values,
     * so cells the user cleared are cleared in the record too.
     */
    private void updateObject(Obj obj, AF5ActivityTableData data) {
        GroupRecord groupRecord = getOrCreateGroupRecord(obj, data);
        data.getPropertyMapInteger().forEach((fieldName, integerProperty) -> {
            updateObjectValue(groupRecord, data.getInteger(fieldName), fieldName, data.getGroupId());
        });
        data.getPropertyMapString().forEach((fieldName, stringProperty) -> {
            updateObjectValue(groupRecord, data.getString(fieldName), fieldName, data.getGroupId());
        });

    }

    /**
     * The target may be an object or a group record. A null value clears the attribute; Integer
     * and Long values are stored as BigDecimal; Strings are stored unchanged; any other type is
     * ignored.
     */
    private void updateObjectValue(Obj obj, Object data, String systemName, Long groupId) {
        // With a group id, the attribute is resolved within that group, so the same system name in
        // different groups maps to different attributes.
        Attribute attribute = groupId != null ? objType.getAttributeBySystemNameAndGroup(systemName, groupId) : objType.getAttributeBySystemName(systemName);
        if (attribute != null) {
            if (data == null) {
                obj.setEditedValue(attribute.getId(), null);
            } else {
                if (data instanceof Integer) {
                    obj.setEditedValue(attribute.getId(), new BigDecimal((Integer) data));
                }
                if (data instanceof Long) {
                    obj.setEditedValue(attribute.getId(), new BigDecimal((Long) data));
                }
                if (data instanceof String) {
                    obj.setEditedValue(attribute.getId(), data);
                }
            }
        }
    }

    /**
     * Reloads every row and both fields from the object; it does not guard listeners with the
     * cancel flag.
     */
    @Override
    public void refresh() {
        setDatas();
    }

    /**
     * The flag is cleared only in a later runLater, after the Loader.sleep(500) call, so change
     * events fired during the reload and shortly after it are ignored.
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
     * Each row is matched to its group record by code. Its change flag is reset, and then every
     * property is loaded, becoming null when no record or attribute exists.
     */
    private void setDatas() {
        getAllStream().forEach(data -> {
            GroupRecord groupRecord = getDataRecord(data.getGroupId(), data.getSystemName());
            data.setChange(false);
            data.getPropertyMapString().forEach((fieldName, property) -> {
                // The type argument tells getDataValue how to read the value: 1 for text and 2 for
                // a number truncated to int.
                data.setString(fieldName, (String) getDataValue(groupRecord, fieldName.toUpperCase(), data.getGroupId(), 1));
            });
            data.getPropertyMapInteger().forEach((fieldName, property) -> {
                data.setInteger(fieldName, (Integer) getDataValue(groupRecord, fieldName.toUpperCase(), data.getGroupId(), 2));
            });
        });
        Obj obj = objectPane.getObj();

        cadresAttributeName = "CADRES";
        Attribute attribute = objType.getAttributeBySystemName(cadresAttributeName);
        // These ungrouped attributes are read as BigDecimal. A missing attribute or value shows as
        // an empty field.
        BigDecimal value = attribute != null ? (BigDecimal) obj.getEditedValue(attribute.getId()) : null;
        tfCadres103.setText(value != null ? value.toString() : "");

        sheetsAttributeName = "SHEETS";
        attribute = objType.getAttributeBySystemName(sheetsAttributeName);
        value = attribute != null ? (BigDecimal) obj.getEditedValue(attribute.getId()) : null;
        tfSheets101.setText(value != null ? value.toString() : "");
    }


    /**
     * Rows come in storage, formation, create, info services, material order. A table that was
     * never built adds nothing because itemsStream handles null.
     */
    private Stream<AF5ActivityTableData> getAllStream() {
        return Stream.concat(Stream.concat(Stream.concat(Stream.concat(itemsStream(tvStorageDoc), itemsStream(tvFormation)), itemsStream(tvCreateBd)), itemsStream(tvInfoServices)), itemsStream(tvMaterialBd));
    }

    private Stream<AF5ActivityTableData> itemsStream(TableView<AF5ActivityTableData> tableView) {
        return tableView != null ? tableView.getItems().stream() : Stream.empty();
    }

    /**
     * Scans the object's records for the group and returns the first whose code equals codeName,
     * ignoring case. It returns null when there is no object, no records, no code attribute or no
     * match.
     */
    private GroupRecord getDataRecord(Long groupId, String codeName) {
        Obj obj = objectPane.getObj();
        if (obj != null) {
            HashMap<Long, GroupRecord> groupRecords = obj.getGroupRecords(groupId);
            if (groupRecords != null) {
                Attribute codeStrAttribute = getCodeStrAttribute(groupId);
                if (codeStrAttribute != null) {
                    for (GroupRecord groupRecord : groupRecords.values()) {
                        Object currentValue = groupRecord.getEditedValue(codeStrAttribute.getId());
                        if (currentValue != null) {
                            // A type 9 code attribute holds a Dictionary, so its name is compared;
                            // any other type is compared by its String.valueOf text.
                            String code = codeStrAttribute.getAttributeType() == 9 ? ((Dictionary) currentValue).getName() : String.valueOf(currentValue);
                            if (StringUtils.isNotEmpty(code) && code.equalsIgnoreCase(codeName)) {
                                return groupRecord;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a String when type 1 is asked for or when the stored value is already a String.
     * Otherwise the stored BigDecimal is cut to an int, so 12.7 gives 12.
     */
    private Object getDataValue(GroupRecord groupRecord, String systemName, Long groupId, int attributeType) {
        if (groupRecord == null) {
            return null;
        }
        Attribute attribute = objType.getAttributeBySystemNameAndGroup(systemName, groupId);
        if (attribute != null) {
            if (attributeType == 1 || groupRecord.getEditedValue(attribute.getId()) instanceof String) {
                return (String) groupRecord.getEditedValue(attribute.getId());
            } else {
                BigDecimal value = (BigDecimal) groupRecord.getEditedValue(attribute.getId());
                if (value != null) {
                    return value.intValue();
                }
            }
        }
        return null;
    }


    private Dictionary getDictionaryDataValue(GroupRecord groupRecord, String systemName, Long groupId) {
        if (groupRecord == null) {
            return null;
        }
        Attribute attribute = objType.getAttributeBySystemNameAndGroup(systemName, groupId);
        if (attribute != null) {
            Dictionary value = (Dictionary) groupRecord.getEditedValue(attribute.getId());
            if (value != null) {
                return value;
            }
        }
        return null;
    }


    private String getStringDataValue(GroupRecord groupRecord, String systemName, Long groupId) {
        if (groupRecord == null) {
            return null;
        }
        Attribute attribute = objType.getAttributeBySystemNameAndGroup(systemName, groupId);
        if (attribute != null) {
            String value = (String) groupRecord.getEditedValue(attribute.getId());
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Looks up the group's TYPEWORK attribute once and caches it. If the lookup yields null, it is
     * simply retried on the next call.
     */
    private Attribute getCreateBdWorkTypeAttribute() {
        if (createBdWorkTypeAttribute == null) {
            createBdWorkTypeAttribute = objType.getAttributeBySystemNameAndGroup("TYPEWORK", createBdGroup.getId());
        }
        return createBdWorkTypeAttribute;
    }

    private Attribute getFormationWorkTypeAttribute() {
        if (formationWorkTypeAttribute == null) {
            formationWorkTypeAttribute = objType.getAttributeBySystemNameAndGroup("TYPEWORK", formationGroup.getId());
        }
        return formationWorkTypeAttribute;
    }

    private Attribute getStorageDocWorkTypeAttribute() {
        if (storageDocWorkTypeAttribute == null) {
            storageDocWorkTypeAttribute = objType.getAttributeBySystemNameAndGroup("TYPEWORK", storageDocGroup.getId());
        }
        return storageDocWorkTypeAttribute;
    }

    private Attribute getMaterialBdWorkTypeAttribute() {
        if (materialBdWorkTypeAttribute == null) {
            materialBdWorkTypeAttribute = objType.getAttributeBySystemNameAndGroup("TYPEWORK", materialBdGroup.getId());
        }
        return materialBdWorkTypeAttribute;
    }

    private Attribute getInfoServicesWorkTypeAttribute() {
        if (infoServicesWorkTypeAttribute == null) {
            infoServicesWorkTypeAttribute = objType.getAttributeBySystemNameAndGroup("TYPEWORK", infoServicesGroup.getId());
        }
        return infoServicesWorkTypeAttribute;
    }

    /**
     * Has three outcomes. It returns null when the attribute is present in the edited values with
     * a null value, and the Dictionary id when the value is a Dictionary. It returns -1 when the
     * attribute is absent or holds no Dictionary, which the callers treat as missing.
     */
    private Long getDictionaryId(String systemName) {
        Long result = null;
        Attribute attribute = objType.getAttributeBySystemName(systemName);
        if (attribute != null) {
            if (objectPane.getObj().getEditedValues().containsKey(attribute.getId())) {
                if (objectPane.getObj().getEditedValues().get(attribute.getId()) == null) {
                    return null;
                }
            }
            Object value = objectPane.getObj().getEditedValue(attribute.getId());
            if (value != null && value instanceof Dictionary) {
                result = ((Dictionary) value).getId();
                return result;
            }

        }
        return -1L;
    }

    private Long getArchiveId() {
        return getDictionaryId("ARCHIVE");
    }

    /**
     * Returns null when the year attribute is absent, explicitly null or unset. Otherwise it
     * parses the value's text, so a BigDecimal of 7 becomes 7L and a fractional value fails to
     * parse.
     */
    private Long getActivityYear() {
        Long result = null;
        Attribute yearAttribute = objType.getAttributeBySystemName("PKAZYEAR");
        if (yearAttribute != null) {
            if (objectPane.getObj().getEditedValues().containsKey(yearAttribute.getId())) {
                if (objectPane.getObj().getEditedValues().get(yearAttribute.getId()) == null) {
                    return null;
                }
            }
            Object yearValue = objectPane.getObj().getEditedValue(yearAttribute.getId());
            if (yearValue != null) {
                result = Long.valueOf(String.valueOf(yearValue));
                return result;
            }

        }
        return null;
    }

    private Long getMainIndicatorsId() {
        return getDictionaryId("OSNPOKAZ");
    }

    private Long getNewPassportId() {
        return getDictionaryId("PASSPORT");
    }

    private Long getTypeActivityId() {
        return getDictionaryId("TYPEACTIVITY");
    }

    /**
     * Returns the trimmed name of the TYPEACTIVITY Dictionary, or null when the attribute is
     * missing, unset or not a Dictionary.
     */
    private String getTypeActivity() {
        Attribute typeActivityAttribute = objType.getAttributeBySystemName("TYPEACTIVITY");
        String planFactValue = null;
        if (typeActivityAttribute != null) {
            if (objectPane.getObj().getEditedValues().containsKey(typeActivityAttribute.getId())) {
                if (objectPane.getObj().getEditedValues().get(typeActivityAttribute.getId()) == null) {
                    planFactValue = null;
                }
            }
            Object typeActivityValue = objectPane.getObj().getEditedValue(typeActivityAttribute.getId());
            if (typeActivityValue != null) {
                if (typeActivityValue instanceof Dictionary) {
                    planFactValue = ((Dictionary) typeActivityValue).getName().trim();
                }
            }
        }
        return planFactValue;
    }

    /**
     * Compares the activity name, ignoring case, with the configured fact and plan names, which
     * fall back to the literal defaults in the calls. Plan is checked last, so it wins if both
     * names match; an unknown or missing value leaves both flags false.
     */
    private void updateTypeActivity() {
        isPlan = false;
        isFact = false;
        String planFactValue = getTypeActivity();
        if (planFactValue != null) {
            if (SettingsUtil.getApplicationProperty("ActivityFactName", "факт").equalsIgnoreCase(planFactValue)) {
                isPlan = false;
                isFact = true;
            }
            if (SettingsUtil.getApplicationProperty("ActivityPlanName", "план").equalsIgnoreCase(planFactValue)) {
                isPlan = true;
                isFact = false;
            }
        }
    }

    private Attribute getCodeStrAttribute(Attribute targetAttribute, Group group) {
        if (targetAttribute == null) {
            targetAttribute = objType.getAttributeBySystemNameAndGroup("CODESTR", group.getId());
            if (targetAttribute == null) {
                targetAttribute = objType.getAttributeBySystemNameAndGroup("CODSTR", group.getId());
            }
        }
        return targetAttribute;
    }

    private Attribute getCodeStrAttribute(Group group) {
        Attribute result = objType.getAttributeBySystemNameAndGroup("CODESTR", group.getId());
        if (result == null) {
            result = objType.getAttributeBySystemNameAndGroup("CODSTR", group.getId());
        }
        return result;
    }

    /**
     * Only groups registered in idsAndGroups have a code attribute here. CODESTR is preferred and
     * CODSTR is the fallback.
     */
    private Attribute getCodeStrAttribute(Long groupId) {
        if (idsAndGroups.containsKey(groupId)) {
            Attribute result = objType.getAttributeBySystemNameAndGroup("CODESTR", groupId);
            if (result == null) {
                result = objType.getAttributeBySystemNameAndGroup("CODSTR", groupId);
            }
            return result;
        }
        return null;
    }

    private Attribute getCreateBdCodeStrAttribute() {
        return getCodeStrAttribute(createBdCodeStrAttribute, createBdGroup);
    }

    private Attribute getFormationCodeStrAttribute() {
        return getCodeStrAttribute(formationCodeStrAttribute, formationGroup);
    }

    private Attribute getInfoServicesCodeStrAttribute() {
        return getCodeStrAttribute(infoServicesCodeStrAttribute, infoServicesGroup);
    }

    private Attribute getMaterialBdCodeStrAttribute() {
        return getCodeStrAttribute(materialBdCodeStrAttribute, materialBdGroup);
    }

    private Attribute getStorageDocCodeStrAttribute() {
        return getCodeStrAttribute(storageDocCodeStrAttribute, storageDocGroup);
    }

    /**
     * Looks the attribute up without a group and writes the number as BigDecimal, or null to clear
     * it.
     */
    private void updateObjectValueNonGroup(Obj obj, Integer data, String systemName) {
        Attribute attribute = objType.getAttributeBySystemName(systemName);
        if (attribute != null) {
            obj.setEditedValue(attribute.getId(), data != null ? new BigDecimal(data) : null);
        }
    }

    /**
     * Lets the owner suppress change marking directly. Only cancelEdit's delayed reset or another
     * call here clears the flag again.
     */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

}
