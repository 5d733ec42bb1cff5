/*
 * Keeps a list of AF5NewPassport entries that starts empty; the getter returns the list itself, so
 * callers change it directly.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5;

import java.util.ArrayList;
import java.util.List;

public class AF5ObjectPaneInfo {

    private List<AF5NewPassport> thisPaneAF5NewPassportParts = new ArrayList<>();

    public List<AF5NewPassport> getThisPaneAF5NewPassportParts() {
        return thisPaneAF5NewPassportParts;
    }
}
