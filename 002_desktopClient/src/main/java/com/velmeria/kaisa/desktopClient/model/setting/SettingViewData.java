/*
 * Settings for a pane built from an attribute and a ViewSetting, plus a title and expanded and
 * show-title flags. The constructor takes both values from the container. A
 * SettingContainerDictionary supplies its current attribute and view setting directly. For any
 * other container whose attribute has a connected object type, the view setting is fetched from
 * the server on a background task. Otherwise it stays null, and it is also null until that task
 * succeeds.
 */
package com.velmeria.kaisa.desktopClient.model.setting;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.SettingContainer;
import com.velmeria.kaisa.desktopClient.model.SettingContainerDictionary;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.ViewSetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import javafx.concurrent.Task;

public class SettingViewData extends SettingPaneContainerData implements Serializable {

    private String title = "Новая панель словаря";
    private boolean expanded = true;
    private boolean showTitle = true;
    private Attribute attribute;
    private ViewSetting viewSetting;

    public SettingViewData(SettingContainer settingContainer) {
        super(settingContainer);
        // Read first so the connected-type check below has an attribute; dictionary containers
        // overwrite it. On the non-dictionary path it must not be null, because
        // getConnectedObjType is called on it.
        this.attribute = settingContainer.getAttribute();

        if (settingContainer instanceof SettingContainerDictionary) {
            this.attribute = ((SettingContainerDictionary) settingContainer).getCurrentAttribute();
            this.viewSetting = ((SettingContainerDictionary) settingContainer).getCurrentViewSetting();
        } else if (attribute.getConnectedObjType() != null) {
            // Load the connected type's view settings in the background and take the first one
            Task<Map<Long, ViewSetting>> taskLoadSettings = new Task<Map<Long, ViewSetting>>() {

                @Override
                protected void succeeded() {
                    super.succeeded();
                    if (getValue() != null && !getValue().isEmpty()) {
                        // The map's values are copied into a list to take the first one, so which
                        // setting is chosen depends on the map's iteration order.
                        viewSetting = new ArrayList<>(getValue().values()).get(0);
                    } else {
                        viewSetting = null;
                    }
                }

                @Override
                protected Map<Long, ViewSetting> call() throws Exception {
                    // This runs on a worker thread and reads the attribute field at the time it
                    // runs.
                    return KaisaServer.getViewSettings(attribute.getConnectedObjTypeId(), false);
                }
            };
            Loader.execute(taskLoadSettings);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public Attribute getAttribute() {
        return attribute;
    }

    public void setAttribute(Attribute attribute) {
        this.attribute = attribute;
    }

    public ViewSetting getViewSetting() {
        return viewSetting;
    }

    public void setViewSetting(ViewSetting viewSetting) {
        this.viewSetting = viewSetting;
    }
}
