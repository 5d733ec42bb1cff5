/*
 * Backs an FXML log window: init fills the text area with the given log text, and closeLogs closes
 * the window holding the close button.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

public class LogController {

	@FXML
	private TextArea logsArea;

	@FXML
	private Button btnClose;

	public void init(final String logs) {

		logsArea.setText(logs);

	}

	public void closeLogs() {
		Stage stage = (Stage) btnClose.getScene().getWindow();
		stage.close();
	}

}
