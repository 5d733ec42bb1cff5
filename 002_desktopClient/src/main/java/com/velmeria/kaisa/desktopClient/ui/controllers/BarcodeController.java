/*
 * Shows a small dialog where a barcode ID is typed and sent to the server, optionally scoped to an
 * object type. init must run after the FXML fields are injected, since it binds the OK button and
 * sets the labels. setStage must be called before OK or Cancel can close the window. doOK passes
 * the text, the type ID or null, and the wait pane to the server call; it closes on a successful
 * result and otherwise keeps the dialog open with a warning.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.NumberTextField;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller of barcode window
 */
public class BarcodeController {
    public static Logger log = LogManager.getLogger(BarcodeController.class);

    @FXML
    Label lblBarcode; // label for barcode ID field
    
    @FXML
    NumberTextField tfBarcode; // barcode ID field
    
    @FXML
    Button btnOK; // OK button    
    
    @FXML
    Button btnCancel; // cancel button    

    private Loader application; // application

    /**
     * Used by setText and by every warning in doOK, so init must set it first.
     */
    private String resourceBundleName; // resource bundle name
    private Stage stage; // stage
    /**
     * Handed to the server call in doOK together with the barcode text.
     */
    private WaitPane pane;
    private ObjType objType;
    public void init(Loader application, String resourceBundleName, ObjType objType, WaitPane pane) {
        this.application = application;
        this.resourceBundleName = resourceBundleName;
        this.objType = objType;
        this.pane = pane;
        
        // disable OK button when barcode ID field is empty
        btnOK.disableProperty().bind(tfBarcode.textProperty().isNull().or(tfBarcode.textProperty().isEmpty()));
        
        setText();
    }

    /**
     * Sets control texts from resource bundle
     */
    public void setText() {
        ResourceBundle resourceBundle = MessageUtil.getResourceBundle(resourceBundleName);
        lblBarcode.setText(resourceBundle.getString("barcodeID"));
        btnOK.setText(resourceBundle.getString("barcodeBtnOK"));
        btnCancel.setText(resourceBundle.getString("barcodeBtnCancel"));
    }

    /**
     * Closes window
     */
    public void close() {
        // Fails with a NullPointerException if setStage was never called.
        stage.close();
    }

    /**
     * Sets current stage
     * @param stage stage
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * OK button event handler
     *
     * @param actionEvent
     */
    public void doOK(ActionEvent actionEvent) {
        // Checked again here even though the binding disables OK on empty text, so a call that
        // bypasses the button still gets the input warning.
        if (tfBarcode.getText() != null && !tfBarcode.getText().isEmpty()) {
            try {
                Result result = KaisaServer.processBarcode(tfBarcode.getText(), objType != null ? objType.getId() : null, pane);
                // A thrown exception and an unsuccessful result end the same way: the same warning
                // is shown and the dialog stays open.
                if(result.isSuccess()){
                    close();
                } else {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"),
                        MessageUtil.getResourceBundle(resourceBundleName).getString("stageBarcodeError"));
                }
            } catch (Exception e) {
                log.error("Error", e);
                Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"),
                        MessageUtil.getResourceBundle(resourceBundleName).getString("stageBarcodeError"));
            }
        } else {
            Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"),
                    MessageUtil.getResourceBundle(resourceBundleName).getString("stageBarcodeInputError"));
        }
    }
    
    public void doCancel() {
        close();
    }
}
