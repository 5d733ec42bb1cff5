/*
 * Modal password prompt for a key in a keystore. init stores the keystore and certificate data and
 * fills the labels. ok validates the typed password by reading the key under the certificate's
 * alias, and only a successful check sets result and closes the window. Callers read isResult and
 * getPassword afterwards; getPassword yields null unless ok succeeded.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.model.CertData;
import com.velmeria.kaisa.desktopClient.model.KeyStoreData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PasswordDialogController {
    public static Logger log = LogManager.getLogger(PasswordDialogController.class);
    public Label lblText;
    public Label lblPassword;
    public TextField tfPassword;
    public Button btnOK;
    public Button btnCancel;

    private boolean result;
    KeyStoreData ksd;
    CertData cd;


    public void init(KeyStoreData ksd, CertData cd) {
        this.ksd = ksd;
        this.cd = cd;
        setText();
    }

    public boolean isResult() {
        return result;
    }

    public boolean checkPassword() {
        String password = tfPassword.getText();
        // Without keystore or certificate data, no password can be accepted.
        if (ksd == null || cd == null) {
            return false;
        }

        try {
            ksd.getKs().load(null, null);
            // a wrong password makes getKey throw
            ksd.getKs().getKey(cd.getAlias(), password.toCharArray());
        } catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | CertificateException | IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public String getPassword() {
        return result ? tfPassword.getText() : null;
    }

    public void ok(ActionEvent actionEvent) {
        if (checkPassword()) {
            result = true;
            this.close(actionEvent);
        } else {
            ResourceBundle rb = MessageUtil.getResourceBundle("signStageMessages");
            Dialogs.showWarning(rb.getString("errorPasswordTitle"), rb.getString("errorPasswordText"));
        }
    }

    public void cancel(ActionEvent actionEvent) {
        this.close(actionEvent);
    }

    public void close(ActionEvent actionEvent) {
        // The stage is found from the control that fired the event, so cancel and a successful ok
        // need no stored stage reference.
        Node source = (Node) actionEvent.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    public void setText() {
        ResourceBundle rb = MessageUtil.getResourceBundle("signStageMessages");
        lblText.setText(rb.getString("lblPasswordText"));
        lblPassword.setText(rb.getString("lblPassword") + ":");
        btnOK.setText(rb.getString("btnOK"));
        btnCancel.setText(rb.getString("btnClose"));
    }

}
