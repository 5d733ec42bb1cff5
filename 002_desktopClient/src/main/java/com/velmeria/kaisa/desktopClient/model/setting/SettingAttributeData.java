/*
 * Representation setting for one attribute: extends the pane container setting with the attribute
 * taken from the SettingContainer at construction.
 */
package com.velmeria.kaisa.desktopClient.model.setting;

import com.velmeria.kaisa.desktopClient.model.SettingContainer;
import com.velmeria.kaisa.model.Attribute;

import java.io.Serializable;

/**
 * Настройка отображения атрибута в представлении
 */
public class SettingAttributeData extends SettingPaneContainerData implements Serializable {

    private Attribute attribute;

    /**
     * The superclass gets the container first; the attribute is then read from it once, so later
     * setAttribute calls change only this object.
     */
    public SettingAttributeData(SettingContainer settingContainer) {
        super(settingContainer);
        this.attribute = settingContainer.getAttribute();
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public void setAttribute(Attribute attribute) {
        this.attribute = attribute;
    }
}
