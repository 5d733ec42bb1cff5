/*
 * Builds an editable pane that shows a group setting as a single-row table. The table's columns
 * are the group's attributes, followed by a last column holding a "+" button. The constructor
 * fills the columns from the setting container, and rebuild replaces the columns and the height
 * from saved group data. getAttributeDatas reads the current columns and their widths back out.
 * The add button, each column's delete button and column resizing are bound to the controller's
 * editable property, so columns can only be added, removed or resized while editing is on.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.container;

import com.velmeria.kaisa.desktopClient.model.SettingContainer;
import com.velmeria.kaisa.desktopClient.model.setting.SettingAttributeData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingGroupData;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.controllers.SelectAttributeController;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.ObjectSettingsController;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.WeakEventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Класс для создания панели группы настроек для отображения объекта
 *
 */

public class GroupSettingContainerPane extends SettingContainerPane {
    private static Logger log = LogManager.getLogger(GroupSettingContainerPane.class);
    private TableView<Object> tableView = new TableView<>();
    /**
     * Column that carries the "+" button; every attribute column is inserted just before it, so it
     * stays last.
     */
    private TableColumn<Object, Attribute> addColumn;

    /**
     * Конструктор, позволяет создать панель настроек
     *
     * @param settingContainer группа настроек
     * @param controller контроллер окна настройки отображения объекта
     */
    public GroupSettingContainerPane(SettingContainer settingContainer, ObjectSettingsController controller) {
        super(settingContainer, controller);
        // Without a controller nothing is built: the table gets no columns, handlers or size, and
        // it is never added to the container.
        if (controller==null) return;
        HBox.setHgrow(tableView, Priority.ALWAYS);
        setMinHeight(90.0);
        tableView.setMinHeight(80.0);
        tableView.setPrefHeight(tableView.getMinHeight());
        tableView.setPlaceholder(new Label(""));
        // One dummy item makes the table draw a row under the column headers instead of the empty
        // placeholder label.
        tableView.getItems().add(new Object());
        draggableRegion = tableView;
        // The table gets only weak wrappers of these handlers, so the fields hold the strong
        // references; without them the handlers could be garbage collected and mouse events would
        // stop reaching the pane.
        pressedHandler = event -> mousePressed(event);
        draggedHandler = event -> mouseDragged(event);
        movedHandler = event -> mouseOver(event);
        releasedHandler = event -> mouseReleased(event);
        tableView.setOnMousePressed(new WeakEventHandler(pressedHandler));
        tableView.setOnMouseDragged(new WeakEventHandler(draggedHandler));
        tableView.setOnMouseMoved(new WeakEventHandler(movedHandler));
        tableView.setOnMouseReleased(new WeakEventHandler(releasedHandler));
        addColumn = new TableColumn<>();
        addColumn.setGraphic(createAdd());
        tableView.getColumns().add(addColumn);
        settingContainer.getAttributeList().forEach(attribute -> addColumn(attribute, null));
        getHbContainer().getChildren().addAll(tableView, createSettingButton(), createRemoveButton());
    }

    public void rebuild(SettingGroupData data){
        // Columns are replaced only when the saved data lists attributes; with a null or empty
        // list the columns built in the constructor stay. The add column goes back first, so each
        // insert lands before it.
        if (data.getSettingAttributeDatas()!=null && !data.getSettingAttributeDatas().isEmpty()){
            tableView.getColumns().clear();
            tableView.getColumns().add(addColumn);
            data.getSettingAttributeDatas().forEach(attrData -> addColumn(attrData.getAttribute(), attrData.getWidth()));
        }
        setting.setTitleWidth(data.getTitleWidth());
        setting.setShowButton(data.isShowButton());
        // A saved height of 0 or the default-height flag keeps the constructor sizes; otherwise a
        // height of 200 gives the table 200 and the pane a minimum of 210.
        if (data.getHeight()!=0 && !data.isUseDefaultHeight()){
            setMinHeight(data.getHeight()+10);
            setting.setDefaultHeight(data.isUseDefaultHeight());
            tableView.setMinHeight(data.getHeight());
            tableView.setPrefHeight(data.getHeight());
        }
        changeParentHeight();
    }

    private Button createAdd() {
        Button btnAdd = new Button("+");
        btnAdd.disableProperty().bind(controller.editableProperty().not());
        // showAndWait blocks until the selection window closes; a null result means nothing was
        // chosen and no column is added.
        btnAdd.setOnAction(event -> {
            try {
                WindowData window = new WindowBuilder("/fxml/selectAttribute.fxml", MessageUtil.getMessage("selectAttributeStageMessages", "title")). build();
                SelectAttributeController selectAttributeController = (SelectAttributeController) window.getController();
                selectAttributeController.init(settingContainer.getAttributeList());
                window.showAndWait();
                Attribute attribute = selectAttributeController.getResult();
                if (attribute != null) {
                    addColumn(attribute, null);
                }
            } catch (IOException e) {
                log.error("Error", e);
                Dialogs.showError(14, e);
            }
        });
        return btnAdd;
    }

    /**
     * Добавить колонку атрибута объекта перед колонкой добавления
     *
     * @param attribute атрибут объекта
     * @param width ширина колонки, если null - ширина по умолчанию
     */
    private void addColumn(Attribute attribute, Double width) {
        TableColumn<Object, Attribute> tableColumn = new TableColumn<>();
        tableColumn.setText(attribute.toString());
        tableColumn.setGraphic(createTitle(tableColumn));
        tableColumn.setUserData(attribute);
        tableColumn.setSortable(false);
        tableColumn.resizableProperty().bind(controller.editableProperty());
        if (width!=null){
            tableColumn.setPrefWidth(width);
        }else {
            // Without a saved width, a non-zero default width wins, else the length with a floor
            // of 100: default 0 and length 250 give 250, while length 40 gives 100.
            tableColumn.setPrefWidth(attribute.getDefaultWidth() != 0 ? attribute.getDefaultWidth()
                    : attribute.getLength() > 100 ? attribute.getLength() : 100.0);
        }
        tableView.getColumns().add(tableView.getColumns().indexOf(addColumn), tableColumn);
    }

    /**
     * Header graphic for an attribute column: a button that removes that column from the table,
     * enabled only while editing.
     */
    private Button createTitle(TableColumn tableColumn) {
        Button btnDelete = new Button();
        btnDelete.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Edition-44.png"));
        btnDelete.setOnAction(event -> tableView.getColumns().remove(tableColumn));
        btnDelete.disableProperty().bind(controller.editableProperty().not());
        return  btnDelete;
    }

    /**
     * Only attribute columns carry an Attribute as user data, so the add column is skipped; the
     * list follows the current column order.
     */
    public List<SettingAttributeData> getAttributeDatas(){
        return tableView.getColumns().stream()
                .filter(col -> col.getUserData()!=null && col.getUserData() instanceof Attribute)
                .map(col -> {
                    SettingAttributeData data = new SettingAttributeData(new SettingContainer((Attribute)col.getUserData()));
                    data.setAttribute((Attribute)col.getUserData());
                    // The actual width is stored, so a column the user resized is saved at its new
                    // size rather than at its preferred width.
                    data.setWidth(col.getWidth());
                    return data;
                })
                .collect(Collectors.toList());
    }

    public double getTableHeight(){
        return tableView.getHeight();
    }
}
