/*
 * Edits an image placeholder in a JSPositionData. The placeholder is either an inline
 * "{image:...}" with page size, open size, container, width, height, margins and position, or a
 * "{imagelink:...}" with open size and link text. init binds control visibility to cbLink, finds
 * the IMAGES object type and its NAME attribute, fills labels and combo lists, then parses the
 * existing value. Changing imageId loads a preview into imageView through a Task. doOK turns the
 * control state back into one of the two strings before closing the window.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.ComboItem;
import com.velmeria.kaisa.desktopClient.model.JSPositionData;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.ui.DictionaryDialog;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.NumberTextField;
import com.velmeria.kaisa.desktopClient.ui.component.WaitBox;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Presenter for select image dialog
 */
public class SelectImageController {

    public static Logger log = LogManager.getLogger(SelectImageController.class);
    // info
    @FXML
    public WaitBox vbWait;

    // {image}
    @FXML
    public Label lblPageSize;
    @FXML
    public ComboBox<ComboItem> cbPageSize;

    @FXML
    public Label lblOpenSize;
    @FXML
    public ComboBox<ComboItem> cbOpenSize;

    @FXML
    public Label lblMarginLeft;
    @FXML
    public NumberTextField ntfMarginLeft;

    @FXML
    public Label lblMarginRight;
    @FXML
    public NumberTextField ntfMarginRight;

    @FXML
    public Label lblContainer;
    @FXML
    public NumberTextField ntfContainer;

    @FXML
    public Label lblPosition;
    @FXML
    public ComboBox<ComboItem> cbPosition;


    // image
    @FXML
    public Label lblImage;

    @FXML
    public ImageView imageView;

    @FXML
    public Button btnImage;

    // size
    @FXML
    public Label lblWidth;
    @FXML
    public TextField tfWidth;

    @FXML
    public Label lblHeight;
    @FXML
    public TextField tfHeight;

    // link
    @FXML
    public Label lblImageText;
    @FXML
    public TextField tfImageText;

    @FXML
    public CheckBox cbLink;

    @FXML
    public Button btnSelect;
    @FXML
    public Button btnClose;

    private JSPositionData data;
    /**
     * Filled in setText with values "1" to "4"; both size combos share it, and getSize searches
     * it.
     */
    private List<ComboItem> sizes = new ArrayList<>();
    private List<ComboItem> positions = new ArrayList<>();
    /**
     * Index order matters: index 0, "none", is the position selected by default.
     */
    private String[] positionKeys = {"none", "left", "middle", "right"};
    /**
     * Selected image object id, where 0 means none; changes go through changeListener to setImage.
     */
    private LongProperty imageId;
    private ObjType objType;
    /**
     * Id of the NAME attribute of the IMAGES type. It stays null when the type or attribute is
     * missing, and then setImage loads no preview for a nonzero id.
     */
    private Long attributeId;
    /**
     * Kept as a field so the WeakChangeListener on imageId does not let it be garbage collected.
     */
    private ChangeListener<Number> changeListener;

    public void init(JSPositionData jsPositionData) {
        this.data = jsPositionData;
        bind();
        imageId = new SimpleLongProperty();

        objType = getImageObjType();

        if (objType != null) {
            Attribute attribute = objType.getAttributeBySystemName("NAME");
            if (attribute != null) {
                attributeId = attribute.getId();
            }
        }

        // Must run before setDefaultData, because it fills sizes, positions and the combo items
        // that setDefaultData selects by value and by index.
        setText();
        changeListener = (observable, oldValue, newValue) -> setImage(newValue != null ? newValue.longValue() : 0);
        imageId.addListener(new WeakChangeListener<>(changeListener));

        // Runs after the listener is attached, so a parsed id loads its preview at once.
        setDefaultData();

    }

    /**
     * Each control is bound on both visible and managed, so a hidden control also gives up its
     * layout space. With cbLink checked only the link text shows; unchecked, page size, width,
     * height, margins, container and position show instead. The open size combo and the image are
     * not bound and show in both modes.
     */
    private void bind() {
        lblPageSize.visibleProperty().bind(cbLink.selectedProperty().not());
        lblPageSize.managedProperty().bind(cbLink.selectedProperty().not());
        cbPageSize.visibleProperty().bind(cbLink.selectedProperty().not());
        cbPageSize.managedProperty().bind(cbLink.selectedProperty().not());
        lblWidth.visibleProperty().bind(cbLink.selectedProperty().not());
        lblWidth.managedProperty().bind(cbLink.selectedProperty().not());
        tfWidth.visibleProperty().bind(cbLink.selectedProperty().not());
        tfWidth.managedProperty().bind(cbLink.selectedProperty().not());
        lblHeight.visibleProperty().bind(cbLink.selectedProperty().not());
        lblHeight.managedProperty().bind(cbLink.selectedProperty().not());
        tfHeight.visibleProperty().bind(cbLink.selectedProperty().not());
        tfHeight.managedProperty().bind(cbLink.selectedProperty().not());

        lblMarginLeft.visibleProperty().bind(cbLink.selectedProperty().not());
        lblMarginLeft.managedProperty().bind(cbLink.selectedProperty().not());
        ntfMarginLeft.visibleProperty().bind(cbLink.selectedProperty().not());
        ntfMarginLeft.managedProperty().bind(cbLink.selectedProperty().not());
        lblMarginRight.visibleProperty().bind(cbLink.selectedProperty().not());
        lblMarginRight.managedProperty().bind(cbLink.selectedProperty().not());
        ntfMarginRight.visibleProperty().bind(cbLink.selectedProperty().not());
        ntfMarginRight.managedProperty().bind(cbLink.selectedProperty().not());

        lblContainer.visibleProperty().bind(cbLink.selectedProperty().not());
        lblContainer.managedProperty().bind(cbLink.selectedProperty().not());
        ntfContainer.visibleProperty().bind(cbLink.selectedProperty().not());
        ntfContainer.managedProperty().bind(cbLink.selectedProperty().not());

        lblPosition.visibleProperty().bind(cbLink.selectedProperty().not());
        lblPosition.managedProperty().bind(cbLink.selectedProperty().not());
        cbPosition.visibleProperty().bind(cbLink.selectedProperty().not());
        cbPosition.managedProperty().bind(cbLink.selectedProperty().not());

        lblImageText.visibleProperty().bind(cbLink.selectedProperty());
        lblImageText.managedProperty().bind(cbLink.selectedProperty());
        tfImageText.visibleProperty().bind(cbLink.selectedProperty());
        tfImageText.managedProperty().bind(cbLink.selectedProperty());
    }

    private void setImage(long id) {
        if (id == 0) {
            imageView.setImage(null);
        } else if (attributeId != null) {
            // call() does the server work, and succeeded(), which JavaFX runs on the application
            // thread, puts the loaded image into the view.
            Task<Image> task = new Task<Image>() {
                @Override
                protected void succeeded() {
                    super.succeeded();
                    imageView.setImage(getValue());
                }

                @Override
                protected Image call() throws Exception {
                    Obj obj = KaisaServer.getObject(id, null);
                    // The extension comes from the NAME value after its last dot, prefixed with
                    // "s": "photo.png" gives "s.png", "a.b.gif" gives "s.gif", and a value without
                    // a dot keeps "s.jpg".
                    String value = obj.getStringValue(attributeId);
                    String ext = "s.jpg";

                    if (StringUtils.isNotEmpty(value) && value.contains(".")) {
                        ext = "s" + value.substring(value.lastIndexOf("."));
                    }
                    return FileService.getImage(null, id, attributeId, 1L, ext);
                }
            };

            Loader.execute(task);
        }
    }

    /**
     * Returns the first object type whose system name is IMAGES, ignoring case, or null; it feeds
     * both attributeId and the selection dialog.
     */
    private ObjType getImageObjType() {
        for (ArrayList<ObjType> objTypes : KaisaServer.getAllMetaData().getObjTypes().values()) {
            for (ObjType ot : objTypes) {
                if (ot.getSystemName().equalsIgnoreCase("IMAGES")) {
                    return ot;
                }
            }
        }
        return null;
    }

    private void setDefaultData() {
        if (StringUtils.isNotEmpty(data.getValue())) {
            // A link value has three parts: "{imagelink:7;3;Click#space#here}" gives id 7, open
            // size "3" and text "Click here". The inline controls get the same defaults as an
            // empty value, open size aside, and cbLink is checked last so the bindings switch to
            // link mode.
            if (data.getValue().contains("{imagelink:")) {
                String[] params = data.getValue().replace("{imagelink:", "").replace("}", "").split(";");
                imageId.setValue(Long.parseLong(params[0]));
                cbOpenSize.getSelectionModel().select(getSize(params[1]));
                tfImageText.setText(params.length > 2 ? params[2].replaceAll("#space#", " ") : "");

                cbPageSize.getSelectionModel().select(1);
                tfWidth.setText("none");
                tfHeight.setText("none");
                ntfMarginLeft.setText("5");
                ntfMarginRight.setText("5");

                cbPosition.getSelectionModel().select(0);
                ntfContainer.setText("0");

                cbLink.setSelected(true);
            } else {
                // Any other value is read as an inline image needing all nine parts in the order
                // doOK writes them: id, page size, open size, container, width, height, left
                // margin, right margin, position. Fewer parts make the indexing throw.
                String[] params = data.getValue().replace("{image:", "").replace("}", "").split(";");
                imageId.setValue(Long.parseLong(params[0]));
                cbPageSize.getSelectionModel().select(getSize(params[1]));
                cbOpenSize.getSelectionModel().select(getSize(params[2]));

                ntfContainer.setText(params[3]);
                tfWidth.setText(params[4]);
                tfHeight.setText(params[5]);

                ntfMarginLeft.setText(params[6]);
                ntfMarginRight.setText(params[7]);

                cbPosition.getSelectionModel().select(getPosition(params[8]));
            }
        } else {
            // Defaults with no stored value: the second size item (value "2") for the page, the
            // third (value "3") for opening, width and height "none", margins 5, container 0 and
            // position "none".
            cbPageSize.getSelectionModel().select(1);
            cbOpenSize.getSelectionModel().select(2);
            tfWidth.setText("none");
            tfHeight.setText("none");
            ntfMarginLeft.setText("5");
            ntfMarginRight.setText("5");

            cbPosition.getSelectionModel().select(0);
            ntfContainer.setText("0");
        }
    }

    public void setText() {
        ResourceBundle rb = MessageUtil.getResourceBundle("editableWebViewMessages");
        lblImage.setText(rb.getString("lblImage"));
        btnImage.setText(rb.getString("btnImage"));

        lblPageSize.setText(rb.getString("lblPageSize"));
        lblOpenSize.setText(rb.getString("lblOpenSize"));
        lblWidth.setText(rb.getString("lblWidth"));
        lblHeight.setText(rb.getString("lblHeight"));
        lblMarginLeft.setText(rb.getString("lblMarginLeft"));
        lblMarginRight.setText(rb.getString("lblMarginRight"));
        lblContainer.setText(rb.getString("lblContainer"));
        lblPosition.setText(rb.getString("lblPosition"));

        lblImageText.setText(rb.getString("lblImageText"));

        btnSelect.setText(rb.getString("btnSelect"));
        btnClose.setText(rb.getString("btnClose"));

        cbLink.setText(rb.getString("cbLink"));

        // Each size item shows the localized text image.size.N and carries N as its value, which
        // is what goes into the stored string.
        for (int i = 1; i <= 4; i++) {
            sizes.add(new ComboItem(rb.getString("image.size." + i), String.valueOf(i)));
        }

        cbPageSize.setItems(FXCollections.observableArrayList(sizes));
        cbOpenSize.setItems(FXCollections.observableArrayList(sizes));

        for (String key : positionKeys) {
            positions.add(new ComboItem(rb.getString("position." + key), key));
        }
        cbPosition.setItems(FXCollections.observableArrayList(positions));
    }

    /**
     * Matches a stored value against item values, ignoring case, and returns null when none
     * matches.
     */
    private ComboItem getSize(String type) {
        for (ComboItem comboItem : sizes) {
            if (comboItem.getValue().equalsIgnoreCase(type))
                return comboItem;
        }
        return null;
    }

    /**
     * Same lookup as getSize, but over the position items keyed by positionKeys.
     */
    private ComboItem getPosition(String type) {
        for (ComboItem comboItem : positions) {
            if (comboItem.getValue().equalsIgnoreCase(type))
                return comboItem;
        }
        return null;
    }

    public void doOK(ActionEvent actionEvent) {
        // An id of 0 stores an empty string. Otherwise link mode writes
        // "{imagelink:id;openSize;text}", and inline mode writes nine parts in which blank fields
        // fall back to "0" for container and margins and to "none" for width and height. For
        // example, width 300 with the other fields blank gives
        // "{image:12;2;3;0;300;none;0;0;left}".
        if (imageId.getValue() == 0 || imageId.getValue() == null) {
            data.setNewValue("");
        } else {
            if (cbLink.isSelected()) {
                data.setNewValue("{imagelink:" + imageId.getValue() + ";"
                        + ((ComboItem) (cbOpenSize.getSelectionModel().getSelectedItem())).getValue() + ";"
                        + ((tfImageText.getText() != null) ? tfImageText.getText() : "") + "}");
            } else {
                data.setNewValue("{image:" + imageId.getValue() + ";"
                        + ((ComboItem) (cbPageSize.getSelectionModel().getSelectedItem())).getValue() + ";"
                        + ((ComboItem) (cbOpenSize.getSelectionModel().getSelectedItem())).getValue() + ";"
                        + ((StringUtils.isNotEmpty(ntfContainer.getText())) ? ntfContainer.getText() : "0") + ";"
                        + ((StringUtils.isNotEmpty(tfWidth.getText())) ? tfWidth.getText() : "none") + ";"
                        + ((StringUtils.isNotEmpty(tfHeight.getText())) ? tfHeight.getText() : "none") + ";"
                        + ((StringUtils.isNotEmpty(ntfMarginLeft.getText())) ? ntfMarginLeft.getText() : "0") + ";"
                        + ((StringUtils.isNotEmpty(ntfMarginRight.getText())) ? ntfMarginRight.getText() : "0") + ";"
                        + ((ComboItem) (cbPosition.getSelectionModel().getSelectedItem())).getValue() + "}");
            }
        }
        close(actionEvent);
    }

    /**
     * Closes the Stage that owns the node which fired the event.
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
     * Takes only the first key of the dialog's result, so with several keys the HashMap order
     * decides which one. A null or empty result keeps the current image.
     */
    public void selectImage() {
        DictionaryDialog dlg = new DictionaryDialog(objType).build();
        HashMap<Long, Object> res = dlg.getResult();
        if (res != null && !res.isEmpty()) {
            imageId.setValue(res.keySet().iterator().next());
        }
    }
}
