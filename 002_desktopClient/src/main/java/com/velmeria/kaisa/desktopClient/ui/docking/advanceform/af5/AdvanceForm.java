/*
 * Declares the three hooks, preSave, refresh and cancelEdit, that every advanced form implements.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5;

public interface AdvanceForm {

    public void preSave();

    public void refresh();

    public void cancelEdit();

}
