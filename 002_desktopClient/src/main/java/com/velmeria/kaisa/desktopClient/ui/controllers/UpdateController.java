/*
 * Controls the update window, which shows the update description in a web view. When loadUpdate is
 * true, it also runs an Updater task and tracks the download. The progress bar and status text are
 * bound to the Updater's progress and message, while updateCount sets the downloaded-amount label.
 * Cancel stops the updater if one was started and asks Loader to close the update scene.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.update.Updater;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.util.Converter;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.web.WebView;

public class UpdateController {

  @FXML
  BorderPane bpMain;
  
  @FXML
  Label lblUpdateDescription;
  @FXML
  WebView wvUpdateDescription;
  
  @FXML
  Label lblText;
  
  @FXML
  Label lblCount;
  
  @FXML
  Label lblAll;
  
  @FXML
  Label lblDownloaded;
  
  @FXML
  Label lblFrom;
  
  @FXML
  ProgressBar pbDownload;
  
  @FXML
  Button btnCancel;
  
  private Loader application;
  private Updater updater;
  
  private boolean loadUpdate;
  
  public void init(Loader application, String updateType, Long size, String osVersions, boolean loadUpdate) {
    this.application = application;
    this.loadUpdate = loadUpdate;
    
    // Must run after loadUpdate is assigned, because setText chooses its labels by it.
    setText();
    // A history size of 0 keeps no back or forward entries for the loaded content.
    wvUpdateDescription.getEngine().getHistory().setMaxSize(0);
    wvUpdateDescription.getEngine().loadContent(createContent(KaisaServer.getUpdateDescription()));
    
    if (this.loadUpdate) {
      lblCount.setText("0");
      lblAll.setText(Converter.convertSizeToString(size) + ".");

      updater = new Updater(updateType, application, this, size, osVersions);
      pbDownload.progressProperty().bind(updater.progressProperty());
      // Both widths follow the VBox that holds the progress bar; the cast requires that parent to
      // be a VBox.
      pbDownload.prefWidthProperty().bind(((VBox)pbDownload.getParent()).widthProperty());
      wvUpdateDescription.prefWidthProperty().bind(((VBox)pbDownload.getParent()).widthProperty());
      lblText.textProperty().bind(updater.messageProperty());
      // Updater runs as a task through Loader.execute, and its progress reaches the UI through the
      // bindings above.
      Loader.execute(updater);
    } else {
      // In view-only mode the top region is removed and updater stays null.
      bpMain.setTop(null);
    }
  }
  
  public void updateCount(Long count) {
    lblCount.setText(Converter.convertSizeToString(count));
  }
  
  public Updater getUpdater() {
    return updater;
  }
  
  /**
   * updater is null in view-only mode, so the loadUpdate check must come before cancelling.
   */
  public void cancel() {
    if (loadUpdate) {
      updater.cancel();
    }
    application.closeLoadUpdateScene();
  }
  
  /**
   * False when no updater was created.
   */
  public boolean getResult() {
    return updater != null && updater.getResult();
  }
  
  public void setText() {
    if (loadUpdate) {
      lblText.setText(MessageUtil.getMessage("updateMessages", "lblText"));
      lblDownloaded.setText(MessageUtil.getMessage("updateMessages", "lblDownloaded"));
      lblFrom.setText(MessageUtil.getMessage("updateMessages", "lblFrom"));
      btnCancel.setText(MessageUtil.getMessage("updateMessages", "btnCancel"));
    } else {
      btnCancel.setText(MessageUtil.getMessage("updateMessages", "btnClose"));
    }
    lblUpdateDescription.setText(MessageUtil.getMessage("updateMessages", "lblUpdateDescription"));
  }
  
  /**
   * Wraps the description HTML in a body styled with the JavaFX default font family and size. A
   * default size of 13 yields "font-size:13.0;" with no unit, and null text yields an empty body.
   */
  private String createContent(String text) {
    StringBuilder sb = new StringBuilder();
    sb.append("<body style='margin: 2px; padding: 2px;");

    sb.append("font-family:\"").append(Font.getDefault().getFamily()).append("\";");
    sb.append("font-size:").append(Font.getDefault().getSize()).append(";");

    sb.append("overflow-x: auto; overflow-y: auto;'");
    sb.append(" onLoad='document.body.focus();'>");
    sb.append(text != null ? text : "");
    sb.append("</body>");
    
    return sb.toString();
  }
}
