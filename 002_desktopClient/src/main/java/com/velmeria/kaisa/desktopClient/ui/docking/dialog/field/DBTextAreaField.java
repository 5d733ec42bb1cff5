/*
 * A text area that starts with the FieldMeta value, with its height taken from the "prefRowCount"
 * param (default 5). An area taller than one row also gets a button that writes its text to a file
 * the user picks. getValue returns the text, and clear restores the starting value.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.dialog.field;

import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.component.LocalizationTextArea;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.DBDialog;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.FileChooserUtil;
import com.velmeria.kaisa.model.FieldMeta;
import com.velmeria.kaisa.util.StringUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBTextAreaField extends DBField {

    private static Logger log = LogManager.getLogger(DBTextAreaField.class);

    private TextArea textArea;
    private Button btnSave;
    private EventHandler<ActionEvent> btnSaveHandler;

    public DBTextAreaField(DBDialog dbDialog, FieldMeta fieldMeta, Integer serial) {
        super(dbDialog, fieldMeta, serial);
        textArea = new LocalizationTextArea(fieldMeta.getValue());
        textArea.setWrapText(true);
        // A non-numeric prefRowCount throws NumberFormatException.
        int prefRowCount = fieldMeta.getParams().containsKey("prefRowCount") ? Integer.parseInt(fieldMeta.getParams().get("prefRowCount")) : 5;
        textArea.setPrefRowCount(prefRowCount);
        HBox.setHgrow(textArea, Priority.ALWAYS);
        // disableOther stays true while the text is non-null and non-empty.
        disableOther.bind(textArea.textProperty().isNotNull().and(textArea.textProperty().isNotEmpty()));
        getChildren().add(textArea);

        // A one-row area gets no save button.
        if (prefRowCount != 1) {
            btnSaveHandler = event -> saveFile();
            btnSave = ButtonUtil.buildButton("Files-6.png", btnSaveHandler);
            setAlignment(Pos.CENTER);
            getChildren().add(btnSave);
        }
    }

    private void saveFile() {
        Stage stage = new Stage();
        FileChooserUtil.setTitle("Укажите имя файла");
        String initialFilename = null;
        if (StringUtils.isNotEmpty(getSystemName())) {
            initialFilename = getSystemName().toUpperCase();
        } else {
            log.error("Не задано системное имя");
            // Without a system name the suggested file is "TEXT.txt".
            initialFilename = "TEXT";
        }
        // For example, system name "order_xml_1" suggests "ORDER_XML_1.xml"; a name without "xml"
        // gets ".txt".
        FileChooserUtil.setInitialFileName(initialFilename.concat(initialFilename.toLowerCase().contains("xml") ? ".xml" : ".txt"));
        File file = FileChooserUtil.showSaveDialog(stage);
        // text that declares windows-1251 is saved in that encoding
        Charset desired = StandardCharsets.UTF_8;
        // The check is on lower-cased text, so "Windows-1251" in any case switches the charset;
        // otherwise UTF-8 is used.
        if (textArea.getText() != null && textArea.getText().toLowerCase().contains("windows-1251")) {
            desired = Charset.forName("windows-1251");
        }

        // A cancelled dialog gives null and nothing is written.
        if (file != null) {
            try {
                // Null text writes an empty file. Files.write creates the file or truncates an
                // existing one.
                byte[] data = textArea.getText() != null ? textArea.getText().getBytes(desired) : new byte[]{};
                Files.write(file.toPath(), data);
            } catch (Exception e) {
                // Write failures are logged and shown in an error dialog rather than thrown.
                log.error("Error", e);
                Dialogs.showError(8, e);
            }
        }
    }

    @Override
    public String getValue() {
        return textArea.getText();
    }

    @Override
    public void clear() {
        textArea.setText(fieldMeta.getValue());
    }

    @Override
    public Node getCellNode() {
        return textArea;
    }

    @Override
    public void buildParams() {
        super.buildParams();
    }
}
