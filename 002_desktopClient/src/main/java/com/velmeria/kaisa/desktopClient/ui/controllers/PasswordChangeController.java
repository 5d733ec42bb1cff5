/*
 * Dialog controller for changing the logged-in user's password. savePassword checks the old
 * password locally: it hashes the login plus the typed text and compares the result with the hash
 * kept in the current ServerParam. It then checks that the new and confirmation fields match, and
 * only then sends the change to the server on a background task while the wait box is shown. On
 * success it updates the stored hashes in memory and in the saved server list, then closes; on
 * failure it shows the server's message in the error label. cancelLoginReq cancels the pending
 * request, and setStage must precede any close.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.ServerParam;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.WaitBox;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Result;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PasswordChangeController {
    public static Logger log = LogManager.getLogger(PasswordChangeController.class);
    @FXML
    Label lblOldPassword;
    @FXML
    PasswordField tfOldPassword;
    @FXML
    Label lblNewPassword;
    @FXML
    PasswordField tfNewPassword;
    @FXML
    Label lblConfirmPassword;
    @FXML
    PasswordField tfConfirmPassword;
    @FXML
    Label lblError;
    @FXML
    Button btnSave;
    @FXML
    Button btnCancel;
    @FXML
    WaitBox vbWait;

    private Loader application;
    private String resourceBundleName;
    /**
     * Kept as a field so the task can pass itself to the server call and cancelLoginReq can reach
     * it; it holds only the latest request.
     */
    private Task<Result> authTask;
    private Stage stage;

    public void init(Loader application, String resourceBundleName) {
        this.application = application;
        this.resourceBundleName = resourceBundleName;
        // Lets the user abort the request from the wait overlay, whose text reuses the cancel
        // caption.
        vbWait.setShowCancelButton(true);
        lblError.setVisible(false);
        setText();
    }

    public void setText() {
        ResourceBundle resourceBundle = MessageUtil.getResourceBundle(resourceBundleName);
        lblOldPassword.setText(resourceBundle.getString("lblOldPassword"));
        lblNewPassword.setText(resourceBundle.getString("lblNewPassword"));
        lblConfirmPassword.setText(resourceBundle.getString("lblConfirmPassword"));
        btnSave.setText(resourceBundle.getString("btnSave"));
        btnCancel.setText(resourceBundle.getString("btnCancel"));
        vbWait.setText(resourceBundle.getString("btnCancel"));
    }

    public void savePassword() {
        ResourceBundle resourceBundle = MessageUtil.getResourceBundle(resourceBundleName);
        // Example: with login "admin" and typed "old1", the check passes only if
        // createHash("adminold1") equals the stored hash. An empty field fails before any hashing.
        if (tfOldPassword.getText() == null || tfOldPassword.getText().isEmpty() || !application.getServerParam().getPasswordHash().equals(Loader.createHash(application.getServerParam().getLogin() + tfOldPassword.getText()))) {
            lblError.setText(resourceBundle.getString("lblOldPasswordError"));
            lblError.setVisible(true);
            tfOldPassword.requestFocus();
        } else if (tfNewPassword.getText() != null && tfConfirmPassword.getText() != null && !tfNewPassword.getText().isEmpty() && !tfConfirmPassword.getText().isEmpty() && tfNewPassword.getText().equals(tfConfirmPassword.getText())) {
            // Captured as a final local, so the task uses the value read at this moment rather
            // than later edits to the field.
            final String password = tfNewPassword.getText();
            lblError.setVisible(false);
            authTask = new Task<Result>() {
                @Override
                protected Result call() {
                    return KaisaServer.updatePassword(application.getServerParam().getLogin(), password, Loader.createHash(application.getServerParam().getLogin() + password), authTask);
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    vbWait.visibleProperty().unbind();
                    if (getValue().isSuccess()) {
                        if (Loader.getUser() != null) Loader.getUser().setPassword(Loader.createHash(Loader.getUser().getLogin() + password));
                        application.getServerParam().setPasswordHash(Loader.createHash(application.getServerParam().getLogin() + password));
                        // Reloads the saved server list and patches each entry whose title and URL
                        // both match the current server, ignoring case, so the stored copy agrees
                        // with the in-memory hash.
                        ArrayList<ServerParam> serverParams = application.loadServerParams();
                        for (ServerParam sp : serverParams) {
                            if (sp.getTitle() != null && sp.getTitle().equalsIgnoreCase(application.getServerParam().getTitle()) && sp.getUrl() != null && sp.getUrl().equalsIgnoreCase(application.getServerParam().getUrl())) {
                                sp.setPasswordHash(application.getServerParam().getPasswordHash());
                            }
                        }
                        Loader.setChangePassword(false);
                        application.saveServerParams(serverParams);
                        stage.close();
                    } else {
                        // On failure the error text is taken from the result's language values
                        // under key 1.
                        lblError.setText((String) getValue().getLangValues().get(1L));
                        lblError.setVisible(true);
                    }
                }
            };

            // The wait box is visible exactly while the task runs; succeeded removes this binding
            // again.
            vbWait.visibleProperty().bind(authTask.runningProperty());
            Loader.execute(authTask);
        } else {
            lblError.setText(resourceBundle.getString("lblNewPasswordError"));
            lblError.setVisible(true);
            tfNewPassword.requestFocus();
        }
    }

    public void cancelLoginReq() {
        // Does nothing before the first save attempt or once the task is already cancelled.
        if (authTask != null && !authTask.isCancelled()) authTask.cancel();
    }

    public void cancelChange() {
        stage.close();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }
}
