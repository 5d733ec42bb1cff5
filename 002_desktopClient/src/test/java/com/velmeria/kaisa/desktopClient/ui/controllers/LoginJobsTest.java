/*
 * Exercises login against the server stub through Loader: a refused password, a login the server
 * answers by requiring a password change, the change made through the password-change form, and
 * saving a user property. Loader.isChangePassword is static state that the steps read across
 * calls. The After method logs the standard test user back in, so each test ends in the session
 * the next one expects.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.ServerTestBase;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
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
        // Runs after every test, including the one that ends logged in as "user", and fails if the
        // standard credentials are refused.
        assertTrue(new Loader().userLogging(serverParam, LOGIN, PASSWORD, false, false, false, null));
    }

    @Test
    public void wrongPasswordIsRefused() {
        assertFalse(new Loader().userLogging(serverParam, LOGIN, "wrong", false, false, false, null));
        assertFalse(Loader.isChangePassword());
    }

    @Test
    public void forcedPasswordChange() throws Exception {
        Loader application = new Loader();
        // For this account the login returns false but sets the change-password flag; the test
        // relies on both.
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
            controller.savePassword();
            return null;
        });
        // The save finishes asynchronously; the loop waits up to 500 × 20 ms, about 10 seconds,
        // for the flag to clear.
        for (int i = 0; i < 500 && Loader.isChangePassword(); i++) {
            Thread.sleep(20);
        }
        assertFalse(Loader.isChangePassword());
        // The old password must now fail and the new one succeed, so the change is proven on the
        // server, not only by the client flag.
        assertFalse(application.userLogging(serverParam, "user", "user", false, false, false, null));
        assertTrue(application.userLogging(serverParam, "user", "new-secret", false, false, false, null));
    }

    @Test
    public void userPropertySavedOnServer() {
        assertTrue(SettingsUtil.putUserDataProperty(SettingsUtil.USERPROPERTY, "show_id_object", "true"));
        // The value is read back from the server and then through SettingsUtil, checking both the
        // stored property and the client accessor.
        assertEquals("true", KaisaServer.getUserData(SettingsUtil.USERPROPERTY).getProperty("show_id_object"));
        assertTrue(SettingsUtil.isShowIdObject());
    }
}
