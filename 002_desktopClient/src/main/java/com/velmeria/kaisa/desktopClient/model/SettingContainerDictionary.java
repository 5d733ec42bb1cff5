/*
 * Extends the setting container for dictionary panels by tracking a current attribute and the view
 * setting chosen for it. The two-id constructor asks KaisaServer for the object type that owns the
 * attribute and fills the attribute list from that type. It then picks a view setting from those
 * of the attribute's connected object type. If that lookup fails, the view setting is left null,
 * the error is logged and an error dialog is scheduled. Every constructor implicitly runs the base
 * no-argument constructor first, so each instance starts with newPanel true.
 */
package com.velmeria.kaisa.desktopClient.model;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ViewSetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SettingContainerDictionary extends SettingContainer implements Serializable{
    public SettingContainerDictionary() {
        setNewPanel(true);
    }

    public void setCurrentViewSetting(ViewSetting currentViewSetting) {
        this.currentViewSetting = currentViewSetting;
    }

    /**
     * Because the implicit base constructor sets newPanel to true, toString returns the
     * dictionary-panel label until setNewPanel(false) is called.
     */
    public SettingContainerDictionary(Long attributeId, Long viewSettingId) {
        // A null object type skips all setup, leaving the attribute list, currentAttribute and
        // currentViewSetting all null.
        ObjType objType = KaisaServer.getObjTypeByAttributeId(attributeId);
        if (objType != null){
            createAttributeList(objType);
            currentAttribute = objType.getAttributeById(attributeId);
            if (currentAttribute != null){
                try {
                    Map<Long, ViewSetting> viewSettingMap = KaisaServer.getViewSettings(currentAttribute.getConnectedObjTypeId(),
                            false);
                    // With viewSettingId 5 and map keys {3, 7}, a connected type id of 3 takes the
                    // entry under key 3. If that key is also absent, the result is null.
                    if (viewSettingMap == null || viewSettingMap.isEmpty()){
                        currentViewSetting = null;
                    } else if (!viewSettingMap.containsKey(viewSettingId)){
                        // unknown setting id: fall back to the entry keyed by the connected object type
                        currentViewSetting = viewSettingMap.get(currentAttribute.getConnectedObjTypeId());
                    } else {
                        currentViewSetting = viewSettingMap.get(viewSettingId);
                    }
                    setCurrentViewSetting(currentViewSetting);
                } catch (Exception e) {
                    currentViewSetting = null;
                    log.error("Ошибка получения:", e);
                    // Platform.runLater queues the dialog on the JavaFX application thread instead
                    // of showing it from the constructor's thread.
                    Platform.runLater(()-> Dialogs.showError(46, e));
                }

            }
        }
    }

    public SettingContainerDictionary(ObjType objType) {
        setNewPanel(true);
        createAttributeList(objType);
    }

    public static Logger log = LogManager.getLogger(SettingContainerDictionary.class);

    private Attribute currentAttribute;

    private ViewSetting currentViewSetting;


    /**
     * Reuses and clears any existing list, so a repeated call rebuilds it rather than appending.
     * Object blocks are scanned before list blocks and duplicates are matched by id, so
     * object-block ids 1, 2 and list-block ids 2, 3 give [1, 2, 3].
     */
    private void createAttributeList(ObjType objType) {
        // A null object type leaves the current list untouched, which may still be null.
        if (objType == null) return;
        if (this.getAttributeList() == null) {
            this.setAttributeList(new ArrayList<>());
        }
        this.getAttributeList().clear();
        // collects distinct attributes of types 8 and 6 from object and list blocks
        objType.getObjectBlocks().forEach(block -> block.getAttributes().forEach(attribute -> {
            if ((attribute.getAttributeType() == 8 || attribute.getAttributeType() == 6)
                    && this.getAttributeList().stream().noneMatch(a -> attribute.getId().equals(a.getId()))) {
                this.getAttributeList().add(attribute);
            }
        }));

        objType.getListBlocks().forEach(block -> block.getAttributes().forEach(attribute -> {
            if ((attribute.getAttributeType() == 8 || attribute.getAttributeType() == 6)
                    && this.getAttributeList().stream().noneMatch(a -> attribute.getId().equals(a.getId()))) {
                this.getAttributeList().add(attribute);
            }
        }));
    }

    /**
     * Uses the same precedence as the base toString but a different placeholder label.
     */
    @Override
    public String toString() {
        if (this.isNewPanel()) {
            return "Добавить панель словаря";
        } else if (this.getRelationBlock() != null) {
            return this.getRelationBlock().toString();
        } else if (this.getAttribute() != null) {
            return this.getAttribute().toString();
        } else if (this.getAttributeList() != null) {
            return "Группа: " + this.getAttributeList().get(0).getGroup().toString();
        } else {
            return "Атрибуты удалены";
        }
    }

    public Attribute getCurrentAttribute() {
        return currentAttribute;
    }

    public void setCurrentAttribute(Attribute currentAttribute) {
        this.currentAttribute = currentAttribute;
    }

    /**
     * May return null when no view setting was found or the lookup failed.
     */
    public ViewSetting getCurrentViewSetting() {
        return currentViewSetting;
    }
}
