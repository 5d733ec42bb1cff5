/*
 * Adds a group name and a list of per-attribute settings to the shared pane-container settings.
 * The list starts empty, and its setter stores the caller's list by reference. equals and hashCode
 * still come only from the inherited fields.
 */
package com.velmeria.kaisa.desktopClient.model.setting;

import com.velmeria.kaisa.desktopClient.model.SettingContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SettingGroupData extends SettingPaneContainerData implements Serializable {

    private String groupName;
    private List<SettingAttributeData> settingAttributeDatas = new ArrayList<>();

    public SettingGroupData(SettingContainer settingContainer) {
        super(settingContainer);
    }

    public List<SettingAttributeData> getSettingAttributeDatas() {
        return settingAttributeDatas;
    }

    public void setSettingAttributeDatas(List<SettingAttributeData> settingAttributeDatas) {
        this.settingAttributeDatas = settingAttributeDatas;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
