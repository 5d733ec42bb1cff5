/*
 * Builds a pane that shows a relation setting as a tall single-row table with no columns, with the
 * setting and remove buttons beside it. rebuild applies the saved height and title options and
 * then calls changeParentHeight, and getTableHeight reports the table's laid-out height.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.container;

import com.velmeria.kaisa.desktopClient.model.SettingContainer;
import com.velmeria.kaisa.desktopClient.model.setting.SettingRelationData;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.ObjectSettingsController;

import javafx.event.WeakEventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Класс для создания панели связи настроек для отображения объекта
 *
 */

public class RelationSettingContainerPane extends SettingContainerPane {
    private static Logger log = LogManager.getLogger(RelationSettingContainerPane.class);
    private TableView<Object> tableView = new TableView<>();

    public RelationSettingContainerPane(SettingContainer settingContainer, ObjectSettingsController controller) {
        super(settingContainer, controller);
        // Without a controller the pane stays empty: no size, handlers or table are set up.
        if (controller==null) return;
        HBox.setHgrow(tableView, Priority.ALWAYS);
        setMinHeight(500.0);
        tableView.setMinHeight(490.0);
        tableView.setPrefHeight(tableView.getMinHeight());
        tableView.setPlaceholder(new Label(""));
        // A single dummy item makes the table draw one row instead of the empty placeholder label.
        tableView.getItems().add(new Object());
        draggableRegion = tableView;
        // Strong references for the weakly wrapped mouse handlers below; without them the handlers
        // could be collected and dragging would stop.
        pressedHandler = event -> mousePressed(event);
        draggedHandler = event -> mouseDragged(event);
        movedHandler = event -> mouseOver(event);
        releasedHandler = event -> mouseReleased(event);
        tableView.setOnMousePressed(new WeakEventHandler(pressedHandler));
        tableView.setOnMouseDragged(new WeakEventHandler(draggedHandler));
        tableView.setOnMouseMoved(new WeakEventHandler(movedHandler));
        tableView.setOnMouseReleased(new WeakEventHandler(releasedHandler));
        getHbContainer().getChildren().addAll(tableView, createSettingButton(), createRemoveButton());
    }

    public void rebuild(SettingRelationData data){
        // A zero height or the default-height flag keeps the 490 table and the 500 pane minimum;
        // otherwise a saved height of 300 gives the table 300 and the pane a minimum of 310.
        if (data.getHeight()!=0 && !data.isUseDefaultHeight()){
            setMinHeight(data.getHeight()+10);
            setting.setDefaultHeight(data.isUseDefaultHeight());
            tableView.setMinHeight(data.getHeight());
            tableView.setPrefHeight(data.getHeight());
        }
        setting.setTitleWidth(data.getTitleWidth());
        setting.setShowButton(data.isShowButton());
        changeParentHeight();
    }

    public double getTableHeight(){
        return tableView.getHeight();
    }
}
