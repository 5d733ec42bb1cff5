/*
 * Contract that a view-settings controller offers to the setting panes: its waitable state, the
 * result flag, object type, stage and view service, an editable property that panes bind to, and
 * building the settings from a stored string value or back into a new one.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings;

import com.velmeria.kaisa.desktopClient.service.ViewService;
import com.velmeria.kaisa.desktopClient.ui.docking.Waitable;
import com.velmeria.kaisa.model.ObjType;

import javafx.beans.property.BooleanProperty;
import javafx.stage.Stage;

public interface ISettingController extends Waitable {

    void setResult(boolean result);

    boolean isResult();
    
    ObjType getObjectType();
    
    Stage getStage();

    ViewService getViewService();
    
    BooleanProperty editableProperty();
    
    boolean getEditable();
    
    void doSetDefault();
    
    void buildFromValue(String value);
    
    String buildNewValue();
}
