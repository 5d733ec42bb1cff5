/*
 * Immutable pair of action metadata and an object type id, both set once in the constructor;
 * neither is checked, so either may be null.
 */
package com.velmeria.kaisa.desktopClient.model;

import com.velmeria.kaisa.model.ActionMeta;

public class ActionContainer {

    private final ActionMeta actionMeta;
    private final Long objTypeId;

    public ActionContainer(
            ActionMeta actionMeta,
            Long objTypeId) {
        this.actionMeta = actionMeta;
        this.objTypeId = objTypeId;
    }

    public ActionMeta getActionMeta() {
        return actionMeta;
    }

    public Long getObjTypeId() {
        return objTypeId;
    }

}
