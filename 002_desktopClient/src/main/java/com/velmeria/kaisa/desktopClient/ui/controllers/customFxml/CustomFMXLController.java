/*
 * Turns an object pane loaded from FXML into a working editor for one object. init stores the
 * object data, collects every node of the CustomObjPane and calls build. build swaps placeholder
 * nodes (prompted TextFields, typed attribute panes, GroupPane stubs, TableViews in BorderPanes)
 * for live attribute and group panes bound to objMap, and wires toolbar buttons found by id or
 * created in an hbCommonButtons HBox. setEdit switches buttons, panes, groups and the editing lock
 * together. Save, delete, refresh and navigation pass controller state through buildObjPaneData to
 * ObjControlUtil. objMap, attributeNodes and groupMap are shared with the pane, and dispose nulls
 * the pane, so it must come last.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.customFxml;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.model.SettingContainer;
import com.velmeria.kaisa.desktopClient.model.data.custom.obj.ObjCommandInterface;
import com.velmeria.kaisa.desktopClient.model.data.custom.obj.ObjPaneData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingAttributeData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingGroupData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneContainerData;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.service.ObjectService;
import com.velmeria.kaisa.desktopClient.service.ViewService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.EditableWebView;
import com.velmeria.kaisa.desktopClient.ui.component.customFxml.CustomObjPane;
import com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox.DictionaryCombobox;
import com.velmeria.kaisa.desktopClient.ui.controllers.AbstractController;
import com.velmeria.kaisa.desktopClient.ui.controllers.ExportFileController;
import com.velmeria.kaisa.desktopClient.ui.controllers.ImportFileController;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.ObjectSettingsController;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.AttributePane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.DateAttributePane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.DictionaryAttributePane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.FileAttributePane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.GroupPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.MultyTextAttributePane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.TextAttributePane;
import com.velmeria.kaisa.desktopClient.ui.docking.search.SearchResultsPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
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
import com.velmeria.kaisa.model.Group;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Language;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RelationHeader;
import com.velmeria.kaisa.model.ReportInfo;
import com.velmeria.kaisa.model.ViewSetting;
import com.velmeria.kaisa.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handlers and listeners are registered only through WeakEventHandler and WeakChangeListener
 * wrappers, so the strong references live in this class's fields and in the pane's handler list.
 * While the controller is reachable the callbacks keep working, and dispose drops them by setting
 * the fields to null.
 */
public class CustomFMXLController extends AbstractController {

    /**
     * Each controller takes the current value of the shared counter and then increments it, so two
     * unsaved objects of one type get different draft file names. For example, with draftCountAll
     * at 3 this controller keeps 3 and the next one created gets 4.
     */
    private long draftCount = ObjControlUtil.draftCountAll++;

    private static Logger log = LogManager.getLogger(CustomFMXLController.class);
    private AppEngine appEngine;
    private ObjType objType;
    private ObjData objData;

    private TablePane objectsListPane;
    private SearchResultsPane searchResultsPane;
    private CustomObjPane customObjPane;
    private Obj parentObject;
    @SuppressWarnings("unused") private String databaseName;
    /**
     * When non-null, init treats the pane as holding a new object and runs processNewObjectData
     * with this map. It is passed again when reloadController rebuilds the pane.
     */
    private HashMap<Long, Obj> copyObjMap;
    @SuppressWarnings("unused") private boolean needRefresh;

    private ViewService viewService;
    private ObjectService objectService;

    /**
     * Source of the view-setting combobox items. init may replace it with a freshly loaded map,
     * and showViewSettings reloads it after the settings dialog reports a result.
     */
    private Map<Long, ViewSetting> viewSettingMap;

    @SuppressWarnings("unused") private DictionaryCombobox dcbPerson;
    private ToggleButton btnEdit;
    private Button btnCancel;
    private Button btnSave;
    private Button btnSaveAndExit;
    private Button btnDelete;
    private Button btnRefresh;
    private Button btnPrevObject;
    private Button btnNextObject;
    private Button btnExportObj;
    private Button btnCopy;
    private MenuItem btnSaveDraft;

    private MenuButton btnPrint;
    private CheckMenuItem btnMultilang;
    private MenuButton btnActions;
    private MenuItem miPrintBarcode;
    private MenuItem miMergeObjects;
    private MenuItem miReplaceLinks;
    private MenuItem miExportFile;
	private MenuItem miImportFile;
    private MenuItem btnAddFavorites;

    private MenuButton btnDefaultValues;
    private MenuItem miSaveDefaultValues;
    private MenuItem miClearDefaultValues;
    private MenuItem miShowDefaultValues;

    private ComboBox<ViewSetting> cbViewSetting;

    /**
     * Flat list of the pane's nodes, collected once in init before any replacement. build iterates
     * this snapshot, so the nodes it inserts are never visited again.
     */
    private List<CustomNodeInfo> nodeInfos;
    /**
     * Attribute panes created by build, used by deleteMultiLang to reach every attribute editor on
     * the pane.
     */
    private List<AttributePane> attributePanes = new ArrayList<>();
    private List<GroupPane> groupPanes = new ArrayList<>();
    /**
     * Every AttributePane passed to replaceNodeInParent is added here. The same list object is
     * handed to the pane in init, and refreshGUI and setEditable iterate it.
     */
    private List<Node> attributeNodes;

    /**
     * Группы
     */
    private LinkedHashMap<Long, GroupPane> groupMap;
    /**
     * Объекты на разных языках
     */
    private HashMap<Long, Obj> objMap;  // ключ: язык, значение: объект

    private EventHandler<ActionEvent> btnSaveHandler;
    private EventHandler<ActionEvent> btnSaveAndExitHandler;
    private EventHandler<ActionEvent> btnEditHandler;
    private EventHandler<ActionEvent> btnCancelHandler;
    private EventHandler<ActionEvent> btnDeleteHandler;
    private EventHandler<ActionEvent> btnRefreshHandler;
    private EventHandler<ActionEvent> btnPrevObjectHandler;
    private EventHandler<ActionEvent> btnNextObjectHandler;
    private EventHandler<ActionEvent> btnExportObjHandler;
    private EventHandler<ActionEvent> miPrintBarcodeHandler;
    private EventHandler<ActionEvent> miMergeObjectsHandler;
    private EventHandler<ActionEvent> miReplaceLinksHandler;
    private EventHandler<ActionEvent> btnAddFavoritesHandler;
    private EventHandler<ActionEvent> miImportFileHandler;
	private EventHandler<ActionEvent> miExportFileHandler;
    private EventHandler<ActionEvent> miSaveDefaultValuesHandler;
    private EventHandler<ActionEvent> miClearDefaultValuesHandler;
    private EventHandler<ActionEvent> miShowDefaultValuesHandler;
    private EventHandler<ActionEvent> btnSaveDraftHandler;
    private EventHandler<ActionEvent> btnCopyHandler;
    /**
     * Registered on the pane for key-released events by createKeyHandler, only through a weak
     * wrapper, so this field is what keeps the shortcuts alive.
     */
    protected EventHandler<KeyEvent> keyEventHandler;
    private EventHandler<WindowEvent> closeHandler;

    private ChangeListener<Boolean> btnEditChangeListener;
    private EventHandler<ActionEvent> btnSettingsHandler;
    /**
     * Adds or removes the leading "*" on the dock tab title as the pane's change flag flips.
     */
    private ChangeListener<Boolean> changePropertyChangeListener;
    private ChangeListener<ViewSetting> viewSettingChangeListener;
    /**
     * Background executor created each time the FXML edit toggle turns on with auto drafts
     * enabled. It runs saveTmpDraft and is shut down when editing ends or on dispose.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Stays null until build sets it, which is why unBlockObject checks for null before unboxing.
     */
    protected Boolean editable;

    private boolean forEdit;
    private boolean isNew = false;

    private boolean multiLangInput;

    /**
     * Replaced as a whole by the command interface's setNavigationObjects.
     */
    private Map<String, String> navigationObjects = new HashMap<>();

    private MenuButton btnObjectActions;
    /**
     * Items created by createActionButtons, kept so a later call can remove exactly those items
     * from btnObjectActions before adding new ones.
     */
    private final List<MenuItem> actionButtons = new ArrayList<>();
    private MenuItem miDownloadZip;
    private MenuItem miShowOnSite;
    private EventHandler<ActionEvent> miDownloadZipHandler;
    private EventHandler<ActionEvent> miShowOnSiteHandler;

    private Boolean multilang;
    private Button btnSettings;
    private Button btnReloadTest;
    /**
     * Raised around programmatic combobox selections so switchViewByViewSetting ignores them.
     */
    private boolean generationSelectFlag;
    /**
     * Set on the first user-driven view switch. Nothing in this class clears it, so later
     * selections in this controller are ignored.
     */
    private boolean objectPaneSelectFlag;

    @Override
    public void setText() {
        // Each control is guarded because it exists only if build found it in the FXML or created
        // it. The shortcuts appended to the tooltips match the keys handled in createKeyHandler.
        ResourceBundle objectPaneMessages = MessageUtil.getResourceBundle("objectPaneMessages");
        if (btnSave != null) {
            btnSave.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnSave") + " (Ctrl+S)"));
        }
        if (btnSaveAndExit != null) {
            btnSaveAndExit.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnSaveAndExit") + " (Ctrl+Alt+S)"));
        }
        if (btnCancel != null) {
            btnCancel.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnCancel") + " (Ctrl+Q)"));
        }
        if (btnEdit != null) {
            btnEdit.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnEdit") + " (Ctrl+E)"));
        }
        if (btnRefresh != null) {
            btnRefresh.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnRefresh")));
        }
        if (btnDelete != null) {
        }
        if (btnCopy != null) {
            btnCopy.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnCopy")));
        }
        if (btnActions != null) {
            btnActions.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnActions")));
        }

        if (miPrintBarcode != null) {
            miPrintBarcode.setText(objectPaneMessages.getString("miPrintBarcode"));
        }
        if (miReplaceLinks != null) {
            miReplaceLinks.setText(objectPaneMessages.getString("miReplaceLinks"));
        }
        if (miMergeObjects != null) {
            miMergeObjects.setText(objectPaneMessages.getString("miMergeObjects"));
        }
        if (miImportFile != null) {
            miImportFile.setText(objectPaneMessages.getString("miImportFile"));
        }
        if (miExportFile != null) {
            miExportFile.setText(objectPaneMessages.getString("miExportFile"));
        }
        if (btnAddFavorites != null) {
            btnAddFavorites.setText(objectPaneMessages.getString("btnAddFavorites"));
        }
        if (btnSaveDraft != null) {
            btnSaveDraft.setText(objectPaneMessages.getString("btnSaveDraft"));
        }
        if (btnObjectActions != null) {
            btnObjectActions.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnObjectActions")));
        }
        if (btnDefaultValues != null) {
            btnDefaultValues.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnSaveDefault")));
        }
        if (miSaveDefaultValues != null) {
            miSaveDefaultValues.setText(objectPaneMessages.getString("miSaveDefault"));
        }
        if (miClearDefaultValues != null) {
            miClearDefaultValues.setText(objectPaneMessages.getString("miClearDefault"));
        }
        if (miShowDefaultValues != null) {
            miShowDefaultValues.setText(objectPaneMessages.getString("miShowDefault"));
        }
        if (btnPrint != null) {
            btnPrint.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnPrint")));
        }
    }

    /**
     * Returns every node below root in depth-first order, collected into a new list on each call.
     */
    private static List<CustomNodeInfo> getAllNodes(Parent root) {
        List<CustomNodeInfo> nodes = addAllDescendents(root, new ArrayList<>());
        return nodes;
    }

    /**
     * Appends each child before its own descendants (pre-order) and returns the list it was given.
     * Callers can therefore pass an existing list to collect into it, as init does with nodeInfos.
     */
    private static List<CustomNodeInfo> addAllDescendents(Parent parent, List<CustomNodeInfo> nodes) {
        for (Node node : parent.getChildrenUnmodifiable()) {

            CustomNodeInfo info = new CustomNodeInfo(null, node);
            nodes.add(info);

            // For a TabPane the walk descends into each Tab's content instead of the TabPane's own
            // child list, so nodes on all tabs are collected, not only on the tab shown.
            if (node instanceof TabPane) {
                for (Tab tab : ((TabPane) node).getTabs()) {
                    Node node1 = tab.getContent();
                    if (node1 instanceof Parent) {
                        addAllDescendents((Parent)node1, nodes);
                    }
                }
            } else if (node instanceof Parent){
                addAllDescendents((Parent)node, nodes);
            }
        }
        return nodes;
    }

    /**
     * Tests whether some collected node has exactly this id; the match is case-sensitive, and an
     * empty id or an empty list gives false. build uses it to decide whether to create a toolbar
     * button itself or expect one from the FXML.
     */
    private static boolean nodeExists(String id, List<CustomNodeInfo> nodes) {
        if (!StringUtils.isEmpty(id) && nodes != null && !nodes.isEmpty()) {
            return nodes.stream()
                    .anyMatch(customNodeInfo -> customNodeInfo.getNode() != null
                            && StringUtils.isNotEmpty(customNodeInfo.getNode().getId())
                            && Objects.equals(customNodeInfo.getNode().getId(), id));
        }
        return false;
    }

    /**
     * Looks for a TextField whose prompt text, or a button whose label, equals the value exactly.
     * Other node types get a null name, which cannot match because empty values are rejected
     * first.
     */
    private static boolean nodeExistsByPromptOrButtonText(String value, List<CustomNodeInfo> nodes) {
        if (!StringUtils.isEmpty(value) && nodes != null && !nodes.isEmpty()) {
            return nodes.stream()
                    .anyMatch(customNodeInfo -> {
                        Node node = customNodeInfo.getNode();
                        String nodeName = null;
                        if (node instanceof TextField) {
                            nodeName = ((TextField) node).getPromptText();
                        }
                        if (node instanceof ButtonBase) {
                            nodeName = ((ButtonBase) node).getText();
                        }
                        return Objects.equals(nodeName, value);
                    });
        }
        return false;
    }

    /**
     * Получить индекс, различный из -1,
     * если у переданного узла родительский узел есть и тип у него Pane,
     * и его дочерние узлы содержат переданный узел
     * @param node узел
     * @return индекс отмеченного узла в списке дочерних узлов родительского Pane
     */
    private static Integer getIndexOfNodeInParent(Node node) {
        // Returns -1 when the node has no parent or the parent is not a Pane, because only a Pane
        // exposes a modifiable child list that the replace methods can index into.
        Integer indexOfNode = -1;

        Parent parentOfNode = node.getParent();
        if (parentOfNode != null) {
            if (parentOfNode instanceof Pane) {
                indexOfNode = ((Pane) parentOfNode).getChildren().indexOf(node);
            }
        }

        return indexOfNode;
    }

    /**
     * Поменять переданный узел в переданном родительском узле по переданному индексу на заглушку
     * @param parentOfNode родительский узел
     * @param indexOfNode индекс переданного узла в списке дочерних узлов родительского узла
     */
    private void replaceNodeWithNullInParent(Parent parentOfNode, Integer indexOfNode) {
        // Puts an empty Pane where a placeholder whose attribute or group could not be resolved
        // used to be, so the layout keeps the slot. Padding from a Pane original and a positive
        // preferred width from a TextField original carry over; for example, a TextField with pref
        // width 200 becomes an empty Pane 200 wide.
        Node newNode = new Pane();

        // Index -1 from getIndexOfNodeInParent means nothing can be replaced, so the placeholder
        // stays in place.
        if (parentOfNode != null && indexOfNode >= 0) {
            if (parentOfNode instanceof Pane) {
                Node original = ((Pane) parentOfNode).getChildren().get(indexOfNode);

                if (original instanceof Pane) {
                    ((Pane) newNode).setPadding(((Pane) original).getPadding());
                }

                if (original instanceof TextField) {
                    Double prefWidthOriginal = ((TextField) original).getPrefWidth();
                    if (prefWidthOriginal > 0) {
                        ((Pane) newNode).setPrefWidth(prefWidthOriginal);
                    }
                }
            }

            // Goes through replaceNodeInParent so layout properties are copied and layout is
            // requested, as for real panes. An empty Pane is not an AttributePane, so it never
            // joins attributeNodes.
            replaceNodeInParent(parentOfNode, indexOfNode, newNode);
        }
    }

    /**
     * Поменять переданный дочерний узел переданный родительский узел, по переданному индексу,
     * на переданный узел и, в зависимости от типа переданного для замены узла, что-нибудь поменять для него.
     * @param parentOfNode родительский узел
     * @param indexOfNode индекс переданного узла в качестве дочернего в списке дочерних родительского узла
     * @param newNode переданный для замены узел. Его тип влияет на результат, который может быть не один.
     */
    private void replaceNodeInParent(Parent parentOfNode, Integer indexOfNode, Node newNode) {

        // Both a parent and a valid index are required; otherwise the new node is dropped and the
        // placeholder stays.
        if (parentOfNode != null && indexOfNode >= 0) {
            // An attribute pane is capped at the preferred width of its content VBox, gets a
            // compact label and joins attributeNodes, so it follows refreshGUI and setEditable.
            // This registration happens even when the parent is not a Pane.
            if (newNode != null && newNode instanceof AttributePane) {
                VBox contentVbox = ((AttributePane) newNode).getContentVBox();
                ((AttributePane) newNode).setMaxWidth(contentVbox.getPrefWidth());
                ((AttributePane) newNode).makeLabelCompact();
                attributeNodes.add(newNode);
            }
            if (parentOfNode instanceof Pane) {
                Node original = ((Pane) parentOfNode).getChildren().get(indexOfNode);

                // JavaFX keeps static layout constraints, such as HBox grow or GridPane row and
                // column, in a node's properties map. Copying that map keeps the new node in the
                // placeholder's cell or position.
                newNode.getProperties().putAll(original.getProperties());

                if (original instanceof Pane && newNode instanceof Pane) {
                    ((Pane) newNode).setPadding(((Pane) original).getPadding());
                }
                if (original instanceof HBox && newNode instanceof HBox) {
                    ((HBox) newNode).setSpacing(((HBox) original).getSpacing());
                }
                if (original instanceof VBox && newNode instanceof VBox) {
                    ((VBox) newNode).setSpacing(((VBox) original).getSpacing());
                }
                // A TextField placeholder's positive preferred width becomes the attribute pane's
                // preferred width. A width left at the computed default of -1 is ignored.
                if (original instanceof TextField && !(newNode instanceof GroupPane) && (newNode instanceof AttributePane)) {
                    Double prefWidthOriginal = ((TextField) original).getPrefWidth();
                    if (prefWidthOriginal > 0) {
                        ((AttributePane) newNode).setPrefWidth(prefWidthOriginal);
                    }
                }
                // Clearing the original's properties after copying removes its layout constraints
                // once it leaves the scene graph.
                original.getProperties().clear();

                ((Pane) parentOfNode).getChildren().set(indexOfNode, newNode);
                // A group replacing a placeholder inside an HBox with a positive preferred height
                // takes that height for its list; for example, an HBox 300 high gives a list 300
                // high.
                if (newNode instanceof GroupPane) {
                    if (parentOfNode instanceof HBox && ((HBox) parentOfNode).getPrefHeight() > 0) {
                        ((GroupPane) newNode).getObjectsListPane().setSelectedHeight(((HBox) parentOfNode).getPrefHeight());
                    }
                    if (original instanceof TextField) {
                        Double prefWidthOriginal = ((TextField) original).getPrefWidth();
                        if (prefWidthOriginal > 0) {
                            ((AttributePane) newNode).setPrefWidth(prefWidthOriginal);
                        }
                    }
                }
                // Requests layout on both parent and grandparent so containers sized around the
                // placeholder are measured again.
                parentOfNode.requestLayout();
                if (parentOfNode.getParent() != null) {
                    parentOfNode.getParent().requestLayout();
                }
            }
        }
    }

    /**
     * Заменить таблицу в родительском BorderPane на панель группы,
     * а узлы-метки кнопок группы и пагинации на пустые контейнеры с размерами соответствующих панелей группы.
     *
     * @param originalTable исходная таблица
     * @param parentOfNode родительский BorderPane исходной таблицы
     * @param indexOfNode индекс исходной таблицы в списке дочерних узлов parentOfNode
     * @param newGroup панель группы, которая встаёт на место таблицы
     * @param groupButtonsNodeOriginal узел-метка кнопок группы или null
     * @param pagingButtonsNodeOriginal узел-метка пагинации или null
     */
    private void replaceGroupTableNodeInParent(TableView originalTable, BorderPane parentOfNode, Integer indexOfNode,
                                               GroupPane newGroup, Node groupButtonsNodeOriginal, Node pagingButtonsNodeOriginal) {
        // Marker nodes found by the caller are swapped for empty HBoxes sized like the group's
        // real button bar and paging pane. The BorderPane regions that held the markers therefore
        // keep matching space.
        newGroup.makeLabelCompact();
        Integer indexOfGroupButtonsInParent = -1;
        Integer indexOfPagingButtonsInParent = -1;
        if (groupButtonsNodeOriginal != null) {
            indexOfGroupButtonsInParent = getIndexOfNodeInParent(groupButtonsNodeOriginal);
        }
        if (pagingButtonsNodeOriginal != null) {
            indexOfPagingButtonsInParent = getIndexOfNodeInParent(pagingButtonsNodeOriginal);
        }
        if (indexOfGroupButtonsInParent >= 0) {
            HBox newBox = new HBox();
            newBox.setMinWidth(newGroup.getObjectsListPane().getHbButtons().getMinWidth());
            newBox.setMinHeight(newGroup.getObjectsListPane().getHbButtons().getMinHeight());
            newBox.setPrefWidth(newGroup.getObjectsListPane().getHbButtons().getPrefWidth());
            newBox.setPrefHeight(newGroup.getObjectsListPane().getHbButtons().getPrefHeight());
            parentOfNode.getChildren().set(indexOfGroupButtonsInParent, newBox);
        }
        if (indexOfPagingButtonsInParent >= 0) {
            HBox newBox = new HBox();
            if (newGroup.getObjectsListPane().getPagingPane() != null) {
                newBox.setMinWidth(newGroup.getObjectsListPane().getPagingPane().getMinWidth());
                newBox.setMinHeight(newGroup.getObjectsListPane().getPagingPane().getMinHeight());
                newBox.setPrefWidth(newGroup.getObjectsListPane().getPagingPane().getPrefWidth());
                newBox.setPrefHeight(newGroup.getObjectsListPane().getPagingPane().getPrefHeight());
            } else {
                // Without a paging pane the marker area collapses to zero height.
                newBox.setMaxHeight(0);
            }
            parentOfNode.getChildren().set(indexOfPagingButtonsInParent, newBox);
        }

        // Only positive preferred sizes move to the group table, since JavaFX uses -1 for a
        // computed size. For example, a table 600 by 250 gives the group table and its selected
        // size 600 by 250.
        Double prefWidthOfTableView = originalTable.getPrefWidth();
        if (prefWidthOfTableView > 0) {
            newGroup.getObjectsListPane().getTableView().setPrefWidth(prefWidthOfTableView);
            newGroup.getObjectsListPane().setSelectedWidth(prefWidthOfTableView);
        }
        Double prefHeightOfTableView = originalTable.getPrefHeight();
        if (prefHeightOfTableView > 0) {
            newGroup.getObjectsListPane().getTableView().setPrefHeight(prefHeightOfTableView);
            newGroup.getObjectsListPane().setSelectedHeight(prefHeightOfTableView);
        }

        // The table is replaced directly, not through replaceNodeInParent, so its properties map
        // is not copied and the group does not join attributeNodes.
        parentOfNode.getChildren().set(indexOfNode, newGroup);

        parentOfNode.requestLayout();
        if (parentOfNode.getParent() != null) {
            parentOfNode.getParent().requestLayout();
        }
    }

    /**
     * Must run before any other method. It stores the object data, hands object, type, tab and
     * reports to the pane, shares the node and group collections with it, collects the pane's
     * nodes, optionally loads a newer view-setting map, prepares new or copied object data and
     * finally calls build. reloadController calls it again with a freshly loaded pane.
     */
    public void init(DockTab dockTab, Long objId, ObjData objData, ObjType objType, Obj parentObject, HashMap<Long, Obj> copyObjMap,
                     TablePane objectsListPane, CustomObjPane customObjPane, boolean multilang) {
        this.multilang = multilang;
        this.objType = objType;
        this.objData = objData;
        this.objectsListPane = objectsListPane;
        this.customObjPane = customObjPane;
        // An object that is present but has no id marks a new object; build uses this to start in
        // edit mode.
        isNew = (this.objData.getObj() != null) && (this.objData.getObj().getId() == null);
        this.parentObject = parentObject;
        this.copyObjMap = copyObjMap;
        viewService = new ViewService(objType);

        appEngine = AppEngine.getInstance();
        objectService = appEngine.getObjectService();
        databaseName = SettingsUtil.getApplicationProperty("databaseName");
        objMap = new HashMap<>();
        nodeInfos = new ArrayList<>();
        attributeNodes = new ArrayList<>();
        groupMap = new LinkedHashMap<>();
        this.customObjPane.setObjId(objId);
        this.customObjPane.setObj(objData.getObj());
        this.customObjPane.setObjType(objType);
        this.customObjPane.setDockTab(dockTab);
        // The pane receives references, not copies, so nodes and groups created during build are
        // visible through the pane as well.
        this.customObjPane.attributeNodes = attributeNodes;
        this.customObjPane.groupMap = groupMap;
        this.customObjPane.relationBlockArrayList = new ArrayList<>();
        this.customObjPane.setDefaultValuesDialog(false);
        this.customObjPane.getReports().clear();
        this.customObjPane.getReports().addAll(objData.getReports());
        if (this.customObjPane != null) {
            // Collecting here, before build replaces anything, gives build a stable list of the
            // original FXML nodes.
            addAllDescendents(customObjPane, nodeInfos);
        }
        boolean newViewSettings = false;
        if (objData != null) {
            viewSettingMap = objData.getViewSettingMap();
            // With getNewSettingsForObjects set to true, the view settings are fetched again and
            // compared by sorted ids. For example, old ids [3, 7] and new ids [3, 7, 9] differ, so
            // newViewSettings becomes true. A null original map compares as an empty list.
            if (SettingsUtil.getApplicationProperty("getNewSettingsForObjects", "false").equalsIgnoreCase("true")) {
                List<Long> viewSettingIds = viewSettingMap == null ? new ArrayList<>() : new ArrayList<>(viewSettingMap.values().stream().map(ViewSetting::getId).sorted().collect(Collectors.toList()));
                viewSettingMap = ObjControlUtil.getNewViewSettingsObj(objData.getObjType().getId());
                List<Long> newViewSettingIds = new ArrayList<>(viewSettingMap.values().stream().map(ViewSetting::getId).sorted().collect(Collectors.toList()));
                if (!newViewSettingIds.equals(viewSettingIds)) {
                    newViewSettings = true;
                }
            }
        }

        // A true change flag prefixes the tab title with one "*" if it has none. A false flag
        // strips a leading "*", and strips one more if present, so "**Card" becomes "Card".
        changePropertyChangeListener = (observable, oldValue, newValue) -> {
            if (newValue != null && newValue.equals(true)) {
                if (!dockTab.getTitle().startsWith("*")) {
                    dockTab.setTitle("*" + dockTab.getTitle());
                }
            } else if (newValue != null && newValue.equals(false)) {
                dockTab.setTitle(org.apache.commons.lang3.StringUtils.removeStart(dockTab.getTitle(), "*"));
                if (dockTab.getTitle().startsWith("*")) {
                    dockTab.setTitle(org.apache.commons.lang3.StringUtils.removeStart(dockTab.getTitle(), "*"));
                }
            }
        };

        // Registered through a weak wrapper; the field keeps the listener alive until dispose
        // clears it.
        this.customObjPane.getChangePropertyItem().addListener(new WeakChangeListener<>(changePropertyChangeListener));

        // A pane without a saved object, or a copy, gets new-object data prepared before build, so
        // objMap already holds values when the attribute panes are created.
        if (customObjPane.getObj() == null || customObjPane.getObj().getId() == null || copyObjMap != null) {
            processNewObjectData();
        }

        // Any exception during build is printed and swallowed, so init returns normally even if
        // the pane was only partly built.
        try {
            build(customObjPane, nodeInfos, multilang, newViewSettings);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once per init. It fills objMap for the language mode, visits each collected node in
     * order, replacing placeholders and wiring buttons, and ends by setting the initial edit
     * state, filling the view-setting combobox, setting texts and adding key handling. setEdit
     * uses btnEdit without a null check, so the layout must supply hbCommonButtons or a
     * btnActionEdit toggle.
     */
    private void build(Node parentNode, List<CustomNodeInfo> nodeInfos, boolean multilang, boolean newViewSettings) {
        // In multilanguage mode addMultiLang loads a separate object per language. Otherwise every
        // language id maps to the same object, so all panes read and write one object whatever
        // language they ask for.
        if (multilang) {
            try {
                multiLangInput = true;
                addMultiLang();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            multiLangInput = false;
            objMap.clear();
            KaisaServer.getLanguages().values().forEach(language -> {
                Obj obj = objMap.put(language.getId(), objData.getObj());
            });
        }

        // A fresh combobox is made on each build, and the pane gets the same instance so it can
        // read the selected view.
        cbViewSetting = new ComboBox<>();
        customObjPane.setCbViewSetting(cbViewSetting);

        // editable is false while nodes are built, so createSettingGroup leaves new groups out of
        // edit mode. setEdit at the end applies the real state.
        editable = false;
        forEdit = false;

        // Used to resolve the type again for GroupPane placeholders and to build
        // DictionaryCombobox replacements; a missing type gives an empty name.
        String otSystemName = objType == null ? "" : objType.getSystemName();

        if (nodeInfos != null) {
            for (CustomNodeInfo nodeInfo : nodeInfos) {
                Node node = nodeInfo.getNode();
                Double tempDoubleX = node.getLayoutX();
                Double tempDoubleY = node.getLayoutY();

                // The placeholder's max sizes serve as the size source for replacement panes. They
                // stay null for nodes that are not Regions, and an unset max size reads as -1.
                Double originalMaxWidth = null;
                Double originalMaxHeight = null;
                if (node instanceof Region) {
                    originalMaxWidth = ((Region) node).getMaxWidth();
                    originalMaxHeight = ((Region) node).getMaxHeight();
                }

                String idValue = node.getId();
                // Index and parent are read before this node is replaced, so the swap lands at the
                // placeholder's position.
                Integer indexOfNode = getIndexOfNodeInParent(node);
                Parent parent = node.getParent();

                // панель общих кнопок: в неё добавляются кнопки управления объектом
                if ((node instanceof HBox) && (idValue != null) && idValue.equalsIgnoreCase("hbCommonButtons")) {
                    // Previous and next buttons are always added first, and the rest is appended
                    // in code order, which becomes the toolbar order. Buttons whose id is already
                    // present in the FXML are skipped here (checked with nodeExists) and are wired
                    // in the id-based branch below.
                    btnPrevObjectHandler = event -> navigateObject("prev");
                    btnPrevObject = ButtonUtil.buildButton("chevron-big-3-01.png", btnPrevObjectHandler);
                    btnNextObjectHandler = event -> navigateObject("next");
                    btnNextObject = ButtonUtil.buildButton("chevron-big-4-01.png", btnNextObjectHandler);
                    ((HBox) node).getChildren().addAll(btnPrevObject, btnNextObject);

                    btnActions = new MenuButton();
                    ((HBox) node).getChildren().addAll(btnActions);
                    btnActions.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Objects-66.png"));

                    btnObjectActions = new MenuButton();
                    ((HBox) node).getChildren().addAll(btnObjectActions);
                    btnObjectActions.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Setting-15.png"));

                    miPrintBarcode = new MenuItem();
                    miPrintBarcode.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Business-30.png"));
                    miPrintBarcodeHandler = event -> printBarcode();
                    miPrintBarcode.setOnAction(new WeakEventHandler<>(miPrintBarcodeHandler));
                    // Barcode printing and favorites need a saved object, so both stay disabled
                    // while the object has no id.
                    miPrintBarcode.setDisable(customObjPane.getObj() == null || customObjPane.getObj().getId() == null);

                    miMergeObjects = new MenuItem();
                    miMergeObjects.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-28.png"));
                    miMergeObjectsHandler = event -> showMergeObjectsStage();
                    miMergeObjects.setOnAction(new WeakEventHandler<>(miMergeObjectsHandler));
                    // Merge and link replacement follow the type's delete permission.
                    miMergeObjects.setDisable(!objType.isDelete());

                    miReplaceLinks = new MenuItem();
                    miReplaceLinks.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-70.png"));
                    miReplaceLinksHandler = event -> showReplaceLinksStage();
                    miReplaceLinks.setOnAction(new WeakEventHandler<>(miReplaceLinksHandler));
                    miReplaceLinks.setDisable(!objType.isDelete());

                    miImportFile = new MenuItem();
                    miImportFile.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-97.png"));
                    miImportFileHandler = event -> importFile();
                    miImportFile.setOnAction(new WeakEventHandler<>(miImportFileHandler));
					// The import item is enabled exactly when the edit button is disabled, which
					// setEdit does while editing. This binding covers an FXML edit toggle met
					// earlier in the walk; the bind after the created toggle covers the other
					// case.
					if (btnEdit != null) {
                        miImportFile.disableProperty().bind(btnEdit.disableProperty());
                    }

					miExportFile = new MenuItem();
                    miExportFile.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-6.png"));
                    miExportFileHandler = event -> exportFile();
                    miExportFile.setOnAction(new WeakEventHandler<>(miExportFileHandler));

                    // The JSON export button exists only when Loader reports that the export
                    // function is available.
                    if (Loader.isJsonExportFunctionPresent()) {
                        btnExportObj = new Button();
                        ((HBox) node).getChildren().add(btnExportObj);
                        btnExportObj.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Transfers-9.png"));
                        btnExportObjHandler = event -> exportObjJson();
                        btnExportObj.setOnAction(new WeakEventHandler<>(btnExportObjHandler));
                    }

                    btnPrint = new MenuButton();
                    ((HBox) node).getChildren().add(btnPrint);
                    btnPrint.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Text-23.png"));
                    // createReportsMenu clears and refills the print menu with built-in entries
                    // plus the object's reports.
                    createReportsMenu();
                    btnPrint.setDisable(btnPrint.getItems().isEmpty());

                    btnAddFavorites = new MenuItem();
                    btnAddFavorites.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Vote-38.png"));
                    btnAddFavoritesHandler = event -> addToFavorites(objType, FXCollections.observableArrayList(customObjPane.getObj()), log);
                    btnAddFavorites.setOnAction(new WeakEventHandler<>(btnAddFavoritesHandler));
                    btnAddFavorites.setDisable(customObjPane.getObj() == null || customObjPane.getObj().getId() == null);

                    // The draft item starts disabled; the edit toggle's change listener enables it
                    // while editing.
                    if (!nodeExists("btnActionSaveDraft", nodeInfos)) {
                        btnSaveDraft = new MenuItem();
                        btnSaveDraft.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-60.png"));
                        btnSaveDraft.setDisable(true);
                        btnSaveDraftHandler = event -> saveInDraft();
                        btnSaveDraft.setOnAction(new WeakEventHandler<>(btnSaveDraftHandler));
                    }
                    btnActions.getItems().addAll(btnAddFavorites, miMergeObjects, miReplaceLinks, miImportFile, miExportFile, miPrintBarcode,
                            btnSaveDraft);

                    // Default-value actions require create permission on the type.
                    btnDefaultValues = new MenuButton();
                    ((HBox) node).getChildren().add(btnDefaultValues);
                    btnDefaultValues.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-61.png"));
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

                    // In default-values dialog mode the same Save button stores default values
                    // instead of the object.
                    if (!nodeExists("btnActionSave", nodeInfos)) {
                        btnSave = new Button();
                        btnSave.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Status-14.png"));
                        btnSave.setPrefWidth(70);
                        btnSaveHandler = event -> {
                            if (customObjPane.isDefaultValuesDialog()) {
                                saveDefaultValues();
                            } else {
                                saveObject(false);
                            }
                        };
                        btnSave.setOnAction(new WeakEventHandler<>(btnSaveHandler));
                        ((HBox) node).getChildren().add(btnSave);
                        if (customObjPane != null) {
                            customObjPane.setBtnSave(btnSave);
                        }
                    }
                    if (!nodeExists("btnActionSaveAndExit", nodeInfos)) {
                        btnSaveAndExit = new Button();
                        btnSaveAndExit.setPrefWidth(80);
                        btnSaveAndExit.setGraphic(ImageUtil.createImageView("/images/toolbar/Save-n-exit.png"));
                        btnSaveAndExitHandler = event -> saveObject(true);
                        btnSaveAndExit.setOnAction(new WeakEventHandler<>(btnSaveAndExitHandler));
                        ((HBox) node).getChildren().add(btnSaveAndExit);
                        if (customObjPane != null) {
                            customObjPane.setBtnSaveAndExit(btnSaveAndExit);
                        }
                    }

                    if (!nodeExists("btnActionCancel", nodeInfos)) {
                        btnCancel = new Button();
                        btnCancel.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Status-20.png"));
                        btnCancel.setPrefWidth(70);
                        btnCancelHandler = event -> cancelEdit(true);
                        btnCancel.setOnAction(new WeakEventHandler<>(btnCancelHandler));
                        ((HBox) node).getChildren().add(btnCancel);
                        if (customObjPane != null) {
                            customObjPane.setBtnCancel(btnCancel);
                        }
                    }

                    if (!nodeExists("btnActionRefresh", nodeInfos)) {
                        btnRefresh = new Button();
                        btnRefresh.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Transfers-65.png"));
                        btnRefreshHandler = event -> refresh();
                        btnRefresh.setOnAction(new WeakEventHandler<>(btnRefreshHandler));
                        ((HBox) node).getChildren().add(btnRefresh);
                        if (customObjPane != null) {
                            customObjPane.setBtnRefresh(btnRefresh);
                        }
                    }

                    if (!nodeExists("btnActionCopy", nodeInfos)) {
                        btnCopy = new Button();
                        btnCopy.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-2.png"));
                        // Copy needs create permission; the handler passes objMap and the list
                        // pane on to ObjControlUtil.copy.
                        btnCopyHandler = event -> copy(objType, objMap, objectsListPane, customObjPane, log);
                        btnCopy.setOnAction(new WeakEventHandler<>(btnCopyHandler));
                        btnCopy.setDisable(!objType.isCreatePermission());
                        ((HBox) node).getChildren().add(btnCopy);
                        if (customObjPane != null) {
                            customObjPane.setBtnCopy(btnCopy);
                        }
                    }

                    btnDefaultValues.getItems().addAll(miSaveDefaultValues, miClearDefaultValues, miShowDefaultValues);

                    if (!nodeExists("btnActionEdit", nodeInfos)) {
                        // The handler flips edit mode from the current editable flag, not from the
                        // toggle's selected state.
                        btnEditHandler = event -> {
                            if (editable) {
                                setEdit(false);
                            } else {
                                setEdit(true);
                            }
                        };
                        btnEdit = ButtonUtil.buildToggleButton("Edition-33.png", btnEditHandler);
                        ((HBox) node).getChildren().add(btnEdit);
                        if (customObjPane != null) {
                            customObjPane.setBtnEdit(btnEdit);
                        }
                        // Import availability follows the created toggle's disabled state, like
                        // the earlier binding.
                        if (miImportFile != null) {
                            miImportFile.disableProperty().bind(btnEdit.disableProperty());
                        }
                    }

                    if (!nodeExists("btnActionDelete", nodeInfos)) {
                        btnDelete = new Button();
                        btnDelete.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Edition-44.png"));
                        btnDeleteHandler = event -> deleteObject();
                        btnDelete.setOnAction(new WeakEventHandler<>(btnDeleteHandler));
                        // Delete starts enabled only when the pane's object reports itself
                        // editable.
                        if (btnDelete != null && objType.isDelete()) {
                            btnDelete.setDisable(!customObjPane.getObj().isEditable());
                        }
                        if (btnDelete != null && !objType.isDelete()) {
                            btnDelete.setDisable(!customObjPane.getObj().isEditable());
                        }
                        ((HBox) node).getChildren().add(btnDelete);
                        if (customObjPane != null) {
                            customObjPane.setBtnDelete(btnDelete);
                        }
                    }

                    // Adds object-specific actions, taken from the object's params, to
                    // btnObjectActions.
                    createActionButtons();

                    btnSettings = new Button();
                    btnSettings.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Setting-7.png"));
                    btnSettingsHandler = event -> showViewSettings();
                    btnSettings.setOnAction(new WeakEventHandler<>(btnSettingsHandler));

                    ((HBox) node).getChildren().add(btnSettings);
                    ((HBox) node).getChildren().add(cbViewSetting);

                    // Changing the combobox selection rebuilds the tab with the chosen view
                    // through switchViewByViewSetting.
                    viewSettingChangeListener = (observable, oldValue, newValue) -> {
                        switchViewByViewSetting();
                    };
                    cbViewSetting.getSelectionModel().selectedItemProperty().addListener(new WeakChangeListener<>(viewSettingChangeListener));
                }
                // An FXML toggle with id btnActionEdit gets the same flip handler. It also gets a
                // listener on its selected state that enables Save, draft, Cancel and
                // multilanguage controls while selected, and disables delete while selected when
                // the type allows deleting.
                if ((node instanceof ToggleButton) && "btnActionEdit".equalsIgnoreCase(idValue)) {
                    btnEdit = (ToggleButton) node;
                    btnEditHandler = event -> {
                        if (editable) {
                            setEdit(false);
                        } else {
                            setEdit(true);
                        }
                    };
                    btnEdit.setFocusTraversable(false);
                    btnEdit.setOnAction(new WeakEventHandler<>(btnEditHandler));
                    btnEditChangeListener = (observable, oldValue, newValue) -> {
                        if (btnSave != null) btnSave.setDisable(!newValue);
                        if (btnSaveDraft != null) btnSaveDraft.setDisable(!newValue);
                        if (btnCancel != null) btnCancel.setDisable(!newValue);
                        if (btnMultilang != null) btnMultilang.setDisable(!newValue);
                        if (btnDelete != null && objType.isDelete()) {
                            btnDelete.setDisable(newValue);
                        }
                        // Editing may start on an object that is not a GroupRecord while the user
                        // property auto_generate_draft is "true". Then saveTmpDraft runs on a
                        // background thread, first after 30 seconds and then every 30 seconds.
                        // When editing stops, an existing scheduler is shut down and the temporary
                        // draft removed.
                        if (newValue) {
                            if (customObjPane.getObj() == null || !(customObjPane.getObj() instanceof GroupRecord)) {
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
                            if (scheduler != null) {
                                scheduler.shutdown();
                            }
                            deleteTmpDraft();
                        }
                    };
                    btnEdit.selectedProperty().addListener(new WeakChangeListener<>(btnEditChangeListener));
                    if (customObjPane != null) {
                        customObjPane.setBtnEdit(btnEdit);
                    }
                }

                // FXML buttons found by id, matched ignoring case, get the same handlers as those
                // created in hbCommonButtons and are registered on the pane.
                if (node instanceof Button) {
                    if ("btnActionCopy".equalsIgnoreCase(idValue)) {
                        btnCopy = (Button) node;
                        btnCopy.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-2.png"));
                        btnCopyHandler = event -> copy(objType, objMap, objectsListPane, customObjPane, log);
                        btnCopy.setOnAction(new WeakEventHandler<>(btnCopyHandler));
                        btnCopy.setDisable(!objType.isCreatePermission());
                        if (customObjPane != null) {
                            customObjPane.setBtnCopy(btnCopy);
                        }
                    }
                    if ("btnActionCancel".equalsIgnoreCase(idValue)) {
                        btnCancel = (Button) node;
                        btnCancelHandler = event -> cancelEdit(true);
                        btnCancel.setOnAction(new WeakEventHandler<>(btnCancelHandler));
                        if (customObjPane != null) {
                            customObjPane.setBtnCancel(btnCancel);
                        }
                    }
                    if ("btnActionSave".equalsIgnoreCase(idValue)) {
                        btnSave = (Button) node;
                        btnSaveHandler = event -> {
                            if (customObjPane.isDefaultValuesDialog()) {
                                saveDefaultValues();
                            } else {
                                saveObject(false);
                            }
                        };
                        btnSave.setOnAction(new WeakEventHandler<>(btnSaveHandler));
                        if (customObjPane != null) {
                            customObjPane.setBtnSave(btnSave);
                        }
                    }
                    if ("btnActionSaveAndExit".equalsIgnoreCase(idValue)) {
                        btnSaveAndExit = (Button) node;
                        btnSaveAndExitHandler = event -> saveObject(true);
                        btnSaveAndExit.setOnAction(new WeakEventHandler<>(btnSaveAndExitHandler));
                        if (customObjPane != null) {
                            customObjPane.setBtnSaveAndExit(btnSaveAndExit);
                        }
                    }
                    if ("btnActionDelete".equalsIgnoreCase(idValue)) {
                        btnDelete = (Button) node;
                        btnDeleteHandler = event -> deleteObject();
                        btnDelete.setOnAction(new WeakEventHandler<>(btnDeleteHandler));
                        // Delete starts enabled only when the object is editable.
                        if (btnDelete != null && objType.isDelete()) {
                            btnDelete.setDisable(!customObjPane.getObj().isEditable());
                        }
                        if (btnDelete != null && !objType.isDelete()) {
                            btnDelete.setDisable(!customObjPane.getObj().isEditable());
                        }
                        if (customObjPane != null) {
                            customObjPane.setBtnDelete(btnDelete);
                        }
                    }
                    if ("btnActionRefresh".equalsIgnoreCase(idValue)) {
                        btnRefresh = (Button) node;
                        btnRefreshHandler = event -> refresh();
                        btnRefresh.setOnAction(new WeakEventHandler<>(btnRefreshHandler));
                        if (customObjPane != null) {
                            customObjPane.setBtnRefresh(btnRefresh);
                        }
                    }
                }

                // панель группы: id вида ГРУППА_АТРИБУТ1$АТРИБУТ2
                if (node instanceof GroupPane) {
                    // The id must split on "_" into exactly two parts, otherwise the node is left
                    // untouched. For "PHONES_NUMBER$KIND" the group is PHONES and the attributes
                    // are NUMBER and KIND, all uppercased before lookup.
                    String[] info = idValue.split("_");
                    if (info.length == 2) {
                        String groupName = info[0].toUpperCase();
                        String[] attrNames = (info[1].toUpperCase()).split("\\$");

                        // A missing type, group or matching attribute leaves an empty placeholder
                        // instead of a group.
                        ObjType objType1 = KaisaServer.getObjectTypeBySystemName(otSystemName);
                        if (objType1 == null) {
                            replaceNodeWithNullInParent(parent, indexOfNode);
                            continue;
                        }
                        Group tempGroup = getGroupBySystemName(objType1, groupName);

                        if (tempGroup != null) {
                            List<Attribute> tempAttributes = new ArrayList<>();
                            for (String attrName : attrNames) {
                                Attribute attribute = objType1.getAttributeBySystemNameAndGroup(attrName, tempGroup.getId());
                                if (attribute != null) {
                                    tempAttributes.add(attribute);
                                    customObjPane.getAttributes().add(attribute);
                                }
                            }
                            if (tempAttributes.isEmpty()) {
                                replaceNodeWithNullInParent(parent, indexOfNode);
                                continue;
                            }
                            SettingGroupData settingGroupData = new SettingGroupData(new SettingContainer(tempAttributes));
                            tempAttributes.forEach(attribute -> {
                                SettingAttributeData sad = new SettingAttributeData(new SettingContainer(attribute));
                                // Column width is the attribute's default width when nonzero, else
                                // its length if above 100, else 100. For example, default 0 with
                                // length 250 gives 250, and default 0 with length 40 gives 100.
                                sad.setWidth(attribute.getDefaultWidth() != 0 ? attribute.getDefaultWidth() : (attribute.getLength() > 100 ? attribute.getLength() : 100d));
                                settingGroupData.getSettingAttributeDatas().add(sad);
                            });
                            // The group takes the placeholder's max size, which may be -1 when
                            // unset.
                            settingGroupData.setWidth(originalMaxWidth);
                            settingGroupData.setHeight(originalMaxHeight);
                            Pane groupPane = (Pane) createSettingGroup(settingGroupData);
                            groupPanes.add((GroupPane) groupPane);
                            replaceNodeInParent(parent, indexOfNode, groupPane);
                        }
                        else {
                            replaceNodeWithNullInParent(parent, indexOfNode);
                        }
                    }
                } else {
                    // A DictionaryAttributePane placeholder names its attribute by its id,
                    // uppercased; without a matching attribute the slot becomes an empty Pane.
                    if (node instanceof DictionaryAttributePane) {
                        SettingContainer settingContainer = new SettingContainer();
                        Attribute thisAttribute = null;
                        if (objType != null && StringUtils.isNotEmpty(idValue)) {
                            thisAttribute = objType.getAttributeBySystemName(idValue.toUpperCase());
                        }
                        if (objType != null && thisAttribute != null) {
                            settingContainer.setAttribute(thisAttribute);
                            customObjPane.getAttributes().add(settingContainer.getAttribute());
                            SettingPaneContainerData data = new SettingPaneContainerData(settingContainer);
                            setDimensionsOfTextFieldData(node, data);

                            DictionaryAttributePane pane = new DictionaryAttributePane(data, objMap, null);
                            pane.setCustomObjPane(customObjPane);
                            ((Pane)node).setPrefSize(originalMaxWidth, originalMaxHeight);

                            // Every DictionaryCombobox inside the new pane gets the placeholder's
                            // max size as its minimum and left-centered alignment, so the editor
                            // fills the slot drawn in the FXML.
                            List<CustomNodeInfo> allNodes = getAllNodes(pane);
                            for (CustomNodeInfo nodeInfoDict : allNodes) {
                                Node nodeInfoDictNode = nodeInfoDict.getNode();
                                if (nodeInfoDictNode != null && nodeInfoDictNode instanceof DictionaryCombobox) {
                                    ((DictionaryCombobox) nodeInfoDictNode).setMinSize(originalMaxWidth, originalMaxHeight);
                                    ((DictionaryCombobox) nodeInfoDictNode).setAlignment(Pos.CENTER_LEFT);
                                }
                            }

                            replaceNodeInParent(parent, indexOfNode, pane);
                            attributePanes.add(pane);
                        } else {
                            replaceNodeWithNullInParent(parent, indexOfNode);
                        }
                    } else {
                        // Text, multi-text and date placeholders are rebuilt as a pane of the same
                        // class, for the attribute named by the id.
                        if (node instanceof TextAttributePane || node instanceof MultyTextAttributePane || node instanceof DateAttributePane) {
                            SettingContainer settingContainer = new SettingContainer();
                            Attribute thisAttribute = null;
                            if (objType != null && StringUtils.isNotEmpty(idValue)) {
                                thisAttribute = objType.getAttributeBySystemName(idValue.toUpperCase());
                            }
                            if (objType != null && thisAttribute != null) {
                                settingContainer.setAttribute(thisAttribute);
                                customObjPane.getAttributes().add(settingContainer.getAttribute());
                                SettingPaneContainerData data = new SettingPaneContainerData(settingContainer);
                                setDimensionsOfTextFieldData(node, data);

                                Parent pane;

                                if (node instanceof MultyTextAttributePane) {
                                    pane = new MultyTextAttributePane(data, objMap, null);
                                    ((MultyTextAttributePane) pane).setCustomObjPane(customObjPane);
                                } else if (node instanceof DateAttributePane) {
                                    pane = new DateAttributePane(data, objMap, null);
                                    ((DateAttributePane) pane).setCustomObjPane(customObjPane);
                                } else {
                                    pane = new TextAttributePane(data, objMap, null);
                                    ((TextAttributePane) pane).setCustomObjPane(customObjPane);
                                }

                                // Each EditableWebView inside the pane takes the placeholder's max
                                // size as its minimum, as transformEditableWebView does for
                                // prompt-based fields.
                                List<CustomNodeInfo> allNodes = getAllNodes(pane);
                                for (CustomNodeInfo nodeInfoDict : allNodes) {
                                    Node nodeInfoDictNode = nodeInfoDict.getNode();
                                    if (nodeInfoDictNode != null && nodeInfoDictNode instanceof EditableWebView) {
                                        ((EditableWebView) nodeInfoDictNode).setMinSize(originalMaxWidth, originalMaxHeight);
                                        ((EditableWebView) nodeInfoDictNode).setAlignment(Pos.CENTER_LEFT);
                                    }
                                }

                                attributePanes.add((AttributePane) pane);
                                replaceNodeInParent(parent, indexOfNode, pane);

                            } else {
                                replaceNodeWithNullInParent(parent, indexOfNode);
                            }
                        } else if (node instanceof DictionaryCombobox) {
                            // A DictionaryCombobox placeholder is replaced by one built from the
                            // type system name and the node id, and its attribute is registered on
                            // the pane.
                            node = new DictionaryCombobox(otSystemName, idValue);
                            customObjPane.getAttributes().add(((DictionaryCombobox) node).getAttribute());
                            replaceNodeInParent(parent, indexOfNode, node);
                        } else if (node instanceof TableView) {
                            Node groupButtonsNode = null;
                            Node mainParentNode = null;
                            Node pagingButtonsNode = null;
                            TableView groupColumnsTableView = (TableView) node;

                            List<CustomGroupColumnInfo> groupColumnNodeInfos = new ArrayList<>();
                            String groupSystemName = null;

                            Parent parentOfTableView = node.getParent();

                            if (parentOfTableView instanceof BorderPane) {
                                mainParentNode = parentOfTableView;

                                List<CustomNodeInfo> potentialGroupNodes = getAllNodes(parentOfTableView);

                                // Marker nodes are TextAreas under the same BorderPane whose
                                // prompt text is "pagingButtons" or "groupButtons", ignoring case.
                                // A marker counts only when exactly one such TextArea exists, so
                                // two paging markers mean no paging marker at all.
                                List<CustomNodeInfo> pagingButtonsNodeInfos = potentialGroupNodes.stream()
                                        .filter(customNodeInfo -> {
                                            boolean isTextArea = customNodeInfo.getNode() != null &&
                                                    customNodeInfo.getNode() instanceof TextArea;
                                            boolean isPaging = false;
                                            if (isTextArea) {
                                                String promptValuePaging = ((TextArea) customNodeInfo.getNode()).getPromptText();
                                                isPaging = StringUtils.isNotEmpty(promptValuePaging) &&
                                                        promptValuePaging.equalsIgnoreCase("pagingButtons");
                                            }
                                            return isPaging;
                                        })
                                        .collect(Collectors.toList());

                                List<CustomNodeInfo> groupButtonsNodeInfos = potentialGroupNodes.stream()
                                        .filter(customNodeInfo -> {
                                            boolean isTextArea = customNodeInfo.getNode() != null &&
                                                    customNodeInfo.getNode() instanceof TextArea;
                                            boolean isPaging = false;
                                            if (isTextArea) {
                                                String promptValuePaging = ((TextArea) customNodeInfo.getNode()).getPromptText();
                                                isPaging = StringUtils.isNotEmpty(promptValuePaging) &&
                                                        promptValuePaging.equalsIgnoreCase("groupButtons");
                                            }
                                            return isPaging;
                                        })
                                        .collect(Collectors.toList());

                                if (pagingButtonsNodeInfos != null && pagingButtonsNodeInfos.size() == 1) {
                                    pagingButtonsNode = pagingButtonsNodeInfos.get(0).getNode();
                                }
                                if (groupButtonsNodeInfos != null && groupButtonsNodeInfos.size() == 1) {
                                    groupButtonsNode = groupButtonsNodeInfos.get(0).getNode();
                                }

                                groupColumnsTableView.getColumns().forEach(column -> {
                                    if (column instanceof TableColumn) {
                                        String attrName = ((TableColumn)column).getId();
                                        if (StringUtils.isNotEmpty(attrName)) {
                                            attrName = attrName.toUpperCase();
                                            CustomGroupColumnInfo newInfo = new CustomGroupColumnInfo();
                                            newInfo.setText(((TableColumn)column).getText());
                                            newInfo.setSystemName(attrName);
                                            newInfo.setColumn((TableColumn)column);
                                            groupColumnNodeInfos.add(newInfo);
                                        }
                                    }
                                });

                                Parent stackPaneGroupParent = parentOfTableView.getParent();
                                if (stackPaneGroupParent != null &&
                                        stackPaneGroupParent instanceof StackPane &&
                                        StringUtils.isNotEmpty(stackPaneGroupParent.getId())) {
                                    groupSystemName = stackPaneGroupParent.getId().toUpperCase();
                                }

                                Group group = getGroupBySystemName(objType, groupSystemName);
                                if (group != null) {
                                    List<Attribute> groupAttributes = new ArrayList<>();
                                    Map<Long, Double> groupAttributesWidths = new HashMap<>();
                                    for (CustomGroupColumnInfo columnInfo : groupColumnNodeInfos) {
                                        String attrName = columnInfo.getSystemName();
                                        Attribute attribute = objType.getAttributeBySystemNameAndGroup(attrName, group.getId());
                                        if (attribute != null) {
                                            groupAttributes.add(attribute);
                                            customObjPane.getAttributes().add(attribute);
                                            // A column's preferred width is used, falling back to
                                            // its min width when preferred is negative. Only
                                            // positive widths are kept, and putIfAbsent keeps the
                                            // first column when two columns name the same
                                            // attribute.
                                            Double columnWidth = columnInfo.getColumn().getPrefWidth();
                                            if (columnWidth < 0) {
                                                columnWidth = columnInfo.getColumn().getMinWidth();
                                            }
                                            if (columnWidth > 0) {
                                                groupAttributesWidths.putIfAbsent(attribute.getId(), columnWidth);
                                            }
                                        }
                                    }
                                    SettingGroupData settingGroupData = new SettingGroupData(new SettingContainer(groupAttributes));
                                    groupAttributes.forEach(groupAttribute -> {
                                        SettingAttributeData sad = new SettingAttributeData(new SettingContainer(groupAttribute));
                                        sad.setWidth(groupAttribute.getDefaultWidth() != 0 ? groupAttribute.getDefaultWidth() :
                                                (groupAttribute.getLength() > 100 ? groupAttribute.getLength() : 100d));
                                        // A positive width taken from the FXML column overrides
                                        // the computed default; for example, default 100 with a
                                        // 180-wide column gives 180.
                                        if (groupAttributesWidths.containsKey(groupAttribute.getId()) &&
                                                groupAttributesWidths.get(groupAttribute.getId()) > 0) {
                                            sad.setWidth(groupAttributesWidths.get(groupAttribute.getId()));
                                        }
                                        settingGroupData.getSettingAttributeDatas().add(sad);
                                    });

                                    Pane groupPane = (Pane) createSettingGroup(settingGroupData);
                                    groupPanes.add((GroupPane) groupPane);

                                    // Without a paging marker the list is rebuilt without paging.
                                    if (pagingButtonsNode == null) {
                                        ((GroupPane) groupPane).getObjectsListPane().setShowPagingPane(false);
                                        ((GroupPane) groupPane).getObjectsListPane().setPagingVisible(false);
                                        ((GroupPane) groupPane).getObjectsListPane().build();
                                    }

                                    // Without a buttons marker the list is rebuilt without its
                                    // button bar, and that bar's items are removed.
                                    if (groupButtonsNode == null) {
                                        ((GroupPane) groupPane).getObjectsListPane().setButtonsVisible(false);
                                        ((GroupPane) groupPane).getObjectsListPane().build();
                                        ((GroupPane) groupPane).getObjectsListPane().setShowHbButtons(false);
                                        ((GroupPane) groupPane).getObjectsListPane().getHbButtons().getItems().clear();
                                    }

                                    // After the group list is built, each of its columns carrying
                                    // an Attribute as user data takes the caption of the FXML
                                    // column with the same system name, compared ignoring case.
                                    // Captions written in the FXML therefore win.
                                    for (TableColumn attrTableColumn : ((GroupPane) groupPane).getObjectsListPane().getTableView().getColumns()) {
                                        Object columnUserData = attrTableColumn.getUserData();
                                        if (columnUserData != null && columnUserData instanceof Attribute) {
                                            String attrSystemName = ((Attribute) columnUserData).getSystemName().toUpperCase();
                                            Optional<CustomGroupColumnInfo> columnInfoForAttr = groupColumnNodeInfos.stream()
                                                    .filter(groupColumnInfo ->
                                                            groupColumnInfo.getSystemName() != null &&
                                                                    groupColumnInfo.getSystemName().equalsIgnoreCase(attrSystemName))
                                                    .findFirst();
                                            columnInfoForAttr.ifPresent(
                                                    customGroupColumnInfo ->
                                                            attrTableColumn.setText(customGroupColumnInfo.getText()));
                                        }
                                    }
                                    replaceGroupTableNodeInParent(groupColumnsTableView,
                                            (BorderPane) parentOfTableView,
                                            getIndexOfNodeInParent(groupColumnsTableView),
                                            (GroupPane) groupPane,
                                            groupButtonsNode,
                                            pagingButtonsNode);
                                }
                            }
                        }
                        // A TextField is a placeholder named by its prompt text, uppercased. Text
                        // containing "_" or "$" describes a group as GROUP_ATTR1$ATTR2-150, where
                        // an optional "-digits" suffix sets that column's width; any other text
                        // names a single attribute.
                        if (node instanceof TextField) {
                            String promptValue = ((TextField) node).getPromptText();
                            if (objType != null && !StringUtils.isEmpty(promptValue)) {
                                promptValue = promptValue.toUpperCase();
                                boolean isGroup = promptValue.contains("_") || promptValue.contains("$");

                                Attribute attribute = null;
                                List<Attribute> groupAttributes = new ArrayList<>();
                                Map<Long, Double> groupAttributesWidths = new HashMap<>();
                                Group group = null;

                                if (isGroup) {
                                    String[] info = promptValue.split("_");
                                    String groupName = info[0];
                                    String attrNamesString = info.length > 1 ? info[1] : "";
                                    // One trailing "$" is removed, so "G_A$B$" still yields A and
                                    // B.
                                    if (attrNamesString.endsWith("$")) {
                                        attrNamesString = attrNamesString.replaceAll("\\$$", "");
                                    }
                                    group = getGroupBySystemName(objType, groupName);
                                    if (group != null && !attrNamesString.isEmpty()) {
                                        for (String attrName : attrNamesString.split("\\$")) {
                                            Double widthAttr = -1.;
                                            // Example: "CONTACTS_PHONE-150$EMAIL" gives group
                                            // CONTACTS, PHONE with width 150 and EMAIL with -1.
                                            // EMAIL keeps the computed default because only
                                            // positive widths override it.
                                            if (attrName.matches("^.*\\-([0-9]+)$")) {
                                                String lengthValue = attrName.substring(attrName.lastIndexOf("-") + 1);
                                                attrName = attrName.substring(0, attrName.lastIndexOf("-"));
                                                widthAttr = Double.valueOf(lengthValue);
                                            }
                                            Attribute attribute1 = objType.getAttributeBySystemNameAndGroup(attrName, group.getId());
                                            if (attribute1 != null) {
                                                groupAttributes.add(attribute1);
                                                customObjPane.getAttributes().add(attribute1);
                                                groupAttributesWidths.putIfAbsent(attribute1.getId(), widthAttr);
                                            }
                                        }
                                    }
                                } else {
                                    attribute = objType.getAttributeBySystemName(promptValue);
                                    customObjPane.getAttributes().add(attribute);
                                }

                                Integer attrType = null;

                                if (attribute != null) {
                                    attrType = attribute.getAttributeType();
                                }

                                // A group with no found attributes, or a single name with no
                                // attribute, is logged and left as an empty Pane, and the loop
                                // moves to the next node.
                                if ((isGroup && (group == null || groupAttributes.isEmpty())) || (!isGroup && (attribute == null))) {
                                    log.error("Не был(и) найден(ы) атрибуты-соответствия тексту промпта " + promptValue.toUpperCase());
                                    replaceNodeWithNullInParent(parent, indexOfNode);
                                    continue;
                                } else {
                                    if (isGroup) {
                                        SettingGroupData settingGroupData = new SettingGroupData(new SettingContainer(groupAttributes));
                                        groupAttributes.forEach(groupAttribute -> {
                                            SettingAttributeData sad = new SettingAttributeData(new SettingContainer(groupAttribute));
                                            sad.setWidth(groupAttribute.getDefaultWidth() != 0 ? groupAttribute.getDefaultWidth() :
                                                    (groupAttribute.getLength() > 100 ? groupAttribute.getLength() : 100d));
                                            if (groupAttributesWidths.containsKey(groupAttribute.getId()) &&
                                                    groupAttributesWidths.get(groupAttribute.getId()) > 0) {
                                                sad.setWidth(groupAttributesWidths.get(groupAttribute.getId()));
                                            }
                                            settingGroupData.getSettingAttributeDatas().add(sad);
                                        });
                                        settingGroupData.setWidth(originalMaxWidth);
                                        settingGroupData.setHeight(originalMaxHeight);
                                        Pane groupPane = (Pane) createSettingGroup(settingGroupData);
                                        groupPanes.add((GroupPane)groupPane);
                                        replaceNodeInParent(parent, indexOfNode, groupPane);
                                    } else {
                                        // The attribute type code chooses the editor: codes 8, 6
                                        // and 3133 get a dictionary pane, 1 and 4 a multi-text
                                        // pane, 3 a date pane, 10 and 5 a file pane, and any other
                                        // code a plain text pane.
                                        if (attrType == 8 || attrType == 6 || attrType == 3133) {
                                            SettingContainer settingContainer = new SettingContainer();
                                            settingContainer.setAttribute(attribute);
                                            customObjPane.getAttributes().add(settingContainer.getAttribute());
                                            SettingPaneContainerData data = new SettingPaneContainerData(settingContainer);
                                            setDimensionsOfTextFieldData(node, data);
                                            DictionaryAttributePane pane = new DictionaryAttributePane(data, objMap, null);
                                            pane.setCustomObjPane(customObjPane);
                                            ((Region) node).setPrefSize(originalMaxWidth, originalMaxHeight);

                                            List<CustomNodeInfo> allNodes = getAllNodes(pane);
                                            for (CustomNodeInfo nodeInfoDict : allNodes) {
                                                Node nodeInfoDictNode = nodeInfoDict.getNode();
                                                if (nodeInfoDictNode != null && nodeInfoDictNode instanceof DictionaryCombobox) {
                                                    ((DictionaryCombobox) nodeInfoDictNode).setMinSize(originalMaxWidth, originalMaxHeight);
                                                    ((DictionaryCombobox) nodeInfoDictNode).setAlignment(Pos.CENTER_LEFT);
                                                }
                                            }

                                            attributePanes.add(pane);
                                            replaceNodeInParent(parent, indexOfNode, pane);
                                        } else if (attrType == 1 || attrType == 4) {
                                            // generateSettingPaneContainerData sizes the data from
                                            // the TextField, and transformEditableWebView then
                                            // sizes the web views inside the new pane.
                                            SettingPaneContainerData data = generateSettingPaneContainerData(attribute, node);
                                            Parent pane = new MultyTextAttributePane(data, objMap, null);
                                            ((MultyTextAttributePane) pane).setCustomObjPane(customObjPane);
                                            transformEditableWebView(pane, originalMaxWidth, originalMaxHeight);
                                            attributePanes.add((AttributePane) pane);
                                            replaceNodeInParent(parent, indexOfNode, pane);
                                        } else if (attrType == 3) {
                                            SettingPaneContainerData data = generateSettingPaneContainerData(attribute, node);
                                            Parent pane = new DateAttributePane(data, objMap, null);
                                            ((DateAttributePane) pane).setCustomObjPane(customObjPane);
                                            transformEditableWebView(pane, originalMaxWidth, originalMaxHeight);
                                            attributePanes.add((AttributePane) pane);
                                            replaceNodeInParent(parent, indexOfNode, pane);
                                        } else if (attrType == 10 || attrType == 5) {
                                            SettingPaneContainerData data = generateSettingPaneContainerData(attribute, node);
                                            Parent pane = new FileAttributePane(data, objMap, null);
                                            ((FileAttributePane) pane).setCustomObjPane(customObjPane);
                                            ((Region) node).setPrefSize(originalMaxWidth, originalMaxHeight);
                                            attributePanes.add((AttributePane) pane);
                                            replaceNodeInParent(parent, indexOfNode, pane);
                                        } else {
                                            SettingPaneContainerData data = generateSettingPaneContainerData(attribute, node);
                                            Parent pane = new TextAttributePane(data, objMap, null);
                                            ((TextAttributePane) pane).setCustomObjPane(customObjPane);
                                            transformEditableWebView(pane, originalMaxWidth, originalMaxHeight);
                                            attributePanes.add((AttributePane) pane);
                                            replaceNodeInParent(parent, indexOfNode, pane);
                                        }
                                    }
                                }
                            } else {
                                // Without a type or prompt text the TextField is replaced by an
                                // empty Pane.
                                replaceNodeWithNullInParent(parent, indexOfNode);
                            }
                        }
                    }
                }
            }
        }

        // New objects open in edit mode and saved ones open read-only.
        if (isNew) {
            setEdit(true);
        } else {
            setEdit(false);
        }

        // For a new editable object the edit toggle is fired, refresh is disabled, delete is
        // enabled and link replacement is turned off. Otherwise editing is blocked when Loader
        // refuses editing for this object id or the type is not editable.
        if (customObjPane.getObj() != null && isNew && customObjPane.getObj().isEditable()) {
            if (btnEdit != null) btnEdit.fire();
            if (btnRefresh != null) btnRefresh.setDisable(true);
            if (btnDelete != null) btnDelete.setDisable(false);
            if (miReplaceLinks != null) miReplaceLinks.setDisable(true);
        } else if (!Loader.canEditing(customObjPane.getObj().getId()) || !objType.isEditable()){
                btnEdit.setDisable(true);
        }
        // A type without delete permission always ends with delete disabled, overriding the
        // choices above.
        if (btnDelete != null && !objType.isDelete()) {
            btnDelete.setDisable(true);
        }

        fillViewSettingCombobox();

        setText();
        createKeyHandler();

        // Binds the pane's size to the tab pane once the tab is attached.
        prepareWait(this);
    }

    /**
     * Ignores selections made by code (generationSelectFlag) and any selection after the first
     * switch. Otherwise the dock tab replaces this pane with a custom FXML pane or a standard
     * object pane, depending on whether the chosen setting is custom.
     */
    private void switchViewByViewSetting() {
        if (generationSelectFlag) {
            return;
        }
        ViewSetting viewSetting = cbViewSetting.getSelectionModel().getSelectedItem();
        if (objectPaneSelectFlag) {
            return;
        }
        objectPaneSelectFlag = true;
        if (ViewService.settingIsCustom(viewSetting)) {
            customObjPane.getDockTab().createCustomPaneFromSwitchedPane(customObjPane, viewSetting, this);
        } else {
            customObjPane.getDockTab().createObjectPaneFromCustomPane(customObjPane, viewSetting, this);
        }
    }

    /**
     * Removes only the items it added before, so repeated calls do not duplicate entries. The
     * object's "objectAction" parameter becomes menu items that save with that action. "zipButton"
     * holds an attribute id, parsed as a long, for a zip download, and "siteLinkButton" holds a
     * link to open.
     */
    @SuppressWarnings({"rawtypes"})
    private void createActionButtons() {
        if (btnObjectActions != null && customObjPane.getObj().getParams() != null) {
            btnObjectActions.getItems().removeAll(actionButtons);
            actionButtons.clear();

            String actions = (String)customObjPane.getObj().getParams().get("objectAction");
            // Resets ActionMetaUtil's shown-error flag before parsing this object's actions.
            ActionMetaUtil.setErrorShown(false);
            if (actions != null && !actions.isEmpty()) {
                List<ActionMeta> actionMetas = ActionMetaUtil.generateActionList(actions);
                for (ActionMeta action : actionMetas) {
                    MenuItem menuItem = new MenuItem(action.getText(), ImageUtil.createImageView(action.getUrl()));
                    EventHandler<ActionEvent> handler = event -> saveObject(false, action);
                    // The pane's handler list holds the strong reference, because the menu item
                    // keeps only a weak wrapper.
                    customObjPane.getHandlers().add(handler);
                    menuItem.setOnAction(new WeakEventHandler<>(handler));
                    btnObjectActions.getItems().add(menuItem);
                    actionButtons.add(menuItem);
                }
            }
            String zipButton = (String)customObjPane.getObj().getParams().get("zipButton");
            if (zipButton != null && !zipButton.isEmpty()) {
                Long attributeId = Long.parseLong(zipButton);

                miDownloadZip = new MenuItem();
                miDownloadZip.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Edition-24.png"));
                // The handler captures the attribute id parsed when the menu was built and reads
                // the object id when clicked.
                miDownloadZipHandler = event -> FileService.getZip(customObjPane.getObj().getId(), attributeId);
                miDownloadZip.setOnAction(new WeakEventHandler<>(miDownloadZipHandler));
                miDownloadZip.setText(MessageUtil.getMessage("objectPaneMessages", "miDownloadZip"));

                btnObjectActions.getItems().add(miDownloadZip);
                actionButtons.add(miDownloadZip);
            }
            String siteLinkButton = (String)customObjPane.getObj().getParams().get("siteLinkButton");
            if (siteLinkButton != null && !siteLinkButton.isEmpty()) {

                miShowOnSite = new MenuItem();
                miShowOnSite.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Edition-24.png"));
                miShowOnSiteHandler = event -> showOnSite(siteLinkButton);
                miShowOnSite.setOnAction(new WeakEventHandler<>(miShowOnSiteHandler));
                miShowOnSite.setText(MessageUtil.getMessage("objectPaneMessages", "miShowOnSite"));

                btnObjectActions.getItems().add(miShowOnSite);
                actionButtons.add(miShowOnSite);
            }

        }
    }

    /**
     * Builds the settings data for one attribute and sizes it from the placeholder node.
     */
    private SettingPaneContainerData generateSettingPaneContainerData(Attribute attribute, Node node) {
        SettingContainer settingContainer = new SettingContainer();
        settingContainer.setAttribute(attribute);

        SettingPaneContainerData data = new SettingPaneContainerData(settingContainer);
        setDimensionsOfTextFieldData(node, data);
        return data;
    }

    /**
     * Gives every EditableWebView inside the pane the placeholder's max size as its minimum, with
     * left alignment.
     */
    private void transformEditableWebView(Parent pane, Double originalMaxWidth, Double originalMaxHeight) {
        List<CustomNodeInfo> allNodes = getAllNodes(pane);
        for (CustomNodeInfo nodeInfoDict : allNodes) {
            Node nodeInfoDictNode = nodeInfoDict.getNode();
            if (nodeInfoDictNode != null && nodeInfoDictNode instanceof EditableWebView) {
                ((EditableWebView) nodeInfoDictNode).setMinSize(originalMaxWidth, originalMaxHeight);
                ((EditableWebView) nodeInfoDictNode).setAlignment(Pos.CENTER_LEFT);
            }
        }
    }

    private void addToFavorites(ObjType objType, ObservableList<Obj> objects, Logger log) {
        ObjControlUtil.addToFavorites(objType, objects, log);
    }

    private void processNewObjectData() {
        ObjControlUtil.processNewObjectData(objectService, customObjPane, parentObject, objType, objData, objMap, copyObjMap, log);
    }

    private void copy(ObjType objType, HashMap<Long, Obj> objMap, TablePane objectsListPane, CustomObjPane customObjPane, Logger log) {
        ObjControlUtil.copy(objType, objMap, objectsListPane, customObjPane, log);
    }

    /**
     * Width, height and title width all come from the node's max size, with the title width
     * truncated to int; a max width of 240.7 gives a title width of 240. Non-Region nodes leave
     * the data unchanged.
     */
    private void setDimensionsOfTextFieldData(Node node, SettingPaneContainerData data) {
        if (node instanceof Region) {
            data.setWidth(((Region) node).getMaxWidth());
            data.setHeight(((Region) node).getMaxHeight());
            data.setTitleWidth((int) ((Region)node).getMaxWidth());
        }
    }

    /**
     * The group is stored in groupMap under the group id of the first attribute, so the list must
     * not be empty, and a later pane for the same group replaces the earlier entry. If editing is
     * already on, the new group starts in edit mode.
     */
    private Region createSettingGroup(SettingGroupData data) {
        Attribute attribute = data.getSettingContainer().getAttributeList().get(0);
        GroupPane groupPane = new GroupPane(data, customObjPane, null, objMap);
        if (editable) {
            groupPane.setEditable(true);
            groupPane.startEdit();
        }
        HBox.setHgrow(groupPane, Priority.ALWAYS);
        groupMap.put(attribute.getGroup().getId(), groupPane);
        return groupPane;
    }

    /**
     * Ctrl+Alt+S fires Save and Exit, Ctrl+E Edit, Ctrl+S Save and Ctrl+Q Cancel, each only when
     * the button exists and is enabled. Save and Exit is tried first, so Ctrl+Alt+S with Save and
     * Exit disabled falls through to the S branch and fires Save.
     */
    private void createKeyHandler() {
        keyEventHandler = (event) -> {
            if (event.isControlDown()) {
                if (btnSaveAndExit != null && !btnSaveAndExit.isDisable() && event.isAltDown() && event.getCode().equals(KeyCode.S)) {
                    btnSaveAndExit.fire();
                } else if (event.getCode().equals(KeyCode.E)) {
                    if (btnEdit != null && !btnEdit.isDisable()) {
                        btnEdit.fire();
                    }
                } else if (event.getCode().equals(KeyCode.S)) {
                    if (btnSave != null && !btnSave.isDisable()) {
                        btnSave.fire();
                    }
                } else if (event.getCode().equals(KeyCode.Q)) {
                    if (btnCancel != null && !btnCancel.isDisable()) {
                        btnCancel.fire();
                    }
                }
            }
        };
        // Key-released events are used, and the handler is held weakly, with the field as its
        // strong reference.
        this.customObjPane.setOnKeyReleased(new WeakEventHandler<>(keyEventHandler));
    }

    /**
     * Searches object blocks and then list blocks, returning the group of the first attribute
     * whose group system name matches ignoring case. It returns null for a null type, a null name
     * or no match.
     */
    private Group getGroupBySystemName(ObjType objType, String systemName) {
        if (objType != null) {
            List<Block> blockList = new ArrayList<>();
            blockList.addAll(objType.getObjectBlocks());
            blockList.addAll(objType.getListBlocks());
            for (Block block : blockList) {
                for (Attribute attribute : block.getAttributes()) {
                    if (attribute.getGroup() != null && attribute.getGroup().getSystemName().equalsIgnoreCase(systemName))
                        return attribute.getGroup();
                }
            }
        }
        return null;
    }

    /**
     * Edit mode disables the edit button and refresh and enables Cancel, Save and Save and Exit;
     * delete is switched only when the type allows deleting. The state then goes to all attribute
     * and group panes. For a saved object, Loader.setBlockEditingObject and its custom variant
     * receive the new state.
     */
    public void setEdit(boolean enabled) {
        editable = enabled;
        forEdit = false;

        btnEdit.setDisable(editable);
        if (btnCancel != null) {
            btnCancel.setDisable(!enabled);
        }
        if (btnSave != null) {
            btnSave.setDisable(!enabled);
        }
        if (btnRefresh != null) {
            btnRefresh.setDisable(enabled);
        }
        if (btnSaveAndExit != null) {
            btnSaveAndExit.setDisable(!enabled);
        }
        if (btnDelete != null && objType.isDelete()) {
            btnDelete.setDisable(enabled);
        }
        setEditable(editable);

        if (customObjPane.getObjId() != null) {
            Loader.setBlockEditingObject(customObjPane.getObjId(), null, editable);
            Loader.setBlockEditingObjectCustom(customObjPane.getObjId(), customObjPane.getId(), customObjPane, editable);
        }
    }

    /**
     * Returns the edit button's disabled state, which setEdit keeps equal to the edit flag. It is
     * also true when build disabled editing for this object.
     */
    public boolean getEdit() {
        return btnEdit.disableProperty().get();
    }

    /**
     * Releases the editing lock only while editing; editable is null before build.
     */
    public void unBlockObject() {
        if ((editable != null) && editable) {
            if (customObjPane.getObjId() != null) {
                Loader.setBlockEditingObject(customObjPane.getObjId(), null, false);
                Loader.setBlockEditingObjectCustom(customObjPane.getObjId(), customObjPane.getId(), customObjPane, false);
            }
        }
    }

    /**
     * Nulling the fields lets the weakly registered handlers be collected. Then the pane is
     * cleared and disposed, and the auto-draft scheduler is shut down. customObjPane is null
     * afterwards, so methods that use the pane cannot run until init sets a new one.
     */
    public void dispose() {
        btnSaveHandler = null;
        btnSaveAndExitHandler = null;
        btnEditChangeListener = null;
        btnEditHandler = null;
        btnCancelHandler = null;
        btnDeleteHandler = null;
        btnRefreshHandler = null;
        btnPrevObjectHandler = null;
        btnNextObjectHandler = null;
        btnExportObjHandler = null;
        miPrintBarcodeHandler = null;
        miMergeObjectsHandler = null;
        miReplaceLinksHandler = null;
        btnAddFavoritesHandler = null;
        miExportFileHandler = null;
        miImportFileHandler = null;
        btnSaveDraftHandler = null;
        btnCopyHandler = null;
        miSaveDefaultValuesHandler = null;
        miClearDefaultValuesHandler = null;
        miShowDefaultValuesHandler = null;
        miDownloadZipHandler = null;
        miShowOnSiteHandler = null;
        keyEventHandler = null;
        closeHandler = null;
        changePropertyChangeListener = null;
        viewSettingChangeListener = null;
        btnSettingsHandler = null;

        btnReloadTest = null;
        btnSettings = null;
        btnSave = null;
        btnSaveAndExit = null;
        btnEdit = null;
        btnCancel = null;
        btnDelete = null;
        btnRefresh = null;
        btnPrint = null;
        btnPrevObject = null;
        btnNextObject = null;
        btnExportObj = null;
        miPrintBarcode = null;
        miMergeObjects = null;
        miReplaceLinks = null;
        miExportFile = null;
		miImportFile = null;
        btnAddFavorites = null;
        btnDefaultValues = null;
        miSaveDefaultValues = null;
        miClearDefaultValues = null;
        miShowDefaultValues = null;
        miDownloadZip = null;
        miShowOnSite = null;
        btnSaveDraft = null;
        cbViewSetting = null;
        btnCopy = null;
        if (customObjPane.getChildren() != null) {
            customObjPane.getChildren().clear();
        }
        if (customObjPane.getReportHandlers() != null) {
            customObjPane.getReportHandlers().clear();
        }
        if (customObjPane.getHandlers() != null) {
            customObjPane.getHandlers().clear();
        }
        if (scheduler != null) {
            scheduler.shutdown();
        }
        if (btnObjectActions != null) {
            btnObjectActions.getItems().clear();
            btnObjectActions = null;
        }
        ClearUtil.clearFields(customObjPane);
        customObjPane.dispose();
        customObjPane = null;
    }

    /**
     * Rebuilds the tab from new FXML text. The old pane is disposed, the text is read as bytes in
     * the platform default charset and loaded, and init runs again with the stored object data
     * before the new pane becomes the tab content. A load failure is printed and shown as an error
     * dialog on the FX thread.
     */
    public void reloadController(String fxmlString) {
        DockTab dockTab = this.customObjPane.getDockTab();
        Long objId = this.customObjPane.getObjId();
        this.customObjPane.dispose();
        dispose();

        FXMLLoader loader = new FXMLLoader();
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(fxmlString.getBytes())) {
            // The loaded root is assigned to CustomObjPane, so FXML with a different root class
            // fails with a ClassCastException.
            CustomObjPane customObjPane = loader.load(byteArrayInputStream);
            init(dockTab, objId, objData, objType, parentObject, copyObjMap, objectsListPane, customObjPane, multilang);
            dockTab.setContent(customObjPane);
        } catch (IOException e) {
            e.printStackTrace();
            Platform.runLater(() -> Dialogs.showError(20, e));
        }
    }

    /**
     * When the pane reports notCreatedNewObj, its tab is simply closed. Otherwise, if showDialog
     * is set, the confirmation must return 1 to continue. Pending save hooks are then removed,
     * every language object drops its edits, panes are redrawn, the change flag is cleared
     * (removing the "*" from the title) and edit mode ends. A pane whose object has no id is then
     * closed, and focus returns to the pane in every case.
     */
    private void cancelEdit(boolean showDialog) {
        boolean res = true;
        if (customObjPane.notCreatedNewObj()) {
            customObjPane.closeCurrentTab();
        } else {
            if (showDialog) {

                res = (Dialogs.showConfirmation(
                        MessageUtil.getMessage("objectPaneMessages", "cancelTitle"),
                        MessageUtil.getMessage("objectPaneMessages", "cancelText")) == 1);
            }
            if (res) {
                customObjPane.removeOnSave();

                // With multilanguage off all keys share one object, so cancelEdit is called
                // repeatedly on that same object.
                objMap.values().forEach(Obj::cancelEdit);
                refreshGUI();
                customObjPane.setChangeProperty(false);
                setEdit(false);
                btnEdit.setSelected(false);
                if (customObjPane.getObj() != null && customObjPane.getObj().getId() == null) {
                    customObjPane.close();
                }
            }
        }
        customObjPane.requestFocus();
    }

    /**
     * Fires a close request on the window instead of hiding it, so the window's close handlers run
     * as if the user had closed it.
     */
    private void close() {
        if (customObjPane != null && customObjPane.getScene() != null) {
            Stage stage = (Stage) customObjPane.getScene().getWindow();
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
        }
    }

    /**
     * Вызов диалога сохранения объекта в JSON
     */
    private void exportObjJson() {
        ObjControlUtil.exportObjJson(customObjPane.getObj(), objType, log, customObjPane);
    }

    /**
     * Построение интерфейса взаимодействия для кастомного объектного паина.
     *
     * @param psyPlanningController ссылка на контроллер объектного паина, являющегося кастомным
     * @return собранный интерфейс взаимодействия
     */
    private ObjCommandInterface buildObjCommandInterface(CustomFMXLController psyPlanningController) {
        // Adapter that lets ObjControlUtil drive this controller; its calls forward to the given
        // controller. processAction, setForEdit, setRelationHeaders and showEmptyAttributes do
        // nothing, and getRelationHeaders returns a new empty list.
        return new ObjCommandInterface() {

            @Override
            public void refreshGUI() { psyPlanningController.refreshGUI(); }

            @Override
            public void createActionButtons() { psyPlanningController.createActionButtons(); }

            @Override
            public void processAction(ActionMeta actionMeta) {
            }

            @Override
            public void removeOnSave() {
                psyPlanningController.customObjPane.removeOnSave();
            }

            @Override
            public void setEdit(boolean enabled) {
                psyPlanningController.setEdit(enabled);
            }

            @Override
            public void setForEdit(Boolean enabled) {}

            @Override
            public void edit() {
                if (psyPlanningController.btnEdit != null) {
                    psyPlanningController.btnEdit.fire();
                }
            }

            @Override
            public List<RelationHeader> getRelationHeaders() { return new ArrayList<>(); }

            @Override
            public void setRelationHeaders(List<RelationHeader> relationHeaders) {}

            @Override
            public void showEmptyAttributes(boolean value) { }

            @Override
            public void close() {
                psyPlanningController.close();
            }

            // Clears the previous map before taking the new one, so any other holder of the old
            // map sees it emptied.
            @Override
            public void setNavigationObjects(Map<String, String> navigationObjects) {
                if (psyPlanningController.navigationObjects != null) {
                    psyPlanningController.navigationObjects.clear();
                }
                psyPlanningController.navigationObjects = navigationObjects;
            }
        };
    }

    /**
     * Построение дата класса, хранящего данные, используемые в методах обработки данных объектного паина.
     *
     * @param psyPlanningController ссылка на контроллер объектного паина, являющегося кастомным
     * @param isSaveAndSelect признак сохранения с выбором объекта
     * @param actionMeta выполняемое действие объекта или null
     * @return собранный дата класс, хранящего данные, используемые в методах обработки данных объектного паина.
     */
    private ObjPaneData buildObjPaneData(CustomFMXLController psyPlanningController, boolean isSaveAndSelect, ActionMeta actionMeta) {
        // Snapshot of controller state for ObjControlUtil, marked as coming from a custom pane;
        // with no controller or pane only that mark is set. The command interface is built for
        // this instance. The standard object pane, relation data and empty-attribute item are left
        // null.
        ObjPaneData result = new ObjPaneData();
        result.setCustomObjCalled(true);
        if (psyPlanningController == null || psyPlanningController.customObjPane == null) {
            return result;
        }
        result.setCommandInterface(buildObjCommandInterface(this));
        result.setObjType(psyPlanningController.objType);
        result.setObjData(psyPlanningController.objData);
        result.setObjMap(psyPlanningController.objMap);
        result.setChangePropertyValue(psyPlanningController.getChangeProperty());
        result.setObjectPane(null);
        result.setObjectsListPane(psyPlanningController.objectsListPane);
        result.setCustomObjPane(psyPlanningController.customObjPane);
        result.setObj(psyPlanningController.customObjPane.getObj());
        result.setActionMeta(actionMeta);
        result.setSaveAndSelect(isSaveAndSelect);
        result.setMultiLangInput(psyPlanningController.multiLangInput);
        result.setDockTab(psyPlanningController.customObjPane.getDockTab());
        result.setBlockArrayList(new ArrayList<>());
        result.setDisableObj(psyPlanningController.customObjPane.getDisableObj());
        result.setBtnEdit(psyPlanningController.btnEdit);
        result.setMiEmptyAttribute(null);
        result.setBtnRefresh(psyPlanningController.btnRefresh);
        result.setBtnDelete(psyPlanningController.btnDelete);
        result.setBtnPrevObject(psyPlanningController.btnPrevObject);
        result.setBtnNextObject(psyPlanningController.btnNextObject);
        result.setBtnAddFavorites(psyPlanningController.btnAddFavorites);
        result.setMiReplaceLinks(psyPlanningController.miReplaceLinks);
        result.setMiPrintBarcode(psyPlanningController.miPrintBarcode);
        result.setRelationHeaders(null);
        result.setRelationBlockArrayList(null);
        result.setViewService(psyPlanningController.viewService);
        result.setObjectService(psyPlanningController.objectService);
        result.setCbViewSetting(psyPlanningController.cbViewSetting);
        result.setDictionaryAttributePane(null);
        result.setSearchResultsPane(psyPlanningController.searchResultsPane);
        result.setDefaultValuesDialog(customObjPane.isDefaultValuesDialog());

        return result;
    }

    private void saveDefaultValues() {
        // Each action calls prepareWait first, so the pane is bound to the tab size before work
        // starts.
        prepareWait(this);

        ObjPaneData objPaneData = buildObjPaneData(this, false, null);
        ObjControlUtil.saveDefaultValues(objPaneData);
    }

    private void deleteObject() {
        prepareWait(this);

        ObjPaneData objPaneData = buildObjPaneData(this, false, null);
        ObjControlUtil.deleteObject(objPaneData);
    }

    private void saveObject() {
        saveObject(false, null);
    }

    /**
     * The direction string, "prev" or "next" from the toolbar buttons, is handed on unchanged.
     */
    private void navigateObject(String type) {
        prepareWait(this);

        ObjPaneData objPaneData = buildObjPaneData(this, false, null);
        ObjControlUtil.navigateObject(objPaneData, type);
    }

    private void saveObject(boolean isSaveAndSelect) {
        saveObject(isSaveAndSelect, null);
    }

    /**
     * Every save path ends here; actionMeta is non-null only for object actions from
     * createActionButtons.
     */
    private void saveObject(boolean isSaveAndSelect, ActionMeta actionMeta) {
        prepareWait(this);

        ObjPaneData objPaneData = buildObjPaneData(this, isSaveAndSelect, actionMeta);
        ObjControlUtil.saveObject(objPaneData);
    }

    public void refresh() {
        refresh(false, false, null);
    }

    /**
     * isNew travels separately because buildObjPaneData does not set it.
     */
    public void refresh(boolean isNew, boolean isSaveAndSelect, ActionMeta actionMeta) {
        prepareWait(this);

        ObjPaneData objPaneData = buildObjPaneData(this, isSaveAndSelect, actionMeta);
        objPaneData.setIsNew(isNew);
        ObjControlUtil.refresh(objPaneData);
    }

    private void printBarcode() {
        customObjPane.getBarcodeService().printBarcode(customObjPane.getObj(), objType);
    }

    /**
     * Слить объект.
     *
     */
    private void showMergeObjectsStage() {
        ObjControlUtil.showReplaceLinksStage(customObjPane.getObj(), objType, log, true);
    }

    /**
     * Заменить ссылки на текущий объект.
     *
     */
    private void showReplaceLinksStage() {
        ObjControlUtil.showReplaceLinksStage(customObjPane.getObj(), objType, log);
    }

    /**
     * Перерисовка паина.
     *
     */
    private void refreshGUI() {
        // Attribute panes reload their values and compact their labels again. Groups first cancel
        // any edit and then reload, so they stay out of edit mode until setEditable starts them
        // again.
        attributeNodes.stream().filter(node -> node instanceof AttributePane).forEach(attributeNode -> {
            ((AttributePane) attributeNode).refresh();
            ((AttributePane) attributeNode).makeLabelCompact();
        });
        groupMap.values().forEach(groupPane -> {
            groupPane.cancelEdit();
            groupPane.refresh();
        });
    }

    /**
     * Наличие изменений в паине
     *
     * @return признак наличия изменений
     */
    private boolean getChangeProperty() {
        // Returns false once dispose has nulled the pane.
        if (customObjPane == null) {
            return false;
        }
        return customObjPane.getChangeProperty();
    }

    /**
     * Besides the editable flag, groups get startEdit when editing begins and cancelEdit when it
     * ends.
     */
    private void setEditable(boolean value) {
        editable = value;
        attributeNodes.forEach(node -> {
            if (node instanceof AttributePane) {
                ((AttributePane) node).setEditable(value);
            }
        });

        groupMap.values().forEach(pane -> pane.setEditable(value));

        if (value) {
            groupMap.values().forEach(GroupPane::startEdit);
        } else {
            groupMap.values().forEach(GroupPane::cancelEdit);
        }
    }

    /**
     * For each Pane whose children are all AttributePanes, the preferred width becomes the sum of
     * the children's current widths plus the spacing of any child that is itself an HBox or VBox.
     * For example, children 200 and 150 wide give 350. An empty Pane passes allMatch but sums to 0
     * and keeps its width.
     */
    private void reworkNodes(List<CustomNodeInfo> nodeInfos) {
        for (CustomNodeInfo nodeInfo : nodeInfos) {
            Node node = nodeInfo.getNode();
            if (node instanceof Pane) {
                boolean allAreAttributePanes =
                        ((Pane)node).getChildren().stream()
                                .allMatch(child -> child instanceof AttributePane);
                if (allAreAttributePanes) {
                    double allWidth = 0d;
                    for (Node child : ((Pane) node).getChildren()) {
                        allWidth += ((Region)child).getWidth();
                        if (child instanceof HBox) {
                            allWidth += ((HBox)child).getSpacing();
                        }
                        if (child instanceof VBox) {
                            allWidth += ((VBox)child).getSpacing();
                        }
                    }
                    if (allWidth > 0) {
                        ((Pane) node).setPrefWidth(allWidth);
                    }
                }
            }
        }
    }

    /**
     * Fills only languages missing from objMap. For a saved object each language version is loaded
     * from the server; a failure shows a warning and leaves that language out. For a new object a
     * per-language new object is requested, a blank Obj for that language and type is used if none
     * comes back, and the type's default values are applied.
     */
    private void addMultiLang() {
        Obj obj = objData.getObj();
        if (obj != null && obj.getId() != null){
            KaisaServer.getLanguages().values().stream()
                    .filter(language -> objMap.get(language.getId()) == null)
                    .forEach(language -> {
                        try {
                            Obj languageObj = KaisaServer.getObjectByLanguage(obj.getId(), language, objType.getOtViewObjectDefault());
                            if (languageObj != null) {
                                objMap.put(language.getId(), languageObj);
                            }
                        } catch (Exception e) {
                            Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), e.getMessage());
                        }
                    });
        } else {
            KaisaServer.getLanguages().values().stream()
                    .filter(language -> objMap.get(language.getId()) == null)
                    .forEach(language -> {
                        Obj languageObj = null;
                        try {
                            languageObj = KaisaServer.getNewObjectByLanguage(objType.getId(), language,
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
                            // Default values arrive as strings. Code 3 is parsed as a date with
                            // Loader.dateTimeFormatter. Codes 8, 6, 9 and 3133 are "id:text"
                            // pairs, so "15:Red" becomes a Dictionary with id 15 and text Red, and
                            // text after a second ":" is dropped. Anything else is stored as is,
                            // and null or empty values are skipped.
                            if (attr.getAttributeType() == 3) {
                                if (value != null && !value.isEmpty()) {
                                    languageObj.setEditedValue(attributeid, LocalDate.parse(value, Loader.dateTimeFormatter));
                                }
                            } else if (attr.getAttributeType() == 8 || attr.getAttributeType() == 6 || attr.getAttributeType() == 9  || attr.getAttributeType() == 3133) {
                                if (value != null && !value.isEmpty()) {
                                    String[] values = value.split(":");
                                    languageObj.setEditedValue(attributeid, new Dictionary(Long.parseLong(values[0]),  values[1]));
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
    }

    /**
     * Delegates to every created attribute pane and every group.
     */
    public void deleteMultiLang() {
        attributePanes.forEach(AttributePane::deleteMultiLang);
        groupMap.values().forEach(GroupPane::deleteMultiLang);
    }

    private void fillViewSettingCombobox() {
        fillViewSettingCombobox(false);
    }

    /**
     * Items come from viewSettingMap, sorted by ObjControlUtil. A generated default view is put
     * first when there are no items or none has a null or -1 role id or is marked default. With
     * more than one item, custom settings gain an "FXML: " name prefix and others lose it; for
     * example, custom "Card" shows as "FXML: Card".
     */
    private void fillViewSettingCombobox(boolean refreshViewSettingMap) {
        cbViewSetting.setItems(FXCollections.observableList(
                ObjControlUtil.sortViewSettings(new ArrayList<>(viewSettingMap.values()))
        ));
        if (cbViewSetting.getItems().isEmpty() ||
                cbViewSetting.getItems().stream().noneMatch(
                        vs -> vs.getRoleId() == null || vs.getRoleId() == -1 || vs.isDefaultView())) {
            cbViewSetting.getItems().add(0, viewService.createDefault());
        }
        int indexOfSeparation = -1;

        if (cbViewSetting.getItems() != null && cbViewSetting.getItems().size() > 1) {
            for (ViewSetting viewSetting : cbViewSetting.getItems()) {
                indexOfSeparation++;
                if (ViewService.settingIsCustom(viewSetting)) {
                    if (StringUtils.isNotEmpty(viewSetting.getName()) &&
                            !viewSetting.getName().startsWith("FXML: ")) {
                        viewSetting.setName("FXML: " + viewSetting.getName());
                    }
                } else {
                    if (viewSetting.getName().startsWith("FXML: ")) {
                        viewSetting.setName(viewSetting.getName().substring(viewSetting.getName().indexOf("FXML: ") + "FXML: ".length()));
                    }
                }
            }
        }
    }

    /**
     * Only replaces the combobox reference; it does not load items.
     */
    public void fillViewSettingCombobox(ComboBox cbViewSetting) {
        this.cbViewSetting = cbViewSetting;
    }

    /**
     * A positive id selects the matching item if present, and a null or non-positive id selects
     * the first item. generationSelectFlag is raised around the selection so the change listener
     * does not switch views.
     */
    public void selectItemInViewSettingCombobox(ViewSetting viewSettingSelected) {
        Long selectedId = null;
        if (viewSettingSelected != null) {
            selectedId = viewSettingSelected.getId();
        }

        if (selectedId != null && selectedId > 0) {
            Long finalSelectedId = selectedId;
            Optional<ViewSetting> oldSetting = cbViewSetting.getItems().stream()
                    .filter(setting -> finalSelectedId.equals(setting.getId()))
                    .findFirst();
            oldSetting.ifPresent(viewSetting -> {
                generationSelectFlag = true;
                cbViewSetting.getSelectionModel().select(viewSetting);
                generationSelectFlag = false;
            });
        } else {
            if (!cbViewSetting.getItems().isEmpty()) {
                generationSelectFlag = true;
                ((ComboBox<ViewSetting>)cbViewSetting).setValue(cbViewSetting.getItems().get(0));
                generationSelectFlag = false;
            }
        }
    }

    /**
     * Сохранить объект в черновик во временной папке и в пользовательских данных.
     */
    private void saveTmpDraft() {
        // Runs on the scheduler's background thread. The file is named after the object id, or for
        // a new object "Новый_объект_" plus the type text with spaces and backslashes turned into
        // "_" and the draft counter. For example, type "Book Card" with counter 2 gives
        // "Новый_объект_Book_Card_2.dat". The file lives in a "draft" folder relative to the
        // working directory.
        Obj obj = customObjPane.getObj();
        File folder = new File("draft");
        File draft = new File(folder, ((obj.getId() != null) ? obj.getId() : "Новый_объект_" + objType.toString().replaceAll(" ", "_").replaceAll("\\\\", "_") + "_" + draftCount) + ".dat");

        try {
            if (!folder.exists()) {
                Files.createDirectory(folder.toPath());
            }
            saveDraft(draft);

            // The display name falls back from the object name to the main list attribute's value,
            // and then to the id or new-object label used for the file.
            String name = obj.getName();
            if (name == null || name.isEmpty()) {
                Attribute attribute = objType.getMainListAttribute();
                if (attribute != null) {
                    name =  obj.getStringValue(attribute.getId());
                }
            }
            if (name == null || name.isEmpty()) {
                name = (obj.getId() != null) ? obj.getId().toString() : "Новый_объект_" + objType.toString().replaceAll(" ", "_").replaceAll("\\\\", "_") + "_" + draftCount;
            }
            Loader.saveDraftData(draft.getName(), name);
        } catch (IOException e) {
            log.error("Не удалось создать черновик: " + draft.getAbsolutePath());
            // The error dialog goes through Platform.runLater because this method runs off the FX
            // thread.
            Platform.runLater(() -> Dialogs.showError(8, e));
        }
    }

    /**
     * Сохранить объект в черновик.
     */
    private void saveInDraft() {
        ObjControlUtil.saveInDraft(objType, objMap, log);
    }

    /**
     * Сохранить объект в черновик во временной папке.
     * @param file файл
     */
    private void saveDraft(File file) {
        ObjControlUtil.saveDraft(file, objType, objMap, log);
    }

    /**
     * Удаление черновика из временной папки.
     */
    public void deleteTmpDraft() {
        // Tries the new-object file name first and then the id-based name, deleting whichever
        // exists and removing its registration with Loader. The name depends on the same
        // draftCount used when saving.
        File folder = new File("draft");
        File draft = new File(folder, "Новый_объект_" + objType.toString().replaceAll(" ", "_").replaceAll("\\\\", "_") + "_" + draftCount + ".dat");

        if (draft.exists()) {
            draft.delete();
            Loader.deleteDraftData(draft.getName());
        } else {
            draft = new File(folder, customObjPane.getObj().getId() + ".dat");
            if (draft.exists()) {
                draft.delete();
                Loader.deleteDraftData(draft.getName());
            }
        }
    }

    /**
     * Binds the pane's preferred size to its tab pane once, tracked by the pane's size-bound flag.
     * The height keeps 50 pixels free, so an 800 by 600 tab pane gives an 800 by 550 pane. Nothing
     * happens until the pane sits in a tab pane.
     */
    private static void prepareWait(CustomFMXLController psyPlanningController) {
        if (psyPlanningController == null) {
            return;
        }
        CustomObjPane customObjPane = psyPlanningController.customObjPane;

        if (customObjPane != null && customObjPane.getDockTab() != null
                && customObjPane.getDockTab().getTabPane() != null && !customObjPane.isSizeBound()) {
            customObjPane.prefWidthProperty().bind(customObjPane.getDockTab().getTabPane().widthProperty());
            customObjPane.prefHeightProperty().bind(customObjPane.getDockTab().getTabPane().heightProperty().subtract(50));
            customObjPane.setSizeBound(true);
        }
    }

    /**
     * Clears old entries and handlers, then adds three built-in entries whose label is Russian for
     * a language whose English name is Russian and English for any other. One entry per report of
     * the pane follows. Nothing happens without a print button or a report handler list.
     */
    private void createReportsMenu() {
        if (btnPrint == null || customObjPane.getReportHandlers() == null) {
            return;
        }
        btnPrint.getItems().clear();
        customObjPane.getReportHandlers().clear();
        HashMap<Long, String> langValues = new HashMap<>();
        for (Map.Entry<Long, Language> entry : KaisaServer.getLanguages().entrySet()) {
            langValues.put(entry.getKey(), ((entry.getValue()).getEnglishName().equalsIgnoreCase("Russian"))?"Открыть сохраненный отчет":"Open saved report");
        }
        ReportInfo riObjectList = new ReportInfo(0L, objType.getId(), null, 1, -1, langValues);
        btnPrint.getItems().add(Loader.createReportMenuItem(riObjectList, null, null, customObjPane));
        langValues = new HashMap<>();
        for (Map.Entry<Long, Language> entry : KaisaServer.getLanguages().entrySet()) {
            langValues.put(entry.getKey(), ((entry.getValue()).getEnglishName().equalsIgnoreCase("Russian"))?"Конструктор отчетов":"Report builder");
        }
        riObjectList = new ReportInfo(0L, objType.getId(), null, 1, 0, langValues);
        btnPrint.getItems().add(Loader.createReportMenuItem(riObjectList, null, null, customObjPane));
        langValues = new HashMap<>();
        for (Map.Entry<Long, Language> entry : KaisaServer.getLanguages().entrySet()) {
            langValues.put(entry.getKey(), ((entry.getValue()).getEnglishName().equalsIgnoreCase("Russian"))?"Карточка объекта":"Object card");
        }
        riObjectList = new ReportInfo(0L, objType.getId(), null, 1, -2, langValues);
        btnPrint.getItems().add(Loader.createReportMenuItem(riObjectList, null, null, customObjPane));
        customObjPane.getReports().forEach(reportInfo -> btnPrint.getItems().add(Loader.createReportMenuItem(reportInfo, null, null, customObjPane)));
    }

    /**
     * Reloads one group by its group id; an unknown id is ignored.
     */
    public void refreshGroupPane(Long groupID) {
        GroupPane groupPane = groupMap.get(groupID);
        if (groupPane != null) {
            groupPane.refresh();
        }
    }

    /**
     * Открыть диалоговое окно импорта файла.
     *
     */
    private void importFile() {
        // Opens the import window for this type and pane with no owner or modality. Its close
        // requests are consumed, so a plain close request does not close it. showAndWait returns
        // when the window is hidden, and a load failure is logged and reported.
        try {
            WindowData window = new WindowBuilder("/fxml/importFile.fxml", MessageUtil.getMessage("importFileMessages", "title") + " " + objType.toString()).build();
            ImportFileController importFileController = ((ImportFileController) window.getController());
            importFileController.init(window.getStage(), objType, null, null, customObjPane);
            window.getStage().initOwner(null);
            window.getStage().initModality(Modality.NONE);
            closeHandler = event -> event.consume();
            window.getStage().setOnCloseRequest(new WeakEventHandler<>(closeHandler));
            window.showAndWait();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    /**
     * Открыть диалоговое окно экспорта файла.
     *
     */
    private void exportFile() {
        // Opens a non-modal export window, at least 560 wide, for this type, parent object and
        // pane; showAndWait returns when it is hidden.
        try {
            WindowData window = new WindowBuilder("/fxml/exportFile.fxml",
                    MessageUtil.getMessage("exportFileMessages", "title") + " " + objType.toString()).build();
            ExportFileController exportFileController = ((ExportFileController) window.getController());
            exportFileController.init(window.getStage(), parentObject, objType, null, null, customObjPane, null);
            window.getStage().initModality(Modality.NONE);
            window.getStage().setMinWidth(560);
            window.showAndWait();

        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }

    private void showOnSite(String link) {
        HttpUtil.openLink(link);
    }

    /**
     * После короткой паузы включить редактирование объекта или обновить его.
     *
     * @param edited признак включения редактирования.
     */
    public void doOnSwitch(boolean edited) {
        // Only saved objects are handled. A background task sleeps 100 ms, and then, on the FX
        // thread where Task.succeeded runs, either fires the edit toggle or refreshes the object.
        if (customObjPane != null && customObjPane.getObj() != null && customObjPane.getObj().getId() != null) {
            Task<Void> task = new Task<Void>(){
                @Override
                protected void succeeded() {
                    super.succeeded();
                    if (edited) {
                        btnEdit.fire();
                    } else {
                        refresh();
                    }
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
     * Selects the item with the given id, or the first item when the id is null or not positive.
     * showViewSettings raises generationSelectFlag around this call, so no view switch follows.
     */
    private void selectOldItemInViewSettingCombobox(Long oldId) {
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
     * The selected setting's id is remembered, or -1 when none is selected, so it can be
     * reselected after the dialog.
     */
    private void showViewSettings() {
        Long oldId = (cbViewSetting.getSelectionModel() != null
                && cbViewSetting.getSelectionModel().getSelectedItem() != null
                && cbViewSetting.getSelectionModel().getSelectedItem().getId() != null) ?
                cbViewSetting.getSelectionModel().getSelectedItem().getId() : -1;

        // The background part loads the type's view settings and keeps only non-custom ones. On
        // the FX thread the settings dialog opens at 95% of the primary screen's visible area; for
        // example, 1920 by 1080 gives 1824 by 1026. If the dialog reports a result, all settings
        // are reloaded off the FX thread and the combobox is refilled and reselected without
        // triggering a view switch.
        Task<Map<Long, ViewSetting>> task = new WaitPaneTask<Map<Long, ViewSetting>>(customObjPane) {
            @Override
            protected void succeeded() {
                super.succeeded();
                try {
                    int width = (int) (Screen.getPrimary().getVisualBounds().getWidth() * 0.95);
                    int height = (int) (Screen.getPrimary().getVisualBounds().getHeight() * 0.95);
                    WindowData windowData = new WindowBuilder("/fxml/objectsetting/objectSettings.fxml",
                            MessageUtil.getMessage("objectSettingsStageMessages", "stageTitle")).build();
                    ObjectSettingsController objectSettingsController = ((ObjectSettingsController) windowData.getController());
                    objectSettingsController.init(windowData.getStage(), objType, width, height, getValue(),
                            cbViewSetting.getSelectionModel().getSelectedItem());
                    windowData.showAndWait();
                    if (((ObjectSettingsController) windowData.getController()).isResult()) {
                        Task<Void> task = new Task<Void>() {
                            @Override
                            protected void succeeded() {
                                super.succeeded();
                                generationSelectFlag = true;
                                fillViewSettingCombobox();
                                selectOldItemInViewSettingCombobox(oldId);
                                generationSelectFlag = false;
                            }

                            @Override
                            protected Void call() throws Exception {
                                viewSettingMap = KaisaServer.getViewSettings(objType.getId(), false);
                                return null;
                            }
                        };
                        Loader.execute(task);
                    }
                } catch (IOException ex) {
                    log.error("Error", ex);
                    Dialogs.showError(14, ex);
                }
            }

            @Override
            protected Map<Long, ViewSetting> call() throws Exception {
                Map<Long, ViewSetting> map = new HashMap<>();
                try {
                    // A failed load shows an error dialog on the FX thread, and the settings
                    // dialog then gets an empty map.
                    map = KaisaServer.getViewSettings(objType.getId(), false);
                    // оставляем только не кастомные настройки
                    map = map.entrySet().stream()
                            .filter(entry -> !ViewService.settingIsCustom(entry.getValue()))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                } catch (Exception ex) {
                    Platform.runLater(() -> Dialogs.showError(46, ex));
                }
                return map;
            }
        };
        Loader.execute(task);
    }
}
