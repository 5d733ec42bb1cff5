/*
 * Representation setting for one block: system name, visibility (shown by default), page size and
 * its pane settings, with Lombok accessors.
 */
package com.velmeria.kaisa.desktopClient.model.setting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Настройка отображения блока в представлении
 */
@Data
public class SettingBlockData implements Serializable {

    private String systemName;
    private boolean show = true;
    private int pageSize;
    /**
     * Starts as an empty list, so panes can be added without a null check unless a setter replaces
     * it with null.
     */
    private List<SettingPaneData> settingPaneDataList = new ArrayList<>();
}
