/*
 * Shows server search results as a split pane: either one paged object table, or a navigation tree
 * on the left with a content area on the right. The constructor reads the object type from the
 * first search result, then either builds the tree or puts a flat table into bpMain. When
 * buildContentData gets a tree item, it drops the current content, shows a wait box and builds
 * either a table pane or an object pane inside a Task. The Task's succeeded handler throws the
 * result away if the tree selection changed in the meantime. The add, delete and update methods
 * work on the selected tree node or walk the loaded tree, and dispose releases the child panes
 * before clearing fields.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.search;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.DictionaryDialog;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.WaitBox;
import com.velmeria.kaisa.desktopClient.ui.component.tree.BaseTreeItem;
import com.velmeria.kaisa.desktopClient.ui.component.tree.KaisaTreeView;
import com.velmeria.kaisa.desktopClient.ui.component.tree.ObjectListTreeItem;
import com.velmeria.kaisa.desktopClient.ui.component.tree.ObjectTreeItem;
import com.velmeria.kaisa.desktopClient.ui.component.tree.model.TreeContainer;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.util.ClearUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Панель с результатами поиска: дерево и таблица объектов.
 */
public class SearchResultsPane extends SplitPane {

    /**
     * Logs failures to load view settings and to correct the child tree after a page change.
     */
    public static Logger log =  LogManager.getLogger(SearchResultsPane.class);

    /**
     * The table pane on screen, or null while an object pane is shown, before any list node has
     * loaded in tree mode, or after dispose; buildContentData replaces it.
     */
    public ObjectsListPane objectsListPane;
    /**
     * Null in flat mode until showTreeView creates the tree, and null again after dispose; most
     * tree methods are no-ops while it is null.
     */
    private TreeView<TreeContainer> treeView;
    /**
     * Breadcrumb bar, created once by buildTitle and refilled on each call.
     */
    private HBox hbTitle;
    private BorderPane bpMain;
    /**
     * Left column holding the tree and, while the tree is shown, the paging pane of the current
     * table.
     */
    private VBox vbTree;
    private Long favoriteID;
    private List<EventHandler> handlers = new ArrayList<>();
    /**
     * Resolved once from the first result's type id; only the flat table uses it.
     */
    private ObjType objType;

    /**
     * Поиск ведёётся без указания типов объектов
     */
    private boolean simpleSearch;

    /**
     * Поиск и отображение идёт в диалоге выбора элементов словаря через таблицу.
     */
    private boolean dictionary;

    /**
     * Содержит результат поиска полученный с сервера
     */
    private List<SearchResult> searchResults;

    /**
     * Параметры поиска. Хранится для обеспечения возможности повторного поиска.
     */
    private SearchParamCollection searchParams;
    /**
     * Passed to child panes; its isOpenDictionaryDialogNewWindow flag decides whether tables open
     * windows instead of tabs.
     */
    private DockTab dockTab;

    /**
     * Set when an object node's content has loaded; buildContentData disposes it before loading
     * new content.
     */
    private ObjectPane objectPane;
    /**
     * Placed in the centre of bpMain while a content Task runs; it stays there if the Task fails,
     * since succeeded is not called then.
     */
    private WaitBox waitBox;
    /**
     * Strong references to the breadcrumb click handlers, which labels only receive wrapped in
     * WeakEventHandler; without this list the handlers could be garbage collected and the clicks
     * would stop working.
     */
    private List<EventHandler<MouseEvent>> clickEventList = new ArrayList<>();
    
    //диалог, если форма отображается модально (для словарей)
    private DictionaryDialog dictionaryDialog;

    /**
     * searchResults must not be empty, because get(0) supplies the object type and, in flat mode,
     * the total count. showTree chooses between the tree layout and the flat table.
     */
    public SearchResultsPane(DockTab dockTab, SearchParamCollection searchParams, List<SearchResult> searchResults, Long favoriteID, boolean showTree, boolean dictionary, boolean simpleSearch) {
        this.favoriteID = favoriteID;
        this.dictionary = dictionary;
        this.searchResults = searchResults;
        this.searchParams = searchParams;
        this.dockTab = dockTab;
        this.simpleSearch = simpleSearch;
        waitBox = new WaitBox();
        waitBox.setVisible(true);
        this.objType = KaisaServer.getObjType(searchResults.get(0).getObjTypeId());
        bpMain = new BorderPane();

        if(showTree) {
            createTree();
            addTreeView();
        } else {
            createObjectTypeList();
        }

        // Added after any tree column, so the tree sits at index 0, on the left.
        getItems().addAll(bpMain);
    }

    /**
     * Выбираем родительский узел в дереве, если таковой имеется
     */
    public void selectParentNode() {
        // On a direct child of the root this selects the root itself, since that child's parent is
        // the root.
        if(treeView != null) {
            TreeItem<TreeContainer> treeItem = treeView.getSelectionModel().getSelectedItem();
            treeView.getSelectionModel().select(treeItem.getParent());
        }
    }

    public BorderPane getBpMain() {
        return bpMain;
    }

    public ObjectsListPane getObjectsListPane() {
        return objectsListPane;
    }

    /**
     * Delegates to the selected node, which is cast to BaseTreeItem; there is nothing to do
     * without a tree.
     */
    public void deleteObjects(ArrayList<Obj> deletedObjects) {
        if(treeView != null) {
            BaseTreeItem treeItem = (BaseTreeItem) treeView.getSelectionModel().getSelectedItem();
            treeItem.deleteChildObjects(deletedObjects);
        }
    }

    /**
     * Unlike deleteObjects, this searches the whole loaded tree from the root, not just the
     * selected node.
     */
    public void deleteObjectsById(ArrayList<Long> objIds) {
        if(treeView != null) {
            TreeItem<TreeContainer> root = treeView.getRoot();
            deleteChildren(root, objIds);
        }
    }

    /**
     * Recursive: matching ObjectTreeItem children are collected and removed only after the loop,
     * because removing while iterating getChildren would break the iteration. Matches are not
     * descended into. A node with totalItems 25 and 2 matches ends with 23.
     */
    private void deleteChildren(TreeItem<TreeContainer> parent, ArrayList<Long> deletedObjects) {
        //удаление из еще не подгруженных узлов не требуется
        if (!(parent instanceof BaseTreeItem) || ((BaseTreeItem) parent).isChildrenLoaded()) {
            ArrayList<BaseTreeItem> childs = new ArrayList<>();
            for (TreeItem<TreeContainer> treeItem : parent.getChildren()) {
                // Assumes every child in the tree is a BaseTreeItem.
                BaseTreeItem child = (BaseTreeItem) treeItem;
                if (child instanceof ObjectTreeItem && ((TreeContainer)child.getValue()).getObj() != null
                        && ((TreeContainer)child.getValue()).getObj().getId() != null && deletedObjects.contains(((TreeContainer)child.getValue()).getObj().getId())) {
                    childs.add(child);
                } else {
                    deleteChildren(child, deletedObjects);
                }
            }
            // A root that is not a BaseTreeItem is scanned but never loses children itself.
            if(parent instanceof BaseTreeItem) {
                parent.getChildren().removeAll(childs);
                ((TreeContainer)parent.getValue()).setTotalItems(((TreeContainer)parent.getValue()).getTotalItems() - childs.size());
            }
        }
    }

    /**
     * Delegates to the selected node, together with the type of the objects being added.
     */
    public void addObjects(List<Obj> objects, ObjType objType) {
        if(treeView != null) {
            BaseTreeItem treeItem = (BaseTreeItem) treeView.getSelectionModel().getSelectedItem();
            treeItem.addChildObjects(objects, objType);
        }
    }

    /**
     * Replaces only the object stored in the selected node's container.
     */
    public void updateObject(Obj obj) {
        if(treeView != null) {
            BaseTreeItem treeItem = (BaseTreeItem) treeView.getSelectionModel().getSelectedItem();
            ((TreeContainer) treeItem.getValue()).setObj(obj);
        }
    }

    /**
     * Needs a table pane; objectsListPane must not be null.
     */
    public void reloadPageData() {
        this.objectsListPane.getPagingPane().reloadPageData();
    }

    /**
     * Если не null, то является результатом выборки по какому-то фильтру InFavorite
     */
    public Long getFavoriteID() {
        return favoriteID;
    }

    public void setFavoriteID(Long favoriteID) {
        this.favoriteID = favoriteID;
    }

    /**
     * Отображение дерева
     */
    public void showTreeView() {
        // Creates the tree lazily when the pane started in flat mode. It then moves the current
        // table's paging pane into the tree column, with its own padding.
        if(vbTree == null)
            createTree();
        addTreeView();
        if(objectsListPane != null && objectsListPane.getPagingPane() != null) {
            objectsListPane.getPagingPane().setPadding(new Insets(0, 5, 5, 5));
            vbTree.getChildren().add(objectsListPane.getPagingPane());
        }
    }

    /**
     * The guard prevents adding the tree column twice; divider 0.3 gives it 30% of the width.
     */
    private void addTreeView() {
        if(!getItems().contains(vbTree)) {
            getItems().add(0, vbTree);
            setDividerPosition(0, 0.3);
        }
    }

    /**
     * Скрытие дерева
     */
    public void hideTreeView() {
        // Hands the paging pane back to the table before removing the tree column; needs a
        // non-null objectsListPane.
        objectsListPane.showPagingPane();
        getItems().remove(vbTree);
    }

    /**
     * Создание дерева
     */
    private void createTree() {
        // The minimum width of 600 is reset to 0 on a later FX pulse. The tree opens at least 600
        // wide, but the user can drag the divider narrower afterwards.
        vbTree = new VBox(5);
        vbTree.setMinWidth(600);
        vbTree.setPrefWidth(600);
        treeView = new KaisaTreeView(searchResults, searchParams, favoriteID, dictionary, this);
        treeView.getSelectionModel().clearSelection();
        // Selects the root's first child, so the root must have at least one child.
        treeView.getSelectionModel().select(treeView.getRoot().getChildren().get(0));
        Platform.runLater(() -> {vbTree.setMinWidth(0);
        });

        vbTree.getChildren().addAll(treeView);
    }

    /**
     * Список объектов данного типа
     */
    private void createObjectTypeList() {

        // The last flag before favoriteID is true unless the type's listMode equals BYLEVEL
        // ignoring case; a null type or null mode also gives true. The total count comes from the
        // first result's qty.
        this.objectsListPane = new ObjectsListPane(dockTab, objType, searchResults.get(0).getQty(), searchParams, null, null,
                dictionary, (objType == null || objType.getListMode() == null || !objType.getListMode().equalsIgnoreCase("BYLEVEL")), this.favoriteID);
        objectsListPane.setPadding((new Insets(0, 0, 5, 5)));
        objectsListPane.setSearchResultsPane(this);
        // If loading view settings fails, the error is logged and shown on the FX thread, and the
        // table is still built without them.
        try {
            objectsListPane.setViewSettingMap(KaisaServer.getViewSettings(objType.getId(), true));
        } catch (Exception e) {
            log.error("Ошибка получения данных настроек видов", e);
            Platform.runLater(() -> {
                Dialogs.showError(46, e);
            });
        }
        objectsListPane.build();
        if(dockTab.isOpenDictionaryDialogNewWindow()) {
            objectsListPane.setShowWindowsInsteadTabs(true);
        }

        bpMain.setCenter(objectsListPane);

    }

    /**
     * A null item is ignored. Anything that is not an ObjectListTreeItem is cast to
     * ObjectTreeItem, so the item must be one of these two types.
     */
    public void buildContentData(BaseTreeItem treeItem) {
        if(treeItem != null) {
            if(objectsListPane != null) {
                // The old paging pane leaves the tree column before its table is disposed, so no
                // stale controls remain.
                vbTree.getChildren().remove(objectsListPane.getPagingPane());
                objectsListPane.dispose();
                objectsListPane = null;
            }
            if(objectPane != null) {
                objectPane.dispose();
                objectPane = null;
            }
            bpMain.setCenter(waitBox);
            if(treeItem instanceof ObjectListTreeItem) {
                createContentData((ObjectListTreeItem) treeItem);
            } else {
                createContentData((ObjectTreeItem) treeItem);
            }

        }
    }

    /**
     * Создание таблицы с данными о списке объектов при выборе узла дерева
     */
    private void createContentData(ObjectListTreeItem objectListTreeItem) {
        // The container is read here and used by call to build the pane.
        TreeContainer container = objectListTreeItem.getValue();

        Task<ObjectsListPane> task = new Task<ObjectsListPane>() {
            @Override
            protected void succeeded() {
                super.succeeded();
                // succeeded runs on the FX thread. If the user selected another node while
                // loading, or dispose nulled the tree, the freshly built pane is disposed and
                // never shown.
                if(treeView == null || treeView.getSelectionModel().getSelectedItem() != objectListTreeItem) {
                    getValue().dispose();
                    return;
                }
                objectsListPane = getValue();
                objectsListPane.getPagingPane().setPadding(new Insets(0, 5, 5, 5));
                // Prevents adding the same paging pane to the tree column twice.
                if(!vbTree.getChildren().contains(objectsListPane.getPagingPane())) {
                    vbTree.getChildren().add(objectsListPane.getPagingPane());
                }
                bpMain.setCenter(objectsListPane);
                // Every list node except the root's first child gets a breadcrumb title. The
                // title's visibility and layout space follow the table's tree toggle button.
                if(!objectListTreeItem.equals(treeView.getRoot().getChildren().get(0))) {
                    buildTitle();
                    bpMain.setTop(hbTitle);
                    if(objectsListPane.getBtnTreeView() != null) {
                        hbTitle.visibleProperty().bind(objectsListPane.getBtnTreeView().selectedProperty());
                        hbTitle.managedProperty().bind(objectsListPane.getBtnTreeView().selectedProperty());
                    }
                } else {
                    bpMain.setTop(null);
                }
            }

            @Override
            protected ObjectsListPane call() throws Exception {
                // call builds the whole pane, including the server request for view settings,
                // inside the Task. The settings error is caught, so it does not fail the Task.
                ObjectsListPane objectsListPane = new ObjectsListPane(container.getSearchResultsPane().getDockTab(), container.getObjType(), container.getTotalItems(), container.getSearchParams(), container.getObj(), container.getRelationID(), dictionary, false, //дерево отображается
                        container.getFavoriteID());
                objectsListPane.setRelationHeader(container.getRelationHeader());
                objectsListPane.setPadding((new Insets(0, 0, 5, 5)));
                objectsListPane.setSearchResultsPane(container.getSearchResultsPane());
                objectsListPane.setShowTree(true);
                // Restores the page last stored in the container by updateTreePage.
                objectsListPane.setPage(container.getPage());
                objectsListPane.setShowWindowsInsteadTabs(dockTab.isOpenDictionaryDialogNewWindow());
                try {
                    objectsListPane.setViewSettingMap(KaisaServer.getViewSettings(container.getObjType().getId(), true));
                } catch (Exception e) {
                    log.error("Ошибка получения данных настроек видов", e);
                    Platform.runLater(() -> {
                        Dialogs.showError(46, e);
                    });
                }
                objectsListPane.build();
                return objectsListPane;
            }

        };
        Loader.execute(task);
    }

    /**
     * Инициализация данных об объекте при выборе узла дерева
     */
    private void createContentData(ObjectTreeItem objectTreeItem) {
        TreeContainer container = objectTreeItem.getValue();

        Task<ObjectPane> task = new Task<ObjectPane>() {
            @Override
            protected void succeeded() {
                super.succeeded();
                if(treeView == null || treeView.getSelectionModel().getSelectedItem() != objectTreeItem) {
                    getValue().dispose();
                    return;
                }
                objectPane = getValue();
                bpMain.setCenter(objectPane.build());
                buildTitle();
                bpMain.setTop(hbTitle);
            }

            @Override
            protected ObjectPane call() throws Exception {
                // Loads the full object data by the object id and the type id of the node.
                ObjData objData = AppEngine.getInstance().getObjectService().getObjectData(container.getObj().getId(), container.getObjType().getId(), null);
                ObjectPane objectPane = new ObjectPane(container.getSearchResultsPane().getDockTab(), objData);
                // Tells the object pane that it is shown as a tree node's content.
                objectPane.setTreeNode(true);
                return objectPane;
            }
        };
        Loader.execute(task);

    }

    /**
     * Builds a breadcrumb from the selected item up to, but not including, the root. Each label
     * goes in at index 0, so the order runs from the top ancestor down. For C under B under A:
     * after C comes [B, icon, C], then [A, icon, B, icon, C]. Only the ancestors are coloured
     * blue.
     */
    private void buildTitle() {
        clickEventList.clear();
        if(hbTitle == null) {
            hbTitle = new HBox(3);
            hbTitle.setPadding(new Insets(5, 0, 0, 10));
        } else {
            hbTitle.getChildren().clear();
        }
        if(this.treeView != null) {
            TreeItem<TreeContainer> treeItem = treeView.getSelectionModel().getSelectedItem();
            while(treeItem != null && treeItem != treeView.getRoot()) {
                Label lbl = new Label(treeItem.getValue().toString());
                lbl.setUserData(treeItem);
                // Clicking a crumb selects the tree item stored in the label's user data.
                EventHandler<MouseEvent> clickEvent = event -> {treeView.getSelectionModel().select((TreeItem<TreeContainer>) lbl.getUserData());};
                clickEventList.add(clickEvent);
                lbl.setOnMouseClicked(new WeakEventHandler(clickEvent));
                if(!hbTitle.getChildren().isEmpty()) {
                    hbTitle.getChildren().add(0, new Label("", ImageUtil.createImageView("/images/toolbar/16/Multimedia-73.png")));
                    lbl.setStyle("-fx-text-fill: blue;");
                }
                hbTitle.getChildren().add(0, lbl);
                treeItem = treeItem.getParent();
            }
        }
    }

    /**
     * Stores the new page and object list in the selected list node, then rebuilds its children.
     * On failure it logs, shows error 45 and sets the objects again.
     */
    public void updateTreePage(List<Obj> objects, int page) {
        if(treeView != null) {
            TreeItem<TreeContainer> treeItem = treeView.getSelectionModel().getSelectedItem();
            if(treeItem instanceof ObjectListTreeItem) {
                ((TreeContainer) treeItem.getValue()).setPage(page);
                ((ObjectListTreeItem) treeItem).setObjects(objects);
                try {
                    ((ObjectListTreeItem) treeItem).correctChildTree();
                } catch (Exception e) {
                    log.error("Error", e);
                    Platform.runLater(() -> {
                        Dialogs.showError(45, e);
                    });
                    ((ObjectListTreeItem) treeItem).setObjects(objects);
                }
            }
        }

    }

    /**
     * Table selection wins; the list returned is the selection model's own list. Tree selection is
     * mapped to each node's object, which may be null for nodes without one. Otherwise an empty
     * list is returned.
     */
    public List<Obj> getSelectedItems() {
        if(objectsListPane != null && !objectsListPane.getTableView().getSelectionModel().getSelectedItems().isEmpty()) {
            return objectsListPane.getTableView().getSelectionModel().getSelectedItems();
        } else if(treeView != null && !treeView.getSelectionModel().getSelectedItems().isEmpty()){
            return treeView.getSelectionModel().getSelectedItems().stream()
                    .map(item -> item.getValue().getObj())
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * Needs a table pane, like setPage below.
     */
    public void setPageSize(int pageSize) {
        this.objectsListPane.getPagingPane().setPageSize(pageSize);
    }

    public void setPage(int page) {
        this.objectsListPane.getPagingPane().setPage(page);
    }

    public DockTab getDockTab() {
        return dockTab;
    }

    public void setDictionaryDialog(DictionaryDialog dictionaryDialog) {
        this.dictionaryDialog = dictionaryDialog;
    }

    public DictionaryDialog getDictionaryDialog() {
        return dictionaryDialog;
    }

    public boolean isSimpleSearch() {
        return simpleSearch;
    }

    /**
     * Очистка ресурсов
     */
    public void dispose() {
        // Child panes are disposed while their references are still held, before ClearUtil clears
        // this pane's fields.
        clickEventList.clear();
        dictionaryDialog = null;
        if(this.objectsListPane != null) {
            objectsListPane.dispose();
            objectsListPane = null;
        }
        if(this.objectPane != null) {
            objectPane.dispose();
            objectPane = null;
        }
        if(this.treeView != null) {
            treeView = null;
        }
        if(this.handlers != null) {
            handlers.clear();
            handlers = null;
        }
        ClearUtil.clearFields(this);
    }

}
