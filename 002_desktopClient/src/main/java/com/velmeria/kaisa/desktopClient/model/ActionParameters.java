/*
 * Mutable holder for an action's outcome: a success flag, the attribute action it concerns and
 * string parameters.
 */
package com.velmeria.kaisa.desktopClient.model;

import java.util.Map;

public class ActionParameters {

    //выполнен без ошибок
    private boolean complete = true;
    private AttributeAction attributeAction;
    private Map<String, String> params;

    /**
     * complete starts as true, so the action counts as finished without errors unless a caller
     * sets it to false.
     */
    public boolean isComplete() {
        return complete;
    }

    public AttributeAction getAttributeAction() {
        return attributeAction;
    }

    /**
     * params is null until setParams is called; the map is stored by reference, so later edits by
     * its owner show up here.
     */
    public Map<String, String> getParams() {
        return params;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setAttributeAction(AttributeAction attributeAction) {
        this.attributeAction = attributeAction;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
