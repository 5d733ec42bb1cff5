/*
 * Tree node for one object whose children are lists of related objects, one ObjectListTreeItem per
 * relation header returned by the server. Expanding the node fetches the headers on a background
 * Task. Each header becomes a list node that carries this object and the relation id, so that list
 * loads relation objects when it is expanded. The node shows an expand arrow until its relations
 * are known.
 */
package com.velmeria.kaisa.desktopClient.ui.component.tree;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.tree.model.TreeContainer;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RelationHeader;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Узел объекта. Дочерние узлы - списки связанных объектов (связи объекта).
 */
public class ObjectTreeItem extends BaseTreeItem {

    private static final Logger log = LogManager.getLogger(ObjectTreeItem.class);

    public ObjectTreeItem(TreeContainer container) {
        super(container);
    }

    @Override
    public boolean isLeaf() {
        // An unloaded object is never a leaf, since its relations are unknown until loading; after
        // loading, an object without relations is a leaf.
        return isChildrenLoaded() && getChildren().isEmpty();
    }

    /**
     * Загрузка заголовков связей объекта
     */
    @Override
    protected void loadChildren() {
        TreeContainer container = getValue();
        Task<List<ObjectListTreeItem>> task = new Task<List<ObjectListTreeItem>>() {
            @Override
            protected List<ObjectListTreeItem> call() throws Exception {
                List<ObjectListTreeItem> items = new ArrayList<>();
                // Runs on the background thread, so both the header lookup and the object type
                // lookups happen off the UI thread.
                for (RelationHeader header : KaisaServer.getRelationHeaderList(container.getObj().getId(), null, null)) {
                    ObjType objType = KaisaServer.getObjType(header.getObjectTypeId());
                    TreeContainer relation = new TreeContainer(container.getSearchResultsPane(), objType, null, null,
                            container.getObj(), header.getRelationId(), header.getName(), 1, objType.getPageSize(),
                            header.getCount() != null ? header.getCount() : 0, null, container.isDictionary());
                    relation.setRelationHeader(header);
                    items.add(new ObjectListTreeItem(relation));
                }
                return items;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                // getValue here is the task's result; setAll replaces any existing children in one
                // change.
                getChildren().setAll(getValue());
                setChildrenLoaded(true);
            }

            @Override
            protected void failed() {
                super.failed();
                log.error("Ошибка получения связей объекта", getException());
                Dialogs.showError(45, getException());
            }
        };
        Loader.execute(task);
    }
}
