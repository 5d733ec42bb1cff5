/*
 * Builds the search results tree: a hidden root holds one ObjectListTreeItem per search result,
 * each starting on page 1 with its type's page size and the found quantity as its total. Selecting
 * any BaseTreeItem hands that node to the results pane to show its content.
 */
package com.velmeria.kaisa.desktopClient.ui.component.tree;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.component.tree.model.TreeContainer;
import com.velmeria.kaisa.desktopClient.ui.docking.search.SearchResultsPane;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SearchResult;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * Дерево результатов поиска: первый уровень - найденные типы объектов, далее объекты и их связи.
 * При выборе узла панель результатов показывает его содержимое.
 */
public class KaisaTreeView extends TreeView<TreeContainer> {

    private final ChangeListener<TreeItem<TreeContainer>> selectionListener;

    public KaisaTreeView(List<SearchResult> searchResults, SearchParamCollection searchParams, Long favoriteID,
                         boolean dictionary, SearchResultsPane searchResultsPane) {
        // The root only groups the type nodes; it is expanded but never shown, so the type nodes
        // appear as the top level.
        TreeItem<TreeContainer> root = new TreeItem<>(new TreeContainer(searchResultsPane, null));
        for (SearchResult searchResult : searchResults) {
            ObjType objType = KaisaServer.getObjType(searchResult.getObjTypeId());
            // No object or relation is set here, so the list node loads by favorite when
            // favoriteID is given and by the search parameters otherwise.
            TreeContainer container = new TreeContainer(searchResultsPane, objType, searchParams, null, null, null, null,
                    1, objType.getPageSize(), searchResult.getQty(), favoriteID, dictionary);
            root.getChildren().add(new ObjectListTreeItem(container));
        }
        root.setExpanded(true);
        setRoot(root);
        setShowRoot(false);

        // Kept in a field because WeakChangeListener holds it only weakly; without this strong
        // reference it could be collected and selection would stop updating the pane. A cleared
        // selection (null) fails the instanceof check and is ignored.
        selectionListener = (observable, oldValue, newValue) -> {
            if (newValue instanceof BaseTreeItem) {
                searchResultsPane.buildContentData((BaseTreeItem) newValue);
            }
        };
        getSelectionModel().selectedItemProperty().addListener(new WeakChangeListener<>(selectionListener));
    }
}
