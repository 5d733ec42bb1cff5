/*
 * Fills the splash window with the application type, version, server address and customer name,
 * and can turn it into a closable info box. With showCloseButton true, the download progress block
 * is hidden and removed from layout. The close button then closes the stage on a click or on Enter
 * or Escape. Both handlers are kept in fields because the button holds them only through
 * WeakEventHandler.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.service.SessionService;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;

import java.util.Objects;
import java.util.stream.Stream;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class SplashController {
  
  @FXML
  public ProgressBar pbDownloadMeta;
  @FXML
  public VBox vbDownloadMeta;
  @FXML
  public Label lblDownloadMeta;
  @FXML
  public Label lblServer;
  
  @FXML
  Label lblType;
  @FXML
  Label lblVersion;
  @FXML
  Label lblCustomer;
  @FXML
  Label lblLicence;
  @FXML
  Label lblWeb;
  @FXML
  Button btnClose;
  
  EventHandler<ActionEvent> actionEventHandler;
  EventHandler<KeyEvent> keyEventHandler;
  
  public void init(Loader application, boolean showCloseButton) {
    
    lblType.setText(provideAppType());
    lblVersion.setText(MessageUtil.getMessage("loginStageMessages", "version") + " " + Loader.version);
    lblServer.setText(MessageUtil.getMessage("loginStageMessages", "server") + " " + SessionService.getServerUrl());
    // Without a customer name, the licence label is hidden and lblCustomer keeps its FXML text.
    if (Loader.kaisaInfo != null && Loader.kaisaInfo.getCustomerName() != null) {
      lblCustomer.setText(Loader.kaisaInfo.getCustomerName());
    } else {
      lblLicence.setVisible(false);
    }
    lblDownloadMeta.setText("  " + MessageUtil.getMessage("loginStageMessages", "lblDownloadMeta"));
    
    if (showCloseButton) {
      vbDownloadMeta.setVisible(false);
      vbDownloadMeta.setManaged(false);
      // With the progress block unmanaged, lblWeb is placed at a fixed y of 7.
      lblWeb.setLayoutY(7d);

      btnClose.setVisible(true);
      actionEventHandler = event -> {
        Stage stage = (Stage) btnClose.getScene().getWindow();
        stage.close();
      };
      btnClose.setOnAction(new WeakEventHandler<>(actionEventHandler));
      btnClose.setText(MessageUtil.getMessage("loginStageMessages", "btnClose"));
      keyEventHandler = keyEvent -> {
          if (keyEvent.getCode() == KeyCode.ENTER || keyEvent.getCode() == KeyCode.ESCAPE) {
            btnClose.fire();
          }
      };
      btnClose.setOnKeyPressed(new WeakEventHandler<>(keyEventHandler));
      // Focusing the button lets its key handler receive Enter or Escape at once.
      btnClose.requestFocus();
    }
  }
  
  /**
   * Picks the first non-null of four values: the server property applicationType, the local
   * application property of the same name, the type name from Loader.kaisaInfo, and a fixed
   * default built from the kaisaType message. For example, if neither property is set but
   * kaisaInfo has a type name, that name is shown.
   */
  private String provideAppType() {
    String applicationTypeProperty = (String) KaisaServer.getAllProperties().get("applicationType");
    if (applicationTypeProperty == null) {
      applicationTypeProperty = SettingsUtil.getApplicationProperty("applicationType");
    }
    String appType = Loader.kaisaInfo != null ? Loader.kaisaInfo.getKaisaTypeName() : null;
    String orElseType = MessageUtil.getMessage("loginStageMessages", "kaisaType") + " " + "ПИК \"КАИСА\"";

    return Stream.of(applicationTypeProperty, appType)
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(orElseType);
  }
}
