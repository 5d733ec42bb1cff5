/*
 * Shows a list of Obj records in a JavaFX TableView with a toolbar of open, edit-mode and delete
 * buttons, and leaves starting and cancelling edits, deleting, opening and file-drop handling to
 * subclasses. Callers construct it and then call build(), which lays out the table, creates the
 * buttons through buildButtons and installs the key handlers. Subclasses create columns with
 * createColumn, whose cell factories pick a cell kind per attribute type and whose edit-commit
 * handler converts the edited text and writes it into the row's Obj. updateSaveObjects and
 * finishCommit merge saved rows back and leave edit mode once no row is changed. The editingCell
 * field, the static isForceSave flag and fileAttributes are state shared between cells, drop
 * handling and subclasses.
 */
package com.velmeria.kaisa.desktopClient.ui.table;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.service.ObjectService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.docking.DockManager;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.table.cell.BaseAttributeTableCell;
import com.velmeria.kaisa.desktopClient.ui.table.cell.DateTableCell;
import com.velmeria.kaisa.desktopClient.ui.table.cell.DictionaryTableCell;
import com.velmeria.kaisa.desktopClient.ui.table.cell.FileTableCell;
import com.velmeria.kaisa.desktopClient.ui.table.cell.TextTableCell;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Pair;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class TablePane extends WaitPane {

    public static Logger log = LogManager.getLogger(TablePane.class);

    protected ObjType objType;
    TableView<Obj> tvValues;
    /**
     * Total number of objects in the list, kept as a property so that listeners can follow it;
     * setObjectsListItems also pushes the value to pagingPane when one is attached.
     */
    LongProperty objectsListItems;
    protected BorderPane bpMain;
    PagingPane pagingPane;
    protected ToolBar hbButtons;
    public Button btnAdd;
    protected Button btnOpen;
    ToggleButton btnTableEditMode;
    protected Button btnDelete;
    final Long blockID;
    /**
     * True while the table is in edit mode. btnTableEditMode's disable state is bound to it,
     * finishCommit resets it, and createGroupRecordsListChoiceDialog reads it to decide whether to
     * ask about saving.
     */
    BooleanProperty editing;
    boolean showPagingPane;
    boolean showHbButtons = true;

    protected final AppEngine appEngine;
    final ObjectService objectService;

    // Ячейка, находящаяся в режиме редактирования
    TableCell editingCell;

    /**
     * Индекс последней выбранной строки
     */
    protected int lastSelectedItemIdx = -1;

    /**
     * These handlers are kept in fields because they are registered through WeakEventHandler
     * wrappers, which hold only a weak reference. Without this strong reference a lambda could be
     * garbage-collected and silently stop firing.
     */
    private EventHandler<KeyEvent> tvValuesKeyPressedHandler;
    private EventHandler<ActionEvent> btnOpenHandler;
    private EventHandler<ActionEvent> btnTableEditModeHandler;
    private EventHandler<ActionEvent> btnDeleteHandler;
    protected EventHandler<KeyEvent> keyEventHandler;
    /**
     * Holds strong references to the per-column edit-commit handlers that createColumn registers
     * through WeakEventHandler; dispose clears the list, after which those handlers can be
     * collected.
     */
    List<EventHandler> handlers = new ArrayList<>();
    /**
     * Filled in build with the attributes of type 10 or 5, which createColumn's comment marks as
     * file attributes; setDragAndDropFile narrows it to one group for group record panes.
     */
    List<Attribute> fileAttributes = new ArrayList<>();
    /**
     * Static, so one value is shared by every TablePane. Each drop dialog resets it to false
     * before asking and then sets it from the user's answer; other code reads it through
     * isForceSave().
     */
    public static boolean isForceSave = false;

    /**
     * Creates only the table and properties. bpMain, the buttons, the key handlers and
     * fileAttributes stay unset until build() runs, so build() must be called before the pane is
     * used.
     */
    public TablePane(ObjType objType, long objectsListItems, Long blockID) {
        setShowCancelButton(true);
        this.objType = objType;
        this.objectsListItems = new SimpleLongProperty(objectsListItems);
        this.blockID = blockID;
        editing = new SimpleBooleanProperty(false);
        tvValues = new TableView<>();
        appEngine = AppEngine.getInstance();
        objectService = appEngine.getObjectService();
    }

    /**
     * Order matters here: bpMain must exist before buildButtons puts the toolbar on its top. The
     * method returns this so that construction and build can be chained.
     */
    public TablePane build() {
        bpMain = new BorderPane();
        bpMain.setCenter(tvValues);
        this.getChildren().add(bpMain);

        // Отключаем редактирование TableView
        tvValues.setEditable(false);
        // Outside edit mode the table selects whole rows, several at a time; finishCommit restores
        // exactly these settings when edit mode ends.
        tvValues.getSelectionModel().setCellSelectionEnabled(false);
        tvValues.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // While edit mode is on, a printable key pressed on a focused editable column starts
        // editing that cell. Ctrl combinations, navigation, function, media, modifier and lock
        // keys are excluded, so these keys keep their normal table behaviour.
        tvValuesKeyPressedHandler = event -> {
            //если какая-либо ячейка редактируется, то стрелки влево/вправо не передаются таблице
            if ((event.getCode().equals(KeyCode.LEFT) || event.getCode().equals(KeyCode.RIGHT)) && tvValues.getEditingCell() != null) {
                // Left and right arrows are swallowed while a cell is being edited, so they move
                // the caret inside the editor instead of letting the table move focus to another
                // cell.
                event.consume();
            } else {
                // Если включен режим редактирования
                if (btnTableEditMode != null && btnTableEditMode.isSelected()) {
                    TablePosition tp = tvValues.getFocusModel().getFocusedCell();
                    if (tp != null && tp.getTableColumn() != null) {

                        // Текущая ячейка не заблокирована на редактирование
                        if (tp.getTableColumn().isEditable()
                                // Ctrl не нажат
                                && !event.isControlDown()
                                // Не относится к служебным клавишам
                                && !event.getCode().isNavigationKey()
                                && !event.getCode().isArrowKey()
                                && !event.getCode().isFunctionKey()
                                && !event.getCode().isMediaKey()
                                && !event.getCode().isModifierKey()
                                && !event.getCode().equals(KeyCode.TAB)
                                && !event.getCode().equals(KeyCode.CAPS)
                                && !event.getCode().equals(KeyCode.SCROLL_LOCK)
                                && !event.getCode().equals(KeyCode.NUM_LOCK)
                                && !event.getCode().equals(KeyCode.INSERT)
                                && !event.getCode().equals(KeyCode.PRINTSCREEN)
                                && !event.getCode().equals(KeyCode.PAUSE)) {

                            // The typed character is stored in the table's userData only for the
                            // length of the edit() call and cleared right after, so only code that
                            // runs during that call can see it.
                            int idx = tvValues.getColumns().indexOf(tp.getTableColumn());
                            if (idx != -1) {
                                tvValues.setUserData(event.getText());
                                ((TableView) tvValues).edit(tp.getRow(), tvValues.getColumns().get(idx));
                                tvValues.setUserData(null);
                            }
                        }
                    }
                }
            }
        };
        // The weak wrapper depends on tvValuesKeyPressedHandler staying referenced; dispose nulls
        // that field, which lets the handler be collected.
        tvValues.setOnKeyPressed(new WeakEventHandler<>(tvValuesKeyPressedHandler));

        // Создаем кнопки
        buildButtons();

        // Ctrl+N works as a shortcut for the add button, but only when btnAdd has been set and is
        // enabled; this class never creates btnAdd itself.
        keyEventHandler = event -> {

            if (event.isControlDown() && event.getCode().equals(KeyCode.N)) {
                if(btnAdd!=null&&!btnAdd.isDisable()){
                    btnAdd.fire();
                }
            }
        };
        // Registered for key release on the whole pane, so the shortcut works wherever focus is
        // inside the pane.
        setOnKeyReleased(new WeakEventHandler<>(keyEventHandler));

        fileAttributes = objType.getAllAttributes().stream()
                .filter(attribute -> attribute.getAttributeType() == 10 || attribute.getAttributeType() == 5)
                .collect(Collectors.toList());

        // Loads the stylesheet for the drag-and-drop look, including the drag-entered and
        // drag-label style classes that setDragAndDropFile adds.
        getStylesheets().add(CssUtil.getCss("/css/dragAndDrop.bss"));
        return this;
    }

    /**
     * Only the toolbar itself is placed on bpMain here; the three buttons are created and wired,
     * but this method does not add them to the toolbar.
     */
    private void buildButtons() {

        hbButtons = new ToolBar();
        bpMain.setTop(hbButtons);

        btnOpenHandler = event -> openObject();
        btnOpen = ButtonUtil.buildButton("Files-88.png", btnOpenHandler);
        // Open is enabled only while some row is selected, so openObject always runs with a
        // selection.
        btnOpen.disableProperty().bind(tvValues.getSelectionModel().selectedItemProperty().isNull());

        btnTableEditModeHandler = event -> {
            if (btnTableEditMode.isSelected()) {
                startEdit();
            } else {
                cancelEdit();
            }
        };
        btnTableEditMode = ButtonUtil.buildToggleButton("Edition-33.png", btnTableEditModeHandler);
        btnTableEditMode.getStyleClass().add("buttonEdit");
        // For a non-editable object type the toggle is switched off permanently, except on group
        // record panes. Otherwise it is bound to editing, so it is disabled for as long as editing
        // is true.
        if (!objType.isEditable()&&!(this instanceof GroupRecordsListPane)) {
            btnTableEditMode.setDisable(true);
        } else {
            btnTableEditMode.disableProperty().bind(editing);
        }

        btnDeleteHandler = event -> deleteObjects();
        btnDelete = ButtonUtil.buildButton("Edition-44.png", btnDeleteHandler);
        // Same rule for delete: it is permanently disabled when the type forbids deletion, and
        // otherwise it follows the selection.
        if (!objType.isDelete()) {
            btnDelete.setDisable(true);
        } else {
            btnDelete.disableProperty().bind(tvValues.getSelectionModel().selectedItemProperty().isNull());
        }
    }

    public abstract void startEdit();

    public abstract void cancelEdit();

    public abstract void deleteObjects();

    public abstract void openObject();

    /**
     * Does something only when editable is false. The disable properties are unbound first because
     * a bound JavaFX property throws if it is set directly. btnAdd must be non-null by the time
     * this is called.
     */
    void processEditable(boolean editable) {
        if (!editable) {
            btnAdd.disableProperty().unbind();
            btnAdd.setDisable(true);

            btnDelete.disableProperty().unbind();
            btnDelete.setDisable(true);
        }
    }

    /**
     * Reads the invertedEnter setting on every call. With "false", Enter moves up or down and Tab
     * moves across; with "true", both keys move across as Tab does. Either way the new cell is
     * then opened for editing. Any other value leaves the event unconsumed and does nothing.
     */
    public void moveCursor(KeyEvent keyEvent) {
        String invertedEnter = SettingsUtil.getApplicationProperty("invertedEnter", "false");
        if (invertedEnter.equals("false")) {
            if (keyEvent.getCode().equals(KeyCode.ENTER)) {
                handleEnter(keyEvent.isShiftDown());
            }
            if (keyEvent.getCode().equals(KeyCode.TAB)) {
                handleTab(keyEvent.isShiftDown());
            }
            selectAndEditCell();
            keyEvent.consume();
        } else if (invertedEnter.equals("true")) {
            if (keyEvent.getCode().equals(KeyCode.TAB) || keyEvent.getCode().equals(KeyCode.ENTER)) {
                handleTab(keyEvent.isShiftDown());
            }
            selectAndEditCell();
            keyEvent.consume();
        }
    }

    /**
     * Shift+Enter moves one row up and plain Enter one row down. Focus is requested back so that
     * the next key press reaches the table.
     */
    private void handleEnter(boolean isShiftDown) {
        if (isShiftDown) {
            tvValues.getSelectionModel().selectAboveCell();
        } else {
            tvValues.getSelectionModel().selectBelowCell();
        }
        tvValues.requestFocus();
    }

    /**
     * Tab wraps across rows between column 1 and the second-to-last column. Example with 6
     * columns: Tab at row 3, column 4 (6-2) jumps to row 4, column 1; Shift+Tab at row 3, column 1
     * jumps to row 2, column 4. On the last row, or at row 0 with Shift, it just moves one cell
     * sideways.
     */
    private void handleTab(boolean isShiftDown) {
        if (!tvValues.getSelectionModel().getSelectedCells().isEmpty()) {
            TablePosition selectedCell = tvValues.getSelectionModel().getSelectedCells().get(0);
            if (isShiftDown) {
                if (selectedCell.getColumn() == 1 && selectedCell.getRow() > 0) {
                    tvValues.getSelectionModel().select(selectedCell.getRow() - 1,
                            tvValues.getColumns().get(tvValues.getColumns().size() - 2));
                } else {
                    tvValues.getSelectionModel().selectLeftCell();
                }
            } else {
                if (selectedCell.getColumn() == tvValues.getColumns().size() - 2
                        && selectedCell.getRow()
                        < tvValues.getItems().size() - 1) {
                    tvValues.getSelectionModel().select(selectedCell.getRow() + 1, tvValues.getColumns().get(1));
                } else {
                    tvValues.getSelectionModel().selectRightCell();
                }
            }
        }
    }

    /**
     * Uses the first selected cell. It scrolls to that cell and starts an edit only if the cell's
     * column is editable, but in every case it returns focus to the table.
     */
    private void selectAndEditCell() {
        TablePosition tp = tvValues.getSelectionModel().getSelectedCells().get(0);
        if (tp != null && tp.getTableColumn() != null) {
            int idx = tvValues.getColumns().indexOf(tp.getTableColumn());
            if (idx != -1) {
                if (tp.getTableColumn().isEditable()) {
                    tvValues.scrollToColumnIndex(idx);
                    tvValues.edit(tp.getRow(), tvValues.getColumns().get(idx));
                }
            }
            tvValues.requestFocus();
        }
    }

    /**
     * Same as the three-argument form with insert set to false, so the row is placed relative to
     * the selection as getCorrectIndex describes.
     */
    public void addObject(Obj obj, boolean isFromTable) {
        addObject(obj, isFromTable, false);
    }

    /**
     * Добавить объект в таблицу, если найден дубль, то замещаем
     *
     * @param obj
     */
    public void addObject(Obj obj, boolean isFromTable, boolean insert) {

        // Ищем объект в списке (как объект Обновляем данные)
        GroupRecord oldGroupRecord = null;
        // For a GroupRecord, the existing rows are searched by serial number so that a record
        // already in the list gets replaced. This relies on every row being a GroupRecord with a
        // non-null serial number, because each row is cast and its serial number's equals is
        // called.
        if (obj instanceof GroupRecord) {
            for (Obj remObj : tvValues.getItems()) {
                if (((GroupRecord) remObj).getSerialNum().equals(((GroupRecord) obj).getSerialNum())) {
                    oldGroupRecord = (GroupRecord) remObj;
                    break;
                }
            }
        }

        // Не нашли такой объект
        if (oldGroupRecord == null) {
            // Координаты добавляемой ячейки
            int idx = getCorrectIndex(insert);

            // Деблокировка объекта
            if (!(obj instanceof GroupRecord) && obj != null && obj.getId() != null && isFromTable) {
                // For non-group objects that have an id and come from the table, this makes the
                // same Loader.setBlockEditingObject call, with true, that the edit-commit handler
                // in createColumn makes.
                Loader.setBlockEditingObject(obj.getId(), null, true);
            }

            // Добавляем в табицу
            if (tvValues.getItems().size() != 0) {
                // The table must have at least two columns here, because get(1) throws when there
                // are fewer rather than returning null. Column 1 is the one selected and focused
                // for the new row.
                tvValues.getItems().add(idx, obj);
                tvValues.scrollTo(idx);

                TableColumn<Obj, ?> firstColumn = tvValues.getColumns().get(1);
                if (firstColumn != null) {
                    tvValues.getSelectionModel().select(idx, firstColumn);
                    tvValues.getFocusModel().focus(idx, firstColumn);
                    tvValues.requestFocus();
                }
            } else {
                // An empty table gets a fresh list holding only the new object instead of an
                // insertion.
                tvValues.setItems(FXCollections.observableArrayList(obj));
            }

            if (tvValues.getColumns().size() > 0) {
                // Selects the whole row at idx, replacing the cell selection made above.
                tvValues.getSelectionModel().clearAndSelect(idx);
            }
            // The total count is increased only for a newly added row, which also updates the
            // paging pane; the replacement branch below leaves the count unchanged.
            setObjectsListItems(getObjectsListItems() + 1);
        } else {
            // Replaces the old group record in place, selects column 0 of that row and starts
            // editing there.
            int index = tvValues.getItems().indexOf(oldGroupRecord);
            tvValues.getItems().set(index, obj);
            tvValues.getSelectionModel().select(index, tvValues.getColumns().get(0));
            tvValues.edit(index, tvValues.getColumns().get(0));
        }
    }

    /**
     * Prefers lastSelectedItemIdx over the current selection. Example: with row 3 selected, insert
     * gives 4 (just after that row) and no insert gives 2. With row 0 selected, or nothing
     * selected, no insert gives 0. With nothing selected in 5 rows, insert gives 5, which appends
     * the row.
     */
    int getCorrectIndex(boolean insert) {
        int idx = (lastSelectedItemIdx == -1 ? tvValues.getSelectionModel().getSelectedIndex() : lastSelectedItemIdx);
        if (insert) {
            if (idx == -1) {
                idx = tvValues.getItems().size();
            } else {
                idx += 1;
            }
        } else {
            if (idx != -1 && idx != 0) {
                idx -= 1;
            } else {
                idx = 0;
            }
        }
        return idx;
    }

    /**
     * An id of -1 means there is nothing to open. If DockManager already has a tab for this id,
     * openObjectTab brings it up and nothing is loaded. Otherwise the object data is fetched on a
     * background task while the wait overlay is shown.
     */
    private void showObjectWindow(ObjType connectedObjType, Long id) {
        if (id == -1) {
            return;
        }
        Task<ObjData> task = new Task<ObjData>() {
            @Override
            protected void succeeded() {
                // succeeded runs on the FX thread, so it can hide the overlay and add the dock tab
                // directly. When no connected type was given, the type is looked up from the
                // loaded object's type id.
                super.succeeded();
                hideWait();
                if (getValue() != null) {
                    DockTab dockTab = new DockTab("OBJECT");
                    dockTab.setObjType(connectedObjType != null ? connectedObjType : KaisaServer.getObjType(getValue().getObj().getObjTypeId()));
                    dockTab.setObjData(getValue());
                    dockTab.setCreateMenuItem(true);
                    DockManager.addTab(dockTab.build(), TablePane.this, false, false);
                }
            }

            @Override
            protected ObjData call() throws Exception {
                return objectService.getObjectData(id, null, null);
            }
        };
        if (!DockManager.openObjectTab(id)) {
            Loader.execute(task);
            showWait();
        }
    }

    /**
     * Only text and date cells are committed here. Off the FX thread the commit is posted with
     * runLater, and editingCell is checked again inside because it may have been cleared before
     * the posted code runs.
     */
    void commitEditCell() {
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
    }

    /**
     * Each saved object has its edits committed and then replaces the row with the same id; an
     * object without a match, including one with a null id, is appended. objectsListItems is not
     * changed here.
     */
    void updateSaveObjects(List<Obj> updatedObjects) {
        updatedObjects.forEach(obj -> {
            int idx = getObjectIndex(obj.getId());
            // Закоммитили изменения
            obj.commitEdit();
            if (idx == -1) {
                tvValues.getItems().add(obj);
            } else {
                tvValues.getItems().set(idx, obj);
            }
        });
    }

    private int getObjectIndex(Long objectId) {
        for (int i = 0; i < tvValues.getItems().size(); i++) {
            Obj obj = tvValues.getItems().get(i);
            if (obj.getId() != null && obj.getId().equals(objectId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Leaves edit mode only when no row reports isChanged. It then restores the row-selection
     * settings from build, clears the selection and untoggles the edit button.
     */
    void finishCommit() {
        if (tvValues.getItems().stream().noneMatch(Obj::isChanged)) {
            tvValues.setEditable(false);
            tvValues.getSelectionModel().clearSelection();
            tvValues.getSelectionModel().setCellSelectionEnabled(false);
            tvValues.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
            if (btnTableEditMode != null) {
                btnTableEditMode.setSelected(false);
            }
            editing.setValue(false);
        }
    }

    /**
     * The attribute is stored as the column's userData, and each cell shows the row's string value
     * for that attribute id.
     */
    TableColumn<Obj, String> createColumn(Attribute attr) {
        TableColumn<Obj, String> tcValue = new TableColumn<>();
        tcValue.setUserData(attr);
        tcValue.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getStringValue(attr.getId())));

        // Тип ячейки выбирается по типу атрибута
        if (attr.getAttributeType() == 8 || attr.getAttributeType() == 6 || attr.getAttributeType() == 3133) {
            // Dictionary-type columns get a DictionaryTableCell with a double-click filter that
            // can open the linked object.
            tcValue.setCellFactory(column -> {
                DictionaryTableCell<Obj, String> cell = new DictionaryTableCell<>(this);
                cell.addEventFilter(MouseEvent.MOUSE_CLICKED, createMouseHandler(attr));
                return cell;
            });

        } else if (attr.getAttributeType() == 3) { // Дата
            tcValue.setCellFactory(column -> new DateTableCell<>(this));

        } else if (attr.getAttributeType() == 10 || attr.getAttributeType() == 5) { // Файл
            tcValue.setCellFactory(column -> new FileTableCell<>(this));
        } else {
            // For any other type the cell is a FileTableCell when ObjTypeUtil.isFileAttribute says
            // so, and a TextTableCell otherwise; only type 9 also gets the double-click filter.
            tcValue.setCellFactory(column -> {
                BaseAttributeTableCell<Obj, String> cell;
                if (ObjTypeUtil.isFileAttribute(attr)) {
                    cell = new FileTableCell<>(this);
                } else {
                    cell = new TextTableCell<>(this);
                }
                if (attr.getAttributeType() == 9) {
                cell.addEventFilter(MouseEvent.MOUSE_CLICKED, createMouseHandler(attr));
                }
                return cell;
            });

        }

        // Converts the committed text by attribute type before storing it with setEditedValue. A
        // date is parsed with Loader.dateTimeFormatter; a dictionary value is passed on as is,
        // with an empty string turned into null; a number has a comma turned into a dot, so "1,5"
        // becomes BigDecimal 1.5, and empty text becomes null.
        EventHandler<TableColumn.CellEditEvent<Obj, String>> handler = evt -> {
            Obj obj = evt.getRowValue();
            Object value = null;
            if (attr.getAttributeType() == 3) { // для даты
                if (evt.getNewValue() != null) {
                    value = LocalDate.parse(evt.getNewValue(), Loader.dateTimeFormatter);
                }
            } else if (attr.getAttributeType() == 8 || attr.getAttributeType() == 6 || attr.getAttributeType() == 3133) { // Если справочник, то в комбобоксе идет выбор значения, поэтому тут передаем ИД
                value = evt.getNewValue();
                if (value != null && value instanceof String && ((String) value).isEmpty()) {
                    value = null;
                }
            } else if (attr.getAttributeType() == 2) { // Если NUMBER
                value = evt.getNewValue();
                if (value != null && !((String) value).isEmpty()) {
                    // Text that is still not a number after the comma is replaced makes the
                    // BigDecimal constructor throw NumberFormatException.
                    value = new BigDecimal(((String) value).replace(",", "."));
                } else {
                    value = null;
                }
            } else {
                value = evt.getNewValue();
            }
            obj.setEditedValue(attr.getId(), value);

            if (!(obj instanceof GroupRecord) && obj.getId() != null) {
                Loader.setBlockEditingObject(obj.getId(), null, true);
            }
        };
        // Kept in handlers so that the weak wrapper below does not lose the lambda.
        handlers.add(handler);
        tcValue.setOnEditCommit(new WeakEventHandler<>(handler));
        return tcValue;
    }

    /**
     * Reacts only to double clicks made outside edit mode. When the Ctrl-links setting is on, only
     * Ctrl+double-click opens the linked object; when it is off, only a plain double-click does.
     */
    private EventHandler<MouseEvent> createMouseHandler(Attribute attr) {
        return event -> {
            if (event.getClickCount() == 2&&btnTableEditMode!=null&&!btnTableEditMode.isSelected()) {
                //если galka - ставим, двойной клик не ведем таблицу в режим редактирования
                //если нажата клавиша ctrl, то открываем связанный объект и не ведем таблицу в режим редактирования
                if(SettingsUtil.isOpenLinksWithCtrlButtonCLicked()){
                    if(event.isControlDown()){
                        consumeEvent(attr, event);
                    }
                }else{
                    if(!event.isControlDown()){
                        consumeEvent(attr, event);
                    }
                }
            }
        };
    }

    /**
     * Reads the value from the table's currently selected row, and opens a window only when that
     * value is a Dictionary. The event is consumed either way, so the double click does not go on
     * to the table.
     */
    private void consumeEvent(Attribute attr, MouseEvent event) {
        Obj selectedObj = this.tvValues.getSelectionModel().getSelectedItem();
        if (selectedObj != null) {
            Object value = selectedObj.getValue(attr.getId());
            if (value instanceof Dictionary) {
                Dictionary hmValue = (Dictionary) value;
                showObjectWindow(attr.getConnectedObjType(), hmValue.getId());
            }
        }
        event.consume();
    }

    /**
     * Returns null in this class.
     */
    public ObjectsListPane getMainPane() {
        return null;
    }

    public BooleanProperty editingProperty() {
        return editing;
    }

    public Long getBlockID() {
        return blockID;
    }

    /**
     * Does nothing in this class.
     */
    public void updateObjects(ArrayList<Obj> objs) {
    }

    /**
     * Sets the cell that commitEditCell will commit.
     */
    public void setEditingCell(TableCell editingCell) {
        this.editingCell = editingCell;
    }

    public LongProperty objectsListItemsProperty() {
        return objectsListItems;
    }

    public long getObjectsListItems() {
        return objectsListItems.get();
    }

    /**
     * Keeps the paging pane's total in step with the count when a paging pane is attached.
     */
    public void setObjectsListItems(long objectsListItems) {
        this.objectsListItems.setValue(objectsListItems);
        if (pagingPane != null) {
            pagingPane.setTotalItems(this.objectsListItems.get());
        }
    }

    /**
     * Dropping these strong references lets the weakly registered column-edit and key handlers be
     * collected; the other handler fields are left as they are.
     */
    public void dispose() {
        handlers.clear();
        tvValuesKeyPressedHandler = null;
    }

    public ToolBar getButtons() {
        return hbButtons;
    }

    /**
     * For a group record pane, only the file attributes of its own group are kept. Drop handling
     * is installed only if at least one file attribute remains; otherwise the pane does not react
     * to drags.
     */
    void setDragAndDropFile() {
        // если группа атрибутов, то выбираем только те атрибуты, принадлежат к группе
        if (this instanceof GroupRecordsListPane) {
            Long groupId = ((GroupRecordsListPane) this).getGroupID();
            fileAttributes = fileAttributes.stream()
                    .filter(attribute -> attribute.getGroup() != null && attribute.getGroup().getId().equals(groupId))
                    .collect(Collectors.toList());
        }

        if (!fileAttributes.isEmpty()) {
            Label dragLabel = new Label("Перетащите файлы сюда");
            dragLabel.setVisible(false);
            dragLabel.getStyleClass().add("drag-label");
            // Moves the hint label 20 pixels down from where the pane would otherwise place it.
            dragLabel.setTranslateY(20);
            tvValues.setTooltip(ButtonUtil.getTooltip("Перетащите файлы сюда"));
            getChildren().add(dragLabel);
            setOnDragEntered(event -> {
                if (event.getDragboard().hasFiles()) {
                    getStyleClass().add("drag-entered");
                    dragLabel.setVisible(true);
                }
                event.consume();
            });

            setOnDragExited(event -> {
                getStyleClass().remove("drag-entered");
                dragLabel.setVisible(false);
                event.consume();
            });

            setOnDragOver(event -> {
                if (event.getDragboard().hasFiles()) {
                    event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                }
                event.consume();
            });

            // Copied to a local variable because fileAttributes is reassigned, and the drop lambda
            // needs an effectively final reference.
            List<Attribute> finalFileAttributes = fileAttributes;
            // With several file attributes, an objects list pane lets the user pick one, while a
            // group pane takes the first attribute of its group. With exactly one attribute it is
            // used directly. The drop is reported as done as soon as files are present, because
            // the dialogs run later through runLater.
            setOnDragDropped(event -> {
                Dragboard db = event.getDragboard();
                boolean success = false;
                if (db.hasFiles()) {
                    List<File> files = db.getFiles();
                    // If no attribute of the group matches, this empty Attribute is what gets
                    // passed on.
                    Attribute currentAttribute = new Attribute();
                    if (finalFileAttributes.size() > 1) {
                        if (this instanceof ObjectsListPane) {
                            createObjectsListChoiceDialog(finalFileAttributes, files);
                        } else if (this instanceof GroupRecordsListPane) {
                            for (Attribute attribute : finalFileAttributes) {
                                if (attribute.getGroup() != null && attribute.getGroup().getId().equals(((GroupRecordsListPane) this).getGroupID())) {
                                    currentAttribute = attribute;
                                    break;
                                }
                            }
                            createGroupRecordsListChoiceDialog(currentAttribute, files);
                        }
                    } else {
                        currentAttribute = finalFileAttributes.get(0);
                        createGroupRecordsListChoiceDialog(currentAttribute, files);
                    }
                    success = true;
                }
                event.setDropCompleted(success);
                event.consume();
            });
        }

    }

    abstract void handleFileDrop(Attribute attribute, List<File> files);

    /**
     * Fills the FILENAME, BYTEVOLUME and EXTENSION attributes of the given group, skipping any the
     * type lacks. Example: report.pdf of 2048 bytes gives "report.pdf", 2048L and "pdf".
     */
    void setFileAttributes(Obj obj, File file, Long groupID, Long serial) {
        Attribute attributeFileName = objType.getAttributeBySystemNameAndGroup("FILENAME", groupID);
        Attribute byteVolume = objType.getAttributeBySystemNameAndGroup("BYTEVOLUME", groupID);
        Attribute fileExtension = objType.getAttributeBySystemNameAndGroup("EXTENSION", groupID);
        if (attributeFileName != null) {
            obj.setValueAndEditedValue(attributeFileName.getId(), groupID, serial, file.getName());
        }
        if (byteVolume != null) {
            obj.setValueAndEditedValue(byteVolume.getId(), groupID, serial, Long.valueOf(file.length()));
        }
        if (fileExtension != null) {
            obj.setValueAndEditedValue(fileExtension.getId(), groupID, serial, FilenameUtils.getExtension(file.getAbsolutePath()));
        }
    }

    private void createObjectsListChoiceDialog(List<Attribute> finalFileAttributes, List<File> files) {
        // Reset before the dialog so that a cancelled dialog leaves force-save off.
        isForceSave =false;
        Platform.runLater(() -> {
            List<String> attributeNames = finalFileAttributes.stream()
                    .map(Attribute::getGroupAndAttributeName)
                    .collect(Collectors.toList());

            Dialog<Pair<String, Boolean>> dialog = new Dialog<>();
            dialog.setTitle("Выбор атрибута");
            dialog.setHeaderText("Выберите атрибут для загрузки файлов:");
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

            ComboBox<String> comboBox = new ComboBox<>();
            comboBox.getItems().addAll(attributeNames);
            // Preselects the first attribute; this needs a non-empty list, which
            // setDragAndDropFile ensures by calling this only with more than one attribute.
            comboBox.setValue(attributeNames.get(0));

            CheckBox forceSaveCheckBox = new CheckBox("Сохранить объект(ы) без предпросмотра");

            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.add(new Label("Атрибут:"), 0, 0);
            grid.add(comboBox, 1, 0);
            grid.add(forceSaveCheckBox, 1, 1);

            dialog.getDialogPane().setContent(grid);

            dialog.setResultConverter(dialogButton -> {
                if (dialogButton == ButtonType.OK) {
                    return new Pair<>(comboBox.getValue(), forceSaveCheckBox.isSelected());
                }
                return null;
            });

            // Cancel yields an empty result and nothing is loaded; OK returns the chosen name and
            // the force-save choice.
            Optional<Pair<String, Boolean>> result = dialog.showAndWait();

            result.ifPresent(selection -> {
                String selectedAttributeName = selection.getKey();
                isForceSave = selection.getValue();
                // The attribute is found again by its display name, so when two names repeat, the
                // first match wins.
                Attribute selectedAttribute = finalFileAttributes.stream()
                        .filter(attr -> attr.getGroupAndAttributeName().equals(selectedAttributeName))
                        .findFirst()
                        .orElse(null);

                if (selectedAttribute != null) {
                    handleFileDrop(selectedAttribute, files);
                }
            });
        });
    }

    /**
     * Asks about saving without preview only when not in edit mode, where an answer of 1 sets
     * isForceSave. In edit mode it stays false. The files are passed to handleFileDrop in both
     * cases.
     */
    private void createGroupRecordsListChoiceDialog(Attribute currentAttribute, List<File> files) {
        isForceSave = false;
        Platform.runLater(() -> {
            if (!editing.get()) {
                isForceSave = Dialogs.showConfirmation("Сохранение объекта", "Сохранить объект(ы) без предпросмотра?") == 1 ? true : false;
            }
            handleFileDrop(currentAttribute, files);
        });
    }

    public TableView<Obj> getTvValues() {
        return tvValues;
    }

    public PagingPane getPagingPane() {
        return pagingPane;
    }

    public void setPagingPane(PagingPane pagingPane) {
        this.pagingPane = pagingPane;
    }

    public ToolBar getHbButtons() {
        return hbButtons;
    }

    public void setHbButtons(ToolBar hbButtons) {
        this.hbButtons = hbButtons;
    }

    public ToggleButton getBtnTableEditMode() {
        return btnTableEditMode;
    }

    public boolean isShowPagingPane() {
        return showPagingPane;
    }

    public void setShowPagingPane(boolean showPagingPane) {
        this.showPagingPane = showPagingPane;
    }

    public boolean isShowHbButtons() {
        return showHbButtons;
    }

    public void setShowHbButtons(boolean showHbButtons) {
        this.showHbButtons = showHbButtons;
    }

    public List<Attribute> getFileAttributes() {
        return fileAttributes;
    }

    /**
     * Static accessor for the force-save choice made in the last drop dialog of any pane.
     */
    public static boolean isForceSave() {
        return isForceSave;
    }
}
