/*
 * Builds a search tab as a vertical split, with a criteria panel on top and a results area below,
 * and three modes chosen by toggle buttons. The two common modes build their rows from public
 * attribute groups. The typed mode follows a chain: catalog combo, then object type combo, then a
 * load of that type's attributes and saved conditions. Each load runs as a background Task and
 * binds the tab's wait flag and control states to the task's running property; the task's finish
 * step unbinds them on success or cancel. doSearch gathers a SearchParamCollection from the
 * criteria rows, asks the server for results and swaps in a new SearchResultsPane. Saved
 * conditions are XML kept in user settings under the object type id. Call build() once after
 * construction. Every listener and handler is kept in a field because it is registered only
 * through a weak wrapper.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.search;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.converter.SearchParamCollectionConverter;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.service.ObjectService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.LocalizationTextField;
import com.velmeria.kaisa.desktopClient.ui.docking.DockManager;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.ui.table.TablePane;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ClearUtil;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Favorite;
import com.velmeria.kaisa.model.Language;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ObjTypeKind;
import com.velmeria.kaisa.model.PublicAttribute;
import com.velmeria.kaisa.model.PublicAttributeGroup;
import com.velmeria.kaisa.model.SearchCondition;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SearchResult;
import com.velmeria.kaisa.model.SortParam;
import com.velmeria.kaisa.util.XMLWorker;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Extends WaitPane. The constructors only store their inputs; no controls exist until build()
 * runs, and setText, correctBPSearchParamHeight and the search methods all depend on controls
 * created there.
 */
public class SearchPane extends WaitPane {

    public static Logger log = LogManager.getLogger(SearchPane.class);

    /**
     * Mode codes stored in searchType. setPublicAttributesPaneContent turns the first two into
     * public attribute group 0 or 1, and every mode-dependent branch in the class picks the typed
     * or the common criteria box by comparing with these values.
     */
    public static final int TYPE_COMMON_SIMPLE = 0;
    public static final int TYPE_COMMON_ADVANCED = 1;
    public static final int TYPE_TYPED = 2;

    /**
     * Tab that hosts this pane. setTitle rewrites its title, and each background task binds its
     * waitProperty to the task's running state until finish or the task callbacks unbind it.
     */
    private DockTab dockTab;

    /**
     * Starting mode. build() fires the toggle that matches this value, so setSearchType must be
     * called before build() to start in a common mode.
     */
    private int searchType = TYPE_TYPED;

    /**
     * Таблица с критериями поиска и списком найденных объектов.
     */
    private SplitPane spMain;

    /**
     * Таблица с критериями поиска.
     */
    private BorderPane bpSearchParams;

    /**
     * Кнопка для вызова таблицы с простыми счетчиками
     */
    private ToggleButton tbCommonSimple;

    /**
     * Кнопка для вызова таблицы с счетчиками атрибутов.
     */
    private ToggleButton tbCommonAdvanced;

    /**
     * Кнопка для вызова таблицы с определенными типизированными счетчиками
     */
    private ToggleButton tbTyped;

    /**
     * Каталог объектов.
     */
    private ComboBox<ObjTypeKind> cbObjectTypeKinds;

    /**
     * Объектный тип.
     */
    private ComboBox<ObjType> cbObjectTypes;

    /**
     * Кнопка для скрытия панели критериев поиска
     */
    private Button btnHideSearch;

    /**
     * Кнопка для вывода списка объектов без условий поиска
     */
    private Button btnListSmall;

    /**
     * Коробка для счетчиков вида "общий простой" и "общий расширенный".
     */
    private VBox vbCommonSearchParams;


    /**
     * Таблица с определенными типизированными счетчиками.
     */
    private BorderPane bpTypedParams;

    /**
     * Кнопка для отмены загрузки каталогов и типов объектов.
     */
    private Button btnCancel;

    /**
     * Кнопка для добавления критерия поиска.
     */
    private Button btnAdd;

    /**
     * Кнопка для начальной инициализации критериев поиска.
     */
    private Button btnReset;

    /**
     * Признак поиска в текущих результатах
     */
    private ToggleButton cbSearchInResults;

    /**
     * Список сохраненных условий поиска
     */
    private ObservableList<SearchParamCollection> savedSearchParams = FXCollections.observableArrayList();

    /**
     * Комбобекс для сохранения условий поиска
     */
    private ComboBox<SearchParamCollection> cbSavedParams;

    /**
     * Кнопка для сохранения условия поиска
     */
    private Button btnSaveSavedParam;

    /**
     * Кнопка для удаления сохраненного условия поиска
     */
    private Button btnDeleteSavedParam;

    /**
     * Cписок доступных для поиска атрибутов
     */
    private ArrayList<Attribute> typedSearchAttributes = new ArrayList<>();

    /**
     * Коробка для счетчиков вида "определенный типизированный".
     */
    private VBox vbTypedSearchParams;

    /**
     * Кнопка для запуска поиска.
     */
    private Button btnFind;

    /**
     * Кнопка для очистки полей счетчиков.
     */
    private Button btnClear;

    /**
     * Кнопка для вывода списка объектов без условий поиска, названа "Все ...".
     */
    private Button btnList;

    /**
     * Кнопка для создания нового объекта объектного типа, указанного в правом комбобоксе на вкладке поиска.
     */
    private Button btnAddObject;

    /**
     * Панель с результатами поиска.
     */
    public BorderPane bpSearchResults;

    /**
     * Признак вызова окна справочника.
     */
    private Boolean dictionary;

    /**
     * Признак, указывающий на то, что диалоговое окно справочника готово к показу данных.
     */
    private BooleanProperty dictionaryDialogReady;

    /**
     * Если задан, поиск выполнится по результатам фильтра.
     */
    private Favorite favorite;

    //Флаг однократного вывода результатов фильтра
    private boolean favoriteSearch = true;

    /**
     * Каталог объектов.
     */
    private ObjTypeKind objTypeKind;

    /**
     * Объектный тип.
     */
    private ObjType objType;

    /**
     * Признак, указывающий на то, что первичный поиск выполняется по параметру по умолчанию.
     */
    private boolean defaultSearch;

    /**
     * Параметры поиска первоначального запроса.
     */
    private List<SearchParam> searchParams;

    /**
     * Параметры сортировки первоначального запроса.
     */
    private List<SortParam> sortParams;

    /**
     * Номер запрашиваемой страницы.
     */
    private int page = 1;

    /**
     * Размер страницы.
     */
    private int pageSize = 100;

    // +++++++ ListChangeListener ++++++

    /**
     * Слушатель добавления/удаления критериев поиска для динамического пересчета размера панели со списком критериев поиска.
     */
    private ListChangeListener<Node> listChangeListener;

    /**
     * Слушатель пересчета размера панели с критериями поиска.
     */
    private ChangeListener<Number> heightChangeListener;

    /**
     * Слушатель выбора нужного режима работы экрана
     */
    private ChangeListener<Toggle> toggleChangeListener;

    /**
     * Слушатель выбора объектного типа.
     */
    private ChangeListener<ObjType> objTypeChangeListener;

    /**
     * Слушатель выбора каталога объектов.
     */
    private InvalidationListener objTypeKindInvalidationListener;

    /**
     * Слушатель добавления/удаления критериев поиска для динамического пересчета размера панели со списком критериев поиска.
     */
    private ListChangeListener searchParamsChangeListener;

    /**
     * Слушатель выбора сохраненного условия поиска.
     */
    private ChangeListener<SearchParamCollection> searchParamCollectionChangeListener;

    /**
     * Обработчик двойного нажатия мыши с Ctrl для скрытия панели критериев поиска.
     */
    private EventHandler<MouseEvent> spMainHandler;

    /**
     * Обработчик запуска поиска.
     */
    private EventHandler<ActionEvent> btnFindHandler;

    /**
     * Обработчик очистки значений полей счетчиков.
     */
    private EventHandler<ActionEvent> btnClearHandler;

    /**
     * Обработчик получения всех объектов.
     */
    private EventHandler<ActionEvent> btnListHandler;

    /**
     * Обработчик создания нового объекта объектного типа, указанного в правом комбобоксе на вкладке поиска.
     */
    private EventHandler<ActionEvent> btnAddObjectHandler;

    /**
     * Обработчик получения всех объектов.
     */
    private EventHandler<ActionEvent> btnListSmallHandler;

    /**
     * Обработчик добавления определенного критерия поиска.
     */
    private EventHandler<ActionEvent> btnAddHandler;

    /**
     * Обработчик сброса всех добавленных критериев поиска.
     */
    private EventHandler<ActionEvent> btnResetHandler;

    /**
     * Обработчик нажатия клавиши со стрелкой вниз в редакторе комбобокса с сохраненными условиями поиска.
     */
    private EventHandler<KeyEvent> cbSavedParamsHandler;

    /**
     * Обработчик сохранения сохраненного условия поиска.
     */
    private EventHandler<ActionEvent> btnSaveSavedParamHandler;

    /**
     * Обработчик удаления сохраненного условия поиска.
     */
    private EventHandler<ActionEvent> btnDeleteSavedParamHandler;

    /**
     * Обработчик отмены работы какой-лио задачи.
     */
    private EventHandler<ActionEvent> btnCancelHandler;

    /**
     * Обработчик выбора режима работы экран.
     */
    private EventHandler<ActionEvent> searchHandle;

    /**
     * Обработчик скрытия панели критериев поиска.
     */
    private EventHandler<ActionEvent> hideSearchHandler;

    /**
     * Обработчик нажатия клавиши Enter.
     */
    private EventHandler<KeyEvent> btnEnterHandler;

    /**
     * Список обработчиков событий нажатия на кнопку.
     */
    private final List<EventHandler> handlers = new ArrayList<>();

    /**
     * Высота верхнего элемента панели счетчиков.
     */
    private final static double heightTop = 40;

    /**
     * Умный список параметров поиска.
     */
    private SearchParamCollection searchParamCollection;

    /**
     * Панель с результатами поиска.
     */
    private SearchResultsPane searchResultsPane;

    /**
     * Obtained from the AppEngine singleton in the constructor; only its object service is used
     * afterwards.
     */
    private AppEngine appEngine;

    /**
     * Used only by addObject, which asks it for an empty object of the selected type.
     */
    private ObjectService objectService;

    /**
     * Optional id list passed to KaisaServer.getObjTypes to narrow the object types loaded for a
     * catalog; null unless the seven-argument constructor is used.
     */
    private ArrayList<Long> objTypes;

    /**
     * Optional id list passed to KaisaServer.getObjTypeKinds to narrow the catalogs loaded on
     * first entry to typed mode; null unless the seven-argument constructor is used.
     */
    private ArrayList<Long> otKinds;


    /**
     * Convenience constructor for a regular, non-dictionary search tab without catalog or type
     * filter lists.
     */
    public SearchPane(DockTab dockTab, ObjTypeKind objTypeKind, ObjType objType, Favorite favorite) {
        this(dockTab, objTypeKind, objType, false, favorite);
    }

    /**
     * Enables the WaitPane cancel button and starts the dictionary-ready flag at false. The
     * objTypeChangeListener task's finish step sets the flag to true once the first object type
     * has loaded, whether that task succeeded or was cancelled.
     */
    public SearchPane(DockTab dockTab, ObjTypeKind objTypeKind, ObjType objType, boolean dictionary, Favorite favorite) {
        this.dockTab = dockTab;

        this.dictionary = dictionary;

        this.favorite = favorite;

        this.objTypeKind = objTypeKind;

        this.objType = objType;

        setShowCancelButton(true);

        dictionaryDialogReady = new SimpleBooleanProperty(false);

        appEngine = AppEngine.getInstance();

        objectService = appEngine.getObjectService();
    }

    /**
     * Adds the catalog and object type id filters after the main constructor has stored everything
     * else.
     */
    public SearchPane(DockTab dockTab, ObjTypeKind objTypeKind, ObjType objType, boolean dictionary, Favorite favorite, ArrayList<Long> objTypes, ArrayList<Long> otKinds) {
        this(dockTab, objTypeKind, objType, dictionary, favorite);
        this.objTypes = objTypes;
        this.otKinds = otKinds;
    }

    /**
     * The order of steps matters. The split pane and its two halves must exist before
     * createSearchParamsPane builds the top row. Firing the initial toggle runs searchHandle,
     * which creates the bottom button bar and the center. Only after that can setText set tooltips
     * on btnFind, btnCancel and the other buttons without hitting nulls. Returns this so callers
     * can chain it after the constructor.
     */
    public SearchPane build() {
        // Fires btnFind on Enter only when the results area already holds a TablePane that is not
        // in edit mode. The target must also not be a LocalizationTextField that asked to skip
        // Enter. Before the first search the results center is not a TablePane, so this filter
        // ignores Enter then.
        btnEnterHandler = event -> {
            if (bpSearchResults.getCenter() instanceof TablePane) {
                if (!((TablePane) bpSearchResults.getCenter()).getBtnTableEditMode().isSelected()) { //если не в режиме редактирования таблицы
                    if (event.getCode().equals(KeyCode.ENTER)) {
                        if (!(event.getTarget() instanceof LocalizationTextField) || !((LocalizationTextField)event.getTarget()).isSkipEnter()) {
                            btnFind.fire();
                            event.consume();
                        }
                    }
                }
            }
        };
        // Installed as a filter, so it runs before the focused control's own handlers, and
        // consuming the event keeps Enter from reaching them. The weak wrapper stays alive only
        // while the btnEnterHandler field holds the lambda; the same pattern applies to every
        // handler and listener field in this class.
        addEventFilter(KeyEvent.KEY_PRESSED, new WeakEventHandler<>(btnEnterHandler));

        setAlignment(Pos.CENTER);

        // The split holds bpSearchParams at index 0 and bpSearchResults at index 1; the divider at
        // index 0 is what correctBPSearchParamHeight and hideSearch move.
        spMain = new SplitPane();
        spMain.setPadding(new Insets(2));
        spMain.setOrientation(Orientation.VERTICAL);
        getChildren().addAll(spMain);

        bpSearchParams = new BorderPane();

        bpSearchResults = new BorderPane();
        bpSearchResults.setPadding(new Insets(2, 0, 0, 0));

        spMain.getItems().addAll(bpSearchParams, bpSearchResults);

        // Creates only the top row with the mode toggles and combos. The center and bottom of
        // bpSearchParams are filled later by createSearchParamsContentPane when a toggle fires.
        createSearchParamsPane(objTypeKind, objType, objTypes, otKinds);

        // ToggleButton.fire() selects the button and raises its action event, so this both marks
        // the mode and runs searchHandle for it.
        switch (searchType) {
            case TYPE_COMMON_SIMPLE:
                tbCommonSimple.fire();
                break;
            case TYPE_COMMON_ADVANCED:
                tbCommonAdvanced.fire();
                break;
            case TYPE_TYPED:
                tbTyped.fire();
                break;
        }

        setText();

        // Shows or hides parts of the criteria panel as the user drags the divider. The center
        // hides when the height drops below heightTop plus the minimum heights of center and
        // bottom, and the bottom hides below heightTop plus the bottom minimum. Example: center
        // minimum 70 and bottom minimum 30 give thresholds of 140 and 70. At a height of 100 only
        // the center hides; at 60 both hide, and the hide button switches to its "show" icon and
        // tooltip.
        heightChangeListener = (observable, oldValue, newValue) -> {
            if (newValue != null) {
                double heightCenter = 0.;
                double heightBottom = 0.;
                if (bpSearchParams.getCenter() != null)
                    heightCenter = bpSearchParams.getCenter().minHeight(20);
                if (bpSearchParams.getBottom() != null)
                    heightBottom = bpSearchParams.getBottom().minHeight(20);

                if (newValue.intValue() < heightTop + heightCenter + heightBottom) {
                    bpSearchParams.getCenter().setVisible(false);
                } else {
                    bpSearchParams.getCenter().setVisible(true);
                }
                if (newValue.intValue() < heightTop + heightBottom) {
                    bpSearchParams.getBottom().setVisible(false);

                    if (btnHideSearch != null) {
                        btnHideSearch.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("searchTabMessages", "btnShowSearch") + " (Ctrl+Double Mouse Click)"));
                        btnHideSearch.setGraphic(ImageUtil.createImageView("/images/toolbar/16/chevron-double-bold-4-01.png"));
                    }
                } else {
                    bpSearchParams.getBottom().setVisible(true);

                    if (btnHideSearch != null) {
                        btnHideSearch.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("searchTabMessages", "btnHideSearch") + " (Ctrl+Double Mouse Click)"));
                        btnHideSearch.setGraphic(ImageUtil.createImageView("/images/toolbar/16/chevron-double-bold-3-01.png"));
                    }
                }
            }
        };
        // The panel holds only a weak reference, so heightChangeListener must stay in its field
        // for the resize behaviour to keep working.
        bpSearchParams.heightProperty().addListener(new WeakChangeListener(heightChangeListener));

        // A Ctrl+double-click anywhere on the split pane acts like the hide button.
        spMainHandler = event -> {
            if (event.isControlDown() && event.getClickCount() == 2) {
                hideSearch();
            }
        };
        spMain.setOnMouseClicked(new WeakEventHandler<>(spMainHandler));

        // Keeps the mode and combo row (heightTop, 40 px) visible even when the divider is dragged
        // to the top.
        bpSearchParams.setMinHeight(heightTop);

        return this;
    }

    /**
     * The 5 px default extra space is what row additions, mode switches and saved-condition loads
     * use.
     */
    private void correctBPSearchParamHeight() {
        correctBPSearchParamHeight(5.);
    }

    /**
     * Sizes the criteria panel to show between 2 and 5 rows and moves the divider to match.
     * Example: 1 row gives a count of 2, 3 rows give 3, 8 rows give 5. The row height is the
     * smaller minimum height of the first two typed rows, or 32 when there are none; it is read
     * from the typed box even in common modes. Each row adds 2 px of spacing. With a 30 px row, a
     * count of 3 and 5 extra: (30+2)*3+5 = 101.
     */
    public void correctBPSearchParamHeight(double additionalSize) {
        int count;
        if (searchType == TYPE_COMMON_ADVANCED || searchType == TYPE_COMMON_SIMPLE) {
            count = vbCommonSearchParams.getChildren().size() > 5 ? 5 : Math.max(vbCommonSearchParams.getChildren().size(), 2);
        } else {
            count = vbTypedSearchParams.getChildren().size() > 5 ? 5 : Math.max(vbTypedSearchParams.getChildren().size(), 2);
        }

        double childrenHeight = 32.;
        if (vbTypedSearchParams != null && vbTypedSearchParams.getChildren().size() > 0) {
            if (vbTypedSearchParams.getChildren().size() > 1) {
                childrenHeight = Math.min(((SearchParamPane) vbTypedSearchParams.getChildren().get(0)).getMinHeight(), ((SearchParamPane) vbTypedSearchParams.getChildren().get(1)).getMinHeight());
            } else {
                childrenHeight = ((SearchParamPane) vbTypedSearchParams.getChildren().get(0)).getMinHeight();
            }
        }

        double minHeight = ((childrenHeight+2.) * count + additionalSize);

        // Pins the typed scroll pane to exactly the computed height while the preferred height and
        // divider are set, then releases it below (min 0, max -1 = USE_COMPUTED_SIZE), so the user
        // can still resize it freely.
        if (bpTypedParams != null) {
            ((ScrollPane)bpTypedParams.getCenter()).setMinHeight(minHeight);
            ((ScrollPane)bpTypedParams.getCenter()).setMaxHeight(minHeight);
        }

        // Casts top and bottom to HBox and reads the bottom unconditionally, so this must run only
        // after createSearchParamsContentPane has created the button bar. The extra 10 px allows
        // for the panel padding and spacing.
        double height = (bpSearchParams.getTop() != null ? ((HBox) bpSearchParams.getTop()).getHeight() : 0.) + ((HBox) bpSearchParams.getBottom()).getHeight() + minHeight + 10.;
        bpSearchParams.setPrefHeight(height);

        double divider;
        // Before the pane is laid out its height is 0 and a ratio can't be computed, so a fixed
        // 0.067 per row is used. Example: count 2 gives 0.067*3 = 0.201, and count 5 gives 0.067*5
        // = 0.335. Once laid out, a panel 200 px tall in a 800 px pane gives a divider of 0.25.
        if (getHeight() == 0) {
            if (count < 4) {
                divider = 0.067;
                divider *= count + 1;
            } else {
                divider = 0.067;
                divider *= count;
            }
        } else {
            divider = height / getHeight();
        }

        spMain.setDividerPosition(0, divider);

        if (bpTypedParams != null) {
            ((ScrollPane)bpTypedParams.getCenter()).setMinHeight(0.);
            ((ScrollPane)bpTypedParams.getCenter()).setMaxHeight(-1);
        }
    }

    /**
     * Создание панели для отображения критериев поиска.
     *
     * @param objTypeKind    Объектный каталог.
     * @param objType        Объектный тип.
     */
    private void createSearchParamsPane(
            ObjTypeKind objTypeKind,
            ObjType objType,
            ArrayList<Long> objTypes,
            ArrayList<Long> otKinds) {

        // The objTypeKind and objType parameters hide the fields of the same name, so the
        // listeners built here capture these parameter values. They reselect the catalog and type
        // the tab was opened with.
        bpSearchParams.setPadding(new Insets(2,5,2,5));

        // +++++++ Коробка с кнопками переключения режимов поиска, каталогом и типом объекта ++++++
        HBox hbSearchType = new HBox();
        hbSearchType.setAlignment(Pos.CENTER_LEFT);
        hbSearchType.setSpacing(2);
        hbSearchType.setPadding(new Insets(0, 0, 2, 0));
        // prefHeight has not been set yet, so this passes Region.USE_COMPUTED_SIZE, and the row's
        // minimum then follows its content.
        hbSearchType.setMinHeight(hbSearchType.getPrefHeight());

        // Группа кнопок настройки режимов
        ToggleGroup groupSearchType = new ToggleGroup();
        // Clicking the selected toggle again would leave the group with no selection. Reselecting
        // the old toggle keeps exactly one mode active at all times.
        toggleChangeListener = (observable, oldValue, newValue) -> {
            if (newValue == null) {
                oldValue.setSelected(true);
            }
        };
        groupSearchType.selectedToggleProperty().addListener(new WeakChangeListener<>(toggleChangeListener));

        // Кнопка вызова таблицы с простыми общими счетчиками
        tbCommonSimple = new ToggleButton();
        tbCommonSimple.setToggleGroup(groupSearchType);
        tbCommonSimple.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Programing-56.png"));

        // Кнопка вызова таблицы с расширенными общими счетчиками
        tbCommonAdvanced = new ToggleButton();
        tbCommonAdvanced.setToggleGroup(groupSearchType);
        tbCommonAdvanced.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Programing-39.png"));

        // Кнопка вызова таблицы с определенными типизированным счетчиками
        tbTyped = new ToggleButton();
        tbTyped.setToggleGroup(groupSearchType);
        tbTyped.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-99.png"));

        // Кнопка для свертывания панели поиска
        hideSearchHandler = event -> hideSearch();
        btnHideSearch = new Button();
        btnHideSearch.setGraphic(ImageUtil.createImageView("/images/toolbar/16/chevron-double-bold-3-01.png"));
        btnHideSearch.setOnAction(new WeakEventHandler<>(hideSearchHandler));

        // Кнопка для запуска поиска
        btnListSmallHandler = event -> doSearch(false);
        btnListSmall = new Button();
        btnListSmall.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Content-15.png"));
        btnListSmall.setOnAction(new WeakEventHandler<>(btnListSmallHandler));

        // Кнопка добавления нового объекта
        btnAddObjectHandler = event -> addObject();
        // This button's enabled state is set per object type from its create permission in the
        // type-load finish step.
        btnAddObject = ButtonUtil.buildButton("Files-1.png", btnAddObjectHandler);

        // Both boxes sit in one StackPane. While a load runs, its bindings show hbWait with the
        // spinner and cancel button and hide hbComboboxes; afterwards the last values they had
        // while bound remain.
        HBox hbWait = new HBox();
        HBox hbComboboxes = new HBox();

        // Список типов объектов
        cbObjectTypes = new ComboBox<>();
        HBox.setHgrow(cbObjectTypes, Priority.ALWAYS);
        cbObjectTypes.setEditable(false);
        // Stays disabled until a catalog load returns a non-empty list of types.
        cbObjectTypes.setDisable(true);
        // Runs when a new object type is selected, except while MessageUtil.getChangeLanguage()
        // returns true. It drops the cached criteria collection, the attribute list and the saved
        // conditions, then loads the new type's data in the background. cbSavedParams shows
        // savedSearchParams as its items, so both clears empty the same list; cbSavedParams exists
        // because typed mode builds the bottom bar before any type can be chosen.
        objTypeChangeListener = (observable, oldValue, newValue) -> {
            if (cbObjectTypes.getSelectionModel().getSelectedItem() != null && !MessageUtil.getChangeLanguage()) {
                searchParamCollection = null;

                typedSearchAttributes.clear();
                savedSearchParams.clear();
                cbSavedParams.getItems().clear();

                if (newValue != null) {
                    // Once the type's data is loaded this task also rebuilds the default criteria
                    // rows and starts the first search.
                    Task<Void> task = new Task<Void>() {
                        // Task callbacks run on the FX thread, so finish can touch controls. It
                        // undoes every binding made before execute and shows any error stored
                        // through updateMessage. It then rebuilds the default rows, updates the
                        // title and decides whether to search right away.
                        private void finish() {
                            dockTab.waitProperty().unbind();
                            tbCommonSimple.disableProperty().unbind();
                            tbCommonAdvanced.disableProperty().unbind();
                            hbWait.visibleProperty().unbind();
                            hbComboboxes.visibleProperty().unbind();
                            btnAddObject.setDisable(!newValue.isCreatePermission());

                            if (bpSearchParams != null) {
                                if (bpSearchParams.getCenter() != null)
                                    bpSearchParams.getCenter().disableProperty().unbind();
                                if (bpSearchParams.getBottom() != null)
                                    bpSearchParams.getBottom().disableProperty().unbind();
                            }

                            // Clearing the field leaves the cancel button's weak wrapper with no
                            // strong target, so a later click does nothing once it is collected.
                            btnCancelHandler = null;

                            if (getMessage() != null && !getMessage().isEmpty()) {
                                Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                            }

                            fillTypedSearchParamsPane();

                            setTitle();

                            // defaultSearch comes from the tab's opener. With a favorite it lists
                            // that favorite's results. Otherwise the preset parameters are loaded
                            // into the rows, locked when this is a dictionary dialog, and then a
                            // search runs on them.
                            if (defaultSearch) {
                                if (favorite != null) {
                                    btnList.fire();
                                } else {
                                    if (searchParams != null && !searchParams.isEmpty()) {
                                        SearchParamCollection searchParamCollection = new SearchParamCollection(null, "title");
                                        searchParamCollection.getSearchParams().addAll(searchParams);
                                        fillTypedSearchParamsPaneBySavedSearchParam(searchParamCollection, dictionary);
                                    }
                                    btnFind.fire();
                                }
                            } else {
                                // Without a preset search, the pane lists everything at once
                                // unless the type is flagged for default search or this is a
                                // dictionary dialog. Those two cases start with an empty results
                                // area unless a favorite is set.
                                if ((!newValue.isDefaultSearch() && !dictionary) || favorite != null) {
                                    btnList.fire();
                                } else {
                                    bpSearchResults.setCenter(null);
                                }
                            }

                            // The constructor starts this flag at false and the only other place
                            // in this class that sets it is here, so it becomes true after the
                            // first type load ends, even a cancelled one.
                            setDictionaryDialogReady(true);
                        }

                        @Override
                        protected void cancelled() {
                            super.cancelled();
                            finish();
                        }

                        @Override
                        protected void succeeded() {
                            super.succeeded();
                            finish();
                        }

                        @Override
                        protected Void call() throws Exception {
                            // Errors are turned into the task message rather than thrown, so the
                            // task still succeeds and finish shows the warning. saved conditions
                            // are added through runLater because savedSearchParams backs a combo
                            // on the FX thread.
                            try {
                                typedSearchAttributes.addAll(KaisaServer.getSearchAttributes(newValue, this));
                                ArrayList<SearchParamCollection> loadedParams = getSavedSearchParamsByObjType(newValue);
                                Platform.runLater(() -> savedSearchParams.addAll(loadedParams));
                            } catch (Exception ex) {
                                updateMessage(ex.getMessage());
                            }
                            return null;
                        }
                    };

                    // While loading, the tab shows its wait state, the two common-mode toggles are
                    // disabled, the spinner replaces the combos and the criteria rows and buttons
                    // are disabled. tbTyped is not bound because the pane is already in typed
                    // mode.
                    dockTab.waitProperty().bind(task.runningProperty());
                    tbCommonSimple.disableProperty().bind(task.runningProperty());
                    tbCommonAdvanced.disableProperty().bind(task.runningProperty());
                    hbWait.visibleProperty().bind(task.runningProperty());
                    hbComboboxes.visibleProperty().bind(task.runningProperty().not());

                    if (bpSearchParams != null) {
                        if (bpSearchParams.getCenter() != null)
                            bpSearchParams.getCenter().disableProperty().bind(task.runningProperty());
                        if (bpSearchParams.getBottom() != null)
                            bpSearchParams.getBottom().disableProperty().bind(task.runningProperty());
                    }

                    // The cancel button is shared, so each load installs its own handler in place
                    // of the previous one.
                    btnCancelHandler = event -> task.cancel();
                    btnCancel.setOnAction(new WeakEventHandler<ActionEvent>(btnCancelHandler));

                    Loader.execute(task);
                }
            }
        };
        cbObjectTypes.getSelectionModel().selectedItemProperty().addListener(new WeakChangeListener<>(objTypeChangeListener));

        hbWait.setPadding(new Insets(0, 0, 0, 10));
        hbWait.setAlignment(Pos.CENTER_LEFT);
        hbWait.setSpacing(5);
        // Hidden until a load binds its visibility to the running task.
        hbWait.setVisible(false);
        ProgressIndicator pinObjectTypes = new ProgressIndicator();
        pinObjectTypes.setMaxSize(20, 20);
        btnCancel = new Button();
        hbWait.getChildren().addAll(pinObjectTypes, btnCancel);

        hbComboboxes.setAlignment(Pos.CENTER_LEFT);
        hbComboboxes.setSpacing(2);

        // Список каталогов объектов
        cbObjectTypeKinds = new ComboBox<>();
        cbObjectTypeKinds.setEditable(false);
        // The width scales with the user's font size setting, so 150 is the width at a font size
        // of 1.
        cbObjectTypeKinds.setPrefWidth(150 * SettingsUtil.getFontSize());
        // Runs when the catalog selection changes, except while MessageUtil.getChangeLanguage()
        // returns true, and loads that catalog's object types, narrowed by objTypes. Selecting a
        // type in finish then triggers objTypeChangeListener. The full startup chain is:
        // searchHandle loads catalogs, a catalog is selected, this listener loads types, a type is
        // selected, and that type's load fires the first search.
        objTypeKindInvalidationListener = observable -> {
            if (!MessageUtil.getChangeLanguage()) {
                Task<ObservableList<ObjType>> task =
                        new Task<ObservableList<ObjType>>() {
                            private void finish() {
                                dockTab.waitProperty().unbind();
                                tbCommonSimple.disableProperty().unbind();
                                tbCommonAdvanced.disableProperty().unbind();
                                hbWait.visibleProperty().unbind();
                                hbComboboxes.visibleProperty().unbind();

                                btnCancelHandler = null;

                                // A cancelled task has no value, so getValue() returns null and
                                // the combo is left with no items and stays disabled.
                                cbObjectTypes.setItems(getValue());
                                if ((cbObjectTypes.getItems() != null) && !cbObjectTypes.getItems().isEmpty()) {
                                    cbObjectTypes.setDisable(false);
                                    // The constructor's object type is reselected only when the
                                    // selected catalog has the same id as the constructor's
                                    // catalog; in every other case the first type is chosen. If
                                    // the constructor's type id isn't in the list, nothing is
                                    // selected.
                                    if (objType != null && objTypeKind != null
                                            && cbObjectTypeKinds.getSelectionModel().getSelectedItem() != null
                                            && cbObjectTypeKinds.getSelectionModel().getSelectedItem().getId().equals(objTypeKind.getId())) {
                                        for (ObjType type : cbObjectTypes.getItems()) {
                                            if (type.getId().equals(objType.getId())) {
                                                cbObjectTypes.getSelectionModel().select(type);
                                                break;
                                            }
                                        }
                                    } else {
                                        cbObjectTypes.getSelectionModel().selectFirst();
                                    }
                                }

                                if (getMessage() != null && !getMessage().isEmpty()) {
                                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                                }
                            }

                            @Override
                            protected void cancelled() {
                                super.cancelled();
                                finish();
                            }

                            @Override
                            protected void succeeded() {
                                super.succeeded();
                                finish();
                            }

                            @Override
                            protected ObservableList<ObjType> call() throws Exception {
                                ObservableList<ObjType> objectTypes;
                                try {
                                    objectTypes = FXCollections.observableArrayList(KaisaServer.getObjTypes(cbObjectTypeKinds.getSelectionModel().getSelectedItem(), this, objTypes));
                                } catch (Exception ex) {
                                    updateMessage(ex.getMessage());
                                    // On a server error the combo gets an empty list and the
                                    // message is shown from finish.
                                    objectTypes = FXCollections.emptyObservableList();
                                }
                                return objectTypes;
                            }
                        };

                // Disabled for the whole load; finish enables it again only when at least one type
                // came back.
                cbObjectTypes.setDisable(true);

                dockTab.waitProperty().bind(task.runningProperty());
                tbCommonSimple.disableProperty().bind(task.runningProperty());
                tbCommonAdvanced.disableProperty().bind(task.runningProperty());
                hbWait.visibleProperty().bind(task.runningProperty());
                hbComboboxes.visibleProperty().bind(task.runningProperty().not());

                btnCancelHandler = event -> task.cancel();
                btnCancel.setOnAction(new WeakEventHandler<ActionEvent>(btnCancelHandler));

                Loader.execute(task);
            }
        };
        cbObjectTypeKinds.getSelectionModel().selectedItemProperty().addListener(new WeakInvalidationListener(objTypeKindInvalidationListener));

        hbComboboxes.getChildren().addAll(cbObjectTypeKinds, cbObjectTypes, btnHideSearch, btnListSmall, btnAddObject);

        StackPane spComboBoxes = new StackPane();
        spComboBoxes.setAlignment(Pos.CENTER_LEFT);
        spComboBoxes.getChildren().addAll(hbComboboxes, hbWait);

        hbSearchType.getChildren().addAll(tbCommonSimple, tbCommonAdvanced, tbTyped, spComboBoxes);


        bpSearchParams.setTop(hbSearchType);

        // One action handler for all three toggles, told apart by the event source. It drops the
        // cached criteria collection, so "search in results" starts fresh after a mode switch. It
        // disables both combos, and only typed mode enables them again. It then rebuilds the
        // criteria area and the title for the chosen mode.
        searchHandle = event -> {
            searchParamCollection = null;
            cbObjectTypeKinds.setDisable(true);
            cbObjectTypes.setDisable(true);
            if (event.getSource() == tbCommonSimple) {
                searchType = TYPE_COMMON_SIMPLE;
            } else if (event.getSource() == tbCommonAdvanced) {
                searchType = TYPE_COMMON_ADVANCED;
            } else if (event.getSource() == tbTyped) {
                searchType = TYPE_TYPED;

                // Catalogs load on the first entry into typed mode. The load also repeats on a
                // later entry if an earlier one was cancelled or returned nothing, since the items
                // are then null or empty.
                if (cbObjectTypeKinds.getItems() == null || cbObjectTypeKinds.getItems().isEmpty()) {
                    //Заполним список объектных каталогов
                    Task<ObservableList<ObjTypeKind>> task =
                            new Task<ObservableList<ObjTypeKind>>() {
                                private void finish() {
                                    // On cancel getValue() is null, which leaves the catalog combo
                                    // without items and disabled.
                                    cbObjectTypeKinds.setItems(getValue());
                                    dockTab.waitProperty().unbind();
                                    tbCommonSimple.disableProperty().unbind();
                                    tbCommonAdvanced.disableProperty().unbind();
                                    hbWait.visibleProperty().unbind();
                                    hbComboboxes.visibleProperty().unbind();
                                    btnCancelHandler = null;
                                    if ((cbObjectTypeKinds.getItems() != null) && !cbObjectTypeKinds.getItems().isEmpty()) {
                                        cbObjectTypeKinds.setDisable(false);
                                        // The constructor's catalog is matched by id. When it is
                                        // found, or when the first catalog is selected because
                                        // none was given, objTypeKindInvalidationListener starts
                                        // loading its object types.
                                        if (objTypeKind != null) {
                                            for (ObjTypeKind typeKind : cbObjectTypeKinds.getItems()) {
                                                if (typeKind.getId().equals(objTypeKind.getId())) {
                                                    cbObjectTypeKinds.getSelectionModel().select(typeKind);
                                                    break;
                                                }
                                            }
                                        } else {
                                            cbObjectTypeKinds.getSelectionModel().selectFirst();
                                        }
                                    }
                                    if (getMessage() != null && !getMessage().isEmpty()) {
                                        Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                                    }
                                }

                                @Override
                                protected void cancelled() {
                                    super.cancelled();
                                    finish();
                                }

                                @Override
                                protected void succeeded() {
                                    super.succeeded();
                                    finish();
                                }

                                @Override
                                protected ObservableList<ObjTypeKind> call() throws Exception {
                                    ObservableList<ObjTypeKind> objectTypeKinds;
                                    try {
                                        objectTypeKinds = FXCollections.observableArrayList(KaisaServer.getObjTypeKinds(this, otKinds));
                                    } catch (Exception ex) {
                                        updateMessage(ex.getMessage());
                                        objectTypeKinds = FXCollections.emptyObservableList();
                                    }
                                    return objectTypeKinds;
                                }
                            };

                    dockTab.waitProperty().bind(task.runningProperty());
                    tbCommonSimple.disableProperty().bind(task.runningProperty());
                    tbCommonAdvanced.disableProperty().bind(task.runningProperty());
                    hbWait.visibleProperty().bind(task.runningProperty());
                    hbComboboxes.visibleProperty().bind(task.runningProperty().not());

                    btnCancelHandler = event1 -> task.cancel();
                    btnCancel.setOnAction(new WeakEventHandler<ActionEvent>(btnCancelHandler));

                    Loader.execute(task);
                } else {
                    // The catalogs are already loaded, so re-entering typed mode only enables the
                    // combos again. The type combo is enabled only if types were loaded, and only
                    // then is the panel resized.
                    cbObjectTypeKinds.setDisable(false);
                    if (cbObjectTypes.getItems() != null && !cbObjectTypes.getItems().isEmpty()) {
                        cbObjectTypes.setDisable(false);
                        correctBPSearchParamHeight();
                    }
                }
            }

            // Runs for every mode switch, including the first typed entry, even while catalogs are
            // still loading in the background.
            createSearchParamsContentPane();

            setTitle();
        };

        tbCommonSimple.setOnAction(new WeakEventHandler<>(searchHandle));
        tbCommonAdvanced.setOnAction(new WeakEventHandler<>(searchHandle));
        tbTyped.setOnAction(new WeakEventHandler<>(searchHandle));
    }

    /**
     * Hides or shows the center and bottom together, both set from the bottom's state before the
     * click. Example: when both are visible, both become hidden and the divider moves to 0.01,
     * leaving only the top row (kept by its heightTop minimum). When they are hidden, both become
     * visible and the panel is resized to its rows.
     */
    private void hideSearch() {
        if (bpSearchParams.getCenter() != null && bpSearchParams.getBottom() != null) {
            bpSearchParams.getCenter().setVisible(!bpSearchParams.getBottom().isVisible());
            bpSearchParams.getBottom().setVisible(!bpSearchParams.getBottom().isVisible());

            if (bpSearchParams.getCenter().isVisible()) {
                correctBPSearchParamHeight();
            } else {
                bpSearchParams.setMinHeight(heightTop);
                spMain.setDividerPosition(0, 0.01);
            }
            bpSearchParams.setMinHeight(heightTop);
        }
    }

    /**
     * Создание панели с содержимым поиска.
     */
    private void createSearchParamsContentPane() {

        // The button bar is built only on the first call; later mode switches reuse it and rebuild
        // only the center.
        if (bpSearchParams.getBottom() == null) {
            HBox hbButtons = new HBox();
            hbButtons.setPadding(new Insets(3, 0, 0, 0));
            hbButtons.setAlignment(Pos.CENTER_LEFT);
            hbButtons.setSpacing(3);
            bpSearchParams.setBottom(hbButtons);

            // Кноока запуска поиска по критериям
            btnFind = new Button();
            btnFind.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Edition-25.png"));
            btnFind.setPrefWidth(80);
            btnFindHandler = event -> doSearch(true);
            btnFind.setOnAction(new WeakEventHandler<>(btnFindHandler));
            // As the scene's default button, btnFind also fires on Enter; dispose() clears this
            // flag.
            btnFind.setDefaultButton(true);

            // Кнопка очистки полей счетчиков
            btnClear = new Button();
            btnClear.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Text-11.png"));
            btnClearHandler = event -> clearSearchParamValues();
            btnClear.setOnAction(new WeakEventHandler<>(btnClearHandler));

            // Кнопка для запуска поиска по отсутствию критариев поиска
            btnList = new Button();
            btnList.setPrefWidth(50);
            btnListHandler = event -> doSearch(false);
            btnList.setOnAction(new WeakEventHandler<>(btnListHandler));

            // Кнопка для добавления нового поля ввода критериев поиска
            btnAdd = new Button();
            // Passing null gives an attribute id of -1. When ObjTypeUtil finds no attribute for
            // it, the new row selects the first attribute in its list.
            btnAddHandler = event -> createTypedSearchParamsPane((Attribute) null);
            btnAdd.setOnAction(new WeakEventHandler<>(btnAddHandler));
            btnAdd.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Interface-63.png"));

            // Кнопка инициализации критериев поиска
            btnReset = new Button();
            btnReset.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Edition-66.png"));
            // Reset rebuilds the rows from the attributes flagged as search defaults and clears
            // the saved-condition selection.
            btnResetHandler = event -> fillTypedSearchParamsPane();
            btnReset.setOnAction(new WeakEventHandler<>(btnResetHandler));

            // Признак выборки из текущего результата поиска
            cbSearchInResults = new ToggleButton();
            cbSearchInResults.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Edition-63.png"));
            cbSearchInResults.getStyleClass().add("buttonEdit");

            // Список сохраненных условий поиска
            cbSavedParams = new ComboBox<>();
            cbSavedParams.setItems(savedSearchParams);
            cbSavedParams.setMinWidth(150);
            // Editable, so the editor text serves as the name for saveTypedSearchParams. The same
            // list backs both the combo and its converter.
            cbSavedParams.setEditable(true);
            cbSavedParams.setConverter(new SearchParamCollectionConverter(savedSearchParams));
            // Choosing a saved condition rebuilds the typed rows from it, left editable.
            searchParamCollectionChangeListener = (observable, oldValue, newValue) -> {
                if (newValue != null) {
                    fillTypedSearchParamsPaneBySavedSearchParam(newValue, false);
                }
            };
            cbSavedParams.getSelectionModel().selectedItemProperty().addListener(new WeakChangeListener<>(searchParamCollectionChangeListener));

            // The editable field would otherwise keep the Down key, so it is used here to open the
            // saved-conditions list.
            cbSavedParamsHandler = event -> {
                if (event.getCode() == KeyCode.DOWN) {
                    cbSavedParams.show();
                }
            };
            cbSavedParams.getEditor().setOnKeyReleased(new WeakEventHandler<>(cbSavedParamsHandler));

            // Кнопка для сохранения условия поиска
            btnSaveSavedParam = new Button();
            btnSaveSavedParam.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-43.png"));
            btnSaveSavedParamHandler = event -> saveTypedSearchParams();
            btnSaveSavedParam.setOnAction(new WeakEventHandler<>(btnSaveSavedParamHandler));
            btnSaveSavedParam.setFocusTraversable(false);

            // Кнопка для удаления сохраненного условия поиска
            btnDeleteSavedParam = new Button();
            btnDeleteSavedParam.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-45.png"));
            btnDeleteSavedParam.setDisable(true);
            // The binding takes over from the setDisable call above: deletion is possible only
            // while a saved condition is selected.
            btnDeleteSavedParam.disableProperty().bind(cbSavedParams.getSelectionModel().selectedItemProperty().isNull());
            btnDeleteSavedParamHandler = event -> deleteTypedSearchParams();
            btnDeleteSavedParam.setOnAction(new WeakEventHandler<>(btnDeleteSavedParamHandler));

            // Определяем необходимость блокирования элементов управления
            BooleanBinding disableValue = tbCommonSimple.selectedProperty().or(tbCommonAdvanced.selectedProperty());
            cbSearchInResults.disableProperty().bind(disableValue);
            btnAdd.disableProperty().bind(disableValue);
            btnReset.disableProperty().bind(disableValue);
            if (dictionary) {
                cbSavedParams.setVisible(false);
                btnSaveSavedParam.setVisible(false);
                btnDeleteSavedParam.setVisible(false);
            } else {
                cbSavedParams.visibleProperty().bind(disableValue.not());
                btnSaveSavedParam.visibleProperty().bind(disableValue.not());
                btnDeleteSavedParam.visibleProperty().bind(disableValue.not());
            }

            hbButtons.getChildren().addAll(btnFind, cbSearchInResults, btnAdd, btnReset, btnClear, cbSavedParams, btnSaveSavedParam, btnDeleteSavedParam);
            // prefHeight is still unset here, so the minimum becomes USE_COMPUTED_SIZE and follows
            // the buttons' height.
            hbButtons.setMinHeight(hbButtons.getPrefHeight());

            CssUtil.addClass(btnAdd, "btnAddSearchPane");
        }

        // Typed mode binds these disable properties to the object type selection. JavaFX refuses
        // to set a bound property, so each is unbound before being enabled.
        if (bpSearchParams.getCenter() != null) {
            bpSearchParams.getCenter().disableProperty().unbind();
            bpSearchParams.getCenter().setDisable(false);
        }
        if (bpSearchParams.getBottom() != null) {
            bpSearchParams.getBottom().disableProperty().unbind();
            bpSearchParams.getBottom().setDisable(false);
        }

        // Common rows are rebuilt from the public attribute group each time the mode is chosen. A
        // new ScrollPane takes the shared VBox, and adding it to a new parent removes it from the
        // old one. The preset searchParams are applied once and then dropped. With defaultSearch
        // set, the search runs right away.
        if (searchType == TYPE_COMMON_SIMPLE || searchType == TYPE_COMMON_ADVANCED) {
            if (vbCommonSearchParams == null) {
                vbCommonSearchParams = new VBox(2);
                HBox.setHgrow(vbCommonSearchParams, Priority.ALWAYS);
            }
            setPublicAttributesPaneContent(searchParams);

            ScrollPane sp = new ScrollPane(vbCommonSearchParams);
            sp.setFitToHeight(true);
            sp.setFitToWidth(true);
            bpSearchParams.setCenter(sp);
            correctBPSearchParamHeight();

            if (searchParams != null) {
                searchParams = null;
            }

            if (defaultSearch) {
                btnFind.fire();
            }
        } else if (searchType == TYPE_TYPED) {
            // The typed container and its row listener are created once and reused. The listener
            // is attached to the rows only by the two fill methods, so bulk rebuilds don't resize
            // the panel once per row.
            if (bpTypedParams == null) {
                bpTypedParams = new BorderPane();
                vbTypedSearchParams = new VBox(2);
                HBox.setHgrow(vbTypedSearchParams, Priority.ALWAYS);
                ScrollPane sp = new ScrollPane(vbTypedSearchParams);
                sp.setFitToHeight(true);
                sp.setFitToWidth(true);
                bpTypedParams.setCenter(sp);

                searchParamsChangeListener = change -> {
                    if (bpTypedParams.getCenter() != null && bpTypedParams.getCenter() instanceof ScrollPane) {
                        correctBPSearchParamHeight();
                    }
                };
                // The field keeps only the weak wrapper; searchParamsChangeListener holds the
                // lambda strongly so it stays alive.
                listChangeListener = new WeakListChangeListener<>(searchParamsChangeListener);
            }

            bpSearchParams.setCenter(bpTypedParams);
            // Until an object type is chosen the rows and buttons stay disabled. The type-load
            // task rebinds them while it runs, and its finish unbinds them.
            bpSearchParams.getCenter().disableProperty().bind(cbObjectTypes.getSelectionModel().selectedItemProperty().isNull());
            bpSearchParams.getBottom().disableProperty().bind(cbObjectTypes.getSelectionModel().selectedItemProperty().isNull());
        }
    }

    /**
     * Удаление сохраненного условия поиска, выбранного из списка.
     */
    private void deleteTypedSearchParams() {
        // Deletes only after the confirmation dialog returns 1. The XML stored under the current
        // object type's id is searched for a collection with the selected name, ignoring case. If
        // found, it is removed and the XML is written back. The list entry is removed even when
        // nothing was stored, and the first remaining entry is then selected, or none if the list
        // is empty.
        SearchParamCollection searchParamCollection = cbSavedParams.getSelectionModel().getSelectedItem();
        if (searchParamCollection != null) {

            if (Dialogs.showConfirmation(MessageUtil.getMessage("searchTabMessages", "deleteDialogTitle"),
                    MessageUtil.getMessage("searchTabMessages", "deleteDialogText") + " " + searchParamCollection.getTitle() + "?") == 1) {

                Properties properties = SettingsUtil.getUserData("search_condition");
                Long objecttypeID = cbObjectTypes.getSelectionModel().getSelectedItem().getId();
                String strSaveSearchCondition = properties.getProperty(objecttypeID.toString());
                if (strSaveSearchCondition != null) {
                    Document doc = XMLWorker.getDocumentFromString(strSaveSearchCondition);
                    // Saved collections are found by the item's toString() text, the same key
                    // saveTypedSearchParams writes into the name attribute.
                    Element element = searchSearchCollectionElement(doc, cbSavedParams.getSelectionModel().getSelectedItem().toString());
                    if (element != null) {
                        element.getParentNode().removeChild(element);

                        String output = XMLWorker.getStringFromDocument(doc);
                        if (output != null) {
                            SettingsUtil.putUserDataProperty("search_condition", objecttypeID.toString(), output);
                        }
                    }

                }
                savedSearchParams.remove(searchParamCollection);
                cbSavedParams.getSelectionModel().selectFirst();
            }
        }
    }

    /**
     * Сохранение текущих условий поиска под указанным именем.
     */
    private void saveTypedSearchParams() {
        // Needs a name typed into the combo editor and at least one typed row. Each row's value
        // comes from the first matching source: the dictionary field text when an object id is
        // selected, then the date picker text when the picker is visible, then the plain text
        // field when it is enabled. Otherwise the value is null. The language is the current
        // KaisaData language.
        if (cbSavedParams.getEditor().getText() == null || cbSavedParams.getEditor().getText().isEmpty()) {
            Dialogs.showWarning("", "Не указано имя поискового условия!");
        } else {
            if (vbTypedSearchParams != null && !vbTypedSearchParams.getChildren().isEmpty()) {
                SearchParamCollection spc = new SearchParamCollection(null, cbSavedParams.getEditor().getText());
                for (Node child : vbTypedSearchParams.getChildren()) {
                    if (child instanceof SearchParamPane) {
                        SearchParamPane tsp = (SearchParamPane) child;
                        String value = null;
                        if (tsp.getTfValue() != null) {
                            if (tsp.getSelectedObjID() != null) {
                                value = tsp.getDcValue().getText();
                            } else if (tsp.getDpValue().isVisible() && tsp.getDpValue().getEditor().getText() != null) {
                                value = tsp.getDpValue().getEditor().getText();
                            } else if (!tsp.getTfValue().isDisabled()) {
                                value = tsp.getTfValue().getText();
                            }
                        }
                        spc.getSearchParams().add(new SearchParam(null, tsp.getCbAttribute().getSelectionModel().getSelectedItem().getId(),
                                tsp.getCbSearchCondition().getSelectionModel().getSelectedItem().getId(), KaisaData.language.getId(), value, tsp.getSelectedObjID()));
                    }
                }
                // Only rows that are SearchParamPane instances are added, so an empty collection
                // here means there was nothing to save.
                if (!spc.getSearchParams().isEmpty()) {
                    Properties properties = SettingsUtil.getUserData("search_condition");
                    Long objecttypeID = cbObjectTypes.getSelectionModel().getSelectedItem().getId();
                    String strSaveSearchCondition = properties.getProperty(objecttypeID.toString());
                    Document doc;
                    if (strSaveSearchCondition != null) {
                        doc = XMLWorker.getDocumentFromString(strSaveSearchCondition);
                    } else {
                        doc = XMLWorker.createNewDocument();
                    }
                    if (doc != null) {
                        boolean edit = false;
                        boolean save = false;

                        // The first child of the document is taken as the root that holds all
                        // searchparamcollection elements.
                        Element root = ((Element) doc.getChildNodes().item(0));
                        // A new name is appended and saved without asking. An existing name,
                        // matched ignoring case, has its children removed first, and the
                        // confirmation comes after. If the user declines, save stays false and
                        // nothing is written, so the stored XML keeps the old version.
                        Element searchCollection = searchSearchCollectionElement(doc, spc.toString());
                        if (searchCollection == null) {
                            searchCollection = doc.createElement("searchparamcollection");
                            root.appendChild(searchCollection);
                            searchCollection.setAttribute("name", spc.toString());
                            save = true;
                        } else {
                            edit = true;

                            NodeList childList = searchCollection.getChildNodes();
                            int lenght = childList.getLength();
                            // getChildNodes() is a live list, so children are removed from the
                            // end. Example: with three children it removes item 2, then 1, then 0;
                            // going forward would skip every other node as the indexes shift.
                            for (int i = lenght - 1; i >= 0; i--) {
                                searchCollection.removeChild(childList.item(i));
                            }

                            if (Dialogs.showConfirmation(MessageUtil.getMessage("searchTabMessages", "saveDialogTitle"),
                                    MessageUtil.getMessage("searchTabMessages", "saveDialogText") + " " + spc.toString() + "?") == 1) {
                                save = true;
                            }
                        }

                        if (save) {
                            for (SearchParam param : spc.getSearchParams()) {
                                // Each row becomes <searchparam id=".." searchConditionId=".."
                                // [dictionaryId=".."] [languageId=".."]>value</searchparam>. A
                                // null value leaves the element empty, and a language id of null
                                // or -1 is left out.
                                Element searchParam = doc.createElement("searchparam");
                                String value = param.getValue();
                                if (value != null) {
                                    searchParam.setTextContent(value);
                                }
                                if (param.getDictionaryId() != null) {
                                    searchParam.setAttribute("dictionaryId", param.getDictionaryId().toString());
                                }
                                searchParam.setAttribute("id", param.getAttributeId().toString());
                                searchParam.setAttribute("searchConditionId", param.getSearchConditionId().toString());
                                if (param.getLanguageId() != null && param.getLanguageId() != -1) {
                                    searchParam.setAttribute("languageId", param.getLanguageId().toString());
                                }
                                searchCollection.appendChild(searchParam);
                            }
                            String output = XMLWorker.getStringFromDocument(doc);
                            if (output != null) {
                                SettingsUtil.putUserDataProperty("search_condition", objecttypeID.toString(), output);

                                // An overwrite puts the new collection in the same list position
                                // as the last title matching it ignoring case, so the order is
                                // kept. Selecting it then fires the saved-condition listener,
                                // which rebuilds the rows from what was just saved.
                                if (edit) {
                                    int i;
                                    int pos = -1;
                                    for (i = 0; i < savedSearchParams.size(); i++) {
                                        if (savedSearchParams.get(i).getTitle().equalsIgnoreCase(spc.getTitle())) {
                                            pos = i;
                                        }
                                    }
                                    if (pos != -1) {
                                        savedSearchParams.remove(pos);
                                        savedSearchParams.add(pos, spc);
                                    }
                                } else {
                                    savedSearchParams.add(spc);
                                }
                                cbSavedParams.getSelectionModel().select(spc);
                            }
                        }
                    }
                } else {
                    Dialogs.showWarning("", "Условия не выбраны.");
                }
            }
        }
    }

    /**
     * Returns the first searchparamcollection element whose name attribute equals the given name
     * ignoring case, or null when none does or the element has no name.
     */
    private Element searchSearchCollectionElement(Document doc, String name) {
        NodeList nodeList = doc.getElementsByTagName("searchparamcollection");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element node = (Element) nodeList.item(i);
            org.w3c.dom.Node nameNode = node.getAttributes().getNamedItem("name");
            if (nameNode != null && nameNode.getNodeValue() != null && nameNode.getNodeValue().equalsIgnoreCase(name)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Загрузка настроек поиска.
     *
     * @param objType Выбранный объектный тип.
     * @return Загруженные настройки.
     */
    private ArrayList<SearchParamCollection> getSavedSearchParamsByObjType(ObjType objType) {
        // Reads the saved-conditions XML for this object type id and turns each child of the root
        // into a named collection. Each of its children becomes one SearchParam. The attribute is
        // looked up first among the type's list attributes, then its object attributes. The search
        // condition is looked up in the metadata map for that attribute's type. The language
        // defaults to the current one. Any id that can't be resolved is stored as -1. This runs
        // inside the type-load task, off the FX thread.
        ArrayList<SearchParamCollection> listSearchParamCollection = new ArrayList<>();

        Properties properties = SettingsUtil.getUserData("search_condition");
        String strSaveSearchCondition = properties.getProperty(objType.getId().toString());
        if (strSaveSearchCondition != null) {
            Document doc = XMLWorker.getDocumentFromString(strSaveSearchCondition);
            if (doc != null) {
                NodeList nodeList = doc.getChildNodes().item(0).getChildNodes();
                for (int i = 0; i < nodeList.getLength(); i++) {
                    org.w3c.dom.Node node = nodeList.item(i);
                    if (node != null) {
                        String name = node.getAttributes().getNamedItem("name").getNodeValue();
                        SearchParamCollection collection = new SearchParamCollection(null, name);
                        NodeList attributeNodeList = node.getChildNodes();
                        for (int j = 0; j < attributeNodeList.getLength(); j++) {
                            org.w3c.dom.Node attributeNode = attributeNodeList.item(j);
                            Attribute attribute = null;
                            SearchCondition searchCondition = null;
                            Language language = null;
                            String value = null;
                            Long dictionaryId = null;
                            if (attributeNode.getAttributes().getNamedItem("id") != null && attributeNode.getAttributes().getNamedItem("id").getNodeValue() != null) {
                                Long attributeID = Long.parseLong(attributeNode.getAttributes().getNamedItem("id").getNodeValue());
                                attribute = objType.getListAttributeById(attributeID);
                                if (attribute == null) {
                                    attribute = objType.getObjectAttributeById(attributeID);
                                }
                            }
                            if (attributeNode.getAttributes().getNamedItem("searchConditionId") != null && attributeNode.getAttributes().getNamedItem("searchConditionId").getNodeValue() != null) {
                                if (attribute != null) {
                                    Long searchConditionID = Long.parseLong(attributeNode.getAttributes().getNamedItem("searchConditionId").getNodeValue());
                                    // A condition can be resolved only after its attribute,
                                    // because the condition map is keyed by the attribute's type;
                                    // an unknown attribute therefore also turns the condition id
                                    // into -1.
                                    HashMap<Long, SearchCondition> hmSearchCondiotions = KaisaServer.getAllMetaData().getSearchConditions().get(attribute.getAttributeType());
                                    if (hmSearchCondiotions != null) {
                                        searchCondition = hmSearchCondiotions.get(searchConditionID);
                                    }
                                }
                            }
                            if (attributeNode.getAttributes().getNamedItem("languageId") != null && attributeNode.getAttributes().getNamedItem("languageId").getNodeValue() != null) {
                                Long languageID = Long.parseLong(attributeNode.getAttributes().getNamedItem("languageId").getNodeValue());
                                language = KaisaServer.getLanguages().get(languageID);
                            }
                            if (attributeNode.getAttributes().getNamedItem("dictionaryId") != null && attributeNode.getAttributes().getNamedItem("dictionaryId").getNodeValue() != null) {
                                dictionaryId = Long.parseLong(attributeNode.getAttributes().getNamedItem("dictionaryId").getNodeValue());
                            }
                            // For an element, getTextContent() returns an empty string rather than
                            // null when it has no text. A value saved as null therefore comes back
                            // as "", which the date branch of createTypedSearchParamsPane skips.
                            if (attributeNode.getTextContent() != null) {
                                value = attributeNode.getTextContent();
                            }
                            collection.addSearchParam(new SearchParam(null, attribute != null ? attribute.getId() : -1L,
                                    searchCondition != null ? searchCondition.getId() : -1L, language != null ? language.getId() : KaisaData.language.getId(), value, dictionaryId));
                        }
                        listSearchParamCollection.add(collection);
                    }
                }
            }
        }
        return listSearchParamCollection;
    }

    /**
     * Заполнение панели счетчиков определенного типизированного типа.
     */
    private void fillTypedSearchParamsPane() {
        // Detaches the row listener while rows are cleared and added, so the panel is resized once
        // at the end instead of once per row. On the first call the listener is not yet attached,
        // and removing it does nothing. The saved-condition selection and editor text are cleared,
        // then one row is added for each attribute flagged isSearchDefault.
        if (listChangeListener != null) {
            vbTypedSearchParams.getChildren().removeListener(listChangeListener);
        }
        vbTypedSearchParams.getChildren().clear();

        if (cbSavedParams.getSelectionModel().getSelectedItem() != null) {
            cbSavedParams.getEditor().setText("");
            cbSavedParams.getSelectionModel().clearSelection();
        }
        typedSearchAttributes.stream().filter(Attribute::isSearchDefault).forEach(this::createTypedSearchParamsPane);

        if (listChangeListener != null) {
            correctBPSearchParamHeight();
            vbTypedSearchParams.getChildren().addListener(listChangeListener);
        }
    }

    /**
     * Заполнение панели счетчиков определенного типизированного типа сохраненными значениями.
     *
     * @param searchParamCollection Список параметров поиска.
     */
    public void fillTypedSearchParamsPaneBySavedSearchParam(SearchParamCollection searchParamCollection, boolean disable) {
        // Same detach, rebuild and reattach pattern as fillTypedSearchParamsPane, but the rows
        // come from the given collection. disable locks each row and its delete button, which the
        // preset search uses for dictionary dialogs. The saved-condition selection is left
        // untouched.
        if (listChangeListener != null) {
            vbTypedSearchParams.getChildren().removeListener(listChangeListener);
        }
        vbTypedSearchParams.getChildren().clear();
        for (SearchParam searchParam : searchParamCollection.getSearchParams()) {
            createTypedSearchParamsPane(searchParam.getAttributeId(), searchParam.getSearchConditionId(), searchParam.getValue(), searchParam.getDictionaryId(), disable);
        }
        if (listChangeListener != null) {
            correctBPSearchParamHeight();
            vbTypedSearchParams.getChildren().addListener(listChangeListener);
        }
    }

    /**
     * Создание определенного типизированного типа для текущего объектного типа.
     *
     * @param attr Атрибут.
     */
    public void createTypedSearchParamsPane(Attribute attr) {
        // A null attribute is passed on as id -1, with no condition or value.
        createTypedSearchParamsPane(attr != null ? attr.getId() : -1, null, null, null, false);
    }

    /**
     * Создание определенного типизированного типа для текущего объектного типа.
     *
     * @param attr Атрибут объектного типа.
     */
    public void createTypedSearchParamsPane(
            Long attr,
            Long searchCondition,
            String value,
            Long dictionaryId,
            boolean disable) {
        // Each row gets its own copy of the attribute list. Its delete handler is kept in handlers
        // so the weak wrapper stays alive; the list only grows while the pane exists. The row is
        // added before its values are set. The attribute is chosen by id, falling back to the
        // first one. Without a condition id the row keeps its default condition and ignores the
        // value.
        SearchParamPane tsp = new SearchParamPane(FXCollections.observableArrayList(typedSearchAttributes));
        tsp.setDisable(disable);
        EventHandler<ActionEvent> handler = event -> {
            vbTypedSearchParams.getChildren().remove(tsp);
        };
        handlers.add(handler);
        tsp.getBtnDelete().setOnAction(new WeakEventHandler<ActionEvent>(handler));
        tsp.getBtnDelete().setDisable(disable);
        tsp.setSearchPane(this);
        vbTypedSearchParams.getChildren().add(tsp);

        if (tsp.getCbAttribute().getItems() != null && !tsp.getCbAttribute().getItems().isEmpty()) {
            Attribute attribute = null;
            if (attr != null) {
                attribute = ObjTypeUtil.getAttributeById(cbObjectTypes.getValue(), attr);
            }
            if (attribute != null) {
                tsp.getCbAttribute().getSelectionModel().select(attribute);
            } else {
                tsp.getCbAttribute().getSelectionModel().selectFirst();
            }
            SearchCondition sc = null;
            if (searchCondition != null) {
                if (attribute != null) {
                    // The condition is looked up within the attribute's type when the attribute is
                    // known, and by id alone otherwise.
                    sc = KaisaServer.getSearchCondition(attribute.getAttributeType(), searchCondition);
                } else {
                    sc = KaisaServer.getSearchCondition(searchCondition);
                }
            }
            if (sc != null) {
                tsp.getCbSearchCondition().getSelectionModel().select(sc);
                // Condition type 1 fills the dictionary text and the selected object id. Type 2
                // parses a non-empty value into the date picker with Loader.dateTimeFormatter. Any
                // other type puts the value into the text field.
                if (sc.getType() == 1) {
                    if (value != null) {
                        tsp.getDcValue().setText(value);
                    }
                    if (dictionaryId != null) {
                        tsp.setSelectedObjID(dictionaryId);
                    }
                } else if (sc.getType() == 2) {
                    if (value != null && !value.equalsIgnoreCase("")) {
                        tsp.getDpValue().setValue(LocalDate.parse(value, Loader.dateTimeFormatter));
                    }
                } else if (value != null) {
                    tsp.getTfValue().setText(value);
                }
            }
        }
    }

    /**
     * Очистка значений трех типов счетчиков.
     */
    private void clearSearchParamValues() {

        // Empties the value of every row in the current mode through setSelectedValue(null); the
        // rows and their chosen attributes and conditions stay.
        VBox vbSearchParams = (searchType == TYPE_TYPED) ? vbTypedSearchParams : vbCommonSearchParams;
        if (vbSearchParams != null && !vbSearchParams.getChildren().isEmpty()) {
            vbSearchParams.getChildren().stream()
                    .filter(child -> child instanceof SearchParamPane)
                    .forEach(child -> {
                        SearchParamPane tsp = (SearchParamPane) child;
                        tsp.setSelectedValue(null);
                    });
        }
    }

    /**
     * Создание нового объекта с указанным в комбобоксе объектным типом.
     */
    private void addObject() {
        // Asks the object service, in the background, for new object data for the selected type,
        // passing a null id. If it returns data, a new OBJECT tab is built from it and added, and
        // the build time in milliseconds is logged.
        Task<ObjData> task = new WaitPaneTask<ObjData>(this) {
            @Override
            protected void succeeded() {
                super.succeeded();
                if (getValue() != null) {
                    final ObjType objType = cbObjectTypes.getValue();
                    final DockTab dockTab = new DockTab("OBJECT"); // Класс закладки для карточки объекта
                    dockTab.setObjType(objType);
                    dockTab.setObjData(getValue());
                    dockTab.setCreateMenuItem(true);
                    long start = System.currentTimeMillis();
                    DockManager.addTab(dockTab.build());
                    log.debug("Построение и отрисовка панели объекта: " + (System.currentTimeMillis() - start));
                }
            }

            @Override
            protected ObjData call() throws Exception {
                return objectService.getObjectData(null, cbObjectTypes.getValue().getId(), null, null);
            }
        };

        Loader.execute(task);
    }

    /**
     * Запуск поиска.
     *
     * @param useSearchParams Флаг, указывающий необходимо ли использовать заданные критерии поиска.
     */
    private void doSearch(boolean useSearchParams) {
        // Without criteria the cached collection is dropped and an empty one is used, so the
        // server returns all objects. With criteria, getSearchParamCollection may add to the
        // previous collection when "search in results" is on. objType is null in the common modes.
        if (!useSearchParams) {
            searchParamCollection = null;
        }
        SearchParamCollection searchParams = useSearchParams ? getSearchParamCollection() : new SearchParamCollection();
        final ObjType objType = (searchType == TYPE_TYPED) ? cbObjectTypes.getSelectionModel().getSelectedItem() : null;

        log.debug("Запуск поиска...");
        if (searchType == TYPE_TYPED) {
            log.debug("  Тип поиска: по о.т. " + (objType != null ? objType.toString() : "") + ", ID: " + (objType != null ? objType.getId() : ""));
        } else if(searchType == TYPE_COMMON_SIMPLE) {
            log.debug("  Тип поиска: общий простой");
        } else {
            log.debug("  Тип поиска: общий расширенный");
        }

        log.debug("  Поисковые параметры:");
        searchParams.getSearchParams().forEach(param -> log.debug(param.getAttributeId() + " " + param.getSearchConditionId() + " " + param.getValue()));

        Task<Void> task = new WaitPaneTask<Void>(this) {
            // Set by call() on the worker thread and read by the completion callbacks on the FX
            // thread.
            private ArrayList<SearchResult> searchResults;

            // Unbinds what was bound before execute. If call() had already stored results before
            // the cancel, it still shows them. Unlike succeeded(), it neither refreshes the rows
            // nor finishes the preset-search handling.
            @Override
            protected void cancelled() {
                super.cancelled();

                dockTab.waitProperty().unbind();
                tbTyped.disableProperty().unbind();
                tbCommonSimple.disableProperty().unbind();
                tbCommonAdvanced.disableProperty().unbind();

                bpSearchResults.getChildren().clear();
                if (searchResults != null && !searchResults.isEmpty()) {
                    // The fifth argument is true in both common modes or when the object type's
                    // list mode equals BYLEVEL ignoring case; the last argument is true only in
                    // the common modes.
                    SearchResultsPane srp = new SearchResultsPane(
                            dockTab,
                            searchParams,
                            searchResults,
                            favorite != null ? favorite.getId() : null,
                            (searchType != TYPE_TYPED || objType.getListMode().equalsIgnoreCase("BYLEVEL")),
                            dictionary, (searchType != TYPE_TYPED));
                    // setSearchResultsPane disposes the previous results pane, so each search
                    // releases the one before it.
                    setSearchResultsPane(srp);
                    bpSearchResults.setCenter(srp);

                }
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                dockTab.waitProperty().unbind();
                tbTyped.disableProperty().unbind();
                tbCommonSimple.disableProperty().unbind();
                tbCommonAdvanced.disableProperty().unbind();
                // The old results are removed even when nothing came back, so an empty or failed
                // search leaves the area blank.
                bpSearchResults.getChildren().clear();

                refresh();

                if (searchResults != null && !searchResults.isEmpty()) {
                    SearchResultsPane srp = new SearchResultsPane(
                            dockTab,
                            searchParams,
                            searchResults,
                            favorite != null? favorite.getId() : null,
                            (searchType != TYPE_TYPED || objType.getListMode().equalsIgnoreCase("BYLEVEL")),
                            dictionary, (searchType != TYPE_TYPED));
                    setSearchResultsPane(srp);

                    bpSearchResults.setCenter(srp);

                    // The preset search's paging is applied once: a page or size other than 1 and
                    // 100 updates the new list pane and reloads it. Example: page 3, size 50 calls
                    // setPageSize(50), setPage(3) and refresh(). With a favorite, or default
                    // paging, the favorite is dropped instead. defaultSearch is then cleared so
                    // later searches behave normally.
                    if (defaultSearch) {
                        if (favorite == null && (page != 1 || pageSize != 100)) {
                            if (srp.getObjectsListPane() != null) {
                                srp.setPageSize(pageSize);
                                srp.setPage(page);
                                srp.getObjectsListPane().refresh();
                            }
                        } else {
                            favorite = null;
                        }
                        defaultSearch = false;
                    }
                }
            }

            @Override
            protected Void call() throws Exception {
                // The first search after a favorite is set makes no server call. It builds a
                // single result holding the favorite's stored count for the current object type,
                // and favoriteSearch stops this from happening again. Outside a preset search,
                // later searches drop the favorite.
                if (favorite != null && favoriteSearch) {
                    searchResults = new ArrayList<>();
                    searchResults.add(new SearchResult(objType.getId(), favorite.getCount()));
                    favoriteSearch = false;
                } else {
                    if (!defaultSearch)
                        favorite = null;

                    try {
                        searchResults = KaisaServer.getSearchResults(objType, searchParams, this);
                    } catch (Exception ex) {
                        // The error dialog must open on the FX thread. searchResults stays null,
                        // so succeeded() leaves the results area empty.
                        Platform.runLater(() -> Dialogs.showError(39, ex));
                    }
                }
                return null;
            }
        };

        // tbTyped is also disabled here, so no mode can change while a search runs.
        dockTab.waitProperty().bind(task.runningProperty());
        tbTyped.disableProperty().bind(task.runningProperty());
        tbCommonSimple.disableProperty().bind(task.runningProperty());
        tbCommonAdvanced.disableProperty().bind(task.runningProperty());

        Loader.execute(task);
    }

    /**
     * Collects list panes from the current results: the one inside a SearchResultsPane, or every
     * ObjectsListPane found in the VBox items of a SplitPane. Returns an empty list when there are
     * no results.
     */
    public List<ObjectsListPane> getAllObjectListPane() {
        List<ObjectsListPane> objectsListPanes = new ArrayList<>();
        if (getBpSearchResults() != null && getBpSearchResults().getCenter() != null) {
            if (getBpSearchResults().getCenter() instanceof SearchResultsPane) {
                objectsListPanes.add(((SearchResultsPane) getBpSearchResults().getCenter()).getObjectsListPane());
            } else if (getBpSearchResults().getCenter() instanceof SplitPane) {
                ((SplitPane) getBpSearchResults().getCenter()).getItems().forEach(node -> {
                    ((VBox) node).getChildren().stream().filter((Node pane) -> {
                        return pane instanceof ObjectsListPane;
                    }).forEach((Node pane) -> {
                        objectsListPanes.add((ObjectsListPane) pane);
                    });
                });
            }
        }

        return objectsListPanes;
    }

    /**
     * Returns at most one pane: the ObjectPane shown in the SearchResultsPane's main area, when
     * that is what it currently holds.
     */
    public ArrayList<ObjectPane> getAllObjectPane() {
        ArrayList<ObjectPane> objectPanes = new ArrayList<>();
        if (getBpSearchResults() != null && getBpSearchResults().getCenter() != null) {
            if (getBpSearchResults().getCenter() instanceof SearchResultsPane) {
                SearchResultsPane srp = (SearchResultsPane) getBpSearchResults().getCenter();
                if (srp.getBpMain() != null && srp.getBpMain().getCenter() != null) {
                    if (srp.getBpMain().getCenter() instanceof ObjectPane) {
                        objectPanes.add((ObjectPane) srp.getBpMain().getCenter());
                    }
                }
            }
        }

        return objectPanes;
    }



    /**
     * After a language switch the combos redraw their items only once their item lists are
     * replaced. Each list is swapped for an empty one and back, and the selection is restored by
     * index. The selection listeners return early while MessageUtil.getChangeLanguage() is true.
     * Then every typed row refreshes its own texts.
     */
    public void refreshPaneLangValues() {

        // Переустановка списков, чтобы комбобоксы обновили отображение элементов
        int indexKind = cbObjectTypeKinds.getSelectionModel().getSelectedIndex();
        int indexObjType = cbObjectTypes.getSelectionModel().getSelectedIndex();

        cbObjectTypeKinds.getSelectionModel().clearSelection();
        ObservableList<ObjTypeKind> items = cbObjectTypeKinds.getItems();
        cbObjectTypeKinds.itemsProperty().unbind();
        cbObjectTypeKinds.setItems(FXCollections.emptyObservableList());
        cbObjectTypeKinds.setItems(items);
        cbObjectTypeKinds.getSelectionModel().select(indexKind);

        cbObjectTypes.getSelectionModel().clearSelection();
        ObservableList<ObjType> objTypeitems = cbObjectTypes.getItems();
        cbObjectTypes.itemsProperty().unbind();
        cbObjectTypes.setItems(FXCollections.emptyObservableList());
        cbObjectTypes.setItems(objTypeitems);
        cbObjectTypes.getSelectionModel().select(indexObjType);

        if (vbTypedSearchParams != null && !vbTypedSearchParams.getChildren().isEmpty()) {
            vbTypedSearchParams.getChildren().forEach(child -> {
                if (child instanceof SearchParamPane) {
                    SearchParamPane tsp = (SearchParamPane) child;
                    tsp.refreshPaneLangValues();
                }
            });
        }
    }

    /**
     * Builds the collection with a null name, which is what doSearch uses.
     */
    public SearchParamCollection getSearchParamCollection() {
        return getSearchParamCollection(null);
    }

    /**
     * Получение критериев поиска. Если был сброс, формируется новый список критериев поиска иначе - дополняется тем, что уже есть.
     *
     * @return Текущие выводимые на панель критерии поиска.
     */
    public SearchParamCollection getSearchParamCollection(String name) {
        // Rows are added to the previous collection only when one exists, typed mode is on and
        // "search in results" is selected. Their ids then continue from the last stored id plus
        // one; otherwise a new collection is started and ids start at 1. Example: a first search
        // stamps its rows with id 1; a search in its results stamps the new rows with 2. Only rows
        // whose id is null or 1 are stamped.
        long i = 1;
        if (searchParamCollection != null && tbTyped.isSelected() && cbSearchInResults.isSelected())  {
            if ((searchParamCollection.getSearchParams() != null && searchParamCollection.getSearchParams().size() > 0 && searchParamCollection.getSearchParams().get(searchParamCollection.getSearchParams().size() - 1).getId() != null)) {
                i = searchParamCollection.getSearchParams().get(searchParamCollection.getSearchParams().size() - 1).getId() + 1;
            }
        } else {
            searchParamCollection = new SearchParamCollection(null, name);
        }
        VBox vbSearchParams = (searchType == TYPE_TYPED) ? vbTypedSearchParams : vbCommonSearchParams;
        if (vbSearchParams != null && !vbSearchParams.getChildren().isEmpty()) {
            long finalI = i;
            vbSearchParams.getChildren().stream()
                    .filter(child -> child instanceof SearchParamPane)
                    .forEach(child -> {
                        SearchParamPane tsp = (SearchParamPane) child;
                        // A non-empty name is passed to the row as true.
                        SearchParam searchParam = tsp.getSearchParam(name != null && !name.isEmpty());
                        if (searchParam != null) {
                            if (searchParam.getId() == null || searchParam.getId() == 1){
                                searchParam.setId(finalI);
                            }
                            searchParamCollection.addSearchParam(searchParam);
                        }
                    });
        }
        return searchParamCollection;
    }

    /**
     * Заполнение панели с простыми и расширенными счетчиками.
     */
    private void setPublicAttributesPaneContent(List<SearchParam> searchParams) {
        // Rebuilds the common rows, one per public attribute in group 0 (simple) or 1 (advanced),
        // each row offering only its own attribute. Each preset parameter is then matched to rows
        // by attribute id. Its condition is looked up through the field objType when that resolves
        // the attribute, and by id alone otherwise. Condition type 1 fills the dictionary text and
        // object id; every other type goes to the text field, with no date branch here.
        vbCommonSearchParams.getChildren().clear();
        PublicAttributeGroup paGroupAdvanced = KaisaServer.getPublicAttributesGroups().get(searchType == TYPE_COMMON_SIMPLE ? 0 : 1);
        if (paGroupAdvanced != null) {
            for (PublicAttribute pa : paGroupAdvanced.getPublicAttributes()) {
                SearchParamPane tsp = new SearchParamPane(FXCollections.observableArrayList(pa));
                tsp.getCbAttribute().getSelectionModel().selectFirst();
                tsp.setSearchPane(this);
                vbCommonSearchParams.getChildren().add(tsp);
            }
        }

        if (searchParams != null) {
            for (SearchParam searchParam : searchParams) {
                for (Node node : vbCommonSearchParams.getChildren()) {
                    SearchParamPane tsp = (SearchParamPane) node;
                    if (tsp.getCbAttribute().getSelectionModel().getSelectedItem().getId().equals(searchParam.getAttributeId())) {
                        Attribute attribute = ObjTypeUtil.getAttributeById(objType, searchParam.getAttributeId());
                        SearchCondition searchCondition =
                                attribute != null ? KaisaServer.getSearchCondition(attribute.getAttributeType(), searchParam.getSearchConditionId()) : KaisaServer.getSearchCondition(searchParam.getSearchConditionId());
                        tsp.getCbSearchCondition().getSelectionModel().select(searchCondition);
                        if (searchCondition.getType() == 1) {
                            if (searchParam.getValue() != null) {
                                tsp.getDcValue().setText(searchParam.getValue());
                            }
                            if (searchParam.getDictionaryId() != null) {
                                tsp.setSelectedObjID(searchParam.getDictionaryId());
                            }
                        } else {
                            if (searchParam.getValue() != null) {
                                tsp.getTfValue().setText(searchParam.getValue());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Установка текстовых значений вкладки.
     */
    public void setText() {
        // Sets the tab title and all texts from the searchTabMessages bundle. The saved-condition
        // and typed-row tooltips are set only in typed mode. The bottom-bar buttons are read
        // unconditionally, so this needs build() to have fired a mode toggle first. List panes in
        // the results area, shown alone or in tabs, update their own texts.
        ResourceBundle rbSearchTabMessages = MessageUtil.getResourceBundle("searchTabMessages");

        setTitle();

        VBox vbSearchParams = (searchType == TYPE_TYPED) ? vbTypedSearchParams : vbCommonSearchParams;
        if (vbSearchParams != null && !vbSearchParams.getChildren().isEmpty()) {
            vbSearchParams.getChildren().forEach(child -> {
                if (child instanceof SearchParamPane) {
                    SearchParamPane tsp = (SearchParamPane) child;

                    tsp.getBtnDelete().setTooltip(ButtonUtil.getTooltip(rbSearchTabMessages.getString("btnDelete")));
                }
            });
        }

        if (searchType == TYPE_TYPED) {
            btnAdd.setTooltip(ButtonUtil.getTooltip(rbSearchTabMessages.getString("btnAdd")));
            btnReset.setTooltip(ButtonUtil.getTooltip(rbSearchTabMessages.getString("btnReset")));
            cbSearchInResults.setTooltip(ButtonUtil.getTooltip(rbSearchTabMessages.getString("cbSearchInResults")));
            cbSavedParams.setPromptText(rbSearchTabMessages.getString("lblSavedParams"));
            btnSaveSavedParam.setTooltip(ButtonUtil.getTooltip(rbSearchTabMessages.getString("btnSave")));
            btnDeleteSavedParam.setTooltip(ButtonUtil.getTooltip(rbSearchTabMessages.getString("btnDelete")));
        }
        tbCommonSimple.setTooltip(ButtonUtil.getTooltip(rbSearchTabMessages.getString("rbSearchTypeCommonSimple")));
        tbCommonAdvanced.setTooltip(ButtonUtil.getTooltip(rbSearchTabMessages.getString("rbSearchTypeCommonAdvanced")));
        tbTyped.setTooltip(ButtonUtil.getTooltip(rbSearchTabMessages.getString("rbSearchTypeTyped")));

        btnCancel.setText(rbSearchTabMessages.getString("btnCancel"));

        if (btnAddObject != null) {
            btnAddObject.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("objectListPaneMessages", "btnAdd")));
        }

        btnFind.setTooltip(ButtonUtil.getTooltip(rbSearchTabMessages.getString("btnFind")));
        btnClear.setTooltip(ButtonUtil.getTooltip(rbSearchTabMessages.getString("btnClear")));
        btnList.setText(rbSearchTabMessages.getString("btnList"));
        btnListSmall.setTooltip(ButtonUtil.getTooltip(rbSearchTabMessages.getString("btnList")));
        btnHideSearch.setTooltip(ButtonUtil.getTooltip(rbSearchTabMessages.getString("btnHideSearch")));

        if (bpSearchResults.getCenter() != null) {
            if (bpSearchResults.getCenter() instanceof ObjectsListPane) {
                ((ObjectsListPane) bpSearchResults.getCenter()).setText();
            } else if (bpSearchResults.getCenter() instanceof TabPane) {
                ((TabPane) bpSearchResults.getCenter()).getTabs().forEach(tab -> {
                    if (tab.getContent() != null && tab.getContent() instanceof ObjectsListPane) {
                        ((ObjectsListPane) tab.getContent()).setText();
                    }
                });
            }
        }
    }

    /**
     * Keeps the part of the current title between its first space and its first colon, and puts
     * the localized search word before it and the mode after it. Example: "Search 2: Simple" keeps
     * "2" and becomes "<search> 2: <typed short> <selected type>". The current title is therefore
     * expected to contain a colon.
     */
    private void setTitle() {
        ResourceBundle rbSearchTabMessages = MessageUtil.getResourceBundle("searchTabMessages");

        String oldTitle = dockTab.getTitle().substring(0, dockTab.getTitle().indexOf(":"));
        oldTitle = oldTitle.substring(oldTitle.indexOf(" ") + 1);

        StringBuilder title = new StringBuilder(rbSearchTabMessages.getString("btnSearch"));
        title.append(" ");
        title.append(oldTitle);
        title.append(": ");

        if (searchType == SearchPane.TYPE_COMMON_SIMPLE) {
            title.append(rbSearchTabMessages.getString("rbSearchTypeCommonSimpleShort"));
        } else if (searchType == SearchPane.TYPE_COMMON_ADVANCED) {
            title.append(rbSearchTabMessages.getString("rbSearchTypeCommonAdvancedShort"));
        } else if (searchType == SearchPane.TYPE_TYPED) {
            title.append(rbSearchTabMessages.getString("rbSearchTypeTypedShort"));
            title.append(" ");
            title.append(cbObjectTypes.getSelectionModel().getSelectedItem() == null ? "" : cbObjectTypes.getSelectionModel().getSelectedItem());
        }
        dockTab.setTitle(title.toString());
    }

    /**
     * Обновление панелей критериев поиска.
     */
    public void refresh() {
        // Each row of the current mode refreshes itself; succeeded() in doSearch calls this before
        // showing new results.
        VBox vbSearchParams = (searchType == TYPE_TYPED) ? vbTypedSearchParams : vbCommonSearchParams;
        if (vbSearchParams != null && !vbSearchParams.getChildren().isEmpty()) {
            vbSearchParams.getChildren().forEach(child -> {
                if (child instanceof SearchParamPane) {
                    SearchParamPane tsp = (SearchParamPane) child;
                    tsp.refresh();
                }
            });
        }
    }

    public void setDockTab(DockTab dockTab) {
        this.dockTab = dockTab;
    }

    public BorderPane getBpSearchParams() {
        return bpSearchParams;
    }

    public BorderPane getBpSearchResults() {
        return bpSearchResults;
    }

    public ToggleButton getTbCommonSimple() {
        return tbCommonSimple;
    }

    public ToggleButton getTbCommonAdvanced() {
        return tbCommonAdvanced;
    }

    public ComboBox<ObjTypeKind> getCbObjectTypeKinds() {
        return cbObjectTypeKinds;
    }

    public ComboBox<ObjType> getCbObjectTypes() {
        return cbObjectTypes;
    }

    public Button getBtnFind() {
        return btnFind;
    }

    public VBox getVbCommonSearchParams() {
        return vbCommonSearchParams;
    }

    public Button getBtnList() {
        return btnList;
    }

    /**
     * Dictionary dialogs can watch the property form below to learn when the first object type
     * load has finished.
     */
    public boolean getDictionaryDialogReady() {
        return dictionaryDialogReady.get();
    }

    public BooleanProperty dictionaryDialogReadyProperty() {
        return dictionaryDialogReady;
    }

    public void setDictionaryDialogReady(boolean dictionaryDialogReady) {
        this.dictionaryDialogReady.set(dictionaryDialogReady);
    }

    public int getSearchType() {
        return searchType;
    }

    /**
     * Takes effect at build() and sets which toggle starts selected; later changes should go
     * through the toggles so searchHandle rebuilds the panel.
     */
    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    public boolean isDefaultSearch() {
        return defaultSearch;
    }

    /**
     * Read when the first object type finishes loading and again after the first successful
     * search, which clears it.
     */
    public void setDefaultSearch(boolean defaultSearch) {
        this.defaultSearch = defaultSearch;
    }

    public List<SearchParam> getSearchParams() {
        return searchParams;
    }

    /**
     * Preset criteria applied once: to the typed rows in the type-load finish step, or to the
     * common rows, after which createSearchParamsContentPane clears the field.
     */
    public void setSearchParams(List<SearchParam> searchParams) {
        this.searchParams = searchParams;
    }

    public List<SortParam> getSortParams() {
        return sortParams;
    }

    public void setSortParams(List<SortParam> sortParams) {
        this.sortParams = sortParams;
    }

    public Favorite getFavorite() {
        return favorite;
    }

    /**
     * A favorite makes the first search show its stored count without a server query.
     */
    public void setFavorite(Favorite favorite) {
        this.favorite = favorite;
    }

    /**
     * Applied only by the first search of a preset run, and only when page and size are not 1 and
     * 100.
     */
    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public ComboBox<SearchParamCollection> getCbSavedParams() {
        return cbSavedParams;
    }

    public ObservableList<SearchParamCollection> getSavedSearchParams() {
        return savedSearchParams;
    }

    /**
     * Stops btnFind from reacting to Enter or clicks and disposes the results pane.
     * ClearUtil.clearFields is then applied to this pane.
     */
    public void dispose() {
        if (btnFind != null) {
            btnFind.setDefaultButton(false);
            btnFind.setOnAction(null);
        }
        if (searchResultsPane != null) {
            searchResultsPane.dispose();
            searchResultsPane = null;
        }

        ClearUtil.clearFields(this);
    }

    /**
     * Disposes the pane being replaced, so only the latest results pane stays live.
     */
    private void setSearchResultsPane(SearchResultsPane searchResultsPane) {
        if (this.searchResultsPane != null) {
            this.searchResultsPane.dispose();
        }
        this.searchResultsPane = searchResultsPane;
    }

    public DockTab getDockTab() {
        return dockTab;
    }
}
