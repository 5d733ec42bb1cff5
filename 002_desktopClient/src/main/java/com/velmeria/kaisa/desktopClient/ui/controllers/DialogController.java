/*
 * Shows a modal message dialog whose buttons, optional image, confirmation checkbox and scrollable
 * text are configured by init, and records which button type was pressed in result. When an error
 * is passed, the dialog registers itself in the shared Dialogs.errorDialogs map under its uuid, so
 * one press of button type 2 can close every registered error dialog. sendError bundles a short
 * report and the local log file into a temporary zip and posts it as a multipart request to the
 * session server's /error endpoint. startTimerForButton drives a countdown label on a chosen
 * button and calls back when it runs out. init must run after the FXML fields are injected and the
 * scene is attached to a Stage, because initOnCloseEvent reads the window.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.SessionService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.util.FileWorker;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DialogController {
    public static Logger log = LogManager.getLogger(DialogController.class);
    @FXML
    public CheckBox cbConfirm;

    public DialogController() {
    }

    @FXML
    VBox vboxText;
    @FXML
    ImageView imageView;

    @FXML
    Label lblText;

    @FXML
    HBox hbButtons;

    @FXML
    ScrollPane pScrollableText;

    @FXML
    Label lblScrollableText;

    /**
     * Stays -1 until a button handler runs, so callers can tell a window-close from a button
     * press.
     */
    private int result = -1;
    // strong references for the handlers that the buttons only hold weakly
    List<EventHandler> handlers = new ArrayList<>();
    private ResourceBundle resourceBundle;

    private Timeline timeline;

    /**
     * Random key for this instance in Dialogs.errorDialogs; it is removed when the window is
     * closed from its title bar.
     */
    private String uuid = UUID.randomUUID().toString();

    /**
     * Builds the dialog in place: loads the bundle, adds an extra checkbox row only when error is
     * non-null, creates one button per entry in buttons, optionally adds a log button, then fills
     * the texts and hooks the close request. Button labels come from bundle keys "btnType"
     * followed by the number, so each type passed must have a matching key.
     */
    public void init(String strImg, String text, String title, String scrollableText, String resourceBundleName,
                     boolean showConfirmation, Throwable error, Integer errorCode, Integer... buttons) {
        resourceBundle = MessageUtil.getResourceBundle(resourceBundleName);
        if (strImg != null && !strImg.isEmpty()) {
            imageView.setImage(ImageUtil.getImage(strImg));
        }
        // Created even without an error so the handlers can always query it; it is only put on
        // screen when error is non-null.
        CheckBox checkError = new CheckBox();
        if (error != null) {
            HBox hboxCheckError = new HBox();
            hboxCheckError.getChildren().add(checkError);
            vboxText.getChildren().add(hboxCheckError);
            Dialogs.errorDialogs.put(uuid, this);
        }

        cbConfirm.setText(resourceBundle.getString("cbConfirm"));
        cbConfirm.setVisible(showConfirmation);
        cbConfirm.setManaged(showConfirmation);
        if (buttons != null) {
            boolean defaultButton = false;
            boolean doNotShowLogButton = false;
            for (final Integer btnType : buttons) {
                // Button types 6 and 7, or error codes 6 and 4, suppress the extra log button; one
                // matching button anywhere in the list is enough.
                if (btnType == 6 || btnType == 7 ||
                        (errorCode != null && (errorCode == 6
                                || errorCode == 4))) {
                    doNotShowLogButton = true;
                }
                Button btn = new Button();
                btn.setUserData(btnType);
                btn.setText(resourceBundle.getString("btnType" + btnType));
                // Only the first button in the list gets the initial default flag.
                if (!defaultButton) {
                    defaultButton = true;
                    btn.setDefaultButton(true);
                }
                btn.setPrefWidth(120);
                // From here on the default flag follows focus, so Enter triggers whichever button
                // is focused.
                btn.defaultButtonProperty().bind(btn.focusedProperty());
                hbButtons.getChildren().add(btn);

                // The lambda keeps btnType, error and checkError, so each button reports its own
                // type and sends the report only when the error checkbox is ticked.
                EventHandler<ActionEvent> btnHandler = event -> {
                    result = btnType;

                    if (btnType == 2 && error != null && checkError.isSelected()) {
                        sendError(error);
                    }

                    // Both 6 and 7 end the process inside the handler, so the window-closing steps
                    // below are never reached for them.
                    if (btnType == 6) {
                        Loader.deleteActiveSession();
                        System.exit(100);
                    }
                    if (btnType == 7) {
                        System.exit(0);
                    }
                    // With an error present, type 2 closes all registered error dialogs, including
                    // this one; any other press closes only this window.
                    if (btnType == 2 && error != null) {
                        closeAllErrorWindows();
                    } else {
                        Node source = (Node) event.getSource();
                        Stage stage = (Stage) source.getScene().getWindow();
                        stage.close();
                    }
                };
                // The button holds the handler only weakly, so it is also added to handlers to
                // keep it reachable for the life of this controller.
                btn.setOnAction(new WeakEventHandler<>(btnHandler));
                handlers.add(btnHandler);
            }
            // The log button appears only when the title equals this exact literal and no
            // suppressing type or code was seen.
            if (title != null && !title.equals("") && title.equals("Ошибка") && !doNotShowLogButton) {
                Button showLogBtn = new Button();
                showLogBtn.setText("Показать лог");
                showLogBtn.setPrefWidth(120);
                String logs = null;
                // Error code 4 reads the local log file relative to the working directory; every
                // other case fetches the log from the server as UTF-8 while the dialog is being
                // built.
                if (errorCode != null && errorCode.equals(4)) {
                    File logFile = new File("logs" + File.separator + "kaisaDesktop.log");
                    try {
                        logs = new String(Files.readAllBytes(Paths.get(logFile.getAbsolutePath())));
                    } catch (IOException e) {
                        log.error("Error reading log file", e);
                    }
                } else {
                    logs = new String(KaisaServer.getLogsFromServer(), StandardCharsets.UTF_8);
                }
                final String finalLogs = logs;
                EventHandler<ActionEvent> btnHandler = event -> {
                    WindowData window = null;
                    try {
                        window = new WindowBuilder("/fxml/logWindow.fxml", "Лог ошибки").build();
                    } catch (IOException e) {
                        log.error("Не удалось построить окно для вывода лога ошибки", e);
                    }
                    if (window != null) {
                        LogController logController = (LogController) window.getController();
                        logController.init(finalLogs);
                        window.show();
                    }
                };
                showLogBtn.setOnAction(new WeakEventHandler<>(btnHandler));
                hbButtons.getChildren().add(showLogBtn);
                handlers.add(btnHandler);
            }
            checkError.setText(resourceBundle.getString("checkError"));
        }

        lblText.setText(text);

        // A null scrollableText both hides the pane and removes it from layout, so it takes no
        // space.
        if (scrollableText != null) {
            lblScrollableText.setText(scrollableText);
        } else {
            pScrollableText.setManaged(false);
            pScrollableText.setVisible(false);
        }

        initOnCloseEvent();

    }


    public int getResult() {
        return result;
    }

    /**
     * Steps: create two temp files, write the report header followed by the raw log bytes into the
     * .log file, zip it, post the zip, then delete both temp files. Returns true only when the
     * server answers 200 with a body.
     */
    public boolean sendError(Throwable error) {
        File logFile = new File("logs/kaisaDesktop.log");
        File tmpFile;
        File zipLogFile;
        try {
            tmpFile = File.createTempFile("tmplog", ".log");
            zipLogFile = File.createTempFile("tmplog", ".zip");
        } catch (IOException e) {
            log.error("Error", e);
            return false;
        }
        // Header lines go before the log contents in the same file, so the server receives a
        // single file.
        StringBuilder report = new StringBuilder();
        report.append("Сервер, при работе с которым произошла ошибка: ").append(SessionService.getServerUrl() != null ? SessionService.getServerUrl() : "unknown_server").
                append("\n")
                .append("Тип КАИСА-приложения: ").append(Loader.getTitle()).append("\n")
                .append("Ошибка: ").append(error.getMessage()).append("\n")
                .append("Лог приложения: ").append("\n");
        try (FileInputStream fis = new FileInputStream(logFile)) {
            try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                byte[] buffer = new byte[1024];
                int read;
                // The header is written once, before the 1024-byte copy loop appends the log.
                fos.write(report.toString().getBytes());
                while ((read = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            log.error("Error", e);

            if (!tmpFile.delete()) {
                log.error("Не удалось удалить файл:" + tmpFile.getAbsolutePath());
            }
            return false;
        }

        if (!FileWorker.zipIt(tmpFile, zipLogFile)) {
            log.error("Не удалось запаковать файл:" + tmpFile.getAbsolutePath());
            return false;
        }

        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(SessionService.getServerUrl() + "/error");
        FileBody file = new FileBody(zipLogFile);
        StringBody server = null;
        try {
            // The server URL is URL-encoded into its own form part; if it is null, an empty string
            // is sent instead.
            server = new StringBody(SessionService.getServerUrl() != null ?
                    URLEncoder.encode(SessionService.getServerUrl(), "UTF-8") : "", ContentType.TEXT_PLAIN);
        } catch (UnsupportedEncodingException e) {
            log.error("Error", e);
        }
        HttpEntity entity = MultipartEntityBuilder
                .create()
                .addPart("file", file)
                .addPart("server", server)
                .addPart("application", new StringBody("true", ContentType.TEXT_PLAIN))
                .build();
        httpPost.setEntity(entity);
        // Listing httpClient in the try-with-resources closes the client as well as the response
        // on every path.
        try (httpClient; CloseableHttpResponse response = httpClient.execute(httpPost)) {
            HttpEntity resEntity = response.getEntity();
            // A non-200 status, or a response without an entity, counts as a failure and the temp
            // files are deleted before returning.
            if (resEntity != null && response.getStatusLine().getStatusCode() == 200) {
                EntityUtils.consume(resEntity);
            } else {
                log.error("Не удалось отправить файл на сервер. Ответ сервера: " + response.getStatusLine().getStatusCode());

                if (!tmpFile.delete()) {
                    log.error("Не удалось удалить файл:" + tmpFile.getAbsolutePath());
                }
                if (!zipLogFile.delete()) {
                    log.error("Не удалось удалить файл:" + zipLogFile.getAbsolutePath());
                }
                return false;
            }

        } catch (IOException e) {
            log.error("Error", e);

            if (!tmpFile.delete()) {
                log.error("Не удалось удалить файл:" + tmpFile.getAbsolutePath());
            }
            if (!zipLogFile.delete()) {
                log.error("Не удалось удалить файл:" + zipLogFile.getAbsolutePath());
            }
            return false;
        }

        if (!tmpFile.delete()) {
            log.error("Не удалось удалить файл:" + tmpFile.getAbsolutePath());
        }
        if (!zipLogFile.delete()) {
            log.error("Не удалось удалить файл:" + zipLogFile.getAbsolutePath());
        }

        return true;
    }

    /**
     * Reflects the confirmation checkbox even when it was hidden, in which case it stays unticked
     * unless set elsewhere.
     */
    public boolean isConfirm() {
        return cbConfirm.isSelected();
    }

    /**
     * Closes the window through imageView's scene, so it works without an event source;
     * closeAllErrorWindows relies on it.
     */
    public void close() {
        Stage stage = (Stage) imageView.getScene().getWindow();
        stage.close();
    }

    /**
     * Finds buttons by the type stored in their user data and appends the remaining seconds to the
     * bundle label, e.g. "… (3)".
     */
    private void updateButtonText(int btnType, int timeRemaining) {
        hbButtons.getChildren().forEach(btn -> {
            int userDataBtnType = (Integer) btn.getUserData();
            if (userDataBtnType == btnType) {
                ((Button) btn).setText(resourceBundle.getString("btnType" + btnType) + " (" + timeRemaining + ")");
            }
        });
    }

    /**
     * Adds one key frame per second from 0 to seconds inclusive. For seconds = 3, frames at 0, 1,
     * 2 and 3 s show 3, 2, 1 and 0, and then onTimeFinished receives -1. Each call replaces the
     * stored timeline.
     */
    public void startTimerForButton(int seconds, int btnType, Consumer<Integer> onTimeFinished) {
        timeline = new Timeline();

        for (int i = 0; i <= seconds; i++) {
            int timeRemaining = seconds - i;
            KeyFrame frame = new KeyFrame(
                    Duration.seconds(i),
                    event -> updateButtonText(btnType, timeRemaining));
            timeline.getKeyFrames().add(frame);
        }

        timeline.setOnFinished(event -> onTimeFinished.accept(-1));
        timeline.play();
    }

    /**
     * Only stops the most recently started timeline; call it after startTimerForButton.
     */
    public void stopTimeLine() {
        timeline.stop();
    }

    /**
     * Closes every registered error dialog, then empties the shared map so no closed controller
     * stays referenced.
     */
    private void closeAllErrorWindows() {
        for (Map.Entry<String, DialogController> entry : Dialogs.errorDialogs.entrySet()) {
            entry.getValue().close();
        }

        Dialogs.errorDialogs.clear();

    }

    /**
     * Removes this dialog from the shared error map when the user closes the window, so a later
     * closeAllErrorWindows skips it.
     */
    private void initOnCloseEvent() {
        Stage stage = (Stage) imageView.getScene().getWindow();
        stage.setOnCloseRequest((WindowEvent event) -> {
            Dialogs.errorDialogs.remove(uuid);
            stage.close();
        });
    }

    public String getUuid() {
        return uuid;
    }
}
