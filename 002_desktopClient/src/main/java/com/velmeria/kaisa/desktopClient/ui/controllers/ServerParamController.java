/*
 * Runs an editable JavaFX table of server connection entries. init builds the columns, fills the
 * table from the caller's list and wires button enabling; after that the FXML buttons call the do*
 * handlers. Every edit, add, delete and move changes one observable list, data, which backs the
 * table, so doSave reads the final order and values straight from it. An edited password is stored
 * as a hash of the login followed by the typed text. The certificate column lets the user pick a
 * file, which is imported into a local key store under a random alias.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.model.ServerParam;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.table.cell.ServerParamButtonCell;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.converter.IntegerStringConverter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerParamController {

    @FXML
    TableView<ServerParam> tvServerParams;

    @FXML
    Button btnMoveUp;

    @FXML
    Button btnMoveDown;

    @FXML
    Button btnAdd;

    @FXML
    Button btnDelete;

    @FXML
    Button btnSave;

    @FXML
    Button btnCancel;

    public static Logger log = LogManager.getLogger(ServerParamController.class);

    private Loader application;
    private String resourceBundleName;

    private TableColumn<ServerParam, Integer> colNum;
    private TableColumn<ServerParam, String> colTitle;
    private TableColumn<ServerParam, String> colUrl;
    private TableColumn<ServerParam, String> colLogin;
    private TableColumn<ServerParam, String> colPassword;
    private TableColumn<ServerParam, Button> colAddCertFile;

    /**
     * Backs tvServerParams and is the only list the handlers change. doSave copies it, so the
     * saved order is the row order on screen.
     */
    private ObservableList<ServerParam> data;

    /**
     * Localised title and text for the delete confirmation, filled by setText and read by
     * doDelete.
     */
    private String dlgDeleteTitle;
    private String dlgDeleteText;

    /**
     * Both listeners are registered only through weak wrappers, so these fields are what keeps
     * them reachable. Without them the listeners could be garbage collected and silently stop
     * firing.
     */
    ChangeListener<ServerParam> serverParamChangeListener;
    EventHandler<TableColumn.CellEditEvent<ServerParam, String>> colPasswordHandler;

    /**
     * Must run after FXML injection, because it uses the injected table and buttons. It ends by
     * calling setText, which needs the columns created here.
     */
    public void init(Loader application,
                     String resourceBundleName,
                     ArrayList<ServerParam> serverParams) {
        this.application = application;
        this.resourceBundleName = resourceBundleName;

        colNum = new TableColumn<>();
        colNum.setMinWidth(50);
        colNum.setCellValueFactory(new PropertyValueFactory<>("num"));
        // Uses the stock text cell with an Integer converter, unlike the other text columns, which
        // use createEditCell.
        colNum.setCellFactory(TextFieldTableCell.forTableColumn(new IntegerStringConverter()));

        colTitle = new TableColumn<>();
        colTitle.setMinWidth(150);
        colTitle.setCellValueFactory(new PropertyValueFactory<>("title"));
        colTitle.setCellFactory(column -> createEditCell());

        colUrl = new TableColumn<>();
        colUrl.setMinWidth(200);
        colUrl.setCellValueFactory(new PropertyValueFactory<>("url"));
        colUrl.setCellFactory(column -> createEditCell());

        colLogin = new TableColumn<>();
        colLogin.setMinWidth(120);
        colLogin.setCellValueFactory(new PropertyValueFactory<>("login"));
        colLogin.setCellFactory(column -> createEditCell());

        colPassword = new TableColumn<>();
        colPassword.setCellValueFactory(new PropertyValueFactory<>("passwordHash"));
        colPassword.setCellFactory((column) -> createEditCell());
        // Looks up the edited row by the event's table position and stores the hash of that row's
        // login followed by the new text. An empty password with login "admin" is therefore hashed
        // from "admin".
        colPasswordHandler = event -> ((ServerParam) event.getTableView().getItems()
                .get(event.getTablePosition().getRow()))
                .setPasswordHash(Loader.createHash(((ServerParam) event.getTableView().getItems()
                        .get(event.getTablePosition().getRow()))
                        .getLogin() + event.getNewValue()));
        // Setting onEditCommit replaces the column's default commit handling, so for this column
        // only this handler and the cell's own commitEdit update the row.
        colPassword.setOnEditCommit(new WeakEventHandler<>(colPasswordHandler));
        colPassword.setMinWidth(80);
        colPassword.setPrefWidth(80);


        colAddCertFile = new TableColumn();
        colAddCertFile.setMinWidth(100);
        // The cell callback opens a file chooser over the table's window. A cancelled chooser
        // returns null and nothing is imported. The row object is returned unchanged.
        colAddCertFile.setCellFactory(ServerParamButtonCell.forTableColumn("Добавить", (ServerParam p) -> {
            Stage stage = (Stage) tvServerParams.getScene().getWindow();
            FileChooser fileChooser = new FileChooser();
            File file = fileChooser.showOpenDialog(stage);
            if (file != null) {
                addCertToLocalStore(file);
            }
            return p;
        }));

        //колонки
        data = FXCollections.observableArrayList(serverParams);
        // The table shows data itself, not the caller's list, so additions and removals affect
        // only this copy until doSave.
        tvServerParams.setItems(data);
        tvServerParams.getColumns().addAll(colNum, colTitle, colUrl, colLogin, colPassword, colAddCertFile);
        tvServerParams.setPrefWidth(900);

        //кнопки
        btnDelete.disableProperty().bind(tvServerParams.
                getSelectionModel().selectedItemProperty().isNull());
        // Nothing is selected yet, so both move buttons start disabled. The delete button is
        // instead bound to whether anything is selected.
        btnMoveUp.setDisable(true);
        btnMoveDown.setDisable(true);
        // Recomputes both move buttons on every selection change. With three rows, selecting index
        // 0 enables only Down, index 2 enables only Up, and index 1 enables both. A null selection
        // leaves both disabled.
        serverParamChangeListener = (ObservableValue<? extends ServerParam> observable, ServerParam oldValue, ServerParam newValue) -> {
            btnMoveUp.setDisable(true);
            btnMoveDown.setDisable(true);
            if (newValue != null) {
                if (tvServerParams.getSelectionModel().getSelectedIndex() != 0) {
                    btnMoveUp.setDisable(false);
                }
                if (tvServerParams.getSelectionModel().getSelectedIndex() != data.size() - 1) {
                    btnMoveDown.setDisable(false);
                }
            }
        };
        tvServerParams.getSelectionModel().selectedItemProperty().addListener(new WeakChangeListener<>(serverParamChangeListener));

        setText();
    }

    /**
     * Builds a text cell that commits on Enter, on Tab or when the field loses focus, so edits are
     * not lost when the user clicks elsewhere.
     */
    private TableCell<ServerParam, String> createEditCell() {
        return new TableCell<ServerParam, String>() {
            private final TextField textField = new TextField();

            {
                // Checked on key release, so the commit happens after the key has been handled by
                // the field.
                textField.setOnKeyReleased(event -> {
                    if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB) {
                        commitEdit(textField.getText());
                    }
                });
                textField.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
                    if (!isNowFocused) {
                        commitEdit(textField.getText());
                    }
                });
            }

            // Loads the current value into the field and shows only the field while editing, then
            // focuses it so typing goes straight in.
            @Override
            public void startEdit() {
                super.startEdit();
                textField.setText(getItem());
                setGraphic(textField);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                textField.requestFocus();
            }

            // Empty rows clear both text and graphic so reused cells show nothing. A cell that is
            // still editing keeps the field visible with the new value.
            @Override
            public void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else {
                    if (isEditing()) {
                        textField.setText(item);
                        setGraphic(textField);
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    } else {
                        setText(item);
                        setContentDisplay(ContentDisplay.TEXT_ONLY);
                    }
                }
            }

            @Override
            public void commitEdit(String newValue) {
                // The password cell shows the stored hash, so committing it unchanged would hash
                // the hash. An unchanged value cancels the edit instead.
                if (getTableColumn() == colPassword && newValue.equals(getItem())) {
                    cancelEdit();
                    return;
                }
                super.commitEdit(newValue);

                // Writes the value back by comparing the cell's column with the controller's
                // column fields. Only the title, url, login and password columns are handled here.
                ServerParam serverParam = getTableView().getItems().get(getIndex());
                TableColumn<ServerParam, String> tableColumn = getTableColumn();
                if (tableColumn == colTitle) {
                    serverParam.setTitle(newValue);
                } else if (tableColumn == colUrl) {
                    serverParam.setUrl(newValue);
                } else if (tableColumn == colLogin) {
                    serverParam.setLogin(newValue);
                } else if (tableColumn == colPassword) {
                    serverParam.setPasswordHash(Loader.createHash(serverParam.getLogin() + newValue));
                }
            }
        };
    }

    /**
     * Reads the chosen file and passes it to Loader with a random 10-character letter-and-digit
     * alias, so repeated imports are unlikely to collide.
     */
    private void addCertToLocalStore(File certFile) {
        try {
            final String alias = RandomStringUtils.random(10, true, true);
            final InputStream certIn = FileUtils.openInputStream(certFile);
            Loader.addCertToLocalStore(certIn, alias);
        } catch (KeyStoreException | NoSuchAlgorithmException | IOException | CertificateException e) {
            log.error("Не удалось добавить сертификат", e);
            // The dialog is queued with runLater onto the JavaFX thread; the error is logged
            // first.
            Platform.runLater(() -> Dialogs.showError(53, e));
        }
    }

    /**
     * Loads all column headers, button labels, tooltips and delete-dialog strings from the bundle
     * named in init. A missing key makes getString throw.
     */
    public void setText() {
        ResourceBundle resourceBundle = MessageUtil.getResourceBundle(resourceBundleName);
        colNum.setText(resourceBundle.getString("colNum"));
        colTitle.setText(resourceBundle.getString("colTitle"));
        colUrl.setText(resourceBundle.getString("colUrl"));
        colLogin.setText(resourceBundle.getString("colLogin"));
        colPassword.setText(resourceBundle.getString("colPassword"));
        colAddCertFile.setText(resourceBundle.getString("colAddCert"));
        btnAdd.setTooltip(ButtonUtil.getTooltip(resourceBundle.getString("btnAdd")));
        btnDelete.setTooltip(ButtonUtil.getTooltip(resourceBundle.getString("btnDelete")));
        btnMoveUp.setTooltip(ButtonUtil.getTooltip(resourceBundle.getString("btnMoveUp")));
        btnMoveDown.setTooltip(ButtonUtil.getTooltip(resourceBundle.getString("btnMoveDown")));
        btnSave.setText(resourceBundle.getString("btnSave"));
        btnCancel.setText(resourceBundle.getString("btnCancel"));
        dlgDeleteTitle = resourceBundle.getString("dlgDeleteTitle");
        dlgDeleteText = resourceBundle.getString("dlgDeleteText");
    }

    /**
     * Does nothing when init has not set application. Otherwise it checks every row before saving,
     * so rows with duplicates are never written.
     */
    public void doSave(ActionEvent actionEvent) {
        if (application != null) {
            Set<String> checkerUniqueParam = new HashSet<>();
            boolean isUnique = true;

            for (ServerParam param : data) {
                // Title and login are joined with "-", so rows titled "A" with login "x" twice
                // give "A-x" twice. Each repeat queues its own warning and blocks the save.
                String titleLogin = param.getTitle() + "-" + param.getLogin();
                if (!checkerUniqueParam.add(titleLogin)) {
                    Platform.runLater(() -> Dialogs.showWarning("Ошибка сохранения!",
                            "Сочетание названия и логина " + titleLogin + " уже существует!"));
                    isUnique = false;
                }
            }
            if (isUnique) {
                ArrayList<ServerParam> serverParams = new ArrayList<>();
                // Passes a fresh ArrayList of the rows in table order, then closes the window only
                // after saving.
                serverParams.addAll(data);
                application.saveServerParams(serverParams);
                close(actionEvent);
            }
        }
    }

    public void doCancel(ActionEvent actionEvent) {
        close(actionEvent);
    }

    /**
     * Finds the window through the node that fired the event, so the event's source must be a node
     * inside this window.
     */
    private void close(ActionEvent actionEvent) {
        Node source = (Node) actionEvent.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    /**
     * Gives the new row one more than the highest existing num, regardless of row order. Nums 3
     * and 7 give 8, and an empty table gives 1. Only the title is set, to a placeholder; login,
     * url and password start as null.
     */
    public void doAdd() {
        int maxNum = 0;
        for (ServerParam sp : data) {
            if (sp.getNum() > maxNum) {
                maxNum = sp.getNum();
            }
        }
        data.add(new ServerParam(++maxNum, "<...>", null, null, null, false));
    }

    public void doDelete() {
        // Removes the selected row only when the confirmation dialog returns 1.
        if (Dialogs.showConfirmation(dlgDeleteTitle, dlgDeleteText) == 1) {
            data.remove(tvServerParams.getSelectionModel().getSelectedItem());
        }
    }

    /**
     * Moves the selected row one place up by removing it and reinserting it. Index 0 is left
     * alone.
     */
    public void doMoveUp(ActionEvent actionEvent) {
        int index = tvServerParams.getSelectionModel().getSelectedIndex();
        if (index != 0) {
            ServerParam serverParam = tvServerParams.getItems().get(index);
            tvServerParams.getItems().remove(index);
            tvServerParams.getItems().add(index - 1, serverParam);
            // Reselects the moved row, because removing it cleared the selection; the selection
            // listener then recomputes both move buttons for the new position.
            tvServerParams.getSelectionModel().select(index - 1);
        }
    }

    /**
     * Mirrors doMoveUp. The last row is left alone, and the moved row is reselected at index plus
     * one.
     */
    public void doMoveDown(ActionEvent actionEvent) {
        int index = tvServerParams.getSelectionModel().getSelectedIndex();
        if (index != tvServerParams.getItems().size() - 1) {
            ServerParam serverParam = tvServerParams.getItems().get(index);
            tvServerParams.getItems().remove(index);
            tvServerParams.getItems().add(index + 1, serverParam);
            tvServerParams.getSelectionModel().select(index + 1);
        }
    }
}
