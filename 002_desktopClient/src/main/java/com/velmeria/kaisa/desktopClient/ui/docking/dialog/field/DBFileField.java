/*
 * Lets the user pick a file through an open dialog and keeps its path in a disabled text box whose
 * text is the field's value; clear empties it.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.dialog.field;

import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.LocalizationTextField;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.DBDialog;
import com.velmeria.kaisa.desktopClient.util.FileChooserUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.FieldMeta;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class DBFileField extends DBField {
    /**
     * Disabled so the path can only come from the file chooser.
     */
    TextField tfFileName = new LocalizationTextField();
    Button btnOpenFile;
    /**
     * Kept as a strong reference because the button holds it only through a WeakEventHandler.
     */
    EventHandler<ActionEvent> actionEventEventHandler;

    public DBFileField(DBDialog dbDialog, FieldMeta fieldMeta, Integer serial) {
        super(dbDialog, fieldMeta, serial);
        tfFileName.setDisable(true);
        this.btnOpenFile = new Button();
        btnOpenFile.setText(MessageUtil.getMessage("dialogStageMessages", "btnOpen"));
        actionEventEventHandler = event -> {
            // Cancelling the chooser returns null and leaves the previous path in place.
            File file = FileChooserUtil.showOpenDialog(Loader.getMainStage());
            if (file != null) {
                tfFileName.setText(file.getPath());
            }
        };
        btnOpenFile.setOnAction(new WeakEventHandler<ActionEvent>(actionEventEventHandler));
        HBox.setHgrow(tfFileName, Priority.ALWAYS);
        getChildren().addAll(tfFileName, btnOpenFile);
    }

    @Override
    public String getValue() {
        // The full path as the chooser gave it, or an empty string after clear; nothing else
        // checks it.
        return tfFileName.getText();
    }

    @Override
    public void clear() {
        tfFileName.setText("");
    }

    @Override
    public Node getCellNode() {
        // Returns the whole field, label and button included, rather than a single control.
        return this;
    }

    @Override
    public void buildParams() {
        super.buildParams();
    }
}
