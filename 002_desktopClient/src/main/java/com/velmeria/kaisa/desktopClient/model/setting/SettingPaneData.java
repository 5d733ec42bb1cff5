/*
 * Holds an ordered list of pane-container settings that starts empty; the setter replaces the list
 * reference. The field has package access, so classes in this package can reach it directly.
 */
package com.velmeria.kaisa.desktopClient.model.setting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SettingPaneData implements Serializable {

    List<SettingPaneContainerData> settingPaneContainerDatas = new ArrayList<>();

    public List<SettingPaneContainerData> getSettingPaneContainerDatas() {
        return settingPaneContainerDatas;
    }

    public void setSettingPaneContainerDatas(List<SettingPaneContainerData> settingPaneContainerDatas) {
        this.settingPaneContainerDatas = settingPaneContainerDatas;
    }
}
