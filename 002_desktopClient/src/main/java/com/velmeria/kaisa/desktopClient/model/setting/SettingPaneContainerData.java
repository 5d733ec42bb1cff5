/*
 * Holds the layout settings that every pane container shares: its owning SettingContainer, the
 * default-height and show-button flags, the title width and the size. Lombok generates the
 * accessors, with no setter for the final settingContainer. It builds equals, hashCode and
 * toString from exactly the fields marked for inclusion, which here is every field.
 */
package com.velmeria.kaisa.desktopClient.model.setting;

import com.velmeria.kaisa.desktopClient.model.SettingContainer;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString(onlyExplicitlyIncluded = true)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class SettingPaneContainerData implements Serializable {

    @EqualsAndHashCode.Include
    @ToString.Include
    private final SettingContainer settingContainer;
    @EqualsAndHashCode.Include
    @ToString.Include
    private boolean useDefaultHeight = true;
    @EqualsAndHashCode.Include
    @ToString.Include
    private boolean showButton = true;
    @EqualsAndHashCode.Include
    @ToString.Include
    private int titleWidth = 150;
    @EqualsAndHashCode.Include
    @ToString.Include
    private double width;
    @EqualsAndHashCode.Include
    @ToString.Include
    private double height;

    public SettingPaneContainerData(SettingContainer settingContainer) {
        this.settingContainer = settingContainer;
    }
}
