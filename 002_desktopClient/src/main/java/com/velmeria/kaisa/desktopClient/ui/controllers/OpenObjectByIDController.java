/*
 * Dialog controller that opens an object by its numeric ID. init binds the Open button to the ID
 * field and fills the localized texts. doOpen first passes the ID to DockManager and, only if that
 * returns false, loads the object data on a background task. The task's success handler has three
 * outcomes: warn and close, warn and stay open when the object or its type is missing, or build an
 * OBJECT dock tab and close. setStage must be called before any path that closes the dialog, since
 * each close goes through the stored stage.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.NumberTextField;
import com.velmeria.kaisa.desktopClient.ui.docking.DockManager;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OpenObjectByIDController {
    public static Logger log = LogManager.getLogger(OpenObjectByIDController.class);
    @FXML
    Label lblObjectID;
    @FXML
    NumberTextField tfObjectID;
    @FXML
    Button btnOpen;
    @FXML
    Button btnCancel;

    private Loader application;
    private String resourceBundleName;
    private Stage stage;

    /**
     * Must run after FXML injection. The binding keeps Open disabled while the field is null or
     * empty, so doOpen normally gets some text to parse.
     */
    public void init(Loader application, String resourceBundleName) {
        this.application = application;
        this.resourceBundleName = resourceBundleName;
        btnOpen.disableProperty().bind(tfObjectID.textProperty().isNull().or(tfObjectID.textProperty().isEmpty()));
        setText();
    }

    public void setText() {
        ResourceBundle resourceBundle = MessageUtil.getResourceBundle(resourceBundleName);
        lblObjectID.setText(resourceBundle.getString("stageOpenObjectByIDEnterID"));
        btnOpen.setText(resourceBundle.getString("stageOpenObjectByIDBtnOpen"));
        btnCancel.setText(resourceBundle.getString("stageOpenObjectByIDBtnCancel"));
    }

    public void doCancel() {
        stage.close();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void doOpen(ActionEvent actionEvent) {

        Task<ObjData> task = new Task<ObjData>() {
            protected ObjData call() throws Exception {
                // The ID is parsed from the field text here and again before the task is started.
                return AppEngine.getInstance().getObjectService().getObjectData(Long.valueOf(tfObjectID.getText()), null, null);
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                // A non-empty task message counts as a load failure: the user sees a generic load
                // error and the dialog closes.
                if (getMessage() != null && !getMessage().isEmpty()) {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("errorMessages", "loadObjectError"));
                    stage.close();
                } else if (getValue().getObj() == null || getValue().getObjType() == null) {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getResourceBundle(resourceBundleName).getString("stageOpenObjectByIDObjectNotFound"));
                } else {
                    DockTab dockTab = new DockTab("OBJECT");
                    dockTab.setObjType(getValue().getObjType());
                    dockTab.setObjData(getValue());
                    dockTab.setCreateMenuItem(true);
                    // The tab is built with createMenuItem set and the object's type and data
                    // attached before it is handed to DockManager.
                    DockManager.addTab(dockTab.build(), null, false, false);
                    stage.close();
                }

            }
        };
        // A true result skips the load task entirely; only false leads to a server fetch and a new
        // tab.
        final boolean notShow = DockManager.openObjectTab(Long.valueOf(tfObjectID.getText()));
        if (!notShow) {
            Loader.execute(task);
        }
    }
}
