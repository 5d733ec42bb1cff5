/*
 * Opens a link in the system browser on a new thread; failures are logged and reported in an error
 * dialog.
 */
package com.velmeria.kaisa.desktopClient.util;

import com.velmeria.kaisa.desktopClient.ui.Dialogs;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpUtil {

    private static final Logger log = LogManager.getLogger(HttpUtil.class);

    /**
     * Открытие ссылки в браузере системы (в отдельном потоке, как и остальные вызовы Desktop)
     *
     * @param link ссылка
     */
    public static void openLink(String link) {
        Thread thread = new Thread(() -> {
            try {
                Desktop.getDesktop().browse(new URI(link));
            } catch (IOException | URISyntaxException | UnsupportedOperationException e) {
                log.error("Не удалось открыть ссылку " + link, e);
                // The dialog is shown through Platform.runLater because this code runs on the new
                // thread, not on the JavaFX application thread.
                Platform.runLater(() -> Dialogs.showError(25, e));
            }
        });
        thread.start();
    }
}
