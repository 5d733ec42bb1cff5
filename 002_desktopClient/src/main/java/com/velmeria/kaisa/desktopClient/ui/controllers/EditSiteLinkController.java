/*
 * Edits a site-link placeholder of the form {link:...} held in a JSPositionData, through a JavaFX
 * dialog. init fills the object-type combo from the "site.link.template" application property and
 * puts a dictionary picker with pick and clear buttons into hbObject. It then sets the localized
 * labels and target choices, and parses any existing value to preselect type, object, target and
 * link text. doOK builds the link, writes the placeholder back with setNewValue, sets result and
 * closes the window. Callers call init before showing the dialog, then read isResult and getData
 * once it closes.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.ComboItem;
import com.velmeria.kaisa.desktopClient.model.JSPositionData;
import com.velmeria.kaisa.desktopClient.model.SiteLinkData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.DictionaryDialog;
import com.velmeria.kaisa.desktopClient.ui.component.WaitBox;
import com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox.DictionaryCombobox;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.util.StringUtils;
import com.velmeria.kaisa.util.TranslitUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EditSiteLinkController {
    public static Logger log = LogManager.getLogger(EditSiteLinkController.class);

    @FXML
    public WaitBox vbWait;

    @FXML
    public Label lblTarget;
    @FXML
    public ComboBox<ComboItem> cbTarget;
    @FXML
    public Label lblObjectType;
    @FXML
    public ComboBox<SiteLinkData> cbObjectType;
    @FXML
    public Label lblObject;
    @FXML
    public HBox hbObject;
    @FXML
    public Label lblLinkText;
    @FXML
    public TextField tfLinkText;
    @FXML
    Button btnSelect;
    @FXML
    Button btnClose;

    private DictionaryCombobox dcObject;
    private Button btnDelete;
    private Button btnAdd;
    /**
     * The handlers and the listener are kept in fields because the Weak* wrappers hold them only
     * weakly; without these strong references they could be garbage collected and the buttons or
     * the type change would silently stop working.
     */
    private EventHandler<ActionEvent> btnAddHandler;
    private EventHandler<ActionEvent> btnDeleteHandler;
    private ChangeListener<SiteLinkData> changeListener;
    /**
     * Stays false unless doOK ran, so closing through close alone reports no confirmation.
     */
    private boolean result;
    /**
     * Each key is both the stored target value and the suffix of its "target." bundle key; the
     * first entry, "self", is the default for a new link.
     */
    private String[] targetKey = {"self", "blank"};
    //Устанавливаемые данные
    private JSPositionData data;

    /**
     * Order matters: setSiteLinkDatas must run first because the picker is built from its selected
     * type, and setText must run before setDefaultData because it creates the target items that
     * setDefaultData selects.
     */
    public void init(JSPositionData positionData) {
        data = positionData;
        setSiteLinkDatas();
        dcObject = new DictionaryCombobox(cbObjectType.getSelectionModel().getSelectedItem().getObjType());
        btnAdd = new Button();
        btnAdd.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-99.png"));
        btnAddHandler = event -> {
            DictionaryDialog dlg = new DictionaryDialog(cbObjectType.getSelectionModel().getSelectedItem().getObjType());
            dlg.build();
            HashMap<Long, Object> res = dlg.getResult();
            // Only the first entry of the dialog result is used; a null or empty result leaves the
            // current object unchanged.
            if (res != null && res.entrySet().iterator().hasNext()) {
                Map.Entry<Long, Object> entry = res.entrySet().iterator().next();
                dcObject.setText((String) entry.getValue());
                dcObject.setDictionaryID(entry.getKey());
            }
        };
        btnAdd.setOnAction(new WeakEventHandler<>(btnAddHandler));
        btnDelete = new Button();
        btnDelete.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Text-11.png"));
        btnDeleteHandler = event -> {
            dcObject.setDictionaryID(null);
            dcObject.setText("");
        };
        btnDelete.setOnAction(new WeakEventHandler<>(btnDeleteHandler));
        hbObject.getChildren().addAll(dcObject, btnAdd, btnDelete);
        // A new type clears the chosen object, since its id belongs to the old type. This also
        // fires when setDefaultData selects a saved type, which is why that method sets the object
        // only afterwards.
        changeListener = (observable, oldValue, newValue) -> {
            dcObject.setDictionaryID(null);
            dcObject.setText("");
            dcObject.setConnectedObjType(newValue.getObjType());
        };
        cbObjectType.getSelectionModel().selectedItemProperty().addListener(new WeakChangeListener<>(changeListener));

        setText();
        setDefaultData();
    }

    /**
     * Template entries are separated by ";" and each is "type:link[:attribute[:suffix]]", with at
     * least type and link present. The attribute defaults to "id", and the type is looked up on
     * the server only when its name is non-empty.
     */
    private void setSiteLinkDatas() {
        List<SiteLinkData> siteLinkDatas = new ArrayList<>();
        String template = SettingsUtil.getApplicationProperty("site.link.template");
        String[] templates = template.split(";");
        for (String temp : templates) {
            String[] vars = temp.split(":(?!//)");
            SiteLinkData siteLinkData = new SiteLinkData();
            siteLinkData.setObjectTypeSystemName(vars[0]);
            siteLinkData.setLink(vars[1]);
            if (vars.length > 2) {
                siteLinkData.setAttributeSystemName(vars[2]);
            } else {
                siteLinkData.setAttributeSystemName("id");
            }
            if (vars.length > 3) {
                siteLinkData.setSuffix(vars[3]);
            }
            if (StringUtils.isNotEmpty(siteLinkData.getObjectTypeSystemName())) {
                siteLinkData.setObjType(KaisaServer.getObjectTypeBySystemName(siteLinkData.getObjectTypeSystemName()));
            }
            siteLinkDatas.add(siteLinkData);
        }
        cbObjectType.setItems(FXCollections.observableArrayList(siteLinkDatas));
        // Always selects an entry, because init reads the selected item right after this returns.
        cbObjectType.getSelectionModel().selectFirst();
    }

    private void setDefaultData() {
        if (StringUtils.isNotEmpty(data.getValue())) {
            //{link:objectTypeSystemName;objId;link;target;linkValue}
            //{link:GroupRubricDescription;1;http://site.example/rubrics/1;blank;Блоги и форумы}
            String[] params = data.getValue().replace("{link:", "").replace("}", "").split(";");
            // The type name is matched case-insensitively and the last match wins; with no match
            // the first template stays selected.
            for (SiteLinkData siteLinkData: cbObjectType.getItems()) {
                if (siteLinkData.getObjectTypeSystemName().equalsIgnoreCase(params[0])) {
                    cbObjectType.getSelectionModel().select(siteLinkData);
                }
            }
            // The literal text "null" means no object was chosen; any other text must parse as a
            // long.
            Long objectId = (params[1] != null && !params[1].equalsIgnoreCase("null")) ? Long.parseLong(params[1]) : null;
            if (objectId != null) {
                try {
                    dcObject.setDictionaryID(objectId);
                    // The display name comes from the type's main list attribute. On failure the
                    // id is kept, the text is left as is, and the error is logged and shown.
                    dcObject.setText(KaisaServer.getTextAttributeValue(objectId, cbObjectType.getValue().getObjType().getMainListAttribute().getId(), 1L));
                } catch (Exception e) {
                    log.error("Ошибка получения имени объекта", e);
                    Dialogs.showError(34, e);
                }
            }
            // The target is preselected only when the value has a fourth field; otherwise it keeps
            // whatever selection it already had.
            if (params.length > 3) {
                for (ComboItem comboItem : cbTarget.getItems()) {
                    if (comboItem.getValue().equalsIgnoreCase(params[3])) {
                        cbTarget.getSelectionModel().select(comboItem);
                    }
                }
            }
            // "#space#" in the stored text is turned back into spaces; a value with no fifth field
            // gives empty text.
            tfLinkText.setText(params.length > 4 ? params[4].replaceAll("#space#", " ") : "");
        } else {
            cbTarget.getSelectionModel().selectFirst();
        }
    }

    /**
     * Besides labels, this replaces the target items, so it discards any earlier target selection.
     */
    public void setText() {
        ResourceBundle rb = MessageUtil.getResourceBundle("editableWebViewMessages");
        lblObject.setText(rb.getString("lblObject"));
        lblObjectType.setText(rb.getString("lblObjectType"));
        lblLinkText.setText(rb.getString("lblLinkText"));
        lblTarget.setText(rb.getString("lblTarget"));

        btnSelect.setText(rb.getString("btnSelect"));
        btnClose.setText(rb.getString("btnClose"));


        ObservableList<ComboItem> list = FXCollections.observableArrayList();
        for (String target : targetKey) {
            list.add(new ComboItem(rb.getString("target." + target), target));
        }
        cbTarget.setItems(list);
    }

    public void doOK(ActionEvent actionEvent) {
        SiteLinkData siteLinkData = cbObjectType.getValue();
        // With no object or no type the new value is empty, yet the dialog still counts as
        // confirmed.
        if (dcObject.getDictionaryID() == null || siteLinkData == null) {
            data.setNewValue("");
        } else {
            String link = siteLinkData.getLink() + dcObject.getDictionaryID();
            // For a non-id attribute, that attribute's text value replaces the id; if the
            // attribute is missing, the value is empty or the fetch fails, the id link is kept.
            if (!siteLinkData.getAttributeSystemName().equalsIgnoreCase("id")) {
                Attribute attribute = siteLinkData.getObjType().getAttributeBySystemName(siteLinkData.getAttributeSystemName());
                if (attribute != null) {
                    try {
                        String value = KaisaServer.getTextAttributeValue(dcObject.getDictionaryID(), attribute.getId(), 1L);
                        if (StringUtils.isNotEmpty(value)) {
                            link = siteLinkData.getLink() + value;
                        }
                    } catch (Exception e) {
                        log.error("Ошибка получения названия объекта", e);
                        Dialogs.showError(34, e);
                    }

                }
            }
            if (StringUtils.isNotEmpty(siteLinkData.getSuffix())) {
                // A suffix of "text", in any case, appends a transliterated form of the shown
                // object name; any other suffix is appended literally.
                link += siteLinkData.getSuffix().equalsIgnoreCase("text") ? TranslitUtils.buildSuffix(dcObject.getText()) : siteLinkData.getSuffix();
            }
            // Fields are written in the order setDefaultData parses them, with the target's raw
            // key, not its label.
            data.setNewValue("{link:" +
                    cbObjectType.getValue().getObjType().getSystemName() + ";" +
                    dcObject.getDictionaryID() + ";" +
                    link + ";" +
                    cbTarget.getValue().getValue() + ";" +
                    tfLinkText.getText() + "}");
        }
        // Set only here, after the new value is written, so a true result always has a value to
        // read.
        result = true;
        close(actionEvent);
    }

    public JSPositionData getData() {
        return data;
    }

    /**
     * Closes the window that holds the node which fired the event, so it works for any button in
     * this dialog; it leaves result untouched.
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
