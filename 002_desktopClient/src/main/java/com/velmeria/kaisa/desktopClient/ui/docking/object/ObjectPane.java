/*
 * Shows one object of a given object type in a JavaFX pane, for viewing and for editing. build()
 * creates the toolbar buttons, their handlers and the state listeners, then fills the view-setting
 * combo box. The combo box's selection listener calls buildBlockData, which creates the block
 * panes and lays them out as tabs or as titled panes. The selected property of the Edit toggle
 * drives edit mode: its listener enables saving, starts or stops auto-drafts and rebuilds the
 * toolbar through addEditButton. Save, refresh, delete, navigation and default values are handed
 * to ObjControlUtil through an ObjPaneData snapshot, which carries an ObjCommandInterface for
 * callbacks into this pane. Handlers and listeners are kept in fields because they are registered
 * through weak wrappers, and dispose releases them together with the block panes.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.object;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.model.data.custom.obj.ObjCommandInterface;
import com.velmeria.kaisa.desktopClient.model.data.custom.obj.ObjPaneData;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.BarcodeService;
import com.velmeria.kaisa.desktopClient.service.CommandService;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.service.ObjectService;
import com.velmeria.kaisa.desktopClient.service.ViewService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.dictionary.IDictionaryPane;
import com.velmeria.kaisa.desktopClient.ui.controllers.ExportFileController;
import com.velmeria.kaisa.desktopClient.ui.controllers.ImportFileController;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.ObjectSettingsController;
import com.velmeria.kaisa.desktopClient.ui.controllers.selectBlocks.SelectPageBlocksController;
import com.velmeria.kaisa.desktopClient.ui.docking.Disposable;
import com.velmeria.kaisa.desktopClient.ui.docking.DockManager;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.AF5ObjectPaneInfo;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.GroupPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.block.BaseBlockPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.block.BlockPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.block.RelationBlockPane;
import com.velmeria.kaisa.desktopClient.ui.docking.search.SearchResultsPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.ui.table.GroupRecordsListPane;
import com.velmeria.kaisa.desktopClient.ui.table.TablePane;
import com.velmeria.kaisa.desktopClient.util.ActionMetaUtil;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ClearUtil;
import com.velmeria.kaisa.desktopClient.util.HttpUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjControlUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.ActionMeta;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Language;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RelationHeader;
import com.velmeria.kaisa.model.ReportInfo;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SearchResult;
import com.velmeria.kaisa.model.ViewSetting;
import com.velmeria.kaisa.util.ObjUtil;
import com.velmeria.kaisa.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Панель - просмотр/редактирование объекта.
 *
 */
public class ObjectPane extends BaseObjectPane implements Disposable {
    /**
     * Логгер для класса.
     */
    private static Logger log = LogManager.getLogger(ObjectPane.class);

    /**
     * Takes the current value of the shared static counter and then increments it, so each pane
     * gets its own number. For example, if the counter is 5, this pane gets 5 and the next pane
     * gets 6. The number is appended to the temporary draft file name of an object that has no id
     * yet, so two new objects of the same type do not overwrite each other's draft.
     */
    private long draftCount = ObjControlUtil.draftCountAll++;

    /**
     * Вкладка, в которой расположена панель.
     */
    private DockTab dockTab;

    /**
     * Вкладки закладок блоков.
     */
    private TabPane tabPaneBlock;
    /**
     * The block tab that was selected when edit mode started. showEmptyAttributePanes selects it
     * again after it rebuilds the tab list. cancelEdit and the public saveObject reset it to null,
     * so a later rebuild keeps the TabPane's own default selection.
     */
    private Tab currentBlockTab;

    /**
     * Used as the centre of the main layout only in titled-pane mode. scrollVBox holds the
     * TitledPane wrappers, and its width follows the viewport through
     * scrollPaneBlockChangeListener.
     */
    private ScrollPane scrollPaneBlock;
    private VBox scrollVBox;

    /**
     * Disabled in build() for an object that has no id, because there is nothing on the server to
     * reload yet.
     */
    private Button btnRefresh;

    /**
     * A menu item placed in the actions menu. It starts disabled and is enabled or disabled
     * together with Save by the edit listener, so multi-language input can only be switched on
     * while editing.
     */
    private CheckMenuItem btnMultilang;

    /**
     * The default-values menu. It saves, clears or shows the stored default values for this object
     * type and is disabled when the type lacks create permission.
     */
    private MenuButton btnDefaultValues;
    private MenuItem miSaveDefaultValues, miClearDefaultValues, miShowDefaultValues;

    /**
     * The menu item that saves a draft on demand. It is enabled only while the Edit toggle is
     * selected.
     */
    private MenuItem btnSaveDraft;

    /**
     * Created only for a dialog that has no parent object. Like btnSaveAndExit it calls
     * saveObject(true); the two are never both created.
     */
    private Button btnSaveAndSelect;
    private Button btnSaveAndExit;
    private Button btnCopy;
    private ToggleButton btnEdit;
    private Button btnOpen;
    private Button btnDelete;
    /**
     * btnActions and btnObjectActions are created only when the pane is not a dialog. In dialogs
     * they stay null, which is why addEditButton, setText and createActionButtons check them for
     * null.
     */
    private MenuButton btnActions;
    private MenuButton btnObjectActions;
    /**
     * Each of these items stays null unless build() meets its condition: not a dialog, file
     * attributes present, the barcode property set, object params present, or the OCR URL
     * configured.
     */
    private MenuItem miMergeObjects, miReplaceLinks, miImportFile, miExportFile, miPrintBarcode, miDownloadZip, miShowOnSite, miSelectPageBlocks;
    private Button btnSettings;
    private MenuButton btnPrint;
    private Button btnExportObj;

    /**
     * Holds three radio items in one ToggleGroup, so exactly one layout mode is selected: tabs,
     * titled panes collapsed, or titled panes expanded.
     */
    private MenuButton mChangeView;

    private RadioMenuItem miTab;
    private RadioMenuItem miPaneClose;
    private RadioMenuItem miPaneOpen;
    /**
     * When selected, empty attributes are shown. The setOnAction handler saves the user's choice,
     * while the selectedProperty listener applies it. Code can therefore call setSelected to
     * change visibility without overwriting the saved preference, because setSelected does not
     * fire onAction.
     */
    private ToggleButton miEmptyAttribute;

    /**
     * btnShowObjType and the navigation buttons below are created only if
     * setShowTitleObjType(true) was called before build().
     */
    private Button btnShowObjType;

    private Button btnPrevObject;
    private Button btnNextObject;

    // Режим ввода на нескольких языках.
    private boolean multiLangInput;

    // Список внутренних блоков.
    private List<BlockPane> blockArrayList;
    /**
     * Holds relation blocks built from the selected view and, when configured, the extra
     * multi-dictionary relation blocks. buildBlockData clears it and refills it on every view
     * change.
     */
    private List<RelationBlockPane> relationBlockArrayList;

    // Результат поиска.
    private SearchResultsPane searchResultsPane;

    // Панель открыта как диалоговое окно.
    private final boolean isDialog;
    /**
     * When true, Save stores the form as default values instead of saving the object, and
     * cancelEdit closes the window.
     */
    private boolean defaultValuesDialog;

    // Роли и блоки
    private List<RelationHeader> relationHeaders;
    // Объект-родитель
    private Obj parentObject;
    // Объект с запрещенным для редактирования полями/группами
    private Obj disableObj;

    /**
     * When true, build() skips the view-setting comparison and prepareForViewInAnotherObj does its
     * work. refAttribute and refViewSetting are only stored and returned in this class.
     */
    private boolean refObj = false;
    private Attribute refAttribute = null;
    private ViewSetting refViewSetting = null;

    // Наименование базы данных
    private String databaseName;

    /**
     * A new single-thread scheduler is created each time edit mode starts with auto-drafts
     * enabled. It is shut down when edit mode ends and in dispose.
     */
    private ScheduledExecutorService scheduler;
    // Отображать кнопку перехода к виду ОКС и кнопки навигации
    private boolean showTitleObjType;

    // Коллекция вкладок.
    private final List<Tab> tabs = new ArrayList<>();
    // Коллекция окон/блоков.
    private final List<TitledPane> titledPanes = new ArrayList<>();

    // Отчёты.
    private List<ReportInfo> reports;
    // Коллекция всех кнопок - для поиска и удаления обработчиков.
    private List<ButtonBase> buttons = new ArrayList<>();
    /**
     * Its selection drives the whole block layout: each change of the selected item runs
     * buildBlockData through viewSettingChangeListener.
     */
    private ComboBox<ViewSetting> cbViewSetting;

    /**
     * Every listener below is registered through a WeakChangeListener. These fields hold the only
     * strong reference to each lambda; without them the lambda could be garbage-collected and the
     * listener would silently stop firing. The lists are cleared on each relayout and in dispose,
     * which drops the old listeners.
     */
    private ChangeListener<Boolean> changePropertyChangeListener;
    private ChangeListener<Bounds> scrollPaneBlockChangeListener;
    private ChangeListener<Boolean> btnEditChangeListener;
    private ChangeListener<Boolean> miEmptyAttributeListener;
    private ChangeListener<ViewSetting> viewSettingChangeListener;
    private final List<ChangeListener<Boolean>> titlePaneChangeListener = new ArrayList<>();
    private final List<ChangeListener<Boolean>> titlePaneRelationChangeListener = new ArrayList<>();
    private final List<ChangeListener<Boolean>> blockTabChangeListener = new ArrayList<>();
    private final List<ChangeListener<Boolean>> blockTabRelationChangeListener = new ArrayList<>();
    private final List<ChangeListener<String>> blockPaneTitleChangeListener = new ArrayList<>();

    /**
     * Strong references for the object-action menu handlers created in createActionButtons, which
     * are attached only through WeakEventHandler. The list is cleared in dispose.
     */
    private final List<EventHandler> handlers = new ArrayList<>();
    /**
     * Like the listener fields, these handler fields keep alive the lambdas that are attached only
     * through WeakEventHandler wrappers.
     */
    private EventHandler<ActionEvent> btnEditHandler;
    private EventHandler<ActionEvent> btnOpenHandler;
    private EventHandler<ActionEvent> btnRefreshHandler;
    private EventHandler<ActionEvent> btnMultilangHandler;
    private EventHandler<ActionEvent> miSaveDefaultValuesHandler;
    private EventHandler<ActionEvent> miClearDefaultValuesHandler;
    private EventHandler<ActionEvent> miShowDefaultValuesHandler;
    private EventHandler<ActionEvent> btnCopyHandler;
    private EventHandler<ActionEvent> btnSettingsHandler;
    private EventHandler<ActionEvent> btnExportObjHandler;
    private EventHandler<ActionEvent> btnAddFavoritesHandler;
    private EventHandler<ActionEvent> btnSaveDraftHandler;
    private EventHandler<ActionEvent> miTabHandler;
    private EventHandler<ActionEvent> miPaneCloseHandler;
    private EventHandler<ActionEvent> miPaneOpenHandler;
    private EventHandler<ActionEvent> miEmptyAttributeHandler;
    private EventHandler<ActionEvent> btnDeleteHandler;
    private EventHandler<ActionEvent> miMergeObjectsHandler;
    private EventHandler<ActionEvent> miReplaceLinksHandler;
    private EventHandler<ActionEvent> miImportFileHandler;
    private EventHandler<ActionEvent> miExportFileHandler;
    private EventHandler<ActionEvent> miPrintBarcodeHandler;
    private EventHandler<ActionEvent> miDownloadZipHandler;
    private EventHandler<ActionEvent> miShowOnSiteHandler;
    private EventHandler<ActionEvent> btnSaveAndSelectHandler;
    private EventHandler<ActionEvent> btnSaveAndExitHandler;
    private EventHandler<WindowEvent> closeHandler;
    private EventHandler<ActionEvent> openObjTypeHandler;
    private EventHandler<ActionEvent> btnPrevObjectHandler;
    private EventHandler<ActionEvent> btnNextObjectHandler;
    private EventHandler<ActionEvent> miSelectPageBlocksHandler;
    /**
     * Cleared before the print menu is rebuilt and in dispose. It is handed out through
     * getReportHandlers.
     */
    private final List<EventHandler> reportHandlers = new ArrayList<>();

    // Состояние
    private boolean forEdit;
    /**
     * Records the menu items that createActionButtons added, so a later call can remove exactly
     * those items from btnObjectActions before adding the new set.
     */
    private final List<MenuItem> actionButtons = new ArrayList<>();

    /**
     * The engine and the object service are fixed at construction. The barcode and view services
     * are created per pane, the view service in build() for the current objType.
     */
    private final AppEngine appEngine;
    private final ObjectService objectService;
    private BarcodeService barcodeService;
    private ViewService viewService;

    // Map с настройками представления
    private Map<Long, ViewSetting> viewSettingMap;

    /**
     * The first buildBlockData after build() finds this false, sets it to true and does not
     * refresh, because the data has just arrived with the pane. Later rebuilds, for example after
     * switching views, find it true and schedule a refresh.
     */
    private boolean needRefresh;
    /**
     * When set before build(), an Open button takes the place of the Edit toggle in the toolbar.
     * Open loads the object into a new tab for editing instead of editing in place.
     */
    private boolean treeNode;

    /**
     * Replaced through the command interface's setNavigationObjects and passed on to
     * ObjControlUtil for the previous and next navigation.
     */
    private Map<String, String> navigationObjects;

    private IDictionaryPane dictionaryAttributePane;

    /**
     * Read once per pane. When the property exists and the actions menu was built, build() adds
     * the page-blocks item that calls selectImageBlocks.
     */
    private String OCRServiceURL = SettingsUtil.getApplicationProperty("OCRServiceURL");
    /**
     * Both texts are loaded in setText, and only when miSelectPageBlocks exists. The window title
     * is a format string; selectImageBlocks puts the object type's text into it.
     */
    private String selectBlocksFileChooserTitle;
    private String selectBlocksWindowTitle;

    /**
     * Created lazily by getAf5ObjectPaneInfo on first access.
     */
    private AF5ObjectPaneInfo af5ObjectPaneInfo;


    /**
     * Shortcut for a standalone pane: no parent object, no copy map, no object list pane, and not
     * a dialog.
     */
    public ObjectPane(DockTab dockTab, ObjData objData) {
        this(dockTab, objData, null, null, null, false);
    }

    /**
     * Only stores references and looks up services; no controls exist until build() is called.
     * copyObjMap, when not null, switches processNewObjectData into copying values from another
     * object's language versions. parentObject is used to fill attributes linked to a parent and
     * to request new language versions.
     */
    public ObjectPane(DockTab dockTab, ObjData objData, Obj parentObject, HashMap<Long, Obj> copyObjMap, TablePane objectsListPane, boolean isDialog) {
        super(objData, objectsListPane);
        this.barcodeService = new BarcodeService();

        this.dockTab = dockTab;
        this.isDialog = isDialog;
        this.parentObject = parentObject;
        this.copyObjMap = copyObjMap;
        setShowCancelButton(true);

        this.blockArrayList = new ArrayList<>();
        this.relationBlockArrayList = new ArrayList<>();
        this.appEngine = AppEngine.getInstance();
        this.objectService = appEngine.getObjectService();

        databaseName = SettingsUtil.getApplicationProperty("databaseName");
    }

    /**
     * Построение панели объекта.
     *
     * @return панель
     */
    @Override
    public ObjectPane build() {
        // build() must run after construction and before the pane is shown. Most controls are
        // created before anything can fire the Edit listener, because the listener touches
        // btnSaveDraft, btnMultilang and btnDelete. btnEdit.fire() near the end and
        // fillViewSettingCombobox() (which runs buildBlockData) come last, after every control
        // they read exists. Returns this so that calls can be chained.
        long start = System.currentTimeMillis();
        // Построение основы.
        super.build();

        // === Списки полей объекта.
        boolean newViewSettings = false;
        // When objData is null, reports, relationHeaders and viewSettingMap keep their current
        // values. For a fresh pane those values are null.
        if (objData != null) {
            reports = objData.getReports();
            relationHeaders = objData.getRelationHeaders();
            viewSettingMap = objData.getViewSettingMap();

            if (!refObj) {
                // With the property set to true, the view settings that came with objData are
                // compared with a fresh server copy as sorted id lists. For example, old ids [3,
                // 7] and new ids [3, 7, 9] differ, so newViewSettings becomes true and a refresh
                // is scheduled further down. A null old map counts as an empty list.
                String getNewSettingsForObjects = SettingsUtil.getApplicationProperty("getNewSettingsForObjects", "false");
                if (getNewSettingsForObjects.equalsIgnoreCase("true")) {
                    List<Long> viewSettingIds = viewSettingMap == null ? new ArrayList<>() : new ArrayList<>(viewSettingMap.values().stream().map(ViewSetting::getId).sorted().collect(Collectors.toList()));
                    this.viewSettingMap = ObjControlUtil.getNewViewSettingsObj(objData.getObjType().getId());
                    List<Long> newViewSettingIds = new ArrayList<>(this.viewSettingMap.values().stream().map(ViewSetting::getId).sorted().collect(Collectors.toList()));

                    if (!newViewSettingIds.equals(viewSettingIds)) {
                        newViewSettings = true;
                    }
                }
            }
        }
        viewService = new ViewService(objType);

        // Вкладки блоков.
        tabPaneBlock = new TabPane();
        tabPaneBlock.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // A change listener fires only when the value actually changes, so the title gets exactly
        // one leading "*" while unsaved changes exist. removeStart removes that single "*" when
        // the flag returns to false.
        changePropertyChangeListener = (observable, oldValue, newValue) -> {
            if (newValue != null && newValue.equals(Boolean.TRUE)) {
                dockTab.setTitle("*" + dockTab.getTitle());
            } else if (newValue != null && newValue.equals(Boolean.FALSE)) {
                dockTab.setTitle(org.apache.commons.lang3.StringUtils.removeStart(dockTab.getTitle(), "*"));
            }
        };
        changeProperty.addListener(new WeakChangeListener<>(changePropertyChangeListener));

        scrollVBox = new VBox();
        scrollPaneBlock = new ScrollPane(scrollVBox);
        // Keeps the VBox as wide as the scroll pane's viewport, so the titled panes stretch to the
        // visible width instead of keeping their own width.
        scrollPaneBlockChangeListener = (observable, oldBounds, bounds) -> scrollVBox.setPrefWidth(bounds.getWidth());
        scrollPaneBlock.viewportBoundsProperty().addListener(new WeakChangeListener<>(scrollPaneBlockChangeListener));

        // The handler always requests edit mode. setEdit(true) then disables the toggle, so it
        // cannot be clicked back off; leaving edit mode goes through cancelEdit or forceEdit.
        btnEditHandler = event -> setEdit(true);
        btnEdit = ButtonUtil.buildToggleButton("Edition-33.png", btnEditHandler);
        buttons.add(btnEdit);
        btnEdit.getStyleClass().add("buttonEdit");

        // === Слушатели состояний.
        btnEditChangeListener = (observable, oldValue, newValue) -> {
            btnSave.setDisable(!newValue);
            btnSaveDraft.setDisable(!newValue);
            btnCancel.setDisable(!newValue);
            btnMultilang.setDisable(!newValue);
            // The Delete button follows the edit state only when the type allows deletion: it is
            // disabled while editing. Otherwise it stays disabled through the check after the
            // new-object branch.
            if (btnDelete != null && objType.isDelete()) {
                btnDelete.setDisable(newValue);
            }

            if (newValue) {
                // Auto-drafts apply only to objects that are not group records, and only when the
                // user's auto_generate_draft property is true. saveTmpDraft first runs 30 s after
                // edit mode starts and then every 30 s, on the scheduler thread rather than the FX
                // thread.
                if (obj == null || !(obj instanceof GroupRecord)) {
                    boolean generate = false;
                    Properties properties = SettingsUtil.getUserData("user_property");
                    if (properties != null) {
                        generate = Boolean.parseBoolean(properties.getProperty("auto_generate_draft", "false"));
                    }

                    if (generate) {
                        scheduler = Executors.newSingleThreadScheduledExecutor();
                        scheduler.scheduleAtFixedRate(this::saveTmpDraft, 30, 30, TimeUnit.SECONDS);
                    }
                }
            } else {
                // When leaving edit mode, the auto-draft task is stopped before its temporary
                // draft file is deleted, so a pending run cannot recreate the file afterwards.
                if (scheduler != null) {
                    scheduler.shutdown();
                }
                deleteTmpDraft();
            }

            addEditButton(newValue);
        };
        btnEdit.selectedProperty().addListener(new WeakChangeListener<>(btnEditChangeListener));

        // The Open button exists only for tree-node panes, and addEditButton puts it in the Edit
        // toggle's toolbar position.
        if (treeNode) {
            btnOpen = new Button();
            buttons.add(btnOpen);
            btnOpen.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Edition-33.png"));
            btnOpenHandler = event -> openForEdit();
            btnOpen.setOnAction(new WeakEventHandler<>(btnOpenHandler));
        }

        btnSave = new Button();
        buttons.add(btnSave);
        btnSave.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Status-14.png"));
        btnSave.setPrefWidth(70);
        btnSave.getStyleClass().add("buttonSave");
        // In a default-values dialog, Save stores default values; otherwise it saves the object
        // and keeps the pane open (false means not save-and-select).
        btnSaveHandler = event -> {
            if (defaultValuesDialog)
                saveDefaultValues();
            else
                saveObject(false);
        };
        btnSave.setOnAction(new WeakEventHandler<>(btnSaveHandler));

        btnCancel = new Button();
        buttons.add(btnCancel);
        btnCancel.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Status-20.png"));
        btnCancel.setPrefWidth(70);
        btnCancel.getStyleClass().add("buttonCancel");
        btnCancelHandler = event -> cancelEdit(true);
        btnCancel.setOnAction(new WeakEventHandler<>(btnCancelHandler));

        // The first of several gates on the Edit toggle: here the object's own editable flag,
        // later Loader.canEditing and the type's editable flag.
        btnEdit.setDisable(!obj.isEditable());

        btnRefresh = new Button();
        buttons.add(btnRefresh);
        btnRefresh.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Transfers-65.png"));
        btnRefreshHandler = event -> refresh();
        btnRefresh.setOnAction(new WeakEventHandler<>(btnRefreshHandler));

        // Disabled until edit mode starts. The handler flips multiLangInput first, so each click
        // alternates between adding and removing the language fields.
        btnMultilang = new CheckMenuItem();
        btnMultilang.setDisable(true);
        btnMultilang.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Text-36.png"));
        btnMultilangHandler = event -> {
            multiLangInput = !multiLangInput;
            if (multiLangInput) {
                addMultiLang();
            } else {
                deleteMultiLang();
            }
        };
        btnMultilang.setOnAction(new WeakEventHandler<>(btnMultilangHandler));

        btnDefaultValues = new MenuButton();
        buttons.add(btnDefaultValues);
        btnDefaultValues.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-61.png"));
        // Without create permission for the type, the whole default-values menu is unavailable.
        btnDefaultValues.setDisable(!objType.isCreatePermission());
        miSaveDefaultValues = new MenuItem();
        miSaveDefaultValuesHandler = event -> saveDefaultValues();
        miSaveDefaultValues.setOnAction(new WeakEventHandler<>(miSaveDefaultValuesHandler));
        miClearDefaultValues = new MenuItem();
        miClearDefaultValuesHandler = event -> Loader.clearDefaultValues(objType.getId());
        miClearDefaultValues.setOnAction(new WeakEventHandler<>(miClearDefaultValuesHandler));
        miShowDefaultValues = new MenuItem();
        miShowDefaultValuesHandler = event -> Loader.showDefaultValues(objType);
        miShowDefaultValues.setOnAction(new WeakEventHandler<>(miShowDefaultValuesHandler));
        btnDefaultValues.getItems().addAll(miSaveDefaultValues, miClearDefaultValues, miShowDefaultValues);

        btnCopy = new Button();
        buttons.add(btnCopy);
        btnCopy.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-2.png"));
        btnCopyHandler = event -> copy();
        btnCopy.setOnAction(new WeakEventHandler<>(btnCopyHandler));
        btnCopy.setDisable(!objType.isCreatePermission());

        btnSettings = new Button();
        buttons.add(btnSettings);
        btnSettings.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Setting-7.png"));
        btnSettingsHandler = event -> showViewSettings();
        btnSettings.setOnAction(new WeakEventHandler<>(btnSettingsHandler));

        // The JSON export button needs both the application property and Loader reporting that the
        // export function is present; otherwise btnExportObj stays null and is left out of the
        // toolbar.
        String showExportJsonButton = SettingsUtil.getApplicationProperty("showExportJsonButton", "false");
        if (showExportJsonButton.equalsIgnoreCase("true") && Loader.isJsonExportFunctionPresent()) {
            btnExportObj = new Button();
            buttons.add(btnExportObj);
            btnExportObj.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Transfers-9.png"));
            btnExportObjHandler = event -> exportObjJson();
            btnExportObj.setOnAction(new WeakEventHandler<>(btnExportObjHandler));
        }

        btnPrint = new MenuButton();
        buttons.add(btnPrint);
        btnPrint.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Text-23.png"));
        // createReportsMenu needs btnPrint to exist and reads reports taken from objData above, so
        // this call must stay after both.
        createReportsMenu();
        btnPrint.setDisable(btnPrint.getItems().isEmpty());

        btnSaveDraft = new MenuItem();
        btnSaveDraft.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-60.png"));
        btnSaveDraft.setDisable(true);
        btnSaveDraftHandler = event -> saveInDraft();
        btnSaveDraft.setOnAction(new WeakEventHandler<>(btnSaveDraftHandler));

        mChangeView = new MenuButton();
        buttons.add(mChangeView);
        mChangeView.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Content-43.png"));
        // Putting the three items in one ToggleGroup makes them mutually exclusive; miTab starts
        // selected, so new panes open in tab layout.
        ToggleGroup changeViewGroup = new ToggleGroup();

        miTab = new RadioMenuItem();
        // The two Boolean arguments are (titled panes?, expanded?): tabs = (false, false),
        // collapsed panes = (true, false), expanded panes = (true, true).
        miTabHandler = event -> setTitledView(Boolean.FALSE, Boolean.FALSE);
        miTab.setOnAction(new WeakEventHandler<>(miTabHandler));
        miTab.setToggleGroup(changeViewGroup);
        miTab.setSelected(true);

        miPaneClose = new RadioMenuItem();
        miPaneCloseHandler = event -> setTitledView(Boolean.TRUE, Boolean.FALSE);
        miPaneClose.setOnAction(new WeakEventHandler<>(miPaneCloseHandler));
        miPaneClose.setToggleGroup(changeViewGroup);

        miPaneOpen = new RadioMenuItem();
        miPaneOpenHandler = event -> setTitledView(Boolean.TRUE, Boolean.TRUE);
        miPaneOpen.setOnAction(new WeakEventHandler<>(miPaneOpenHandler));
        miPaneOpen.setToggleGroup(changeViewGroup);

        // Starts selected, so all attributes are visible until buildBlockData or setEdit applies
        // the saved preference.
        miEmptyAttribute = new ToggleButton();
        miEmptyAttribute.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Users-29.png"));
        miEmptyAttribute.setSelected(true);
        miEmptyAttributeHandler = event -> saveEmptyAttributes(miEmptyAttribute.isSelected());
        miEmptyAttributeListener = (observable, oldValue, newValue) -> showEmptyAttributes(newValue);
        miEmptyAttribute.setOnAction(new WeakEventHandler<>(miEmptyAttributeHandler));
        miEmptyAttribute.selectedProperty().addListener(new WeakChangeListener<>(miEmptyAttributeListener));

        mChangeView.getItems().addAll(miTab, miPaneClose, miPaneOpen);

        cbViewSetting = new ComboBox<>();
        // Every change of the selected view, including the first selection made by
        // fillViewSettingCombobox, rebuilds all block panes from scratch.
        viewSettingChangeListener = (observable, oldValue, newValue) -> buildBlockData();
        cbViewSetting.getSelectionModel().selectedItemProperty().addListener(new WeakChangeListener<>(viewSettingChangeListener));

        // The task's call does nothing; its succeeded step runs on the FX thread after build() has
        // returned, so refresh() sees a fully built pane. This happens only for saved objects, and
        // only when the server's view settings differ from the cached ones.
        if (newViewSettings && obj.getId() != null) {
            Task<Void> task = new Task<Void>() {
                @Override
                protected void succeeded() {
                    super.succeeded();
                    refresh();
                }

                @Override
                protected Void call() throws Exception {
                    return null;
                }
            };
            Loader.execute(task);
            // Исключаем повторный refresh
            needRefresh = false;
        }

        // Deletion, the actions menus, merge, replace links and file import or export exist only
        // in a full tab, not in dialogs.
        if (!isDialog) {
            btnDelete = new Button();
            buttons.add(btnDelete);
            btnDelete.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Edition-44.png"));
            btnDeleteHandler = event -> deleteObject();
            btnDelete.setOnAction(new WeakEventHandler<>(btnDeleteHandler));
            // Within this branch btnDelete is never null. For types that allow deletion, Delete
            // starts enabled exactly when the object is editable.
            if (btnDelete != null && objType.isDelete()) {
                btnDelete.setDisable(!obj.isEditable());
            }

            btnActions = new MenuButton();
            buttons.add(btnActions);
            btnActions.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Objects-66.png"));

            btnObjectActions = new MenuButton();
            buttons.add(btnObjectActions);
            btnObjectActions.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Setting-15.png"));

            miMergeObjects = new MenuItem();
            miMergeObjects.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-28.png"));
            miMergeObjectsHandler = event -> showMergeObjectsStage();
            miMergeObjects.setOnAction(new WeakEventHandler<>(miMergeObjectsHandler));
            // Merging and replacing links require the type's delete right, the same flag that
            // gates the Delete button.
            miMergeObjects.setDisable(!objType.isDelete());
            btnActions.getItems().addAll(miMergeObjects);

            miReplaceLinks = new MenuItem();
            miReplaceLinks.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-70.png"));
            miReplaceLinksHandler = event -> showReplaceLinksStage();
            miReplaceLinks.setOnAction(new WeakEventHandler<>(miReplaceLinksHandler));
            miReplaceLinks.setDisable(!objType.isDelete());
            btnActions.getItems().addAll(miReplaceLinks);

            // Import and export of files are offered only when the type has file attributes.
            if (fileAttributes.size() > 0) {
                miImportFile = new MenuItem();
                miImportFile.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-97.png"));
                miImportFileHandler = event -> importFile();
                miImportFile.setOnAction(new WeakEventHandler<>(miImportFileHandler));
                // Binding to the Edit toggle's disabled state means import is unavailable while
                // editing (setEdit disables the toggle) and whenever the object cannot be edited.
                miImportFile.disableProperty().bind(btnEdit.disableProperty());

                miExportFile = new MenuItem();
                miExportFile.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-6.png"));
                miExportFileHandler = event -> exportFile();
                miExportFile.setOnAction(new WeakEventHandler<>(miExportFileHandler));

                btnActions.getItems().addAll(miImportFile, miExportFile);
            }

            // Barcode printing is shown by default, unless the property is set to something other
            // than "true". It is disabled for an unsaved object because there is no id to encode.
            String showPrintBarcodeButton = SettingsUtil.getApplicationProperty("showPrintBarcodeButton", "true");
            if (showPrintBarcodeButton.equalsIgnoreCase("true")) {
                miPrintBarcode = new MenuItem();
                miPrintBarcode.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Business-30.png"));
                miPrintBarcodeHandler = event -> printBarcode();
                miPrintBarcode.setOnAction(new WeakEventHandler<>(miPrintBarcodeHandler));
                miPrintBarcode.setDisable(obj.getId() == null);

                btnActions.getItems().addAll(miPrintBarcode);
            }

            // These two items are created for every pane but are reachable only through this menu,
            // so dialogs never show them.
            btnActions.getItems().addAll(btnMultilang, btnSaveDraft);

            // Must run after btnObjectActions is created, because createActionButtons returns
            // early when that menu is null.
            createActionButtons();
        }

        // Кнопка сохранения выбора объекта в диалоговом режиме.
        if (isDialog && parentObject == null) {
            btnSaveAndSelect = new Button();
            buttons.add(btnSaveAndSelect);
            btnSaveAndSelect.setPrefWidth(80);
            btnSaveAndSelect.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Status-2.png"));
            btnSaveAndSelect.getStyleClass().add("buttonSave");
            btnSaveAndSelectHandler = event -> saveObject(true);
            btnSaveAndSelect.setOnAction(new WeakEventHandler<>(btnSaveAndSelectHandler));
        } else if (!isDialog) {
            btnSaveAndExit = new Button();
            buttons.add(btnSaveAndExit);
            btnSaveAndExit.setPrefWidth(80);
            btnSaveAndExit.setGraphic(ImageUtil.createImageView("/images/toolbar/Save-n-exit.png"));
            btnSaveAndExit.getStyleClass().add("buttonSave");
            btnSaveAndExitHandler = event -> saveObject(true);
            btnSaveAndExit.setOnAction(new WeakEventHandler<>(btnSaveAndExitHandler));
        }

        // The navigation handlers pass "prev" or "next" through navigateObject to ObjControlUtil.
        if (showTitleObjType) {
            btnShowObjType = new Button();
            buttons.add(btnShowObjType);
            btnShowObjType.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Content-15.png"));
            btnShowObjType.setTooltip(ButtonUtil.getTooltip(objType.toString()));
            openObjTypeHandler = event -> openObjType();
            btnShowObjType.setOnAction(new WeakEventHandler<>(openObjTypeHandler));

            btnPrevObjectHandler = event -> navigateObject("prev");
            btnPrevObject = ButtonUtil.buildButton("chevron-big-3-01.png", btnPrevObjectHandler);

            btnNextObjectHandler = event -> navigateObject("next");
            btnNextObject = ButtonUtil.buildButton("chevron-big-4-01.png", btnNextObjectHandler);
        }

        // Новый редактируемый объект.
        if (obj.getId() == null && obj.isEditable()) {
            // fire() first toggles the selected state, which runs btnEditChangeListener (enabling
            // Save, Cancel and drafts, rebuilding the toolbar), and then the action handler calls
            // setEdit(true). New editable objects therefore open directly in edit mode, with
            // Refresh, Delete, merge and replace disabled because there is no id yet.
            btnEdit.fire();
            btnRefresh.setDisable(true);
            if (btnDelete != null) {
                btnDelete.setDisable(true);
            }
            if (miMergeObjects != null) {
                miMergeObjects.setDisable(true);
            }
            if (miReplaceLinks != null) {
                miReplaceLinks.setDisable(true);
            }
        } else {
            // For an existing object, Edit is also blocked when Loader.canEditing returns false
            // for its id or when the type is not editable.
            if (!Loader.canEditing(obj.getId()) || !objType.isEditable()) {
                btnEdit.setDisable(true);
            }
        }

        // Types without delete rights keep Delete disabled in every state; the edit listener skips
        // Delete for them.
        if (btnDelete != null && !objType.isDelete()) {
            btnDelete.setDisable(true);
        }

        // Needed for existing objects: their Edit toggle never changed, so the listener that
        // normally builds the toolbar has not run yet.
        addEditButton(btnEdit.isSelected());

        if (OCRServiceURL != null && btnActions != null) {
            miSelectPageBlocks = new MenuItem();
            miSelectPageBlocks.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-1.png"));
            miSelectPageBlocksHandler = event -> selectImageBlocks();
            miSelectPageBlocks.setOnAction(new WeakEventHandler<>(miSelectPageBlocksHandler));
            btnActions.getItems().add(miSelectPageBlocks);
        }

        // Установка и локализация текстов.
        setText();

        // Список настроек представления.
        fillViewSettingCombobox();

        // Ctrl+Alt+S fires Save-and-exit when that button exists and is enabled. Otherwise the
        // Ctrl branch continues: Ctrl+E is Edit, Ctrl+S is Save, Ctrl+Q is Cancel. For example, in
        // a dialog btnSaveAndExit is null, so Ctrl+Alt+S falls through to Save. Escape is passed
        // to the dock tab whether or not Ctrl is held.
        keyEventHandler = event -> {
            // если нажата кнопка CTRL
            if (event.isControlDown()) {
                if (btnSaveAndExit != null && !btnSaveAndExit.isDisable() && event.isAltDown() && event.getCode().equals(KeyCode.S)) {
                    btnSaveAndExit.fire();
                } else {
                    if (event.getCode().equals(KeyCode.E)) {
                        if (btnEdit != null && !btnEdit.isDisable())
                            btnEdit.fire();
                    } else {
                        if (event.getCode().equals(KeyCode.S)) {
                            if (btnSave != null && !btnSave.isDisable()) {
                                btnSave.fire();
                            }
                        } else {
                            if (event.getCode().equals(KeyCode.Q)) {
                                if (btnCancel != null && !btnCancel.isDisable()) {
                                    btnCancel.fire();
                                }
                            }
                        }
                    }
                }
            }
            if (event.getCode().equals(KeyCode.ESCAPE)) {
                dockTab.handleEscape();
            }
        };
        // Keys are handled on release, through a weak wrapper whose strong reference is
        // keyEventHandler.
        setOnKeyReleased(new WeakEventHandler<>(keyEventHandler));

        log.debug("Построение панели объекта: " + (System.currentTimeMillis() - start));

        return this;
    }

    /**
     * Applies only to panes built with refObj set. It hides the relation-block buttons, clears the
     * toolbar and switches the radio selection to tabs. setSelected does not fire the items'
     * onAction, so the layout itself changes only at the next setTitledView(). Without objData the
     * object is dropped and every block's content is hidden; otherwise everything is made visible
     * again.
     */
    public void prepareForViewInAnotherObj() {
        if (!refObj) {
            return;
        }

        relationBlockArrayList.forEach(relationBlockPane -> relationBlockPane.setShowButtons(false));
        hbSmallButton.getItems().clear();

        if (miPaneClose != null)
            miPaneClose.setSelected(false);
        if (miPaneOpen != null)
            miPaneOpen.setSelected(false);
        if (miTab != null)
            miTab.setSelected(true);

        if (objData == null) {
            obj = null;

            blockArrayList.forEach(BlockPane::setNotVisibledAll);
            relationBlockArrayList.forEach(RelationBlockPane::setNotVisibledAll);
        } else {
            blockArrayList.forEach(BlockPane::setVisibledAll);
            relationBlockArrayList.forEach(RelationBlockPane::setVisibledAll);
        }
    }

    private void closeCurrentTab() {
        dockTab.requestClose();
    }

    /**
     * True only for an object that exists in memory but has no id, meaning it was never saved.
     * cancelEdit then closes the tab instead of reverting values.
     */
    private boolean notCreatedNewObj() {
        return Objects.nonNull(obj) && Objects.isNull(obj.getId());
    }

    /**
     * Lets the user pick a PNG or JPG image, then opens the page-blocks window for this type and
     * object with that file and the OCR service URL. Cancelling the file chooser returns null and
     * nothing opens. A window-loading IOException is logged and shown in an error dialog.
     */
    private void selectImageBlocks() {
        try {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(selectBlocksFileChooserTitle);
            fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg"));

            File file = fileChooser.showOpenDialog(getScene().getWindow());
            if (file != null) {
                WindowData window = new WindowBuilder("/fxml/selectPageBlocks.fxml", String.format(selectBlocksWindowTitle, objType.toString())).build();
                SelectPageBlocksController selectPageBlocksController = window.getController();
                selectPageBlocksController.init(window.getStage(), objType, obj, null, file, OCRServiceURL);
                window.showAndWait();
            }
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    private void fillViewSettingCombobox() {
        fillViewSettingCombobox(false);
    }

    /**
     * Loads the cached view settings in sorted order. If none is role-less (role id null or -1) or
     * marked default, a default setting from viewService is inserted at the top, so the list is
     * never empty. The first default-marked item is then selected, otherwise the first item.
     */
    private void fillViewSettingCombobox(boolean refreshViewSettingMap) {
        cbViewSetting.setItems(FXCollections.observableList(ObjControlUtil.sortViewSettings(new ArrayList<>(viewSettingMap.values()))));
        if (cbViewSetting.getItems().isEmpty() ||
            cbViewSetting.getItems().stream().filter((vs) -> vs.getRoleId() == null || vs.getRoleId().longValue() == -1L || vs.isDefaultView()).count() == 0) {
            cbViewSetting.getItems().add(0, viewService.createDefault());
        }

        Optional<ViewSetting> defaultView = cbViewSetting.getItems().stream().filter(ViewSetting::isDefaultView).findFirst();
        if (defaultView.isPresent()) {
            ViewSetting defaultViewSetting = defaultView.get();
            cbViewSetting.getSelectionModel().select(defaultViewSetting);
        } else {
            cbViewSetting.getSelectionModel().selectFirst();
        }

        // With more than one item, custom settings are shown with an "FXML: " prefix and other
        // settings have it removed. The startsWith checks make repeated calls stable: "Card"
        // becomes "FXML: Card" once, and an ordinary "FXML: Main" goes back to "Main".
        int indexOfSeparation = -1;
        if (cbViewSetting.getItems() != null && cbViewSetting.getItems().size() > 1) {
            for (ViewSetting viewSetting : cbViewSetting.getItems()) {
                indexOfSeparation++;

                if (ViewService.settingIsCustom(viewSetting)) {
                    if (StringUtils.isNotEmpty(viewSetting.getName()) && !viewSetting.getName().startsWith("FXML: "))
                        viewSetting.setName("FXML: " + viewSetting.getName());
                } else {
                    if (viewSetting.getName().startsWith("FXML: "))
                        viewSetting.setName(viewSetting.getName().substring(viewSetting.getName().indexOf("FXML: ") + "FXML: ".length()));
                }
            }
        }
    }

    /**
     * Rebuilds the block pane lists for the selected view. A custom setting hands control to the
     * dock tab, which replaces this pane, and returns before any layout or refresh. Otherwise it
     * builds block, relation and multi-dictionary panes, lays them out, applies editing and the
     * empty-attribute preference, and refreshes if needRefresh is set.
     */
    private void buildBlockData() {
        long start = System.currentTimeMillis();
        blockArrayList.clear();
        relationBlockArrayList.clear();

        ViewSetting viewSetting = cbViewSetting.getSelectionModel().getSelectedItem();
        if (viewSetting != null) {
            if (ViewService.settingIsCustom(viewSetting)) {
                dockTab.createCustomPaneFromSwitchedPane(this, viewSetting);
                return;
            }

            initBlocks(viewSetting);
            initRelationBlocks(viewSetting);

            // Дополнительные блоки связей со справочным MultiDict атрибутом
            String multiDictAttrs = SettingsUtil.getApplicationProperty("multidictRelationAttrId", "").trim();
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(multiDictAttrs) && obj != null && obj.getId() != null)
                initMultiDictRelationBlocks(multiDictAttrs);

            log.debug("Получение списка блоков: " + (System.currentTimeMillis() - start));
            setTitledView();

            if (editable != null && editable) {
                blockArrayList.forEach(blockPane -> blockPane.setEditable(true));
            }

            // Проверка на отображение пустых полей.
            if ((editable == null || !editable) && !btnEdit.isSelected()) {
                if (miEmptyAttribute != null) {
                    Properties properties = SettingsUtil.getUserData("user_property");
                    if (properties.getProperty("show_empty_attributes", "true").equalsIgnoreCase("false")) {
                        miEmptyAttribute.setSelected(true);
                        miEmptyAttribute.setSelected(false);
                    }
                }
            }
        }

        // Waits 100 ms off the FX thread and then refreshes from succeeded on the FX thread, only
        // for saved objects. The else branch arms needRefresh, so the first build after
        // construction skips this and later view switches refresh.
        if (obj.getId() != null && needRefresh) {
            Task<Void> task = new Task<Void>() {
                @Override
                protected void succeeded() {
                    super.succeeded();
                    refresh();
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

        log.debug("Построение блоков объекта: " + (System.currentTimeMillis() - start));
    }

    /**
     * Used when the dock tab switches back from a custom pane to this one. It applies the same 100
     * ms delayed refresh as buildBlockData, for saved objects only.
     */
    public void refreshOnSwitchFromCustom() {
        if (obj.getId() != null) {
            Task<Void> task = new Task<Void>() {
                @Override
                protected void succeeded() {
                    super.succeeded();
                    refresh();
                }

                @Override
                protected Void call() throws Exception {
                    Loader.sleep(100);
                    return null;
                }
            };
            Loader.execute(task);
        }
    }


    /**
     * One BlockPane per object block that the view service returns for the setting. Each pane gets
     * objMap, so it can see every language version and not only the current one.
     */
    private void initBlocks(ViewSetting viewSetting) {
        List<Block> blocks = viewService.getObjectBlocks(viewSetting);

        blocks.forEach(block -> {
            BlockPane blockPane = new BlockPane(block, objMap, ObjectPane.this, null);
            blockArrayList.add(blockPane);
        });
    }

    /**
     * One RelationBlockPane per relation block in the view, each bound to the current object.
     */
    private void initRelationBlocks(ViewSetting viewSetting) {
        List<Block> relationBlocks = viewService.getObjectRelationBlocks(viewSetting);

        relationBlocks.forEach(block -> {
            RelationBlockPane blockPane = new RelationBlockPane(block, obj, ObjectPane.this);
            relationBlockArrayList.add(blockPane);
        });
    }

    /**
     * For each configured attribute id, finds the object type that owns the attribute and the
     * objects whose multi-dictionary value points to this object. A block is added only when both
     * exist, with the number of found entries as its count. For example, id 12 with 3 matching
     * objects gives one relation block with count 3.
     */
    private void initMultiDictRelationBlocks(String multiDictAttrs) {
        String[] ids = multiDictAttrs.split(",");
        for (String id : ids) {
            ObjType objectType = KaisaServer.getObjTypeByAttributeId(Long.valueOf(id));
            Map<String, String> idList = KaisaServer.getObjIdListByMultiDictAttr(Long.valueOf(id), obj.getId(), 1);
            if (!idList.isEmpty() && objectType != null) {
                RelationBlockPane relationBlock = new RelationBlockPane(obj, ObjectPane.this, Long.valueOf(Long.parseLong(id)), idList.size(), objectType);
                relationBlockArrayList.add(relationBlock);
            }
        }
    }

    /**
     * Создать представление всех блоков по выбранному виду.
     */
    private void setTitledView() {
        // Rebuilds the current layout from the radio selection: tabs when miTab is selected or
        // absent, otherwise expanded or collapsed titled panes. Because the items share a
        // ToggleGroup, normally exactly one branch applies.
        if (miTab != null && !miTab.isSelected()) {
            if (miPaneOpen.isSelected()) {
                setTitledView(Boolean.TRUE, Boolean.TRUE);
            } else if (miPaneClose.isSelected()) {
                setTitledView(Boolean.TRUE, Boolean.FALSE);
            }
        } else {
            setTitledView(Boolean.FALSE, Boolean.FALSE);
        }
    }

    /**
     * Создать "раскрытое" или "свёрнутое" представление свсех блоков.
     *
     * @param value отображать в форме окон, а не вкладок, если <B>true</B> - то отображать в форме окон, а не вкладок
     * @param open  раскрывать окна по умолчанию, если <B>true</B> - то окна раскрыты
     */
    private void setTitledView(Boolean value, Boolean open) {
        // All tracking lists are emptied before the rebuild. The old listeners were registered
        // weakly, so dropping these references detaches them once they are collected, together
        // with the discarded tabs and panes.
        titlePaneChangeListener.clear();
        titlePaneRelationChangeListener.clear();
        blockTabChangeListener.clear();
        blockTabRelationChangeListener.clear();
        blockPaneTitleChangeListener.clear();
        tabs.clear();
        titledPanes.clear();

        // If any block of the type has form system name AF5 or AF5NewPassport, getBlockPane drops
        // every block marked "NotForAF5".
        boolean af5BlockPresent = objType.getObjectBlocks().stream()
                .anyMatch(block -> blockIsAF5(block.getFormSystemName()));

        // Представление с окнами.
        if (value != null && value.equals(Boolean.TRUE)) {
            scrollVBox.getChildren().clear();

            // Blocks are laid out in the type's block order, not the view's. getBlockPane returns
            // null for blocks the selected view did not produce, so those blocks are skipped.
            for (Block block : objType.getObjectBlocks()) {
                if (refObj && objData == null) {
                }
                BaseBlockPane pane = getBlockPane(block, af5BlockPresent);
                if (pane == null)
                    continue;
                // Each pane is made 50 px narrower than its preferred width before it is wrapped
                // in a TitledPane.
                pane.setPrefWidth(pane.getPrefWidth() - 50);
                TitledPane titledPane = new TitledPane(pane.getTitle(), pane);
                scrollVBox.getChildren().add(titledPane);
                titledPanes.add(titledPane);
                // Plain blocks are built now and get the chosen expanded state. The loop then
                // stops at the first block that has a group id, so any block after it in type
                // order gets no titled pane at all.
                if (pane instanceof BlockPane) {
                    ((BlockPane) pane).build(null);
                    titledPane.setExpanded(open);

                    if (((BlockPane) pane).getGroupId() != null) {
                        break; // Вывод только первого блока группы.
                    }
                } else if (pane instanceof RelationBlockPane) {
                    // A relation block loads its first page right away only when panes start
                    // expanded. Otherwise the listener loads it on the first expand, and it
                    // reloads the first page on every later expand as well.
                    if (open) {
                        ((RelationBlockPane) pane).showFirstPage();
                    }
                    titledPane.setExpanded(open);
                    ChangeListener<Boolean> cl = (observable, oldValue, newValue) -> {
                        if (newValue != null && newValue.equals(Boolean.TRUE)) {
                            ((RelationBlockPane) pane).showFirstPage();
                        }
                    };
                    titlePaneRelationChangeListener.add(cl);
                    titledPane.expandedProperty().addListener(new WeakChangeListener<>(cl));
                }
            }
            // The scroll pane replaces whatever was in the centre of the main layout, including
            // the tab pane from a previous tab-mode layout.
            bpMain.setCenter(scrollPaneBlock);
        }

        // Представление со вкладками.
        else {
            // Content hidden earlier, for example by prepareForViewInAnotherObj, is made visible
            // again before the panes are placed in tabs.
            blockArrayList.forEach(BlockPane::setVisibledAll);
            relationBlockArrayList.forEach(RelationBlockPane::setVisibledAll);

            tabPaneBlock.getTabs().clear();
            for (Block block : objType.getObjectBlocks()) {
                BaseBlockPane blockPane = getBlockPane(block, af5BlockPresent);
                if (blockPane == null)
                    continue;
                Tab blockTab = new Tab(blockPane.getTitle());
                // Each block tab wraps its pane in a ScrollPane that fits the pane to both
                // dimensions. showEmptyAttributePanes and dispose rely on this wrapper when they
                // unwrap tab content.
                ScrollPane scrollPane = new ScrollPane(blockPane);
                scrollPane.setFitToHeight(true);
                scrollPane.setFitToWidth(true);
                blockTab.setContent(scrollPane);
                tabPaneBlock.getTabs().add(blockTab);
                tabs.add(blockTab);
                if (blockPane instanceof BlockPane) {
                    ((BlockPane) blockPane).build(null);
                    // Same rule as in titled mode: the first block with a group id ends the loop,
                    // so later blocks get no tab.
                    if (((BlockPane) blockPane).getGroupId() != null) {
                        break; // Вывод только первого блока группы.
                    }
                } else if (blockPane instanceof RelationBlockPane) {
                    // Each time a relation tab is selected, the relation count is recomputed with
                    // a server search and the first page is reloaded. The tab text follows the
                    // pane's title property, so a changed count can show up in the tab text.
                    ChangeListener<Boolean> cl = (observable, oldValue, newValue) -> {
                        if (newValue != null && newValue.equals(Boolean.TRUE)) {
                            ((RelationBlockPane) blockPane).getRelationHeader().setCount(refreshRelationHeader((RelationBlockPane) blockPane));
                            ((RelationBlockPane) blockPane).showFirstPage();
                        }
                    };
                    blockTabRelationChangeListener.add(cl);
                    blockTab.selectedProperty().addListener(new WeakChangeListener<>(cl));
                    ChangeListener<String> scl = (observable, oldText, newText) -> {
                        blockTab.setText(newText);
                    };
                    blockPaneTitleChangeListener.add(scl);
                    blockPane.titleProperty().addListener(new WeakChangeListener<>(scl));
                }
            }


            // Multi-dictionary relation panes have no block in the object type, so getBlockPane
            // never returns them. They are appended as extra tabs after all type blocks; selecting
            // one reloads its first page without recounting.
            for (RelationBlockPane blockPane : relationBlockArrayList) {
                if (blockPane.getMultiDictAttrId() != null) {
                    Tab blockTab = new Tab(blockPane.getTitle());
                    ScrollPane scrollPane = new ScrollPane(blockPane);
                    scrollPane.setFitToHeight(true);
                    scrollPane.setFitToWidth(true);
                    blockTab.setContent(scrollPane);
                    tabPaneBlock.getTabs().add(blockTab);
                    tabs.add(blockTab);
                    ChangeListener<Boolean> cl = (observable, oldValue, newValue) -> {
                        if (newValue != null && newValue.equals(Boolean.TRUE)) {
                            blockPane.showFirstPage();
                        }
                    };
                    blockTabRelationChangeListener.add(cl);
                    blockTab.selectedProperty().addListener(new WeakChangeListener<>(cl));
                    ChangeListener<String> scl = (observable, oldText, newText) -> {
                        blockTab.setText(newText);
                    };
                    blockPaneTitleChangeListener.add(scl);
                    blockPane.titleProperty().addListener(new WeakChangeListener<>(scl));
                }
            }

            // Each time a tab is selected, DockManager and the owning dock tab are told about it.
            tabPaneBlock.getSelectionModel().selectedItemProperty().addListener((observable, oldTab, newTab) -> {
                DockManager.setCurrentTab(newTab);
                dockTab.setCurrentObjectInfoTab(newTab);
            });
            bpMain.setCenter(tabPaneBlock);
        }
    }

    /**
     * Relation blocks (relation id set and not -1) are matched by relation id among relation panes
     * that are tabs; other blocks are matched by block id among the plain panes. It returns null
     * when there is no match, or when an AF5 block is present and this block is marked
     * "NotForAF5". For example, relation id 5 returns the tab-style relation pane with relation id
     * 5.
     */
    private BaseBlockPane getBlockPane(Block block, boolean af5BlockPresent) {
        if (block.getRelationId() != null && block.getRelationId() != -1L) {
            for (RelationBlockPane blockPane : relationBlockArrayList) {
                if (blockPane.isTab() && blockPane.getBlock().getRelationId().equals(block.getRelationId())) {
                    if (af5BlockPresent && Objects.equals(block.getFormSystemName(), "NotForAF5")) {
                        blockPane = null;
                    }
                    return blockPane;
                }
            }
        } else {
            for (BlockPane blockPane : blockArrayList) {
                if (blockPane.getBlock().getId().equals(block.getId())) {
                    if (af5BlockPresent && Objects.equals(block.getFormSystemName(), "NotForAF5")) {
                        blockPane = null;
                    }
                    return blockPane;
                }
            }
        }
        return null;
    }

    /**
     * Обработка данных нового объекта.
     */
    @Override
    protected void processNewObjectData() {
        // Prepares an object without an id before its blocks are built. With copyObjMap set,
        // values are copied from another object's language versions. Otherwise a blank or preset
        // object gets default values and attributes linked to the parent. Either way, a non-empty
        // result sets the change flag, so the title gets its "*".
        long start = System.currentTimeMillis();
        if (copyObjMap != null) {
            // Collects the id of every group used by any attribute of the type. Group records are
            // copied below only for these groups.
            HashSet<Long> groupSet = new HashSet<>();
            objType.getObjectBlocks().forEach(block -> block.getAttributes()
                    .stream()
                    .filter(attr -> attr.getGroup() != null)
                    .forEach(attr -> groupSet.add(attr.getGroup().getId())));
            Long id = (obj == null ? null : obj.getId());
            // For a preset object without an id, edited values of attributes of type 9 or 11, or
            // of non-editable attributes, are copied into disableObj. buildObjPaneData passes
            // disableObj on to ObjControlUtil.
            if (id == null && obj != null) {
                disableObj = new Obj(null, null, KaisaData.language.getId(), objType.getId(), true);
                obj.getEditedValues().entrySet().stream().filter(entry -> {
                    Attribute attribute = objType.getObjectAttributeById(entry.getKey());
                    return attribute.getAttributeType() == 9 || attribute.getAttributeType() == 11 || !attribute.isEditable();
                }).forEach(entry -> disableObj.setEditedValue(entry.getKey(), entry.getValue()));
            }

            if (obj == null) {
                obj = new Obj(id, null, KaisaData.language.getId(), objType.getId(), true);
            }

            // Marks each existing group record's current values as edited values as well.
            obj.getAllGroupRecords().forEach(groupRecord -> groupRecord.getAttributeValues().forEach(groupRecord::setEditedValue));


            copyObjMap.forEach((key, languageObj) -> {
                // The copy entry for the current language is merged into obj itself; every other
                // language gets a new Obj placed in objMap. A copied value replaces the current
                // one only when the attribute is editable or the current value is null. For
                // example, a non-editable attribute already set to "A" keeps "A".
                Obj newObj = key.equals(KaisaData.language.getId()) ? obj : new Obj(id, null, key, languageObj.getObjTypeId(), languageObj.isEditable());
                if (key.equals(KaisaData.language.getId())) {
                    languageObj.getAttributeValues().forEach((attributeid, value) -> {
                        Attribute attribute = objType.getObjectAttributeById(attributeid);
                        if ((obj.getStringValue(attributeid) == null || attribute.isEditable()) && value != null)
                            obj.setValueAndEditedValue(attributeid, value);
                    });
                    languageObj.getEditedValues().forEach((attributeid, value) -> {
                        Attribute attribute = objType.getObjectAttributeById(attributeid);
                        if (obj.getStringValue(attributeid) == null || attribute.isEditable()) {
                            obj.setValueAndEditedValue(attributeid, value);
                        }
                    });
                } else {
                    // Other language versions take only attributes of types 4 and 1, from both
                    // plain and edited values.
                    languageObj.getAttributeValues().forEach((attributeid, value) -> {
                        Attribute attribute = objType.getObjectAttributeById(attributeid);
                        if (attribute.getAttributeType() == 4 || attribute.getAttributeType() == 1) {
                            newObj.setValueAndEditedValue(attributeid, value);
                        }
                    });
                    languageObj.getEditedValues().forEach((attributeid, value) -> {
                        Attribute attribute = objType.getObjectAttributeById(attributeid);
                        if (attribute.getAttributeType() == 4 || attribute.getAttributeType() == 1) {
                            newObj.setValueAndEditedValue(attributeid, value);
                        }
                    });

                    objMap.put(key, newObj);
                }

                // Every copied group record gets a fresh serial from ObjUtil.getSerial, so the
                // copies do not reuse the source's serial numbers. The values are written into the
                // new object of that language; for the current language that object is obj.
                groupSet.forEach(groupId -> {
                    HashMap<Long, GroupRecord> groupRecords = languageObj.getGroupRecords(groupId);
                    if (groupRecords != null && !groupRecords.isEmpty()) {
                        for (GroupRecord groupRecord : groupRecords.values()) {
                            long finalI = ObjUtil.getSerial();
                            groupRecord.getAttributeValues().forEach((attributeId, value) ->
                                    newObj.setValueAndEditedValue(attributeId, groupId, finalI, value));
                            groupRecord.getEditedValues().forEach((attributeId, value) ->
                                    newObj.setValueAndEditedValue(attributeId, groupId, finalI, value));
                        }
                    }
                });
            });

            setChangeProperty(true);
        } else {
            // Получение пустого объекта, или перенос выбранного
            if (obj == null) {
                obj = new Obj(null, null, KaisaData.language.getId(), objType.getId(), true);
            } else {
                disableObj = new Obj(null, null, KaisaData.language.getId(), objType.getId(), true);
                obj.getEditedValues().entrySet().stream().filter(entry -> {
                    Attribute attribute = objType.getObjectAttributeById(entry.getKey());
                    return attribute.getAttributeType() == 9 || attribute.getAttributeType() == 11 || !attribute.isEditable();
                }).forEach(entry -> disableObj.setEditedValue(entry.getKey(), entry.getValue()));
            }
            obj.getAllGroupRecords().forEach(groupRecord -> groupRecord.getAttributeValues().forEach(groupRecord::setEditedValue));

            // Получение данных по значениям по умолчанию.
            objectService.setDefaultValue(objType, obj, objData);

            Map<String, Attribute> connectedAttributes = getConnectedWithParentObjectAttributes();
            // When the current dock tab's text contains parentheses, only the text between the
            // first "(" and the first ")" is kept as the key. For example, "Orders (Customer)"
            // becomes "Customer". If that key names a linked attribute, only it is filled;
            // otherwise every attribute linked to the parent is filled.
            String tabName = DockManager.getCurrentTab() == null ? "" : DockManager.getCurrentTab().getText();
            if (tabName.contains("(") && tabName.contains(")")) {
                int openBracket = DockManager.getCurrentTab().getText().indexOf("(");
                int closeBracket = DockManager.getCurrentTab().getText().indexOf(")");
                tabName = DockManager.getCurrentTab().getText().substring(openBracket + 1, closeBracket);
            }
            if (connectedAttributes.containsKey(tabName)) {
                fillConnectedAttributesInNewObject(connectedAttributes.get(tabName));
            } else {
                connectedAttributes.values().forEach(this::fillConnectedAttributesInNewObject);
            }

            // Default or linked values count as unsaved changes, so such a new object starts with
            // a "*" title.
            if (obj != null && (!obj.getAttributeValues().isEmpty() || !obj.getAllGroupRecords().isEmpty())) {
                setChangeProperty(true);
            }
        }
        log.debug("Получение данных нового объекта: " + (System.currentTimeMillis() - start));
    }


    private Map<String, Attribute> getConnectedWithParentObjectAttributes() {
        return ObjControlUtil.getConnectedWithParentObjectAttributes(objType, parentObject);
    }

    private void fillConnectedAttributesInNewObject(Attribute attribute) {
        ObjControlUtil.fillConnectedAttributesInNewObject(obj, attribute, dockTab, parentObject, log);
    }

    /**
     * Clears the toolbar and builds it again for the given mode. In view mode, Copy is inserted at
     * index 0 and then Refresh at index 0, giving [Refresh, Copy], before the other buttons are
     * appended. The navigation buttons follow in both modes, after two empty Regions.
     */
    private void addEditButton(Boolean newValue) {
        removeAllButtons();

        // При редактировании.
        if (newValue) {
            // Кнопка "Редактирования".
            hbSmallButton.getItems().add(btnOpen != null ? btnOpen : btnEdit);

            // Кнопка "Запись".
            hbSmallButton.getItems().add(btnSave);

            // Кнопка "Запись и закрытие".
            if (btnSaveAndExit != null)
                hbSmallButton.getItems().add(btnSaveAndExit);

            // Кнопка "Запись и выбор".
            if (btnSaveAndSelect != null)
                hbSmallButton.getItems().add(btnSaveAndSelect);

            // Кнопка "Закрыть/отменить".
            hbSmallButton.getItems().add(btnCancel);

            // The default-values menu is added in both modes; its enabled state depends only on
            // create permission.
            hbSmallButton.getItems().add(btnDefaultValues);

            // Кнопка "Действия".
            if (btnActions != null)
                hbSmallButton.getItems().add(btnActions);
            if (btnObjectActions != null)
                hbSmallButton.getItems().add(btnObjectActions);

            // Кнопка "Настроить вид".
            if (btnSettings != null)
                hbSmallButton.getItems().add(btnSettings);

            // Выпадающий список ролей с доступными для них блоками
            if (cbViewSetting != null) {
                hbSmallButton.getItems().add(cbViewSetting);
            }
        }
        // При просмотре.
        else {
            hbSmallButton.getItems().add(0, btnCopy);

            hbSmallButton.getItems().add(0, btnRefresh);

            // Кнопка "Редактирования".
            hbSmallButton.getItems().add(btnOpen != null ? btnOpen : btnEdit);

            // Кнопка "Удаление".
            if (btnDelete != null)
                hbSmallButton.getItems().add(btnDelete);

            hbSmallButton.getItems().add(btnDefaultValues);

            // Кнопка "Действия".
            if (btnActions != null)
                hbSmallButton.getItems().add(btnActions);
            if (btnObjectActions != null)
                hbSmallButton.getItems().add(btnObjectActions);

            // Кнопка выгрузки объектов в json
            if (btnExportObj != null)
                hbSmallButton.getItems().add(btnExportObj);

            // Кнопка "Печать".
            if (btnPrint != null)
                hbSmallButton.getItems().add(btnPrint);

            // Кнопка "Настроить вид".
            if (btnSettings != null)
                hbSmallButton.getItems().add(btnSettings);

            // Выпадающий список ролей с доступными для них блоками.
            if (cbViewSetting != null)
                hbSmallButton.getItems().add(cbViewSetting);

            // Кнопка изменения представления.
            if (mChangeView != null)
                hbSmallButton.getItems().add(mChangeView);

            // Кнопка скрытия пустых атрибутов.
            if (miEmptyAttribute != null)
                hbSmallButton.getItems().add(miEmptyAttribute);

            // Кнопка перехода к виду ОКС.
            if (btnShowObjType != null)
                hbSmallButton.getItems().add(btnShowObjType);
        }

        // Кнопки навигации между объектами
        if (btnPrevObject != null) {
            // Navigation buttons are added only when they were created, which means
            // setShowTitleObjType(true) was called before build().
            hbSmallButton.getItems().addAll(new Region(), new Region(), btnPrevObject, btnNextObject);
        }
    }

    private void removeAllButtons() {
        hbSmallButton.getItems().clear();
    }

    /**
     * Rebuilds the object-specific actions from the object's params. It does nothing in dialogs
     * (no menu) or when params are null. It runs at build and, through the command interface,
     * again from ObjControlUtil, so the items added last time are removed first.
     */
    private void createActionButtons() {
        if (btnObjectActions == null || obj.getParams() == null) return;

        btnObjectActions.getItems().removeAll(actionButtons);
        actionButtons.clear();

        String actions = (String) obj.getParams().get("objectAction");
        // Resets the shared error-shown flag in ActionMetaUtil before the action string is parsed.
        ActionMetaUtil.setErrorShown(false);
        if (actions != null && !actions.isEmpty()) {
            List<ActionMeta> actionMetas = ActionMetaUtil.generateActionList(actions);

            for (ActionMeta action : actionMetas) {
                MenuItem menuItem = new MenuItem(action.getText(), ImageUtil.createImageView(action.getUrl()));
                // Each action item saves the object and passes its ActionMeta along, so the save
                // path can run the action.
                EventHandler<ActionEvent> handler = event -> saveObject(false, action);
                handlers.add(handler);
                menuItem.setOnAction(new WeakEventHandler<>(handler));
                btnObjectActions.getItems().add(menuItem);
                actionButtons.add(menuItem);
            }
        }

        // The zipButton param is parsed as an attribute id with Long.parseLong, so a non-numeric
        // value throws here. The item downloads a ZIP for that attribute of this object.
        String zipButton = (String) obj.getParams().get("zipButton");
        if (zipButton != null && !zipButton.isEmpty()) {
            Long attributeId = Long.parseLong(zipButton);
            miDownloadZip = new MenuItem();
            miDownloadZip.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Edition-24.png"));
            miDownloadZipHandler = event -> FileService.getZip(obj.getId(), attributeId);
            miDownloadZip.setOnAction(new WeakEventHandler<>(miDownloadZipHandler));
            miDownloadZip.setText(MessageUtil.getMessage("objectPaneMessages", "miDownloadZip"));
            btnObjectActions.getItems().add(miDownloadZip);
            actionButtons.add(miDownloadZip);
        }

        String siteLinkButton = (String) obj.getParams().get("siteLinkButton");
        if (siteLinkButton != null && !siteLinkButton.isEmpty()) {
            miShowOnSite = new MenuItem();
            miShowOnSite.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Edition-24.png"));
            miShowOnSiteHandler = event -> showOnSite(siteLinkButton);
            miShowOnSite.setOnAction(new WeakEventHandler<>(miShowOnSiteHandler));
            miShowOnSite.setText(MessageUtil.getMessage("objectPaneMessages", "miShowOnSite"));
            btnObjectActions.getItems().add(miShowOnSite);
            actionButtons.add(miShowOnSite);
        }

        // The menu is disabled when no action, ZIP or site-link item was added.
        btnObjectActions.setDisable(btnObjectActions.getItems().size() == 0);
    }

    /**
     * Сохранение настроек для пустых полей.
     */
    private void saveEmptyAttributes(boolean selected) {
        // Writes the choice to the user properties on a background task, keeping file I/O off the
        // FX thread. The written value is "true" or "false", and buildBlockData and setEdit read
        // it back.
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                SettingsUtil.putUserDataProperty("user_property",
                        "show_empty_attributes", String.valueOf(selected));
                return null;
            }
        };
        Loader.execute(task);
    }

    /**
     * Открыть окно поиска с выбранным видом ОКС.
     */
    private void openObjType() {
        // Opens a new search tab preset to this object type. Any failure, including the server
        // lookup of the type's kind, is logged and shown in an error dialog.
        try {
            DockTab tab = new DockTab(
                    DockManager.getSearchTabTitle(),
                    "SEARCH",
                    KaisaServer.getObjTypeKindByObjType(objType.getId()),
                    objType,
                    true,
                    true,
                    null
            );
            DockManager.addTab(tab.build());
        } catch (Exception e) {
            log.error("Ошибка получения вида о.т.: ", e);
            Dialogs.showError(43, e);
        }
    }

    /**
     * Открыть ссылку на сайт.
     *
     * @param link ссылка
     */
    private void showOnSite(String link) {
        HttpUtil.openLink(link);
    }

    private void refreshEmptyAttributes() {
        // anyMatch stops at the first block that returns true, so refreshEmptyAttribute is not
        // called on the blocks after it. A true result hides the containers of empty blocks again.
        if (blockArrayList.stream().anyMatch(BlockPane::refreshEmptyAttribute))
            showEmptyAttributePanes(false);
    }

    /**
     * Отображать пустые поля в форме.
     */
    private void showEmptyAttributes(boolean value) {
        // Blocks first switch their own empty fields, then their containers are filtered by the
        // blocks' resulting isShow state. The order matters because the filter reads that state.
        blockArrayList.forEach(blockPane -> blockPane.showEmptyAttribute(value));
        showEmptyAttributePanes(value);
    }

    /**
     * Rebuilds the visible containers from the saved titledPanes or tabs lists, keeping their
     * original order. In tab mode, showing everything also selects currentBlockTab again when one
     * was saved.
     */
    private void showEmptyAttributePanes(boolean value) {
        if (miTab != null && !miTab.isSelected()) {
            scrollVBox.getChildren().clear();
            if (value) {
                scrollVBox.getChildren().addAll(titledPanes);
            } else {
                scrollVBox.getChildren().addAll(
                        titledPanes.stream().filter(titledPane -> ((BaseBlockPane) titledPane.getContent()).isShow()).collect(Collectors.toList())
                );
            }
        } else {
            tabPaneBlock.getTabs().clear();
            if (value) {
                tabPaneBlock.getTabs().addAll(tabs);
                if (currentBlockTab != null) {
                    tabPaneBlock.getSelectionModel().select(currentBlockTab);
                }
            } else {
                // Tab content is normally the ScrollPane wrapper, so the filter unwraps it. AF5
                // blocks that have values always stay, and other blocks stay only when isShow is
                // true.
                tabPaneBlock.getTabs().addAll(
                        tabs.stream().filter(tab -> {
                            Node node = tab.getContent();
                            if (node instanceof BlockPane && ((BlockPane) node).isAF5AndHasValues()) {
                                return true;
                            }
                            if (node instanceof ScrollPane) {
                                node = ((ScrollPane) node).getContent();
                                if (node instanceof BlockPane && ((BlockPane) node).isAF5AndHasValues()) {
                                    return true;
                                }
                            }
                            return ((BaseBlockPane) node).isShow();
                        }).collect(Collectors.toList())
                );
            }
        }
    }

    /**
     * Открыть объекта для редактирования.
     */
    private void openForEdit() {
        // Loads a fresh ObjData for the object behind a wait pane, then opens it in a new OBJECT
        // tab and puts that tab's pane into edit mode. The title looks like "Contract. Main (id:
        // 42)", or "Contract (id: 42)" when the name is null.
        Task<ObjData> task = new WaitPaneTask<ObjData>(this) {
            @Override
            protected void succeeded() {
                super.succeeded();
                if (getValue() != null) {
                    String title = objType.toString() + (obj.getName() != null ? ". " + obj.getName() : "") + " (id: " + obj.getId() + ")";
                    DockTab dockTab = new DockTab("OBJECT");
                    dockTab.setObjType(objType);
                    dockTab.setObjData(getValue());
                    dockTab.setOnlyTitle(title);
                    dockTab.setCreateMenuItem(true);
                    DockTab tab = DockManager.addTab(dockTab.build(), ObjectPane.this, false, false);
                    ObjectPane op = (ObjectPane) tab.getContent();
                    op.edit();
                }
            }

            @Override
            protected ObjData call() throws Exception {
                return objectService.getObjectData(obj.getId(), objType.getId(), null);
            }
        };
        // If DockManager.openObjectTab returns true for this id, no loading task runs and no new
        // tab opens.
        boolean notShow = obj != null && obj.getId() != null && DockManager.openObjectTab(obj.getId());
        if (!notShow)
            Loader.execute(task);
    }

    private void navigateObject(String type) {
        ObjPaneData objPaneData = buildObjPaneData(this, false, null);
        ObjControlUtil.navigateObject(objPaneData, type);
    }

    private void addToFavorites(ObjType objType, ObservableList<Obj> objects, Logger log) {
        ObjControlUtil.addToFavorites(objType, objects, log);
    }

    /**
     * Fires only when not already selected; the toggle is also disabled while editing, so repeated
     * calls cannot turn edit mode off.
     */
    public void startEdit() {
        if (!btnEdit.isSelected())
            btnEdit.fire();
    }

    /**
     * Sets editable, clears forEdit and disables the Edit toggle while editing. It remembers the
     * selected block tab, marks the object as being edited (or no longer edited) by this pane in
     * Loader, and switches every block pane. For a new object without an id there is nothing to
     * mark in Loader.
     */
    public void setEdit(boolean enabled) {
        editable = enabled;
        forEdit = false;
        btnEdit.setDisable(editable);

        if (enabled) {
            currentBlockTab = tabPaneBlock.getSelectionModel().getSelectedItem();
        }

        if (getObj().getId() != null) {
            Loader.setBlockEditingObject(getObj().getId(), this, editable);
        }

        blockArrayList.forEach(block -> block.setEditable(editable));

        // Leaving edit mode applies the saved preference to hide empty attributes. Entering edit
        // mode forces empty attributes visible so they can be filled. Both use setSelected, so the
        // saved preference is not overwritten.
        if (!enabled && miEmptyAttribute != null) {
            Properties properties = SettingsUtil.getUserData("user_property");
            if (properties.getProperty("show_empty_attributes", "true").equalsIgnoreCase("false")) {
                miEmptyAttribute.setSelected(false);
            }
        } else if (enabled && miEmptyAttribute != null && !miEmptyAttribute.isSelected()) {
            miEmptyAttribute.setSelected(true);
        }
    }

    /**
     * Sets the toggle without firing its action, so setEdit is not called. If the value changes,
     * the selected listener still runs. addEditButton is called explicitly because the listener
     * does not fire when the value was already equal.
     */
    public void forceEdit(boolean enabled) {
        btnEdit.setSelected(enabled);
        addEditButton(btnEdit.isSelected());
    }

    public ComboBox getViewCombobox() {
        return cbViewSetting;
    }

    /**
     * fire() on a ToggleButton does nothing while the button is disabled. Once in edit mode
     * (toggle disabled by setEdit), calling edit() again has no effect.
     */
    public void edit() {
        btnEdit.fire();
    }

    /**
     * Releases the Loader mark only while this pane is editing a saved object.
     */
    public void unBlockObject() {
        if (editable != null && editable && getObj().getId() != null) {
            Loader.setBlockEditingObject(getObj().getId(), null, false);
        }
    }

    /**
     * Добавить поля для мультиязычности.
     */
    private void addMultiLang() {
        // Fills objMap with every language version it does not hold yet, so turning the mode on
        // again does not fetch anything twice. For a saved object each version comes from the
        // server; a failure shows a warning and skips that language. Finally every block pane adds
        // its multi-language fields.
        if (obj != null && obj.getId() != null) {
            KaisaServer.getLanguages().values()
                    .stream()
                    .filter(language -> objMap.get(language.getId()) == null)
                    .forEach(language -> {
                        try {
                            Obj languageObj = KaisaServer.getObjectByLanguage(obj.getId(), language,
                                    objType.getOtViewObjectDefault());
                            if (languageObj != null) {
                                objMap.put(language.getId(), languageObj);
                            }
                        } catch (Exception e) {
                            Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), e.getMessage());
                        }
                    });
        } else {
            KaisaServer.getLanguages().values()
                    .stream()
                    .filter(language -> objMap.get(language.getId()) == null)
                    .forEach(language -> {
                        // For a new object, each language gets a new object from the server, built
                        // with the parent's id when there is one. If that fails, it falls back to
                        // an empty Obj. The type's default values for that language are then
                        // applied.
                        Obj languageObj = null;
                        try {
                            languageObj = KaisaServer.getNewObjectByLanguage(
                                    objType.getId(),
                                    language,
                                    parentObject != null && parentObject.getId() != null ? parentObject.getId().toString() : null,
                                    objType.getOtViewObjectDefault());
                        } catch (Exception e) {
                            log.error("Ошибка получения значений по умолчанию", e);
                            Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("errorMessages", "kaisaServerGetNewObjectError"));
                        }
                        if (languageObj == null) {
                            languageObj = new Obj(null, null, language.getId(), objType.getId(), true);
                        }

                        HashMap<Long, String> valueHashMap = KaisaServer.getDefaultValues(objType.getId(), language.getId());
                        for (Long attributeid : valueHashMap.keySet()) {
                            Attribute attr = objType.getObjectAttributeById(attributeid);
                            String value = valueHashMap.get(attributeid);
                            // Defaults are converted by attribute type. Type 3 is parsed as a
                            // LocalDate with Loader.dateTimeFormatter. Types 8, 6, 9 and 3133 hold
                            // "id:name", for example "17:Alpha" becomes Dictionary(17, "Alpha").
                            // Any other type stays a string. Null or empty defaults are skipped.
                            if (attr.getAttributeType() == 3) {
                                if (value != null && !value.isEmpty()) {
                                    languageObj.setEditedValue(attributeid, LocalDate.parse(value, Loader.dateTimeFormatter));
                                }
                            } else if (attr.getAttributeType() == 8 ||
                                    attr.getAttributeType() == 6 ||
                                    attr.getAttributeType() == 9 || attr.getAttributeType() == 3133) {
                                if (value != null && !value.isEmpty()) {
                                    String[] values = value.split(":");
                                    languageObj.setEditedValue(attributeid, new Dictionary(Long.parseLong(values[0]), values[1]));
                                }
                            } else {
                                if (value != null && !value.isEmpty()) {
                                    languageObj.setEditedValue(attributeid, value);
                                }
                            }
                        }

                        objMap.put(language.getId(), languageObj);
                    });
        }
        blockArrayList.forEach(BlockPane::addMultiLang);
    }

    /**
     * Удалить поля для мультиязычности.
     */
    private void deleteMultiLang() {
        // Only removes the fields from the blocks; the language versions stay in objMap and are
        // reused the next time the mode is turned on.
        blockArrayList.forEach(BlockPane::deleteMultiLang);
    }

    /**
     * Сохранение значений по умолчанию.
     */
    private void saveDefaultValues() {
        ObjPaneData objPaneData = buildObjPaneData(this, false, null);
        ObjControlUtil.saveDefaultValues(objPaneData);
    }

    /**
     * An unsaved object (id null or -1) returns its in-memory records for the group. A saved
     * object fetches all records from the server as one page of size Integer.MAX_VALUE, in the
     * object's language. A server error is printed and gives an empty list, as does an unknown
     * group.
     */
    private List<GroupRecord> getGroupRecords(Obj obj, Long groupID) {
        if (obj.getId() == null || obj.getId().equals(-1L)) {
            HashMap<Long, GroupRecord> groupRecordsMap = obj.getGroupRecords(groupID);
            if (groupRecordsMap != null) {
                return new ArrayList<>(groupRecordsMap.values());
            }
        } else {
            Block block = objType.getObjectBlockByGroupId(groupID);
            try {
                return KaisaServer.getGroupRecordList(obj.getId(),
                        objType.getId(),
                        block.getId(),
                        groupID,
                        1,
                        Integer.MAX_VALUE,
                        KaisaServer.getLanguages().get(obj.getLanguageId()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new ArrayList<>();
    }

    /**
     * Puts one attribute's value into the map, for editable attributes outside groups (unless
     * group is true) and not of types 4, 1, 5 or 10. In edit mode a missing edited value becomes
     * "". Dictionary types are stored as "id:name", for example 17 and "Alpha" give "17:Alpha",
     * and are skipped when the dictionary or its id is null. Everything else is stored as its
     * string value.
     */
    private void putValueToMap(Obj obj, long id, HashMap<Long, String> map, boolean edit, boolean group) {
        Attribute attr = objType.getObjectAttributeById(id);
        // Фильтры по правам: attr.isEditable()
        if (attr.isEditable() && (attr.getGroup() == null || group) &&
                attr.getAttributeType() != 4 && attr.getAttributeType() != 1 &&
                attr.getAttributeType() != 5 && attr.getAttributeType() != 10) {
            if (edit && obj.getEditedValues().get(id) == null) {
                map.put(id, "");
            } else if (attr.getAttributeType() == 8 ||
                    attr.getAttributeType() == 6 ||
                    attr.getAttributeType() == 9 || attr.getAttributeType() == 3133) {
                Dictionary hmValues = edit ? (Dictionary) obj.getEditedValue(id) : (Dictionary) obj.getValue(id);
                if (hmValues != null) {
                    Long value = hmValues.getId();
                    if (value != null) {
                        String valueStr = hmValues.getName();
                        map.put(id, value + ":" + valueStr);
                    }
                }
            } else {
                map.put(id, obj.getStringValue(id));
            }
        }
    }

    /**
     * The counterpart of putValueToMap for attribute types 4 and 1 only, the types that
     * multi-language versions carry. It uses the same "" rule for a missing edited value.
     */
    private void putMultiLangValueToMap(Obj obj, long id, HashMap<Long, String> map, boolean edit, boolean group) {
        Attribute attr = objType.getObjectAttributeById(id);
        // Фильтры по правам: attr.isEditable()
        if (attr.isEditable() && (attr.getGroup() == null || group) &&
                (attr.getAttributeType() == 4 || attr.getAttributeType() == 1)) {
            if (edit && obj.getEditedValues().get(id) == null) {
                map.put(id, "");
            } else {
                map.put(id, obj.getStringValue(id));
            }
        }
    }

    /**
     * Appends to the document's first child node. Each plain entry becomes an attribute element
     * with id and value, for example 5 → "x" gives id="5" value="x". Each group becomes a group
     * element with one serial element per serial, holding grattribute elements. A group with a
     * null serial map is still appended, empty.
     */
    private void createDefaultData(Document doc, HashMap<Long, String> map, HashMap<Long, HashMap<Long, HashMap<Long, String>>> groupMap) {
        Element root = (Element) doc.getChildNodes().item(0);
        map.keySet().forEach(id -> {
            Element attribute = doc.createElement("attribute");
            attribute.setAttribute("id", id.toString());
            attribute.setAttribute("value", map.get(id));
            root.appendChild(attribute);
        });

        groupMap.keySet().forEach(groupId -> {
            Element group = doc.createElement("group");
            group.setAttribute("id", groupId.toString());

            HashMap<Long, HashMap<Long, String>> serialMap = groupMap.get(groupId);
            if (serialMap != null) {
                serialMap.keySet().forEach(serial -> {
                    Element serialElem = doc.createElement("serial");
                    serialElem.setAttribute("id", serial.toString());
                    HashMap<Long, String> valueMap = serialMap.get(serial);
                    if (valueMap != null) {
                        valueMap.keySet().forEach(id -> {
                            Element attribute = doc.createElement("grattribute");
                            attribute.setAttribute("id", id.toString());
                            attribute.setAttribute("value", valueMap.get(id));
                            serialElem.appendChild(attribute);
                        });
                    }
                    group.appendChild(serialElem);
                });
            }
            root.appendChild(group);
        });
    }

    private void copy() {
        ObjControlUtil.copy(objType, objMap, objectsListPane, log);
    }

    private void saveInDraft() {
        ObjControlUtil.saveInDraft(objType, objMap, log);
    }

    private void saveDraft(File file) {
        ObjControlUtil.saveDraft(file, objType, objMap, log);
    }

    /**
     * Runs on the scheduler thread. The file goes into a relative "draft" folder and is named by
     * the object id, for example "42.dat". A new object uses a fixed prefix, the type name with
     * spaces and backslashes turned into "_", then "_" and draftCount: a type "Sale order" with
     * count 3 ends in "Sale_order_3.dat".
     */
    private void saveTmpDraft() {
        File folder = new File("draft");
        File draft = new File(folder, ((obj.getId() != null) ? obj.getId() : "Новый_объект_" + objType.toString().replaceAll(" ", "_").replaceAll("\\\\", "_")+"_"+draftCount) + ".dat");
        try {
            if (!folder.exists()) {
                Files.createDirectory(folder.toPath());
            }

            saveDraft(draft);
            // The display name registered with Loader is the object's name, otherwise the value of
            // the type's main list attribute, otherwise the id or the same generated name as the
            // file.
            String name = obj.getName();
            if (name == null || name.isEmpty()) {
                Attribute attribute = objType.getMainListAttribute();
                if (attribute != null) {
                    name = obj.getStringValue(attribute.getId());
                }
            }
            if (name == null || name.isEmpty()) {
                name = obj.getId() != null ? obj.getId().toString()
                        : "Новый_объект_" + objType.toString().replaceAll(" ", "_").replaceAll("\\\\", "_")+"_"+draftCount;
            }
            Loader.saveDraftData(draft.getName(), name);
        } catch (IOException e) {
            log.error("Не удалось создать черновик: " + draft.getAbsolutePath());
            // The error dialog is posted to the FX thread because this method runs on the
            // scheduler thread.
            Platform.runLater(() -> Dialogs.showError(8, e));
        }
    }

    /**
     * Tries the generated new-object name first. Only if that file is missing does it try the
     * id-based name. Each deleted file is also removed from Loader's draft registry.
     */
    public void deleteTmpDraft() {
        File folder = new File("draft");
        File draft = new File(folder, "Новый_объект_" + objType.toString().replaceAll(" ", "_").replaceAll("\\\\", "_")+"_"+draftCount + ".dat");
        if (draft.exists()) {
            draft.delete();
            Loader.deleteDraftData(draft.getName());
        } else {
            draft = new File(folder, obj.getId() + ".dat");
            if (draft.exists()) {
                draft.delete();
                Loader.deleteDraftData(draft.getName());
            }
        }
    }

    /**
     * Отменить редактирование объекта.
     */
    public void cancelEdit(boolean showDialog) {
        // An unsaved new object simply closes its tab. Otherwise, when showDialog is true, the
        // user must confirm (the dialog must return 1). The steps then undo edits in every
        // language version, refresh the blocks, clear the change flag and leave edit mode.
        // Deselecting the toggle runs the listener, which stops auto-drafts, deletes the temporary
        // draft and rebuilds the toolbar.
        currentBlockTab = null;
        boolean res = true;
        if (notCreatedNewObj())
            closeCurrentTab();
        else {
            if (showDialog) {
                res = Dialogs.showConfirmation(MessageUtil.getMessage("objectPaneMessages", "cancelTitle"),
                        MessageUtil.getMessage("objectPaneMessages", "cancelText")) == 1;
            }
            if (res) {
                removeOnSave();
                blockArrayList.forEach(BlockPane::groupRefresh);
                objMap.values().forEach(Obj::cancelEdit);
                refreshGUI();
                setChangeProperty(false);
                setEdit(false);
                btnEdit.setSelected(false);
                // && binds tighter than ||, so a default-values dialog always closes, and a plain
                // dialog closes only for an object without an id.
                if (defaultValuesDialog || isDialog && obj != null && obj.getId() == null) {
                    close();
                }
                dockTab.setTitle(org.apache.commons.lang3.StringUtils.removeStart(dockTab.getTitle(), "*"));
            }
        }
        // Focus goes back to the pane, whose key-released handler provides the keyboard shortcuts.
        requestFocus();
    }

    public void saveObject(boolean isSaveAndSelect) {
        currentBlockTab = null;
        saveObject(isSaveAndSelect, null);
    }

    /**
     * Сохранение объекта.
     *
     * @param isSaveAndSelect запись и выбор объекта = true
     */
    private void saveObject(boolean isSaveAndSelect, ActionMeta actionMeta) {
        boolean utilWasCalled = false;

        // All saving logic lives in ObjControlUtil. The snapshot gives it the pane's state plus
        // callbacks for refreshing, re-enabling editing and running actionMeta after the save.
        ObjPaneData objPaneData = buildObjPaneData(this, isSaveAndSelect, actionMeta);
        ObjControlUtil.saveObject(objPaneData);
        utilWasCalled = true;
    }

    /**
     * Группы записей, которые были созданы или изменены.
     *
     * @return коллекция записей
     */
    private List<GroupRecord> getChangeGroupRecords() {
        // Includes only records that report a change, both new and edited ones, from every group
        // of obj.
        return obj.getAllGroupRecords().stream().filter(Obj::isChanged).collect(Collectors.toList());
    }

    /**
     * Обновление данных объекта и представления.
     */
    public void refresh() {
        refresh(false, false, null);
    }

    /**
     * Обновление данных объекта и представления.
     *
     * @param isNew           признак нового объекта
     * @param isSaveAndSelect запись и выбор объекта
     */
    public void refresh(boolean isNew, boolean isSaveAndSelect, ActionMeta actionMeta) {
        // isNew is passed on only through the snapshot's flag; ObjControlUtil decides what to
        // reload and calls back through the command interface.
        ObjPaneData objPaneData = buildObjPaneData(this, isSaveAndSelect, actionMeta);
        objPaneData.setIsNew(isNew);
        ObjControlUtil.refresh(objPaneData);
    }

    /**
     * Вызов и выполнение действия для объекта
     *
     * @param action многоуровнвое действие
     */
    private void processAction(ActionMeta action) {
        // Reached from ObjControlUtil through the command interface; it runs the action against
        // this object's id and type, with this pane as context.
        CommandService.processAction(action, obj.getId(), obj.getObjTypeId(), this);
    }

    /**
     * Удаление объекта.
     */
    private void deleteObject() {
        ObjPaneData objPaneData = buildObjPaneData(this, false, null);
        ObjControlUtil.deleteObject(objPaneData);
    }

    /**
     * Удание объектов в блоках связей объекта.
     *
     * @param objIds коллекция удаляемых объектов
     */
    public void deleteRelationObjects(ArrayList<Long> objIds) {
        // Every relation block receives the full id list; each one decides which of those objects
        // it shows.
        for (RelationBlockPane relationBlockPane : relationBlockArrayList) {
            relationBlockPane.deleteObjects(objIds);
        }
    }

    /**
     * Проверка обязательных полей.
     *
     * @return сообщение о незаполненных обязательных полях
     */
    private String checkRequired() {
        // In single-language mode only the current object is checked. In multi-language mode every
        // language version in objMap must also have its required attributes and groups filled.
        Map<Long, Obj> objs = objMap;
        if (!multiLangInput) {
            objs = new HashMap<>();
            objs.put(obj.getLanguageId(), obj);
        }
        return ObjUtil.checkRequired(objType, objs,
                MessageUtil.getMessage("objectPaneMessages", "requiredAttribute"),
                MessageUtil.getMessage("objectPaneMessages", "requiredGroup"));
    }

    /**
     * Обновление внутренних объектов в блоках объекта.
     *
     * @param objs коллекция изменённых объектов
     */
    public void updateObjects(ArrayList<Obj> objs) {
        // Only applies when a changed object with the same id as this pane's saved object arrives;
        // group records are ignored. Every matching language version takes the new params,
        // editable flag, values and group records. Then its edits are dropped and the change flag
        // is cleared. Blocks and relation blocks are refreshed afterwards.
        if (obj != null) {
            if (obj.getId() != null) {
                objs.forEach(changeObj -> {
                    if (!(changeObj instanceof GroupRecord) && obj.getId().equals(changeObj.getId())) {
                        objMap.values().stream().filter(obj -> changeObj.getId().equals(obj.getId())).forEach(obj -> {
                            obj.setParams(changeObj.getParams());
                            if (!changeObj.isEditable()) {
                                obj.setEditable(changeObj.isEditable());
                                if (btnEdit != null)
                                    btnEdit.setDisable(true);
                            }

                            HashSet<Long> usedGroup = new HashSet<>();
                            // Values of types 4 and 1 are copied only into the version of the same
                            // language, while other types go into every version. For example, a
                            // type 8 value reaches both the language 1 and the language 2 version,
                            // but a type 4 value from language 1 reaches only version 1. The
                            // lambda parameter obj here hides the field.
                            changeObj.getAttributeValues().forEach((attributeId, value) -> {
                                Attribute attribute = objType.getObjectAttributeById(attributeId);
                                if (attribute != null && attribute.getGroup() == null &&
                                        (attribute.getAttributeType() != 4 && attribute.getAttributeType() != 1 ||
                                                changeObj.getLanguageId().equals(obj.getLanguageId()))) {
                                    obj.setValue(attributeId, value);
                                }
                            });
                            // Each group is processed once, tracked in usedGroup, even when
                            // several attributes belong to it. Record values are copied with their
                            // serial numbers, and the cached first page of records is replaced by
                            // the changed object's records.
                            objType.getObjectBlocks().forEach(block -> block.getAttributes().forEach(attribute -> {
                                if (attribute.getGroup() != null && !usedGroup.contains(attribute.getGroup().getId())) {
                                    HashMap<Long, GroupRecord> changeGroupRecords = changeObj.getGroupRecords(attribute.getGroup().getId());
                                    if (changeGroupRecords != null && !changeGroupRecords.isEmpty()) {
                                        for (GroupRecord groupRecord : changeGroupRecords.values()) {
                                            groupRecord.getAttributeValues().forEach((groupAttributeId, value) -> {
                                                Attribute groupAttribute = objType.getListAttributeById(groupAttributeId);
                                                if (groupAttribute != null &&
                                                        (groupAttribute.getAttributeType() != 4 && groupAttribute.getAttributeType() != 1 ||
                                                                changeObj.getLanguageId().equals(obj.getLanguageId()))) {
                                                    obj.setValue(groupAttributeId, attribute.getGroup().getId(), groupRecord.getSerialNum(), value);
                                                }
                                            });
                                        }
                                    }
                                    usedGroup.add(attribute.getGroup().getId());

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
                            }));

                            obj.cancelEdit();

                            setChangeProperty(false);
                        });

                        // The if covers only refreshGUI. The braces after it form a plain block,
                        // so the relation blocks are updated whether or not blockArrayList is
                        // null.
                        if (blockArrayList != null)
                            refreshGUI();
                        {
                            if (relationBlockArrayList != null) {
                                relationBlockArrayList.forEach(blockPane -> blockPane.updateObjects(objs));
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Показать окно настройки видов.
     */
    private void showViewSettings() {
        // Remembers the current selection so that it can be restored: its id when it has one, 0
        // for an id-less setting with the fixed basic name, and -1 otherwise.
        Long oldId;
        if (cbViewSetting.getSelectionModel() != null
                && cbViewSetting.getSelectionModel().getSelectedItem() != null
                && cbViewSetting.getSelectionModel().getSelectedItem().getId() != null) {
            oldId = cbViewSetting.getSelectionModel().getSelectedItem().getId();
        } else if (cbViewSetting.getSelectionModel().getSelectedItem().getId() == null && cbViewSetting.getSelectionModel().getSelectedItem().getName().equals("Базовый")) {
            oldId = 0L;
        } else {
            oldId = -1L;
        }
        // Loads the type's view settings behind a wait pane; a server error gives an empty map and
        // an error dialog. The settings window is then sized to 95% of the primary screen's visual
        // bounds, for example 1824 × 988 for a 1920 × 1040 area.
        Task<Map<Long, ViewSetting>> task = new WaitPaneTask<Map<Long, ViewSetting>>(this) {
            @Override
            protected void succeeded() {
                super.succeeded();
                try {
                    int width = (int) (Screen.getPrimary().getVisualBounds().getWidth() * 0.95);
                    int height = (int) (Screen.getPrimary().getVisualBounds().getHeight() * 0.95);
                    WindowData windowData = new WindowBuilder("/fxml/objectsetting/objectSettings.fxml",
                            MessageUtil.getMessage("objectSettingsStageMessages", "stageTitle")).
                            build();

                    ObjectSettingsController objectSettingsController = windowData.getController();
                    objectSettingsController.init(windowData.getStage(), objType, width, height, getValue(),
                            cbViewSetting.getSelectionModel().getSelectedItem());

                    windowData.showAndWait();
                    // Only when the settings window reports a result are the settings fetched
                    // again. The combo box is then refilled, which rebuilds the blocks, and the
                    // remembered item is selected again.
                    if (objectSettingsController.isResult()) {
                        Task<Void> task = new Task<Void>() {
                            @Override
                            protected void succeeded() {
                                super.succeeded();
                                fillViewSettingCombobox();
                                selectOldItemInViewSettingCombobox(oldId);
                            }

                            @Override
                            protected Void call() throws Exception {
                                viewSettingMap = KaisaServer.getViewSettings(objType.getId(), false);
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
                Map<Long, ViewSetting> map = new HashMap<>();
                try {
                    map = KaisaServer.getViewSettings(objType.getId(), false);
                } catch (Exception e) {
                    Platform.runLater(()->Dialogs.showError(46, e));
                }
                return map;
            }
        };
        Loader.execute(task);
    }

    /**
     * Выбрать переданную настройку представления в выпадающем списке настроек представления
     *
     * @param viewSettingSelected настройка, которую нужно выбрать в выпадающем списке настроек представления
     */
    public void selectItemInViewSettingCombobox(ViewSetting viewSettingSelected) {
        // A positive id selects the matching item, and nothing changes if no item matches. A null
        // setting, a null id or an id ≤ 0 selects the first item.
        Long selectedId = null;
        if (viewSettingSelected != null) {
            selectedId = viewSettingSelected.getId();
        }
        if (selectedId != null && selectedId > 0L) {
            Long finalSelectedId = selectedId;
            Optional<ViewSetting> oldSetting = cbViewSetting.getItems()
                    .stream()
                    .filter(setting -> finalSelectedId.equals(setting.getId()))
                    .findFirst();
            oldSetting.ifPresent(viewSetting -> cbViewSetting.getSelectionModel().select(viewSetting));
        } else {
            cbViewSetting.getSelectionModel().selectFirst();
        }
    }

    /**
     * Вернуть на место выбранную настройку комбобокса
     *
     * @param oldId id настройки, которую нужно выбрать в комбобоксе
     */
    private void selectOldItemInViewSettingCombobox(Long oldId) {
        // An id ≥ 0 selects the matching item; if none matches, for example 0 with the default
        // setting having a null id, the selection stays as fillViewSettingCombobox left it. A
        // negative or null id selects the first item.
        if (oldId != null && oldId >= 0L) {
            Optional<ViewSetting> oldSetting = cbViewSetting.getItems()
                    .stream()
                    .filter(setting -> oldId.equals(setting.getId()))
                    .findFirst();
            oldSetting.ifPresent(viewSetting -> cbViewSetting.getSelectionModel().select(viewSetting));
        } else {
            cbViewSetting.getSelectionModel().selectFirst();
        }
    }


    /**
     * Показать "Слияние объектов".
     */
    private void showMergeObjectsStage() {
        // Merging uses the same util window as replacing links, with the extra flag set to true.
        ObjControlUtil.showReplaceLinksStage(obj, objType, log, true);
    }

    /**
     * Показать "Замена ссылок на объект".
     */
    private void showReplaceLinksStage() {
        ObjControlUtil.showReplaceLinksStage(obj, objType, log);
    }

    private void importFile() {
        try {
            // The import window has no owner and no modality, so other windows stay usable.
            // showAndWait still returns only after the window closes.
            WindowData window = new WindowBuilder("/fxml/importFile.fxml",
                    MessageUtil.getMessage("importFileMessages", "title") + " " + objType.toString()).
                    build();
            ImportFileController importFileController = window.getController();
            importFileController.init(window.getStage(), objType, this, null);
            window.getStage().initOwner(null);
            window.getStage().initModality(Modality.NONE);
            window.showAndWait();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    private void exportFile() {
        try {
            // Unlike import, the export window receives the parent object. It is non-modal with a
            // minimum width of 560.
            WindowData window = new WindowBuilder("/fxml/exportFile.fxml",
                    MessageUtil.getMessage("exportFileMessages", "title") + " " + objType.toString()).
                    build();
            ExportFileController exportFileController = window.getController();
            exportFileController.init(window.getStage(), parentObject, objType, this, null, null);
            window.getStage().initModality(Modality.NONE);
            window.getStage().setMinWidth(560);
            window.showAndWait();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Обновить страницу нужной группы любого блока.
     *
     * @param groupID ID группы
     */
    public void refreshGroupPane(Long groupID) {
        blockArrayList.forEach(blockPane -> blockPane.refreshGroupPane(groupID));
    }

    /**
     * Disable/enable "Редактирование"
     */
    public void setDisableEditing(Boolean value) {
        btnEdit.setDisable(value);
    }

    /**
     * Создать меню печатных отчётов.
     */
    private void createReportsMenu() {
        // Rebuilds the print menu from scratch. Three built-in entries come first, differing only
        // in their label and the fifth ReportInfo argument (-1, 0, -2). Then come the reports
        // taken from objData. Each label is chosen per language: the first text when the
        // language's English name is "Russian", otherwise the second.
        btnPrint.getItems().clear();
        reportHandlers.clear();
        HashMap<Long, String> langValues = new HashMap<>();
        for (Map.Entry<Long, Language> entry : KaisaServer.getLanguages().entrySet()) {
            langValues.put(entry.getKey(), entry.getValue().getEnglishName().equalsIgnoreCase("Russian") ?
                    "Открыть сохраненный отчет" : "Open saved report");
        }
        ReportInfo riObjectList = new ReportInfo(0L, objType.getId(), null, 1, -1, langValues);
        btnPrint.getItems().add(Loader.createReportMenuItem(riObjectList, null, this));

        langValues = new HashMap<>();
        for (Map.Entry<Long, Language> entry : KaisaServer.getLanguages().entrySet()) {
            langValues.put(entry.getKey(), entry.getValue().getEnglishName().equalsIgnoreCase("Russian") ?
                    "Конструктор отчетов" : "Report builder");
        }
        riObjectList = new ReportInfo(0L, objType.getId(), null, 1, 0, langValues);
        btnPrint.getItems().add(Loader.createReportMenuItem(riObjectList, null, this));

        langValues = new HashMap<>();
        for (Map.Entry<Long, Language> entry : KaisaServer.getLanguages().entrySet()) {
            langValues.put(entry.getKey(), entry.getValue().getEnglishName().equalsIgnoreCase("Russian") ?
                    "Карточка объекта" : "Object card");
        }
        riObjectList = new ReportInfo(0L, objType.getId(), null, 1, -2, langValues);
        btnPrint.getItems().add(Loader.createReportMenuItem(riObjectList, null, this));

        reports.forEach(reportInfo -> btnPrint.getItems().add(Loader.createReportMenuItem(reportInfo, null, this)));
    }

    /**
     * Напечатать шрихкод
     */
    private void printBarcode() {
        barcodeService.printBarcode(obj, objType);

    }

    @Override
    public ObjType getObjType() {
        return objType;
    }

    @Override
    public Obj getObj() {
        return obj;
    }

    @Override
    public void refreshGUI() {
        blockArrayList.forEach(BlockPane::refresh);
    }

    @Override
    public void refreshEDITGUI() {
        blockArrayList.forEach(BlockPane::refreshEdit);
    }

    /**
     * Tooltips carry the same shortcuts that the key handler implements. The page-blocks texts are
     * loaded here, so selectImageBlocks depends on setText having run. Every block pane is
     * relabelled as well.
     */
    public void setText() {
        ResourceBundle objectPaneMessages = MessageUtil.getResourceBundle("objectPaneMessages");

        btnSave.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnSave") + " (Ctrl+S)"));
        if (btnSaveAndSelect != null) {
            btnSaveAndSelect.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnSaveAndSelect")));
        }
        if(btnSaveAndExit != null) {
            btnSaveAndExit.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnSaveAndExit") + " (Ctrl+Alt+S)"));
        }
        btnSaveDraft.setText(objectPaneMessages.getString("btnSaveDraft"));
        btnCancel.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnCancel") + " (Ctrl+Q)"));
        btnCopy.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnCopy")));
        if (btnSettings != null) {
            btnSettings.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnEditView")));
        }
        btnEdit.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnEdit") + " (Ctrl+E)"));
        if (btnOpen != null) {
            btnOpen.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnOpen")));
        }
        btnMultilang.setText(objectPaneMessages.getString("btnMultilang"));
        btnRefresh.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnRefresh")));
        btnDefaultValues.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnSaveDefault")));
        miSaveDefaultValues.setText(objectPaneMessages.getString("miSaveDefault"));
        miClearDefaultValues.setText(objectPaneMessages.getString("miClearDefault"));
        miShowDefaultValues.setText(objectPaneMessages.getString("miShowDefault"));
        if (btnActions != null) {
            btnActions.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnActions")));
        }
        if (btnObjectActions != null) {
            btnObjectActions.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnObjectActions") + " \"" + obj.getName() + "\""));
        }
        if (miMergeObjects != null) {
            miMergeObjects.setText(objectPaneMessages.getString("miMergeObjects"));
        }
        if (miReplaceLinks != null) {
            miReplaceLinks.setText(objectPaneMessages.getString("miReplaceLinks"));
        }
        if (miImportFile != null) {
            miImportFile.setText(objectPaneMessages.getString("miImportFile"));
        }

        if (miExportFile != null) {
            miExportFile.setText(objectPaneMessages.getString("miExportFile"));
        }

        if (miPrintBarcode != null) {
            miPrintBarcode.setText(objectPaneMessages.getString("miPrintBarcode"));
        }

        if (btnPrint != null) {
            btnPrint.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnPrint")));
        }
        if (mChangeView != null) {
            mChangeView.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnChangeView")));
        }
        if (miTab != null) {
            miTab.setText(objectPaneMessages.getString("miTab"));
        }
        if (miPaneClose != null) {
            miPaneClose.setText(objectPaneMessages.getString("miPaneClose"));
        }
        if (miPaneOpen != null) {
            miPaneOpen.setText(objectPaneMessages.getString("miPaneOpen"));
        }
        if (miEmptyAttribute != null) {
            miEmptyAttribute.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("miEmptyAttribute")));
        }
        if (cbViewSetting != null) {
            cbViewSetting.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("cbViewSetting")));
        }
        if (btnPrevObject != null) {
            btnPrevObject.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnPrevObject")));
        }
        if (btnNextObject != null) {
            btnNextObject.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnNextObject")));
        }

        if (miSelectPageBlocks != null) {
            ResourceBundle objectListPaneMessages = MessageUtil.getResourceBundle("objectListPaneMessages");
            miSelectPageBlocks.setText(objectListPaneMessages.getString("miSelectPageBlocks"));
            selectBlocksFileChooserTitle = objectListPaneMessages.getString("selectBlocksFileChooserTitle");
            selectBlocksWindowTitle = objectListPaneMessages.getString("selectBlocksWindowTitle");
        }

        if (btnExportObj != null) {
            btnExportObj.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("exportObjectsToJson")));
        }

        blockArrayList.forEach(BlockPane::setText);
    }

    @Override
    public ViewSetting getViewSetting() {
        return (ViewSetting) cbViewSetting.getValue();
    }

    /**
     * Fires a close request instead of calling stage.close(), so close-request handlers registered
     * on the window run and can consume the event. It assumes the pane's window is a Stage.
     */
    private void close() {
        Stage stage = (Stage) getScene().getWindow();
        stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    @Override
    public DockTab getDockTab() {
        return dockTab;
    }

    public void setDockTab(DockTab dockTab) {
        this.dockTab = dockTab;
    }

    /**
     * Задать результат поиска.
     *
     * @param searchResultsPane результат поиска
     */
    public void setSearchResultsPane(SearchResultsPane searchResultsPane) {
        this.searchResultsPane = searchResultsPane;
    }

    public boolean isDefaultValuesDialog() {
        return defaultValuesDialog;
    }

    public void setDefaultValuesDialog(boolean defaultValuesDialog) {
        this.defaultValuesDialog = defaultValuesDialog;
    }

    public void setShowTitleObjType(boolean showTitleObjType) {
        this.showTitleObjType = showTitleObjType;
    }

    @Override
    public List<RelationHeader> getRelationHeaders() {
        // Loaded lazily and cached. An unsaved object keeps an empty list. A saved one fetches the
        // headers filtered by the selected view's relation list, and a failure leaves the empty
        // list and shows an error dialog. The command interface can replace the cached list.
        if (relationHeaders == null) {
            try {
                relationHeaders = new ArrayList<>();
                if (obj.getId() != null) {
                    relationHeaders = KaisaServer.getRelationHeaderList(obj.getId(), null, viewService.getRelationHeaderList(cbViewSetting.getValue()));
                }
            } catch (Exception e) {
                log.error("Error", e);
                Dialogs.showError(45, e);
            }
        }
        return relationHeaders;
    }

    /**
     * Обновить значение количества объектов для связи в роли
     *
     * @param blockPane блок тип связь, для которого обновляем количество объетов
     * @return новое значение количества объектов для роли
     */
    public Long refreshRelationHeader(RelationBlockPane blockPane) {
        // Builds one search parameter on the relation header's search attribute, with code 3133
        // and the block object's id as text, runs a SIMPLE search for the block's type and returns
        // the quantity of the first result.
        RelationHeader relationHeader = blockPane.getRelationHeader();

        SearchParamCollection sp = new SearchParamCollection();
        SearchParam searchParam = new SearchParam(relationHeader.getSearchAttributeId(), 3133L, blockPane.getObj().getId().toString());
        sp.addSearchParam(searchParam);

        ArrayList<SearchResult> res = new ArrayList<>();
        try {
            res = KaisaServer.getSearchResults(blockPane.getObjType(), sp, "SIMPLE", null);
        } catch (Exception e) {
            Dialogs.showError(39, e);
        }

        return res.get(0).getQty();
    }

    public List<EventHandler> getReportHandlers() {
        return reportHandlers;
    }

    public void setObjData(ObjData objData) {
        this.objData = objData;
    }

    @Override
    public ViewService getViewService() {
        return viewService;
    }

    public boolean isTreeNode() {
        return treeNode;
    }

    public void setTreeNode(boolean treeNode) {
        this.treeNode = treeNode;
    }

    public List<RelationBlockPane> getRelationBlockArrayList() {
        return relationBlockArrayList;
    }

    @Override
    public void dispose() {
        // Releases everything the pane holds. Listener and handler lists are cleared, button
        // handlers and menu items removed, and tab and titled-pane contents detached. Block panes
        // are disposed, the scheduler is stopped, children are removed and ClearUtil clears the
        // remaining fields. The pane must not be used afterwards.
        titlePaneChangeListener.clear();
        titlePaneRelationChangeListener.clear();
        blockTabChangeListener.clear();
        blockTabRelationChangeListener.clear();
        blockPaneTitleChangeListener.clear();

        handlers.clear();
        reportHandlers.clear();
        if (miEmptyAttribute != null) {
            miEmptyAttribute.setOnAction(null);
            miEmptyAttribute.selectedProperty().removeListener(miEmptyAttributeListener);
            miEmptyAttributeListener = null;
            miEmptyAttributeHandler = null;
            miEmptyAttribute = null;
        }
        for (ButtonBase button : buttons) {
            button.setOnAction(null);
            // Menu items inside menu buttons, such as btnMultilang and btnSaveDraft in the actions
            // menu, lose their handlers here too.
            if (button instanceof MenuButton) {
                ((MenuButton) button).getItems().forEach(b -> b.setOnAction(null));
                ((MenuButton) button).getItems().clear();
            }
        }
        buttons.clear();
        miPaneOpen = null;

        dictionaryAttributePane = null;

        if (tabs != null) {
            tabs.forEach(tab -> {
                Node node = tab.getContent();
                if (node instanceof ScrollPane) {
                    ((ScrollPane) node).setContent(null);
                }
                tab.setContent(null);
            });
            tabs.clear();
        }

        if (relationHeaders != null) {
            relationHeaders.clear();
        }

        if (titledPanes != null) {
            titledPanes.forEach(pane -> {
                pane.setContent(null);
            });
            titledPanes.clear();
        }

        if (blockArrayList != null) {
            blockArrayList.forEach(BlockPane::dispose);
        }
        blockArrayList = null;
        if (relationBlockArrayList != null) {
            relationBlockArrayList.forEach(RelationBlockPane::dispose);
        }
        relationBlockArrayList = null;
        tabPaneBlock = null;
        scrollPaneBlock = null;
        bpMain = null;
        objectsListPane = null;
        hbSmallButton = null;
        searchResultsPane = null;
        if (btnRefresh != null) {
            btnRefresh.setOnAction(null);
        }
        btnRefresh = null;
        if (scheduler != null) {
            scheduler.shutdown();
        }
        getChildren().clear();
        ClearUtil.clearFields(this);
    }

    /**
     * Exposes the Edit toggle's selected state, the same property the edit-mode listener observes.
     */
    public BooleanProperty editProperty() {
        return btnEdit.selectedProperty();
    }

    public GroupRecordsListPane findGroupPane(Long groupId) {
        GroupPane groupPane;
        // Returns the list pane of the first block that holds the group, or null when no block has
        // it.
        for (BlockPane blockPane : blockArrayList) {
            groupPane = blockPane.getGroupPane(groupId);
            if (groupPane != null) {
                return groupPane.getObjectsListPane();
            }
        }
        return null;
    }

    public void setDictionaryAttributePane(IDictionaryPane dictionaryAttributePane) {
        this.dictionaryAttributePane = dictionaryAttributePane;
    }

    public IDictionaryPane getDictionaryAttributePane() {
        return this.dictionaryAttributePane;
    }

    public AF5ObjectPaneInfo getAf5ObjectPaneInfo() {
        if (af5ObjectPaneInfo == null) {
            af5ObjectPaneInfo = new AF5ObjectPaneInfo();
        }
        return af5ObjectPaneInfo;
    }

    private boolean blockIsAF5(String systemName) {
        // The comparison ignores case, so "af5" also counts.
        return systemName != null && (systemName.equalsIgnoreCase("AF5") || systemName.equalsIgnoreCase("AF5NewPassport"));
    }

    /**
     * Must run after build(), since it reuses btnEdit and btnSave. The toolbar is replaced by
     * Edit, Save and a cancel button that closes its window directly. The layout lasts only until
     * addEditButton runs again, for example on the next change of the Edit toggle.
     */
    public void configureButtonsForDefaultValuesForm() {
        getHbSmallButton().getItems().clear();

        Button cancel = new Button();
        cancel.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Status-20.png"));
        cancel.setPrefWidth(70);
        cancel.getStyleClass().add("buttonCancel");

        EventHandler<ActionEvent> cancelHandler = event -> {
            Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
            stage.close();
        };

        cancel.setOnAction(new WeakEventHandler<>(cancelHandler));
        getHbSmallButton().getItems().addAll(btnEdit, btnSave, cancel);
    }

    private void exportObjJson() {
        ObjControlUtil.exportObjJson(obj, objType, log, this);
    }

    private ObjCommandInterface buildObjCommandInterface(ObjectPane objectPane) {
        // Gives ObjControlUtil access to this pane's private members. setForEdit and
        // setRelationHeaders write the fields directly, and the rest forward to pane methods.
        ObjCommandInterface commandInterface = new ObjCommandInterface() {
            @Override
            public void refreshGUI() {
                objectPane.refreshGUI();
            }

            @Override
            public void createActionButtons() {
                objectPane.createActionButtons();
            }

            @Override
            public void processAction(ActionMeta actionMeta) {
                objectPane.processAction(actionMeta);
            }

            @Override
            public void removeOnSave() {
                objectPane.removeOnSave();
            }

            @Override
            public void setEdit(boolean enabled) {
                objectPane.setEdit(enabled);
            }

            @Override
            public void setForEdit(Boolean enabled) {
                objectPane.forEdit = enabled;
            }

            @Override
            public void edit() {
                objectPane.edit();
            }

            @Override
            public List<RelationHeader> getRelationHeaders() {
                return objectPane.getRelationHeaders();
            }

            @Override
            public void setRelationHeaders(List<RelationHeader> relationHeaders) {
                objectPane.relationHeaders = relationHeaders;
            }

            @Override
            public void showEmptyAttributes(boolean value) {
                objectPane.showEmptyAttributes(value);
            }

            @Override
            public void close() {
                objectPane.close();
            }

            @Override
            public void setNavigationObjects(Map<String, String> navigationObjects) {
                // Clears the contents of the previous map before replacing it; anyone still
                // holding that old map sees it emptied.
                if (objectPane.navigationObjects != null) {
                    objectPane.navigationObjects.clear();
                }
                objectPane.navigationObjects = navigationObjects;
            }
        };
        return commandInterface;
    }

    private ObjPaneData buildObjPaneData(ObjectPane objectPane, boolean isSaveAndSelect, ActionMeta actionMeta) {
        // A null pane yields a result with only customObjCalled set to false.
        ObjPaneData result = new ObjPaneData();

        result.setCustomObjCalled(false);
        if (objectPane == null) {
            return result;
        }

        // References such as objMap, the block lists and the buttons are shared with the pane.
        // Booleans such as multiLangInput, isDialog and forEdit are copied at call time, so later
        // changes are not seen here; ObjControlUtil changes pane state through the command
        // interface instead.
        result.setCommandInterface(buildObjCommandInterface(objectPane));
        result.setObj(objectPane.obj);
        result.setObjType(objectPane.objType);
        result.setObjData(objectPane.objData);
        result.setObjMap(objectPane.objMap);
        result.setChangePropertyValue(objectPane.getChangeProperty());

        result.setObjectPane(objectPane);
        result.setObjectsListPane(objectPane.objectsListPane);
        result.setCustomObjPane(null);
        result.setActionMeta(actionMeta);
        result.setSaveAndSelect(isSaveAndSelect);


        result.setMultiLangInput(objectPane.multiLangInput);
        result.setDockTab(objectPane.dockTab);
        result.setBlockArrayList(objectPane.blockArrayList);
        result.setDisableObj(objectPane.disableObj);
        result.setBtnEdit(objectPane.btnEdit);
        result.setMiEmptyAttribute(objectPane.miEmptyAttribute);
        result.setBtnRefresh(objectPane.btnRefresh);
        result.setBtnDelete(objectPane.btnDelete);
        result.setBtnPrevObject(objectPane.btnPrevObject);
        result.setBtnNextObject(objectPane.btnNextObject);
        result.setMiMergeObjects(objectPane.miMergeObjects);
        result.setMiReplaceLinks(objectPane.miReplaceLinks);
        result.setMiPrintBarcode(objectPane.miPrintBarcode);
        result.setNavigationObjects(objectPane.navigationObjects);

        result.setIsDialog(objectPane.isDialog);
        result.setForEdit(objectPane.forEdit);
        result.setRelationHeaders(objectPane.relationHeaders);
        result.setRelationBlockArrayList(objectPane.relationBlockArrayList);
        result.setViewService(objectPane.viewService);
        result.setObjectService(objectPane.objectService);
        result.setCbViewSetting(objectPane.cbViewSetting);
        result.setDictionaryAttributePane(objectPane.dictionaryAttributePane);
        result.setSearchResultsPane(objectPane.searchResultsPane);
        result.setDefaultValuesDialog(objectPane.defaultValuesDialog);

        return result;
    }


    public List<BlockPane> getBlockArrayList() {
        return blockArrayList;
    }

    public void setObj(ObjPaneData objPaneData) {
        this.obj = objPaneData.getObj();
    }

    public TabPane getTabPaneBlock() {
        return tabPaneBlock;
    }

    public List<Tab> getTabs() {
        return tabs;
    }

    public List<ButtonBase> getButtons() {
        return buttons;
    }


    public boolean isRefObj() {
        return refObj;
    }

    public void setRefObj(boolean refObj) {
        this.refObj = refObj;
    }

    public Attribute getRefAttribute() {
        return refAttribute;
    }

    public void setRefAttribute(Attribute refAttribute) {
        this.refAttribute = refAttribute;
    }

    public ViewSetting getRefViewSetting() {
        return refViewSetting;
    }

    public void setRefViewSetting(ViewSetting refViewSetting) {
        this.refViewSetting = refViewSetting;
    }
}
