/*
 * Builds and runs a start page that lists object types, which it loads from the server together
 * with the user's saved favorites and click counts. A background task fetches the kinds and types
 * and reads the settings, then its success callback builds one titled pane per kind, an attention
 * list, a favorites list and a most-clicked list. Every object-type label opens a search tab for
 * its type on primary press and shares one context menu for copying, adding or removing favorites.
 * The context-menu request records the selected type that the menu actions then act on. init must
 * run after FXML injection, and setStage must be called before loading finishes. Closing the page
 * saves the startup flag and releases the handlers held in handlers.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.ActionParameters;
import com.velmeria.kaisa.desktopClient.service.CommandService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Language;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.HelpButton;
import com.velmeria.kaisa.desktopClient.ui.component.LocalizationTextField;
import com.velmeria.kaisa.desktopClient.ui.docking.DockManager;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.search.SearchPane;
import com.velmeria.kaisa.desktopClient.util.ClearUtil;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.FileWorker;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.ActionMeta;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.KaisaAction;
import com.velmeria.kaisa.model.KaisaActionGroup;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ObjTypeKind;
import com.velmeria.kaisa.model.PublicAttribute;
import com.velmeria.kaisa.model.PublicAttributeGroup;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.util.StringUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StartPageController {

    @FXML
    public VBox vbFavoriteObjectTypes;
    @FXML
    public VBox vbAttentionObjectTypes;
    @FXML
    public LocalizationTextField tfFilterObjectType;
    @FXML
    public TitledPane tpAttentionObjectTypes;
    @FXML
    public TitledPane tpFavoriteObjectTypes;
    @FXML
    public TitledPane tpObjectTypes;
    @FXML
    public TitledPane tpSearch;
    @FXML
    public VBox vbClickedObjectTypes;
    @FXML
    public VBox vbFavorite;
    @FXML
    public HelpButton hbHelp;
    @FXML
    public Label lblFavoriteObjectTypes;
    @FXML
    public TitledPane tpMyFavoriteObjectTypes;

    public static Logger log = LogManager.getLogger(StartPageController.class);

    private Loader application;

    private String resourceBundleName;

    private Stage stage;

    @FXML
    private StackPane bpRoot;
    @FXML
    private VBox vbWait;
    @FXML
    private Label lblWelcome;
    @FXML
    private TextField tfSearchText;
    @FXML
    private Button btnSearch;
    @FXML
    private Label lblAdvancedSearch;
    @FXML
    private VBox vbImageContainer;
    @FXML
    private VBox vbImage;

    @FXML
    private HBox hbContent;
    @FXML
    private VBox hbObjectTypes;

    @FXML
    private CheckBox cbShowAtStartup;
    @FXML
    private Button btnClose;
    @FXML
    private HBox hbTop;
    @FXML
    public TitledPane tpClickedObjectTypes;
    @FXML
    public Label lblObjectTypes;

    /**
     * The listeners are registered through WeakChangeListener, so these fields are what keep them
     * reachable while the page is open.
     */
    private ChangeListener<ObjType> objTypeChangeListener;
    private ChangeListener<String> tfFilterObjectTypeListener;

    /**
     * Holds strong references to handlers registered through WeakEventHandler wrappers, so they
     * are not collected while the page is open; closeStage clears it.
     */
    private List<EventHandler> handlers = new ArrayList<>();

    /**
     * Maps system name to object type. It is filled while the kind panes are built, and favorites
     * and click counts are resolved through it, so names with no loaded type are dropped.
     */
    private Map<String, ObjType> objTypeMap = new HashMap<>();

    /**
     * System names of favorite types in saved order, loaded from a comma-separated user setting
     * and re-saved by saveFavorite.
     */
    private List<String> favoriteObjectTypes = new ArrayList<>();

    /**
     * Maps system name to click count; insertion order sets the order of the persisted
     * "name:count,..." string.
     */
    private Map<String, Integer> clickedObjectTypes = new LinkedHashMap<>();

    private ContextMenu contextMenu;
    private MenuItem miAddFavoriteObjectType;
    private MenuItem miRemoveFavoriteObjectType;
    private MenuItem miCopyValueObjectType;

    /**
     * Set whenever a label's context menu is requested, then read by the add, remove and copy menu
     * actions.
     */
    private ObjType selectedObjType;
    private JsonObject jsonMappingKeyboard;
    /**
     * A LinkedHashMap, so panes appear in the order the server returned the kinds and the first
     * kind is the one expanded.
     */
    private Map<ObjTypeKind, List<ObjType>> objTypeKinds;

    /**
     * Sets up the page in a fixed order: menu items are created before setText fills their texts,
     * and loading runs on a background task while the rest of the layout is built.
     */
    public void init(Loader application, String resourceBundleName, int prefWidth, int prefHeight) {
        this.application = application;
        this.resourceBundleName = resourceBundleName;

        lblAdvancedSearch.setCursor(Cursor.HAND);

        JsonParser parser = new JsonParser();
        // The resource must exist and parse as a JSON object, or the cast and load fail and init
        // stops.
        jsonMappingKeyboard = (JsonObject) parser.parse(FileWorker.fileToString(getClass().getResourceAsStream("/keyboardMapping.json")));

        // The logo is shown only when both the server info and its logo exist; otherwise both
        // image boxes are unmanaged so they take no layout space.
        if (Loader.kaisaInfo != null && Loader.kaisaInfo.getLogo() != null) {
            final Image image = SwingFXUtils.toFXImage(Loader.kaisaInfo.getLogo(), null);
            ImageView imageView = new ImageView(image);
            vbImageContainer.setMaxWidth(imageView.getImage().getHeight() + 3);
            // Capped at 270: a logo 200 wide gives 203, while one 400 wide gives 270.
            vbImageContainer.setMaxHeight(imageView.getImage().getWidth() < 267 ? imageView.getImage().getWidth() + 3 : 270);
            vbImage.getChildren().add(imageView);
            // After this call the container's max width is 270, whatever the logo size.
            vbImageContainer.setMaxWidth(270);
            vbImageContainer.setPrefHeight(prefHeight);
        } else {
            ComponentUtil.setManaged(false, vbImage, vbImageContainer);
        }

        miAddFavoriteObjectType = new MenuItem();
        EventHandler<ActionEvent> addFavoriteEvent = event -> {
            addFavorite();
        };
        // Kept in handlers so the weak wrapper's target stays reachable.
        handlers.add(addFavoriteEvent);
        miAddFavoriteObjectType.setOnAction(new WeakEventHandler<>(addFavoriteEvent));
        miRemoveFavoriteObjectType = new MenuItem();
        EventHandler<ActionEvent> removeFavoriteEvent = event -> {
            removeFavorite();
        };
        handlers.add(removeFavoriteEvent);
        miRemoveFavoriteObjectType.setOnAction(removeFavoriteEvent);
        miCopyValueObjectType = new MenuItem();
        EventHandler<ActionEvent> copyObjectTypeEvent = event -> {
            copyObjectType();
        };
        handlers.add(copyObjectTypeEvent);
        miCopyValueObjectType.setOnAction(copyObjectTypeEvent);
        // One context menu is shared by every object-type label; the menu request handler in
        // createObjectTypeLabels shows the right items for the label clicked.
        contextMenu = new ContextMenu(miCopyValueObjectType, miAddFavoriteObjectType, miRemoveFavoriteObjectType);

        objTypeKinds = new LinkedHashMap<>();

        // call() runs off the FX thread and only fills objTypeKinds, favoriteObjectTypes and
        // clickedObjectTypes; succeeded() then runs on the FX thread and builds the nodes from
        // them.
        Task task = new Task<Void>() {
            @Override
            protected void succeeded() {
                super.succeeded();
                // Only the first kind's pane starts expanded.
                boolean expanded = true;
                for (ObjTypeKind objTypeKind : objTypeKinds.keySet()) {
                    TitledPane titledPane = new TitledPane();
                    titledPane.setExpanded(expanded);
                    if (expanded) {
                        expanded = false;
                    }
                    VBox.setVgrow(titledPane, Priority.ALWAYS);
                    HBox.setHgrow(titledPane, Priority.ALWAYS);
                    titledPane.setText(objTypeKind.toString());
                    hbObjectTypes.getChildren().add(titledPane);
                    // A kind with no types still gets a titled pane, but one without content.
                    if (!objTypeKinds.get(objTypeKind).isEmpty()) {
                        VBox vbObjTypes = new VBox(5);
                        VBox.setVgrow(vbObjTypes, Priority.ALWAYS);
                        HBox.setHgrow(vbObjTypes, Priority.ALWAYS);
                        vbObjTypes.setAlignment(Pos.TOP_LEFT);
                        vbObjTypes.setPadding(new Insets(5, 5, 5, 0));
                        titledPane.setContent(vbObjTypes);

                        objTypeKinds.get(objTypeKind).forEach(objType -> {
                            objTypeMap.put(objType.getSystemName(), objType);
                            vbObjTypes.getChildren().addAll(createObjectTypeLabels(objTypeKind, objType, false));
                            // Types whose params carry a non-empty welcomeList also get an
                            // attention entry, built with action set to true so counter labels
                            // follow it.
                            if (objType.getParams() != null && StringUtils.isNotEmpty(objType.getParams().get("welcomeList"))) {
                                vbAttentionObjectTypes.getChildren().addAll(createObjectTypeLabels(objTypeKind, objType, true));
                            }
                        });
                    }
                }
                // Favorites keep their saved order; names missing from objTypeMap are skipped.
                favoriteObjectTypes
                        .stream()
                        .map(ot -> objTypeMap.get(ot))
                        .filter(Objects::nonNull).forEach(ot -> {
                    vbFavoriteObjectTypes.getChildren().addAll(createObjectTypeLabels(null, ot, false));
                });
                // Runs after objTypeMap is filled, since the clicked list resolves names through
                // it.
                createClickedLabels();
                vbWait.visibleProperty().unbind();
                // Needs setStage to have been called already.
                stage.centerOnScreen();
            }

            @Override
            protected Void call() throws Exception {
                // Any failure is logged and swallowed, so the task still succeeds and the page
                // shows whatever was loaded before the error.
                try {
                    List<ObjTypeKind> objTypeKindsList = KaisaServer.getObjTypeKinds(this);
                    for (ObjTypeKind objTypeKind : objTypeKindsList) {
                        objTypeKinds.put(objTypeKind, KaisaServer.getObjTypes(objTypeKind, this));
                    }
                    Properties favoriteObjectTypeProperties = SettingsUtil.getUserData("favorite_object_type_property");
                    String param = favoriteObjectTypeProperties.getProperty("favorite_object_type");
                    // Setting "A,B" becomes the list [A, B]; an absent or empty value keeps the
                    // empty list.
                    if (StringUtils.isNotEmpty(favoriteObjectTypeProperties.getProperty("favorite_object_type"))) {
                        favoriteObjectTypes = new ArrayList<>(Arrays.asList(param.split(",")));
                    }
                    param = favoriteObjectTypeProperties.getProperty("clicked_object_type");
                    if (StringUtils.isNotEmpty(param)) {
                        String[] params = param.split(",");
                        for (String p : params) {
                            // Each entry is "name:count", so "Doc:3" stores Doc with 3. An entry
                            // without a colon or with a non-numeric count throws, and the catch
                            // below stops parsing the rest.
                            String[] ot = p.split(":");
                            clickedObjectTypes.put(ot[0], Integer.parseInt(ot[1]));
                        }
                    }
                } catch (Exception e) {
                    log.error("Error", e);
                }
                return null;
            }
        };

        vbWait.visibleProperty().bind(task.runningProperty());
        Loader.execute(task);

        final List<KaisaActionGroup> actionGroups = new ArrayList<>();
        if (!actionGroups.isEmpty()) {
            VBox vbActions = new VBox(5);
            vbActions.setAlignment(Pos.TOP_LEFT);
            vbActions.setMinWidth(200);
            vbActions.setPrefWidth(vbActions.getMaxWidth());
            hbContent.getChildren().add(vbActions);

            actionGroups.forEach(actionGroup -> {
                Label lblActionGroup = new Label(actionGroup.toString());
                lblActionGroup.getStyleClass().add("lblActionGroup");
                vbActions.getChildren().add(lblActionGroup);
                actionGroup.getActions().forEach(action -> {
                    Label lblAction = new Label(action.toString());
                    lblAction.getStyleClass().add("lblAction");
                    lblAction.setCursor(Cursor.HAND);
                    EventHandler<MouseEvent> handler = event -> {
                        doKaisaAction(action);
                    };
                    handlers.add(handler);
                    lblAction.setOnMouseClicked(new WeakEventHandler<>(handler));
                    vbActions.getChildren().add(lblAction);
                });
            });
        }

        Properties properties = SettingsUtil.getUserData("user_property");
        // The checkbox mirrors the stored show_start_page flag, read case-insensitively and false
        // when absent.
        cbShowAtStartup.setSelected(properties.getProperty("show_start_page", "false").equalsIgnoreCase("true"));

        // Runs on each text change and filters both the favorites column and the kind panes with
        // the trimmed, lower-cased text.
        tfFilterObjectTypeListener = (observable, oldValue, newValue) -> {
            String toSearch = newValue.trim().toLowerCase();
            // Latin text typed with the Russian UI: also search by the same keys mapped to the Russian layout
            if (toSearch.matches("^[a-zA-Z\\[\\],./;']+$") && MessageUtil.getLanguage().equals(Language.RUSSIAN)) {
                String[] englishLetters = toSearch.split("");
                StringBuilder sb = new StringBuilder();
                for (String letter : englishLetters) {
                    sb.append(jsonMappingKeyboard.get(letter).getAsString());
                }
                // The space makes find treat the mapped and original strings as separate terms, so
                // a label matching either one is shown.
                toSearch = sb.toString().concat(" ").concat(toSearch);
            }
            filterPane(vbFavorite, toSearch);
            filterPane(hbObjectTypes, toSearch);
        };
        // Registered weakly; the field keeps the listener alive.
        tfFilterObjectType.textProperty().addListener(new WeakChangeListener<>(tfFilterObjectTypeListener));
        bpRoot.setPrefHeight(prefHeight);
        tpAttentionObjectTypes.setPrefHeight(bpRoot.getPrefHeight() - tpSearch.getPrefHeight() - vbImageContainer.getPrefHeight() - hbTop.getPrefHeight() - 160);
        // The three panes end at root height minus top bar minus 150; a root of 800 with a 50-high
        // top bar gives 600.
        tpFavoriteObjectTypes.setPrefHeight(bpRoot.getPrefHeight() - hbTop.getPrefHeight() - 150);
        tpAttentionObjectTypes.setPrefHeight(bpRoot.getPrefHeight() - hbTop.getPrefHeight() - 150);
        tpObjectTypes.setPrefHeight(bpRoot.getPrefHeight() - hbTop.getPrefHeight() - 150);
        // Must follow the creation of the menu items above, because setText writes their texts.
        setText();
        EventHandler<KeyEvent> escapeHandler = event -> {
            if (event.getCode().equals(KeyCode.ESCAPE))
                closeStage();
        };
        // Escape closes the page on key release from anywhere inside the root.
        bpRoot.addEventHandler(KeyEvent.KEY_RELEASED, escapeHandler);
    }

    /**
     * Rebuilds the list from scratch: it skips favorites, sorts by count descending, drops unknown
     * names and keeps at most 15. With A:5, B:9 and C:1 and B a favorite, it shows A then C.
     */
    private void createClickedLabels() {
        vbClickedObjectTypes.getChildren().clear();
        clickedObjectTypes
                .entrySet()
                .stream()
                .filter(o -> !favoriteObjectTypes.contains(o.getKey()))
                .sorted((o1, o2) -> {
                    return o2.getValue() - o1.getValue(); //descending
                })
                .map(o -> objTypeMap.get(o.getKey()))
                .filter(Objects::nonNull)
                .limit(15)
                .forEach(ot -> {
                    vbClickedObjectTypes.getChildren().addAll(createObjectTypeLabels(null, ot, false));
                });
    }

    /**
     * Returns the type's label and, when action is true and welcomeList is non-empty, one indented
     * counter label per welcomeList entry. Each type label stores its ObjType as user data, which
     * the favorite methods match on. kind may be null and is then resolved when the label is used.
     */
    private List<Label> createObjectTypeLabels(ObjTypeKind kind, ObjType objType, boolean action) {
        List<Label> labels = new ArrayList<>();
        Label lblObjType = new Label(objType.toString());
        lblObjType.getStyleClass().add("lblAction");
        lblObjType.setCursor(Cursor.HAND);
        lblObjType.setWrapText(true);
        lblObjType.setUserData(objType);
        EventHandler<MouseEvent> handler = event -> {
            // Only the primary button opens the type, so a right click just shows the context
            // menu.
            if (event.isPrimaryButtonDown()) {
                doShowObjectType(kind, objType);
            }
        };
        handlers.add(handler);
        lblObjType.setOnMousePressed(new WeakEventHandler<>(handler));
        lblObjType.setContextMenu(contextMenu);
        EventHandler<ContextMenuEvent> menuHandler = event -> {
            // Exactly one of the add and remove items is visible, depending on whether the type is
            // already a favorite.
            selectedObjType = objType;
            miAddFavoriteObjectType.setVisible(!favoriteObjectTypes.contains(objType.getSystemName()));
            miRemoveFavoriteObjectType.setVisible(favoriteObjectTypes.contains(objType.getSystemName()));
        };
        handlers.add(menuHandler);
        lblObjType.setOnContextMenuRequested(new WeakEventHandler<>(menuHandler));
        labels.add(lblObjType);

        String param = objType.getParams() != null ? objType.getParams().get("welcomeList") : null;
        if (param != null && !param.isEmpty() && action) {
            List<ActionMeta> actionMetas = new ArrayList<>();
            // "x,y" yields two action metas, each built from " : :" plus the entry. Any
            // construction failure discards all of them and shows an error dialog on the FX
            // thread.
            if (param.contains(",")) {
                String[] params = param.split(",");
                try {
                    for (String par : params) {
                        ActionMeta actionMeta = new ActionMeta(" : :" + par);
                        actionMetas.add(actionMeta);
                    }
                } catch (Exception e) {
                    actionMetas = new ArrayList<>();
                    log.error(e.getMessage());
                    Platform.runLater(() -> Dialogs.showError(60, e));
                }
            } else {
                try {
                    ActionMeta actionMeta = new ActionMeta(" : :" + param);
                    actionMetas.add(actionMeta);
                } catch (Exception e) {
                    actionMetas = new ArrayList<>();
                    log.error(e.getMessage());
                    Platform.runLater(() -> Dialogs.showError(60, e));
                }
            }
            for (ActionMeta actionMeta : actionMetas) {
                Label lblAction = new Label();
                lblAction.setPadding(new Insets(0, 0, 0, 30));
                labels.add(lblAction);
                lblAction.getStyleClass().add("lblAction");
                lblAction.setCursor(Cursor.HAND);
                // Each counter label starts empty and is filled asynchronously. When the result is
                // non-null and its message lacks "Error code", the message becomes the label text
                // and a click runs the result's commands.
                Task<Result> task = new Task<Result>() {
                    @Override
                    protected void succeeded() {
                        super.succeeded();
                        if (getValue() != null && !getValue().getErrorMessage().contains("Error code")) {
                            try {
                                lblAction.setText(getValue().getErrorMessage());
                                EventHandler<MouseEvent> actionHandler = event -> {
                                        processCommand(getValue().getCommands());
                                };
                                handlers.add(actionHandler);
                                lblAction.setOnMouseClicked(new WeakEventHandler<>(actionHandler));
                            } catch (Exception e) {
                                log.error("Ошибка получения счетчика:", e);
                            }
                        }
                    }

                    @Override
                    protected Result call() throws Exception {
                        try {
                            // Requests the actions with a counter parameter and complete set to
                            // false, against this type's id.
                            Map<String, String> counterParams = new HashMap<>();
                            counterParams.put("counter", "counter");
                            ActionParameters actionParameters = new ActionParameters();
                            actionParameters.setComplete(false);
                            actionParameters.setParams(counterParams);
                            return CommandService.getActions(actionMeta, null, objType.getId(), null, actionParameters);
                        } catch (Exception e) {
                            log.error("Ошибка получения счетчика:", e);
                            return null;
                        }
                    }
                };
                Loader.execute(task);
                handler = event -> doShowObjectType(kind, objType);
                handlers.add(handler);
                lblObjType.setOnMouseClicked(new WeakEventHandler<>(handler));
            }
        }
        return labels;
    }

    /**
     * Only TitledPane children are touched. Each is expanded and hidden when its VBox content has
     * no matching label; panes whose content is not a VBox stay as they are.
     */
    private void filterPane(VBox pane, String text) {
        pane.getChildren().stream()
                .filter(child -> child instanceof TitledPane)
                .map(child -> (TitledPane) child)
                .forEach(titledPane -> {
                    titledPane.setExpanded(true);
                    if (titledPane.getContent() instanceof VBox) {
                        boolean show = filter((VBox) titledPane.getContent(), text);
                        ComponentUtil.setManaged(show, titledPane);
                    }
                });
    }

    /**
     * A one-element array lets the lambda set the result. Empty text shows every label and returns
     * true; otherwise the result is true only if at least one label matched.
     */
    private boolean filter(VBox vbox, String text) {
        boolean[] show = new boolean[]{StringUtils.isEmpty(text)};
        vbox.getChildren().stream()
                .filter(node -> node instanceof Label)
                .map(l -> (Label) l)
                .forEach(label -> {
                    if (StringUtils.isEmpty(text) || StringUtils.isEmpty(text.trim())) {
                        ComponentUtil.setManaged(true, label);
                    } else {
                        if (StringUtils.isNotEmpty(label.getText()) && find(text, label.getText())) {
                            ComponentUtil.setManaged(true, label);
                            show[0] = true;
                        } else {
                            ComponentUtil.setManaged(false, label);
                        }
                    }
                });
        return show[0];
    }

    /**
     * Matches when any space-separated term is a substring of the label, ignoring case; "inv doc"
     * matches "Documents".
     */
    private boolean find(String text, String label) {
        label = label.toLowerCase();
        text = text.toLowerCase().trim();
        String[] terms = text.split(" ");
        for (String term : terms) {
            if (label.contains(term)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only for a type that is not already a favorite. The clicked list is rebuilt only when
     * the type is currently shown there, so that it leaves that list.
     */
    private void addFavorite() {
        ObjType objType = selectedObjType;
        if (objType != null && !favoriteObjectTypes.contains(objType.getSystemName())) {
            saveFavorite();
            favoriteObjectTypes.add(objType.getSystemName());
            vbFavoriteObjectTypes.getChildren().addAll(createObjectTypeLabels(null, objType, false));
            // Labels in the clicked list come from createObjectTypeLabels with action false, so
            // each carries an ObjType as user data.
            if (vbClickedObjectTypes.getChildren().stream().anyMatch(child -> ((ObjType) child.getUserData()).getSystemName().equalsIgnoreCase(objType.getSystemName()))) {
                createClickedLabels();
            }
        }
    }

    /**
     * Removes the first favorite label with a matching name; if the type has a click count, the
     * clicked list is rebuilt so it can reappear there.
     */
    private void removeFavorite() {
        ObjType objType = selectedObjType;
        if (objType != null && favoriteObjectTypes.contains(objType.getSystemName())) {
            saveFavorite();
            favoriteObjectTypes.remove(objType.getSystemName());
            vbFavoriteObjectTypes.getChildren().stream()
                    .filter(child -> ((ObjType) child.getUserData()).getSystemName().equalsIgnoreCase(objType.getSystemName()))
                    .findFirst()
                    .ifPresent(node -> vbFavoriteObjectTypes.getChildren().remove(node));
            if (clickedObjectTypes.containsKey(objType.getSystemName())) {
                createClickedLabels();
            }
        }
    }

    /**
     * Copies the selected type's display text to the system clipboard through AWT.
     */
    private void copyObjectType() {
        String objType = selectedObjType.toString();
        StringSelection stringSelection = new StringSelection(objType);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(stringSelection, null);
    }

    /**
     * Persists the favorites as a comma-joined string on a background task, which reads the list
     * when it runs.
     */
    private void saveFavorite() {
        Task task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                SettingsUtil.putUserDataProperty("favorite_object_type_property", "favorite_object_type", favoriteObjectTypes.stream().collect(Collectors.joining(",")));
                return null;
            }
        };
        Loader.execute(task);
    }

    /**
     * The page is closed first, then the commands from the counter result are run.
     */
    private void processCommand(List<Command> commands) {
        closeStage();
        CommandService.getInstance().processAllCommands(commands);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Does nothing when no stage was set. The startup flag is written only when the checkbox
     * differs from the stored value, and clearing handlers lets the weakly registered handlers be
     * collected.
     */
    public void closeStage() {
        if (stage != null) {
            handlers.clear();
            if (Boolean.parseBoolean(SettingsUtil.getUserData("user_property").getProperty("show_start_page", "false")) != cbShowAtStartup.isSelected()) {
                SettingsUtil.putUserDataProperty("user_property", "show_start_page", cbShowAtStartup.isSelected() ? "true" : "false");
            }
            stage.close();
            ClearUtil.clearFields(this);
        }
    }

    /**
     * Opens a default search on the first attribute of the first attribute group with the typed
     * text. If that lookup fails, the tab opens with no search params.
     */
    public void doSearch() {
        DockTab tab = new DockTab(DockManager.getSearchTabTitle(), "SEARCH", null, null, true, true, null);
        List<SearchParam> searchParams = new ArrayList<>();
        try {
            PublicAttribute pa = KaisaServer.getPublicAttributesGroups().get(0).getPublicAttributes().get(0);
            searchParams.add(new SearchParam(pa.getId(), pa.getDefaultSearchCondition().getId(), tfSearchText.getText()));
        } catch (Exception e) {
            log.error(e);
        }
        tab.setSearchType(0);
        tab.setDefaultSearch(true);
        tab.setSearchParams(searchParams);
        DockManager.addTab(tab.build());
        closeStage();
    }

    /**
     * The page stays open until an object type is first selected in the new search pane. The
     * listener then removes itself, fires the advanced toggle, closes the page and highlights the
     * tab.
     */
    public void doAdvancedSearch() {
        DockTab tab = DockManager.addSearchTab(null, null, null);
        if (tab.getContent() != null && tab.getContent() instanceof SearchPane) {
            SearchPane searchPane = (SearchPane) tab.getContent();
            objTypeChangeListener = new ChangeListener<ObjType>() {
                @Override
                public void changed(ObservableValue<? extends ObjType> observable, ObjType oldValue, ObjType newValue) {
                    if (newValue != null) {
                        searchPane.getCbObjectTypes().getSelectionModel().selectedItemProperty().removeListener(this);
                        searchPane.getTbCommonAdvanced().fire();
                        closeStage();
                        tab.showAttention();
                    }
                }
            };
            searchPane.getCbObjectTypes().getSelectionModel().selectedItemProperty().addListener(new WeakChangeListener<>(objTypeChangeListener));
        }
    }

    /**
     * Opens an empty search tab, closes the page and highlights the tab.
     */
    private void doKaisaAction(KaisaAction action) {
        DockTab tab = DockManager.addSearchTab(null, null, null);
        closeStage();
        tab.showAttention();
    }

    /**
     * The click count is raised and saved on a background task while the search tab opens at once.
     * When no kind was given, as for favorite and clicked labels, it is looked up from the loaded
     * kinds.
     */
    private void doShowObjectType(ObjTypeKind objTypeKind, ObjType objType) {
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // A new name starts at 0, so the first click stores 1; "Doc" at 2 becomes 3 and is
                // saved as "Doc:3".
                Integer count = clickedObjectTypes.computeIfAbsent(objType.getSystemName(), k -> 0);
                clickedObjectTypes.put(objType.getSystemName(), ++count);
                SettingsUtil.putUserDataProperty(
                        "favorite_object_type_property",
                        "clicked_object_type",
                        clickedObjectTypes.entrySet().stream()
                                .map(o -> o.getKey() + ":" + o.getValue())
                                .collect(Collectors.joining(","))
                );
                return null;
            }
        };
        Loader.execute(task);
        if (objTypeKind == null) {
            objTypeKind = getKind(objType);
        }
        DockTab tab = new DockTab(DockManager.getSearchTabTitle(), "SEARCH", objTypeKind, objType, true, true, null);
        DockManager.addTab(tab.build());
        closeStage();
    }

    /**
     * Finds the kind whose list holds a type with the same id, and returns null if there is none.
     */
    private ObjTypeKind getKind(ObjType objType) {
        for (Map.Entry<ObjTypeKind, List<ObjType>> entry : objTypeKinds.entrySet()) {
            for (ObjType ot : entry.getValue()) {
                if (ot.getId().equals(objType.getId())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Sets all texts from the resource bundle; the welcome line adds the database name when the
     * server info provides one.
     */
    public void setText() {
        final ResourceBundle rb = MessageUtil.getResourceBundle(resourceBundleName);
        lblWelcome.setText(rb.getString("stageTitle") + (Loader.kaisaInfo != null && Loader.kaisaInfo.getDatabaseName() != null ? " " + Loader.kaisaInfo.getDatabaseName() : ""));
        btnSearch.setText(rb.getString("btnSearch"));
        lblAdvancedSearch.setText(rb.getString("lblAdvancedSearch"));
        cbShowAtStartup.setText(rb.getString("cbShowAtStartup"));
        btnClose.setText(rb.getString("btnClose"));
        tpSearch.setText(rb.getString("tpSearch"));
        tpAttentionObjectTypes.setText(rb.getString("tpAttentionObjectTypes"));
        lblFavoriteObjectTypes.setText(rb.getString("lblFavoriteObjectTypes"));
        tpMyFavoriteObjectTypes.setText(rb.getString("tpMyFavoriteObjectTypes"));
        tpClickedObjectTypes.setText(rb.getString("tpClickedObjectTypes"));
        lblObjectTypes.setText(rb.getString("lblObjectTypes"));
        tfFilterObjectType.setPromptText(rb.getString("tfFilterObjectType"));
        miAddFavoriteObjectType.setText(rb.getString("miAddFavoriteObjectType"));
        miRemoveFavoriteObjectType.setText(rb.getString("miRemoveFavoriteObjectType"));
        miCopyValueObjectType.setText(rb.getString("miCopyValueObjectType"));
        hbHelp.setHelpText(rb.getString("hbHelp"));
    }
}
