/*
 * Shows a wait box whose label displays the text passed to init.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.WaitBox;

import javafx.concurrent.Task;
import javafx.fxml.FXML;

public class WaitController {

  @FXML
  WaitBox vbWait;
  
  private Loader application;
  private String resourceBundleName;
  
  private Task task;
  
  public void init(String text) {
    vbWait.setShowLabel(true);
    vbWait.setLabelText(text);
    
    vbWait.setVisible(true);
  }
}
