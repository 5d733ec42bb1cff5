/*
 * Lazily loading base node for the search results tree: a listener on the expanded property calls
 * the subclass's loadChildren on each expansion while the childrenLoaded flag is still false, and
 * subclasses set that flag once their children are in place. The node's TreeContainer carries the
 * total item count, which deleteChildObjects and addChildObjects adjust as objects are removed or
 * created. Both then call refreshValue so the cell redraws its label. createObjectItem builds
 * object child nodes that share this node's results pane and dictionary flag.
 */
package com.velmeria.kaisa.desktopClient.ui.component.tree;

import com.velmeria.kaisa.desktopClient.ui.component.tree.model.TreeContainer;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.TreeItem;

/**
 * Узел дерева результатов поиска. Дочерние узлы загружаются при первом раскрытии.
 */
public abstract class BaseTreeItem extends TreeItem<TreeContainer> {

    /**
     * False until a subclass marks its children as loaded; while it is false, every expansion
     * starts another load.
     */
    private boolean childrenLoaded;

    public BaseTreeItem(TreeContainer container) {
        super(container);
        expandedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue && !childrenLoaded) {
                loadChildren();
            }
        });
    }

    /**
     * Загрузка дочерних узлов
     */
    protected abstract void loadChildren();

    public boolean isChildrenLoaded() {
        return childrenLoaded;
    }

    protected void setChildrenLoaded(boolean childrenLoaded) {
        this.childrenLoaded = childrenLoaded;
    }

    /**
     * Удаление узлов удаленных объектов
     */
    public void deleteChildObjects(ArrayList<Obj> deletedObjects) {
        // Deleted objects with a null id are skipped, so they never match a node; only
        // ObjectTreeItem children that hold an object are compared.
        Set<Long> ids = deletedObjects.stream().map(Obj::getId).filter(Objects::nonNull).collect(Collectors.toSet());
        List<TreeItem<TreeContainer>> deleted = getChildren().stream()
                .filter(item -> item instanceof ObjectTreeItem && item.getValue().getObj() != null
                        && ids.contains(item.getValue().getObj().getId()))
                .collect(Collectors.toList());
        getChildren().removeAll(deleted);
        // The total drops by the number of nodes actually removed, not by the size of the
        // argument: a total of 10 with 2 matching child nodes becomes 8.
        getValue().setTotalItems(getValue().getTotalItems() - deleted.size());
        refreshValue();
    }

    /**
     * Добавление узлов созданных объектов
     */
    public void addChildObjects(List<Obj> objects, ObjType objType) {
        // Nodes are added only when the children are already loaded; otherwise the first expansion
        // fetches them. The total grows in both cases, e.g. 5 plus 2 new objects gives 7.
        if (childrenLoaded) {
            objects.forEach(obj -> getChildren().add(createObjectItem(objType, obj)));
        }
        getValue().setTotalItems(getValue().getTotalItems() + objects.size());
        refreshValue();
    }

    /**
     * Узел объекта с данными поиска этого узла
     */
    protected ObjectTreeItem createObjectItem(ObjType objType, Obj obj) {
        TreeContainer container = new TreeContainer(getValue().getSearchResultsPane(), objType, obj);
        container.setDictionary(getValue().isDictionary());
        return new ObjectTreeItem(container);
    }

    /**
     * Обновление подписи узла после изменения данных контейнера
     */
    protected void refreshValue() {
        TreeContainer container = getValue();
        // Setting the same container reference again would not count as a change, so the value is
        // cleared first to make listeners and the cell see a new value.
        setValue(null);
        setValue(container);
    }
}
