package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.docking.Waitable;
import com.velmeria.kaisa.model.Command;

import javafx.event.ActionEvent;

/**
 * Interface for controller of Pane which will be loaded by "Advance" button
 */
public interface AdvancePaneController extends Waitable {
    /**
     * Initialize controller method
     * @param windowData page
     * @param command command settings
     * @param divX fraction of the screen width used for this control
     * @param divY fraction of the screen height used for this control
     * @param objects optional objects to pass to the controller
     */
    public void init(WindowData windowData, Command command, double divX, double divY, Object... objects);

    /**
     * Method to close stage
     * @param actionEvent action event
     */
	public void close(ActionEvent actionEvent);

}
