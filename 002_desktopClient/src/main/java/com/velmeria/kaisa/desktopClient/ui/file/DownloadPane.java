/*
 * A row that shows one transfer from a DownloadData: its direction, file name, formatted size, and
 * a progress bar with a percent label that follow the data's progress property. It has two
 * layouts. The list layout adds buttons that open the file's folder or cancel the transfer. The
 * compact layout opens the file history window on a double click. The progress listener and the
 * event handlers are registered through weak wrappers, and the fields hold the strong references
 * that keep them working while the pane is alive.
 */
package com.velmeria.kaisa.desktopClient.ui.file;

import com.velmeria.kaisa.desktopClient.model.DownloadData;
import com.velmeria.kaisa.desktopClient.service.SessionService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.util.Converter;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadPane extends HBox{

    private static Logger log = LogManager.getLogger(DownloadPane.class);

    private DownloadData downloadData;
    private Label lblType;
    private Label lblSize;

    private Button btnOpenFolder;
    private Button btnCancel;
    private ProgressBar progressBar;

    // listener and handlers are held here so their weak wrappers stay reachable
    private ChangeListener<Number> listener;

    /**
     * Package-private fields holding the strong references for the weak handlers; each is set only
     * in the layout branch that uses it.
     */
    EventHandler<ActionEvent> btnOpenFolderHandler;
    EventHandler<ActionEvent> btnCancelHandler;
    EventHandler<MouseEvent> mouseHandler;

    public DownloadPane(DownloadData data, boolean inList) {
        this.downloadData = data;

        setSpacing(5);
        setAlignment(Pos.CENTER_LEFT);

        lblType = new Label();
        Label lblName = new Label(data.getFilename());
        lblSize = new Label();
        // The size is reduced to a long before formatting, so any fractional part of the value is
        // dropped.
        Label lblSizeValue = new Label(Converter.convertSizeToString(Long.valueOf(data.getSize().longValue())));
        progressBar = new ProgressBar(0);
        Label lblPercent = new Label("0%");

        btnOpenFolder = new Button();
        btnCancel = new Button();

        // Progress is applied only when it rises, so an equal or lower value leaves the bar and
        // label unchanged. The percent keeps one truncated decimal: 0.12345 gives 123.45, which
        // becomes 123 and then 12.3%.
        listener = (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            if(newValue.doubleValue() > oldValue.doubleValue()){
                progressBar.setProgress(newValue.doubleValue());
                double progress = (double)((int)(newValue.doubleValue()*1000))/10.0;
                lblPercent.setText(progress+"%");
            }
        };

        downloadData.progressProperty().addListener(new WeakChangeListener<>(listener));

        if(inList){
            btnOpenFolder.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-99.png"));
            btnOpenFolderHandler = (ActionEvent event) -> openDirectory();
            btnOpenFolder.setOnAction(new WeakEventHandler<>(btnOpenFolderHandler));
            btnCancel.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Interface-71.png"));
            btnCancelHandler = (ActionEvent event) -> cancelDownload();
            btnCancel.setOnAction(new WeakEventHandler<>(btnCancelHandler));

            // The bar and label start from the current progress, because the listener only reacts
            // to later changes.
            progressBar.setProgress(downloadData.getProgress());
            double progress = (double)((int)(downloadData.getProgress()*1000))/10.0;
            lblPercent.setText(progress+"%");

            HBox hbName = new HBox(lblType, lblName);
            hbName.setSpacing(5);

            HBox hbSize = new HBox(lblSize, lblSizeValue);
            hbSize.setSpacing(5);

            HBox hbProgress = new HBox(progressBar, lblPercent);
            hbProgress.setSpacing(5);
            hbProgress.setAlignment(Pos.CENTER_LEFT);

            HBox.setHgrow(progressBar, Priority.ALWAYS);
            HBox.setHgrow(hbProgress, Priority.ALWAYS);

            VBox vbComponent = new VBox();

            vbComponent.setSpacing(5);
            // Equal minimum and maximum fix the text column at 550 pixels, and the progress bar
            // inside it is at least 480 pixels wide.
            vbComponent.setMinWidth(550);
            vbComponent.setMaxWidth(550);
            progressBar.setMinWidth(480);
            vbComponent.getChildren().addAll(hbName, hbSize, hbProgress);

            this.getChildren().addAll(vbComponent, btnOpenFolder, btnCancel);
        }else{
            // Only a primary-button double click opens the history. The same handler is set on the
            // bar and on the row, so a click on either one counts.
            mouseHandler = (MouseEvent mouseEvent) -> {
                if(mouseEvent.getButton().equals(MouseButton.PRIMARY)){
                    if(mouseEvent.getClickCount() == 2){
                        showFileHistory();
                    }
                }
            };
            progressBar.setOnMouseClicked(new WeakEventHandler<>(mouseHandler));
            setOnMouseClicked(new WeakEventHandler<>(mouseHandler));
            getChildren().addAll(lblType, lblName, progressBar, lblPercent);
        }

        // Both layouts finish by filling the localized texts.
        setText();
    }

    /**
     * For a download, the local file at the data's path is deleted if Loader still holds data for
     * that path and the file exists. Then the bar is reset, the file session is closed, both
     * buttons are disabled, and Loader removes this pane.
     */
    private void cancelDownload(){
        if(downloadData.getType() ==  DownloadData.DOWNLOAD){
            if(Loader.getDownloadData(downloadData.getFilepath()) != null){
                File file = new File(downloadData.getFilepath());
                if(file.exists()){
                    file.delete();
                }
            }
        }
        downloadData.progressProperty().removeListener(listener);
        progressBar.setProgress(0);
        SessionService.closeFileSession();
        btnCancel.setDisable(true);
        btnOpenFolder.setDisable(true);
        Loader.removeDownloadPane(this);
    }

    /**
     * Nothing happens unless the parent directory exists and the Desktop API is supported. The
     * open call runs inside a Task given to Loader.execute, and an IOException is logged and shown
     * as error 20.
     */
    public void openDirectory(){
        File file = new File(downloadData.getFilepath());
        if(file.getParentFile().exists() && Desktop.isDesktopSupported()){
            Task<Void> task = new Task<Void>(){
                @Override
                protected Void call() throws Exception {
                    try{
                        Desktop.getDesktop().open(file.getParentFile());
                    }catch(IOException e){
                        log.error("Error", e);
                        Dialogs.showError(20, e);
                    }
                    return null;
                }
            };
            Loader.execute(task);
        }
    }

    /**
     * The history stage opens modally only if it is not already showing, and showAndWait returns
     * when it is closed.
     */
    public void showFileHistory(){
        Stage stage = Loader.getFileHistoryStage();
        if(!stage.isShowing()){
            stage.showAndWait();
        }
    }

    /**
     * Texts come from the "fileMessages" bundle. Any type other than DOWNLOAD gets the upload
     * label.
     */
    public void setText(){
        ResourceBundle rb = MessageUtil.getResourceBundle("fileMessages");
        if(downloadData.getType() == DownloadData.DOWNLOAD){
            lblType.setText(rb.getString("lblTypeLoad"));
        }else{
            lblType.setText(rb.getString("lblTypeUpLoad"));
        }
        lblSize.setText(rb.getString("lblSize"));
        btnOpenFolder.setTooltip(ButtonUtil.getTooltip(rb.getString("btnOpenFolder")));
    }

    public DownloadData getDownloadData() {
        return downloadData;
    }

    public void setDownloadData(DownloadData downloadData) {
        this.downloadData = downloadData;
    }
}
