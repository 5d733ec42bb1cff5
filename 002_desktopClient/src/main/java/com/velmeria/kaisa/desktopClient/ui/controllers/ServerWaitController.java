/*
 * Shows a waiting screen while a login for a saved server entry runs in the background. init sets
 * the labels, then starts a task that calls the Loader's userLogging with the entry's login and
 * stored hash and keeps the boolean it returns; when the task succeeds it closes the wait scene.
 * cancel stops the task and closes the scene itself.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.model.ServerParam;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

public class ServerWaitController {

    @FXML
    Label lblText;

    @FXML
    Button btnCancel;

    /**
     * Stays false until the background login call returns.
     */
    boolean result = false;
    private Task<Object> authTask;
    private Loader application;

    public void init(Loader application, ServerParam savedLogin) {
        this.application = application;
        setText();
        authTask = new Task<Object>() {
            @Override
            protected void succeeded() {
                super.succeeded();
                application.closeServerWaitScene();
            }

            @Override
            protected Object call() throws Exception {
                result = application.userLogging(savedLogin, savedLogin.getLogin(), savedLogin.getPasswordHash(),
                        true, true, true, this);
                return null;
            }
        };
        Loader.execute(authTask);
    }

    public void cancel() {
        authTask.cancel();
        application.closeServerWaitScene();
    }

    public boolean getResult() {
        return result;
    }

    public void setText() {
        lblText.setText(MessageUtil.getMessage("serverWaitMessages", "lblText"));
        btnCancel.setText(MessageUtil.getMessage("serverWaitMessages", "btnCancel"));
    }
}
