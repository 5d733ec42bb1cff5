/*
 * Drives a dialog where the user picks which attributes of an object type appear as list columns,
 * previews them in a one-row table, chooses a page size and saves the result as a view setting.
 * init builds one settings row per attribute of the type's list blocks and attaches a listener to
 * each row's visible flag. Toggling that flag adds or removes a matching column in the preview
 * table, nested under a shared column per attribute group. Saving serializes the preview table's
 * column tree and page size to XML and sends it to the server on a background task. The
 * ISettingController methods expose the state and the load, reset and serialize operations to the
 * ViewTypePane, which receives this controller.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.setting.SettingAttributeColumnData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingAttributeData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingBlockData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingGroupData;
import com.velmeria.kaisa.desktopClient.service.ViewService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.WaitBox;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.ISettingController;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.ObjectSettingsController;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.ViewTypePane;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.xml.SettingXMLBuilder;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.xml.SettingXMLParser;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Group;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ViewSetting;
import com.velmeria.kaisa.util.XMLWorker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectListSettingsController implements ISettingController {
    public static Logger log = LogManager.getLogger(ObjectSettingsController.class);
    public Label lblPageSize;
    public ComboBox<Integer> cbPageSize;
    @FXML
    public BorderPane bpMain;
    @FXML
    public WaitBox waitBox;
    @FXML
    public TableView<Object> tvAttributePositions;
    @FXML
    public BorderPane bpTop;
    @FXML
    TableView<SettingAttributeColumnData> tvTableSettings;
    @FXML
    Button btnSave, btnCancel;
    private TableColumn<SettingAttributeColumnData, String> colTitle;
    private TableColumn<SettingAttributeColumnData, String> colGroupTitle;
    private TableColumn<SettingAttributeColumnData, Boolean> colVisible;
    /**
     * Holds strong references to the per-row listeners, which are registered only through
     * WeakChangeListener; without this list they could be garbage collected and checkbox changes
     * would stop updating the preview.
     */
    private List<ChangeListener<Boolean>> handlers = new ArrayList<>();
    private BooleanProperty editable;
    private ViewTypePane viewTypePane;
    private ObservableList<SettingAttributeColumnData> data;
    private ObjType objType;
    private ViewService viewService;
    /**
     * Becomes true only after a successful save, so the caller can tell a save from a cancel
     * through isResult.
     */
    private boolean result;
    private Stage stage;

    /**
     * Must run after FXML injection. The visibility listeners are registered before
     * processViewSettingMap, so any visibility change it triggers already adds preview columns.
     */
    public void init(Stage stage, ObjType objType, Map<Long, ViewSetting> viewSettingMap, final int width, final int height, ViewSetting selectedItem) {
        this.stage = stage;
        this.objType = objType;
        this.viewService = new ViewService(objType, true);
        // Keeps the preview short: it only needs to show headers and the single placeholder row.
        tvAttributePositions.setMaxHeight(100);

        editable = new SimpleBooleanProperty();

        // Equal min and max sizes pin the pane to exactly the requested dimensions.
        bpMain.setMinWidth(width);
        bpMain.setMinHeight(height);
        bpMain.setMaxWidth(width);
        bpMain.setMaxHeight(height);

        colTitle = new TableColumn<>();
        colTitle.setMinWidth(250);
        colTitle.setCellValueFactory(new PropertyValueFactory<>("attributeTitle"));
        colTitle.setCellFactory(TextFieldTableCell.forTableColumn());
        colTitle.setSortable(false);
        // Title and group columns are display-only; the visible column is editable whenever the
        // table is.
        colTitle.setEditable(false);

        colGroupTitle = new TableColumn<>();
        colGroupTitle.setMinWidth(150);
        colGroupTitle.setCellValueFactory(new PropertyValueFactory<>("groupTitle"));
        colGroupTitle.setCellFactory(TextFieldTableCell.forTableColumn());
        colGroupTitle.setSortable(false);
        colGroupTitle.setEditable(false);


        colVisible = new TableColumn<>();
        colVisible.setMinWidth(150);
        colVisible.setCellValueFactory(new PropertyValueFactory<>("visible"));
        // The check box writes straight into each row's visible property, which fires the listener
        // registered below.
        colVisible.setCellFactory(CheckBoxTableCell.forTableColumn(colVisible));
        colVisible.setSortable(false);


        data = FXCollections.observableArrayList();

        // Rows follow block order, then attribute order within each block.
        objType.getListBlocks().forEach(block -> {
            block.getAttributes().forEach(attribute -> {
                SettingAttributeColumnData sacd = new SettingAttributeColumnData(attribute);
                ChangeListener<Boolean> changeListener = (observable, oldValue, newValue) -> changeColumn(sacd, newValue);
                handlers.add(changeListener);
                sacd.visibleProperty().addListener(new WeakChangeListener<>(changeListener));
                data.add(sacd);
            });
        });

        tvTableSettings.setItems(data);
        tvTableSettings.getColumns().addAll(colTitle, colGroupTitle, colVisible);
        tvTableSettings.setPrefWidth(600);
        tvTableSettings.editableProperty().bind(editableProperty());
        // Save stays disabled while a cell is being edited, so serialization never runs with an
        // uncommitted edit.
        btnSave.disableProperty().bind(tvTableSettings.editingCellProperty().isNotNull());

        cbPageSize.setItems(FXCollections.observableArrayList(15, 20, 25, 30, 35, 40, 45, 50, 100));
        // A boxed Integer equal to one of the listed sizes, so it selects the matching item.
        cbPageSize.getSelectionModel().select(new Integer(100));


        viewTypePane = new ViewTypePane(this, true);
        bpTop.setLeft(viewTypePane);

        viewTypePane.processViewSettingMap(viewSettingMap, selectedItem);

        // A single dummy row lets the preview show its columns; the empty placeholder hides the
        // default empty-table text.
        tvAttributePositions.getItems().add(new Object());
        tvAttributePositions.setPlaceholder(new Label(""));

        setText();
    }

    /**
     * A null new value is treated like false and removes the column.
     */
    private void changeColumn(SettingAttributeColumnData sacd, Boolean newValue) {
        if (newValue != null && newValue) {
            addColumn(sacd.getAttribute());
        } else {
            removeColumn(sacd.getAttribute());
        }
    }

    /**
     * The attribute is stored as user data so removeColumn and buildFromValue can find the column
     * by attribute id. Width is the attribute's default width if nonzero, otherwise its length if
     * above 100, otherwise 100: for example, default width 0 and length 250 gives 250, and length
     * 40 gives 100.
     */
    private void addColumn(Attribute attribute) {
        TableColumn<Object, ?> tableColumn = new TableColumn<>(attribute.toString());
        tableColumn.setUserData(attribute);

        double width = 100;

        if (attribute.getDefaultWidth() != 0) {
            width = attribute.getDefaultWidth();
        } else if (attribute.getLength() > 100) {
            width = attribute.getLength();
        }

        tableColumn.setPrefWidth(width);


        // Grouped attributes share one top-level column per group, matched case-insensitively by
        // system name. A missing group column is appended at the end, and the attribute is
        // appended inside it, so the order of toggling decides the column order.
        if (attribute.getGroup() != null) {

            TableColumn<Object, ?> groupColumn = null;

            for (TableColumn<Object, ?> tc : tvAttributePositions.getColumns()) {
                if ((tc.getUserData() instanceof Group) && ((Group) tc.getUserData()).getSystemName().equalsIgnoreCase(attribute.getGroup().getSystemName())) {
                    groupColumn = tc;
                    break;
                }
            }

            if (groupColumn == null) {
                groupColumn = (new TableColumn<>(attribute.getGroup().toString()));
                groupColumn.setUserData(attribute.getGroup());
                tvAttributePositions.getColumns().add(groupColumn);
            }

            groupColumn.getColumns().add(tableColumn);

        } else {
            tvAttributePositions.getColumns().add(tableColumn);
        }

    }

    /**
     * The search mirrors addColumn: ungrouped attributes are looked up only among top-level
     * columns, grouped ones only inside their group column. If nothing matches, remove(null)
     * leaves the list unchanged.
     */
    private void removeColumn(Attribute attribute) {
        if (attribute.getGroup() == null) {

            TableColumn<Object, ?> tableColumn = null;

            for (TableColumn<Object, ?> tc : tvAttributePositions.getColumns()) {
                if ((tc.getUserData() instanceof Attribute) && ((Attribute) tc.getUserData()).getId().equals(attribute.getId())) {
                    tableColumn = tc;
                    break;
                }
            }

            tvAttributePositions.getColumns().remove(tableColumn);
        } else {
            TableColumn<Object, ?> groupColumn = null;

            for (TableColumn<Object, ?> tc : tvAttributePositions.getColumns()) {
                if ((tc.getUserData() instanceof Group) && ((Group) tc.getUserData()).getSystemName().equalsIgnoreCase(attribute.getGroup().getSystemName())) {
                    groupColumn = tc;
                    break;
                }
            }

            if (groupColumn != null) {
                TableColumn<Object, ?> tableColumn = null;

                for (TableColumn<Object, ?> tc : groupColumn.getColumns()) {
                    if ((tc.getUserData() instanceof Attribute) && ((Attribute) tc.getUserData()).getId().equals(attribute.getId())) {
                        tableColumn = tc;
                        break;
                    }
                }

                if (tableColumn != null) {
                    groupColumn.getColumns().remove(tableColumn);
                }

                // Пустую группу убираем целиком
                if (groupColumn.getColumns().isEmpty()) {
                    tvAttributePositions.getColumns().remove(groupColumn);
                }
            }
        }
    }

    /**
     * Called at the end of init, because the columns it labels are created there.
     */
    public void setText() {
        ResourceBundle resourceBundle = MessageUtil.getResourceBundle("objectListSettingsStageMessages");
        colTitle.setText(resourceBundle.getString("lblColumn"));
        colGroupTitle.setText(resourceBundle.getString("lblGroup"));
        colVisible.setText(resourceBundle.getString("lblVisible"));
        btnSave.setText(resourceBundle.getString("btnSave"));
        btnCancel.setText(resourceBundle.getString("btnCancel"));
        lblPageSize.setText(resourceBundle.getString("lblPageSize") + ":");
    }

    /**
     * The save runs in a Task. call() runs off the FX thread, so its dialogs go through
     * Platform.runLater. succeeded() runs on the FX thread, hides the wait box and, only when
     * call() returned true, records the result, clears the cached list-pane and view settings and
     * closes the window. call() returns false when no view setting is chosen or when building or
     * sending fails.
     */
    public void doSave(ActionEvent actionEvent) {
        Task<Boolean> task = new Task<Boolean>() {
            @Override
            protected void succeeded() {
                super.succeeded();
                waitBox.setVisible(false);
                if (getValue()) {
                    result = true;
                    viewService.removeListPaneSetting();
                    viewTypePane.clearViewSettings();
                    close(actionEvent);
                }
            }

            @Override
            protected Boolean call() throws Exception {
                ViewSetting viewSetting = viewTypePane.getViewSetting();
                if (viewSetting != null) {

                    Long userId = viewSetting.getUserId();

                    try {
                        viewSetting.setValue(XMLWorker.getStringFromDocument(new SettingXMLBuilder(tvAttributePositions, cbPageSize.getValue(), objType).build()));
                        // The setting is sent under the logged-in user's id. The original owner id
                        // is restored afterwards on both the success path and the failure path.
                        viewSetting.setUserId(Loader.getUser().getId());
                        KaisaServer.saveViewSetting(viewSetting);
                        viewSetting.setUserId(userId);

                        return true;
                    } catch (Exception e) {
                        log.error("Ошибка сохранения:", e);
                        Platform.runLater(() -> Dialogs.showError(47, e));
                        viewSetting.setUserId(userId);
                    }
                } else {
                    Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("objectListSettingsStageMessages", "notChooseViewSetting")));
                }

                return false;
            }
        };
        Loader.execute(task);
        // Shown right after the task is handed to Loader and hidden again in succeeded().
        waitBox.setVisible(true);
    }

    public void doCancel(ActionEvent actionEvent) {
        close(actionEvent);
    }

    /**
     * Clearing handlers drops the only strong references to the weak listeners. The window is
     * found through the node that fired the event.
     */
    private void close(ActionEvent actionEvent) {
        handlers.clear();
        Node source = (Node) actionEvent.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    @Override
    public void showWait() {
        // Lets the shared setting logic show this dialog's wait overlay.
        waitBox.setVisible(true);
    }

    @Override
    public void hideWait() {
        waitBox.setVisible(false);
    }

    @Override
    public void setResult(boolean result) {
        // Overrides the flag that doSave sets after a successful save.
        this.result = result;
    }

    @Override
    public boolean isResult() {
        return result;
    }

    @Override
    public ObjType getObjectType() {
        return objType;
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    @Override
    public ViewService getViewService() {
        return viewService;
    }

    @Override
    public BooleanProperty editableProperty() {
        return editable;
    }

    @Override
    public boolean getEditable() {
        return editable.get();
    }

    @Override
    public void doSetDefault() {
        // Hiding every row first removes all preview columns through the listeners. Showing only
        // the default rows then rebuilds the columns in settings-table order, and the page size
        // resets to the object type's own value.
        tvTableSettings.getItems().forEach(s -> s.setVisible(false));
        tvTableSettings.getItems().filtered(s -> s.getAttribute().isDefaultShow()).forEach(s -> s.setVisible(true));
        cbPageSize.getSelectionModel().select(new Integer(objType.getPageSize()));
    }

    @Override
    public void buildFromValue(String value) {
        // Hiding every row first empties the preview, so the columns are rebuilt only from the
        // parsed value.
        tvTableSettings.getItems().forEach(s -> s.setVisible(false));
        SettingXMLParser parser = new SettingXMLParser(XMLWorker.getDocumentFromString(value), objType, true);
        // LinkedHashMap keeps the attribute ids in document order. A duplicate id overwrites its
        // width but keeps its first position.
        Map<Long, Double> columnMap = new LinkedHashMap<>();
        Map<String, SettingBlockData> blocks = parser.parse();
        blocks.values().forEach(sbd -> sbd.getSettingPaneDataList().forEach(settingPaneData -> {
            settingPaneData.getSettingPaneContainerDatas().forEach(data -> {
                if (data instanceof SettingAttributeData) {
                    columnMap.put(((SettingAttributeData) data).getAttribute().getId(), data.getWidth());
                } else if (data instanceof SettingGroupData) {
                    ((SettingGroupData) data).getSettingAttributeDatas().forEach(attr -> {
                        Double d = columnMap.put(attr.getAttribute().getId(), attr.getWidth());
                    });
                }
            });
        }));
        // Rows are shown in saved order, and each one fires addColumn, so the preview columns come
        // back in the stored sequence. A group column lands where its first saved attribute
        // appears. Ids with no matching row are skipped.
        columnMap.keySet().forEach(id -> {
            tvTableSettings.getItems().stream().filter(item -> item.getAttribute().getId().equals(id)).forEach(item ->
                    item.setVisible(true));
        });

        // Widths are applied after all columns exist, overriding the defaults chosen in addColumn.
        columnMap.forEach((id, width) -> {
            tvAttributePositions.getColumns().forEach(col -> {
                if (col.getUserData() instanceof Attribute && ((Attribute) col.getUserData()).getId().equals(id)) {
                    col.setPrefWidth(width);
                } else if (col.getUserData() instanceof Group) {
                    col.getColumns().forEach(tc -> {
                        // Children of a group column are always created by addColumn with an
                        // Attribute as user data, so the cast holds.
                        if (((Attribute)tc.getUserData()).getId().equals(id)) {
                            tc.setPrefWidth(width);
                        }
                    });
                }
            });
        });

        // Uses the first positive page size among the parsed blocks; if none is positive, the view
        // service's default is used.
        cbPageSize.getSelectionModel().select(new Integer(blocks.values().stream().mapToInt(SettingBlockData::getPageSize)
                .filter(size -> size > 0).findFirst().orElseGet(viewService::getDefaultPageSize)));
    }

    @Override
    public String buildNewValue() {
        // Builds the same XML that doSave sends, but returns it without saving.
        return XMLWorker.getStringFromDocument(new SettingXMLBuilder( tvAttributePositions, cbPageSize.getValue(), objType).build());
    }
}
