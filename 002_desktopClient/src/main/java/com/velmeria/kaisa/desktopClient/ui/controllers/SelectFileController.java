/*
 * Lets the user pick an attached-file object and an optional caption, reading and writing them as
 * a "{file:id;caption}" string held in a JSPositionData. init parses any existing value into the
 * fileId property and the caption field. A listener on fileId fetches the chosen object's name in
 * a Task and shows it. selectFile replaces the id from a dictionary dialog, and doOK writes the
 * string back before closing the window.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.JSPositionData;
import com.velmeria.kaisa.desktopClient.ui.DictionaryDialog;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.WaitBox;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Presenter for select file dialog
 *
 */
public class SelectFileController {

    public static Logger log = LogManager.getLogger(SelectFileController.class);
    // info
    @FXML
    public WaitBox vbWait;

    // file
    @FXML
    public Label lblFile;

    @FXML
    public Label lblFileName;

    @FXML
    public Button btnFile;

    // link
    @FXML
    public Label lblFileText;

    @FXML
    public TextField tfFileText;

    @FXML
    Button btnSelect;

    @FXML
    Button btnClose;

    private JSPositionData data;
    /**
     * Holds the selected object id, where 0 means nothing is selected; every change is routed
     * through changeListener to setFile.
     */
    private LongProperty fileId;

    private ObjType objType;

    /**
     * Kept in a field because fileId only holds it through a WeakChangeListener; without this
     * strong reference the listener could be garbage collected and name lookups would stop.
     */
    private ChangeListener<Number> changeListener;

    public void init(JSPositionData jsPositionData) {
        this.data = jsPositionData;
        fileId = new SimpleLongProperty();

        objType = getFileObjType();

        setText();
        changeListener = (observable, oldValue, newValue) -> setFile(newValue != null ? newValue.longValue() : 0);

        fileId.addListener(new WeakChangeListener<>(changeListener));
        // Runs after the listener is attached, so a parsed id at once triggers the name lookup for
        // the initial value.
        setDefaultData();
    }

    /**
     * An id of 0 clears the name label. Otherwise call() fetches the object from the server, and
     * succeeded(), which JavaFX runs on the application thread, shows its name cut to 20
     * characters, so a 25-character name shows only its first 20. A missing object shows an empty
     * name.
     */
    private void setFile(long id) {
        if (id == 0) {
            lblFileName.setText("");
        } else {
            Task<String> task = new Task<String>() {
                @Override
                protected void succeeded() {
                    super.succeeded();
                    if (getValue().length() > 20) {
                        lblFileName.setText(getValue().substring(0, 20));
                    } else {
                        lblFileName.setText(getValue());
                    }
                }

                @Override
                protected String call() throws Exception {
                    Obj obj = KaisaServer.getObject(id, null);
                    return obj != null ? obj.getName() : "";
                }
            };
            Loader.execute(task);
        }
    }

    /**
     * Scans every object type in the server metadata and returns the first whose system name is
     * ATTACHEDFILES, ignoring case, or null when none matches; selectFile offers this type in its
     * dialog.
     */
    private ObjType getFileObjType() {
        for (ArrayList<ObjType> objTypes : KaisaServer.getAllMetaData().getObjTypes().values()) {
            for (ObjType ot : objTypes) {
                if (ot.getSystemName().equalsIgnoreCase("ATTACHEDFILES")) {
                    return ot;
                }
            }
        }
        return null;
    }

    /**
     * Parses a value such as "{file:42;Annual#space#report}": the prefix and braces are stripped
     * and the rest is split on ";", so fileId becomes 42 and the caption "Annual report". With no
     * second part the caption is empty.
     */
    private void setDefaultData() {
        if (StringUtils.isNotEmpty(data.getValue())) {
            String[] params = data.getValue().replace("{file:", "").replace("}", "").split(";");
            fileId.setValue(Long.parseLong(params[0]));
            tfFileText.setText(params.length > 1 ? params[1].replaceAll("#space#", " ") : "");
        }
    }

    public void setText() {
        ResourceBundle rb = MessageUtil.getResourceBundle("editableWebViewMessages");
        lblFile.setText(rb.getString("lblFile"));
        btnFile.setText(rb.getString("btnImage"));
        lblFileText.setText(rb.getString("lblFileText"));

        btnSelect.setText(rb.getString("btnSelect"));
        btnClose.setText(rb.getString("btnClose"));
    }

    /**
     * An id of 0 stores an empty string, removing the file; otherwise the value becomes
     * "{file:id;caption}", with a null caption written as empty.
     */
    public void doOK(ActionEvent actionEvent) {
        if (fileId.getValue() == 0 || fileId.getValue() == null) {
            data.setNewValue("");
        } else {
            data.setNewValue("{file:" + fileId.getValue() + ";" + ((tfFileText.getText() != null) ? tfFileText.getText() : "") + "}");
        }
        close(actionEvent);
    }

    /**
     * Finds the dialog's Stage through the window of the node that fired the event.
     */
    public void close(ActionEvent actionEvent) {
        Node source = (Node) actionEvent.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    /**
     * @return the data
     */
    public JSPositionData getData() {
        return data;
    }


    /**
     * Only the first key of the dialog's result map is used, and HashMap order is unspecified, so
     * which id wins when several come back is not defined. A null or empty result leaves the
     * selection unchanged.
     */
    public void selectFile() {
        DictionaryDialog dlg = new DictionaryDialog(objType).build();
        HashMap<Long, Object> res = dlg.getResult();
        if (res != null && !res.isEmpty()) {
            fileId.setValue(res.keySet().iterator().next());
        }
    }
}
