/*
 * Declares methods only, with no behaviour: an implementer supplies an Obj, a block id, edit and
 * open actions, action buttons, a refresh flag and a change callback.
 */
package com.velmeria.kaisa.desktopClient.ui.docking;

import com.velmeria.kaisa.model.Obj;

import java.util.List;

import javafx.scene.control.Button;

public interface IFileAttributePane {

    public Obj getObj();

    public Long getBlockId();

    public void processEdit(String str);

    public void processOpen();

    public List<Button> createActionButtons();

    public boolean getRefresh();

    public void setRefresh(boolean refresh);

    public void changed();
}
