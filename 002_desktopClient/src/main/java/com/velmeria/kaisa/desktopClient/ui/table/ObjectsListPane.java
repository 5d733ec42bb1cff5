/*
 * Shows objects of one object type in a JavaFX table, loaded a page at a time from KaisaServer.
 * The list can be search results, a favorites list, or the objects related to a parent object
 * through one relation block. build() wires key, mouse and sort handlers onto the inherited table
 * and creates a PagingPane whose loadPageData fetches a page on a background task. It also
 * assembles toolbar buttons and menus, and these are swapped when the table edit toggle changes.
 * Inline editing runs startEdit, then commitEdit or cancelEdit, driven by each row's changed flag
 * and Loader's per-object edit lock. Handlers are kept in fields and registered through weak
 * wrappers until dispose releases them.
 */
package com.velmeria.kaisa.desktopClient.ui.table;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.ActionParameters;
import com.velmeria.kaisa.desktopClient.model.FileData;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingAttributeData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingBlockData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingGroupData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneData;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.BarcodeService;
import com.velmeria.kaisa.desktopClient.service.CommandService;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.service.ViewService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.DictionaryDialog;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.BarcodeController;
import com.velmeria.kaisa.desktopClient.ui.controllers.BulkEditController;
import com.velmeria.kaisa.desktopClient.ui.controllers.CreateImportXLSTemplateController;
import com.velmeria.kaisa.desktopClient.ui.controllers.ExportFileController;
import com.velmeria.kaisa.desktopClient.ui.controllers.FavoriteController;
import com.velmeria.kaisa.desktopClient.ui.controllers.ImportFileController;
import com.velmeria.kaisa.desktopClient.ui.controllers.ImportXLSController;
import com.velmeria.kaisa.desktopClient.ui.controllers.ObjectListSettingsController;
import com.velmeria.kaisa.desktopClient.ui.controllers.ReplaceLinksController;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.xml.SettingXMLBuilder;
import com.velmeria.kaisa.desktopClient.ui.controllers.selectBlocks.SelectPageBlocksController;
import com.velmeria.kaisa.desktopClient.ui.docking.Disposable;
import com.velmeria.kaisa.desktopClient.ui.docking.DockManager;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.block.BaseBlockPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.block.RelationBlockPane;
import com.velmeria.kaisa.desktopClient.ui.docking.search.SearchResultsPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.ui.table.cell.ButtonCell;
import com.velmeria.kaisa.desktopClient.ui.table.cell.IndexCell;
import com.velmeria.kaisa.desktopClient.ui.table.cell.ObjectListRow;
import com.velmeria.kaisa.desktopClient.ui.table.cell.TableViewTableCell;
import com.velmeria.kaisa.desktopClient.util.ActionMetaUtil;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ClearUtil;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.FileChooserUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.ActionMeta;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Favorite;
import com.velmeria.kaisa.model.Group;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Language;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ObjTypeKind;
import com.velmeria.kaisa.model.RelationHeader;
import com.velmeria.kaisa.model.ReportInfo;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SortParam;
import com.velmeria.kaisa.model.ViewSetting;
import com.velmeria.kaisa.util.ObjUtil;
import com.velmeria.kaisa.util.StringUtils;
import com.velmeria.kaisa.util.XMLWorker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SortEvent;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fields such as tvValues, bpMain, hbButtons, btnOpen, btnDelete, btnAdd, btnTableEditMode,
 * objectService, objectsListItems and pagingPane are not declared here and come from TablePane.
 * Disposable lets the docking code call dispose to drop the handlers and menu items built in
 * build().
 */
public class ObjectsListPane extends TablePane implements Disposable {

    public static Logger log = LogManager.getLogger(ObjectsListPane.class);
    /**
     * Per-pane instance used by printBarcodes to print the selected rows of objType.
     */
    private BarcodeService barcodeService = new BarcodeService();
    /**
     * Search criteria given at construction. Used for page loads when there is no parent object,
     * and for prefilling new rows. Also passed to bulk edit when there is no parent, and to
     * favorites and JSON export by search parameters.
     */
    private SearchParamCollection searchParamCollection;
    /**
     * Starts empty in the constructor and is rebuilt by sortHandler from the table's sort order.
     * It is sent with every page request and reapplied to the column headers after each load.
     */
    private ArrayList<SortParam> sortParams;
    /**
     * When set, page loads ask for the objects related to this object through blockID. New rows
     * get their link attributes pointed back at it, and the dictionary selection and relation
     * search use it.
     */
    private final Obj parentObject;
    /**
     * When true, createObjectPane opens objects as dialogs instead of docked tabs, except in the
     * default-values mode.
     */
    private boolean showWindowsInsteadTabs;

    private MenuButton btnActions;
    private MenuButton btnObjectActions;
    private MenuItem miMergeObjects;
    private MenuItem miReplaceLinks;
    private MenuItem miBulkEdit;
    private MenuItem miSelectFromDictionary;
    private MenuItem miScanBarcode;
    private MenuItem miPrintBarcode;
    private MenuItem miImportXLS;
    private MenuItem miCreateImportXLSTemplate;
    private MenuButton btnPrint;
    private MenuButton btnExportObj;
    private MenuItem miExportObjBySelected;
    private MenuItem miExportObjBySearchParams;
    private Button btnImportObj;
    private Button btnTableSettings;

    private MenuItem miAddFavorites;
    private MenuItem miAddSearchFavorites;
    private MenuItem miShowFavorites;
    private MenuItem miClearFavorites;
    private Button btnClear;
    private MenuButton btnDefaultValues;
    private MenuItem miSetDefaultValues;
    private MenuItem miClearDefaultValues;
    private MenuItem miShowDefaultValues;
    private ComboBox<ViewSetting> cbViewSetting;
    private Button btnSave;
    private Button btnCancel;
    private ToggleButton btnTreeView;
    private Button btnRelationSearch;
    private MenuItem miImportFile;
    private MenuItem miExportFile;
    private MenuItem miSelectPageBlocks;

    private SearchResultsPane searchResultsPane;
    /**
     * When non-null, pages come from this favorites list. Delete then only removes rows from the
     * favorite, Loader is not told about deleted ids, and a clear-all button is created.
     */
    private Long favoriteID;
    /**
     * Pane whose object name fills parentObject's name in createObjectPane when that name is
     * empty.
     */
    private ObjectPane refreshPane;

    /**
     * Passed to processEditable during build. startEdit switches the edit toggle on by itself only
     * when this is true.
     */
    private boolean editable = true;

    /**
     * Hosting tab; receives Escape presses from the table and is asked to show attention after
     * each page load.
     */
    private DockTab dockTab;

    //слушатель события для кнопки дерева, при нажатии которой, на форме добавляется панель дерева
    private ChangeListener<Boolean> btnTreeViewListener;
    /**
     * Calls addEditButton with the new toggle state, so the toolbar switches between the edit set
     * and the browse set of buttons.
     */
    private ChangeListener<Boolean> btnTableEditSelectedListener;

    /**
     * Every handler and listener field below is registered on its control only through a
     * WeakEventHandler or WeakChangeListener. The field is the strong reference that keeps the
     * lambda reachable; if a field is cleared, the control can silently stop reacting once the
     * lambda is collected.
     */
    private EventHandler<KeyEvent> tvValuesKeyReleasedHandler;
    private EventHandler<KeyEvent> tableKeyPressedHandler;
    private EventHandler<MouseEvent> tvValuesMousePressedHandler;
    private EventHandler<MouseEvent> tvValuesMouseClickedHandler;
    private EventHandler<SortEvent<TableView<Obj>>> sortHandler;
    private EventHandler<javafx.event.ActionEvent> btnClearHandler;
    private EventHandler<javafx.event.ActionEvent>btnAddHandler;
    private EventHandler<javafx.event.ActionEvent>miSetDefaultValuesHandler;
    private EventHandler<javafx.event.ActionEvent>miClearDefaultValuesHandler;
    private EventHandler<javafx.event.ActionEvent>miShowDefaultValuesHandler;
    private EventHandler<javafx.event.ActionEvent>miReplaceLinksHandler;
    private EventHandler<javafx.event.ActionEvent>miMergeObjectsHandler;
    private EventHandler<javafx.event.ActionEvent>miSelectFromDictionaryHandler;
    private EventHandler<javafx.event.ActionEvent>miScanBarcodeHandler;
    private EventHandler<javafx.event.ActionEvent>miPrintBarcodeHandler;
    private EventHandler<javafx.event.ActionEvent>miImportXLSHandler;
    private EventHandler<javafx.event.ActionEvent>miCreateImportXLSTemplateHandler;
    private EventHandler<javafx.event.ActionEvent>miImportFileHandler;
    private EventHandler<javafx.event.ActionEvent>miExportFileHandler;
    private EventHandler<javafx.event.ActionEvent>miBulkEditHandler;
    private EventHandler<javafx.event.ActionEvent>btnTableSettingsHandler;
    private EventHandler<javafx.event.ActionEvent>miAddFavoritesHandler;
    private EventHandler<javafx.event.ActionEvent>miAddSearchFavoritesHandler;
    private EventHandler<javafx.event.ActionEvent>miShowFavoritesHandler;
    private EventHandler<javafx.event.ActionEvent>miClearFavoritesHandler;
    private EventHandler<javafx.event.ActionEvent>miExportObjBySelectedHandler;
    private EventHandler<javafx.event.ActionEvent>miExportObjBySearchParamsHandler;
    private EventHandler<javafx.event.ActionEvent>btnImportObjHandler;
    private EventHandler<javafx.event.ActionEvent>btnSaveHandler;
    private EventHandler<javafx.event.ActionEvent>btnCancelHandler;
    private EventHandler<WindowEvent> closeHandler;
    private EventHandler<javafx.event.ActionEvent>btnRelationSearchHandler;
    private ChangeListener<ViewSetting> viewSettingChangeListener;
    private ChangeListener<Obj> selectedChangeListener;
    private EventHandler<javafx.event.ActionEvent>miSelectPageBlocksHandler;

    /**
     * Cleared whenever createReportsMenu rebuilds the print menu, and exposed through
     * getReportHandlers so report items can keep their handlers reachable.
     */
    private final List<EventHandler> reportHandlers = new ArrayList<>();
    /**
     * Strong references for the handlers of the objectTypeAction and searchListAction menu items
     * created once in build.
     */
    private final List<EventHandler> actionHandlers = new ArrayList<>();
    /**
     * Strong references for the per-object action items. Cleared and refilled by
     * updateObjectActions on every selection change or page load.
     */
    private final List<EventHandler> objectActionHandlers = new ArrayList<>();

    //данные для заполнения при порстроении паенли с поиском по связанному объекту
    public RelationHeader relationHeader;
    /**
     * Created for objType in the constructor. Supplies page sizes, the attribute ids to fetch and
     * the column layout of the selected view setting.
     */
    private ViewService viewService;
    /**
     * Supplied by setViewSettingMap or reloaded from the server. While null,
     * fillViewSettingCombobox keeps whatever items the combobox already holds.
     */
    private Map<Long, ViewSetting> viewSettingMap;

    //переменная для блокировки обновления таблицы при добавлении слушателя к combobox
    private boolean needRefresh;
    /**
     * Combined with list mode BYLEVEL to decide whether the tree toggle starts selected.
     */
    private boolean showTree;
    /**
     * Page number stored by setPage before build; build hands it to pagingPane.setPage as its last
     * layout step.
     */
    private int page;

    /**
     * When set and its multi-dictionary attribute id is non-null, page loads search the relation's
     * object type by that attribute, with condition 3133 and the owning object's id.
     */
    private RelationBlockPane relationBlockPane;
    /**
     * Read once from application properties; while null the page-blocks menu item is not created.
     */
    private String OCRServiceURL = SettingsUtil.getApplicationProperty("OCRServiceURL");
    /**
     * This title and the window title below are filled by setText, and only when the page-blocks
     * item exists.
     */
    private String selectBlocksFileChooserTitle;
    private String selectBlocksWindowTitle;
    /**
     * Static, so it is shared by all instances. Holds the button code returned by the last warning
     * dialog; code 8 makes delete, clear-all and commit retry themselves.
     */
    private static int status;
    /**
     * Set by handleFileDrop for a grouped file attribute. createObjectPane reads it to select the
     * tab holding that group's block, then resets it to null.
     */
    private Attribute dragAndDropAttributeWithGroup;

    /**
     * Bundle from which setText takes the placeholder, tooltips and menu texts.
     */
    ResourceBundle objectListPaneMessages = MessageUtil.getResourceBundle("objectListPaneMessages");

    /**
     * Only stores arguments and creates the ViewService; no controls exist until build() runs, so
     * build must be called before the pane is shown.
     */
    public ObjectsListPane(DockTab dockTab, ObjType objType, long objectsListItems,
                           SearchParamCollection searchParamCollection, final Obj parentObject, Long blockID,
                           boolean showWindowsInsteadTabs, boolean showPagingPane, Long favoriteID) {
        super(objType, objectsListItems, blockID);

        this.showPagingPane = showPagingPane;
        this.showWindowsInsteadTabs = showWindowsInsteadTabs;
        this.searchParamCollection = searchParamCollection;
        this.sortParams = new ArrayList<>();
        this.parentObject = parentObject;
        this.favoriteID = favoriteID;
        this.dockTab = dockTab;
        viewService = new ViewService(objType, true);
    }

    /**
     * Must run once after construction and returns this for chaining. super.build comes first so
     * the table and base buttons exist. Toolbar items are created before addEditButton places
     * them. The combobox listener is added before fillViewSettingCombobox selects an item, so that
     * selection builds the columns. Because needRefresh is still false then, that first
     * updateColumns does not reload. Later combobox changes do reload.
     */
    @Override
    public ObjectsListPane build() {
        super.build();
        // Registered as an event filter, so it runs before the table's own key handling. It acts
        // only while no cell is in edit, leaving keys typed into an open editor alone.
        tableKeyPressedHandler = event -> {
            if (tvValues.getEditingCell() == null) {

                // Enter without Ctrl, or Tab, goes to moveCursor. Ctrl+Enter is left for the
                // table.
                if (((event.getCode().equals(KeyCode.ENTER) && !event.isControlDown())) || event.getCode().equals(KeyCode.TAB) ) { // если не ctrl, перехватываем событие в матрице
                    moveCursor(event);
                }


                // Ctrl+E enters edit mode only when the toggle exists, is off and is enabled.
                // Ctrl+S and Ctrl+Q fire Save or Cancel only when those buttons are enabled.
                // Consuming the event keeps the table from handling the same keystroke.
                if (event.isControlDown()) {
                    if (event.getCode().equals(KeyCode.E)) {
                        if (btnTableEditMode != null && !btnTableEditMode.isSelected() && !btnTableEditMode.isDisabled()) {
                            btnTableEditMode.fire();
                            event.consume();
                        }
                    } else if (event.getCode().equals(KeyCode.S)) {
                        if (!btnSave.isDisabled()) {
                            btnSave.fire();
                            event.consume();
                        }
                    } else if (event.getCode().equals(KeyCode.Q)) {
                        if (!btnCancel.isDisabled()) {
                            btnCancel.fire();
                            event.consume();
                        }
                    }
                }
                // проверка навигационной клавиши
                if ((event.getCode().isNavigationKey() || event.getCode().isArrowKey() || event.getCode().isFunctionKey() || event.getCode().isMediaKey() ||
                        event.getCode().equals(KeyCode.TAB) || event.getCode().equals(KeyCode.CAPS) || event.getCode().equals(KeyCode.SCROLL_LOCK) ||
                        event.getCode().equals(KeyCode.NUM_LOCK) || event.getCode().equals(KeyCode.INSERT) || event.getCode().equals(KeyCode.PRINTSCREEN) ||
                        event.getCode().equals(KeyCode.SHIFT) || event.getCode().equals(KeyCode.CONTROL) || event.getCode().equals(KeyCode.PAUSE)) &&
                        !event.getCode().equals(KeyCode.F2)) {
                    // проверка флага режима редактирования
                } else if (btnTableEditMode != null && btnTableEditMode.isSelected()) {
                    // Reached for keys that can change a value, plus F2, while edit mode is on. If
                    // Loader.canEditing refuses the selected saved object and the table holds no
                    // pending change for its id, the key is consumed and a warning shown. A row
                    // already changed in this table passes the check.
                    Obj obj = tvValues.getSelectionModel().getSelectedItem();
                    if (obj != null && obj.getId() != null) {
                        boolean consist = tvValues.getItems().stream()
                                .filter(Obj::isChanged)
                                .anyMatch(changeObj -> (changeObj.getId() != null && changeObj.getId().equals(obj.getId())));

                        if (!Loader.canEditing(obj.getId()) && !consist) {
                            Dialogs.showWarning("", MessageUtil.getMessage("objectListPaneMessages", "reEditing"));
                            event.consume();
                        }
                    }
                }

                // Escape is passed to the tab only when no cell editor is open, because of the
                // outer check.
                if (event.getCode().equals(KeyCode.ESCAPE)) {
                    dockTab.handleEscape();
                }
            }
        };

        // The cast is needed because WeakEventHandler is built raw here.
        tvValues.addEventFilter(KeyEvent.KEY_PRESSED, (EventHandler<KeyEvent>)new WeakEventHandler(tableKeyPressedHandler));

        // Insert with create permission appends a new row. updateDeleteButton runs after every key
        // release so keyboard selection changes also update the delete button.
        tvValuesKeyReleasedHandler = event -> {
            if (tvValues.isFocused()) {
                // для добавления новой строки
                if ((event.getCode().equals(KeyCode.INSERT) && objType.isCreatePermission())) {
                    // The selected index is kept before startEdit, because startEdit clears the
                    // selection and selects the first cell.
                    lastSelectedItemIdx = tvValues.getSelectionModel().getSelectedIndex();
                    if (btnTableEditMode != null && !btnTableEditMode.isSelected() && !btnTableEditMode.isDisabled()) {
                        startEdit();
                    }
                    // call asks objectService for new-object data under the parent. On failure it
                    // warns and returns null, so succeeded adds no row.
                    Task<ObjData> task = new WaitPaneTask<ObjData>(this) {
                        @Override
                        protected void succeeded() {
                            super.succeeded();
                            // заполнение "Связанные данные"
                            if (getValue() != null) {
                                // Uses the server-supplied object when present, otherwise a fresh
                                // Obj in the current language and this type, then applies its
                                // defaults.
                                final Obj newObj = ((ObjData) getValue()).getObj() != null ? ((ObjData) getValue()).getObj() :
                                        new Obj(null, null, KaisaData.language.getId(), objType.getId(), true);
                                objectService.setDefaultValue(objType, newObj, (ObjData) getValue());
                                // When the parent is saved and typed, every attribute of type 6 or
                                // 8 whose connected type equals the parent's type gets a
                                // Dictionary holding the parent id and the parent's main list
                                // attribute text. This links the new row back to the parent.
                                if (parentObject != null && parentObject.getId() != null && parentObject.getObjTypeId() != null) {
                                    objType.getListBlocks().forEach(block -> {
                                        block.getAttributes().forEach(attribute -> {
                                            if ((attribute.getAttributeType() == 6 || attribute.getAttributeType() == 8) &&
                                                    attribute.getConnectedObjType() != null && attribute.getConnectedObjType().getId() != null &&
                                                    attribute.getConnectedObjType().getId().equals(parentObject.getObjTypeId())) {
                                                // Text stays empty when the parent type or its main
                                                // list attribute cannot be read, or when the lookup
                                                // throws.
                                                String text = "";
                                                try {
                                                    ObjType parentObjType = KaisaServer.getObjType(parentObject.getObjTypeId(), null);
                                                    if (parentObjType != null) {
                                                        Attribute parentAttribute = parentObjType.getMainListAttribute();
                                                        if (parentAttribute != null) {
                                                            text = parentObject.getStringValue(parentAttribute.getId());
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    log.error("Ошибка", e);
                                                    Dialogs.showError(33, e);
                                                }
                                                Dictionary valueMap = new Dictionary(parentObject.getId(), text);
                                                // A grouped attribute is written into group record
                                                // serial -1, the marker used for a not-yet-saved
                                                // group record.
                                                if (attribute.getGroup() == null) {
                                                    newObj.setValueAndEditedValue(attribute.getId(), valueMap);
                                                } else {
                                                    newObj.setValueAndEditedValue(attribute.getId(), attribute.getGroup().getId(), -1L, valueMap);
                                                }
                                            }
                                        });
                                    });
                                }
                                // The property is a comma-separated list of system names. Passing
                                // true limits prefilling to attributes shown as columns in the
                                // current view.
                                if (SettingsUtil.isPropertiesContainsValue("fillAttributesBySearchParams", ",", objType.getSystemName())) {
                                    setAttributesValuesFromSearch(newObj, true);
                                }
                                addObject(newObj, true, true);
                            }
                        }

                        @Override
                        protected ObjData call() throws Exception {
                            // Runs off the FX thread; the parent id is null for an unrelated list.
                            try {
                                return objectService.getObjectData(null, objType.getId(), parentObject != null ? parentObject.getId() : null);
                            } catch (Exception e) {
                                log.error("Ошибка получения значений по умолчанию", e);
                                Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"),
                                        MessageUtil.getMessage("errorMessages", "kaisaServerGetNewObjectError"));
                                return null;
                            }
                        }
                    };
                    Loader.execute(task);
                }
            }
            updateDeleteButton();
        };
        tvValues.setOnKeyReleased((EventHandler) new WeakEventHandler(tvValuesKeyReleasedHandler));

        // Repeats the lock check of the key filter for mouse presses while in edit mode. A refused
        // press is consumed before the warning so it goes no further.
        tvValuesMousePressedHandler = event -> {
            if (btnTableEditMode != null && btnTableEditMode.isSelected()) {
                if (!tvValues.getSelectionModel().getSelectedCells().isEmpty()) {
                    Obj obj = tvValues.getSelectionModel().getSelectedItem();
                    if (obj != null && obj.getId() != null) {
                        boolean consist = tvValues.getItems().stream()
                                .filter(Obj::isChanged)
                                .anyMatch(changeObj -> (changeObj.getId() != null && changeObj.getId().equals(obj.getId())));

                        if (!Loader.canEditing(obj.getId()) && !consist) {
                            event.consume();
                            Dialogs.showWarning("", MessageUtil.getMessage("objectListPaneMessages", "reEditing"));
                        }
                    }
                }
            }
        };
        tvValues.setOnMousePressed((EventHandler) new WeakEventHandler(tvValuesMousePressedHandler));

        // Double-click in a dictionary dialog picks the row and closes the dialog. Outside edit
        // mode, a double-click opens the object. Any other click saves the column layout.
        tvValuesMouseClickedHandler = event -> {
            updateDeleteButton();
            if (searchResultsPane != null && searchResultsPane.getDictionaryDialog() != null && event.getClickCount() == 2) {
                searchResultsPane.getDictionaryDialog().selectAndClose();
            } else if (event.getClickCount() == 2 && !btnOpen.isDisable() && btnTableEditMode != null && !btnTableEditMode.isSelected()) {
                // Looks at the column of the first selected cell. A negative index is skipped. The
                // result is present when the column's user data is an Attribute of type 8, 9, 6 or
                // 3133.
                Optional<Integer> isReferenceAttr = Stream.of(tvValues.getSelectionModel().getSelectedCells().get(0).getColumn())
                        .filter(idx -> idx >= 0)
                        .map(idx -> tvValues.getColumns().get(idx))
                        .filter(selectedCol -> selectedCol != null && selectedCol.getUserData() != null && selectedCol.getUserData() instanceof Attribute)
                        .map(selectedCol -> ((Attribute)selectedCol.getUserData()))
                        .map(Attribute::getAttributeType)
                        .filter(attrType -> attrType == 8 || attrType == 9 || attrType == 6 || attrType == 3133)
                        .findFirst();
                // In such a column the open-with-Ctrl setting decides the gesture. Example: with
                // the setting on, a plain double-click opens and a Ctrl double-click does not;
                // with it off it is the reverse. Other columns open on any double-click.
                if (isReferenceAttr.isPresent()) {
                    if (SettingsUtil.isOpenLinksWithCtrlButtonCLicked()) {
                        if (!event.isControlDown()) {
                            btnOpen.fire();
                        }
                    } else {
                        if (event.isControlDown()) {
                            btnOpen.fire();
                        }
                    }
                } else {
                    btnOpen.fire();
                }
            } else {
                // код для сохранения ширины колнок
                ViewSetting viewSetting = cbViewSetting.getValue();
                // Serializes the current columns, widths and page size to XML and compares the
                // result with the stored value. The setting is sent only when it differs and the
                // setting has an id. A generated default setting without an id is not saved here.
                if (viewSetting != null) {
                    String newViewValue = XMLWorker.getStringFromDocument(new SettingXMLBuilder(tvValues, viewService.getPageSize(viewSetting), objType).build());
                    if (!newViewValue.equals(viewSetting.getValue())) {
                        // The owner is switched to the current user just for the save and put back
                        // afterwards, including after a failure. The cached list-pane setting is
                        // then dropped so later reads pick up the change.
                        if (viewSetting.getId() != null) {
                            Long userId = viewSetting.getUserId();
                            try {
                                viewSetting.setValue(newViewValue);
                                viewSetting.setUserId(Loader.getUser().getId());
                                KaisaServer.saveViewSetting(viewSetting);
                                viewSetting.setUserId(userId);
                                viewService.removeListPaneSetting();
                            } catch (Exception e) {
                                log.error("Ошибка сохранения:", e);
                                Platform.runLater(() -> Dialogs.showError(47, e));
                            }
                            viewSetting.setUserId(userId);
                        }
                    }
                } else {
                    // The dialog is deferred with runLater so it opens after the click event
                    // finishes.
                    Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"),
                            MessageUtil.getMessage("objectListSettingsStageMessages", "notChooseViewSetting")));
                }

            }
        };
        tvValues.setOnMouseClicked((EventHandler) new WeakEventHandler(tvValuesMouseClickedHandler));

        // сортировка по выбранному столбцу
        tvValues.setSortPolicy((TableView<Obj> tableView) -> true);
        // The sort policy above returns true without reordering rows, so a header click does not
        // sort locally. This handler rebuilds sortParams from the sort order, one entry per
        // attribute column in priority order, and reloads the page from the server. Example:
        // sorting by Name descending then Date ascending gives [Name DESC, Date ASC].
        sortHandler = event -> {
            if (sortParams == null) sortParams = new ArrayList<>();
            else sortParams.clear();
            // сформировать sortParams на основании сортировки таблицы и запросить данные
            for (TableColumn<Obj, ?> sortedColumn : tvValues.getSortOrder()) {
                Attribute attr = (Attribute) sortedColumn.getUserData();
                if (attr != null) {
                    sortParams.add(new SortParam(attr.getId(), KaisaData.language.getId(),
                            sortedColumn.getSortType().equals(TableColumn.SortType.ASCENDING) ? "ASC" : "DESC"));
                }
            }
            pagingPane.reloadPageData();
        };
        tvValues.setOnSort((EventHandler) new WeakEventHandler(sortHandler));

        // Created with the view's default page size and the total row count. Both reload paths go
        // through loadPageData.
        pagingPane = new PagingPane(viewService.getDefaultPageSize(), objectsListItems.get()) {
            @Override
            public void reloadPageData() {
                // Reloads the same page with the same size, for example after a sort change or an
                // external edit.
                loadPageData(getPage(), getPageSize());
            }

            @Override
            public void loadPageData(final int page, final int pageSize) {
                // WaitPaneTask is constructed with this pane, and its succeeded runs after the
                // fetch.
                Task<List<Obj>> task = new WaitPaneTask<List<Obj>>(ObjectsListPane.this) {
                    @Override
                    protected void succeeded() {
                        super.succeeded();
                        if (tvValues != null) {
                            // addSort below changes the table's sort order, which would otherwise
                            // fire sortHandler and start a second reload. The handler is detached
                            // around those changes and attached again afterwards.
                            tvValues.setOnSort(null); //убираем слушателя чтобы не страдать ерундой)
                            tvValues.getItems().clear();
                            tvValues.getItems().addAll(getValue());
                            // Order matters: the items must be in place before the action column
                            // visibility, object actions and delete button are computed from them.
                            updateButtonColumn();
                            updateObjectActions();
                            updateDeleteButtonInInit();
                            // Marks the columns named in sortParams so the headers show the sort
                            // the server applied.
                            if (sortParams != null) {
                                addSort(sortParams);
                            }

                            tvValues.setOnSort((EventHandler) new WeakEventHandler(sortHandler));
                            // With no sortParams and no parent, the type's configured default sort
                            // from the server is shown on the headers instead, again with the
                            // handler detached.
                            if (sortParams == null && parentObject == null) { // если сортировка по умолчанию, нужно посмотреть настроечный сортировку для типа объекта.
                                tvValues.setOnSort(null);

                                tvValues.getSortOrder().clear();
                                ArrayList<SortParam> sortAttributes = KaisaServer.getSortOrder(objType.getId(),
                                        objType.getOtViewListDefault());
                                addSort(sortAttributes);
                                tvValues.setOnSort((EventHandler) new WeakEventHandler(sortHandler));
                            }

                            // After every load the first row is selected and the view scrolls to
                            // the top.
                            if (tvValues.getItems() != null && !tvValues.getItems().isEmpty()) {
                                tvValues.getSelectionModel().selectFirst();
                            }
                            tvValues.scrollTo(0);
                        }

                        // Gives the tree view the same page so both views show the same rows.
                        if (searchResultsPane != null) {
                            searchResultsPane.updateTreePage(getValue(), page);
                        }
                        // A message here comes from the exception caught in call; the table is
                        // then empty.
                        if (getMessage() != null && !getMessage().isEmpty()) {
                            Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                        }
                        // Returns focus to the last focused search field with the caret at the
                        // end, after layout, so typing can continue there.
                        if (dockTab != null) {
                            dockTab.showAttention();
                            if (DockTab.getLastFocusedSearchParamPane() != null) {
                                Platform.runLater(() -> {
                                    if (DockTab.getLastFocusedSearchParamPane().getDcValue() != null) {
                                        DockTab.getLastFocusedSearchParamPane().getDcValue().getTextField().requestFocus();
                                        DockTab.getLastFocusedSearchParamPane().getDcValue().getTextField().end();
                                    }
                                    DockTab.getLastFocusedSearchParamPane().getTfValue().requestFocus();
                                    DockTab.getLastFocusedSearchParamPane().getTfValue().end();
                                });
                            }
                        }

                    }

                    @Override
                    protected List<Obj> call() throws Exception {
                        // Source priority: favorites, then the relation block's multi-dictionary
                        // search, then the search parameters when there is no parent, then the
                        // relation list when the parent is saved and blockID is set. Otherwise the
                        // result is an empty list.
                        try {
                            if (favoriteID != null) {
                                return KaisaServer.getFavoriteObjList(favoriteID, sortParams, null, page, pageSize);
                            } else if (relationBlockPane != null && relationBlockPane.getMultiDictAttrId() != null) {
                                SearchParamCollection sp = new SearchParamCollection();
                                // Condition 3133 with the owning object's id as text, applied to
                                // the relation's own object type.
                                SearchParam searchParam = new SearchParam(relationBlockPane.getMultiDictAttrId(),
                                        3133L, relationBlockPane.getObj().getId().toString());

                                sp.addSearchParam(searchParam);
                                return KaisaServer.getObjectsList(relationBlockPane.getObjType(), page, pageSize, sp, new ArrayList<>());
                            } else if (parentObject == null) {
                                // Only the attributes of the selected view setting are requested,
                                // so a combobox change needs a reload to fill new columns.
                                return KaisaServer.getObjectsList(objType, page, pageSize, searchParamCollection, sortParams, null,
                                        viewService.getAttributeList(cbViewSetting.getValue()));
                            } else if (parentObject.getId() != null && blockID != null) {
                                return KaisaServer.getRelationObjectsList(parentObject.getId(), blockID, page, pageSize,
                                        viewService.getAttributeList(cbViewSetting.getValue()), sortParams);
                            } else {
                                return new ArrayList<>();
                            }
                        } catch (Exception ex) {
                            // Failures become an empty page plus a message that succeeded shows.
                            List<Obj> list = new ArrayList<>();
                            updateMessage(ex.getMessage());
                            return list;
                        }
                    }
                };
                // Selection is cleared before the load so selection-driven buttons and menus do
                // not act on rows that are about to be replaced.
                tvValues.getSelectionModel().clearSelection();
                Loader.execute(task);
            }
        };
        pagingPane.setPadding(new Insets(5, 0, 0, 0));
        // The pager is created either way because reloads go through it; showPagingPane only
        // controls whether it is displayed.
        if (showPagingPane) {
            bpMain.setBottom(pagingPane);
        }

        btnTableEditSelectedListener = (observable, oldValue, newValue) -> {
            addEditButton(newValue);
        };
        btnTableEditMode.selectedProperty().addListener(new WeakChangeListener<>(btnTableEditSelectedListener));

            // The clear-all button exists only for favorites lists, and the browse toolbar does
            // not place it.
            if (favoriteID != null) {
                btnClearHandler = event -> deleteAllObjects();
                btnClear = ButtonUtil.buildButton("Text-11.png", btnClearHandler);
            }
            // Opens an empty object pane. The default-values item below opens the same pane in
            // default-values mode.
            btnAddHandler = event -> createObjectPane(null, false);
            btnAdd = ButtonUtil.buildButton("Files-1.png", btnAddHandler);
            btnAdd.setDisable(!objType.isCreatePermission());

            // The whole menu is disabled without create permission, because defaults only apply to
            // new objects.
            btnDefaultValues = new MenuButton();
            btnDefaultValues.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-61.png"));
            btnDefaultValues.setDisable(!objType.isCreatePermission());

            miSetDefaultValues = new MenuItem();
            miSetDefaultValuesHandler = event -> createObjectPane(null, true);
            miSetDefaultValues.setOnAction((EventHandler) new WeakEventHandler(miSetDefaultValuesHandler));
            miClearDefaultValues = new MenuItem();
            miClearDefaultValuesHandler = event -> Loader.clearDefaultValues(objType.getId());
            miClearDefaultValues.setOnAction((EventHandler) new WeakEventHandler(miClearDefaultValuesHandler));
            miShowDefaultValues = new MenuItem();
            miShowDefaultValuesHandler = event -> Loader.showDefaultValues(objType);
            miShowDefaultValues.setOnAction((EventHandler) new WeakEventHandler(miShowDefaultValuesHandler));
            btnDefaultValues.getItems().addAll(miSetDefaultValues, miClearDefaultValues, miShowDefaultValues);

            btnActions = new MenuButton();
            btnActions.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Objects-66.png"));
            btnObjectActions = new MenuButton();
            btnObjectActions.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Setting-15.png"));

                // The bind at the end of this block takes over the disabled state of the item.
                if (ObjTypeUtil.isBulkEdit(objType)) {
                    miBulkEdit = new MenuItem();
                    miBulkEdit.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Interface-32.png"));
                    miBulkEdit.disableProperty().bind(tvValues.getSelectionModel().selectedItemProperty().isNull()
                            .or(btnTableEditMode.selectedProperty()));
                    miBulkEditHandler = event -> showBulkEditStage();
                    miBulkEdit.setOnAction((EventHandler) new WeakEventHandler(miBulkEditHandler));
                    btnActions.getItems().add(miBulkEdit);
                    miBulkEdit.disableProperty().bind(btnTableEditMode.disableProperty());
                }

                // Merge and Replace links need delete rights. Without them the items stay
                // disabled; with them they are disabled while nothing is selected or edit mode is
                // on.
                miMergeObjects = new MenuItem();
                miMergeObjects.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-28.png"));
                miMergeObjectsHandler = event -> showMergeStage();
                miMergeObjects.setOnAction((EventHandler) new WeakEventHandler(miMergeObjectsHandler));
                if (!objType.isDelete())
                    miMergeObjects.setDisable(true);
                else
                    miMergeObjects.disableProperty().bind(tvValues.getSelectionModel().selectedItemProperty().isNull()
                            .or(btnTableEditMode.selectedProperty()));
                btnActions.getItems().addAll(miMergeObjects);

                miReplaceLinks = new MenuItem();
                miReplaceLinks.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-70.png"));
                miReplaceLinksHandler = event -> showReplaceLinksStage();
                miReplaceLinks.setOnAction((EventHandler) new WeakEventHandler(miReplaceLinksHandler));
                if (!objType.isDelete())
                    miReplaceLinks.setDisable(true);
                else
                    miReplaceLinks.disableProperty().bind(tvValues.getSelectionModel().selectedItemProperty().isNull()
                            .or(btnTableEditMode.selectedProperty()));
                btnActions.getItems().addAll(miReplaceLinks);

            // Enabled only in edit mode, and only added to the menu for related lists, because it
            // links picked objects to the parent.
            miSelectFromDictionary = new MenuItem();
            miSelectFromDictionary.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-99.png"));
            miSelectFromDictionaryHandler = event -> showSelectFromDictionary();
            miSelectFromDictionary.setOnAction((EventHandler) new WeakEventHandler(miSelectFromDictionaryHandler));
            miSelectFromDictionary.disableProperty().bind(btnTableEditMode.selectedProperty().not());
            if (parentObject != null) {
                btnActions.getItems().add(miSelectFromDictionary);
            }

                // Both barcode items default to shown unless the application property says
                // otherwise.
                if (SettingsUtil.getApplicationProperty("showScanBarcodeButton", "true").equalsIgnoreCase("true")) {
                    miScanBarcode = new MenuItem();
                    miScanBarcode.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Business-30.png"));
                    miScanBarcodeHandler = event -> scanBarcode();
                    miScanBarcode.setOnAction((EventHandler) new WeakEventHandler(miScanBarcodeHandler));
                    btnActions.getItems().add(miScanBarcode);
                }
                if (SettingsUtil.getApplicationProperty("showPrintBarcodeButton", "true").equalsIgnoreCase("true")) {
                    miPrintBarcode = new MenuItem();
                    miPrintBarcode.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Business-30.png"));
                    miPrintBarcodeHandler = event -> printBarcodes();
                    miPrintBarcode.setOnAction((EventHandler) new WeakEventHandler(miPrintBarcodeHandler));
                    btnActions.getItems().add(miPrintBarcode);
                }
            // File import and export appear only when the type has file attributes.
            if (fileAttributes.size() > 0) {
                miImportFile = new MenuItem();
                miImportFile.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-97.png"));
                miImportFileHandler = event -> importFile();
                miImportFile.setOnAction((EventHandler) new WeakEventHandler(miImportFileHandler));
                miImportFile.disableProperty().bind(btnTableEditMode.disableProperty());

                miExportFile = new MenuItem();
                miExportFile.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-6.png"));
                miExportFileHandler = event -> exportFile();
                miExportFile.setOnAction((EventHandler) new WeakEventHandler(miExportFileHandler));
                btnActions.getItems().addAll(miImportFile, miExportFile);
            }
                miImportXLS = new MenuItem();
                miImportXLS.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-49.png"));
                miImportXLSHandler = event -> importXLS();
                miImportXLS.setOnAction((EventHandler) new WeakEventHandler(miImportXLSHandler));
            // Import from XLS is permanently disabled without create permission; otherwise it
            // follows the edit toggle's disabled state.
            if (!objType.isCreatePermission())
                miImportXLS.setDisable(true);
            else
                miImportXLS.disableProperty().bind(btnTableEditMode.disableProperty());
            btnActions.getItems().addAll(miImportXLS);

                miCreateImportXLSTemplate = new MenuItem();
                miCreateImportXLSTemplate.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-49.png"));
                miCreateImportXLSTemplateHandler = event -> createImportXLSTemplate();
                miCreateImportXLSTemplate.setOnAction((EventHandler) new WeakEventHandler(miCreateImportXLSTemplateHandler));
                btnActions.getItems().addAll(miCreateImportXLSTemplate);
            // When the type's showBarCode parameter is true, the scan item is also added to the
            // object actions menu.
            if (objType.getParams() != null) {
                String val = (String) objType.getParams().get("showBarCode");
                if (val != null && val.equalsIgnoreCase("true") && miScanBarcode != null)
                    btnObjectActions.getItems().add(miScanBarcode);
            }
            //ocr service api
            if (OCRServiceURL != null) {
                // The OCR page-blocks item depends only on the service URL property being present.
                miSelectPageBlocks = new MenuItem();
                miSelectPageBlocks.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-1.png"));
                miSelectPageBlocksHandler = event -> selectImageBlocks();
                miSelectPageBlocks.setOnAction((EventHandler) new WeakEventHandler(miSelectPageBlocksHandler));
                btnActions.getItems().add(miSelectPageBlocks);
            }

            //Создание кнопок для действий в меню
            if (objType != null) {
                // Builds the type-level action menu items from two comma-free action strings
                // parsed by ActionMetaUtil. objectTypeAction items run without an object id.
                // searchListAction items run with the usingSearchList parameter.
                ActionMetaUtil.setErrorShown(false);
                String actions = (String) objType.getParams().get("objectTypeAction");
                if (actions != null && !actions.isEmpty()) {
                    List<ActionMeta> actionMetas = ActionMetaUtil.generateActionList(actions);

                    for (ActionMeta action : actionMetas) {
                        MenuItem menuItem = new MenuItem(action.getText(), ImageUtil.createImageView(action.getUrl()));
                        EventHandler<javafx.event.ActionEvent> handler = event -> processAction(action);
                        // Stored so the weakly registered handler stays reachable for the pane's
                        // lifetime.
                        actionHandlers.add(handler);
                        menuItem.setOnAction((EventHandler) new WeakEventHandler(handler));
                        btnObjectActions.getItems().add(menuItem);
                    }
                }
                //генерация обработчиков для действий над списком поиска
                actions = (String) objType.getParams().get("searchListAction");
                if (actions != null && !actions.isEmpty()) {
                    List<ActionMeta> actionMetas = ActionMetaUtil.generateActionList(actions);

                    for (ActionMeta action : actionMetas) {
                        MenuItem menuItem = new MenuItem(action.getText(), ImageUtil.createImageView(action.getUrl()));
                        EventHandler<javafx.event.ActionEvent> handler = event -> processSearchListAction(action);
                        actionHandlers.add(handler);
                        menuItem.setOnAction((EventHandler) new WeakEventHandler(handler));
                        btnObjectActions.getItems().add(menuItem);
                    }
                }
            }

            btnPrint = new MenuButton();
            btnPrint.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Text-23.png"));
            createReportsMenu();

            // JSON export needs the property set to true and the export function reported by
            // Loader; import below has the same two conditions.
            if (objType != null && SettingsUtil.getApplicationProperty("showExportJsonButton", "false").equalsIgnoreCase("true") && Loader.isJsonExportFunctionPresent()) {
                btnExportObj = new MenuButton();
                btnExportObj.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Transfers-9.png"));
                miExportObjBySelected = new MenuItem("Выгрузить объекты по выделенным");
                miExportObjBySelectedHandler = event -> exportObjJsonBySelected();
                miExportObjBySelected.setOnAction((EventHandler) new WeakEventHandler(miExportObjBySelectedHandler));
                miExportObjBySearchParams = new MenuItem("Выгрузить объекты по поисковым параметрам");
                miExportObjBySearchParamsHandler = event -> exportObjJsonBySearchParam();
                miExportObjBySearchParams.setOnAction((EventHandler) new WeakEventHandler(miExportObjBySearchParamsHandler));
                btnExportObj.getItems().addAll(miExportObjBySelected, miExportObjBySearchParams);
            }

            if (SettingsUtil.getApplicationProperty("showImportJsonButton", "false").equalsIgnoreCase("true") && Loader.isJsonImportFunctionPresent()) {
                btnImportObjHandler = event -> importJsonObjs();
                btnImportObj = ButtonUtil.buildButton("Transfers-10.png", btnImportObjHandler);
            }

            btnTableSettingsHandler = event -> showTableSettings(objType);
            btnTableSettings = ButtonUtil.buildButton("Setting-7.png", btnTableSettingsHandler);

            // Save and Cancel are placed in the toolbar only in edit mode, by addEditButton.
            btnSaveHandler = event -> commitEdit();
            btnSave = ButtonUtil.buildButton("Status-14.png", btnSaveHandler);
            btnSave.setPrefWidth(70);
            btnSave.getStyleClass().add("buttonSave");

            btnCancelHandler = event -> cancelEdit();
            btnCancel = ButtonUtil.buildButton("Status-20.png", btnCancelHandler);
            btnCancel.setPrefWidth(70);
            btnCancel.getStyleClass().add("buttonCancel");

            // These three stay in the toolbar permanently; addEditButton adds and removes
            // everything after them.
            hbButtons.getItems().addAll(btnAdd, btnOpen, btnTableEditMode);

        // relationHeader must be set through setRelationHeader before build for this button to
        // exist.
        if (relationHeader != null && relationHeader.getSearchAttributeId() != null) {
            btnRelationSearchHandler = event -> showRelationSearch();
            btnRelationSearch = ButtonUtil.buildButton("Files-99.png", btnRelationSearchHandler);
        }

            // The tree toggle exists only for a search results pane outside a relation block.
            // Switching it on hides the paging pane before showing the tree; switching it off
            // hides the tree and leaves the pager hidden.
            if (searchResultsPane != null && relationHeader == null) {
                btnTreeView = new ToggleButton();
                btnTreeView.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Content-39.png"));
                btnTreeView.setSelected(objType.getListMode().equalsIgnoreCase("BYLEVEL") || showTree);
                btnTreeViewListener = (observable, oldValue, newValue) -> {
                    if (searchResultsPane != null) {
                        if (!newValue) {
                            searchResultsPane.hideTreeView();
                        } else {
                            hidePagingPane();
                            searchResultsPane.showTreeView();
                        }
                    }
                };
                btnTreeView.selectedProperty().addListener(new WeakChangeListener<Boolean>(btnTreeViewListener));
                hbButtons.getItems().add(btnTreeView);
            }
        cbViewSetting = new ComboBox<>();
        viewSettingChangeListener = (observable, oldValue, newValue) -> {
            updateColumns();
        };
        cbViewSetting.getSelectionModel().selectedItemProperty().addListener(new WeakChangeListener<ViewSetting>(viewSettingChangeListener));
        // The combobox must exist before addEditButton so it is placed in the toolbar. Filling it
        // selects a view, which builds the columns through the listener.
        processEditable(editable);
        addEditButton(btnTableEditMode.isSelected());
        fillViewSettingCombobox();
        setText();
        pagingPane.setPage(page);//выставляем страницу

        // Each selection change rebuilds the per-object actions for the newly selected row.
        selectedChangeListener = (observable, oldValue, newValue) -> updateObjectActions();

        tvValues.getSelectionModel().selectedItemProperty().addListener(new WeakChangeListener<Obj>(selectedChangeListener));
        setDragAndDropFile();
        return this;
    }

    /**
     * Runs after a page load, when the first row is selected. The delete button is unbound and set
     * from that row's editable flag, but only for a saved object and a type that allows delete.
     */
    private void updateDeleteButtonInInit(){
        if (tvValues.getItems().size() > 0) {
            Obj obj = tvValues.getItems().get(0);
            if (obj != null && obj.getId() != null && objType.isDelete()) {
                btnDelete.disableProperty().unbind();
                btnDelete.setDisable(!obj.isEditable());
            }
        }
    }

    /**
     * With one selected saved row, delete is enabled exactly when that row is editable. With
     * several rows, any saved row that is not editable disables it, while unsaved rows are
     * ignored. Example: three rows selected and the second locked gives disabled. With no
     * selection the state is left unchanged.
     */
    private void updateDeleteButton() {
        List<Obj> objs = tvValues.getSelectionModel().getSelectedItems();
        if (objs.size() == 1 && objType.isDelete()) {
            Obj obj = objs.get(0);
            if (obj != null && obj.getId() != null) {
                btnDelete.disableProperty().unbind();
                btnDelete.setDisable(!obj.isEditable());
            }
        } else if (objs.size() > 1 && objType.isDelete()) {
            boolean disable = false;
            for (Obj o : objs) {
                if (o != null && o.getId() != null && !o.isEditable()) {
                    disable = true;
                    break;
                }
            }
            btnDelete.disableProperty().unbind();
            btnDelete.setDisable(disable);
        }
    }

    //обновление списка действий над конкретным объектом, на которое он может отличаться от начальных действий(отличных от списка по умолчанию)
    private void updateObjectActions() {
        // Removes only items tagged with actionName, so the type-level actions added in build
        // remain. Then, for exactly one selected row with a non-empty listAction string, adds one
        // tagged item per parsed action bound to that row's id. The menu is disabled when it ends
        // up empty.
        if (btnObjectActions != null) {
            // Удаляем старые действия объекта и их обработчики
            btnObjectActions.getItems().removeAll(btnObjectActions.getItems().filtered(item -> item.getProperties().containsKey("actionName")));
            objectActionHandlers.clear();
            if (tvValues.getSelectionModel().getSelectedItems() != null && tvValues.getSelectionModel().getSelectedItems().size() == 1) {
                final Obj obj = tvValues.getSelectionModel().getSelectedItem();
                if (obj.getParams() != null && obj.getParams().get("listAction") != null && !((String)obj.getParams().get("listAction")).isEmpty()) {
                    List<ActionMeta> actionMetas = ActionMetaUtil.generateActionList((String) obj.getParams().get("listAction"));
                    actionMetas.forEach(actionMeta -> {
                        MenuItem mi = new MenuItem();
                        mi.setText(actionMeta.getText());
                        mi.setGraphic(ImageUtil.createImageView(actionMeta.getUrl()));
                        EventHandler<javafx.event.ActionEvent> handler = event -> processAction(actionMeta, obj.getId());
                        objectActionHandlers.add(handler);
                        mi.setOnAction((EventHandler) new WeakEventHandler(handler));
                        mi.getProperties().put("actionName", actionMeta.getActionName());
                        btnObjectActions.getItems().add(mi);
                    });
                }
            }
            btnObjectActions.setDisable(btnObjectActions.getItems().size() == 0);
        }
    }

    /**
     * The last column is the ButtonCell column appended by updateColumns. It is shown only when at
     * least one row carries a listAction parameter.
     */
    private void updateButtonColumn() {
        boolean isThereAction = tvValues.getItems().stream()
                .map(Obj::getParams)
                .filter(Objects::nonNull)
                .map(param -> param.get("listAction"))
                .anyMatch(Objects::nonNull);
        tvValues.getColumns().get(tvValues.getColumns().size()-1).setVisible(isThereAction);
    }

    /**
     * For each parameter, in priority order, finds the attribute columns with the same id and sets
     * their direction. Direction is descending for DESC in any case, ascending otherwise. A column
     * is appended to the sort order only if absent; parameters without a visible column are
     * skipped.
     */
    private void addSort(List<SortParam> sortParams) {
        for (SortParam sortAttribute : sortParams) {
            for (TableColumn<Obj, ?> column : tvValues.getColumns()) {
                if (column.getUserData() instanceof Attribute) {
                    Attribute attr = (Attribute) column.getUserData();
                    if (attr != null && attr.getId().equals(sortAttribute.getAttributeID())) {
                        if (sortAttribute.getSortMode().equalsIgnoreCase("DESC"))
                            column.setSortType(TableColumn.SortType.DESCENDING);
                        else
                            column.setSortType(TableColumn.SortType.ASCENDING);
                        if (!tvValues.getSortOrder().contains(column))
                            tvValues.getSortOrder().add(column);
                    }
                }
            }
        }
    }

    /**
     * Items are replaced from viewSettingMap only when it is set. A generated default is inserted
     * at index 0 when the list is empty or no setting has a null or -1 role or the default flag.
     * Selection prefers the first default-flagged setting, otherwise the first item. Example: two
     * role-specific, non-default settings get the generated default in front, and it is selected.
     */
    private void fillViewSettingCombobox() {
        if(viewSettingMap!=null)cbViewSetting.setItems(FXCollections.observableList(new ArrayList<>(viewSettingMap.values())));
        if (cbViewSetting.getItems().isEmpty() ||
                cbViewSetting.getItems().stream().noneMatch(vs -> vs.getRoleId() == null || vs.getRoleId() == -1 || vs.isDefaultView())) {
            cbViewSetting.getItems().add(0, viewService.createDefault());
        }
        Optional<ViewSetting> defaultView = cbViewSetting.getItems().stream().filter(ViewSetting::isDefaultView).findFirst();
        if (defaultView.isPresent()) {
            cbViewSetting.getSelectionModel().select(defaultView.get());
        } else {
            cbViewSetting.getSelectionModel().selectFirst();
        }
    }


    /**
     * Opens the selected row. For a saved object not yet marked as shown, it marks it and, if
     * configured, redraws the rows so their rendering can reflect that.
     */
    @Override
    public void openObject() {
        if (tvValues.getSelectionModel().getSelectedItem() != null) {
            createObjectPane(tvValues.getSelectionModel().getSelectedItem(), false);
            if ((tvValues.getSelectionModel().getSelectedItem() != null) && (tvValues.getSelectionModel().getSelectedItem().getId() != null)) {
                if (!objectService.isObjectShow(tvValues.getSelectionModel().getSelectedItem().getId())) {
                    objectService.showObject(tvValues.getSelectionModel().getSelectedItem().getId());
                    if(SettingsUtil.isShowOpenObject()) refreshRows();

                }
            }
        }
    }

    /**
     * true shows Save, Cancel, relation search and actions; false shows the full browse set in a
     * fixed order. Everything is removed first so no control is added twice and the order stays
     * stable.
     */
    private void addEditButton(Boolean newValue) {
        if (newValue) {
            removeAllButtons();
            if (btnSave != null) {
                hbButtons.getItems().add(btnSave);
            }
            if (btnCancel != null) {
                hbButtons.getItems().add(btnCancel);
            }
            if (btnRelationSearch != null) {
                hbButtons.getItems().add(btnRelationSearch);
            }
            if (btnActions != null) {
                hbButtons.getItems().add(btnActions);
            }
        } else {
            removeAllButtons();
            if (btnDelete != null) {
                hbButtons.getItems().add(btnDelete);
            }
            if (btnDefaultValues != null) {
                hbButtons.getItems().add(btnDefaultValues);
            }
            if (btnActions != null) {
                hbButtons.getItems().add(btnActions);
            }
            if (btnObjectActions != null) {
                hbButtons.getItems().add(btnObjectActions);
            }
            if (btnExportObj != null) {
                hbButtons.getItems().add(btnExportObj);
            }
            if (btnImportObj != null) {
                hbButtons.getItems().add(btnImportObj);
            }
            if (btnPrint != null) {
                hbButtons.getItems().add(btnPrint);
            }
            if (btnTableSettings != null) {
                hbButtons.getItems().add(btnTableSettings);
            }
            if (cbViewSetting != null) {
                hbButtons.getItems().addAll(cbViewSetting);
            }
            if (btnTreeView != null) {
                hbButtons.getItems().add(btnTreeView);
            }
            if (btnRelationSearch != null) {
                hbButtons.getItems().add(btnRelationSearch);
            }
        }
    }

    /**
     * Removes every optional control that addEditButton may have added, leaving Add, Open and the
     * edit toggle.
     */
    private void removeAllButtons() {
        if (btnDelete != null) {
            hbButtons.getItems().remove(btnDelete);
        }
        if (btnActions != null) {
            hbButtons.getItems().remove(btnActions);
        }
        if (btnObjectActions != null) {
            hbButtons.getItems().remove(btnObjectActions);
        }
        if (btnDefaultValues != null) {
            hbButtons.getItems().remove(btnDefaultValues);
        }
        if (btnExportObj != null) {
            hbButtons.getItems().remove(btnExportObj);
        }
        if (btnImportObj != null) {
            hbButtons.getItems().remove(btnImportObj);
        }
        if (btnPrint != null) {
            hbButtons.getItems().remove(btnPrint);
        }
        if (btnTableSettings != null) {
            hbButtons.getItems().remove(btnTableSettings);
        }
        if (btnTreeView != null) {
            hbButtons.getItems().remove(btnTreeView);
        }
        if (btnCancel != null) {
            hbButtons.getItems().remove(btnCancel);
        }
        if (btnSave != null) {
            hbButtons.getItems().remove(btnSave);
        }
        if (cbViewSetting != null) {
            hbButtons.getItems().remove(cbViewSetting);
        }
        if (btnRelationSearch != null) {
            hbButtons.getItems().remove(btnRelationSearch);
        }
    }

    /**
     * Looks up the object type kind in the background, then opens a new search tab for this type
     * prefilled with the relation parameters.
     */
    private void showRelationSearch() {
        Task<ObjTypeKind> task = new Task<ObjTypeKind>() {
            @Override
            protected void succeeded() {
                super.succeeded();
                if (objType != null) {
                    DockTab tab = new DockTab(DockManager.getSearchTabTitle(),
                            "SEARCH", getValue(), objType, true, true, null);
                    tab.setDefaultSearch(true);
                    tab.setSearchParams(getRelationSearchParamCollection().getSearchParams());
                    DockManager.addTab(tab.build());
                }
            }

            @Override
            protected ObjTypeKind call() throws Exception {
                return KaisaServer.getObjTypeKindByObjType(objType.getId());
            }
        };
        Loader.execute(task);
    }

    /**
     * Needs parentObject and relationHeader to be set. The local objType shadows the field and
     * holds the parent's type here.
     */
    private SearchParamCollection getRelationSearchParamCollection() {
        SearchParamCollection searchParamCollection = new SearchParamCollection();

        // Condition 10 is used unless the parent type is not BYLEVEL and the metadata lists
        // condition 3133 for the attribute's type, in which case 3133 is used.
        Long searchConditionId = 10L;
        ObjType objType = KaisaServer.getObjType(parentObject.getObjTypeId());
        if (objType != null && (objType.getListMode() == null || !objType.getListMode().equalsIgnoreCase("BYLEVEL"))) {
            Attribute attribute = objType.getObjectAttributeById(relationHeader.getSearchAttributeId());
            if (attribute == null) attribute = objType.getListAttributeById(relationHeader.getSearchAttributeId());
            if (attribute != null) {
                // The attribute is looked up among object attributes first and then among list
                // attributes of the parent's type.
                if (KaisaServer.getAllMetaData().getSearchConditions().get(attribute.getAttributeType()).containsKey(3133L))
                    searchConditionId = 3133L;
            }
        }

        // поиск по значению справочника по атрибуту
        searchParamCollection.addSearchParam(new SearchParam(1L, relationHeader.getSearchAttributeId(), searchConditionId,
                KaisaData.language.getId(), parentObject.getName(), parentObject.getId()));

        return searchParamCollection;
    }

    /**
     * Without inSearch, the ids of the selected rows are passed. With inSearch, the current search
     * and sort parameters are passed instead, and more than 1000 matching rows stops with a limit
     * message. Example: 1500 rows shows the message with 1500 and 1000.
     */
    private void addToFavorites(final ObjType objType, final boolean inSearch) {
        try {
            final ArrayList<Long> ids = new ArrayList<>();
            if (!inSearch) {
                final ArrayList<Obj> objects = new ArrayList<>(tvValues.getSelectionModel().getSelectedItems());
                if (!objects.isEmpty()) {
                    ids.addAll(objects.stream().map(Obj::getId).collect(Collectors.toList()));
                }
            } else {
                if (objectsListItems.get() > 1000) {
                    Dialogs.showWarning(MessageUtil.getMessage("favoriteMessages", "limitDialogTitle"),
                            String.format(MessageUtil.getMessage("favoriteMessages", "limitDialogText"), objectsListItems.get(), 1000));
                    return;
                }
            }
            WindowData window = new WindowBuilder("/fxml/favorite.fxml",
                    MessageUtil.getMessage("favoriteMessages", "title")).build();
            FavoriteController favoriteController = (FavoriteController) window.getController();
            favoriteController.init(objType, inSearch ? getSearchParamCollection() : null, inSearch ? getSortParams() : null, inSearch ? null : ids);
            window.showAndWait();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Opens the favorites window with nothing preselected.
     */
    private void showFavorite() {
        try {
            WindowData window = new WindowBuilder("/fxml/favorite.fxml",
                    MessageUtil.getMessage("favoriteMessages", "title")).build();
            FavoriteController favoriteController = (FavoriteController) window.getController();
            favoriteController.init(null, null, null, null);
            window.showAndWait();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Deletes the type's favorites one at a time in the background. The first exception stops the
     * loop, and its message is shown in succeeded.
     */
    private void clearFavorites(ObjType objType) {
        Task<Boolean> task = new Task<Boolean>() {
            @Override
            protected void succeeded() {
                super.succeeded();
                if (getMessage() != null && !getMessage().isEmpty()) {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                }
            }

            @Override
            protected Boolean call() throws Exception {
                try {
                    ArrayList<Favorite> favorites = KaisaServer.getFavoriteList(objType.getId(), false);
                    for (Favorite favorite : favorites) {
                        KaisaServer.deleteFavorite(favorite.getId());
                    }
                } catch (Exception e) {
                    updateMessage(e.getMessage());
                }
                return null;
            }
        };
        Loader.execute(task);
    }

    /**
     * The chooser filter accepts .xls and .xlsx; cancelling the chooser does nothing.
     */
    private void importXLS() {
        FileChooserUtil.addExtensionFilter("Excel file(*.xls, *.xlsx)", "*.xls", "*.xlsx");
        File file = FileChooserUtil.showOpenDialog(getScene().getWindow());
        if (file != null) {
            try {
                WindowData window = new WindowBuilder("/fxml/importXLS.fxml",
                        MessageUtil.getMessage("importXLSMessages", "title") + " " + objType.toString()).build();
                ImportXLSController importXLSController = (ImportXLSController) window.getController();
                importXLSController.init(window.getStage(), parentObject, objType, file, this);
                window.getStage().setMinWidth(560);
                window.showAndWait();
            } catch (IOException e) {
                log.error("Error", e);
                Dialogs.showError(14, e);
            }
        }
    }

    private void createImportXLSTemplate() {
        try {
            WindowData window = new WindowBuilder("/fxml/createImportXLSTemplate.fxml",
                    MessageUtil.getMessage("importXLSMessages", "title") + " " + objType.toString()).build();
            CreateImportXLSTemplateController createImportXLSTemplateController = (CreateImportXLSTemplateController) window.getController();
            createImportXLSTemplateController.init(objType);
            window.getStage().setMinWidth(560);
            window.showAndWait();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * The window is non-modal, but showAndWait still blocks here until it closes, after which the
     * current page is reloaded.
     */
    private void showReplaceLinksStage() {
        try {
            WindowData window = new WindowBuilder("/fxml/replaceLinks.fxml",
                    MessageUtil.getMessage("replaceLinksStageMessages", "replaceStageTitle")).build();
            window.getStage().initModality(Modality.NONE);
            ReplaceLinksController replaceLinksController = (ReplaceLinksController) window.getController();
            replaceLinksController.init(null, "replaceLinksStageMessages", objType, tvValues.getSelectionModel().getSelectedItems(),
                    false);
            window.showAndWait();
            refresh();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Merge works on the single selected row, which the controller receives as a one-element list.
     */
    private void showMergeStage() {
        try {
            WindowData window = new WindowBuilder("/fxml/replaceLinks.fxml",
                    MessageUtil.getMessage("replaceLinksStageMessages", "mergeStageTitle")).build();
            window.getStage().initModality(Modality.NONE);
            ReplaceLinksController replaceLinksController = (ReplaceLinksController) window.getController();
            replaceLinksController.init(null, "replaceLinksStageMessages", objType, Collections.singletonList(tvValues.getSelectionModel().getSelectedItem()),
                    true);
            window.showAndWait();
            refresh();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Related lists pass the relation search parameters so bulk edit targets the same rows that
     * are shown.
     */
    private void showBulkEditStage() {
        try {
            WindowData window = new WindowBuilder("/fxml/bulkEdit.fxml",
                    MessageUtil.getMessage("bulkEditStageMessages", "title")).build();
            BulkEditController bulkEditController = (BulkEditController) window.getController();
            bulkEditController.init(objType, parentObject != null ? getRelationSearchParamCollection() : getSearchParamCollection(), this);
            window.showAndWait();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Reached only from the menu item that build adds for related lists, so parentObject is set.
     * Each object picked in the dictionary dialog is saved with its link attribute pointed at the
     * parent. The total is then refreshed from the relation headers and the first page shown.
     */
    private void showSelectFromDictionary() {
        ObjType parentObjType = null;
        try {
            parentObjType = KaisaServer.getObjType(parentObject.getObjTypeId(), null);
        } catch (Exception e) {
            log.error("Ошибка", e);
            Dialogs.showError(33, e);
        }
        if (parentObjType != null) {
            DictionaryDialog dlg = new DictionaryDialog(objType, parentObject, parentObjType, false);
            dlg.setAttribute(objType.getObjectAttributeById(getRelationHeader().getSearchAttributeId()));
            dlg.setObj(parentObject);
            dlg = dlg.build();
            final List<Obj> objs = dlg.getResultList();
            if (!objs.isEmpty()) {
                Attribute parentAttribute = ObjTypeUtil.getAttributeById(objType, getRelationHeader().getSearchAttributeId());
                if (parentAttribute != null) {
                    Dictionary valueMap = ObjUtil.getParentDictionaryValue(parentObject, parentObjType);
                    for (final Obj obj : objs) {
                        Long groupID = null;
                        // Serial 1 for an ungrouped link attribute, or -1 (new group record) when
                        // the attribute belongs to a group.
                        Long serial = 1L;
                        if (parentAttribute.getGroup() != null) {
                            groupID = parentAttribute.getGroup().getId();
                            serial = -1L;
                        }
                        // A failure on one object shows its error and continues with the rest.
                        GroupRecord saveObj = new GroupRecord(obj, groupID, serial);
                        saveObj.setValue(parentAttribute.getId(), valueMap);
                        try {
                            Result result = KaisaServer.saveObject(saveObj);
                            if (result.getErrorMessage() != null && !result.getErrorMessage().trim().isEmpty()) {
                                Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"),
                                        result.getErrorMessage()));
                            }
                        } catch (Exception e) {
                            Platform.runLater(() -> Dialogs.showError(32, e));
                            log.error("Ошибка", e);
                        }
                    }
                    // The new total comes from the header whose relation id equals blockID;
                    // without a saved parent the list stays empty and the count is unchanged.
                    try {
                        ArrayList<RelationHeader> relationHeaders = new ArrayList<>();
                        if (parentObject.getId() != null) {
                            relationHeaders = KaisaServer.getRelationHeaderList(parentObject.getId(), null, null);
                        }
                        for (RelationHeader relHeader : relationHeaders) {
                            if (relHeader.getRelationId().equals(blockID)) {
                                setObjectsListItems(relHeader.getCount());
                                break;
                            }
                        }
                    } catch (Exception e) {
                        log.error("Error", e);
                        Dialogs.showError(45, e);
                    }
                    showFirstPage();
                }
            }
        }
    }


    /**
     * The barcode controller receives this pane and its own stage.
     */
    private void scanBarcode() {
        try {
            WindowData window = new WindowBuilder("/fxml/barcode.fxml",
                    MessageUtil.getMessage("mainStageMessages", "barcodeTitle")).build();
            BarcodeController barcodeController = (BarcodeController) window.getController();
            barcodeController.init(null, "mainStageMessages", objType, this);
            barcodeController.setStage(window.getStage());
            window.getStage().setResizable(false);
            window.showAndWait();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    private void printBarcodes() {
        final List<Obj> objs = tvValues.getSelectionModel().getSelectedItems();
        barcodeService.printBarcodes(objs, objType);
    }

    /**
     * Rebuilds all columns from the selected view: an index column, one column per attribute or
     * group in the view's block layout, and a final action-button column. Handlers from the
     * previous columns are cleared first.
     */
    private void updateColumns() {
        if (cbViewSetting.getValue() != null) {
            tvValues.getColumns().clear();
            handlers.clear();
            TableColumn<Obj, String> tcIndex = new TableColumn<>();
            tcIndex.setSortable(false);
            tcIndex.setEditable(false);
            tcIndex.setPrefWidth(50);
            tcIndex.setCellFactory(column -> new IndexCell<>(this));

            tvValues.getColumns().add(tcIndex);
            if (objType.getListBlocks().size() > 0) {
                viewService.getSettingBlockData(cbViewSetting.getValue())
                        .values()
                        .stream()
                        .map(SettingBlockData::getSettingPaneDataList)
                        .flatMap(Collection::stream)
                        .map(SettingPaneData::getSettingPaneContainerDatas)
                        .flatMap(Collection::stream)
                        .forEach(data -> {
                    if (data instanceof SettingAttributeData) {
                        Attribute attribute = data.getSettingContainer().getAttribute();
                        TableColumn<Obj, String> tcValue = createColumn(attribute);
                        tcValue.setSortable(true);
                        // Width priority: the setting's width if nonzero, then the attribute's
                        // default width if nonzero, with 100 as the starting value. Example:
                        // setting width 0 and default width 180 give 180.
                        double width = 100D;
                        if (data.getWidth() != 0) {
                            width = data.getWidth();
                        } else if (((SettingAttributeData) data).getAttribute().getDefaultWidth() != 0) {
                            width = ((SettingAttributeData) data).getAttribute().getDefaultWidth();
                        } else if (((SettingAttributeData) data).getAttribute().getLength() > 100) {
                            width = ((SettingAttributeData) data).getAttribute().getDefaultWidth();
                        }
                        tcValue.setPrefWidth(width);
                        tcValue.setEditable(true);
                        makeHeaderWrappable(tcValue, attribute.toString());

                        tvValues.getColumns().add(tcValue);
                    } else if (data instanceof SettingGroupData) {
                        // A group column is as wide as its attributes' widths plus 30, or 100 when
                        // they sum to 0. Example: 120 and 80 give 230.
                        int colWidth = 0;
                        for (SettingAttributeData attr : ((SettingGroupData) data).getSettingAttributeDatas()) {
                            colWidth += attr.getWidth();
                        }
                        TableColumn<Obj, Object> colGroup = new TableColumn<>();
                        colGroup.setSortable(false);
                        colGroup.setUserData(data);
                        colGroup.setCellFactory(column -> new TableViewTableCell<>(ObjectsListPane.this));

                        makeHeaderWrappable(colGroup, data.getSettingContainer().getAttributeList().get(0).getGroup().toString());
                        colGroup.setPrefWidth(colWidth > 0 ? colWidth + 30 : 100d);
                        colGroup.setEditable(false);

                        tvValues.getColumns().add(colGroup);
                    }
                });
            }

            // Added last, so updateButtonColumn can address it as the final column.
            TableColumn<Obj, String> tcValue = new TableColumn<>();
            tcValue.setEditable(false);
            tcValue.setSortable(false);
            tcValue.setPrefWidth(150);
            tcValue.setCellFactory(column -> new ButtonCell<>(this));

            tvValues.getColumns().add(tcValue);

            tvValues.setRowFactory((TableView<Obj> tableView) -> new ObjectListRow<>());

            // The first call, made during build or after setObjType, only sets needRefresh. Later
            // view changes reset the page size to the view's default and reload the page after a
            // 100 ms background wait, because the fetched attribute list changed.
            if (needRefresh) {//обновляем только при повторной смене настройки вида, при первом заполнении не надо
                Task<Void> task = new Task<Void>() {
                    @Override
                    protected void succeeded() {
                        super.succeeded();
                        pagingPane.setPageSizeOnly(viewService.getDefaultPageSize());
                        pagingPane.reloadPageData();//все обновляем так как меняется количество колонок и обновить таб будет недостаточно
                        if (!tvValues.getItems().isEmpty()) {
                            tvValues.getSelectionModel().selectFirst();
                        }
                    }

                    @Override
                    protected Void call() throws Exception {
                        Loader.sleep(100);
                        return null;
                    }
                };
                Loader.execute(task);
            } else {
                needRefresh = true;
            }
        }
    }

    /**
     * The header label wraps inside a StackPane bound to the column width minus 5. Its height is
     * capped at 60 times the font size, and the full title is in its tooltip. Example: a 120-pixel
     * column gives a 115-pixel label.
     */
    public static void makeHeaderWrappable(TableColumn col, String title) {
        Label label = new Label(title);
        label.setTooltip(ButtonUtil.getTooltip(title));
        CssUtil.addClass(label, "tableHeaderLabel");
        label.setWrapText(true);
        label.setMaxHeight(60 * SettingsUtil.getFontSize());
        label.setAlignment(Pos.CENTER);
        label.setTextAlignment(TextAlignment.CENTER);
        StackPane stack = new StackPane();
        stack.getChildren().add(label);
        stack.prefWidthProperty().bind(col.widthProperty().subtract(5));
        label.prefWidthProperty().bind(stack.prefWidthProperty());
        col.setGraphic(stack);
    }

    /**
     * Minimum width is 10 + 5.5 × (title length + 5) × font size. Example: a 10-character title at
     * font size 1 gives 92.5.
     */
    public static void makeAF5NewPassportHeaderWrappable(TableColumn col, String title){
        col.setMinWidth(10 + 5.5 * (title.length() + 5) * SettingsUtil.getFontSize());
        makeHeaderWrappable(col, title);
    }

    /**
     * Confirms with a list of the selected rows' main-attribute texts, then processes each
     * selected row in the background. A favorites list only removes rows from the favorite. A
     * group record is cleared by saving it with every value null. Other rows are deleted on the
     * server. Only rows that succeeded are removed locally.
     */
    @Override
    public void deleteObjects() {
        String deleteMessage = null;
        String mainMessage;
        if (objType != null) {
            StringBuilder sb = new StringBuilder();
            mainMessage = String.format(favoriteID != null ? MessageUtil.getMessage("objectListPaneMessages", "deleteFavoriteObjectDlgText") :
                            MessageUtil.getMessage("objectListPaneMessages", "deleteObjectDlgText"),
                    objType.toString().toLowerCase() + "(" + tvValues.getSelectionModel().getSelectedItems().size() + ")");
            // With a null objType the generic delete text is used and no row list is shown.
            Attribute attr = objType.getMainListAttribute();
            tvValues.getSelectionModel().getSelectedItems().forEach(obj -> {
                String text = obj.getStringValue(attr.getId());
                if (text != null) {
                    sb.append(text).append("\n");
                }
            });
            deleteMessage = sb.toString();
        } else {
            mainMessage = String.format(MessageUtil.getMessage("objectListPaneMessages", "deleteObjectDlgText"),
                    MessageUtil.getMessage("objectListPaneMessages", "deleteObjectText"));
        }
        if (Dialogs.showConfirmation(MessageUtil.getMessage("dialogStageMessages", "titleConfirmation"),
                mainMessage, deleteMessage) == 1) {
            Task<Void> task = new WaitPaneTask<Void>(this) {
                private ArrayList<Obj> deletedObjects = new ArrayList<>();

                @Override
                protected void succeeded() {
                    super.succeeded();
                    // Each removed row is deselected by index before removal so the selection does
                    // not carry over to the rows that move up.
                    deletedObjects.forEach(obj -> tvValues.getSelectionModel().clearSelection(tvValues.getItems().indexOf(obj)));
                    tvValues.getItems().removeAll(deletedObjects);
                    if (tvValues.getItems().size() == 0) {
                        tvValues.getSelectionModel().clearSelection();
                    }
                    // The total drops only by the rows actually removed, so partial failures keep
                    // the count right.
                    setObjectsListItems(objectsListItems.get() - deletedObjects.size());
                    if (searchResultsPane != null) {
                        searchResultsPane.deleteObjects(deletedObjects);
                    }
                    // Loader is told only about ids of whole objects, and nothing is sent for
                    // favorites lists.
                    ArrayList<Long> deletedObjectIds = new ArrayList<>();
                    deletedObjects.forEach(obj -> {
                        if (obj.getId() != null && (!(obj instanceof GroupRecord))) {
                            deletedObjectIds.add(obj.getId());
                        }
                    });

                    if (favoriteID == null) {
                        Loader.deleteObjects(deletedObjectIds);
                    }

                    deletedObjects.clear();
                    if (getMessage() != null && !getMessage().isEmpty()) {
                        status = Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                        // Status 8 reruns the whole delete, including a fresh confirmation.
                        if (status == 8) {
                            deleteObjects();
                        }
                    }
                }

                @Override
                protected Void call() throws Exception {
                    // Works from the current selection; each row's failure becomes the task
                    // message and the loop goes on.
                    tvValues.getSelectionModel().getSelectedItems().forEach(obj -> {
                        try {
                            if (favoriteID != null) {
                                Result result = KaisaServer.deleteObjectFromFavorite(obj.getId(), favoriteID);
                                if (result.isSuccess()) {
                                    deletedObjects.add(obj);
                                }
                            } else {
                                if (obj instanceof GroupRecord) {
                                    GroupRecord gr = (GroupRecord) obj;
                                    GroupRecord savedObj = new GroupRecord(gr.getObj(), gr.getGroupID(), gr.getSerialNum());
                                    gr.getAttributeValues().keySet().forEach(attrID -> savedObj.setValue(attrID, null));
                                    // A group record whose owning object was never saved is
                                    // removed without a server call.
                                    if (gr.getObj().getId() == null ||
                                            KaisaServer.saveObject(savedObj).getResult() != -1L) {
                                        deletedObjects.add(obj);
                                        obj.putGroupRecordCounts(gr.getGroupID(), (long) gr.getAttributeValues().size());
                                    }
                                } else {
                                    if (KaisaServer.deleteObject(obj)) {
                                        deletedObjects.add(obj);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            updateMessage(e.getMessage());
                        }
                    });
                    return null;
                }
            };
            Loader.execute(task);
        }
    }

    /**
     * Only acts for favorites lists. On success the count goes to 0 and the table empties. A
     * message shown with status 8 asks again.
     */
    private void deleteAllObjects() {
        if (Dialogs.showConfirmation(MessageUtil.getMessage("dialogStageMessages", "titleConfirmation"),
                MessageUtil.getMessage("objectListPaneMessages", "clearFavoritesDlgText")) == 1) {
            if (favoriteID != null) {
                Task<Boolean> task = new WaitPaneTask<Boolean>(this) {
                    @Override
                    protected void succeeded() {
                        super.succeeded();
                        if (getMessage() != null && !getMessage().isEmpty()) {
                            status = Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                            if (status == 8) {
                                deleteAllObjects();
                            }
                        } else {
                            if (getValue()) {
                                setObjectsListItems(0L);
                                tvValues.getItems().clear();
                            }
                        }
                    }

                    @Override
                    protected Boolean call() throws Exception {
                        try {
                            Result result = KaisaServer.deleteAllObjectFromFavorite(favoriteID);
                            return result.isSuccess();
                        } catch (Exception e) {
                            updateMessage(e.getMessage());
                            return false;
                        }
                    }
                };
                Loader.execute(task);
            }
        }
    }

    /**
     * Drops rows deleted elsewhere, matching by id with no server call. Unsaved rows are never
     * matched.
     */
    public void deleteObjects(final ArrayList<Long> objIds) {
        final ArrayList<Obj> deletedObjects = new ArrayList<>();
        tvValues.getItems().forEach(obj -> {
            if (obj.getId() != null && objIds.contains(obj.getId())) {
                deletedObjects.add(obj);
            }
        });
        tvValues.getItems().removeAll(deletedObjects);
        if (tvValues.getItems().size() == 0) {
            tvValues.getSelectionModel().clearSelection();
        }
        setObjectsListItems(objectsListItems.get() - deletedObjects.size());
        if (searchResultsPane != null) {
            searchResultsPane.deleteObjects(deletedObjects);
        }
    }

    /**
     * If a saved object already has an open tab, DockManager.openObjectTab returns true and no
     * task runs. Otherwise the object's data is loaded in the background and a new object tab or
     * dialog is built from it.
     */
    private void createObjectPane(final Obj obj, final boolean isDefaultValues) {
        final boolean notShow = obj != null && obj.getId() != null && DockManager.openObjectTab(obj.getId());
        Task<ObjData> task = new WaitPaneTask<ObjData>(this) {
            @Override
            protected void succeeded() {
                super.succeeded();
                // New objects are prefilled from the search parameters, not limited to visible
                // columns, when the type is listed in fillAttributesBySearchParams.
                if (getValue() != null) {
                    // заполнение атрибутов нового объекта из параметров поиска
                    if (getValue().getObj() != null && getValue().getObj().getId() == null &&
                            SettingsUtil.isPropertiesContainsValue("fillAttributesBySearchParams", ",", objType.getSystemName())) {
                        setAttributesValuesFromSearch(getValue().getObj(), false);
                    }
                    // Only default-values mode gets a fixed title, and that title also stops the
                    // pane from opening as a dialog.
                    String title = isDefaultValues ? objType.toString() + ". " + MessageUtil.getMessage("objectListPaneMessages",
                            "btnDefaultValues") : null;
                    DockTab dockTab = new DockTab("OBJECT");
                    dockTab.setObjType(objType);
                    dockTab.setObjData(getValue());
                    if (parentObject != null && StringUtils.isEmpty(parentObject.getName()) && refreshPane != null && refreshPane.getObj() != null) {
                        parentObject.setName(refreshPane.getObj().getName());
                    }
                    dockTab.setParentObject(parentObject);
                    dockTab.setObjectsListPane(ObjectsListPane.this);
                    dockTab.setOnlyTitle(title);
                    dockTab.setCreateMenuItem(true);
                    dockTab.setDialog(title == null && showWindowsInsteadTabs);
                    long start = System.currentTimeMillis();
                    DockTab dc = dockTab.build();
                    ObjectPane objectPane = (ObjectPane) dc.getContent();
                    if (isDefaultValues) objectPane.configureButtonsForDefaultValuesForm();
                    DockManager.addTab(dc, ObjectsListPane.this, isDefaultValues || showWindowsInsteadTabs,
                            title == null && showWindowsInsteadTabs);
                    // After a file drop on a grouped attribute, selects the tab whose block
                    // matches that group. Each tab is expected to hold a ScrollPane around a
                    // BaseBlockPane.
                    if (dragAndDropAttributeWithGroup != null) {
                        List<Tab> tabs = objectPane.getTabs();
                        Block currentBlock = objType.getObjectBlockByGroupId(dragAndDropAttributeWithGroup.getGroup().getId());
                        Tab focusedTab = null;
                        for (Tab tab : tabs) {
                            ScrollPane scrollPane = (ScrollPane) tab.getContent();
                            BaseBlockPane blockPane = (BaseBlockPane) scrollPane.getContent();
                            Block block = blockPane.getBlock();
                            if (currentBlock.equals(block)) {
                                focusedTab = tab;
                                break;
                            }
                        }
                        if (focusedTab != null) {
                            objectPane.getTabPaneBlock().getSelectionModel().select(focusedTab);
                        }
                        dragAndDropAttributeWithGroup = null;
                    }
                    // isForceSave makes the new pane save immediately after it opens.
                    if (isForceSave) {
                        objectPane.saveObject(false);
                    }
                    log.debug("Построение и отрисовка панели объекта: " + (System.currentTimeMillis() - start));
                }
            }

            @Override
            protected ObjData call() throws Exception {
                // Saved objects are loaded by id. New ones get type, parent and either a fresh
                // object (defaults mode) or the given, possibly drag-prefilled, object.
                if (obj != null && obj.getId() != null) {
                    return objectService.getObjectData(obj.getId(), null, null);
                } else {
                    return objectService.getObjectData(null, objType.getId(), parentObject != null ? parentObject.getId() : null,
                            isDefaultValues ? new Obj(null, null, KaisaData.language.getId(), objType.getId(), true) : obj);
                }
            }
        };
        if (!notShow) {
            Loader.execute(task);
        }
    }

    /**
     * Needs create permission. Selecting the toggle also fires its listener, which swaps the
     * toolbar to the edit set.
     */
    @Override
    public void startEdit() {
        if (!objType.isCreatePermission()) {
            log.error("Can't start edit - no create permission!");
            return;
        }
        log.debug("Start edit...");
        if (btnTableEditMode != null && !btnTableEditMode.isSelected() && editable) {//иногда нужно включить редактирование принудительно, не через этот флаг
            btnTableEditMode.setSelected(true);
        }
        editing.setValue(true);
        tvValues.setEditable(true);
        tvValues.getSelectionModel().clearSelection();
        tvValues.getSelectionModel().setCellSelectionEnabled(true);
        tvValues.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        tvValues.getSelectionModel().selectFirst();
        // Sorting would call reloadPageData and replace the items, losing unsaved edits, so
        // headers are made unsortable until commit or cancel.
        setColumnsSortable(false);
    }

    /**
     * Returns null without saving when required attributes are missing. Otherwise it shows the
     * wait pane, starts the save task and returns it.
     */
    private Task<Boolean> commitEdit() {
        log.debug("Commit edit...");
        commitEditCell();
        if (!checkChangedAttributesRequired()) {
            return null;
        }
        Task<Boolean> task = new Task<Boolean>() {
            private List<String> errorMessages = new ArrayList<>();
            private List<Obj> updatedObjects = new ArrayList<>();
            private List<Obj> insertedObjects = new ArrayList<>();

            // Runs on the FX thread after the save loop. It shows each error and adds inserted
            // rows to the tree. It passes refreshed objects to updateSaveObjects and Loader, then
            // finishes the commit and turns sorting back on.
            private void finish() {
                ObjectsListPane.this.hideWait();
                errorMessages.forEach(message -> {
                    // Status 8 from any error dialog starts another commit of the rows still
                    // marked changed.
                    status = Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), message);
                    if (status == 8) {
                        commitEdit();
                    }
                });

                errorMessages.clear();
                if (!insertedObjects.isEmpty() && searchResultsPane != null) {
                    searchResultsPane.addObjects(insertedObjects, objType);
                }
                ObjectsListPane.this.updateSaveObjects(updatedObjects);

                ArrayList<Obj> objs = new ArrayList<>();
                if (updatedObjects != null && !updatedObjects.isEmpty()) objs.addAll(updatedObjects);
                Loader.updateObjects(objs);

                finishCommit();
                setColumnsSortable(true);
            }

            @Override
            protected void failed() {
                super.failed();
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                if (Platform.isFxApplicationThread()) {
                    finish();
                } else {
                    Platform.runLater(this::finish);
                }
            }

            @Override
            protected Boolean call() throws Exception {
                // If a cell was still editing, waits 100 ms before reading edited values.
                if (editingCell != null) {
                    Loader.sleep(100);
                }
                // Saves each row that is changed, or that has a changed group record, as a new Obj
                // with the same identity holding only edited values. Failures are collected as
                // messages so the other rows are still saved.
                tvValues.getItems().stream()
                        .filter(obj -> obj.isChanged() ||
                                obj.getAllGroupRecords().stream().anyMatch(Obj::isChanged))
                        .forEach(obj -> {
                            Obj saveObj = new Obj(obj.getId(), obj.getParentId(), obj.getLanguageId(), obj.getObjTypeId(), true);
                            List<FileData> fileDatas = new ArrayList<>();
                            for (Map.Entry<Long, AttributeValue> entry : obj.getEditedValues().entrySet()) {
                                Attribute attribute = objType.getListAttributeById(entry.getKey()) != null ?
                                        objType.getListAttributeById(entry.getKey()) : objType.getObjectAttributeById(entry.getKey());
                                // Attributes of type 11 or 9 and non-editable ones are not sent.
                                if (attribute.getAttributeType() != 11 && attribute.getAttributeType() != 9 && attribute.isEditable()) {
                                    if (attribute.getAttributeType() == 10 || attribute.getAttributeType() == 5) {
                                        if (entry.getValue() != null) {
                                            fileDatas.add(new FileData(entry.getKey(), 1L, (String) entry.getValue().getValue()));
                                        }
                                        // For types 10 and 5 only the part after the last "/" is
                                        // stored, and the full path is queued as FileData with
                                        // serial 1 for upload. Example: "dir/sub/a.pdf" stores
                                        // "a.pdf".
                                        saveObj.setValue(entry.getKey(), entry.getValue() != null ?
                                                ((String) entry.getValue().getValue()).substring(((String) entry.getValue().getValue()).lastIndexOf("/") + 1)
                                                : null);
                                    } else {
                                        saveObj.setValue(entry.getKey(), entry.getValue());
                                    }
                                }
                            }
                            obj.getAllGroupRecords().forEach(groupRecord ->
                                    groupRecord.getEditedValues().forEach((attributeId, value) -> {
                                        if (objType.getObjectAttributeById(attributeId).getAttributeType() == 10 ||
                                                objType.getObjectAttributeById(attributeId).getAttributeType() == 5) {
                                            if (groupRecord.getEditedValues().get(attributeId) != null) {
                                                FileData data = new FileData(attributeId, groupRecord.getSerialNum(), value != null ?
                                                        (String) value.getValue() : null);
                                                data.setGroup(groupRecord.getGroupID());
                                                fileDatas.add(data);
                                            }
                                            // A grouped file value keeps its record's serial and
                                            // group; an empty path clears the value.
                                            if (StringUtils.isNotEmpty(value != null ? (String) value.getValue() : null)) {
                                                saveObj.setValue(attributeId, groupRecord.getGroupID(), groupRecord.getSerialNum(),
                                                        ((String) value.getValue()).substring(((String) value.getValue()).lastIndexOf("/") + 1));
                                            } else {
                                                saveObj.setValue(attributeId, groupRecord.getGroupID(), groupRecord.getSerialNum(), null);
                                            }

                                        } else {
                                            saveObj.setValue(attributeId, groupRecord.getGroupID(), groupRecord.getSerialNum(), value);
                                        }
                                    })
                            );
                            try {
                                Result result = KaisaServer.saveObject(saveObj);
                                // -1 is the failure result; its code and message are reported
                                // instead.
                                if (result.getResult() != -1L) {
                                    Obj refreshObj;
                                    try {
                                        // The saved row is reloaded with the view's attributes. If
                                        // that fails, the local row is used so the save still
                                        // counts.
                                        refreshObj = KaisaServer.getObject(result.getResult(),
                                                objType.getOtViewListDefault(), viewService.getAttributeList(cbViewSetting.getValue()));
                                    } catch (Exception e) {
                                        log.error("Error: ", e);
                                        errorMessages.add(e.getMessage());
                                        refreshObj = obj;
                                    }
                                    updatedObjects.add(refreshObj);
                                    // A new row takes the server id and is also listed as
                                    // inserted, so the tree view gets it.
                                    if (obj.getId() == null) {
                                        obj.setId(result.getResult());
                                        insertedObjects.add(refreshObj);
                                    }
                                    // Renumbers group records that had temporary serials to the
                                    // serials the server assigned. Example: a record under -3
                                    // mapped to 17 is removed from key -3, given serial 17 and
                                    // stored under 17.
                                    result.getNewGroupMap().forEach((groupId, map) -> {
                                        Map<Long, GroupRecord> groupRecords = obj.getGroupRecords(groupId);
                                        map.forEach((oldSerial, serial) -> {
                                            GroupRecord gr = groupRecords.remove(oldSerial);
                                            gr.setSerialNum(serial);
                                            groupRecords.put(serial, gr);
                                        });
                                    });


                                    //так как {file.serial = -1L} используется только при вставки нового группового элемента, можем использовать как сигнал, что был новый рекорд(запись группы) и поменять индес
                                    fileDatas.forEach(data -> {
                                        // Pending files of new group records get the same remapped
                                        // serial, so uploads reach the saved record.
                                        if ((data.getGroup() != null) && (data.getSerial() < 0) && (result.getNewGroupMap() != null)
                                                && (result.getNewGroupMap().get(data.getGroup()) != null) &&
                                                (result.getNewGroupMap().get(data.getGroup()).get(data.getSerial()) != null)) {
                                            data.setSerial(result.getNewGroupMap().get(data.getGroup()).get(data.getSerial()));
                                        }
                                    });
                                    // Files upload after the object save, using the attribute's
                                    // storage id when it is nonzero.
                                    for (FileData fileData : fileDatas) {
                                        Attribute attr = objType.getListAttributeById(fileData.getAttributeId());
                                        if (attr == null)
                                            attr = objType.getObjectAttributeById(fileData.getAttributeId());
                                        FileService.saveFile(obj.getId(), fileData.getAttributeId(), fileData.getSerial(),
                                                (attr.getIdStorage() != 0L ? attr.getIdStorage() : null),
                                                new File(fileData.getPath()), obj.getObjTypeId());
                                    }
                                } else {
                                    errorMessages.add(MessageUtil.getMessage("errorMessages",
                                            "title") + " № " + result.getErrorCode() + "\n" + result.getErrorMessage());
                                }
                            } catch (Exception e) {
                                log.error("Error: ", e);
                                errorMessages.add(e.getMessage());
                            }
                        });
                // Edit locks for saved rows are released on the FX thread.
                Platform.runLater(() -> {
                    updatedObjects.stream()
                            .filter(obj -> obj != null && obj.getId() != null)
                            .forEach(obj -> Loader.setBlockEditingObject(obj.getId(), null, false));
                });
                return true;
            }
        };
        // The wait pane must be shown on the FX thread, even when commitEdit is called from
        // elsewhere.
        if (Platform.isFxApplicationThread()) {
            showWait();
        } else {
            Platform.runLater(this::showWait);
        }
        Loader.execute(task);
        return task;
    }

    /**
     * Checks required attributes only for rows whose own changed flag is set. One warning lists
     * each failing row's name, or its main-attribute text, followed by the missing items.
     * Returning false stops commitEdit before anything is sent.
     */
    boolean checkChangedAttributesRequired() {
        StringBuilder requiredText = new StringBuilder();
        tvValues.getItems().stream()
                .filter(Obj::isChanged)
                .forEach(obj -> {
                    Map<Long, Obj> objs = new HashMap<>();
                    objs.put(obj.getLanguageId(), obj);
                    String text = ObjUtil.checkRequired(objType, objs, MessageUtil.getMessage("objectPaneMessages", "requiredAttribute"),
                            MessageUtil.getMessage("objectPaneMessages", "requiredGroup"), true);
                    if (!text.isEmpty()) {
                        String name = StringUtils.isNotEmpty(obj.getName()) ? obj.getName() : obj.getStringValue(objType.getMainListAttribute().getId());
                        requiredText.append(name != null ? name : "").append("\n").append(text).append("\n");
                    }
                });

        if (!requiredText.toString().isEmpty()) {
            Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"),
                    MessageUtil.getMessage("objectListPaneMessages", "saveError"),
                    requiredText.toString());
            return false;
        }
        return true;
    }

    /**
     * Merges fresh server copies into rows with the same id, skipping copies equal to the row. For
     * each match it copies params, grouped values, page 1 of group records and editability.
     * Editability is only ever turned to false here.
     */
    @Override
    public void updateObjects(ArrayList<Obj> objs) {
        HashMap<Long, Obj> changedMap = new HashMap<>();
        for(Obj changeObj : objs) {
            tvValues.getItems().stream()
                    .filter(obj -> obj.getId() != null && changeObj.getId().equals(obj.getId()) && !((Object) changeObj).equals(obj))
                    .forEach(obj -> {
                        int idx = tvValues.getItems().indexOf(obj);
                        obj.setParams(changeObj.getParams());
                        if (!changeObj.isEditable()) {
                            obj.setEditable(changeObj.isEditable());
                        }
                        HashSet<Long> usedGroup = new HashSet<>();

                        for (Map.Entry<Long, AttributeValue> entry : changeObj.getAttributeValues().entrySet()) {
                            Attribute attribute = objType.getListAttributeById(entry.getKey());
                            // Ungrouped list attributes are copied. Types 4 and 1 are copied only
                            // when both copies share a language, so another language's text is not
                            // copied over.
                            if (attribute != null && attribute.getGroup() == null &&
                                    ((attribute.getAttributeType() != 4 && attribute.getAttributeType() != 1) ||
                                            changeObj.getLanguageId().equals(obj.getLanguageId()))) {
                                obj.setValue(entry.getKey(), entry.getValue());
                                if (!changedMap.containsKey(obj.getId())) {
                                    changedMap.put(obj.getId(), obj);
                                }
                            }
                        }
                        objType.getListBlocks().forEach(block -> {
                            block.getAttributes().forEach(attribute -> {
                                // Each group is processed once per row thanks to usedGroup. The
                                // row's records for it are cleared and refilled from the fresh
                                // copy.
                                if (attribute.getGroup() != null && !usedGroup.contains(attribute.getGroup().getId())) {
                                    HashMap<Long, GroupRecord> changeGroupRecords = obj.getGroupRecords(attribute.getGroup().getId());
                                    if (!((Object) changeObj).equals(obj) && changeGroupRecords != null) {
                                        changeGroupRecords.clear();
                                    }
                                    changeGroupRecords = changeObj.getGroupRecords(attribute.getGroup().getId());
                                    if (changeGroupRecords != null && !changeGroupRecords.isEmpty()) {
                                        for (GroupRecord groupRecord : changeGroupRecords.values()) {
                                            for (Map.Entry<Long, AttributeValue> entry : (Set<Map.Entry<Long, AttributeValue>>) (Set) groupRecord.getAttributeValues().entrySet()) {
                                                Attribute groupAttribute = objType.getListAttributeById(entry.getKey());
                                                if (groupAttribute != null &&
                                                        ((groupAttribute.getAttributeType() != 4 && groupAttribute.getAttributeType() != 1) ||
                                                                changeObj.getLanguageId().equals(obj.getLanguageId()))) {
                                                    obj.setValue(entry.getKey(), attribute.getGroup().getId(), groupRecord.getSerialNum(), entry.getValue());
                                                    if (!changedMap.containsKey(obj.getId())) {
                                                        changedMap.put(obj.getId(), obj);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    usedGroup.add(attribute.getGroup().getId());

                                    // The first page of group records is rebuilt from the fresh
                                    // copy, so group cells show the new data.
                                    List<GroupRecord> groupRecords = obj.getGroupRecordPage(attribute.getGroup().getId(), 1);
                                    if (groupRecords != null) {
                                        groupRecords.clear();
                                    } else {
                                        groupRecords = new ArrayList<>();
                                        obj.putGroupRecordPage(attribute.getGroup().getId(), 1, groupRecords);
                                    }

                                    HashMap<Long, GroupRecord> groupRecordMap = changeObj.getGroupRecords(attribute.getGroup().getId());
                                    if (groupRecordMap != null) {
                                        groupRecords.addAll(groupRecordMap.values());
                                    }
                                }
                            });
                        });
                        // Writing the row back at the same index makes the table redraw it.
                        obj.cancelEdit(); // очищаем мапу из которой мы берем значения для отображение в таблице ( значения из полей)
                        tvValues.getItems().set(idx, obj);
                    });
        }
        updateButtonColumn();
    }

    /**
     * Releases Loader's edit lock for every saved row that still has pending changes.
     */
    public void unBlockObject() {
        tvValues.getItems().stream()
                .filter(obj -> obj.getId() != null && obj.isChanged())
                .forEach(obj -> {
                    Loader.setBlockEditingObject(obj.getId(), null, false);
                });
    }

    /**
     * Leaves edit mode and switches back to multi-row selection, then undoes row changes. Unsaved
     * rows, and group records with a negative serial, are removed and the total lowered by one
     * each. Other changed rows revert to their stored values, and their edit locks are released.
     */
    @Override
    public void cancelEdit() {
        log.debug("Cancel edit...");
        if (editingCell != null) {
            editingCell.cancelEdit();
        }
        tvValues.setEditable(false);
        tvValues.getSelectionModel().clearSelection();
        tvValues.getSelectionModel().setCellSelectionEnabled(false);
        tvValues.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        if (btnTableEditMode != null && btnTableEditMode.isSelected()) {
            btnTableEditMode.setSelected(false);
        }
        editing.setValue(false);

        // Rows are collected first because the loop below removes items from the table.
        final List<Obj> hsChangedObjects = tvValues.getItems().stream()
                .filter(o -> o.isChanged() || o.getId() == null).collect(Collectors.toList());
        for (Obj obj : hsChangedObjects) {
            if (tvValues.getItems() != null) {
                int idx = tvValues.getItems().indexOf(obj);
                if (idx != -1) {
                    if (obj.getId() == null || (obj instanceof GroupRecord && ((GroupRecord) obj).getSerialNum() < 0)) {
                        tvValues.getItems().remove(idx);
                        setObjectsListItems(getObjectsListItems() - 1);
                    } else {
                        obj.cancelEdit(); // очищаем мапу из которой мы берем значения для отображение в таблице ( значения из полей)
                        tvValues.getItems().set(idx, obj);
                    }
                }
            }
        }
        hsChangedObjects.forEach(obj1 -> {
            if (obj1.getId() != null) {
                Loader.setBlockEditingObject(obj1.getId(), null, false);
            }
        });
        setColumnsSortable(true);
        updateButtonColumn();
    }

    /**
     * Exports the selected rows by id; with no selection it only informs the user.
     */
    private void exportObjJsonBySelected() {
        if (tvValues.getSelectionModel() != null && tvValues.getSelectionModel().getSelectedItems() != null
                && !tvValues.getSelectionModel().getSelectedItems().isEmpty()) {
            final List<Obj> objs = tvValues.getSelectionModel().getSelectedItems();
            exportObjJson(objs, null);
        } else {
            Dialogs.showInfo(MessageUtil.getMessage("objectListPaneMessages", "exportNothingChosen"),
                    MessageUtil.getMessage("objectListPaneMessages", "exportNoSelectedObjects"));
        }
    }

    /**
     * Export by parameters needs at least one search parameter.
     */
    private void exportObjJsonBySearchParam() {
        if (searchParamCollection != null && searchParamCollection.getSearchParams() != null &&
                !searchParamCollection.getSearchParams().isEmpty()) {
            exportObjJson(null, searchParamCollection);
        } else {
            Dialogs.showInfo(MessageUtil.getMessage("objectListPaneMessages", "exportNothingChosen"),
                    MessageUtil.getMessage("objectListPaneMessages", "exportNoSearchParams"));
        }
    }

    /**
     * Asks for a target file, then in the background fetches the JSON export from the server and
     * pretty-prints it with Gson. The result is written as UTF-8. Cancellation is checked between
     * steps and ends the task quietly. Other errors are shown and rethrown so the task fails.
     */
    private void exportObjJson(final List<Obj> objsSelected, final SearchParamCollection searchParamCollection1) {
        FileChooserUtil.setTitle(MessageUtil.getMessage("fileMessages", "exportObjectToJsonText"));
        FileChooserUtil.setInitialFileName("export_objects.json");
        FileChooserUtil.addExtensionFilter("JSON", "*.json");
        File file = FileChooserUtil.showSaveDialog(Loader.getMainStage());
        if (file != null) {
            Task<Void> task = new WaitPaneTask<Void>(this) {
                @Override
                protected void succeeded() {
                    super.succeeded();
                    Dialogs.showInfo(MessageUtil.getMessage("fileMessages", "exportObjectToJsonDone"),
                            MessageUtil.getMessage("fileMessages", "exportObjectToJsonDoneText"));
                }

                @Override
                protected Void call() throws Exception {
                    try {
                        String jsonString;
                        // Search parameters are copied into a new collection and the id list stays
                        // empty; otherwise the selected ids are sent with empty parameters.
                        SearchParamCollection paramCollection = new SearchParamCollection();
                        if (isCancelled()) { // возвращаем управление при отмене запроса
                            throw new InterruptedException();
                        }
                        final List<Long> objIds;
                        if (searchParamCollection1 != null && searchParamCollection1.getSearchParams() != null &&
                                !searchParamCollection1.getSearchParams().isEmpty()) {
                            searchParamCollection1.getSearchParams().forEach(paramCollection::addSearchParam);
                            objIds = new ArrayList<>();
                        } else {
                            if (objsSelected != null && !objsSelected.isEmpty()) {
                                objIds = objsSelected.stream().map(Obj::getId).collect(Collectors.toList());
                            } else {
                                objIds = new ArrayList<>();
                            }
                        }
                        if (isCancelled()) { // возвращаем управление при отмене запроса
                            throw new InterruptedException();
                        }
                        // An empty response writes no file, yet succeeded still reports
                        // completion.
                        jsonString = KaisaServer.getObjectsJsonExport(Loader.getUser(), KaisaData.language, objIds, objType, paramCollection);

                        if (StringUtils.isNotEmpty(jsonString)) {
                            if (isCancelled()) { // возвращаем управление при отмене запроса
                                throw new InterruptedException();
                            }
                            JsonParser parser = new JsonParser();
                            JsonObject json = parser.parse(jsonString).getAsJsonObject();
                            Gson gson = new GsonBuilder().setPrettyPrinting().create();
                            jsonString = gson.toJson(json);

                            try (FileWriter fw = new FileWriter(file, StandardCharsets.UTF_8);
                                 BufferedWriter bw = new BufferedWriter(fw);
                                 PrintWriter out = new PrintWriter(bw)) {
                                if (isCancelled()) { // возвращаем управление при отмене запроса
                                    throw new InterruptedException();
                                }
                                out.print(jsonString);
                            }
                        }
                    } catch (InterruptedException ignored) {
                    } catch (Exception e) {
                        log.error("Ошибка экспорта объектов", e);
                        Platform.runLater(() -> {
                            Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), e.getMessage());
                        });
                        throw e;
                    }
                    return null;
                }
            };
            Loader.execute(task);
        }
    }

    /**
     * Reads the chosen file and sends its whole text to the server import in the background. The
     * returned flag is not checked before the completion message.
     */
    private void importJsonObjs() {
        FileChooserUtil.setTitle(MessageUtil.getMessage("fileMessages", "importObjectToJsonText"));
        FileChooserUtil.addExtensionFilter("JSON", "*.json");
        FileChooserUtil.setInitialFileName("export_objects.json");
        File file = FileChooserUtil.showOpenDialog(Loader.getMainStage());
        if (file != null) {
            Task<Boolean> task = new WaitPaneTask<Boolean>(this) {
                @Override
                protected void succeeded() {
                    super.succeeded();
                    Dialogs.showInfo(MessageUtil.getMessage("fileMessages", "importObjectFromJsonDone"),
                            MessageUtil.getMessage("fileMessages", "importObjectFromJsonDoneText"));
                }

                @Override
                protected Boolean call() throws Exception {
                    if (isCancelled()) { // возвращаем управление при отмене запроса
                        throw new InterruptedException();
                    }
                    // The file is read before the server call, so a read error fails the task
                    // without the import dialog.
                    String jsonString = readFileLines(file);

                    if (isCancelled()) { // возвращаем управление при отмене запроса
                        throw new InterruptedException();
                    }
                    try {
                        return KaisaServer.makeObjectsJsonImport(Loader.getUser(), KaisaData.language, jsonString);
                    } catch (InterruptedException ignored) {
                        return true;
                    } catch (Exception e) {
                        log.error("Ошибка импорта объектов", e);
                        Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), e.getMessage()));
                        throw e;
                    }
                }
            };
            Loader.execute(task);
        }
    }

    /**
     * Reads UTF-8 text line by line, ending every line with "\n". Example: "a\r\nb" becomes
     * "a\nb\n", and an empty file gives "".
     */
    private String readFileLines(final File readFile) throws IOException {
        String readTemp;
        StringBuilder sbReadStr = new StringBuilder();
        try (InputStreamReader input = new InputStreamReader(new FileInputStream(readFile), "UTF-8"); // для кириллицы использовать
             BufferedReader br = new BufferedReader(input)) {
            while((readTemp = br.readLine()) != null) {
                sbReadStr.append(readTemp).append("\n");
            }
        }
        return sbReadStr.toString();
    }

    /**
     * Remembers the selected setting's id, or -1, and loads the type's settings. It then opens the
     * settings window at 95% of the primary screen. Example: 1920×1080 gives 1824×1026. When the
     * window reports a result, settings are reloaded, the combobox is refilled and the old item is
     * reselected.
     */
    private void showTableSettings(final ObjType objType) {
        final Long oldId = cbViewSetting.getSelectionModel() != null && cbViewSetting.getSelectionModel().getSelectedItem() != null &&
                cbViewSetting.getSelectionModel().getSelectedItem().getId() != null ? cbViewSetting.getSelectionModel().getSelectedItem().getId() : -1L;
        Task<Map<Long, ViewSetting>> task = new WaitPaneTask<Map<Long, ViewSetting>>(this) {
            @Override
            protected void succeeded() {
                super.succeeded();
                try {
                    int width = (int) (Screen.getPrimary().getVisualBounds().getWidth() * 0.95);
                    int height = (int) (Screen.getPrimary().getVisualBounds().getHeight() * 0.95);
                    WindowData window = new WindowBuilder("/fxml/objectListSettings.fxml",
                            MessageUtil.getMessage("objectListSettingsStageMessages", "stageTitle")).build();
                    ObjectListSettingsController objectListSettingsController = (ObjectListSettingsController) window.getController();
                    objectListSettingsController.init(window.getStage(), objType, getValue(), width, height, cbViewSetting.getSelectionModel().getSelectedItem());

                    window.showAndWait();

                    if (objectListSettingsController.isResult()) {
                        Task<Void> task = new Task<Void>() {
                            @Override
                            protected void succeeded() {
                                super.succeeded();
                                fillViewSettingCombobox();
                                selectOldItemInViewSettingCombobox(oldId);
                            }

                            @Override
                            protected Void call() throws Exception {
                                viewSettingMap = KaisaServer.getViewSettings(objType.getId(), true);
                                return null;
                            }
                        };
                        Loader.execute(task);
                    }
                } catch (IOException e) {
                    log.error("Error", e);
                    Dialogs.showError(14, e);
                }
            }

            @Override
            protected Map<Long, ViewSetting> call() throws Exception {
                return KaisaServer.getViewSettings(objType.getId(), true);
            }
        };
        Loader.execute(task);
    }

    /**
     * Reselects the setting with the remembered id when it still exists, keeping the refill's
     * choice otherwise. A missing or non-positive id selects the first item.
     */
    private void selectOldItemInViewSettingCombobox(final Long oldId) {
        if (oldId != null && oldId > 0) {
            Optional<ViewSetting> oldSetting = cbViewSetting.getItems().stream()
                    .filter(setting -> oldId.equals(setting.getId()))
                    .findFirst();
            oldSetting.ifPresent(viewSetting -> cbViewSetting.getSelectionModel().select(viewSetting));
        } else {
            cbViewSetting.getSelectionModel().selectFirst();
        }

    }

    /**
     * Non-modal, but showAndWait still waits until the window closes.
     */
    private void importFile() {
        try {
            WindowData window = new WindowBuilder("/fxml/importFile.fxml",
                    MessageUtil.getMessage("importFileMessages", "title") + " " + objType.toString()).build();
            ImportFileController importFileController = (ImportFileController) window.getController();
            importFileController.init(window.getStage(), objType, null, this);
            window.getStage().initModality(Modality.NONE);
            window.showAndWait();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    private void exportFile() {
        try {
            WindowData window = new WindowBuilder("/fxml/exportFile.fxml",
                    MessageUtil.getMessage("exportFileMessages", "title") + " " + objType.toString()).build();
            ExportFileController exportFileController = (ExportFileController) window.getController();
            exportFileController.init(window.getStage(), parentObject, objType, null, this, relationHeader);
            window.getStage().initModality(Modality.NONE);
            window.getStage().setMinWidth(560);
            window.showAndWait();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Accepts PNG or JPG. The chooser and window titles come from setText, and the window title is
     * formatted with the type name.
     */
    private void selectImageBlocks() {
        try {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(selectBlocksFileChooserTitle);
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg")
            );
            File file = fileChooser.showOpenDialog(getScene().getWindow());
            if (file != null) {
                WindowData window = new WindowBuilder("/fxml/selectPageBlocks.fxml",
                        String.format(selectBlocksWindowTitle, objType.toString())).build();
                SelectPageBlocksController selectPageBlocksController = (SelectPageBlocksController) window.getController();
                selectPageBlocksController.init(window.getStage(), objType, null, this, file, OCRServiceURL);
                window.showAndWait();
            }
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Three fixed items come first, each labelled per language with a Russian or English text
     * chosen by the language's English name. Server-defined reports are appended asynchronously
     * when the list arrives.
     */
    private void createReportsMenu() {
        btnPrint.getItems().clear();
        reportHandlers.clear();
        HashMap<Long, String> langValues = new HashMap<>();
        for (Map.Entry<Long, Language> entry: KaisaServer.getLanguages().entrySet()) {
            langValues.put(entry.getKey(), entry.getValue().getEnglishName().equalsIgnoreCase("Russian") ?
                    "Открыть сохраненный отчет" : "Open saved report");
        }
        ReportInfo riObjectList = new ReportInfo(0L, objType.getId(), null, 0, -1, langValues);
        btnPrint.getItems().add(Loader.createReportMenuItem(riObjectList, this, null));
        langValues = new HashMap<>();
        for (Map.Entry<Long, Language> entry: KaisaServer.getLanguages().entrySet()) {
            langValues.put(entry.getKey(), entry.getValue().getEnglishName().equalsIgnoreCase("Russian") ?
                    "Конструктор отчетов" : "Report builder");
        }
        riObjectList = new ReportInfo(0L, objType.getId(), null, 0, 0, langValues);
        btnPrint.getItems().add(Loader.createReportMenuItem(riObjectList, this, null));

        langValues = new HashMap<>();
        for (Map.Entry<Long, Language> entry: KaisaServer.getLanguages().entrySet()) {
            langValues.put(entry.getKey(), entry.getValue().getEnglishName().equalsIgnoreCase("Russian") ?
                    "Карточка объекта" : "Object card");
        }
        riObjectList = new ReportInfo(0L, objType.getId(), null, 0, -2, langValues);
        btnPrint.getItems().add(Loader.createReportMenuItem(riObjectList, this, null));

        Task<List<ReportInfo>> task = new Task<List<ReportInfo>>() {
            @Override
            protected void succeeded() {
                super.succeeded();
                if (btnPrint != null && getValue() != null) {
                    getValue().forEach(reportInfo -> btnPrint.getItems().add(Loader.createReportMenuItem(reportInfo, ObjectsListPane.this, null)));
                }
            }

            @Override
            protected List<ReportInfo> call() throws Exception {
                return KaisaServer.getReportList(Loader.getUser(), KaisaData.language.getId(), objType.getId(), 0);
            }
        };
        Loader.execute(task);
    }

    public ObjType getObjType() {
        return objType;
    }

    //при переходе переключение на другой тип объекта
    public void setObjType(ObjType objType) {
        // Only a different type id does anything. needRefresh is reset so the combobox refill
        // rebuilds the columns without a reload, then the new type's settings are fetched.
        if(!objType.getId().equals(this.objType.getId())){
            needRefresh = false;
            this.objType = objType;
            Task<Map<Long,ViewSetting>> task = new Task<Map<Long,ViewSetting>>(){
                @Override
                protected void succeeded() {
                    super.succeeded();
                    viewSettingMap = getValue();
                    fillViewSettingCombobox();
                }

                @Override
                protected Map<Long,ViewSetting> call() throws Exception {
                    return KaisaServer.getViewSettings(objType.getId(), true);
                }
            };

            Loader.execute(task);
        }
    }

    public TableView<Obj> getTableView() {
        return tvValues;
    }

    @Override
    public Button getBtnReqCancel() {
        return getVbWait().getBtnReqCancel();
    }

    /**
     * Only controls that were created get texts. The pager's texts are refreshed when it is the
     * bottom of the first child BorderPane, so a hidden pager keeps its old texts.
     */
    public void setText() {
        this.tvValues.setPlaceholder(new Label(objectListPaneMessages.getString("noDataFound")));
        this.btnOpen.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("btnOpen")));
        this.btnDelete.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("btnDelete")));
        if (this.btnAdd != null) {
            this.btnAdd.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("btnAdd") + " (Ctrl+N)"));
        }
        if (this.btnTableEditMode != null) {
            this.btnTableEditMode.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("btnTableEditMode") + " (Ctrl+E)"));
        }
        if (this.btnActions != null) {
            this.btnActions.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("btnActions")));
        }
        if (this.btnObjectActions != null) {
            this.btnObjectActions.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("btnObjectActions") +
                    " \"" + this.objType.toString() + "\""));
        }
        if (this.miSelectFromDictionary != null) {
            this.miSelectFromDictionary.setText(objectListPaneMessages.getString("miSelectFromDictionary"));
        }
        if (this.miScanBarcode != null) {
            this.miScanBarcode.setText(objectListPaneMessages.getString("miScanBarcode"));
        }
        if (this.miPrintBarcode != null) {
            this.miPrintBarcode.setText(objectListPaneMessages.getString("miPrintBarcode"));
        }
        if (this.miBulkEdit != null) {
            this.miBulkEdit.setText(objectListPaneMessages.getString("miBulkEdit"));
        }
        if (this.miMergeObjects != null) {
            this.miMergeObjects.setText(objectListPaneMessages.getString("miMergeObjects"));
        }
        if (this.miReplaceLinks != null) {
            this.miReplaceLinks.setText(objectListPaneMessages.getString("miReplaceLinks"));
        }
        if (this.miImportFile != null) {
            this.miImportFile.setText(objectListPaneMessages.getString("miImportFile"));
        }
        if (this.miExportFile != null) {
            this.miExportFile.setText(objectListPaneMessages.getString("miExportFile"));
        }
        if (this.miImportXLS != null) {
            this.miImportXLS.setText(objectListPaneMessages.getString("miImportXLS"));
        }
        if (this.miCreateImportXLSTemplate != null) {
            this.miCreateImportXLSTemplate.setText(objectListPaneMessages.getString("miCreateImportXLSTemplate"));
        }
        if (this.btnPrint != null) {
            this.btnPrint.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("btnPrint")));
        }
        if (this.btnTableSettings != null) {
            this.btnTableSettings.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("btnTableSettings")));
        }
        if (this.btnDefaultValues != null) {
            this.btnDefaultValues.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("btnDefaultValues")));
        }
        if (this.miSetDefaultValues != null) {
            this.miSetDefaultValues.setText(objectListPaneMessages.getString("miSetDefaultValues"));
        }
        if (this.miClearDefaultValues != null) {
            this.miClearDefaultValues.setText(objectListPaneMessages.getString("miClearDefaultValues"));
        }
        if (this.miShowDefaultValues != null) {
            this.miShowDefaultValues.setText(objectListPaneMessages.getString("miShowDefaultValues"));
        }
        if (this.btnSave != null) {
            this.btnSave.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("btnSave") + " (Ctrl+S)"));
        }
        if (this.btnCancel != null) {
            this.btnCancel.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("btnCancel") + " (Ctrl+Q)"));
        }
        if (this.miAddFavorites != null) {
            this.miAddFavorites.setText(objectListPaneMessages.getString("miAddFavorites"));
        }
        if (this.miAddSearchFavorites != null) {
            this.miAddSearchFavorites.setText(objectListPaneMessages.getString("miAddSearchFavorites"));
        }
        if (this.miShowFavorites != null) {
            this.miShowFavorites.setText(objectListPaneMessages.getString("miShowFavorites"));
        }
        if (this.miClearFavorites != null) {
            this.miClearFavorites.setText(objectListPaneMessages.getString("miClearFavorites"));
        }
        if (this.btnTreeView != null) {
            this.btnTreeView.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("btnTreeView")));
        }
        if (this.btnRelationSearch != null) {
            this.btnRelationSearch.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("btnRelationSearch")));
        }
        if (this.cbViewSetting != null) {
            this.cbViewSetting.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("cbViewSetting")));
        }
        if (this.getChildren().get(0) != null && this.getChildren().get(0) instanceof BorderPane) {
            BorderPane bpMain = (BorderPane) this.getChildren().get(0);
            if (bpMain.getBottom() != null && bpMain.getBottom() instanceof PagingPane) {
                ((PagingPane) bpMain.getBottom()).setText();
            }
        }
        //ocr service api
        if (miSelectPageBlocks != null) {
            miSelectPageBlocks.setText(objectListPaneMessages.getString("miSelectPageBlocks"));
            selectBlocksFileChooserTitle = objectListPaneMessages.getString("selectBlocksFileChooserTitle");
            selectBlocksWindowTitle = objectListPaneMessages.getString("selectBlocksWindowTitle");
        }
        if (btnExportObj != null) {
            btnExportObj.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("exportObjectsToJson")));
        }
        if (btnImportObj != null) {
            btnImportObj.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("importObjectsFromJson")));
        }
    }

    //устанавливаем первую страницу
    public void showFirstPage() {
        pagingPane.setPage(1);
    }

    public void refresh() {
        pagingPane.reloadPageData();
    }

    public void setSearchResultsPane(SearchResultsPane searchResultsPane) {
        this.searchResultsPane = searchResultsPane;
    }

    public SearchResultsPane getSearchResultsPane() {
        return searchResultsPane;
    }

    public SearchParamCollection getSearchParamCollection() {
        return searchParamCollection;
    }

    public void showPagingPane() {
        pagingPane.setPadding(new Insets(5, 0, 0, 0));
        bpMain.setBottom(pagingPane);
    }

    private void hidePagingPane() {
        bpMain.setBottom(null);
    }

    public void setShowWindowsInsteadTabs(boolean showWindowsInsteadTabs) {
        this.showWindowsInsteadTabs = showWindowsInsteadTabs;
    }

    public Obj getParentObject() {
        return parentObject;
    }

    @Override
    public PagingPane getPagingPane() {
        return pagingPane;
    }

    public ArrayList<SortParam> getSortParams() {
        return sortParams;
    }

    public Long getFavoriteID() {
        return favoriteID;
    }

    public void setFavoriteID(Long favoriteID) {
        this.favoriteID = favoriteID;
    }

    public ToggleButton getBtnTreeView() {
        return btnTreeView;
    }

    //смещение первой строки текущей страницы
    public int getOffset(){
        // Example: page 3 of size 50 gives 100; page 0 is treated like page 1 and gives 0.
        return (getPage()!=0 ? getPage()-1 : 0) * getPageSize();
    }

    //текущий номер страницы
    public int getPage(){
       return pagingPane.getPage();
    }

    //количество строк на странице
    public int getPageSize(){
        return pagingPane.getPageSize();
    }

    public void setPage(int page){
        this.page = page;
    }

    public ObjectPane getRefreshPane() {
        return refreshPane;
    }

    public void setRefreshPane(ObjectPane refreshPane) {
        this.refreshPane = refreshPane;
    }

    public List<EventHandler> getReportHandlers() {
        return reportHandlers;
    }

    //перерисовка строк: первая колонка скрывается и снова показывается
    public void refreshRows(){
        if (tvValues.getColumns().size() > 0) {
            tvValues.getColumns().get(0).setVisible(false);
            tvValues.getColumns().get(0).setVisible(true);
        }
    }

    private void processAction(ActionMeta action) {
        processAction(action, null);
    }

    /**
     * Runs the action without an object id, marked to work on the current search list.
     */
    private void processSearchListAction(ActionMeta action) {
        Map<String, String> params = new HashMap<>();
        params.put("usingSearchList", "true");
        ActionParameters actionParameters = new ActionParameters();
        actionParameters.setParams(params);
        CommandService.processAction(action, null, objType.getId(), this, actionParameters);
    }

    private void processAction(ActionMeta action, Long objectId) {
        CommandService.processAction(action, objectId, objType.getId(), this);
    }

    @Override
    public ObjectsListPane getMainPane() {
        // Returns null for this pane.
        return null;
    }

    public void setRelationHeader(RelationHeader relationHeader) {
        this.relationHeader = relationHeader;
    }

    public void setViewSettingMap(Map<Long,ViewSetting> viewSettingMap) {
        this.viewSettingMap = viewSettingMap;
    }

    public void setShowTree(boolean showTree) {
        this.showTree = showTree;
    }

    /**
     * Drops the pane's handler references and menu contents before ClearUtil.clearFields.
     */
    @Override
    public void dispose() {
        super.dispose();
        if (actionHandlers != null) {
            actionHandlers.clear();
        }
        if (objectActionHandlers != null) {
            objectActionHandlers.clear();
        }
        if (tvValues != null) {
            tvValues.setOnMouseClicked(null);
            tvValues.setOnMousePressed(null);
            tvValuesMouseClickedHandler = null;
            tvValuesMousePressedHandler = null;
        }
        if (btnActions != null) {
            btnActions.getItems().clear();
        }
        if (btnObjectActions != null) {
            btnObjectActions.getItems().clear();
        }
        if (miImportFile != null) {
            miImportFile.setOnAction(null);
        }
        if (miImportXLS != null) {
            miImportXLS.setOnAction(null);
        }
        if (miBulkEdit != null) {
            miBulkEdit.setOnAction(null);
        }
        ClearUtil.clearFields(this);
    }

    /**
     * Applies to every column, including the index and button columns that build marks unsortable.
     */
    private void setColumnsSortable(boolean turnOn) {
        for (TableColumn<Obj, ?> column : tvValues.getColumns()) {
            column.setSortable(turnOn);
        }
    }

    public void setRelationBlockPane(RelationBlockPane relationBlockPane) {
        this.relationBlockPane = relationBlockPane;
    }

    public RelationHeader getRelationHeader() {
        return relationHeader;
    }

    /**
     * Copies each search value into the object when its attribute is editable and, for list rows,
     * shown in the view. A value with a dictionary id becomes a Dictionary. Any exception is
     * logged and the remaining parameters are skipped.
     */
    private void setAttributesValuesFromSearch(final Obj obj, boolean isList) {
        if (searchParamCollection == null) {
            return;
        }
        try {
            Set<Long> viewAttributes = new HashSet<>(viewService.getAttributeList(cbViewSetting.getValue()));

            for (SearchParam sp: searchParamCollection.getSearchParams()) {
                boolean setAttributeValue = true;
                if (isList) {
                    setAttributeValue = viewAttributes.contains(sp.getAttributeId());
                }
                if (sp.getValue() != null && setAttributeValue && objType.getObjectAttributeById(sp.getAttributeId()).isEditable()) {
                    if (sp.getDictionaryId() != null) {
                        Dictionary dictionary = new Dictionary(sp.getDictionaryId(), sp.getValue());
                        obj.setValueAndEditedValue(sp.getAttributeId(), dictionary);
                    } else {
                        obj.setValueAndEditedValue(sp.getAttributeId(), sp.getValue());
                    }
                }
            }
        } catch (Exception ex) {
            log.error("Не удалось заполнить значения атрибутов объекта из поиска", ex);
        }
    }

    /**
     * For a grouped attribute, all dropped files go into one new object, one group record each
     * with a fresh serial, and one pane opens on that group's tab. Otherwise each file gets its
     * own new object and pane. Example: three files give one pane or three panes.
     */
    @Override
    void handleFileDrop(final Attribute currentAttribute, final List<File> files) {
        Group group = currentAttribute.getGroup();
        if (group != null) {
            dragAndDropAttributeWithGroup = currentAttribute;
            Obj draggedObj = new Obj();
            draggedObj.setObjTypeId(objType.getId());
            draggedObj.setName("");
            draggedObj.setLanguageId(1L);
            draggedObj.setEditable(true);
            draggedObj.setChanged(false);
            for (File file: files) {
                long serial = ObjUtil.getSerial();
                draggedObj.setValueAndEditedValue(currentAttribute.getId(), group.getId(), serial, file.getPath());
                setFileAttributes(draggedObj, file, group.getId(), serial);
            }
            createObjectPane(draggedObj, false);
        } else {
            for (File file: files) {
                Obj draggedObj = new Obj();
                draggedObj.setObjTypeId(objType.getId());
                draggedObj.setName("");
                draggedObj.setLanguageId(1L);
                draggedObj.setEditable(true);
                draggedObj.setChanged(false);
                draggedObj.setValueAndEditedValue(currentAttribute.getId(), file.getPath());
                setFileAttributes(draggedObj, file, null, null);
                createObjectPane(draggedObj, false);
            }
        }
    }
}
