/*
 * Adds a title string, null until set, to the shared pane-container settings. equals and hashCode
 * ignore the title and use only the inherited fields.
 */
package com.velmeria.kaisa.desktopClient.model.setting;

import com.velmeria.kaisa.desktopClient.model.SettingContainer;

import java.io.Serializable;

public class SettingRelationData extends SettingPaneContainerData implements Serializable {

    private String title;

    public SettingRelationData(SettingContainer settingContainer) {
        super(settingContainer);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
