/*
 * Builds an editable condition panel for the object shown in an ObjectPane: a right-aligned
 * caption next to a table with one row per condition system name, each holding a Long quantity.
 * Rows load from the object's group records in the condition group, matched through the record's
 * code attribute, and preSave writes them back, creating a record where none matches. The refresh
 * button runs a server calculation on a background task and copies returned values into rows.
 * While the pane is editing, row change flags raise the pane's change property, except just after
 * cancelEdit. The stock flag picks the group, attribute names, button label and refresh variant.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneContainerData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.converter.AF5LongStringConverter;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.model.AF5ServerName;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.model.condition.AF5ConditionTableData;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.table.EditableTextFieldTableCell;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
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
import com.velmeria.kaisa.util.ObjUtil;
import com.velmeria.kaisa.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The constructor must build tvConditions through createConditions before setDatas and
 * addListeners, because both stream the table's items.
 */
public class AF5Condition extends HBox implements AdvanceForm {
    
    private static Logger log = LogManager.getLogger(AF5Condition.class);
    
    private static Map<String, String> codeMap;
    
    private final VBox labelVBox;
    
    protected ObjectPane objectPane;

    private ObjType objType;
    
    private String objTypeName;
    
    private Group group;
    
    private Group editGroup;
    
    private Attribute codeAttribute;
    
    private TableView<AF5ConditionTableData> tvConditions;

    /**
     * Static, so the cache is shared by every instance; it maps a record's code text to the code
     * looked up on the server, filled by getDocumentTypeCode.
     */
    private static Map<String, String> logavTableCodeMap;

    private static Map<String, Long> logavTableCodeIdMap;

    /**
     * Kept in a field because the button holds it only through a WeakEventHandler; without this
     * reference the handler could be collected and the button would stop working.
     */
    private EventHandler<ActionEvent> refreshEvent;
    
    /**
     * True when the type's system name is STOCKS in any case; it selects the condition group, the
     * code and quantity attribute names, the button label and which refresh method runs.
     */
    private boolean stock;
    
    /**
     * Set by cancelEdit while rows are reloaded, so the change listener does not mark the pane
     * changed during that reload.
     */
    private boolean cancel;
    
    /**
     * Rows reach this listener only through WeakChangeListener, so this field is what keeps it
     * alive.
     */
    private ChangeListener<Boolean> changeListener;
    
    private ResourceBundle rb = MessageUtil.getResourceBundle("af5ConditionMessages");

    private final AF5ServerName serverInstance;
    
    protected SettingPaneContainerData data;

    public AF5Condition(ObjectPane objectPane, AF5ServerName serverInstance, SettingPaneContainerData data) {
        this.data = data;
        this.objectPane = objectPane;
        objType = objectPane.getObjType();
        this.serverInstance = serverInstance;
        objTypeName = objType.getSystemName().toUpperCase();
        stock = objTypeName.equalsIgnoreCase("STOCKS");
        // All later record and attribute lookups go through this group's id, so it must resolve
        // for the type.
        group = ObjTypeUtil.getGroupBySystemName(objType, AF5Util.getConditionGroupName(stock));
        
        HBox.setHgrow(this, Priority.ALWAYS);
        
        setSpacing(2);

        labelVBox = new VBox();
        labelVBox.setAlignment(Pos.TOP_RIGHT);
        labelVBox.setPadding(new Insets(35, 0, 0, 0));
        labelVBox.getChildren().add(getLabelTextFlow());
        
        VBox content = new VBox();
        HBox.setHgrow(content, Priority.ALWAYS);
        content.setSpacing(2);
        
        content.getChildren().add(createButtonsBox());
        
        // createConditions fills tvConditions here, before setDatas on the following steps reads
        // its rows.
        TitledPane tp = new TitledPane(rb.getString("titleConditions"), createConditions());
        tp.setCollapsible(false);
        tp.setExpanded(true);
        content.getChildren().add(tp);
        
        
        setDatas();
        
        
        
        getChildren().addAll(labelVBox, content);
        
        // Listeners are attached after the initial load, so loading the stored values does not
        // reach the pane's change property.
        addListeners();
        
    }

    private HBox getLabelTextFlow() {
        HBox hBox = new HBox();
        TextFlow startText = new TextFlow();
        startText.getChildren().add(new Text(rb.getString("titleConditionsLabel") + ":"));
        hBox.getChildren().addAll(startText);
        startText.setTextAlignment(TextAlignment.RIGHT);
        hBox.setAlignment(Pos.CENTER_RIGHT);
        // Without setting data the caption box gets no fixed width.
        if (data != null) {
            hBox.setMaxWidth(data.getTitleWidth());
            hBox.setMinWidth(data.getTitleWidth());
        }
        return hBox;
    }
    
    private void setDatas() {
        
        // Rows with no matching record, or no stored quantity, get a null quantity; the change
        // flag is cleared before the quantity is set.
        getAllStream().forEach(data -> {

            GroupRecord groupRecord = getDataRecord(data.getSystemName());

            data.setChange(false);
            data.setNumbCondition(getDataValue(groupRecord, AF5Util.getConditionQuantityAttributeName(stock)));

        });
        
    }
    
    /**
     * Returns null for a missing record, attribute or value. Attribute type 1 or string values are
     * parsed through their text, others are cast to BigDecimal; longValue drops any fraction, so
     * "4.7" gives 4L.
     */
    private Long getDataValue(GroupRecord groupRecord, String systemName) {
        if (groupRecord == null)
            return null;
        Attribute attribute = objType.getAttributeBySystemNameAndGroup(systemName, group.getId());
        if (attribute != null) {
            Object recordValue = groupRecord.getEditedValue(attribute.getId());
            BigDecimal value;
            if (attribute.getAttributeType() == 1 || recordValue instanceof String) {
                value  = recordValue != null ? new BigDecimal(String.valueOf(recordValue)) : null;
            } else {
                value  = (BigDecimal) recordValue;
            }
            if (value != null)
                return value.longValue();
        }
        return null;
    }

    private HBox createButtonsBox() {
        
        HBox hBox = new HBox(4);
        
        Button btnRefresh = new Button(rb.getString(stock ? "btnRefreshStock" : "btnRefresh"));
        // The button can be used only while the pane is in edit mode.
        btnRefresh.disableProperty().bind(objectPane.editProperty().not());
        refreshEvent = event -> {
            if (stock) {
                refreshDataStock();
            } else {
                refreshData();
            }
        };
        btnRefresh.setOnAction(new WeakEventHandler<>(refreshEvent));

        hBox.getChildren().add(btnRefresh);
        
        return hBox;
        
    }

    /**
     * Calls calculateAF5Condition for the current object's id on a background task via Loader,
     * with the pane's wait overlay and label shown until success or failure. On success each row
     * with a non-empty system name present in the map takes the parsed value; rows absent from the
     * map keep theirs.
     */
    private void refreshDataStock() {
        Task<Map<String, String>> task = new Task<Map<String, String>>() {

            @Override
            protected void succeeded() {

                super.succeeded();
                objectPane.getVbWait().setLabelText("");
                objectPane.getVbWait().setShowLabel(false);
                objectPane.hideWait();

                Map<String, String> map = getValue();

                if (map != null && !map.isEmpty()) {

                    getAllStream().filter(data -> StringUtils.isNotEmpty(data.getSystemName())).forEach(data -> {

                        String dataSystemName = data.getSystemName();

                        if (map.get(dataSystemName) != null) {
                            data.setNumbCondition(getMapValue(map.get(dataSystemName)));
                        }
                    });
                }

                Platform.runLater(() -> Dialogs.showInfo("", rb.getString("calculate.finish")));
            }

            @Override
            protected void failed() {

                super.failed();
                objectPane.getVbWait().setLabelText("");
                objectPane.getVbWait().setShowLabel(false);
                objectPane.hideWait();
                log.error("Condition calculation failed", getException());
                // The failure dialog shows the exception's text instead of a resource message.
                Platform.runLater(() -> Dialogs.showInfo("", String.valueOf(getException())));
            }


            @Override
            protected Map<String, String> call() throws Exception {
                return KaisaServer.calculateAF5Condition(objectPane.getObj().getId());
            }
        };
        Loader.execute(task);
        objectPane.getVbWait().setLabelText(rb.getString("calculate"));
        objectPane.getVbWait().setShowLabel(true);
        objectPane.showWait();
    }


    /**
     * Same request and wait handling as refreshDataStock, but only the row whose system name is L,
     * in any case, takes a value from the result.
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

                if (map != null && !map.isEmpty()) {

                getAllStream().filter(data -> StringUtils.isNotEmpty(data.getSystemName()) && data.getSystemName().equalsIgnoreCase("L")).forEach(data -> {

                        String dataSystemName = data.getSystemName();

                        if (map.get(dataSystemName) != null) {
                            data.setNumbCondition(getMapValue(map.get(dataSystemName)));
                        }
                    });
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
                return KaisaServer.calculateAF5Condition(objectPane.getObj().getId());
            }
        };
        Loader.execute(task);
        objectPane.getVbWait().setLabelText(rb.getString("calculate"));
        objectPane.getVbWait().setShowLabel(true);
        objectPane.showWait();
    }

    /**
     * Null or empty text gives null; other text goes to Long.parseLong, which throws
     * NumberFormatException for text such as "3.5".
     */
    private Long getMapValue(String mapValue) {
        return StringUtils.isNotEmpty(mapValue) ? Long.parseLong(mapValue) : null;
    }

    private void addListeners() {
        
        // The pane is marked changed only when a row flag turns true, no cancel is in progress and
        // the pane is in edit mode.
        changeListener = (observable, oldValue, newValue) -> {
            if (newValue && !cancel) {
                if (objectPane.editProperty().get())
                    objectPane.setChangeProperty(true);
            }
        };
        
        getAllStream().forEach(data -> {
            data.build();
            data.changeProperty().addListener(new WeakChangeListener<>(changeListener));
        });
        
    }

    private Stream<AF5ConditionTableData> getAllStream() {
        return tvConditions.getItems().stream();
    }
    
    @SuppressWarnings("unchecked")
    private TableView<AF5ConditionTableData> createConditions() {
        
        tvConditions = createTable();
        // The minimum height scales with the configured font size, at 100 times that value.
        tvConditions.setMinHeight(100 * SettingsUtil.getFontSize());

        // One row per name from AF5Util, in the order it returns them.
        for (String systemName : AF5Util.getConditionSystemNames()) {
            tvConditions.getItems().add(createData(systemName));
        }
        
        return tvConditions;
    }
    
    private AF5ConditionTableData createData(String systemName) {
        AF5ConditionTableData data = new AF5ConditionTableData(systemName);

        calculateEditable(data);

        return data;
    }
    
    private void calculateEditable(AF5ConditionTableData data) {
        bindEditable(data);
    }
    
    /**
     * Every row is bound to a constant true; actual editing is gated by the table's editable
     * binding to the pane's edit mode.
     */
    private void bindEditable(AF5ConditionTableData data) {
        data.editableProperty().bind(Bindings.createBooleanBinding(() -> true));
    }
    
    @SuppressWarnings("unchecked")
    private TableView<AF5ConditionTableData> createTable() {

        TableView<AF5ConditionTableData> tableView = new TableView<>();

        tableView.setItems(FXCollections.observableArrayList());

        tableView.editableProperty().bind(objectPane.editProperty());

        TableColumn<AF5ConditionTableData, String> clmTitle = new TableColumn<>();
        ObjectsListPane.makeHeaderWrappable(clmTitle, rb.getString("typeCondition"));
        clmTitle.setCellValueFactory(new PropertyValueFactory<>("title"));
        clmTitle.setCellFactory(c -> new TitleCell<>());
        clmTitle.setEditable(true);
        clmTitle.setSortable(false);
        clmTitle.setPrefWidth(170);
        tableView.getColumns().add(clmTitle);

        // The property name also serves as the resource key for the column header.
        tableView.getColumns().add(createNumberColumn("numbCondition"));

        return tableView;
    }

    private TableColumn<AF5ConditionTableData, Long> createNumberColumn(String systemName) {
        return createNumberColumn(systemName, 120);
    }
    
    @SuppressWarnings("unchecked")
    private TableColumn<AF5ConditionTableData, Long> createNumberColumn(String systemName, double width) {
        TableColumn<AF5ConditionTableData, Long> clmData = new TableColumn<>();
        ObjectsListPane.makeHeaderWrappable(clmData, rb.getString(systemName));
        clmData.setCellValueFactory(new PropertyValueFactory<>(systemName));
        clmData.setCellFactory(EditableTextFieldTableCell.forTableColumn(new AF5LongStringConverter()));
        clmData.setEditable(true);
        clmData.setSortable(false);
        clmData.setPrefWidth(width);

        return clmData;
    }
    
    /**
     * Fetched from the server on first need and kept per instance, trying SYSNAME and then
     * SYSTEMNAME; if neither is found it stays null and is looked up again on the next call.
     */
    private Attribute getCodeAttribute() {
        if (codeAttribute == null) {
            ObjType objType = KaisaServer.getObjectTypeBySystemName("CONDITIONUNITS");
            if (objType != null) {
                codeAttribute = objType.getAttributeBySystemName("SYSNAME");
                if (codeAttribute == null)
                    codeAttribute = objType.getAttributeBySystemName("SYSTEMNAME");
            }
        }
        return codeAttribute;
    }
    
    /**
     * Returns the record in the condition group whose code resolves, case-insensitively, to
     * systemName; null when there is no object, no records or no match. If several records match,
     * which one wins depends on HashMap iteration order.
     */
    private GroupRecord getDataRecord(String systemName) {
        
        Obj obj = objectPane.getObj();
        if (obj != null) {

            HashMap<Long, GroupRecord> groupRecords = obj.getGroupRecords(group.getId());

            if (groupRecords != null) {

                Attribute attribute = getTypeCodeAttribute(objType, group);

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

    private Attribute getTypeCodeAttribute(ObjType objType, Group group) {
        return objType.getAttributeBySystemNameAndGroup(AF5Util.getConditionCodeAttributeName(stock), group.getId());
    }
    
    /**
     * A null string value means the record has no code. Otherwise the edited value is read as a
     * Dictionary and its id mapped by AF5Util to a type name; if that fails, the record's code
     * text is looked up in the shared cache, using the dictionary id as the object id for the
     * server call.
     */
    private String getCodeSystemNameFromGroup(GroupRecord gr, Attribute attribute) {
        if (gr.getStringValue(attribute.getId()) == null)
            return null;
        Long typeId = ((Dictionary) gr.getEditedValue(attribute.getId())).getId();
        String typeName = AF5Util.getConditionTypeNameById(typeId);
        return typeName != null ? typeName : getDocumentTypeCode(getLogavTableCodeMap(), getCodeAttribute(), gr.getStringValue(attribute.getId()), typeId);
    }

    @Override
    public void preSave() {
        
        Obj obj = objectPane.getObj();

        getAllStream().forEach(data -> updateObject(obj, data));
        
    }
    
    private void updateObject(Obj obj, AF5ConditionTableData data) {
        
        GroupRecord groupRecord = getDataRecord(data.getSystemName());
        
        // A row without a record gets a new one with a fresh serial, added to the condition group,
        // and its code attribute set to a Dictionary built from the row's system name and the
        // matching type id.
        if (groupRecord == null) {
            
            groupRecord = new GroupRecord(obj, group.getId(), ObjUtil.getSerial());
            obj.addGroupRecords(group.getId(), 1, Collections.singletonList(groupRecord));

            Dictionary value = new Dictionary(AF5Util.getConditionTypeIdByName(data.getSystemName()), data.getSystemName());

            Attribute attribute = objType.getAttributeBySystemNameAndGroup(AF5Util.getConditionCodeAttributeName(stock), group.getId());
            if (attribute != null) {
                groupRecord.setEditedValue(attribute.getId(), value);
            }
            
        }
        
        // The quantity goes into the record as a BigDecimal; a null quantity writes null.
        updateObjectValue(groupRecord, data.getNumbCondition(), AF5Util.getConditionQuantityAttributeName(stock), group.getId());
    }
    
    @Override
    public void refresh() {
        
        getAllStream().forEach(this::calculateEditable);
        setDatas();
        
    }

    @Override
    public void cancelEdit() {
        
        cancel = true;
        setDatas();
        Platform.runLater(() -> {
            Loader.sleep(500L);
            cancel = false;
        });
    }
    
    /**
     * Values are cached by name across all instances; with no code attribute it returns null
     * without touching the cache. computeIfAbsent stores nothing when the server returns null, so
     * that name is requested again on the next call.
     */
    private String getDocumentTypeCode(Map<String, String> thisCodeMap, Attribute codeAttribute, String name, Long objectId){
        return codeAttribute != null ? thisCodeMap.computeIfAbsent(name, k -> KaisaServer.getTextAttributeValue(objectId, codeAttribute.getId(), 1L)) : null;
    }
    
    /**
     * Creates the shared map on first call; synchronized so only one map is created.
     */
    private static synchronized Map<String, String> getLogavTableCodeMap(){
        if(logavTableCodeMap == null){
            logavTableCodeMap = new HashMap<>();
        }
        return logavTableCodeMap;
    }
    
    private static synchronized Map<String, Long> getLogavTableCodeIdMap(){
        if(logavTableCodeIdMap == null){
            logavTableCodeIdMap = new HashMap<>();
        }
        return logavTableCodeIdMap;
    }

    private void updateObjectValue(Obj obj, Long data, String systemName) {
        updateObjectValue(obj, data, systemName, null);
    }
    
    /**
     * The attribute is looked up within groupId when one is given, otherwise across the whole
     * type; if it is missing nothing is written. Example: 15L is stored as BigDecimal 15.
     */
    private void updateObjectValue(Obj obj, Long data, String systemName, Long groupId) {
        
        Attribute attribute = groupId != null ? objType.getAttributeBySystemNameAndGroup(systemName, groupId) : objType.getAttributeBySystemName(systemName);
        if (attribute != null) {
            obj.setEditedValue(attribute.getId(), data != null ? new BigDecimal(data) : null);
        }
    }
}
