/*
 * Plays a file attribute's video inside a window or tab: init wires the controls and starts a
 * GetFileTask that downloads the file into a temporary file, and on success createPlayer opens it
 * in a MediaPlayer. Playback starts only when the player is READY and the view has been shown,
 * whichever comes last: onReady checks the shown flag and startPlayback checks the status. The
 * slider and time label follow the player, and the slider seeks when the user moves it. dispose
 * must be called when the view closes to cancel the download, release the player and delete the
 * temporary file.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.task.GetFileTask;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.model.Attribute;

import java.io.File;
import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Просмотр видео из файлового атрибута: файл загружается с сервера во временную папку и проигрывается
 */
public class VideoViewerController {

    private static final Logger log = LogManager.getLogger(VideoViewerController.class);

    /**
     * Button labels: PLAY is shown whenever the player is not playing, PAUSE while it plays.
     */
    private static final String PLAY = "\u25B6";
    private static final String PAUSE = "\u275A\u275A";

    @FXML
    private StackPane spMain;
    @FXML
    private MediaView mvVideo;
    @FXML
    private HBox hbControls;
    @FXML
    private Button btnPlay;
    @FXML
    private Slider slTime;
    @FXML
    private Label lblTime;
    @FXML
    private ProgressIndicator piLoad;

    /**
     * Temporary copy of the video; null if it could not be created.
     */
    private File file;
    private GetFileTask loadTask;
    /**
     * Null until the download succeeds and the media opens, and again after dispose.
     */
    private MediaPlayer mediaPlayer;
    //окно или вкладка показаны: воспроизведение начинается, как только видео готово
    private boolean shown;

    /**
     * Загрузка видео
     *
     * @param objId     ид объекта
     * @param attribute файловый атрибут
     * @param serial    номер записи
     * @param ext       расширение файла (с точкой)
     */
    public void init(Long objId, Attribute attribute, Long serial, String ext) {
        mvVideo.fitWidthProperty().bind(spMain.widthProperty());
        // The video fits the pane minus the control bar's height, so the bar stays visible at any
        // size.
        mvVideo.fitHeightProperty().bind(spMain.heightProperty().subtract(hbControls.heightProperty()));
        // Controls stay disabled until the player is ready, so a click on the play button never
        // reaches a null player.
        hbControls.setDisable(true);
        btnPlay.setText(PLAY);
        btnPlay.setOnAction(event -> {
            if (mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.play();
            }
        });
        slTime.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Seeks only while the user drags or when the value differs from playback by more than
            // 0.5 s, so slider updates driven by playback do not seek back. At 10.2 s the player
            // sets 10.2 and nothing happens, while a click at 60 s differs by 49.8 and seeks.
            if (mediaPlayer != null && (slTime.isValueChanging()
                    || Math.abs(newValue.doubleValue() - mediaPlayer.getCurrentTime().toSeconds()) > 0.5)) {
                mediaPlayer.seek(Duration.seconds(newValue.doubleValue()));
            }
        });

        try {
            // On failure the method returns before any download, leaving the player null and the
            // controls disabled.
            file = FileService.createTmpFile("video" + ext);
        } catch (IOException e) {
            log.error("Не удалось создать временный файл видео", e);
            Dialogs.showError(7, e);
            return;
        }
        loadTask = new GetFileTask(objId, attribute.getId(), serial, file, ext, false);
        // The player is built only after a successful download.
        loadTask.setOnSucceeded(event -> createPlayer());
        Loader.execute(loadTask);
    }

    private void createPlayer() {
        try {
            // An unreadable or unsupported file fails here; the spinner is then hidden and an
            // error shown.
            Media media = new Media(file.toURI().toString());
            mediaPlayer = new MediaPlayer(media);
        } catch (MediaException e) {
            log.error("Не удалось открыть видео " + file, e);
            piLoad.setVisible(false);
            Dialogs.showError(20, e);
            return;
        }
        mvVideo.setMediaPlayer(mediaPlayer);
        mediaPlayer.setOnReady(() -> {
            piLoad.setVisible(false);
            hbControls.setDisable(false);
            // The slider range is the duration in seconds, the same unit the slider and time
            // listeners use.
            slTime.setMax(mediaPlayer.getMedia().getDuration().toSeconds());
            showTime(Duration.ZERO);
            // Covers the case where the view was shown before the video was ready.
            if (shown) {
                mediaPlayer.play();
            }
        });
        mediaPlayer.currentTimeProperty().addListener((observable, oldValue, newValue) -> {
            // While the user drags, the slider is left alone so it does not jump under the
            // pointer.
            if (!slTime.isValueChanging()) {
                slTime.setValue(newValue.toSeconds());
            }
            showTime(newValue);
        });
        mediaPlayer.statusProperty().addListener((observable, oldValue, newValue) ->
                btnPlay.setText(newValue == MediaPlayer.Status.PLAYING ? PAUSE : PLAY));
        // stop rewinds to the start, so pressing play afterwards replays from the beginning.
        mediaPlayer.setOnEndOfMedia(() -> mediaPlayer.stop());
        mediaPlayer.setOnError(() -> {
            piLoad.setVisible(false);
            log.error("Ошибка воспроизведения видео " + file, mediaPlayer.getError());
            Dialogs.showError(20, mediaPlayer.getError());
        });
    }

    private void showTime(Duration time) {
        lblTime.setText(format(time) + " / " + format(mediaPlayer.getMedia().getDuration()));
    }

    private static String format(Duration duration) {
        // Unknown or missing durations show as 0:00:00. Example: 3725.4 s is cut to 3725, giving
        // 1:02:05; hours are not zero-padded.
        int seconds = duration == null || duration.isUnknown() ? 0 : (int) duration.toSeconds();
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Просмотр в отдельном окне: воспроизведение начинается при показе окна
     */
    public void setStage(Stage stage) {
        // Replaces any earlier onShown handler of the stage.
        stage.setOnShown(event -> startPlayback());
    }

    /**
     * Просмотр во вкладке: вкладка добавлена, воспроизведение начинается
     */
    public void buildTab() {
        startPlayback();
    }

    private void startPlayback() {
        shown = true;
        // If the player is not ready yet, onReady starts playback later because shown is now true.
        if (mediaPlayer != null && mediaPlayer.getStatus() == MediaPlayer.Status.READY) {
            mediaPlayer.play();
        }
    }

    /**
     * Остановка загрузки и воспроизведения, удаление временного файла
     */
    public void dispose() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        if (mediaPlayer != null) {
            // The view is detached before the player is disposed, and the field is cleared so
            // later calls skip it.
            mvVideo.setMediaPlayer(null);
            mediaPlayer.dispose();
            mediaPlayer = null;
        }
        if (file != null) {
            // deleteQuietly ignores failures, such as a file that is still in use.
            FileUtils.deleteQuietly(file);
        }
    }
}
