/*
 * A JavaFX VBox pane that lists the objects related to an owning object, either through a relation
 * block or through a multi-dictionary attribute. Its title shows the related item count. The
 * objects list is built lazily in showFirstPage: a background Task fetches view settings for the
 * object type, and its success handler creates and adds the ObjectsListPane once, then reloads the
 * first page. refresh re-reads the relation header and count before reloading. dispose releases
 * the list pane and then clears this pane's fields.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.object.block;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.util.ClearUtil;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RelationHeader;
import com.velmeria.kaisa.model.ViewSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RelationBlockPane extends BaseBlockPane {

    private static final Logger log = LogManager.getLogger(RelationBlockPane.class);

    private ObjectsListPane objectsListPane;
    private RelationHeader relationHeader;
    private ObjType objType;
    /**
     * Kept in a field because it is registered only through a WeakChangeListener; without this
     * strong reference it could be garbage collected and the title would stop following the list
     * count.
     */
    private ChangeListener<Number> objectsListItemsChangeListener;
    private final String blockTitle;
    private final Obj obj;
    private boolean showButtons = true;
    private boolean tab = true;
    private Long multiDictAttrId;
    long totalItems;

    public RelationBlockPane(Block block, Obj obj, ObjectPane objectPane) {
        super(objectPane, block);

        this.obj = obj;

        setSpacing(5);
        setPadding(new Insets(5));

        // Finds the header whose relation id matches the block. If none matches, the type is
        // requested by relation id instead. Failures are logged and shown, and construction still
        // finishes; if objType stays null, showFirstPage does nothing.
        try {
            List<RelationHeader> relationHeaders = objectPane.getRelationHeaders();
            for (RelationHeader relHeader : relationHeaders) {
                if (relHeader.getRelationId().equals(block.getRelationId())) {
                    relationHeader = relHeader;
                    break;
                }
            }

            if (relationHeader != null) {
                objType = KaisaServer.getObjType(relationHeader.getObjectTypeId(), null);
            } else {
                objType = KaisaServer.getObjType(null, block.getRelationId());
            }
        } catch (Exception e) {
            log.error("Error", e); 
            Dialogs.showError(33, e);

        }

        long totalItems = relationHeader != null ? relationHeader.getCount() : 0;

        // Falls back to block.toString() when there is no header or its name is null or empty. For
        // example, a header named "Contracts" with count 3 gives the title "Contracts (3)".
        blockTitle = relationHeader == null || relationHeader.getName() == null || relationHeader.getName().isEmpty() ? block.toString() : relationHeader.getName();
        setTitle(blockTitle + " (" + totalItems + ")");
    }

    /**
     * Multi-dictionary variant: no block is passed, so objType must be non-null here because its
     * toString() becomes the title.
     */
    public RelationBlockPane(Obj obj, ObjectPane objectPane, Long multiDictAttrId, long totalItems, ObjType objType) {
        super(objectPane);

        setSpacing(5);
        setPadding(new Insets(5));

        this.obj = obj;
        this.multiDictAttrId = multiDictAttrId;
        this.objType = objType;
        this.totalItems = totalItems;
        this.title = new SimpleStringProperty(objType.toString());
        blockTitle = objType.toString();
        setTitle(blockTitle + " (" + totalItems + ")");

    }

    public void setVisibledAll() {
        this.setVisible(true);
        if (objectsListPane != null) {
            objectsListPane.setVisible(true);
        }
    }

    public void setNotVisibledAll() {
        this.setVisible(false);
        if (objectsListPane != null) {
            objectsListPane.setVisible(false);
        }
    }

    public void showFirstPage() {
        if (objType != null) {
            Task<Map<Long, ViewSetting>> task = new Task<Map<Long, ViewSetting>>() {

                @Override
                protected void succeeded() {

                    // Task.succeeded runs on the JavaFX application thread, so the scene graph can
                    // be changed here.
                    super.succeeded();

                    // In multi-dictionary mode this makes a server call from inside the success
                    // handler.
                    long totalItems = getTotalItems();

                    // The list pane is created only on the first call. Later calls skip this block
                    // and only update the count and reload the first page.
                    if (objectsListPane == null) {

                        // Null in multi-dictionary mode, so the list is not tied to a relation.
                        Long relationId = getRelationId();
                        objectsListPane = new ObjectsListPane(null, objType, totalItems, null, obj, relationId, false, true, null);
                        objectsListPane.setRefreshPane((ObjectPane) objectPane);
                        objectsListPane.setRelationHeader(relationHeader);
                        objectsListItemsChangeListener = (observableValue, oldValue, newValue)
                                -> RelationBlockPane.this.setTitle(blockTitle + " (" + newValue + ")");

                        objectsListPane.setViewSettingMap(getValue());
                        objectsListPane.setRelationBlockPane(RelationBlockPane.this);

                        objectsListPane.build();

                        // The weak wrapper keeps the list pane's property from holding this pane
                        // alive through the listener.
                        objectsListPane.objectsListItemsProperty().addListener(new WeakChangeListener(RelationBlockPane.this.objectsListItemsChangeListener));

                        // Setting managed to false as well as hiding the buttons stops them from
                        // taking layout space.
                        if (!showButtons && objectsListPane.getButtons() != null) {
                            objectsListPane.getButtons().setManaged(false);
                            objectsListPane.getButtons().setVisible(false);
                        }

                        VBox.setVgrow(objectsListPane, Priority.ALWAYS);
                        RelationBlockPane.this.getChildren().add(objectsListPane);
                    }

                    RelationBlockPane.this.setTitle(blockTitle + " (" + totalItems + ")");
                    objectsListPane.setObjectsListItems(totalItems);
                    objectsListPane.showFirstPage();

                }

                @Override
                protected Map<Long, ViewSetting> call() throws Exception {
                    // Runs on a background thread and fetches the view settings for the type,
                    // keyed by id.
                    return KaisaServer.getViewSettings(objType.getId(), true);
                }
            };
            Loader.execute(task);
        }

    }

    /**
     * Without a multi-dictionary attribute, the count is the header's count, or 0 if there is no
     * header. With one, it is the size of the id list the server returns for the attribute, the
     * owner id and 1. A header count of 7 therefore yields 7 only when multiDictAttrId is null.
     */
    private long getTotalItems() {
        long totalItems = relationHeader != null ? relationHeader.getCount() : 0;
        if (multiDictAttrId != null) {
            totalItems = KaisaServer.getObjIdListByMultiDictAttr(multiDictAttrId, obj.getId(), 1).size();
        }
        return totalItems;
    }

    /**
     * Prefers the matched header's relation id, falls back to the block's, and returns null in
     * multi-dictionary mode.
     */
    private Long getRelationId() {
        Long relationId = null;
        if (multiDictAttrId == null) {
            relationId = relationHeader != null ? relationHeader.getRelationId() : block.getRelationId();
        }
        return relationId;
    }

    public void refresh() {

        // Multi-dictionary panes have no block relation, so the header lookup is skipped for them.
        if (multiDictAttrId == null) {
            List<RelationHeader> relationHeaders = objectPane.getRelationHeaders();
            for (RelationHeader relHeader : relationHeaders) {
                if (relHeader.getRelationId().equals(block.getRelationId())) {
                    relationHeader = relHeader;
                    break;
                }
            }
        }

        long totalItems = getTotalItems();
        setTitle(blockTitle + " (" + totalItems + ")");

        // Before the list has been built, refresh only updates the title.
        if (objectsListPane != null) {
            showFirstPage();
        }
    }

    /**
     * Does nothing until showFirstPage has built the list pane.
     */
    public void updateObjects(ArrayList<Obj> objs) {
        if (objectsListPane != null) {
            objectsListPane.updateObjects(objs);
        }
    }

    /**
     * Does nothing until showFirstPage has built the list pane.
     */
    public void deleteObjects(ArrayList<Long> objIds) {
        if (objectsListPane != null) {
            objectsListPane.deleteObjects(objIds);
        }
    }

    @Override
    public boolean isShow() {
        // False when no header matched or the count is zero. This includes every multi-dictionary
        // pane, whose header is never set.
        return relationHeader != null && relationHeader.getCount() != 0;
    }

    /**
     * The list pane is disposed first because clearFields then empties this pane's fields,
     * including the reference to it.
     */
    public void dispose() {
        if (objectsListPane != null) {
            objectsListPane.dispose();
        }
        ClearUtil.clearFields(this);
    }

    public boolean isShowButtons() {
        return showButtons;
    }

    public void setShowButtons(boolean showButtons) {
        this.showButtons = showButtons;
    }

    public void setTab(boolean tab) {
        this.tab = tab;
    }

    public boolean isTab() {
        return tab;
    }

    public Long getMultiDictAttrId() {
        return multiDictAttrId;
    }

    public Obj getObj() {
        return obj;
    }

    public ObjType getObjType() {
        return objType;
    }

    public RelationHeader getRelationHeader() {
        return relationHeader;
    }

}
