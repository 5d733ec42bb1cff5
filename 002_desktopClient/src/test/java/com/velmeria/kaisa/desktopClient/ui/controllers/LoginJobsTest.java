/*
 * Exercises login, password change forced by the server, the password cell of the connections
 * window, and saving a user property, all against the server stub from ServerTestBase.
 * Loader.userLogging returns whether the login succeeded, and Loader.isChangePassword is a static
 * flag read after it, true when a new password is demanded. Tests that end with a failed or
 * changed login rely on the @After method logging the main LOGIN account back in, so every test
 * starts from that session.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.ServerTestBase;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.ServerParam;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;

import java.util.ArrayList;
import java.util.Collections;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Вход, смена пароля по требованию сервера и пользовательские свойства - против заглушки сервера
 */
public class LoginJobsTest extends ServerTestBase {

    @After
    public void loginBack() {
        // Runs after every test, including the one that changes the password of "user", and fails
        // it if the main account can no longer log in.
        assertTrue(new Loader().userLogging(serverParam, LOGIN, PASSWORD, false, false, false, null));
    }

    @Test
    public void wrongPasswordIsRefused() {
        assertFalse(new Loader().userLogging(serverParam, LOGIN, "wrong", false, false, false, null));
        // A plain wrong password must not raise the change flag, which tells it apart from the
        // forced change case below.
        assertFalse(Loader.isChangePassword());
    }

    @Test
    public void forcedPasswordChange() throws Exception {
        Loader application = new Loader();
        // For the "user" account the stub refuses the old password but sets the change flag.
        assertFalse(application.userLogging(serverParam, "user", "user", false, false, false, null));
        assertTrue(Loader.isChangePassword());

        onFx(() -> {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/passwordChange.fxml"));
            Parent root = fxmlLoader.load();
            PasswordChangeController controller = fxmlLoader.getController();
            controller.init(application, "passwordChangeStageMessages");
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            controller.setStage(stage);
            controller.tfOldPassword.setText("user");
            controller.tfNewPassword.setText("new-secret");
            controller.tfConfirmPassword.setText("new-secret");
            // savePassword is called directly rather than through a button, and its effect on the
            // flag is waited for below.
            controller.savePassword();
            return null;
        });
        // Waits up to 500 × 20 ms, about 10 seconds, for the flag to clear; the assert after the
        // loop catches a timeout.
        for (int i = 0; i < 500 && Loader.isChangePassword(); i++) {
            Thread.sleep(20);
        }
        assertFalse(Loader.isChangePassword());
        // The old password must now be refused and the new one accepted, which shows the change
        // reached the stub and not only the local flag.
        assertFalse(application.userLogging(serverParam, "user", "user", false, false, false, null));
        assertTrue(application.userLogging(serverParam, "user", "new-secret", false, false, false, null));
    }

    @Test
    public void passwordCellLeftWithoutTypingKeepsPassword() throws Exception {
        // окно подключений (Loader.showServerParams): ячейку пароля открыли и закрыли Enter, пароль не вводили
        String hash = Loader.createHash(LOGIN + PASSWORD);
        ServerParam param = new ServerParam(1, "Заглушка", serverParam.getUrl(), LOGIN, hash, true);
        ServerParamController controller = onFx(() -> {
            WindowData window = new WindowBuilder("/fxml/serverParams.fxml", "").build();
            ServerParamController paramController = window.getController();
            paramController.init(loader, "serverParamStageMessages", new ArrayList<>(Collections.singletonList(param)));
            window.getStage().show();
            return paramController;
        });
        onFx(() -> {
            // Column 4 is opened as the password cell, so reordering the columns in
            // serverParams.fxml breaks this test.
            controller.tvServerParams.edit(0, (TableColumn<ServerParam, ?>) controller.tvServerParams.getColumns().get(4));
            return null;
        });
        onFx(() -> {
            // lookup returns the first node with the text-field style class, expected to be the
            // editor the cell opened.
            Node field = controller.tvServerParams.lookup(".text-field");
            // Enter released with empty text commits the edit without typing, which is the case
            // where the stored hash must survive.
            field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
            ((Stage) controller.tvServerParams.getScene().getWindow()).close();
            return null;
        });
        assertEquals(hash, param.getPasswordHash());
    }

    @Test
    public void userPropertySavedOnServer() {
        // The property is written to the server, then read back both from the server and through
        // SettingsUtil's getter, so both paths must agree.
        assertTrue(SettingsUtil.putUserDataProperty(SettingsUtil.USERPROPERTY, "show_id_object", "true"));
        assertEquals("true", KaisaServer.getUserData(SettingsUtil.USERPROPERTY).getProperty("show_id_object"));
        assertTrue(SettingsUtil.isShowIdObject());
    }
}
