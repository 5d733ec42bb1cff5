/*
 * Backs a small dialog that either edits an existing anchor in a WebKit DOM or inserts new anchor
 * markup into a text node. init stores the caret position and the JavaScript node, fills labels
 * and the target list from the "editableWebViewMessages" bundle, and, if the node's parent is an
 * anchor, pre-fills the fields from it. doOK writes the anchor's attributes directly when one was
 * found; otherwise it splices generated markup into the node's text and hands the result to
 * JSPositionUtil.updateNode. isResult tells the caller whether OK was pressed rather than the
 * dialog being dismissed.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.model.ComboItem;
import com.velmeria.kaisa.desktopClient.ui.component.WaitBox;
import com.velmeria.kaisa.desktopClient.util.JSPositionUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.sun.webkit.dom.HTMLAnchorElementImpl;
import com.sun.webkit.dom.TextImpl;

import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import netscape.javascript.JSObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

public class EditLinkController {

    public static Logger log = LogManager.getLogger(EditLinkController.class);
    @FXML
    public WaitBox vbWait;
    @FXML
    public Label lblLink;
    @FXML
    public TextField tfLink;
    @FXML
    public Label lblLinkText;
    @FXML
    public TextField tfLinkText;
    @FXML
    public Label lblTarget;
    @FXML
    public ComboBox<ComboItem> cbTarget;
    @FXML
    Button btnSelect;
    @FXML
    Button btnClose;

    private int position;
    private JSObject object;
    private boolean result;
    /**
     * Order matters: setDefaultData selects index 1 for targets containing "blank" and the first
     * entry otherwise.
     */
    private String[] targetKey = {"self","blank"};
    private HTMLAnchorElementImpl linkNode;

    /**
     * position is the caret offset inside the node's text; object is expected to be the text node
     * under the caret.
     */
    public void init(final int position, final JSObject object)
    {
        this.position = position;
        this.object = object;
        setText();
        setDefaultData();
    }

    /**
     * Only a text node whose direct parent is an anchor counts as an existing link; in every other
     * case linkNode stays null and doOK inserts new markup.
     */
    private void setDefaultData() {
        Element parent = null;
        if(object instanceof TextImpl) {
            parent = ((TextImpl) object).getParentElement();
        }
        if(parent!=null && parent instanceof HTMLAnchorElementImpl)
        {
            linkNode = (HTMLAnchorElementImpl)parent;
            tfLink.setText(linkNode.getHref());
            tfLinkText.setText(parent.getTextContent());
            String target = linkNode.getTarget();
            if(target!=null && target.contains("blank")) {
                cbTarget.getSelectionModel().select(1);
            }
            else
            {
                cbTarget.getSelectionModel().selectFirst();
            }
        }
        else
        {
            cbTarget.getSelectionModel().selectFirst();
        }
    }

    public void setText() {
        ResourceBundle rb = MessageUtil.getResourceBundle("editableWebViewMessages");
        lblLink.setText(rb.getString("lblLink"));
        lblLinkText.setText(rb.getString("lblLinkText"));
        lblTarget.setText(rb.getString("lblTarget"));
        btnSelect.setText(rb.getString("btnSelect"));
        btnClose.setText(rb.getString("btnClose"));

        ObservableList<ComboItem> list = FXCollections.observableArrayList();
        for (String target : targetKey) {
            // Each combo item shows the localized label for key "target." plus the key, and keeps
            // the bare key as its value.
            list.add(new ComboItem(rb.getString("target." + target), target));
        }
        cbTarget.setItems(list);
    }

    /**
     * The anchor branch writes a target such as "_blank" by prefixing the stored value with an
     * underscore. The insert branch treats a null node value as empty. Example: value "abcdef"
     * with position 2 becomes "ab" + link + "cdef"; position 0 puts the link first, and a position
     * at or past the length appends it.
     */
    public void doOK(ActionEvent actionEvent) {
        if(linkNode!=null)
        {
            linkNode.setHref(tfLink.getText());
            linkNode.setTextContent(tfLinkText.getText());
            linkNode.setTarget("_"+cbTarget.getSelectionModel().getSelectedItem().getValue());
        }
        else {
            String value = (String) object.getMember("nodeValue");
            if (value == null) {
                value = "";
            }
            if (value.isEmpty()) {
                value = getLink();
            } else {
                if (position < 1) {
                    value = getLink() + value.substring(position);
                } else if (position >= value.length()) {
                    value = value + getLink();
                }else {
                    value = value.substring(0, position) + getLink() + value.substring(position);
                }
            }
            JSPositionUtil.updateNode(value, object);
        }
        // Set before closing so the caller, reading isResult after the window closes, sees true
        // only for OK.
        result = true;
        close(actionEvent);
    }

    /**
     * Builds markup such as <a href="url" target="_self">text</a> from the field values without
     * escaping them.
     */
    private String getLink() {
        StringBuilder sb = new StringBuilder();
        sb.append("<a href=\"")
                .append(tfLink.getText())
                .append("\" target=\"_")
                .append(cbTarget.getSelectionModel().getSelectedItem().getValue())
                .append("\">")
                .append(tfLinkText.getText())
                .append("</a>");
        return sb.toString();
    }


    /**
     * Finds the window through the event source, so it works for both the OK path and the close
     * button.
     */
    public void close(ActionEvent actionEvent) {
        Node source = (Node) actionEvent.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    public boolean isResult() {
        return result;
    }
}
