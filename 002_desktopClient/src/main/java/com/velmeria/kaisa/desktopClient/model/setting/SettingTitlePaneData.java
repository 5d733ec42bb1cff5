/*
 * Plain serializable title, expanded and show-title values with the same defaults as
 * AdvancePaneSetting, plus an ordered list of nested pane settings.
 */
package com.velmeria.kaisa.desktopClient.model.setting;

import com.velmeria.kaisa.desktopClient.model.SettingContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SettingTitlePaneData extends SettingPaneContainerData implements Serializable {

    private String title = "Новая панель";
    private boolean expanded = true;
    private boolean showTitle = true;
    /**
     * Starts empty; both setter pairs replace the reference instead of copying the list.
     */
    private List<SettingPaneData> settingPaneDatas = new ArrayList<>();

    public SettingTitlePaneData(SettingContainer settingContainer) {
        super(settingContainer);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * getSettingPanes and getSettingPaneDatas, together with their setters, read and write the
     * same list field, so either pair can be used.
     */
    public List<SettingPaneData> getSettingPanes() {
        return settingPaneDatas;
    }

    public void setSettingPanes(List<SettingPaneData> settingPaneDatas) {
        this.settingPaneDatas = settingPaneDatas;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public List<SettingPaneData> getSettingPaneDatas() {
        return settingPaneDatas;
    }

    public void setSettingPaneDatas(List<SettingPaneData> settingPaneDatas) {
        this.settingPaneDatas = settingPaneDatas;
    }
}
