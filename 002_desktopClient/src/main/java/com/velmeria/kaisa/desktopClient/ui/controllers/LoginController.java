/*
 * Drives the login form: init loads server connection parameters into a combo box, wires listeners
 * and localizes the labels, and it must run before the other methods because it sets application
 * and resourceBundleName. Choosing a server pre-fills the login and a stored password hash, and
 * the shared passwordHash flag records whether the password text is such a hash. processLogin
 * wraps authentication in a JavaFX Task passed to Loader.execute and ties the wait box's
 * visibility to the task's running state. On success the task closes the login scene, opens the
 * password change stage, or shows an error and clears the session.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.model.ServerParam;
import com.velmeria.kaisa.desktopClient.service.SessionService;
import com.velmeria.kaisa.desktopClient.ui.Language;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.SearchableComboBoxListener;
import com.velmeria.kaisa.desktopClient.ui.component.WaitBox;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.util.StringConverter;

/**
 * Контроллер окна ввода логина и пароля
 */

public class LoginController
{
    @FXML
    Label lblKaisa, lblLoginTitle, lblServerParam, lblLogin, lblPassword, lblError;

    @FXML
    ComboBox<ServerParam> cbServerParam;

    @FXML
    TextField tfLogin;

    @FXML
    PasswordField tfPassword;

    @FXML
    Button btnLogin, btnCancel, btnListServer;

    @FXML
    WaitBox vbWait;

    private Loader application;

    private String resourceBundleName; // Имя ресурсного бандла

    private Task<Boolean> authTask; // Задача для асинхронного запроса авторизации

    /**
     * Passed to userLogging so it knows whether tfPassword holds the stored hash or a typed
     * password.
     */
    private Boolean passwordHash = false; // Признак того, что пароль является хэш строкой

    /**
     * The listeners are kept in fields because they are registered only through weak wrappers, and
     * without a strong reference they could be collected and stop firing.
     */
    private ChangeListener<String> tfPasswordListener;

    private ChangeListener<ServerParam> cbServerParamListener;

    private EventHandler<ActionEvent> cancelEventHandler;

    /**
     * Инициализирует контроллер
     *
     * @param application         ссылка на класс запуска приложения
     * @param resourceBundleName  название файла ресурсного бандла
     * @param serverParams        массив параметров подключения к серверам
     */
    public void init(Loader application, String resourceBundleName, ArrayList<ServerParam> serverParams)
    {
        this.application = application;
        this.resourceBundleName = resourceBundleName;

        vbWait.setShowCancelButton(true);

        // Any edit of the password text drops the hash flag, so a typed password is sent as plain
        // text.
        tfPasswordListener = (observable, oldValue, newValue) -> passwordHash = false;
        cbServerParamListener = (observable, oldValue, newValue) -> setServerParam();

        tfPassword.textProperty().addListener(new WeakChangeListener<>(tfPasswordListener));
        cbServerParam.valueProperty().addListener(new WeakChangeListener<>(cbServerParamListener));

        // Selecting the first item here fires cbServerParamListener, which pre-fills login and
        // password through setServerParam.
        setServerParams(serverParams);

        cbServerParam.setConverter(new StringConverter<ServerParam>() {
            @Override
            public String toString(ServerParam object) {
                // Display text is the parameter's own string followed by its login in parentheses;
                // a null item shows as an empty string.
                return object != null ? (object + " (" + object.getLogin() + ")") : "";

            }

            @Override
            public ServerParam fromString(String string) {
                // Reverse lookup rebuilds the same display text for each item; text that matches
                // no item, such as a partly typed search, gives null.
                for (ServerParam param : cbServerParam.getItems()) {
                    String paramLogin = param + " (" + param.getLogin() + ")";
                    if (paramLogin.equals(string)) {
                        return param;
                    }
                }
                return null;
            }
        });

        new SearchableComboBoxListener<>(cbServerParam);

        lblError.setVisible(false);

        setText();

        // With no servers supplied, the server settings form is opened and the list is reloaded
        // from what it returns.
        if ( cbServerParam.getItems().isEmpty() && application != null) {
            setServerParams(application.showServerParams(false));
        }
    }

    /**
     * Заполняет список серверов наборами параметров доступа
     * @param serverParams список серверов
     */
    private void setServerParams(ArrayList<ServerParam> serverParams)
    {
        // Clearing first makes repeated calls replace the list rather than append; an empty list
        // leaves the login button disabled.
        cbServerParam.getItems().clear();
        cbServerParam.getItems().addAll(serverParams);
        if (cbServerParam.getItems().size() > 0) {
            cbServerParam.getSelectionModel().selectFirst();
            btnLogin.setDisable(false);
        } else {
            btnLogin.setDisable(true);
        }
    }

    /**
     * Заполняет все надписи формы, используя текущий язык
     */
    public void setText()
    {
        // The bundle is fetched on every call, so calling this after MessageUtil.setLanguage shows
        // the new language.
        ResourceBundle resourceBundle = MessageUtil.getResourceBundle(this.resourceBundleName);
        lblKaisa.setText(resourceBundle.getString("kaisa"));
        lblLoginTitle.setText(resourceBundle.getString("lblLoginTitle"));
        lblServerParam.setText(resourceBundle.getString("lblServer"));
        lblLogin.setText(resourceBundle.getString("lblLogin"));
        tfLogin.setPromptText(resourceBundle.getString("lblLogin"));
        lblPassword.setText(resourceBundle.getString("lblPassword"));
        tfPassword.setPromptText(resourceBundle.getString("lblPassword"));
        lblError.setText(resourceBundle.getString("lblErrorLogin"));
        btnLogin.setText(resourceBundle.getString("btnLogin"));
        btnCancel.setText(resourceBundle.getString("btnCancel"));

        vbWait.setText(resourceBundle.getString("btnCancel"));
    }

    /**
     * Выполняет проверку введенных логина и пароля
     */
    public void processLogin()
    {
        // Запускаем задачу в отдельном потоке, чтобы не тормозить основной поток приложения
        authTask = new Task<Boolean>()
        {
            @Override
            protected void cancelled() {
                super.cancelled();
                // Unbinding releases the wait box from this task so a later processLogin can bind
                // it to a new one.
                vbWait.visibleProperty().unbind();
            }

            @Override
            protected void succeeded()
            {
                super.succeeded();
                vbWait.visibleProperty().unbind();
                // A false result is checked for a pending password change first; only otherwise is
                // the error shown, unless Loader flagged a session error, and the session cleared.
                if ((boolean) getValue())
                {
                    application.closeLoginScene();
                } else {
                    if (Loader.isChangePassword()) {
                        application.showPasswordChangeStage();
                    } else {
                        if (!Loader.userSessionError) {
                            lblError.setVisible(true);
                        }
                        SessionService.clearSession();
                    }
                }
            }

            @Override
            protected Boolean call() throws Exception {
                lblError.setVisible(false);
                // The task itself is passed along, and the result is false when no application is
                // set.
                return application != null ? application.userLogging((ServerParam) cbServerParam.getSelectionModel().getSelectedItem(), tfLogin.getText(), tfPassword.getText(), false, passwordHash, false, this) : false;
            }
        };
        // Bound before the task starts so the wait box appears while it runs and hides when it
        // stops.
        vbWait.visibleProperty().bind(authTask.runningProperty());

        // Held in a field for the same reason as the listeners, since the button gets only a weak
        // wrapper.
        cancelEventHandler = event -> authTask.cancel();

        vbWait.getBtnReqCancel().setOnAction(new WeakEventHandler<>(cancelEventHandler));

        Loader.execute(authTask);
    }

    /**
     * Отменяет запрос авторизации
     */
    public void cancelLoginReq() {
        // Guards against a call before any login attempt and against cancelling twice.
        if( authTask != null && !authTask.isCancelled()) {
            authTask.cancel();
        }
    }

    public void cancelLogin() {
        application.loginCancelled();
    }

    /**
     * Устанавливает язык приложения - русский
     */
    public void setRussian()
    {
        MessageUtil.setLanguage(Language.RUSSIAN);
        setText();
    }

    /**
     * Устанавливает язык приложения - английский
     */
    public void setEnglish()
    {
        MessageUtil.setLanguage(Language.ENGLISH);
        setText();
    }

    /**
     * Устанавливает параметры доступа к серверу
     */
    public void setServerParam()
    {
        // Fields are cleared and enabled first so a null selection leaves them empty.
        ServerParam serverParam = cbServerParam.getSelectionModel().getSelectedItem();
        lblError.setVisible(false);
        tfLogin.clear();
        tfLogin.setDisable(false);
        tfPassword.clear();
        tfPassword.setDisable(false);
        if (serverParam != null ) {
            tfLogin.setText(serverParam.getLogin());
            tfPassword.setText(serverParam.getPasswordHash());
            // Set after the password text because that setText fires tfPasswordListener, which
            // resets the flag to false.
            passwordHash = true;
        }
        // Switching server drops any session from the previous selection.
        SessionService.clearSession();
    }

    /**
     * Выводит форму настройки серверов при двойном клике по заголовку "Сервер" с нажатой клавишей Ctrl 
     * @param event событие нажатия мыши
     */
    public void ctrlClickServerLabel(MouseEvent event) {
        if ( event.getClickCount() == 2 && event.isControlDown() ) {
            clickServerLabel();
        }
    }

    /**
     * Выводит форму настройки серверов 
     */
    public void clickServerLabel() {
        // The list is reloaded from the form's result, so edits there replace the combo box
        // contents.
        if (application != null) {
            setServerParams(application.showServerParams());
        }
    }

}
