/*
 * Drives a dialog where the user picks a key storage, then a certificate from it, and either signs
 * a batch of files or saves that pair as the default certificate. Selecting a storage loads its
 * certificates in a background task through Loader. Pressing OK asks for a password in a modal
 * window, then runs the chosen operation off the UI thread while the wait box is shown. init must
 * be called after FXML injection and before the dialog is used, since it wires the lists, the
 * selection listener and the button binding.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.model.CertData;
import com.velmeria.kaisa.desktopClient.model.FileSignData;
import com.velmeria.kaisa.desktopClient.model.KeyStoreData;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.CryptoProService;
import com.velmeria.kaisa.desktopClient.service.SignService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.WaitBox;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignController {
  public static Logger log = LogManager.getLogger(SignController.class);
  
  @FXML
  public ListView<KeyStoreData> lvStorages;
  @FXML
  public ListView<CertData> lvCertificates;
  @FXML
  public ScrollPane spStorages;
  @FXML
  public ScrollPane spCertificates;
  @FXML
  public WaitBox vbWait;

  @FXML
  TitledPane tpStorages;
  @FXML
  TitledPane tpCertificates;
  
  @FXML
  Button btnSign;
  @FXML
  Button btnClose;

  /**
   * Kept in a field because the selection model holds it only through a WeakChangeListener;
   * without this strong reference it could be garbage collected, and picking a storage would stop
   * loading certificates.
   */
  ChangeListener<KeyStoreData> changeListener;
  
  /**
   * Files to sign, set by init; sign passes each one to CryptoProService.signFile.
   */
  List<FileSignData> datas;

  /**
   * When true, OK saves the chosen certificate as default instead of signing, and setText labels
   * the button to match.
   */
  boolean chooseDefaultCertificate;
  /**
   * Set to true only after a signing run with no error message and no exception; the caller can
   * read it through getResult or isResult once the window has closed.
   */
  private boolean result;

  /**
   * Shows a storage by its name. fromString maps text back to the first item whose name matches
   * ignoring case, or returns null if none does, so "mystore" finds an item named "MyStore".
   */
  StringConverter<KeyStoreData> stringConverter = new StringConverter<KeyStoreData>() {
    @Override
    public String toString(KeyStoreData object) {
      return object.getName();
    }

    @Override
    public KeyStoreData fromString(String string) {
      for (KeyStoreData ksd : lvStorages.getItems()) {
        if (ksd.getName().equalsIgnoreCase(string)) {
          return ksd;
        }
      }
      return null;
    }
  };
  /**
   * Same lookup for certificates, keyed by title instead of name.
   */
  StringConverter<CertData> certStringConverter = new StringConverter<CertData>() {
    @Override
    public String toString(CertData object) {
      return object.getTitle();
    }

    @Override
    public CertData fromString(String string) {
      for (CertData ksd : lvCertificates.getItems()) {
        if (ksd.getTitle().equalsIgnoreCase(string)) {
          return ksd;
        }
      }
      return null;
    }
  };
  
  public void init(List<FileSignData> datas, List<KeyStoreData> keyStoreDatas) {
    init(datas, keyStoreDatas, false);
  }
  
  /**
   * Also gives the lists and scroll panes grow priority and fit-to-size so they share the
   * horizontal space. lvCertificates starts empty and is filled only when a storage is selected.
   */
  public void init(List<FileSignData> datas, List<KeyStoreData> keyStoreDatas, boolean chooseDefaultCertificate) {
    this.datas = datas;
    this.chooseDefaultCertificate = chooseDefaultCertificate;
    
    HBox.setHgrow(lvStorages, Priority.ALWAYS);
    HBox.setHgrow(lvCertificates, Priority.ALWAYS);
    HBox.setHgrow(spStorages, Priority.ALWAYS);
    spStorages.setFitToWidth(true);
    spStorages.setFitToHeight(true);
    HBox.setHgrow(spCertificates, Priority.ALWAYS);
    spCertificates.setFitToWidth(true);
    spCertificates.setFitToHeight(true);

    lvStorages.setItems(FXCollections.observableArrayList(keyStoreDatas));
    lvStorages.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    lvCertificates.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

    lvStorages.setCellFactory(listView -> new TextFieldListCell<KeyStoreData>(stringConverter));
    lvCertificates.setCellFactory(listView -> new TextFieldListCell<CertData>(certStringConverter));

    changeListener = (observable, oldValue, newValue) -> changeStorage(newValue);
    lvStorages.getSelectionModel().selectedItemProperty().addListener(new WeakChangeListener<>(changeListener));

    // Keeps OK disabled until a certificate is selected, so the OK path only runs with a selected
    // certificate.
    btnSign.disableProperty().bind(lvCertificates.getSelectionModel().selectedItemProperty().isNull());

    setText();
  }

  /**
   * Loads the certificates of the newly selected storage off the UI thread. succeeded runs on the
   * FX thread and clears the old selection before replacing the items, which disables OK again
   * until the user picks from the new list.
   */
  private void changeStorage(KeyStoreData ksd) {
    Task<List<CertData>> task = new Task<List<CertData>>() {
      @Override
      protected void succeeded() {
        super.succeeded();
        lvCertificates.getSelectionModel().clearSelection();
        lvCertificates.setItems(FXCollections.observableArrayList(getValue()));
      }

      @Override
      protected List<CertData> call() throws Exception {
        return CryptoProService.getCertificatesFromStorage(ksd.getKs());
      }
    };
    Loader.execute(task);
  }

  public void doOK(ActionEvent actionEvent) {
    if (chooseDefaultCertificate) {
      chooseDefaultCertificate(actionEvent);
    } else {
      sign(actionEvent);
    }
  }
  
  /**
   * Asks for the password and, only if it is neither null nor empty, saves the selected storage
   * and certificate as default in a background task. The wait box is shown right after the task is
   * queued and hidden again in succeeded or failed, both of which run on the FX thread.
   */
  public void chooseDefaultCertificate(ActionEvent actionEvent) {
    KeyStoreData ksd = lvStorages.getSelectionModel().getSelectedItem();
    CertData cd = lvCertificates.getSelectionModel().getSelectedItem();
    String password = showPasswordDialog(ksd, cd);
    if (password != null && !password.isEmpty()) {
      
      Task<Boolean> task = new Task<Boolean>() {
        @Override
        protected void succeeded() {
          super.succeeded();
          vbWait.setVisible(false);
          close(actionEvent);
        }

        @Override
        protected void failed() {
          super.failed();
          vbWait.setVisible(false);
          log.error("Error", getException());
          Dialogs.showError(15, getException());
        }

        @Override
        protected Boolean call() throws Exception {
          SignService.setDefaultCertificate(ksd, cd, password);
          return null;
        }
      };
      Loader.execute(task); 
      vbWait.setVisible(true);
    }
  }
  
  /**
   * Signs every file in datas with the selected certificate and password. A non-empty string from
   * signFile marks the run as failed, but the loop goes on with the remaining files. An exception
   * stops the loop, is logged, and also marks the run as failed.
   */
  public void sign (ActionEvent actionEvent) {
    KeyStoreData ksd = lvStorages.getSelectionModel().getSelectedItem();
    CertData cd = lvCertificates.getSelectionModel().getSelectedItem();
    String password = showPasswordDialog(ksd, cd);
    if (password != null && !password.isEmpty()) {
      
      Task<Boolean> task = new Task<Boolean>() {
        @Override
        protected void succeeded() {
          super.succeeded();
          vbWait.setVisible(false);
          // On success it shows an info dialog, records result and closes the window; otherwise
          // only a warning is shown and the window stays open.
          if (getValue()) {
            Dialogs.showInfo(MessageUtil.getMessage("signStageMessages", "successSignTitle"), MessageUtil.getMessage("signStageMessages", "successSignText"));
            result = true;
            close(actionEvent);
          } else {
            Dialogs.showWarning(MessageUtil.getMessage("signStageMessages", "errorSignTitle"), MessageUtil.getMessage("signStageMessages", "errorSignText")); 
          }
        }

        @Override
        protected Boolean call() throws Exception {
          boolean result = true;
          try {
            for(FileSignData data : datas) {
              String res = CryptoProService.signFile(ksd, cd, password, data);
              if (res != null && !res.isEmpty()) {
                result = false;
              }
            }
          } catch (Exception e) {
            result = false;
            log.error(MessageUtil.getMessage("signStageMessages", "errorSignTitle"), e);
            // call runs on a background thread, so the error dialog has to be posted to the FX
            // thread.
            Platform.runLater(() -> Dialogs.showError(15, e));
          }
          return result;
        }
          
      };
      Loader.execute(task);
      vbWait.setVisible(true);
    }
  }
  
  /**
   * Opens the password window modally and blocks until it closes, then returns what
   * PasswordDialogController holds. If the FXML cannot be loaded, it logs the error, shows an
   * error dialog and returns null, which both callers treat as no password.
   */
  public String showPasswordDialog (KeyStoreData ksd, CertData cd) {
    try {
      WindowData window = new WindowBuilder("/fxml/passwordDialog.fxml", MessageUtil.getMessage("signStageMessages", "passwordTitle")).build();
      PasswordDialogController passwordDialogController = (PasswordDialogController) window.getController();
      passwordDialogController.init(ksd, cd);
      window.showAndWait();
      return passwordDialogController.getPassword();
    } catch (IOException e) {
      log.error("Error", e);
      Dialogs.showError(14, e);
    }
    return null;
  }
  
  /**
   * Finds the window through the node that fired the event, so actionEvent must come from a
   * control inside this dialog's scene.
   */
  public void close(ActionEvent actionEvent) {
    Node source = (Node) actionEvent.getSource();
    Stage stage = (Stage) source.getScene().getWindow();
    stage.close();
  }
  
  public void setText() {
    ResourceBundle rb = MessageUtil.getResourceBundle("signStageMessages");
    tpStorages.setText(rb.getString("tpStorages"));
    tpCertificates.setText(rb.getString("tpCertificates"));
    if (chooseDefaultCertificate) {
      btnSign.setText(rb.getString("btnChoose"));
    } else {
      btnSign.setText(rb.getString("btnSign"));
    }
    btnClose.setText(rb.getString("btnClose"));
  }

  public boolean isChooseDefaultCertificate() {
    return chooseDefaultCertificate;
  }

  public void setChooseDefaultCertificate(boolean chooseDefaultCertificate) {
    this.chooseDefaultCertificate = chooseDefaultCertificate;
  }

  /**
   * getResult and isResult return the same field.
   */
  public boolean getResult() {
    return result;
  }

  public boolean isResult() {
    return result;
  }

  public void setResult(boolean result) {
    this.result = result;
  }
}
