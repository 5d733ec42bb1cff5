/*
 * Builds a docking tab that fills itself with a search pane, an object card, a video viewer or an
 * image viewer, depending on its type string, and mirrors itself as an entry in the main window's
 * tab menu. The object card is either the generic ObjectPane or an FXML-defined custom pane. A
 * caller constructs the tab, sets any extra data through setters, then calls build, which checks
 * the menu limit, computes the title, creates content and registers the menu entry. Content reads
 * the fields only during build, so setters called afterwards don't change it. The waiting property
 * drives a spinner in the tab header, and closing goes through requestClose, which lets listeners
 * veto before the tab is removed and its closed handler clears content. The two switch methods
 * replace an object card's content in place and carry its edit state across.
 */
package com.velmeria.kaisa.desktopClient.ui.docking;

import com.velmeria.kaisa.desktopClient.SpringStageLoader;
import com.velmeria.kaisa.desktopClient.errors.TooManyTabsException;
import com.velmeria.kaisa.desktopClient.errors.TooManyTabsHandler;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.service.ViewService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.customFxml.CustomObjPane;
import com.velmeria.kaisa.desktopClient.ui.component.dictionary.IDictionaryPane;
import com.velmeria.kaisa.desktopClient.ui.controllers.ImageViewerController;
import com.velmeria.kaisa.desktopClient.ui.controllers.VideoViewerController;
import com.velmeria.kaisa.desktopClient.ui.controllers.customFxml.CustomFMXLController;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.search.SearchPane;
import com.velmeria.kaisa.desktopClient.ui.docking.search.SearchParamPane;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.ui.table.TablePane;
import com.velmeria.kaisa.desktopClient.util.ClearUtil;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Favorite;
import com.velmeria.kaisa.model.Multimedia;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ObjTypeKind;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SortParam;
import com.velmeria.kaisa.model.ViewSetting;
import com.velmeria.kaisa.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends Tab so it can sit in any TabPane; most fields are inputs read once, during build and
 * createContent.
 */
public class DockTab extends Tab {
    public static Logger log = LogManager.getLogger(DockTab.class);

    /**
     * Type tags are compared case-insensitively in build and createContent, while the close
     * handler compares TYPE_VIDEO_VIEWER with exact case.
     */
    public static final String TYPE_SEARCH = "SEARCH";
    public static final String TYPE_OBJECT = "OBJECT";
    public static final String TYPE_REPORT = "REPORT";
    public static final String TYPE_IMAGE_VIEWER = "TYPE_IMAGE_VIEWER";
    public static final String TYPE_VIDEO_VIEWER = "TYPE_VIDEO_VIEWER";

    /**
     * Holds one of the TYPE_ constants and chooses the content built in createContent; the
     * pane-switch methods reset it to TYPE_OBJECT.
     */
    private String type;

    private String title;

    /**
     * Header graphic shared with the waiting listener; it is created in build, so setTitle
     * installs it as the graphic only once build has run.
     */
    private HBox hbTitle;

    /**
     * When true, the header shows a 20x20 progress spinner; when false, the header graphic is
     * emptied.
     */
    private SimpleBooleanProperty waiting;

    //Вкладки МРМ
    public static final int TAB_STATUS_NORMAL = 0;
    public static final int TAB_STATUS_DETACHED = 1;
    public static final int TAB_STATUS_MAXIMIZED = 2;
    /**
     * The menu handler acts only on tabs with TAB_STATUS_NORMAL, and before selecting one it
     * restores any other tab with TAB_STATUS_MAXIMIZED.
     */
    private int status;

    /**
     * Static, so one value is shared by every tab rather than held per instance.
     */
    private static SearchParamPane lastFocusedSearchParamPane;

    // Вкладка - дилог
    private boolean isDialog;

    // Создание содержимого
    private boolean contentNeeded;

    // Создание пункта в главном меню
    private boolean createMenuItem;

    // Данные, необходмые для просмотра и редактирования объектов
    private ObjTypeKind objTypeKind;

    /**
     * Required for object tabs built with a null title or as a draft with a copy, because its
     * toString forms the title.
     */
    private ObjType objType;

    private Obj parentObject;

    /**
     * Only the first value that the map's iteration yields is read in this class, for its id, when
     * building a draft object tab.
     */
    private HashMap<Long, Obj> copyObj;

    private TablePane objectsListPane;

    // Избранное
    private Favorite favorite;

    //Черновик - true
    private boolean isDraft;

    /**
     * Search inputs searchParams, sortParams, defaultSearch, searchType, page and pageSize are
     * copied into SearchPane before its build; unless set, searchType is 2, page is 1 and pageSize
     * is 100.
     */
    private List<SearchParam> searchParams;

    private List<SortParam> sortParams;

    private boolean defaultSearch;

    private int searchType = 2;

    private int page = 1;

    private int pageSize = 100;

    private boolean showTitleObjType = true;

    private boolean showWindowsInsteadTabs;

    /**
     * These handler fields keep strong references to lambdas that are registered only through Weak
     * wrappers; without the fields the lambdas could be garbage collected and would stop firing.
     */
    private ChangeListener<Boolean> changeListener;

    private EventHandler<ActionEvent> miTabHandler;

    private EventHandler<ActionEvent> ftHandler;

    private EventHandler<Event> closeHandler;

    /**
     * Its view setting map decides whether a default custom FXML view replaces ObjectPane, and its
     * object's name and id feed the title.
     */
    private ObjData objData;

    /**
     * Passed to both viewers, and through CustomObjPane.getObjId together with objData to the
     * custom controller.
     */
    private Long objId;

    /**
     * attribute and ext are handed to the video viewer's init.
     */
    private Attribute attribute;

    /**
     * attributeId, serial, pages, pageExts, pdf, storageId and searchParamCollection are handed to
     * the image viewer's init when multimedia is null.
     */
    private Long attributeId;

    private Long serial;

    private ArrayList<Long> pages;

    private ArrayList<String> pageExts;

    private String ext;

    private boolean pdf;

    private Long storageId;

    /**
     * When non-null, the image viewer is initialised from this alone and the per-field values are
     * ignored.
     */
    private Multimedia multimedia;

    private IDictionaryPane dictionaryPane;

    /**
     * Handed to DockManager.setCurrentTab whenever this tab's selection changes.
     */
    private Tab currentObjectInfoTab;

    private SearchParamCollection searchParamCollection;

    /**
     * Controller of loaded FXML content, either a CustomFMXLController for custom object views or
     * a VideoViewerController; the ObjectPane and image viewer branches don't assign it.
     */
    private Object controller;

    private boolean openDictionaryDialogNewWindow = false;

    /**
     * Bare tab of the given type with no title, content created on build and no menu entry.
     */
    public DockTab(String type) {
        this(null, type, true, null, null, null, null, null, false, false, null);
    }

    /**
     * Stores inputs only; content and the menu entry come later from build. Each construction also
     * re-registers the default uncaught-exception handler and the Escape key handler on the main
     * dock pane.
     */
    public DockTab(String title, String type, boolean contentNeeded, ObjTypeKind objTypeKind, ObjType objType, Obj parentObject, HashMap<Long, Obj> copyObj, ObjectsListPane objectsListPane, boolean createMenuItem, boolean isDialog, Favorite favorite) {
        this.type = type;
        this.isDialog = isDialog;
        this.title = title;
        this.contentNeeded = contentNeeded;
        this.createMenuItem = createMenuItem;
        this.objTypeKind = objTypeKind;
        this.objType = objType;
        this.parentObject = parentObject;
        this.copyObj = copyObj;
        this.objectsListPane = objectsListPane;
        this.favorite = favorite;

        this.waiting = new SimpleBooleanProperty(false);

        this.status = TAB_STATUS_NORMAL;

        // On close the content is dropped, and for a video viewer the stored controller, read as
        // VideoViewerController, is disposed.
        closeHandler = (Event event) -> {
            this.setContent(null);

            if (Objects.equals(this.getType(), TYPE_VIDEO_VIEWER)) {
                VideoViewerController controller = this.getController();
                controller.dispose();
            }
        };

        // Wrapped weakly; the closeHandler field holds the strong reference.
        this.setOnClosed(new WeakEventHandler<Event>(closeHandler));

        // Installs a TooManyTabsHandler as the JVM-wide default handler for exceptions that no
        // thread catches, such as a TooManyTabsException left uncaught from build.
        Thread.setDefaultUncaughtExceptionHandler(new TooManyTabsHandler());

        // A static method reference, so repeated constructions install the same logic; it replaces
        // any earlier key-pressed handler on the main dock pane.
        Loader.getMainController().getDpMain().setOnKeyPressed(DockTab::handleEscapeKey);
    }

    /**
     * Walks from the key event's target up the scene graph to the nearest TabPane whose selected
     * tab is a DockTab, and lets that tab handle Escape. Panes selecting other tab kinds are
     * passed over, so with nested panes the innermost qualifying one wins; a non-Node target, or
     * no such pane, does nothing.
     */
    private static void handleEscapeKey(KeyEvent event) {
        if (event.getCode() != KeyCode.ESCAPE) {
            return;
        }

        Node node = event.getTarget() instanceof Node ? (Node) event.getTarget() : null;
        for (; node != null; node = node.getParent()) {
            if (node instanceof TabPane && ((TabPane) node).getSelectionModel().getSelectedItem() instanceof DockTab) {
                ((DockTab) ((TabPane) node).getSelectionModel().getSelectedItem()).handleEscape();
                return;
            }
        }
    }

    /**
     * Call once, after the constructor and any setters. It throws TooManyTabsException when the
     * main tab menu already holds exactly 20 entries, before creating any UI; only tabs built with
     * createMenuItem add entries.
     */
    public DockTab build() {
        List<MenuItem> tabs = Loader.getMainController().getmTabs().getItems();

        if (tabs.size() == 20) {
            throw new TooManyTabsException();
        }

        hbTitle = new HBox();
        hbTitle.setSpacing(5);
        hbTitle.setAlignment(Pos.CENTER);

        // For a draft with no objData and a non-empty copy whose first value is non-null, the
        // title is the type name plus the copy's id when IDs are shown. For example, type Contract
        // with a null id gives "Contract (ID: ...)". This overrides any title passed to the
        // constructor.
        if (type.equalsIgnoreCase(TYPE_OBJECT)) {
            if (isDraft && objData == null){
                if (copyObj != null && !copyObj.values().isEmpty() && copyObj.values().iterator().next() != null) {
                    Long objID = copyObj.values().iterator().next().getId();
                    this.title = objType.toString();
                    if (SettingsUtil.isShowIdObject()){
                        this.title += " (ID: " + (objID != null ? objID.toString() : "...") + ")";
                    }
                }
            }

            // Otherwise a missing title is built from the type name, then ". " and the object name
            // when present, then the id. For example, Contract with name A-7 and id 42 and IDs
            // shown gives "Contract. A-7 (ID: 42)", and with no objData it gives "Contract (ID:
            // ...)".
            if (this.title == null) {
                this.title = objType.toString() + (objData != null && objData.getObj() != null && objData.getObj().getName() != null ? ". " + objData.getObj().getName() : "");
                if (SettingsUtil.isShowIdObject()){
                    this.title += " (ID: " + (objData != null && objData.getObj() != null && objData.getObj().getId() != null ? objData.getObj().getId() : "...") + ")";
                }
            }
        }

        // Non-object tabs without a title show "tab". No menu entry exists yet at this point, so
        // setTitle's menu loop finds nothing, and the entry created below takes the already
        // stripped title directly.
        setTitle(this.title == null ? "tab" : this.title);

        // Rebuilds the header on every change of waiting: it is cleared, and a spinner is added
        // only when the new value is true.
        this.changeListener = (ObservableValue<? extends Boolean> ov, Boolean oldV, Boolean newV) -> {
            hbTitle.getChildren().clear();

            if (newV){
                ProgressIndicator pin = new ProgressIndicator();
                pin.setMaxSize(20, 20);
                hbTitle.getChildren().addAll(pin);
            }
        };

        waiting.addListener(new WeakChangeListener<Boolean>(changeListener));

        // Content must exist before the draft block below, which inspects getContent.
        if (contentNeeded){
            createContent();
        }

        // The menu entry keeps this tab as user data, and setTitle later finds the entry through
        // that reference to rename it.
        if (createMenuItem) {
            final MenuItem miTab = new MenuItem(this.title);
            miTab.setUserData(this);

            // Choosing the entry of a normal tab first restores any other maximized tab by firing
            // the first context-menu item of the main DockPane, then selects this tab; a Stage in
            // user data is brought to front instead. A DockTab with detached or maximized status
            // falls into neither branch, so nothing happens.
            miTabHandler = (ActionEvent event) -> {
                if (miTab.getUserData() != null) {
                    if (miTab.getUserData() instanceof DockTab && ((DockTab) (miTab.getUserData())).getStatus() == DockTab.TAB_STATUS_NORMAL) {

                        // Восстанавливаем максимальную вкладку
                        for (MenuItem menuItem : Loader.getMainController().getmTabs().getItems()) {
                            if (menuItem.getUserData() == null)
                                continue;

                            if (!(menuItem.getUserData() instanceof DockTab))
                                continue;

                            DockTab dockTab = (DockTab) (menuItem.getUserData());

                            if (dockTab == this)
                                continue;

                            if (dockTab.getStatus() == DockTab.TAB_STATUS_MAXIMIZED) {
                                int position = 0; // На уровне DockPane
                                // Takes the main dock pane's first item as the DockPane whose tab
                                // pane context menu is fired.
                                DockPane dp = (DockPane) Loader.getMainController().getDpMain().getItems().get(position);

                                ((MenuItem) dp.getTabPane().getContextMenu().getItems().get(0)).fire();

                                break;
                            }
                        }

                        // getTabPane is read at click time, so the tab must still be in a pane
                        // when its entry is chosen.
                        TabPane tp = getTabPane();
                        tp.getSelectionModel().select(DockTab.this);
                    } else if (miTab.getUserData() instanceof Stage) {
                        ((Stage) miTab.getUserData()).toFront();
                    }
                }
            };

            miTab.setOnAction(new WeakEventHandler<ActionEvent>(miTabHandler));

            Loader.getMainController().addTab(miTab);
        }

        // A draft object card built on ObjectPane takes the id of the copy's first value and is
        // forced into edit mode; a custom FXML view skips this step.
        if (type.equalsIgnoreCase(TYPE_OBJECT) && isDraft && getContent() instanceof ObjectPane){
            ObjectPane objectPane = (ObjectPane) getContent();

            if (copyObj != null) {
                if (!copyObj.values().isEmpty() && copyObj.values().iterator().next() != null) {
                    objectPane.getObj().setId(copyObj.values().iterator().next().getId());
                    objectPane.setEdit(true);
                    objectPane.forceEdit(true);
                }
            }
        }

        // JavaFX fires this both when the tab becomes selected and when it loses selection, so
        // DockManager receives this tab's currentObjectInfoTab on either change.
        setOnSelectionChanged(event -> {
            DockManager.setCurrentTab(getCurrentObjectInfoTab());
        });

        return this;
    }

    /**
     * Convenience constructors for tabs without a parent object, copy or list pane.
     */
    public DockTab(String title, String type, boolean contentNeeded, boolean createMenuItem) {
        this(title, type, contentNeeded, null, null, null, null, null, createMenuItem, false, null);
    }

    public DockTab(String title, String type, ObjTypeKind objTypeKind, ObjType objType, boolean contentNeeded, boolean createMenuItem, Favorite favorite) {
        this(title, type, contentNeeded, objTypeKind, objType, null, null, null, createMenuItem, false, favorite);
    }

    /**
     * Creates content from the type and the fields set so far; REPORT or an unrecognised type
     * leaves the content empty.
     */
    private void createContent() {
        if (type.equalsIgnoreCase(TYPE_SEARCH)) {
            // Search inputs are pushed into the pane before its build, which must come last.
            SearchPane searchPane = new SearchPane(this, objTypeKind, objType, favorite);

            searchPane.setSearchParams(getSearchParams());
            searchPane.setSortParams(getSortParams());
            searchPane.setDefaultSearch(isDefaultSearch());
            searchPane.setSearchType(searchType);
            searchPane.setPage(page);
            searchPane.setPageSize(pageSize);

            searchPane.build();

            setContent(searchPane);
        } else if (type.equalsIgnoreCase(TYPE_OBJECT)) {
            boolean  foundDefaultCustomView = false;

            // Looks for the first view setting that is marked default and counts as custom per
            // ViewService; its value holds FXML text.
            if (objData != null && objData.getViewSettingMap() != null) {
                Optional<Map.Entry<Long, ViewSetting>> defaultCustomSetting = objData.getViewSettingMap().
                        entrySet().stream().
                        filter(viewSettingEntry -> {
                            ViewSetting viewSetting = viewSettingEntry.getValue();

                            return viewSetting != null &&
                                    viewSetting.isDefaultView() &&
                                    ViewService.settingIsCustom(viewSetting);
                        }).
                        findFirst();

                if (defaultCustomSetting.isPresent() &&
                        defaultCustomSetting.get().getValue() != null &&
                        defaultCustomSetting.get().getValue().getValue() != null) {
                        // The flag is set before loading, so an IOException here leaves the tab
                        // without content instead of falling back to ObjectPane.
                        foundDefaultCustomView = true;
                        FXMLLoader loader = new FXMLLoader();
                        String fxmlString = defaultCustomSetting.get().getValue().getValue();
                        // The FXML text is parsed from its UTF-8 bytes, and the controller it
                        // declares must be a CustomFMXLController for the assignment below.
                        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(fxmlString.getBytes(Charset.forName("UTF-8")))) {
                            CustomObjPane customObjPane = loader.load(byteArrayInputStream);
                            CssUtil.setFontSize(customObjPane);
                            CustomFMXLController customController  =  loader.getController();
                            customController.init(this, CustomObjPane.getObjId(objId, objData),
                                    objData,
                                    objType,
                                    parentObject,
                                    copyObj,
                                    objectsListPane,
                                    customObjPane,
                                    false);

                            customController.selectItemInViewSettingCombobox(defaultCustomSetting.get().getValue());
                            controller = customController;
                            setContent(customObjPane);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The error dialog is deferred through Platform.runLater, while the
                            // viewer branches below show it directly.
                            Platform.runLater(() -> {
                                Dialogs.showError(14, e);
                            });
                        }
                }
            }

            // Used when no default custom view was found; the title-type flag and the dictionary
            // pane are set before build.
            if (!foundDefaultCustomView) {
                ObjectPane objectPane = new ObjectPane(this, objData, parentObject, copyObj, objectsListPane, isDialog);
                objectPane.setShowTitleObjType(showTitleObjType);
                objectPane.setDictionaryAttributePane(dictionaryPane);
                objectPane.build();

                setContent(objectPane);
            }
        } else if (type.equalsIgnoreCase(TYPE_REPORT)) {
            // Report tabs get no content here
        } else if (type.equalsIgnoreCase(TYPE_VIDEO_VIEWER)) {
            try {
                // Loads the video viewer from a classpath FXML resource and stores its controller
                // so that the close handler can dispose it.
                final URL url = DockTab.class.getResource("/fxml/videoViewer.fxml");
                FXMLLoader fxmlLoader = new FXMLLoader(url);
                fxmlLoader.setLocation(url);
                fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
                Parent rootVideoViewer = (Parent) fxmlLoader.load();

                CssUtil.setFontSize(rootVideoViewer);

                VideoViewerController videoViewerController = (VideoViewerController) fxmlLoader.getController();

                videoViewerController.init(objId, attribute, serial, ext);
                controller = videoViewerController;
                setContent(rootVideoViewer);
            } catch (IOException e) {
                log.error("Error", e);
                Dialogs.showError(14, e);
            }
        } else if (type.equalsIgnoreCase(TYPE_IMAGE_VIEWER)) {
            try {
                // The loader comes from SpringStageLoader; this branch doesn't store the
                // controller in the controller field.
                FXMLLoader fxmlLoader = SpringStageLoader.load("/fxml/imageViewer.fxml");

                final Parent rootImageViewer = (Parent) fxmlLoader.load();
                CssUtil.setFontSize(rootImageViewer);

                final ImageViewerController imageViewerController = (ImageViewerController) fxmlLoader
                        .getController();
                if (multimedia != null) {
                    imageViewerController.init(multimedia);
                } else {
                    imageViewerController.init(objId, attributeId, serial, pages, pageExts, pdf, storageId, searchParamCollection);
                }
                setContent(rootImageViewer);
            } catch (IOException e) {
                log.error("Error", e);
                Dialogs.showError(14, e);
            }
        }
    }

    /**
     * Flashes the header graphic. The tab pane gets the lightYellowTab style class, then the
     * graphic fades between 1.0 and 0.0 over four 300 ms cycles with auto-reverse, about 1.2 s in
     * all and ending fully visible, and then the class is removed. A tab outside any pane is left
     * unchanged.
     */
    public void showAttention() {
        HBox hbTitle = (HBox)this.getGraphic();

        DockTab t = this;

        if (t.getTabPane() != null) {
            CssUtil.addClass(t.getTabPane(), "lightYellowTab");

            FadeTransition ft = new FadeTransition(Duration.millis(300), this.getGraphic());
            ft.setFromValue(1.0);
            ft.setToValue(0.0);
            ft.setCycleCount(4);
            ft.setAutoReverse(true);

            // getTabPane is read again when the fade ends, so the class is removed from whichever
            // pane holds the tab at that moment.
            ftHandler = (ActionEvent event) -> {CssUtil.removeClass(t.getTabPane(), "lightYellowTab");};

            ft.setOnFinished(new WeakEventHandler<ActionEvent>(ftHandler));

            ft.play();
        }
    }

    /**
     * Closes only when no close-request listener vetoes.
     */
    public void requestClose() {
        if (canCloseTab(this)) {
            closeTab(this);
        }
    }

    /**
     * Fires TAB_CLOSE_REQUEST_EVENT at the tab; a handler that consumes the event vetoes the
     * close.
     */
    private boolean canCloseTab(Tab tab) {
        Event event = new Event(tab, tab, Tab.TAB_CLOSE_REQUEST_EVENT);
        Event.fireEvent(tab, event);

        return !event.isConsumed();
    }

    /**
     * Removes the tab from this tab's pane, then fires CLOSED_EVENT explicitly so that onClosed
     * handlers run. The constructor always sets onClosed, so closeHandler runs here. The event is
     * fired even when the tab was not found in the list.
     */
    public void closeTab(Tab tab) {
        TabPane tabPane = getTabPane();
        int index = tabPane.getTabs().indexOf(tab);
        if (index != -1) {
            tabPane.getTabs().remove(index);
        }

        if (tab.getOnClosed() != null) {
            Event.fireEvent(tab, new Event(Tab.CLOSED_EVENT));
        }
    }

    public SimpleBooleanProperty waitProperty(){
        return waiting;
    }

    public boolean getWaiting() {
        return waiting.get();
    }

    /**
     * Before build no listener is attached, so a change only updates the value and not the header.
     */
    public void setWaiting(boolean waiting) {
        this.waiting.set(waiting);
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Changes the stored title without touching the header text, tooltip or menu entry, unlike
     * setTitle.
     */
    public void setOnlyTitle(String title) {
        this.title = title;
    }

    /**
     * Strips HTML tags first, then updates the text and tooltip, the header graphic once build has
     * created it, and the text of this tab's menu entry if one exists.
     */
    public void setTitle(String title) {
        this.title = StringUtils.deleteHtmlTags(title);

        setText(this.title);
        setTooltip(new Tooltip(this.title));

        if (hbTitle != null) {
            setGraphic(hbTitle);
        }

        for (MenuItem mi: Loader.getMainController().getmTabs().getItems()){
            if (this == mi.getUserData()) {
                mi.setText(this.title);
                break;
            }
        }
    }

    public boolean isShowWindowsInsteadTabs() {
        return showWindowsInsteadTabs;
    }

    public void setShowWindowsInsteadTabs(boolean showWindowsInsteadTabs) {
        this.showWindowsInsteadTabs = showWindowsInsteadTabs;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isDialog() {
        return isDialog;
    }

    public boolean isContentNeeded() {
        return contentNeeded;
    }

    public void setContentNeeded(boolean contentNeeded) {
        this.contentNeeded = contentNeeded;
    }

    public boolean isCreateMenuItem() {
        return createMenuItem;
    }

    public void setCreateMenuItem(boolean createMenuItem) {
        this.createMenuItem = createMenuItem;
    }

    public ObjTypeKind getObjTypeKind() {
        return objTypeKind;
    }

    public void setObjTypeKind(ObjTypeKind objTypeKind) {
        this.objTypeKind = objTypeKind;
    }

    public ObjType getObjType() {
        return objType;
    }

    public void setObjType(ObjType objType) {
        this.objType = objType;
    }

    public Obj getParentObject() {
        return parentObject;
    }

    public void setParentObject(Obj parentObject) {
        this.parentObject = parentObject;
    }

    public HashMap<Long, Obj> getCopyObj() {
        return copyObj;
    }

    public void setCopyObj(HashMap<Long, Obj> copyObj) {
        this.copyObj = copyObj;
    }

    public TablePane getObjectsListPane() {
        return objectsListPane;
    }

    public void setObjectsListPane(TablePane objectsListPane) {
        this.objectsListPane = objectsListPane;
    }

    public Favorite getFavorite() {
        return favorite;
    }

    public void setFavorite(Favorite favorite) {
        this.favorite = favorite;
    }

    public boolean isDraft() {
        return isDraft;
    }

    public void setDraft(boolean draft) {
        isDraft = draft;
    }

    public void setDialog(boolean dialog) {
        isDialog = dialog;
    }

    public List<SearchParam> getSearchParams() {
        return searchParams;
    }

    public void setSearchParams(List<SearchParam> searchParams) {
        this.searchParams = searchParams;
    }

    public List<SortParam> getSortParams() {
        return sortParams;
    }

    public void setSortParams(List<SortParam> sortParams) {
        this.sortParams = sortParams;
    }

    public boolean isDefaultSearch() {
        return defaultSearch;
    }

    public void setDefaultSearch(boolean defaultSearch) {
        this.defaultSearch = defaultSearch;
    }

    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isShowTitleObjType() {
        return showTitleObjType;
    }

    public void setShowTitleObjType(boolean showTitleObjType) {
        this.showTitleObjType = showTitleObjType;
    }

    /**
     * Delegates field clearing to ClearUtil with this tab as the target.
     */
    public void dispose() {
        ClearUtil.clearFields(this);
    }

    public ObjData getObjData() {
        return objData;
    }

    public void setObjData(ObjData objData) {
        this.objData = objData;
    }

    public Long getObjId() {
        return objId;
    }

    public void setObjId(Long objId) {
        this.objId = objId;
    }

    public Long getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(Long attributeId) {
        this.attributeId = attributeId;
    }

    public Long getSerial() {
        return serial;
    }

    public void setSerial(Long serial) {
        this.serial = serial;
    }

    public ArrayList<Long> getPages() {
        return pages;
    }

    public void setPages(ArrayList<Long> pages) {
        this.pages = pages;
    }

    public ArrayList<String> getPageExts() {
        return pageExts;
    }

    public void setPageExts(ArrayList<String> pageExts) {
        this.pageExts = pageExts;
    }

    public boolean isPdf() {
        return pdf;
    }

    public void setPdf(boolean pdf) {
        this.pdf = pdf;
    }

    public Long getStorageId() {
        return storageId;
    }

    public void setStorageId(Long storageId) {
        this.storageId = storageId;
    }

    public void setMultimedia(Multimedia multimedia) {
        this.multimedia = multimedia;
    }

    public Multimedia getMultimedia() {
        return multimedia;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public void setAttribute(Attribute attribute) {
        this.attribute = attribute;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    /**
     * Unchecked cast: the caller's target type decides the cast, so a mismatch fails with
     * ClassCastException at the call site.
     */
    public <T> T getController() {
        return (T) controller;
    }

    /**
     * Only CustomFMXLController instances are accepted; any other value, including null, leaves
     * the current controller unchanged.
     */
    public void setController(Object newController) {
        if (newController instanceof CustomFMXLController) {
            controller = newController;
        }
    }

    public void setDictionaryPane(IDictionaryPane dictionaryPane){
        this.dictionaryPane = dictionaryPane;
    }

    public IDictionaryPane getDictionaryPane(){
        return this.dictionaryPane;
    }

    public Tab getCurrentObjectInfoTab() {
        return currentObjectInfoTab;
    }

    public void setCurrentObjectInfoTab(Tab currentObjectInfoTab) {
        this.currentObjectInfoTab = currentObjectInfoTab;
    }

    public static SearchParamPane getLastFocusedSearchParamPane() {
        return lastFocusedSearchParamPane;
    }

    public static void setLastFocusedSearchParamPane(SearchParamPane lastFocusedSearchParamPaneNew) {
        lastFocusedSearchParamPane = lastFocusedSearchParamPaneNew;
    }

    public boolean isOpenDictionaryDialogNewWindow() {
        return openDictionaryDialogNewWindow;
    }

    public void setOpenDictionaryDialogNewWindow(boolean openDictionaryDialogNewWindow) {
        this.openDictionaryDialogNewWindow = openDictionaryDialogNewWindow;
    }

    /**
     * Replaces the content with a custom FXML view; the overloads pass null for the missing source
     * pane and controller, and viewSetting's value must hold the FXML text.
     */
    public void createCustomPaneFromSwitchedPane(ViewSetting viewSetting) {
        createCustomPaneFromSwitchedPane(null, viewSetting, null);
    }

    public void createCustomPaneFromSwitchedPane(WaitPane sourcePane, ViewSetting viewSetting) {
        createCustomPaneFromSwitchedPane(sourcePane, viewSetting, null);
    }

    public void createCustomPaneFromSwitchedPane(WaitPane sourcePane, ViewSetting viewSetting, CustomFMXLController sourceController) {
        boolean edited = false;
        ComboBox<ViewSetting> cbViewSettings = null;
        Obj obj = null;

        // Edit state comes from an ObjectPane's edit property, or for a CustomObjPane only from
        // its controller; without either it stays false.
        if (sourcePane != null) {
            if (sourcePane instanceof ObjectPane) {
                edited = ((ObjectPane) sourcePane).editProperty().get();
                cbViewSettings = ((ObjectPane) sourcePane).getViewCombobox();
                obj = ((ObjectPane) sourcePane).getObj();
            }

            if (sourcePane instanceof CustomObjPane) {
                if (sourceController != null) {
                    edited = sourceController.getEdit();
                }

                cbViewSettings = ((CustomObjPane) sourcePane).getViewCombobox();
                obj = ((CustomObjPane) sourcePane).getObj();
            }
        }

        // The tab becomes an object tab, whatever its type was before.
        type = DockTab.TYPE_OBJECT;
        FXMLLoader loader = new FXMLLoader();
        String fxmlString = viewSetting.getValue();
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(fxmlString.getBytes(Charset.forName("UTF-8")))) {

            CustomObjPane customObjPane = loader.load(byteArrayInputStream);
            CssUtil.setFontSize(customObjPane);
            CustomFMXLController customFMXLController = loader.getController();

            customFMXLController.init(this, CustomObjPane.getObjId(objId, objData),
                    objData,
                    objType,
                    parentObject,
                    copyObj,
                    objectsListPane,
                    customObjPane,
                    false);

            customFMXLController.setEdit(edited);
            customObjPane.setChangeProperty(edited);
            customFMXLController.selectItemInViewSettingCombobox(viewSetting);
            controller = customFMXLController;

            // The source pane and controller are disposed only after the new pane has loaded, so a
            // failed load keeps the old view; disposal happens before setContent swaps the
            // content.
            if (sourcePane != null) {
                if (sourcePane instanceof ObjectPane) {
                    ((ObjectPane) sourcePane).dispose();
                }
                
                if (sourcePane instanceof CustomObjPane) {
                    ((CustomObjPane) sourcePane).dispose();

                    if (sourceController != null) {
                        sourceController.dispose();
                    }
                }
            }

            setContent(customObjPane);

            // doOnSwitch runs last, once the new pane is the tab's content.
            customFMXLController.doOnSwitch(edited);
        } catch (IOException e) {
            e.printStackTrace();
            Platform.runLater(() -> {
                Dialogs.showError(14, e);
            });
        }
    }

    /**
     * Reverse switch from a custom view to the generic ObjectPane; edit state comes only from
     * sourceController and stays false without it.
     */
    public void createObjectPaneFromCustomPane(CustomObjPane customObjPane, ViewSetting viewSetting, CustomFMXLController sourceController) {
        boolean edited = false;
        type = DockTab.TYPE_OBJECT;

        if (sourceController != null) {
            edited = sourceController.getEdit();
        }
        
        ObjectPane objectPane = new ObjectPane(this, objData, parentObject, copyObj, objectsListPane, isDialog);
        objectPane.setShowTitleObjType(showTitleObjType);
        objectPane.setDictionaryAttributePane(dictionaryPane);

        objectPane.build();
        // View selection and edit state are applied after build, and refreshOnSwitchFromCustom
        // runs only after setContent; the old custom pane and its controller are disposed last.
        objectPane.selectItemInViewSettingCombobox(viewSetting);
        objectPane.setEdit(edited);
        objectPane.forceEdit(edited);
        setContent(objectPane);
        objectPane.refreshOnSwitchFromCustom();

        if (customObjPane != null) {
            customObjPane.dispose();
        }

        if (sourceController != null) {
            sourceController.dispose();
        }
    }

    /**
     * Reached from handleEscapeKey, where this tab is the selected one. It closes the selected tab
     * of its pane through requestClose, so close-request listeners can still veto, and it does
     * nothing when the tab is outside a pane or nothing is selected.
     */
    public void handleEscape(){
        // The key handler may belong to a tab that is no longer in a pane
        if (getTabPane() == null) {
            return;
        }

        DockTab currentTab = (DockTab) getTabPane().getSelectionModel().getSelectedItem();

        if (currentTab == null) {
            return;
        }

        currentTab.requestClose();
    }

    /**
     * Read only by the image viewer's init, and only when multimedia is null.
     */
    public void setSearchParamCollection(SearchParamCollection searchParamCollection) {
        this.searchParamCollection = searchParamCollection;
    }
}
