/*
 * Lists the commands an object view offers to callers: rebuilding its GUI and action buttons,
 * running an action, switching edit mode, managing relation headers, showing empty attributes,
 * taking navigation objects and closing.
 */
package com.velmeria.kaisa.desktopClient.model.data.custom.obj;

import com.velmeria.kaisa.model.ActionMeta;
import com.velmeria.kaisa.model.RelationHeader;

import java.util.List;
import java.util.Map;

public interface ObjCommandInterface {

    void refreshGUI();

    void createActionButtons();

    void processAction(ActionMeta actionMeta);

    void removeOnSave();

    void setEdit(boolean edit);

    /**
     * Unlike setEdit, this takes a boxed Boolean, so a null can be passed here.
     */
    void setForEdit(Boolean forEdit);

    void edit();

    List<RelationHeader> getRelationHeaders();

    void setRelationHeaders(List<RelationHeader> relationHeaders);

    void showEmptyAttributes(boolean newValue);

    void close();

    void setNavigationObjects(Map<String, String> navigationObjects);
}
