/*
 * Shows a combobox of the given attributes in a small dialog and keeps the chosen one in result.
 * init must run before the dialog is shown, because it creates the combobox that doSave reads.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;

import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelectAttributeController {
    private static Logger log = LogManager.getLogger(SelectAttributeController.class);

    public Button btnSave;
    public Button btnCancel;
    public Label lblText;
    public HBox hbox;

    /**
     * Stays null when the user cancels, and also when Save is pressed with nothing selected.
     */
    public Attribute result;

    ComboBox<Attribute> fcbAttributes;

    /**
     * Builds the combobox on the given list and appends it to hbox, so calling this twice adds a
     * second combobox.
     */
    public void init(List<Attribute> attributes) {
        fcbAttributes = new ComboBox<>(FXCollections.observableList(attributes));
        hbox.getChildren().add(fcbAttributes);
        setText();
    }

    /**
     * Reads the selection before closing, since the window's Stage is closed right after.
     */
    public void doSave(ActionEvent actionEvent) {
        result = fcbAttributes.getValue();
        close(actionEvent);
    }

    public void doCancel(ActionEvent actionEvent) {
        close(actionEvent);
    }

    private void close(ActionEvent actionEvent) {
        Node source = (Node) actionEvent.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    public Attribute getResult() {
        return result;
    }

    public void setText() {
        ResourceBundle rb = MessageUtil.getResourceBundle("selectAttributeStageMessages");

        lblText.setText(rb.getString("lblText"));
        btnSave.setText(rb.getString("btnSave"));
        btnCancel.setText(rb.getString("btnCancel"));
    }
}
