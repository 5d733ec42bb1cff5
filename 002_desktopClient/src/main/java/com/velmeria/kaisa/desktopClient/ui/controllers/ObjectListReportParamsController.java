/*
 * Runs a JavaFX dialog that sets up an object-list report. The user picks attributes for a content
 * table and a grouping table, or chooses y, x and group attributes for a chart, and a preview
 * table (tvContent) shows one column per content attribute, nested under a header column for each
 * attribute group. init must run first. It loads the object type from the server, wires the
 * listeners and the three chart containers, then loadReportParams builds the meta-table columns
 * and restores saved settings and rows. Adding or removing content rows, or changing a container's
 * attribute, calls addColumn and removeColumn to keep the preview in step. doOK, doSave and
 * doCancel all serialize the state through saveReportParams into the shared reportParams map,
 * using strings and XML fragments, and Loader also stores that map for the object type.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.converter.AttributeStringConverter;
import com.velmeria.kaisa.desktopClient.converter.ComboItemStringConverter;
import com.velmeria.kaisa.desktopClient.converter.OperationStringConverter;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.AnalyticOperation;
import com.velmeria.kaisa.desktopClient.model.ComboItem;
import com.velmeria.kaisa.desktopClient.model.DefaultReportData;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.GraphicAttributeContainer;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.table.cell.ComboBoxCell;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.FileChooserUtil;
import com.velmeria.kaisa.desktopClient.util.FileWorker;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Group;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.SortParam;
import com.velmeria.kaisa.util.AttributeUtil;
import com.velmeria.kaisa.util.StringUtils;
import com.velmeria.kaisa.util.XMLWorker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A controller instance holds the state of one dialog. setStage must be called before doOK or
 * doCancel, because both close the stored stage.
 */
public class ObjectListReportParamsController {

    public static Logger log = LogManager.getLogger(ObjectListReportParamsController.class);

    @FXML
    public BorderPane bpRoot;
    @FXML
    public TableView<DefaultReportData> tvContentMeta;
    @FXML
    public TableView<DefaultReportData> tvGroupMeta;
    @FXML
    public ToolBar tbContentMeta;
    @FXML
    public Button btnAddContentMeta;
    @FXML
    public Button btnDeleteContentMeta;
    @FXML
    public ToolBar tbGroupMeta;
    @FXML
    public Button btnAddGroupMeta;
    @FXML
    public Button btnDeleteGroupMeta;
    /**
     * Enabled only while tvContentMeta has rows: it starts disabled in init and the content-list
     * listener updates it after every change.
     */
    @FXML
    public CheckBox cbAdvanceResult;
    /**
     * Disabled while chart mode is on. saveReportParams then writes allResult as false even if the
     * box is still checked.
     */
    @FXML
    public CheckBox cbAllResult;
    @FXML
    public CheckBox cbEnablePaging;
    /**
     * Chart mode switch. It shows the graphic type, time and container controls, hides the table
     * split pane, and makes loadSaveParams and saveReportParams use the three containers instead
     * of the meta tables.
     */
    @FXML
    public CheckBox cbGraphic;
    @FXML
    public Label lblGraphicType;
    @FXML
    public ComboBox<String> cbGraphicType;
    @FXML
    public Label lblGraphicTime;
    @FXML
    public ComboBox<String> cbGraphicTime;
    @FXML
    public HBox hbGraphicType;
    @FXML
    public HBox hbGraphicTime;
    @FXML
    public VBox vbGraphicData;
    @FXML
    public TitledPane tpContentMeta;
    @FXML
    public TitledPane tpGroupMeta;
    @FXML
    public TitledPane tpContent;
    @FXML
    public SplitPane spTableData;
    @FXML
    public CheckBox cbSearchCondition;
    @FXML
    public CheckBox cbCurrentDateAndTime;
    @FXML
    public Label lblFooter;
    @FXML
    public TextField tfFooter;
    @FXML
    public Button btnTitleEdit;
    @FXML
    public Button btnFooterEdit;
    @FXML
    public Label lblLayout;
    @FXML
    public RadioButton rbPortrait;
    @FXML
    public RadioButton rbLandscape;
    @FXML
    public Label lblType;
    @FXML
    public RadioButton rbCommon;
    @FXML
    public RadioButton rbStatistic;
    @FXML
    public Label lblTitle;
    @FXML
    public TextField tfTitle;
    @FXML
    public Label lblContent;
    /**
     * Preview table. Top-level columns carry a DefaultReportData in userData, or a Group for a
     * header column whose children carry the DefaultReportData of grouped attributes.
     */
    @FXML
    public TableView tvContent;
    @FXML
    public Button btnOK;
    @FXML
    public Button btnSave;
    @FXML
    public Button btnCancel;
    /**
     * Card view. When selected it shows hbCardView and the all-attributes and non-empty options,
     * and hides the chart and result options.
     */
    @FXML
    public RadioButton rbCardView;
    @FXML
    public HBox hbCardView;
    @FXML
    public CheckBox cbAllAttributes;
    @FXML
    public CheckBox cbShowNotEmpty;

    /**
     * Localized text read from the resource bundle key "numberField". It is passed to the chart
     * containers and the attribute converter, and setText reads it again.
     */
    private String numberField;

    private String resourceBundleName;
    private Stage stage;
    /**
     * True only after doOK passes validation. doCancel sets it to false, and callers read it
     * through getResult.
     */
    private boolean result;

    /**
     * init replaces this with the caller's map, so the values saveReportParams writes reach the
     * caller directly.
     */
    private HashMap<String, Object> reportParams = new HashMap<>();

    /**
     * The table columns below are created in loadReportParams, and only when an object type was
     * loaded. setText sets their headers afterwards.
     */
    private TableColumn<DefaultReportData, Attribute> clmAttribute;
    private TableColumn<DefaultReportData, String> clmTitle;
    private TableColumn<DefaultReportData, Boolean> clmAbsolute;
    private TableColumn<DefaultReportData, AnalyticOperation> clmOperation;
    private TableColumn<DefaultReportData, Attribute> clmGroupAttribute;
    private TableColumn<DefaultReportData, String> clmGroupTitle;
    private TableColumn<DefaultReportData, Boolean> clmGroupCheck;
    private TableColumn<DefaultReportData, ComboItem> clmSort;

    /**
     * Object type whose attributes fill every choice list. init loads it from the "objTypeID"
     * parameter.
     */
    ObjType objType;

    /**
     * Statistic operations read from /operation.xml. createDatas inserts or removes a "no" entry
     * at index 0, so the default taken from get(0) depends on the report type.
     */
    private ObservableList<AnalyticOperation> operations;
    /**
     * Holds exactly two items, ASC at index 0 and DESC at index 1. Several places use index 0 as
     * the ascending default.
     */
    private ObservableList<ComboItem> sorts;

    /**
     * Attribute choices for the content table's combo cells. createDatas rebuilds the list in
     * place, so the cells pick up the new choices.
     */
    private ObservableList<Attribute> metaAttributes;
    private ObservableList<Attribute> groupMetaAttributes;
    /**
     * Choice lists for the y, x and group chart containers. The y listener rebuilds the x and
     * group lists whenever the y attribute changes.
     */
    private ObservableList<Attribute> yContainerAttributes;
    private ObservableList<Attribute> xContainerAttributes;
    private ObservableList<Attribute> groupContainerAttributes;

    private GraphicAttributeContainer xContainer;
    private GraphicAttributeContainer yContainer;
    private GraphicAttributeContainer groupContainer;

    /**
     * Listeners are kept in fields because the weak wrappers registered with the controls hold
     * only weak references; without these strong references they could be garbage collected and
     * stop firing.
     */
    private ListChangeListener<DefaultReportData> defaultReportDataListChangeListener;
    private ChangeListener<Attribute> attributeChangeListener;
    /**
     * Per-row listeners are registered directly on each row's attribute property; these fields
     * only ever hold the most recently created one.
     */
    private ChangeListener<Attribute> contentAttributeChangeListener;
    private ChangeListener<Attribute> xAttributeChangeListener;
    private ChangeListener<Attribute> yAttributeChangeListener;
    private ChangeListener<Attribute> grAttributeChangeListener;
    private EventHandler<ActionEvent> btnEditTitleHandler;
    private EventHandler<ActionEvent> btnEditFooterHandler;

    /**
     * Maps localized label to code: types to "1".."3", times to Day..Year. LinkedHashMap keeps the
     * insertion order for the combo items and for the reverse lookups in loadReportParams.
     */
    private Map<String, String> types = new LinkedHashMap<>();
    private Map<String, String> times = new LinkedHashMap<>();

    /**
     * Assigned in loadReportParams. The comparator below calls it, so attribute lists can be
     * sorted only after that point.
     */
    private StringConverter<Attribute> attributeStringConverter;
    private Comparator<Attribute> comparator;

    /**
     * Sets up the whole dialog from the caller's parameter map. If savedParams is null, the
     * parameters stored earlier for this object type are loaded through Loader. If the object type
     * cannot be fetched, an error dialog is shown and the method returns before any column,
     * container or text is set up.
     */
    public void init(HashMap<String, Object> reportParams, String resourceBundleName, HashMap<String, Object> savedParams) {
        this.resourceBundleName = resourceBundleName;
        this.reportParams = reportParams;

        // Sorts case-insensitively by the text the converter displays. The converter is looked up
        // at call time, so this lambda can be created before loadReportParams assigns it.
        comparator = (attr1, attr2) -> attributeStringConverter.toString(attr1).compareToIgnoreCase(attributeStringConverter.toString(attr2));

        btnEditTitleHandler = (event) -> {
            showHTMLEditor(tfTitle);
        };
        // The weak wrapper refers to the handler field, which keeps the handler alive for as long
        // as the controller lives.
        btnTitleEdit.setOnAction(new WeakEventHandler<>(btnEditTitleHandler));

        btnEditFooterHandler = (event) -> {
            showHTMLEditor(tfFooter);
        };
        btnFooterEdit.setOnAction(new WeakEventHandler<>(btnEditFooterHandler));

        // операции статистики
        operations = loadOperations();

        // операции сортировки
        sorts = loadSorts();

        // атрибуты
        metaAttributes = FXCollections.observableArrayList();
        groupMetaAttributes = FXCollections.observableArrayList();
        xContainerAttributes = FXCollections.observableArrayList();
        yContainerAttributes = FXCollections.observableArrayList();
        groupContainerAttributes = FXCollections.observableArrayList();

        // рисование столбцов
        defaultReportDataListChangeListener = (c) -> {
            while (c.next()) {
                if (c.getAddedSize() > 0) {
                    c.getAddedSubList().forEach(meta -> {
                        addColumn(meta);
                    });
                }

                if (c.getRemovedSize() > 0) {
                    c.getRemoved().forEach(meta -> {
                        removeColumn(meta, meta.getAttribute().getGroup());
                    });
                }
            }
            
            // Runs after all sub-changes are processed, so one batch, such as the clear in
            // createDatas, updates the checkbox only once.
            cbAdvanceResult.setDisable(tvContentMeta.getItems().isEmpty());
        };

        final ListChangeListener<DefaultReportData> listChangeListener = new WeakListChangeListener<>(defaultReportDataListChangeListener);

        // Cell selection lets a single combo or text cell be edited without selecting the whole
        // row.
        tvContentMeta.getSelectionModel().setCellSelectionEnabled(true);
        tvGroupMeta.getSelectionModel().setCellSelectionEnabled(true);

        tvContentMeta.getItems().addListener(listChangeListener);

        // Delete buttons stay disabled while nothing is selected, so removeAll never receives an
        // empty selection from a click.
        btnDeleteContentMeta.disableProperty().bind(tvContentMeta.getSelectionModel().selectedItemProperty().isNull());
        btnDeleteGroupMeta.disableProperty().bind(tvGroupMeta.getSelectionModel().selectedItemProperty().isNull());
        
        cbAdvanceResult.setDisable(true); 

        String strObjTypeID = (String) reportParams.get("objTypeID");
        // A missing or empty id leaves objType null. loadReportParams then skips all setup, and
        // the Loader fallback below needs objType to be set.
        Long objTypeID = (strObjTypeID != null && !strObjTypeID.isEmpty()) ? Long.valueOf(strObjTypeID) : null;

        if (objTypeID != null) {
            try {
                objType = KaisaServer.getObjType(objTypeID, null);

            } catch (Exception e) {
                log.error("Error", e);
                Dialogs.showError(33, e);
                return;
            }
        }

        if (savedParams == null) {
            savedParams = Loader.getReportParams(objType.getId());
        }

        ResourceBundle rb = MessageUtil.getResourceBundle(resourceBundleName);

        numberField = rb.getString("numberField");
        types.clear();
        times.clear();
        // Runs for i = 1, 2, 3, mapping the labels under keys graphic.type.1 to graphic.type.3 to
        // the codes "1", "2" and "3". For example, the label for graphic.type.2 maps to "2".
        for (int i = 1; i < 4; i++) {
            types.put(rb.getString("graphic.type." + i), i + "");
        }

        times.put(rb.getString("graphic.time.Day"), "Day");
        times.put(rb.getString("graphic.time.Week"), "Week");
        times.put(rb.getString("graphic.time.Month"), "Month");
        times.put(rb.getString("graphic.time.Quarter"), "Quarter");
        times.put(rb.getString("graphic.time.Year"), "Year");

        cbGraphicType.setItems(FXCollections.observableArrayList(types.keySet()));
        cbGraphicTime.setItems(FXCollections.observableArrayList(times.keySet()));

        // Only the y container gets operation choices; the x and group containers get empty lists.
        yContainer = new GraphicAttributeContainer(objType, yContainerAttributes, operations, numberField);

        // Choosing y clears the x and group selections, then rebuilds their choices. Ungrouped
        // attributes are always kept; if y has a negative (synthetic) id, every attribute is kept;
        // if y belongs to a group, that group's attributes are added. Example: y from group 5
        // gives ungrouped attributes plus group 5's attributes; an ungrouped y with id 12 gives
        // only ungrouped ones.
        yAttributeChangeListener = (observable, oldValue, newValue) -> {
            xContainer.getAttributeComboBox().getSelectionModel().clearSelection();
            groupContainer.getAttributeComboBox().getSelectionModel().clearSelection();

            if (newValue != null) {
                List<Attribute> attributes = new ArrayList<>();
                objType.getObjectBlocks().forEach(block -> attributes.addAll(block.getAttributes().stream().filter(attr -> attr.getGroup() == null || newValue.getId() < 0 || (newValue.getGroup() != null && newValue.getGroup().getId().equals(attr.getGroup().getId()))).collect(Collectors.toList())));
                attributes.sort(comparator);

                xContainerAttributes.clear();
                xContainerAttributes.addAll(attributes);
                xContainer.setAttributes(xContainerAttributes);

                groupContainerAttributes.clear();
                groupContainerAttributes.addAll(attributes);
                groupContainer.setAttributes(groupContainerAttributes);
            }

            // Runs after the lists are rebuilt, so the y preview column is added or moved into the
            // right group.
            graphicAttributeChange(yContainer, oldValue, newValue);
        };

        yContainer.getData().attributeProperty().addListener(new WeakChangeListener<>(yAttributeChangeListener));

        // The operation picker for y is shown and takes layout space only in statistic mode.
        yContainer.getOperationHBox().visibleProperty().bind(rbStatistic.selectedProperty());
        yContainer.getOperationHBox().managedProperty().bind(rbStatistic.selectedProperty());

        xContainer = new GraphicAttributeContainer(objType, xContainerAttributes, new ArrayList<>(), numberField);

        xAttributeChangeListener = (observable, oldValue, newValue) -> {
            groupContainer.getAttributeComboBox().getSelectionModel().clearSelection();
            graphicAttributeChange(xContainer, oldValue, newValue);
        };

        xContainer.getData().attributeProperty().addListener(new WeakChangeListener<>(xAttributeChangeListener));
        // The x combo stays disabled until a y attribute is chosen, and the group combo below
        // until both y and x are chosen, matching the order the y listener relies on when it
        // clears them.
        xContainer.getAttributeComboBox().disableProperty()
                .bind(yContainer.getAttributeComboBox().getSelectionModel().selectedItemProperty().isNull());

        groupContainer = new GraphicAttributeContainer(objType, groupContainerAttributes, new ArrayList<>(), numberField);

        grAttributeChangeListener = (observable, oldValue, newValue) -> {
            graphicAttributeChange(groupContainer, oldValue, newValue);
        };

        groupContainer.getData().attributeProperty().addListener(new WeakChangeListener<>(grAttributeChangeListener));

        groupContainer.getAttributeComboBox().disableProperty()
                .bind(yContainer.getAttributeComboBox().getSelectionModel().selectedItemProperty().isNull()
                        .or(xContainer.getAttributeComboBox().getSelectionModel().selectedItemProperty().isNull()));

        // Compares against the localized label text, so the group container is hidden exactly when
        // the graphic type with code "2" is selected.
        groupContainer.visibleProperty()
                .bind(cbGraphicType.getSelectionModel().selectedItemProperty().isNotEqualTo(rb.getString("graphic.type.2")));
        groupContainer.managedProperty()
                .bind(cbGraphicType.getSelectionModel().selectedItemProperty().isNotEqualTo(rb.getString("graphic.type.2")));

        vbGraphicData.getChildren().addAll(yContainer, xContainer, groupContainer);

        // Preselecting the first entries means the fallbacks "1" and "Day" in saveReportParams are
        // used only if a selection is cleared later.
        cbGraphicType.getSelectionModel().selectFirst();
        cbGraphicTime.getSelectionModel().selectFirst();

        // Chart controls follow the chart checkbox, and the table split pane follows its negation.
        ComponentUtil.bindManaged(cbGraphic.selectedProperty(), hbGraphicType, hbGraphicTime, vbGraphicData);
        ComponentUtil.bindManaged(cbGraphic.selectedProperty().not(), spTableData);

        cbAllResult.disableProperty().bind(cbGraphic.selectedProperty());

        ComponentUtil.bindManaged(rbCardView.selectedProperty(), hbCardView, cbAllAttributes, cbShowNotEmpty);
        ComponentUtil.bindManaged(rbCardView.selectedProperty().not(), cbGraphic, cbAdvanceResult, cbAllResult);

        // loadReportParams must run before setText, because setText labels the columns that
        // loadReportParams creates.
        loadReportParams(savedParams);
        setText();

        // Equal min and max fix the dialog height at 95% of the primary screen's visible height.
        bpRoot.setMinHeight(Screen.getPrimary().getVisualBounds().getHeight() * 0.95);
        bpRoot.setMaxHeight(Screen.getPrimary().getVisualBounds().getHeight() * 0.95);
    }

    /**
     * Keeps one chart container's preview column in step with its attribute. Clearing removes the
     * column, found through the old attribute's group. A first choice adds the column. A change to
     * another group, or into or out of a group, removes the column and adds it again. A change
     * within the same group, or between two ungrouped attributes, needs nothing, because the
     * column holds the same data object.
     */
    private void graphicAttributeChange(GraphicAttributeContainer container, Attribute oldValue, Attribute newValue) {
        if (oldValue != null && newValue == null) {
            removeColumn(container.getData(), oldValue.getGroup());
        } else if (oldValue == null && newValue != null) {
            addColumn(container.getData());
        } else if (oldValue != null && ((oldValue.getGroup() != null && newValue.getGroup() == null)
                || (oldValue.getGroup() == null && newValue.getGroup() != null)
                || (oldValue.getGroup() != null && !oldValue.getGroup().getId().equals(newValue.getGroup().getId())))) {
            // The earlier clauses catch a null group on either side, so the last clause
            // dereferences the new attribute's group only when both groups are set. Example:
            // moving from group 3 to group 4 removes the child under header 3 and adds it under
            // header 4.
            removeColumn(container.getData(), oldValue.getGroup());
            addColumn(container.getData());
        }
    }

    /**
     * Handles only a row whose attribute changes between two non-null values in different groups.
     * Adding and removing rows is handled by the content-list listener.
     */
    private void attributeChange(DefaultReportData data, Attribute oldValue, Attribute newValue) {
        if (oldValue != null && newValue != null && ((oldValue.getGroup() != null && newValue.getGroup() == null)
                || (oldValue.getGroup() == null && newValue.getGroup() != null)
                || (oldValue.getGroup() != null && !oldValue.getGroup().getId().equals(newValue.getGroup().getId())))) {
            removeColumn(data, oldValue.getGroup());
            addColumn(data);
        }
    }

    /**
     * Builds the meta-table columns, applies the saved flags, then calls doChangeType, which
     * rebuilds the choice lists and clears both meta tables. loadSaveParams must come after that
     * clear, or the restored rows would be wiped. Nothing happens when no object type was loaded.
     */
    private void loadReportParams(HashMap<String, Object> params) {
        if (objType != null) {
            attributeStringConverter = new AttributeStringConverter(objType, numberField);

            clmAttribute = new TableColumn<>();
            clmAttribute.setCellValueFactory(new PropertyValueFactory<>("attribute"));
            // Each cell shares the metaAttributes list, so the in-place rebuild in createDatas
            // changes the choices in existing cells too.
            clmAttribute.setCellFactory(column -> {
                return new ComboBoxCell<>(attributeStringConverter, metaAttributes);
            });
            clmAttribute.setEditable(true);
            clmAttribute.setSortable(false);
            clmAttribute.setPrefWidth(200);

            clmTitle = new TableColumn<>();
            clmTitle.setCellValueFactory(new PropertyValueFactory<>("title"));
            clmTitle.setCellFactory(TextFieldTableCell.forTableColumn());
            clmTitle.setEditable(true);
            clmTitle.setSortable(false);
            clmTitle.setPrefWidth(200);

            clmAbsolute = new TableColumn<>();
            clmAbsolute.setCellValueFactory(new PropertyValueFactory<>("absolute"));
            clmAbsolute.setCellFactory(CheckBoxTableCell.forTableColumn(clmAbsolute));
            clmAbsolute.setSortable(false);

            // The converter maps operations to their display names. The same operations list backs
            // both the converter and the combo cells.
            StringConverter<AnalyticOperation> sc = new OperationStringConverter(operations);
            clmOperation = new TableColumn<>();
            clmOperation.setCellValueFactory(new PropertyValueFactory<>("operation"));
            clmOperation.setCellFactory(column -> {
                return new ComboBoxCell<>(sc, operations);
            });
            clmOperation.setSortable(false);
            clmOperation.setPrefWidth(200);

            // Operation comes before Absolute in the content table. The group table gets only
            // attribute, title and sort.
            tvContentMeta.getColumns().addAll(clmAttribute, clmTitle, clmOperation, clmAbsolute);
            tvContentMeta.setEditable(true);

            clmGroupAttribute = new TableColumn<>();
            clmGroupAttribute.setCellValueFactory(new PropertyValueFactory<>("attribute"));
            clmGroupAttribute.setCellFactory(column -> {
                return new ComboBoxCell<>(attributeStringConverter, groupMetaAttributes);
            });
            clmGroupAttribute.setEditable(true);
            clmGroupAttribute.setSortable(false);
            clmGroupAttribute.setPrefWidth(200);

            clmGroupTitle = new TableColumn<>();
            clmGroupTitle.setCellValueFactory(new PropertyValueFactory<>("title"));
            clmGroupTitle.setCellFactory(TextFieldTableCell.forTableColumn());
            clmGroupTitle.setEditable(true);
            clmGroupTitle.setSortable(false);
            clmGroupTitle.setPrefWidth(200);

            clmGroupCheck = new TableColumn<>();
            clmGroupCheck.setCellValueFactory(new PropertyValueFactory<>("check"));
            clmGroupCheck.setCellFactory(CheckBoxTableCell.forTableColumn(clmGroupCheck));
            clmGroupCheck.setSortable(false);

            // Sort cells show the localized ASC and DESC names while the row keeps the ComboItem.
            StringConverter<ComboItem> comboItemConverter = new ComboItemStringConverter(sorts);

            clmSort = new TableColumn();
            clmSort.setCellValueFactory(new PropertyValueFactory<>("sort"));
            clmSort.setCellFactory(column -> {
                return new ComboBoxCell<>(comboItemConverter, sorts);
            });
            clmSort.setSortable(false);
            clmSort.setPrefWidth(200);

            tvGroupMeta.getColumns().addAll(clmGroupAttribute, clmGroupTitle, clmSort);
            tvGroupMeta.setEditable(true);

            // Paging defaults to on; a saved value overrides it only when it is non-empty.
            cbEnablePaging.setSelected(true);

            // сохранённые параметры
            if (params != null) {
                // A missing "portrait" value makes parseBoolean return false, so the dialog falls
                // back to landscape.
                rbPortrait.setSelected(Boolean.parseBoolean((String) params.get("portrait")));
                rbLandscape.setSelected(!Boolean.parseBoolean((String) params.get("portrait")));

                // An empty or missing verticalView leaves the radio buttons as the FXML set them.
                // true selects card view; false selects statistic or common from the "statistic"
                // value.
                if (StringUtils.isNotEmpty((String) params.get("verticalView"))) {
                    if (Boolean.parseBoolean((String) params.get("verticalView"))) {
                        rbCardView.setSelected(true);
                    } else {
                        rbStatistic.setSelected(Boolean.parseBoolean((String) params.get("statistic")));
                        rbCommon.setSelected(!Boolean.parseBoolean((String) params.get("statistic")));
                    }
                }

                // Set even when null, so a saved parameter set without a title clears the field.
                tfTitle.setText((String) params.get("titleText"));
                if (StringUtils.isNotEmpty((String) params.get("footerText"))) {
                    tfFooter.setText((String) params.get("footerText"));
                }

                cbAdvanceResult.setSelected(Boolean.parseBoolean((String) params.get("advanceResult")));
                cbAllResult.setSelected(Boolean.parseBoolean((String) params.get("allResult")));

                if (StringUtils.isNotEmpty((String) params.get("searchCondition"))) {
                    cbSearchCondition.setSelected(Boolean.parseBoolean((String) params.get("searchCondition")));
                }
                if (StringUtils.isNotEmpty((String) params.get("currentDateAndTime"))) {
                    cbCurrentDateAndTime.setSelected(Boolean.parseBoolean((String) params.get("currentDateAndTime")));
                }

                if (StringUtils.isNotEmpty((String) params.get("enablePaging"))) {
                    cbEnablePaging.setSelected(Boolean.parseBoolean((String) params.get("enablePaging")));
                }

                if (StringUtils.isNotEmpty((String) params.get("showNotEmpty"))) {
                    cbShowNotEmpty.setSelected(Boolean.parseBoolean((String) params.get("showNotEmpty")));
                }

                if (StringUtils.isNotEmpty((String) params.get("allAttributes"))) {
                    cbAllAttributes.setSelected(Boolean.parseBoolean((String) params.get("allAttributes")));
                }

                // A missing "graphic" value means chart mode is off.
                cbGraphic.setSelected(params.get("graphic") != null
                        ? Boolean.parseBoolean((String) params.get("graphic")) : false);

                // Reverse lookup from saved code to localized label, ignoring case. An unknown
                // code keeps the first entry that init selected.
                if (params.get("graphicType") != null) {
                    types.entrySet().stream().filter(entry -> entry.getValue().equalsIgnoreCase((String) params.get("graphicType")))
                            .forEach(entry -> {
                                cbGraphicType.getSelectionModel().select(entry.getKey());
                            });
                }

                if (params.get("graphicTime") != null) {
                    times.entrySet().stream().filter(entry -> entry.getValue().equalsIgnoreCase((String) params.get("graphicTime")))
                            .forEach(entry -> {
                                cbGraphicTime.getSelectionModel().select(entry.getKey());
                            });
                }

            }
            // Runs whether or not saved parameters exist, so the choice lists and the layout width
            // are always initialized.
            doChangeType();
            doChangeLayout();

            if (params != null) {
                loadSaveParams(params);
            }
        }
    }

    /**
     * Rebuilds rows or chart selections from the "attributes" XML that createAttribute produced.
     * In chart mode the first attribute element goes to y, the second to x and every later one to
     * the group container. Otherwise each element becomes a new row, defaulting to ascending sort,
     * and goes to the group table if its group flag is true, else to the content table. Preview
     * column widths and the saved sort order are restored afterwards.
     */
    private void loadSaveParams(HashMap<String, Object> params) {
        String attributes = (String) params.get("attributes");
        Document doc = XMLWorker.getDocumentFromString(attributes);

        NodeList nodeList = doc.getElementsByTagName("attribute");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element node = (Element) nodeList.item(i);

            GraphicAttributeContainer container = null;
            DefaultReportData data;

            // The y listener clears the x and group selections whenever it fires, so y must be
            // restored first, and the saved order y, x, group provides that.
            if (cbGraphic.isSelected()) {
                if (i == 0) {
                    container = yContainer;
                } else if (i == 1) {
                    container = xContainer;
                } else {
                    container = groupContainer;
                }

                data = container.getData();
            } else {
                data = new DefaultReportData();
                data.setSort(sorts.get(0)); //ASC
            }

            NodeList elems = node.getChildNodes();
            for (int j = 0; j < elems.getLength(); j++) {
                // Child nodes are cast to Element, so this expects no text between the tags, which
                // is how createAttribute writes them.
                Element elem = (Element) elems.item(j);

                if (elem.getNodeName().equalsIgnoreCase("id")) {
                    Long id = Long.parseLong(elem.getTextContent());
                    if (container != null) {
                        // In chart mode the attribute is selected through the combo box, not set
                        // on the data object.
                        container.getAttributeComboBox().getSelectionModel().select(getAttributeById(id));
                    } else {
                        data.setAttribute(getAttributeById(id));
                    }
                } else if (elem.getNodeName().equalsIgnoreCase("title")) {
                    data.setTitle(elem.getTextContent());
                } else if (elem.getNodeName().equalsIgnoreCase("absolute")) {
                    if (container != null) {
                        container.getCbAbsolute().setSelected(Boolean.parseBoolean(elem.getTextContent()));
                    } else {
                        data.setAbsolute(Boolean.parseBoolean(elem.getTextContent()));
                    }
                } else if (elem.getNodeName().equalsIgnoreCase("operation")
                        && elem.getTextContent() != null && !elem.getTextContent().isEmpty()) {
                    AnalyticOperation operation = getOperation(elem.getTextContent());
                    if (operation != null) {
                        if (container != null) {
                            container.getOperationComboBox().getSelectionModel().select(operation);
                        } else {
                            data.setOperation(operation);
                        }
                    }
                } else if (elem.getNodeName().equalsIgnoreCase("sort")
                        && elem.getTextContent() != null && !elem.getTextContent().isEmpty()) {
                    // Unknown sort codes are ignored and the row keeps the ascending default set
                    // above.
                    ComboItem item = getSort(elem.getTextContent());
                    if (item != null && data != null) {
                        data.setSort(item);
                    }
                } else if (elem.getNodeName().equalsIgnoreCase("width")) {
                    if (StringUtils.isNotEmpty(elem.getTextContent())) {
                        // Reverses the division in createAttribute: a saved width of 100.0 becomes
                        // 150.0. addColumn uses it once as the column's minimum width.
                        data.setWidth(Double.parseDouble(elem.getTextContent()) * 1.5d);
                    }
                } else if (elem.getNodeName().equalsIgnoreCase("group")) {
                    data.setGroup((elem.getTextContent().equalsIgnoreCase("true")));
                }
            }

            if (!cbGraphic.isSelected() && data != null) {
                if (data.isGroup()) {
                    tvGroupMeta.getItems().add(data);
                } else {
                    // Adding to the content table triggers the list listener, which creates the
                    // preview column right away.
                    tvContentMeta.getItems().add(data);
                    // Each restored content row gets its own listener so that a later attribute
                    // change moves its column between groups.
                    attributeChangeListener = (observable, oldValue, newValue) -> {
                        attributeChange(data, oldValue, newValue);
                    };

                    data.attributeProperty().addListener(attributeChangeListener);
                }
            }
        }

        // Flattens the preview into leaf columns in display order, replacing each group header by
        // its children, so the list lines up with the non-zero saved widths.
        List<TableColumn> list = new ArrayList<>();
        for (Object o : tvContent.getColumns()) {
            TableColumn tc = (TableColumn) o;
            if (!tc.getColumns().isEmpty()) {
                for (Object c : tc.getColumns()) {
                    TableColumn ch = (TableColumn) c;
                    list.add(ch);
                }
            } else {
                list.add(tc);
            }
        }

        // Reads the width from each element's last child, where createAttribute writes it. Zero
        // widths are skipped without advancing j, so group rows, saved with width 0, use up no
        // column. Example: widths 0, 100, 80 set leaf 0 to 100 and leaf 1 to 80.
        for (int i = 0, j = 0; i < nodeList.getLength(); i++) {
            Element node = (Element) nodeList.item(i);
            Double width = Double.parseDouble(node.getLastChild().getTextContent());

            if (width != 0 && j < list.size()) {
                list.get(j).setPrefWidth(width);
                j++;
            }
        }

        // addColumn used the saved width as a minimum; resetting minimums to 0 lets the user
        // narrow the columns again.
        list.forEach(column -> column.setMinWidth(0d));

        // Each TSORTATTRIBUTE element's first child is the attribute id and its last child the
        // sort mode; the language element between them is not read. Matching columns are appended
        // to the sort order in saved order. Any mode other than "asc" means descending.
        String sortAttributes = (String) params.get("sortAttributes");
        if (sortAttributes != null) {
            doc = XMLWorker.getDocumentFromString(sortAttributes);
            nodeList = doc.getElementsByTagName("TSORTATTRIBUTE");

            for (int i = 0; i < nodeList.getLength(); i++) {
                Element node = (Element) nodeList.item(i);
                Long id = Long.parseLong(node.getFirstChild().getTextContent());
                String sort = node.getLastChild().getTextContent();

                for (TableColumn tc : list) {
                    DefaultReportData attr = (DefaultReportData) tc.getUserData();
                    if (attr.getAttribute().getId().equals(id)) {
                        tvContent.getSortOrder().add(tc);
                        tc.setSortType((sort.equalsIgnoreCase("asc")) ? TableColumn.SortType.ASCENDING : TableColumn.SortType.DESCENDING);
                        tc.setSortable(true);
                    }
                }
            }
        }
    }

    /**
     * Builds the operation list from the classpath file /operation.xml. Each operation element's
     * text becomes the value, and its display name comes from the key "operation." plus the
     * lower-cased value. Example: "SUM" looks up "operation.sum".
     */
    private ObservableList<AnalyticOperation> loadOperations() {
        ResourceBundle resourceBundle = MessageUtil.getResourceBundle(resourceBundleName);

        ObservableList<AnalyticOperation> list = FXCollections.observableList(new ArrayList<>());
        Document doc = XMLWorker.getDocumentFromString(FileWorker.fileToString(getClass().getResourceAsStream("/operation.xml")));

        NodeList nodeList = doc.getElementsByTagName("operation");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element elem = (Element) nodeList.item(i);

            if (elem.getTextContent() != null) {
                AnalyticOperation analyticOperation = new AnalyticOperation();
                analyticOperation.setValue(elem.getTextContent());
                analyticOperation.setName(resourceBundle.getString("operation." + elem.getTextContent().toLowerCase()));

                list.add(analyticOperation);
            }
        }
        return list;
    }

    /**
     * Case-insensitive match on the stored value. Returns null when nothing matches, and
     * loadSaveParams then keeps the row's operation unchanged.
     */
    private AnalyticOperation getOperation(String systemName) {
        for (AnalyticOperation operation : operations) {
            if (operation != null && operation.getValue() != null && operation.getValue().equalsIgnoreCase(systemName)) {
                return operation;
            }
        }

        return null;
    }

    /**
     * Order matters: index 0 must be ASC, because new rows and addAllAttribute take get(0) as the
     * ascending default.
     */
    private ObservableList<ComboItem> loadSorts() {
        ResourceBundle resourceBundle = MessageUtil.getResourceBundle(resourceBundleName);

        ObservableList<ComboItem> list = FXCollections.observableList(new ArrayList<>());
        list.add(new ComboItem(resourceBundle.getString("sort.asc"), "ASC"));
        list.add(new ComboItem(resourceBundle.getString("sort.desc"), "DESC"));

        return list;
    }

    /**
     * Case-insensitive lookup of "ASC" or "DESC". Returns null for any other text.
     */
    private ComboItem getSort(String systemName) {
        for (ComboItem sort : sorts) {
            if (sort != null && sort.getValue() != null && sort.getValue().equalsIgnoreCase(systemName)) {
                return sort;
            }
        }

        return null;
    }

    /**
     * Ids -1 to -6 stand for synthetic attributes from AttributeUtil that are not part of the
     * object type. Any other id is looked up in the object type. The Long is unboxed for each
     * comparison.
     */
    private Attribute getAttributeById(Long id) {
        if (id == -1L) {
            return AttributeUtil.getIdAttribute();
        } else if (id == -2L) {
            return AttributeUtil.getCountAttribute();
        } else if (id == -3L) {
            return AttributeUtil.getNumberAttribute();
        } else if (id == -4L) {
            return AttributeUtil.getEmptyFieldAttribute();
        } else if (id == -5L) {
            return AttributeUtil.getWeightOfAttachedFilesAttribute();
        } else if (id == -6L) {
            return AttributeUtil.getWeightOfObjects();
        }

        return objType.getObjectAttributeById(id);
    }

    /**
     * Serializes the dialog into reportParams and stores it through Loader. Attributes are written
     * in one of three ways: every attribute for card view with all attributes checked; up to three
     * container attributes in chart mode; otherwise group rows followed by the preview columns in
     * their current on-screen order with their current widths. The preview sort order follows, and
     * then the flags as strings.
     */
    private void saveReportParams() {
        StringBuilder sb = new StringBuilder();
        sb.append("<attributes>");

        if (rbCardView.isSelected() && cbAllAttributes.isSelected()) {
            // Uses whatever operation is at index 0, which is "no" outside statistic mode, and
            // ascending sort.
            String allAttribute = addAllAttribute(objType, operations.get(0), sorts.get(0));
            sb.append(allAttribute);
        } else if (cbGraphic.isSelected()) {
            if (yContainer.getData().getAttribute() != null) {
                // Chart entries use a fixed width of 100.0 in the y, x, group order that
                // loadSaveParams depends on. Only y is written with group false.
                sb.append(createAttribute(yContainer.getData(), 100.0d, false));
            }

            if (xContainer.getData().getAttribute() != null) {
                sb.append(createAttribute(xContainer.getData(), 100.0d, true));
            }

            if (groupContainer.getData().getAttribute() != null) {
                sb.append(createAttribute(groupContainer.getData(), 100.0d, true));
            }

        } else {
            // Group rows go first with width 0, so loadSaveParams skips them when it matches
            // widths to preview columns.
            for (DefaultReportData data : tvGroupMeta.getItems()) {
                sb.append(createAttribute(data, 0.0d, true));
            }

            for (Object object : tvContent.getColumns()) {
                TableColumn tc = (TableColumn) object;

                if (tc.getUserData() instanceof DefaultReportData) {
                    DefaultReportData data = (DefaultReportData) tc.getUserData();
                    // The group flag is true only if the same data object is also in the group
                    // table.
                    sb.append(createAttribute(data, tc.getWidth(), tvGroupMeta.getItems().contains(data)));
                } else if (tc.getUserData() instanceof Group) {
                    for (Object attrObject : tc.getColumns()) {
                        TableColumn tcAttr = (TableColumn) attrObject;
                        DefaultReportData data = (DefaultReportData) tcAttr.getUserData();
                        sb.append(createAttribute(data, tcAttr.getWidth(), tvGroupMeta.getItems().contains(data)));
                    }
                }
            }
        }

        sb.append("</attributes>");

        List<SortParam> sortParams = new ArrayList<>();
        Map<String, SortParam> groupSortParam = new HashMap<>();

        for (Object object : tvContent.getSortOrder()) {
            TableColumn tc = (TableColumn) object;

            // A sorted group header adds one entry for each of its children, using each child's
            // own sort direction.
            if (tc.getUserData() instanceof Group) {
                for (Object attrObj : tc.getColumns()) {
                    TableColumn attrTc = (TableColumn) attrObj;
                    sortParams.add(new SortParam(((DefaultReportData) attrTc.getUserData()).getAttribute().getId(),
                            KaisaData.language.getId(), (attrTc.getSortType().equals(TableColumn.SortType.ASCENDING) ? "ASC" : "DESC")));
                }
            }

            // Child columns are keyed by their parent header's text, and only the first sorted
            // child under each header is kept. Later siblings are skipped.
            if (tc.getParentColumn() != null) {
                if (groupSortParam.containsKey(tc.getParentColumn().getText())) {
                    continue;
                }
                groupSortParam.put(tc.getParentColumn().getText(),
                        new SortParam(((DefaultReportData) tc.getUserData()).getAttribute().getId(),
                                KaisaData.language.getId(),
                                (tc.getSortType().equals(TableColumn.SortType.ASCENDING) ? "ASC" : "DESC")));
            } else {
                // Columns without a parent are added to the ordinary list in sort order.
                sortParams.add(new SortParam(((DefaultReportData) tc.getUserData()).getAttribute().getId(),
                        KaisaData.language.getId(),
                        (tc.getSortType().equals(TableColumn.SortType.ASCENDING) ? "ASC" : "DESC")));
            }
        }

        // Writes IDATTRIBUTE first and VSORTMODE last in each TSORTATTRIBUTE, the order
        // loadSaveParams expects when it reads the first and last child.
        if (!sortParams.isEmpty()) {
            log.debug("Создание объекта XML-версии tSortAttributesList из параметров сортировки...");
            StringBuilder sbXML = new StringBuilder();

            sbXML.append("<TSORTATTRIBUTESLIST>");
            for (SortParam sortParam : sortParams) {
                log.debug("Параметры сортировки: " + sortParam.getAttributeID() + " язык: "
                        + sortParam.getLanguageID() + " порядок: " + sortParam.getSortMode());
                sbXML.append("<TSORTATTRIBUTE>");
                sbXML.append("<IDATTRIBUTE>");
                sbXML.append(sortParam.getAttributeID().toString());
                sbXML.append("</IDATTRIBUTE>");
                sbXML.append("<IDLANGUAGE>");
                sbXML.append((sortParam.getLanguageID() != null) ? sortParam.getLanguageID().toString() : KaisaData.language.getId().toString());
                sbXML.append("</IDLANGUAGE>");
                sbXML.append("<VSORTMODE>");
                sbXML.append((sortParam.getSortMode() != null) ? sortParam.getSortMode() : "ASC");
                sbXML.append("</VSORTMODE>");
                sbXML.append("</TSORTATTRIBUTE>");
            }
            sbXML.append("</TSORTATTRIBUTESLIST>");

            reportParams.put("sortAttributes", sbXML.toString());
            log.debug("Создание XML-версии объекта TSearchRequestList завершено.");
        } else {
            // Stores null explicitly so a sort order from an earlier save does not remain in the
            // map.
            reportParams.put("sortAttributes", null);
            log.debug("Поисковые параметры пусты, объект TSearchRequestList = null.");
        }

        // Flags are stored as "true" or "false" strings so that loadReportParams can read them
        // back with parseBoolean.
        reportParams.put("attributes", sb.toString());
        reportParams.put("languageID", KaisaData.language.getId().toString());
        reportParams.put("portrait", String.valueOf(rbPortrait.isSelected()));
        // Card view always stores statistic as false, even if the statistic radio button is still
        // selected.
        reportParams.put("statistic", String.valueOf(!rbCardView.isSelected() && rbStatistic.isSelected()));
        reportParams.put("verticalView", String.valueOf(rbCardView.isSelected()));
        reportParams.put("searchCondition", String.valueOf(cbSearchCondition.isSelected()));
        reportParams.put("currentDateAndTime", String.valueOf(cbCurrentDateAndTime.isSelected()));
        reportParams.put("showNotEmpty", String.valueOf(cbShowNotEmpty.isSelected()));
        reportParams.put("allAttributes", String.valueOf(cbAllAttributes.isSelected()));
        reportParams.put("titleText", tfTitle.getText());
        reportParams.put("footerText", tfFooter.getText());
        // A disabled checkbox is stored as false even when it is checked, so hidden options never
        // take effect.
        reportParams.put("advanceResult", String.valueOf(!cbAdvanceResult.isDisable() && cbAdvanceResult.isSelected()));
        reportParams.put("allResult", String.valueOf(!cbAllResult.isDisable() && cbAllResult.isSelected()));
        reportParams.put("enablePaging", String.valueOf(cbEnablePaging.isSelected()));
        reportParams.put("graphic", String.valueOf(cbGraphic.isSelected()));
        // Maps the localized label back to its code, falling back to "1" and "Day" when nothing is
        // selected.
        reportParams.put("graphicType", (cbGraphicType.getSelectionModel().getSelectedItem() != null)
                ? types.get(cbGraphicType.getSelectionModel().getSelectedItem()) : "1");
        reportParams.put("graphicTime", (cbGraphicTime.getSelectionModel().getSelectedItem() != null)
                ? times.get(cbGraphicTime.getSelectionModel().getSelectedItem()) : "Day");
        // Unlike the other entries, this stores the map of header text to SortParam itself, not a
        // string.
        reportParams.put("groupSort", groupSortParam);

        // Stored under the object type id; init reads it back from there when no saved parameters
        // are passed in.
        Loader.saveReportParams(objType.getId(), reportParams);
    }

    /**
     * Produces one attribute element for every attribute of every block, each with width 100,
     * group false, and the given operation and sort. Example: blocks with 3 and 2 attributes give
     * 5 elements, joined without a separator.
     */
    public static String addAllAttribute(ObjType objType, AnalyticOperation operation, ComboItem sort) {
        final String collect = objType.getObjectBlocks()
                .stream()
                .map(Block::getAttributes)
                .flatMap(Collection::stream)
                .map(attribute -> new DefaultReportData(attribute, operation, sort))
                .map(reportData -> createAttribute(reportData, 100.0d, false))
                .collect(Collectors.joining());
        return collect;
    }

    /**
     * Writes one attribute element in the form loadSaveParams parses. Width must stay the last
     * child, because width restoration reads it through getLastChild. A missing operation is
     * written as "sum" and a missing sort as "ASC". The width is divided by 1.5, so a 150-pixel
     * column is stored as 100.0.
     */
    private static String createAttribute(DefaultReportData data, Double width, boolean group) {
        StringBuilder sb = new StringBuilder();

        sb.append("<attribute>");
        sb.append("<id>");
        sb.append(data.getAttribute().getId().toString());
        sb.append("</id>");
        sb.append("<title>");
        // Only the title is user-entered text, so only it needs escaping before it goes into the
        // XML.
        sb.append(escapeXml(data.getTitle()));
        sb.append("</title>");
        sb.append("<operation>");
        sb.append((data.getOperation() != null && data.getOperation().getValue() != null)
                ? data.getOperation().getValue() : "sum");
        sb.append("</operation>");
        sb.append("<sort>");
        if (data.getSort() != null) {
            sb.append(data.getSort().getValue());
        } else {
            sb.append("ASC");
        }
        sb.append("</sort>");
        sb.append("<group>");
        sb.append(group);
        sb.append("</group>");
        sb.append("<absolute>");
        sb.append(data.getAbsolute());
        sb.append("</absolute>");
        sb.append("<width>");
        sb.append((width / 1.5d));
        sb.append("</width>");
        sb.append("</attribute>");

        return sb.toString();
    }

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped again. Example: "a<b&c" becomes "a&lt;b&amp;c". A null title becomes the text
     * "null".
     */
    private static String escapeXml(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Opens the HTML editor window for the given field, and the editor controller works on that
     * field. showAndWait blocks until the window closes. A window load failure is logged and shown
     * as an error dialog.
     */
    private void showHTMLEditor(TextField textField) {
        WindowData window;

        try {
            window = new WindowBuilder("/fxml/htmleditor.fxml", MessageUtil.getMessage("editableWebViewMessages", "title")).build();
            HTMLEditorController htmlEditorController = (HTMLEditorController) window.getController();
            htmlEditorController.setShowInheritan(false);
            htmlEditorController.setHideAlign(true);
            htmlEditorController.init(textField);

            window.showAndWait();

        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Applies localized texts to every control, column and container, so it needs the columns from
     * loadReportParams and the containers from init to exist. It also reads numberField from the
     * same bundle again.
     */
    public void setText() {
        ResourceBundle resourceBundle = MessageUtil.getResourceBundle(resourceBundleName);

        lblLayout.setText(resourceBundle.getString("lblLayout"));
        rbPortrait.setText(resourceBundle.getString("rbPortrait"));
        rbLandscape.setText(resourceBundle.getString("rbLandscape"));
        lblType.setText(resourceBundle.getString("lblType"));
        rbCommon.setText(resourceBundle.getString("rbCommon"));
        rbStatistic.setText(resourceBundle.getString("rbStatistic"));
        rbCardView.setText(resourceBundle.getString("rbCardView"));
        cbSearchCondition.setText(resourceBundle.getString("cbSearchCondition"));
        cbCurrentDateAndTime.setText(resourceBundle.getString("cbCurrentDateAndTime"));
        lblTitle.setText(resourceBundle.getString("lblTitle"));
        lblFooter.setText(resourceBundle.getString("lblFooter"));
        clmAttribute.setText(resourceBundle.getString("clmAttribute"));
        clmTitle.setText(resourceBundle.getString("clmTitle"));
        clmAbsolute.setText(resourceBundle.getString("clmCheck"));
        clmOperation.setText(resourceBundle.getString("clmOperation"));
        clmAbsolute.setText(resourceBundle.getString("clmAbsolute"));
        clmGroupAttribute.setText(resourceBundle.getString("clmAttribute"));
        clmGroupTitle.setText(resourceBundle.getString("clmTitle"));
        clmGroupCheck.setText(resourceBundle.getString("clmCheck"));
        clmSort.setText(resourceBundle.getString("clmSort"));
        tpContentMeta.setText(resourceBundle.getString("lblContentMeta"));
        tpGroupMeta.setText(resourceBundle.getString("lblGroupMeta"));
        tpContent.setText(resourceBundle.getString("lblContent"));
        btnAddContentMeta.setTooltip(ButtonUtil.getTooltip(resourceBundle.getString("btnAddContentMeta")));
        btnDeleteContentMeta.setTooltip(ButtonUtil.getTooltip(resourceBundle.getString("btnDeleteContentMeta")));
        btnAddGroupMeta.setTooltip(ButtonUtil.getTooltip(resourceBundle.getString("btnAddGroupMeta")));
        btnDeleteGroupMeta.setTooltip(ButtonUtil.getTooltip(resourceBundle.getString("btnDeleteGroupMeta")));
        cbEnablePaging.setText(resourceBundle.getString("cbEnablePaging"));
        cbAdvanceResult.setText(resourceBundle.getString("cbAdvanceResult"));
        cbAllResult.setText(resourceBundle.getString("cbAllResult"));
        cbGraphic.setText(resourceBundle.getString("cbGraphic"));
        lblGraphicType.setText(resourceBundle.getString("lblGraphicType"));
        lblGraphicTime.setText(resourceBundle.getString("lblGraphicTime"));
        btnOK.setText(resourceBundle.getString("btnOK"));
        btnSave.setText(resourceBundle.getString("btnSave"));
        btnCancel.setText(resourceBundle.getString("btnCancel"));

        numberField = resourceBundle.getString("numberField");
        xContainer.setText(resourceBundle.getString("xContainer"));
        yContainer.setText(resourceBundle.getString("yContainer"));
        groupContainer.setText(resourceBundle.getString("groupContainer"));

        cbShowNotEmpty.setText(resourceBundle.getString("cbShowNotEmpty"));
        cbAllAttributes.setText(resourceBundle.getString("cbAllAttributes"));
    }

    /**
     * Validates before saving. Chart mode needs both a y and an x attribute. In statistic mode the
     * grouping rows may come from at most one attribute group, and if they do, every content row
     * must be in that group or be ungrouped with id -2 or lower. Example: grouping from group 7
     * and an ungrouped content attribute with id 15 gives a warning; the count attribute, id -2,
     * passes.
     */
    public void doOK() {
        if (cbGraphic.isSelected() && (yContainer.getData().getAttribute() == null || xContainer.getData().getAttribute() == null)) {
            Dialogs.showWarning("Ошибка параметров отчета", "Заполните данные по оси абсцисс и ординат!");
            return;
        }

        if (rbStatistic.isSelected()) {
            // Ungrouped grouping rows are filtered out, so they never count as a second group.
            Set<Long> group = tvGroupMeta.getItems().stream().map(DefaultReportData::getAttribute)
                    .map(Attribute::getGroup).filter(Objects::nonNull).map(Group::getId).collect(Collectors.toSet());
            if (group.size() > 1) {
                Dialogs.showWarning("Ошибка параметров отчета", "В группировке содержимого не должно быть атрибутов разных групп!");
                return;
            }
            if (group.size() == 1 && tvContentMeta.getItems().stream().anyMatch(data -> (data.getAttribute().getGroup() == null && data.getAttribute().getId() > -2)
                    || (data.getAttribute().getGroup() != null && !group.contains(data.getAttribute().getGroup().getId())))) {
                Dialogs.showWarning("Ошибка параметров отчета", "Если в группировке присутствует групповой атрибут, то в содержимом все атрибуты должны быть из этой группы!");
                return;
            }
        }

        // Saves before closing, so the caller can read the map as soon as showAndWait returns.
        saveReportParams();
        result = true;
        stage.close();
    }

    /**
     * Saves into reportParams, then lets the user write the whole map to a .dat file. A temporary
     * stage owns the chooser and is closed afterwards. If the file does not exist it is created
     * first, and a warning is shown when creation fails. Write errors are logged and shown as an
     * error dialog.
     */
    public void doSave() {
        saveReportParams();

        try {
            Stage stage = new Stage();
            // FileChooserUtil is configured through static calls, so title, filter and initial
            // name must be set before showSaveDialog.
            FileChooserUtil.setTitle("Укажите файл для сохранения");
            FileChooserUtil.addExtensionFilter("Data files", "*.dat");
            FileChooserUtil.setInitialFileName(".dat");

            File file = FileChooserUtil.showSaveDialog(stage);
            if (file != null) {
                if (!file.exists()) {
                    if (!file.createNewFile()) {
                        Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"),
                                MessageUtil.getMessage("errorMessages", "createFileError"));
                    }
                }

                FileService.writeObjectToFile(reportParams, file);
            }
            stage.close();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(8, e);
        }
    }

    /**
     * Cancel also saves and stores the parameters through Loader; only the result flag differs
     * from doOK.
     */
    public void doCancel() {
        saveReportParams();
        result = false;
        stage.close();
    }

    /**
     * Portrait uses the smaller of the two preview widths. The preferred width follows the minimum
     * so the table opens at that size.
     */
    public void doChangeLayout() {
        // изменение ширины таблицы
        tvContent.setMinWidth(rbPortrait.isSelected() ? 862.5d : 1263d);
        tvContent.setPrefWidth(tvContent.getMinWidth());

        // центрирование формы
        if (stage != null) {
            stage.sizeToScene();
            stage.centerOnScreen();
        }
    }

    /**
     * Resets the options that do not apply to the selected report type, then either turns chart
     * mode off or rebuilds the choice lists for common or statistic mode.
     */
    public void doChangeType() { // наборы значений контейнеров
        if (rbCardView.isSelected()) {
            cbAdvanceResult.setSelected(false);
            cbAllResult.setSelected(false);
        } else {
            cbShowNotEmpty.setSelected(false);
            cbAllAttributes.setSelected(false);
        }

        if (rbCardView.isSelected() && cbGraphic.isSelected()) {
            // Card view does not allow a chart, so fire toggles the checkbox off as a click would;
            // createDatas is not called in this branch.
            cbGraphic.fire();
        } else {
            createDatas(rbStatistic.isSelected());
        }
    }

    /**
     * Rebuilds every choice list for the report type, where isNumber means statistic mode. Outside
     * statistic mode a "no" operation is kept at index 0, so new rows default to it; in statistic
     * mode it is removed and the first operation from the file becomes the default. Both meta
     * tables and the y selection are cleared, which removes their preview columns through the
     * listeners.
     */
    private void createDatas(boolean isNumber) {
        AnalyticOperation operation = operations.get(0);

        if (isNumber) {
            // Only index 0 is checked, which works because "no" is only ever inserted at index 0.
            if (operation.getValue().equalsIgnoreCase("no")) {
                operations.remove(operation);
            }
        } else {
            if (operation.getValue().equalsIgnoreCase("no")) {

            } else {
                AnalyticOperation operNo = new AnalyticOperation();
                operNo.setName(MessageUtil.getResourceBundle(resourceBundleName).getString("operation.no"));
                operNo.setValue("no");

                operations.add(0, operNo);
            }
        }

        metaAttributes.clear();
        groupMetaAttributes.clear();
        yContainerAttributes.clear();
        xContainerAttributes.clear();
        groupContainerAttributes.clear();

        // Clearing the content table fires its list listener, which removes every row's preview
        // column.
        tvContentMeta.getItems().clear();
        tvGroupMeta.getItems().clear();

        // Clearing y also clears x and group through the y listener, so every chart selection
        // starts empty.
        yContainer.getAttributeComboBox().getSelectionModel().clearSelection();

        for (Block block : objType.getObjectBlocks()) {
            groupMetaAttributes.addAll(block.getAttributes());
            metaAttributes.addAll(block.getAttributes()); // все атрибуты
        }

        groupMetaAttributes.add(AttributeUtil.getWeightOfAttachedFilesAttribute());
        groupMetaAttributes.add(AttributeUtil.getWeightOfObjects());

        metaAttributes.add(AttributeUtil.getWeightOfAttachedFilesAttribute());
        metaAttributes.add(AttributeUtil.getWeightOfObjects());

        metaAttributes.sort(comparator);
        groupMetaAttributes.sort(comparator);

        // Statistic mode puts the count attribute at the top of the content choices and of the y
        // choices, and adds the number attribute at the end of the grouping choices.
        if (isNumber) {
            metaAttributes.add(0, AttributeUtil.getCountAttribute());
            groupMetaAttributes.add(AttributeUtil.getNumberAttribute());

            objType.getObjectBlocks().forEach(block -> yContainerAttributes.addAll(block.getAttributes()));
            yContainerAttributes.sort(comparator);
            yContainerAttributes.add(0, AttributeUtil.getCountAttribute());
        } else {
            // Common mode appends the id and number attributes to the content choices, and y
            // offers only attributes whose type is 2.
            metaAttributes.addAll(new Attribute[]{AttributeUtil.getIdAttribute(), AttributeUtil.getNumberAttribute()});

            objType.getObjectBlocks()
                    .forEach(block -> yContainerAttributes.addAll(block.getAttributes().stream().filter(attr -> attr.getAttributeType() == 2).collect(Collectors.toList())));
            yContainerAttributes.sort(comparator);
        }

        // The empty-field attribute is offered only outside chart mode.
        if (!cbGraphic.isSelected()) {
            metaAttributes.add(AttributeUtil.getEmptyFieldAttribute());
        }

        // Gives the grouping attribute column the same width as the content attribute column.
        clmGroupAttribute.setPrefWidth(clmAttribute.getWidth());

        // The x and group lists are empty at this point; the y listener fills them once a y
        // attribute is chosen.
        xContainer.setAttributes(xContainerAttributes);
        yContainer.setAttributes(yContainerAttributes);
        groupContainer.setAttributes(groupContainerAttributes);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public boolean getResult() {
        return result;
    }

    /**
     * Adds the preview column for one row. A grouped attribute gets a child under its group's
     * header column, which is created and appended if absent, and the header's preferred width is
     * set to the sum of its children. An ungrouped attribute gets a top-level column at the end.
     * The column title is bound to the row title, and userData holds the row so removeColumn and
     * saveReportParams can find it.
     */
    private void addColumn(DefaultReportData attr) {
        if (attr.getAttribute().getGroup() != null) {
            TableColumn clmGroup = null;

            for (Object object : tvContent.getColumns()) {
                TableColumn tc = (TableColumn) object;

                if (!(tc.getUserData() instanceof Group)) {
                    continue;
                }

                Group gr = (Group) tc.getUserData();
                if (gr.getId().equals(attr.getAttribute().getGroup().getId())) {
                    clmGroup = tc;
                    break;
                }
            }

            if (clmGroup == null) {
                clmGroup = new TableColumn(attr.getAttribute().getGroup().toString());
                clmGroup.setUserData(attr.getAttribute().getGroup());
                tvContent.getColumns().add(clmGroup);
            }

            TableColumn<Object, Object> col = new TableColumn<>(attr.toString());
            col.setSortable(true);
            col.textProperty().bind(attr.titleProperty().asString());
            col.setUserData(attr);
            // A width restored by loadSaveParams is applied once as the minimum width, then reset
            // on the row so a later re-add, such as after a group change, does not reuse it.
            if (attr.getWidth() != 0d) {
                col.setMinWidth(attr.getWidth());
                attr.setWidth(0d);
            }

            clmGroup.getColumns().add(col);

            // Example: children 120 and 80 wide give the header a preferred width of 200.
            double width = 0;
            for (Object object : clmGroup.getColumns()) {
                TableColumn tc = (TableColumn) object;
                width += tc.getWidth();
            }
            clmGroup.setPrefWidth(width);
        } else {
            TableColumn<Object, Object> col = new TableColumn<>(attr.toString());
            col.textProperty().bind(attr.titleProperty().asString());
            col.setUserData(attr);
            if (attr.getWidth() != 0d) {
                col.setMinWidth(attr.getWidth());
                attr.setWidth(0d);
            }

            tvContent.getColumns().add(col);
        }
    }

    /**
     * Removes the preview column of one row. The group is passed in separately because on an
     * attribute change the row already holds the new attribute while its column still sits under
     * the old group. An emptied group header is removed; otherwise its width is recomputed from
     * the remaining children.
     */
    private void removeColumn(DefaultReportData attribute, Group group) {
        if (group != null) {
            TableColumn clmGroup = null;

            for (Object object : tvContent.getColumns()) {
                TableColumn tc = (TableColumn) object;

                if (!(tc.getUserData() instanceof Group)) {
                    continue;
                }

                Group gr = (Group) tc.getUserData();
                if (gr.getId().equals(group.getId())) {
                    clmGroup = tc;
                    break;
                }
            }

            if (clmGroup != null) {
                TableColumn tableColumn = null;

                for (Object object : clmGroup.getColumns()) {
                    TableColumn tc = (TableColumn) object;
                    DefaultReportData tcAttribute = (DefaultReportData) tc.getUserData();

                    if (tcAttribute.equals(attribute)) {
                        tableColumn = tc;
                        break;
                    }
                }

                clmGroup.getColumns().remove(tableColumn);
                if (clmGroup.getColumns().size() == 0) {
                    tvContent.getColumns().remove(clmGroup);

                } else {
                    double width = 0;
                    for (Object object : clmGroup.getColumns()) {
                        TableColumn tc = (TableColumn) object;
                        width += tc.getWidth();
                    }

                    clmGroup.setPrefWidth(width);
                }
            }
        } else {
            TableColumn tableColumn = null;

            for (Object object : tvContent.getColumns()) {
                TableColumn tc = (TableColumn) object;

                if (!(tc.getUserData() instanceof DefaultReportData)) {
                    continue;
                }

                DefaultReportData tcAttribute = (DefaultReportData) tc.getUserData();

                if (tcAttribute.equals(attribute)) {
                    tableColumn = tc;
                    break;
                }
            }
            // For ungrouped rows only top-level columns whose userData is a row are searched, so
            // group headers are skipped.
            tvContent.getColumns().remove(tableColumn);
        }
    }

    /**
     * Adds a content row with the first attribute choice, or null if there is none, plus the
     * current default operation and ascending sort. The list listener then adds its preview
     * column, and a per-row listener is attached for later group changes.
     */
    public void addContentMeta(ActionEvent actionEvent) {
    		DefaultReportData data = new DefaultReportData((metaAttributes.size() > 0) ? metaAttributes.get(0) : null,
            operations.get(0), sorts.get(0));
    		tvContentMeta.getItems().add(data);

        contentAttributeChangeListener = (observable, oldValue, newValue) -> {
            attributeChange(data, oldValue, newValue);
        };

        data.attributeProperty().addListener(contentAttributeChangeListener);
    }

    /**
     * Removing the selected rows fires the list listener, which drops their preview columns.
     */
    public void deleteContentMeta(ActionEvent actionEvent) {
        tvContentMeta.getItems().removeAll(tvContentMeta.getSelectionModel().getSelectedItems());
    }

    /**
     * Grouping rows get no attribute listener, and the grouping table has no list listener, so
     * they never add columns to the preview.
     */
    public void addGroupMeta(ActionEvent actionEvent) {
        DefaultReportData data = new DefaultReportData((groupMetaAttributes.size() > 0) ? groupMetaAttributes.get(0) : null,
            operations.get(0), sorts.get(0));
        tvGroupMeta.getItems().add(data);
    }

    public void deleteGroupMeta(ActionEvent actionEvent) {
        tvGroupMeta.getItems().removeAll(tvGroupMeta.getSelectionModel().getSelectedItems());
    }
}
