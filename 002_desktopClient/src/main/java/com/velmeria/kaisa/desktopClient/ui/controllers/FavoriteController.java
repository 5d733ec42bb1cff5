/*
 * Runs the favorites window, a table of saved object lists, in one of two modes that init picks
 * from its objType argument. With a null objType the window browses: the radio buttons choose own
 * or shared lists, the object-type combo loads that type's lists, and selecting a row previews its
 * contents in bpObjectList. With a non-null objType the window picks a target list: the given ids
 * or search results are added to the chosen row, and the window then closes. Editing is gated by
 * the btnEdit toggle, which is bound to the table's editability, and rows carry a changed flag
 * that save sends to the server and cancel reverts. Server work runs in Tasks through
 * Loader.execute with the vbWait overlay shown; call catches errors into the task message, and
 * succeeded shows that message as a warning.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.docking.DockManager;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.ui.table.cell.DateTableCell;
import com.velmeria.kaisa.desktopClient.ui.table.cell.TextTableCell;
import com.velmeria.kaisa.desktopClient.ui.table.cell.TextTableDataCell;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Favorite;
import com.velmeria.kaisa.model.FavoriteTable;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ObjTypeKind;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SortParam;
import com.velmeria.kaisa.model.ViewSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Контроллер для окна избранное
 */
public class FavoriteController {
    /**
     * Used only by open to log failures.
     */
    private static Logger log = LogManager.getLogger(FavoriteController.class);
    /**
     * Controls referenced by the controller; init reads every one of them, so all must be set
     * before it runs.
     */
    public SplitPane spMain;
    public VBox vbWait;
    public ComboBox<ObjType> cbObjType;
    public TableView<FavoriteTable> tbFavorites;
    public TableColumn<FavoriteTable, String> colName;
    public TableColumn<FavoriteTable, String> colComment;
    public TableColumn<FavoriteTable, Integer> colCount;
    public RadioButton rbOnlyMy;
    public RadioButton rbOnlyShared;
    public Button btnAdd;
    public Button btnOpen;
    public ToggleButton btnEdit;
    public Button btnDelete;
    public Button btnClean;
    public Button btnSave;
    public Button btnCancel;
    public Button btnTransfer;
    public BorderPane bpObjectList;
    public StackPane stpMain;
    public HBox hbButton;
    public HBox hbBottom;
    public Button btnOK;
    public Button btnClose;

    /**
     * Null in browse mode; in picker mode it fixes the object type used by add, open and the
     * initial list load.
     */
    private ObjType objType;
    /**
     * When non-null, addObjects adds the whole search to the chosen list instead of the individual
     * ids.
     */
    private SearchParamCollection searchParamCollection;
    private ArrayList<SortParam> sortParams;
    /**
     * Object ids added one by one by addObjects when searchParamCollection is null.
     */
    private ArrayList<Long> ids;
    /**
     * The cell currently being edited, reported by the cells through setEditingCell; save commits
     * it and cancel cancels it before they scan the rows.
     */
    private TableCell editingCell;
    /**
     * These listeners and handlers are registered only through weak wrappers, so the properties
     * hold them weakly; these fields keep them alive as long as the controller lives.
     */
    private ChangeListener<ObjType> objTypeChangeListener;
    private ChangeListener<Boolean> rbOnlyMyChangeListener;
    private ChangeListener<Boolean> rbOnlyShareChangeListener;
    private ChangeListener<FavoriteTable> tbFavoritesChangeListener;
    private ChangeListener<Boolean> btnSaveChangeListener;
    private ChangeListener<Boolean> btnCancelChangeListener;
    private EventHandler<MouseEvent> tbFavoritesMouseHandler;
    private EventHandler<ActionEvent> btnOKHandler;
    private EventHandler<KeyEvent> tbFavoritesKeyHandler;

    /**
     * Инициализация
     *
     * @param objType               - тип обьекта
     * @param searchParamCollection - коллекция параметров
     * @param sortParams            - коллекция параметров сортировки
     * @param ids                   - массив id добавляемых объектов(ов)
     */
    public void init(ObjType objType, SearchParamCollection searchParamCollection, ArrayList<SortParam> sortParams, ArrayList<Long> ids) {
        // Stores the arguments for addObjects, add and open; a null objType selects browse mode
        // below.
        this.objType = objType;
        this.searchParamCollection = searchParamCollection;
        this.sortParams = sortParams;
        this.ids = ids;
        if (objType == null) {
            // Reloads the table for the newly chosen object type in a background task; it does
            // nothing when the selection is cleared to null or while
            // MessageUtil.getChangeLanguage() is true.
            objTypeChangeListener = (observable, oldValue, newValue) -> {
                if (newValue != null && !MessageUtil.getChangeLanguage()) {
                    Task<ObservableList<FavoriteTable>> task = new Task<ObservableList<FavoriteTable>>() {
                        @Override
                        protected void succeeded() {
                            super.succeeded();
                            // A non-empty message means call caught an exception, so the table
                            // keeps its current rows and only the warning is shown.
                            if (getMessage() != null && !getMessage().isEmpty()) {
                                Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                            } else {
                                Platform.runLater(() -> {
                                    tbFavorites.setItems(getValue());
                                });
                                // Clearing the row selection fires tbFavoritesChangeListener with
                                // null, which does nothing, so no preview is built for a row of
                                // the old type.
                                tbFavorites.getSelectionModel().clearSelection();
                            }
                        }

                        @Override
                        protected ObservableList<FavoriteTable> call() throws Exception {
                            ObservableList<FavoriteTable> result;
                            try {
                                // The second argument carries the radio state, so the same type
                                // yields either own or shared lists.
                                ArrayList<Favorite> favorites = KaisaServer.getFavoriteList(newValue.getId(), rbOnlyShared.isSelected());
                                result = FXCollections.observableArrayList(favorites.stream().map(favorite -> new FavoriteTable(favorite)).collect(Collectors.toList()));
                            } catch (Exception e) {
                                // The failure text becomes the task message and an empty list is
                                // returned, so succeeded still runs and shows the warning instead
                                // of the task failing.
                                updateMessage(e.getMessage());
                                result = FXCollections.emptyObservableList();
                            }
                            return result;
                        }
                    };
                    Loader.execute(task);
                }
            };
            cbObjType.getSelectionModel().selectedItemProperty().addListener(new WeakChangeListener<>(objTypeChangeListener));

            // Both radio listeners refill the combo with object types for the current mode, select
            // the first one (which fires objTypeChangeListener and reloads the table), clear the
            // row selection and remove the preview; they act only when their button becomes
            // selected.
            rbOnlyMyChangeListener = (observable, oldValue, newValue) -> {
                if (newValue) {
                    Platform.runLater(() -> {
                        // getFavoriteOTList runs here on the FX thread, not in a Task.
                        cbObjType.setItems(FXCollections.observableArrayList(KaisaServer.getFavoriteOTList(rbOnlyShared.isSelected())));
                        cbObjType.getSelectionModel().selectFirst();
                        tbFavorites.getSelectionModel().clearSelection();
                        bpObjectList.setCenter(null);
                    });
                }
            };
            rbOnlyMy.selectedProperty().addListener(new WeakChangeListener<>(rbOnlyMyChangeListener));
            rbOnlyShareChangeListener = (observable, oldValue, newValue) -> {
                if (newValue) {
                    Platform.runLater(() -> {
                        cbObjType.setItems(FXCollections.observableArrayList(KaisaServer.getFavoriteOTList(rbOnlyShared.isSelected())));
                        cbObjType.getSelectionModel().selectFirst();
                        tbFavorites.getSelectionModel().clearSelection();
                        bpObjectList.setCenter(null);
                    });
                }
            };
            rbOnlyShared.selectedProperty().addListener(new WeakChangeListener<>(rbOnlyShareChangeListener));
            // This must come after the combo and radio listeners are registered, otherwise the
            // first fill of the combo and table would not happen.
            rbOnlyMy.setSelected(true); //вызовет перезаполнение cbObjType
            // Selecting a row fetches the view settings of the current object type in the
            // background, then builds an ObjectsListPane for that list's id and count, places it
            // in bpObjectList and shows its first page.
            tbFavoritesChangeListener = (observable, oldValue, newValue) -> {
                if (newValue != null) {
                    Task<Map<Long, ViewSetting>> task = new Task<Map<Long, ViewSetting>>() {
                        @Override
                        protected void succeeded() {
                            super.succeeded();
                            ObjectsListPane olp = new ObjectsListPane(null,
                                    cbObjType.getValue(),
                                    newValue.getCount(),
                                    null,
                                    null,
                                    null,
                                    true,
                                    true,
                                    newValue.getId());
                            olp.setViewSettingMap(getValue());
                            olp.build();
                            bpObjectList.setCenter(olp);
                            olp.showFirstPage();
                        }

                        @Override
                        protected Map<Long, ViewSetting> call() throws Exception {
                            // Reads the combo value on the worker thread; the pane built in
                            // succeeded reads it again on the FX thread.
                            return KaisaServer.getViewSettings(cbObjType.getValue().getId(), true);
                        }
                    };
                    Loader.execute(task);
                }
            };
            tbFavorites.getSelectionModel().selectedItemProperty().addListener(new WeakChangeListener<>(tbFavoritesChangeListener));
            // OK belongs to picker mode only, so it is hidden and takes no layout space.
            btnOK.setVisible(false);
            btnOK.setManaged(false);
            // A primary double click opens the list in a search tab, but not in edit mode, where
            // double clicks are used to edit cells.
            tbFavoritesMouseHandler = event -> {
                if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                    if (!btnEdit.isSelected()) {
                        btnOpen.fire();
                    }
                }
            };
            tbFavorites.setOnMouseClicked(new WeakEventHandler<>(tbFavoritesMouseHandler));
        } else {
            // Picker mode hides the browsing-only buttons and keeps the object list area fixed at
            // 50 pixels high.
            btnOpen.setVisible(false);
            btnOpen.setManaged(false);
            btnClean.setVisible(false);
            btnClean.setManaged(false);
            btnTransfer.setVisible(false);
            btnTransfer.setManaged(false);
            hbButton.setVisible(false);
            hbButton.setManaged(false);
            bpObjectList.setMinHeight(50);
            bpObjectList.setMaxHeight(50);
            bpObjectList.setPrefHeight(50);
            btnOKHandler = event -> {
                addObjects();
            };
            btnOK.setOnAction(new WeakEventHandler<>(btnOKHandler));
            // OK stays disabled until a row is selected, so addObjects and the double-click path
            // below always have a selected list.
            btnOK.disableProperty().bind(tbFavorites.getSelectionModel().selectedItemProperty().isNull());
            tbFavoritesMouseHandler = event -> {
                if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                    if (!btnEdit.isSelected()) {
                        // Double click on a row adds the objects to it unless edit mode is on.
                        btnOK.fire();
                    }
                }
            };
            tbFavorites.setOnMouseClicked(new WeakEventHandler<>(tbFavoritesMouseHandler));
            // Picker mode loads the own lists (false, not shared) of the given type synchronously,
            // on the calling thread.
            ArrayList<Favorite> favorites = KaisaServer.getFavoriteList(objType.getId(), false);
            tbFavorites.setItems(FXCollections.observableArrayList(favorites.stream().map(favorite -> new FavoriteTable(favorite)).collect(Collectors.toList())));
        }

        // An event filter runs before the table's own key handling; all of this applies only when
        // no cell is being edited. Plain Enter and Tab move the cursor (Ctrl+Enter passes
        // through), Ctrl+E enters edit mode, Ctrl+S saves and Ctrl+Escape cancels, each only when
        // its button is enabled, and the event is consumed only when a button fires.
        tbFavorites.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (tbFavorites.getEditingCell() == null) {
                if ((event.getCode().equals(KeyCode.ENTER) && !event.isControlDown()) || event.getCode().equals(KeyCode.TAB)) {
                    moveCursor(event);
                }
                if (event.isControlDown()) {
                    if (event.getCode().equals(KeyCode.E)) {
                        if (!btnEdit.isSelected() && !btnEdit.isDisabled()) {
                            btnEdit.fire();
                            event.consume();
                        }
                    } else if (event.getCode().equals(KeyCode.S)) {
                        if (!btnSave.isDisabled()) {
                            btnSave.fire();
                            event.consume();
                        }
                    } else if (event.getCode().equals(KeyCode.ESCAPE)) {
                        if (!btnCancel.isDisabled()) {
                            btnCancel.fire();
                            event.consume();
                        }
                    }
                }
            }
        });

        // Left and Right are consumed while a cell is editing. Otherwise, in edit mode, a
        // printable key typed on a focused editable cell starts editing it.
        tbFavoritesKeyHandler = event -> {
            if ((event.getCode().equals(KeyCode.LEFT) || event.getCode().equals(KeyCode.RIGHT)) && tbFavorites.getEditingCell() != null) {
                event.consume();
            } else {
                if (btnEdit.isSelected()) {
                    TablePosition tp = tbFavorites.getFocusModel().getFocusedCell();
                    if (tp != null && tp.getTableColumn() != null) {
                        if (tp.getTableColumn().isEditable()) {
                            // Filters out navigation, arrow, function, media, modifier and lock
                            // keys and Ctrl combinations, so only keys that type text start an
                            // edit.
                            if (!event.isControlDown() && !event.getCode().isNavigationKey() && !event.getCode().isArrowKey() &&
                                    !event.getCode().isFunctionKey() && !event.getCode().isMediaKey() && !event.getCode().isModifierKey() &&
                                    !event.getCode().equals(KeyCode.TAB) && !event.getCode().equals(KeyCode.CAPS) &&
                                    !event.getCode().equals(KeyCode.SCROLL_LOCK) && !event.getCode().equals(KeyCode.NUM_LOCK) &&
                                    !event.getCode().equals(KeyCode.INSERT) && !event.getCode().equals(KeyCode.PRINTSCREEN) &&
                                    !event.getCode().equals(KeyCode.PAUSE)) {
                                // Maps the focused cell's column to its index among the table's
                                // top-level columns; -1 means it is not one of them and nothing is
                                // edited.
                                int idx = tbFavorites.getColumns().indexOf(tp.getTableColumn());
                                if (idx != -1) {
                                    // The typed text is passed to the cell through the table's
                                    // userData only for the duration of edit(), then cleared, so a
                                    // cell must read it while its edit starts.
                                    tbFavorites.setUserData(event.getText());
                                    tbFavorites.edit(tp.getRow(), tbFavorites.getColumns().get(idx));
                                    tbFavorites.setUserData(null);
                                }
                            }
                        }
                    }
                }
            }
        };
        tbFavorites.setOnKeyPressed(new WeakEventHandler<>(tbFavoritesKeyHandler));

        // Delete is enabled only while a row is selected.
        btnDelete.disableProperty().bind(tbFavorites.getSelectionModel().selectedItemProperty().isNull());
        colName.setCellValueFactory(new PropertyValueFactory<>("name"));
        // Both text columns use TextTableDataCell, which receives this controller and through it
        // has access to getEditingCell and setEditingCell.
        colName.setCellFactory(column -> new TextTableDataCell<>(this));
        colComment.setCellValueFactory(new PropertyValueFactory<>("comment"));
        colComment.setCellFactory(column -> new TextTableDataCell<>(this));
        colCount.setCellValueFactory(new PropertyValueFactory<>("count"));
        // The count column is read-only even in edit mode, so the key handler never starts editing
        // it.
        colCount.setEditable(false);
        // The table is editable exactly while btnEdit is selected; save and cancel unselect it to
        // leave edit mode.
        tbFavorites.editableProperty().bind(btnEdit.selectedProperty());
        final String btnSaveClass = "buttonSave";
        // Keeps the buttonSave style class on Save only while it is enabled. It is registered
        // before the bind below, so the change made by the bind at start already updates the
        // class; for example, edit mode off makes disable true and the class is removed.
        btnSaveChangeListener = (observable, oldValue, newValue) -> {
            if (newValue) {
                if (btnSave.getStyleClass().contains(btnSaveClass)) {
                    btnSave.getStyleClass().remove(btnSaveClass);
                }
            } else {
                if (!btnSave.getStyleClass().contains(btnSaveClass)) {
                    btnSave.getStyleClass().add(btnSaveClass);
                }
            }
        };
        btnSave.disableProperty().addListener(new WeakChangeListener<>(btnSaveChangeListener));
        // Save is enabled only in edit mode.
        btnSave.disableProperty().bind(tbFavorites.editableProperty().not());
        final String btnCancelClass = "buttonCancel";
        // Same scheme as for Save: buttonCancel is present only while Cancel is enabled.
        btnCancelChangeListener = (observable, oldValue, newValue) -> {
            if (newValue) {
                if (btnCancel.getStyleClass().contains(btnCancelClass)) {
                    btnCancel.getStyleClass().remove(btnCancelClass);
                }
            } else {
                if (!btnCancel.getStyleClass().contains(btnCancelClass)) {
                    btnCancel.getStyleClass().add(btnCancelClass);
                }
            }
        };
        btnCancel.disableProperty().addListener(new WeakChangeListener<>(btnCancelChangeListener));
        btnCancel.disableProperty().bind(tbFavorites.editableProperty().not());
        // Edit disables itself once selected, so a click cannot turn edit mode off; that happens
        // only through save or cancel.
        btnEdit.disableProperty().bind(btnEdit.selectedProperty());
        // Applies the localized labels and tooltips once all controls are wired.
        setText();
    }

    /**
     * Переместить курсор по ячейкам таблицы.
     * Событие возникает при нажатии кнопок Enter & Tab и при условии что редактирование не активно
     *
     * @param keyEvent - событие нажатия клавиши
     */
    public void moveCursor(KeyEvent keyEvent) {
        // Enter moves the selection one row down, or up with Shift, and is consumed so the table's
        // default Enter handling does not also run.
        if (keyEvent.getCode().equals(KeyCode.ENTER)) {
            if (keyEvent.isShiftDown()) {
                tbFavorites.getSelectionModel().selectAboveCell();
            } else {
                tbFavorites.getSelectionModel().selectBelowCell();
            }
            keyEvent.consume();
        }
        // Tab moves one cell right and Shift+Tab one cell left, wrapping between rows. With 3
        // columns, Tab on row 2 column 2 moves to row 3 column 0 if row 3 exists, and Shift+Tab on
        // row 3 column 0 goes back to row 2 column 2. Nothing moves when no cell is selected.
        if (keyEvent.getCode().equals(KeyCode.TAB)) {
            if (keyEvent.isShiftDown()) {
                if (!tbFavorites.getSelectionModel().getSelectedCells().isEmpty()) {
                    TablePosition selectedCell = tbFavorites.getSelectionModel().getSelectedCells().get(0);
                    if (selectedCell.getColumn() == 0 && selectedCell.getRow() > 0) {
                        tbFavorites.getSelectionModel().select(selectedCell.getRow() - 1, tbFavorites.getColumns().get(tbFavorites.getColumns().size() - 1));
                    } else {
                        tbFavorites.getSelectionModel().selectLeftCell();
                    }
                }
            } else {
                if (!tbFavorites.getSelectionModel().getSelectedCells().isEmpty()) {
                    TablePosition selectedCell = tbFavorites.getSelectionModel().getSelectedCells().get(0);
                    if (selectedCell.getColumn() == tbFavorites.getColumns().size() - 1 && selectedCell.getRow() < tbFavorites.getItems().size() - 1) {
                        tbFavorites.getSelectionModel().select(selectedCell.getRow() + 1, tbFavorites.getColumns().get(0));
                    } else {
                        tbFavorites.getSelectionModel().selectRightCell();
                    }
                }
            }
            // Tab is consumed in every case, so focus never leaves the table through Tab.
            keyEvent.consume();
        }
    }

    /**
     * Добавить обьект(ы) в выбраный избранный список(избранное)
     */
    public void addObjects() {
        // Adds the objects to the selected list in the background and closes the window only if no
        // error message was set; on an error the warning is shown and the window stays open.
        Task<Boolean> task = new Task<Boolean>() {
            @Override
            protected void succeeded() {
                super.succeeded();
                vbWait.setVisible(false);
                if (getMessage() != null && !getMessage().isEmpty()) {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                } else {
                    close();
                }
            }

            @Override
            protected Boolean call() throws Exception {
                try {
                    // The selected row is read on the worker thread; a row added with add has a
                    // null id until it is saved, and then nothing is sent.
                    Long favoriteID = tbFavorites.getSelectionModel().getSelectedItem().getId();
                    if (favoriteID != null) {
                        if (searchParamCollection != null) {
                            // A search is sent as a whole with its sort order, so the server
                            // resolves which objects it holds.
                            KaisaServer.addObjectListToFavorite(favoriteID, searchParamCollection, sortParams);
                        } else {
                            // Ids are sent one call each, with 1L as the third argument; an
                            // exception stops the loop, so ids after the failing one are not sent.
                            for (Long id : ids) {
                                KaisaServer.addObjectToFavorite(id, favoriteID, 1L);
                            }
                        }
                    }
                } catch (Exception e) {
                    updateMessage(e.getMessage());
                }
                return null;
            }
        };
        // The overlay is shown before the task starts and is hidden in succeeded.
        vbWait.setVisible(true);
        Loader.execute(task);
    }

    /**
     * Добавить избранное
     */
    public void add() {
        // Turns on edit mode first, so the new row can be edited and Save and Cancel become
        // available.
        if (!btnEdit.isSelected()) {
            btnEdit.fire();
        }
        // Builds an unsaved list with a null id and empty name and comment; its object type comes
        // from objType in picker mode, else from the combo, else -1.
        Favorite favorite = new Favorite(
                null, //favoriteID
                "", //name
                objType != null ? objType.getId() : cbObjType.getValue() != null ? cbObjType.getValue().getId() : -1L, //otID
                "", //comment
                0L  //type
        );
        // Language, serial and owner are filled from the current session before the row is
        // created.
        favorite.setLanguageID(KaisaData.language.getId());
        favorite.setSerial(1L);
        favorite.setUserID(Loader.getUser().getId());
        FavoriteTable favoriteTable = new FavoriteTable(favorite);
        // Marking the row changed makes save send it, and the null id makes cancel remove it
        // rather than revert it.
        favoriteTable.setChanged(true);
        // Inserted at index 0, so the new row appears at the top of the table.
        tbFavorites.getItems().add(0, favoriteTable);
    }

    /**
     * Закрыть окно
     */
    public void close() {
        // Closes whichever stage hosts stpMain, in either mode.
        Stage stage = (Stage) stpMain.getScene().getWindow();
        stage.close();
    }

    /**
     * Открыть выбранное избранное во вкладке поиска
     */
    public void open() {
        try {
            // The object type comes from objType in picker mode or from the combo in browse mode;
            // the server gives its kind, which the search tab needs together with the selected
            // list.
            ObjType ot = objType != null ? objType : cbObjType.getValue();
            ObjTypeKind otkd = KaisaServer.getObjTypeKindByObjType(ot.getId());
            DockManager.addSearchTab(null, otkd, ot, ((FavoriteTable) tbFavorites.getSelectionModel().getSelectedItem()).getFavorite());
            close();
        } catch (Exception e) {
            // Any exception is shown to the user with message code 43 and logged, and the window
            // stays open.
            Dialogs.showError(43, e);
            log.error("Ошибка", e);
        }
    }

    /**
     * Удалить выбранные избранные списки
     */
    public void delete() {
        // Asks for confirmation first; only a result of 1 goes on with the deletion.
        if (Dialogs.showConfirmation(
                MessageUtil.getMessage("dialogStageMessages", "titleConfirmation"),
                MessageUtil.getMessage("favoriteMessages", "deleteObjectDlgText")) == 1) {
            List<FavoriteTable> favoriteTables = tbFavorites.getSelectionModel().getSelectedItems();
            // Deletes the selected lists one by one in the background and removes from the table
            // only those whose deletion the server reported as successful.
            Task<ArrayList<FavoriteTable>> task = new Task<ArrayList<FavoriteTable>>() {
                @Override
                protected void succeeded() {
                    super.succeeded();
                    vbWait.setVisible(false);
                    tbFavorites.getItems().removeAll(getValue());
                    if (getMessage() != null && !getMessage().isEmpty()) {
                        Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                    }
                }

                @Override
                protected void cancelled() {
                    super.cancelled();
                    vbWait.setVisible(false);
                    tbFavorites.getItems().removeAll(getValue());
                    if (getMessage() != null && !getMessage().isEmpty()) {
                        Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                    }
                }

                @Override
                protected ArrayList<FavoriteTable> call() throws Exception {
                    ArrayList<FavoriteTable> deleteFavorites = new ArrayList<>();
                    try {
                        // An exception stops the loop, but lists already deleted are still
                        // returned and removed from the table together with the warning.
                        for (FavoriteTable favoriteTable : favoriteTables) {
                            Result result = KaisaServer.deleteFavorite(favoriteTable.getId());
                            if (result.isSuccess()) {
                                deleteFavorites.add(favoriteTable);
                            }
                        }
                    } catch (Exception e) {
                        updateMessage(e.getMessage());
                    }
                    return deleteFavorites;
                }
            };
            vbWait.setVisible(true);
            Loader.execute(task);
        }
    }

    /**
     * Очистить список
     */
    public void clear() {
        // Same flow as delete, but over every row of the table rather than the selection.
        if (Dialogs.showConfirmation(
                MessageUtil.getMessage("dialogStageMessages", "titleConfirmation"),
                MessageUtil.getMessage("favoriteMessages", "clearObjectDlgText")) == 1) {
            // This is the table's own item list, iterated on the worker thread while succeeded
            // later removes rows from it.
            List<FavoriteTable> favoriteTables = tbFavorites.getItems();
            Task<ArrayList<FavoriteTable>> task = new Task<ArrayList<FavoriteTable>>() {
                @Override
                protected void succeeded() {
                    super.succeeded();
                    vbWait.setVisible(false);
                    tbFavorites.getItems().removeAll(getValue());
                    if (getMessage() != null && !getMessage().isEmpty()) {
                        Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                    }
                }

                @Override
                protected void cancelled() {
                    super.cancelled();
                    vbWait.setVisible(false);
                    tbFavorites.getItems().removeAll(getValue());
                    if (getMessage() != null && !getMessage().isEmpty()) {
                        Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                    }
                }

                @Override
                protected ArrayList<FavoriteTable> call() throws Exception {
                    ArrayList<FavoriteTable> deleteFavorites = new ArrayList<>();
                    try {
                        for (FavoriteTable favoriteTable : favoriteTables) {
                            Result result = KaisaServer.deleteFavorite(favoriteTable.getId());
                            if (result.isSuccess()) {
                                deleteFavorites.add(favoriteTable);
                            }
                        }
                    } catch (Exception e) {
                        updateMessage(e.getMessage());
                    }
                    return deleteFavorites;
                }
            };
            vbWait.setVisible(true);
            Loader.execute(task);
        }
    }

    /**
     * Сохранить изменения
     */
    public void save() {
        // The cell being edited is committed first, so its pending text reaches the row before the
        // changed rows are collected; off the FX thread the commit is queued with runLater
        // instead.
        if (editingCell != null) {
            if (Platform.isFxApplicationThread()) {
                if (editingCell instanceof TextTableCell) {
                    ((TextTableCell) editingCell).commit();
                } else if (editingCell instanceof DateTableCell) {
                    ((DateTableCell) editingCell).commit();
                }
            } else {
                Platform.runLater(() -> {
                    if (editingCell != null) {
                        if (editingCell instanceof TextTableCell) {
                            ((TextTableCell) editingCell).commit();
                        } else if (editingCell instanceof DateTableCell) {
                            ((DateTableCell) editingCell).commit();
                        }
                    }
                });
            }
        }
        // Only rows flagged changed are sent; this includes new rows from add as well as edited
        // ones.
        List<FavoriteTable> changeds = tbFavorites.getItems().stream().filter(v -> v.isChanged()).collect(Collectors.toList());
        Task<ArrayList<FavoriteTable>> task = new Task<ArrayList<FavoriteTable>>() {
            @Override
            protected void succeeded() {
                // Each saved row is committed and set back at its own index, which makes the table
                // redraw it; rows the server did not accept are not committed here.
                super.succeeded();
                vbWait.setVisible(false);
                for (FavoriteTable favoriteTable : getValue()) {
                    int index = tbFavorites.getItems().indexOf(favoriteTable);
                    favoriteTable.commit();
                    tbFavorites.getItems().set(index, favoriteTable);
                }
                if (getMessage() != null && !getMessage().isEmpty()) {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                }
            }

            @Override
            protected ArrayList<FavoriteTable> call() throws Exception {
                ArrayList<FavoriteTable> favoriteTables = new ArrayList<>();
                try {
                    for (FavoriteTable favorite : changeds) {
                        // One update call per row; a successful result for a row without an id
                        // carries the new id, which is stored on both the entity and the table
                        // row.
                        Result result = KaisaServer.updateFavorite(favorite.getFavorite());
                        if (result.isSuccess()) {
                            if (favorite.getId() == null) {
                                favorite.getFavorite().setId(result.getResult());
                                favorite.setId(result.getResult());
                            }
                            favoriteTables.add(favorite);
                        }
                    }

                } catch (Exception e) {
                    // An exception stops the loop; rows saved before it are still returned and
                    // committed in succeeded.
                    updateMessage(e.getMessage());
                }
                return favoriteTables;
            }
        };
        vbWait.setVisible(true);
        Loader.execute(task);
        // Edit mode ends right away, without waiting for the background save to finish.
        btnEdit.setSelected(false);
    }

    /**
     * Отменить изменения
     */
    public void cancel() {
        // Stops the active cell edit so its unsaved text is dropped before the rows are reverted.
        if (editingCell != null) {
            editingCell.cancelEdit();
        }
        // Rows with a null id were created by add and are removed; the others are reverted to
        // their saved values and set back at their index so the table redraws them.
        List<FavoriteTable> changeds = tbFavorites.getItems().stream().filter(v -> v.isChanged()).collect(Collectors.toList());
        for (FavoriteTable favorite : changeds) {
            int index = tbFavorites.getItems().indexOf(favorite);
            if (favorite.getId() == null) {
                tbFavorites.getItems().remove(index);
            } else {
                favorite.cancel();
                tbFavorites.getItems().set(index, favorite);
            }
        }
        // Leaving edit mode also disables Save and Cancel through their bindings.
        btnEdit.setSelected(false);
    }

    /**
     * Скопировать выбранный список в новый
     */
    public void transfer() {
        // Asks the server to copy each selected list in the background; the table is not reloaded
        // here, and an exception stops the loop with a warning.
        List<FavoriteTable> favoriteTables = tbFavorites.getSelectionModel().getSelectedItems();
        Task<ArrayList<FavoriteTable>> task = new Task<ArrayList<FavoriteTable>>() {
            @Override
            protected void succeeded() {
                super.succeeded();
                vbWait.setVisible(false);
                if (getMessage() != null && !getMessage().isEmpty()) {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                }
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                vbWait.setVisible(false);
                if (getMessage() != null && !getMessage().isEmpty()) {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                }
            }

            @Override
            protected ArrayList<FavoriteTable> call() throws Exception {
                try {
                    for (FavoriteTable favoriteTable : favoriteTables) {
                        KaisaServer.copyFavorite(favoriteTable.getId());
                    }
                } catch (Exception e) {
                    updateMessage(e.getMessage());
                }
                return null;
            }
        };
        vbWait.setVisible(true);
        Loader.execute(task);
    }

    /**
     * Returns the cell last reported as editing, or null.
     */
    public TableCell getEditingCell() {
        return editingCell;
    }

    /**
     * Called by the table cells as they start and end editing; save and cancel rely on it to reach
     * the active editor.
     */
    public void setEditingCell(TableCell editingCell) {
        this.editingCell = editingCell;
    }

    /**
     * Создание всплывающих подсказок для кнопок и установка присвоение значений надписям
     */
    public void setText() {
        // Takes all column titles, radio labels, tooltips and button texts from the
        // favoriteMessages bundle; being public, it can run again to relabel an open window.
        ResourceBundle rb = MessageUtil.getResourceBundle("favoriteMessages");
        colName.setText(rb.getString("colName"));
        colComment.setText(rb.getString("colComment"));
        colCount.setText(rb.getString("colCount"));
        rbOnlyMy.setText(rb.getString("rbOnlyMy"));
        rbOnlyShared.setText(rb.getString("rbOnlyShared"));
        btnAdd.setTooltip(ButtonUtil.getTooltip(rb.getString("btnAdd")));
        btnOpen.setTooltip(ButtonUtil.getTooltip(rb.getString("btnOpen")));
        btnEdit.setTooltip(ButtonUtil.getTooltip(rb.getString("btnEdit")));
        btnDelete.setTooltip(ButtonUtil.getTooltip(rb.getString("btnDelete")));
        btnClean.setTooltip(ButtonUtil.getTooltip(rb.getString("btnClean")));
        btnSave.setTooltip(ButtonUtil.getTooltip(rb.getString("btnSave")));
        btnCancel.setTooltip(ButtonUtil.getTooltip(rb.getString("btnCancel")));
        btnTransfer.setTooltip(ButtonUtil.getTooltip(rb.getString("btnTransfer")));
        btnOK.setText(rb.getString("btnOK"));
        btnClose.setText(rb.getString("btnClose"));
    }
}
