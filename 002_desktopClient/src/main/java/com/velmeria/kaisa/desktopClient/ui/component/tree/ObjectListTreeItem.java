/*
 * Tree node for one list of objects (a search result for an object type, a favorite list or an
 * object's relation) whose children are the objects of the container's current page. Expanding the
 * node runs loadChildren, which fetches the page on a background Task. On success it stores the
 * page with setObjects and rebuilds the children through correctChildTree, which also marks them
 * loaded. Until then isLeaf relies on the container's total count.
 */
package com.velmeria.kaisa.desktopClient.ui.component.tree;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.tree.model.TreeContainer;
import com.velmeria.kaisa.model.Obj;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.concurrent.Task;
import javafx.scene.control.TreeItem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Узел списка объектов (результат поиска по типу объекта или связь объекта).
 * Дочерние узлы - объекты текущей страницы списка.
 */
public class ObjectListTreeItem extends BaseTreeItem {

    private static final Logger log = LogManager.getLogger(ObjectListTreeItem.class);

    /**
     * Objects of the last loaded page, in server order; setObjects never leaves it null.
     */
    private List<Obj> objects = new ArrayList<>();

    public ObjectListTreeItem(TreeContainer container) {
        super(container);
    }

    @Override
    public boolean isLeaf() {
        // Before loading, a total of 0 makes the node a leaf, so no expand arrow appears;
        // afterwards the real children decide.
        return isChildrenLoaded() ? getChildren().isEmpty() : getValue().getTotalItems() == 0;
    }

    /**
     * Загрузка текущей страницы списка, как в ObjectsListPane
     */
    @Override
    protected void loadChildren() {
        TreeContainer container = getValue();
        Task<List<Obj>> task = new Task<List<Obj>>() {
            @Override
            protected List<Obj> call() throws Exception {
                // Branches are tried in order: a favorite id wins over a relation id, and the
                // plain type search runs only when neither is set.
                if (container.getFavoriteID() != null) {
                    return KaisaServer.getFavoriteObjList(container.getFavoriteID(), container.getSortParams(), null,
                            container.getPage(), container.getPageSize());
                } else if (container.getRelationID() != null) {
                    return KaisaServer.getRelationObjectsList(container.getObj().getId(), container.getRelationID(),
                            container.getPage(), container.getPageSize(), new ArrayList<>(), container.getSortParams());
                } else {
                    return KaisaServer.getObjectsList(container.getObjType(), container.getPage(), container.getPageSize(),
                            container.getSearchParams(), container.getSortParams());
                }
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                // Runs on the JavaFX application thread, so the children can be changed here;
                // getValue is the task's own result, not the tree item's value.
                setObjects(getValue());
                correctChildTree();
            }

            @Override
            protected void failed() {
                super.failed();
                // On failure the children stay unloaded, so the next expansion tries the load
                // again.
                log.error("Ошибка получения списка объектов", getException());
                Dialogs.showError(40, getException());
            }
        };
        Loader.execute(task);
    }

    public void setObjects(List<Obj> objects) {
        // A null result becomes an empty list, so correctChildTree leaves the node without
        // children.
        this.objects = objects != null ? objects : new ArrayList<>();
    }

    /**
     * Перестроение дочерних узлов по объектам текущей страницы; узлы уже показанных объектов сохраняются
     */
    public void correctChildTree() {
        TreeContainer container = getValue();
        List<TreeItem<TreeContainer>> items = new ArrayList<>();
        for (Obj obj : objects) {
            // An existing child with the same object id is reused, keeping its own expansion and
            // loaded relations; a null id never matches and always gets a new node. Example:
            // children for ids 1 and 2 and a page of ids 2 and 3 keep the node for 2, add one for
            // 3 and drop the one for 1.
            TreeItem<TreeContainer> item = getChildren().stream()
                    .filter(child -> child.getValue().getObj() != null && obj.getId() != null
                            && Objects.equals(child.getValue().getObj().getId(), obj.getId()))
                    .findFirst()
                    .orElseGet(() -> createObjectItem(container.getObjType(), obj));
            items.add(item);
        }
        // setAll replaces the children in one change, in page order.
        getChildren().setAll(items);
        setChildrenLoaded(true);
        refreshValue();
    }
}
