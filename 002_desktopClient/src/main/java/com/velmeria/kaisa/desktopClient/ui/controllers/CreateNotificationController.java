/*
 * Lets a user broadcast a text message to everyone through KaisaServer. The text area is prefilled
 * from the "notificationTemplate" application property, falling back to the resource bundle text.
 * doOK sends the message in a background task and closes the window only when sending succeeds.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;

import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CreateNotificationController {
    public static Logger log = LogManager.getLogger(CreateNotificationController.class);

    @FXML
    public Label lblText;
    @FXML
    public TextArea taText;
    @FXML
    public Button btnSend;
    @FXML
    public Button btnClose;
    @FXML
    public WaitPane wpMain;

    public void init() {
        setText();
    }

    public void setText() {
        ResourceBundle rb = MessageUtil.getResourceBundle("mainStageMessages");
        lblText.setText(rb.getString("lblTextCreateNotification"));
        taText.setText(SettingsUtil.getApplicationProperty("notificationTemplate", rb.getString("taTextCreateNotification")));
        btnSend.setText(rb.getString("btnSend"));
        btnClose.setText(rb.getString("btnClose"));
    }

    public void doOK(ActionEvent actionEvent) {
        // WaitPaneTask is tied to wpMain, which indicates the pane is busy while the message is
        // being sent.
        Task<Void> task = new WaitPaneTask<Void>(wpMain) {
            @Override
            protected void succeeded() {
                super.succeeded();
                close(actionEvent);
            }

            @Override
            protected Void call() throws Exception {
                KaisaServer.sendMessageToAll(taText.getText());
                return null;
            }
        };
        // Loader.execute runs the task, so call executes off the calling thread.
        Loader.execute(task);
    }

    public void close(ActionEvent actionEvent) {
        // закрывает stage, на котором находится элемент, вызвавший событие
        Node source = (Node) actionEvent.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }
}
