/*
 * Shows and edits an attribute whose value is a reference to an entry of another object type (a
 * `Dictionary` with id and name), for the object of the current language taken from `objMap`.
 * `createContent` builds the row: a label, a read-only `DictionaryCombobox`, an open button and a
 * menu of create, open-for-edit, add, delete and optional barcode-print items, plus an optional
 * thumbnail. Every path reads and writes the value through `getEditedValue`/`setEditedValue` of
 * the current language's object. The id listener on the combobox keeps that object, the button
 * states and the thumbnail in step with the chosen entry. `createContent` must run before
 * `refresh`, `setEditable`, `setText`, `update` and `dispose`, because they use the controls it
 * creates.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.object.attribute;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneContainerData;
import com.velmeria.kaisa.desktopClient.service.BarcodeService;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.ui.DictionaryDialog;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.dictionary.IDictionaryPane;
import com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox.DictionaryCombobox;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.block.BlockPane;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.util.FileUtil;
import com.velmeria.kaisa.util.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DictionaryAttributePane extends AttributePane implements IDictionaryPane {

    private static Logger log = LogManager.getLogger(ObjectPane.class);

    private DictionaryCombobox dictionaryCombobox;
    private MenuButton mAdvance;
    private Button btnOpen;
    private MenuItem btnOpenForEdit;
    private MenuItem btnCreate;
    private MenuItem btnAdd;
    private MenuItem btnDelete;
    private MenuItem btnPrintBarcode;
    /**
     * Set in createContent only when the attribute has a connected object type; otherwise stays
     * null.
     */
    private Attribute mainAttribute;
    /**
     * The listener and handler fields below keep strong references, because the controls get only
     * `Weak*` wrappers; without these fields the lambdas could be garbage collected and the
     * controls would stop reacting.
     */
    private ChangeListener<Number> changeListener;
    private EventHandler<MouseEvent> webViewHandler;
    private EventHandler<ActionEvent> btnOpenHandler;
    private EventHandler<ActionEvent> btnCreateHandler;
    private EventHandler<ActionEvent> btnOpenForEditHandler;
    private EventHandler<ActionEvent> btnAddHandler;
    private EventHandler<ActionEvent> btnDeleteHandler;
    private EventHandler<ActionEvent> btnPrintBarcodeHandler;
    /**
     * One barcode service per pane, used only by printBarcode.
     */
    private BarcodeService barcodeService = new BarcodeService();
    private Label lblImage;

    public DictionaryAttributePane() {
    }

    /**
     * The arguments are passed to the superclass constructor in a different order (data,
     * blockPane, objMap).
     */
    public DictionaryAttributePane(SettingPaneContainerData data, HashMap<Long, Obj> objMap, BlockPane blockPane) {
        super(data, blockPane, objMap);
    }

    @Override
    protected void preparePane() {

    }

    @Override
    public void createContent() {
        if (attribute.getConnectedObjType() != null) {
            mainAttribute = attribute.getConnectedObjType().getMainListAttribute();
        }
        final Pane contentHBox = new HBox(3);
        labelVBox = new VBox();
        labelVBox.setAlignment(Pos.CENTER_RIGHT);
        final HBox textFlow = getLabelTextFlow(KaisaData.language.getId());
        labelVBox.getChildren().add(textFlow);
        final VBox valueVBox = new VBox(1);
        HBox.setHgrow(valueVBox, Priority.ALWAYS);
        final HBox valueHBox = new HBox();
        valueHBox.setAlignment(Pos.CENTER);
        valueHBox.setSpacing(1);
        dictionaryCombobox = new DictionaryCombobox(attribute);
        dictionaryCombobox.setAttributeCombobox(true);
        dictionaryCombobox.setAttributePane(this);
        // objMap is keyed by language id, so this is the object being edited in the current
        // language; it may be null, which the later checks allow for.
        Obj obj = objMap.get(KaisaData.language.getId());
        dictionaryCombobox.setObj(obj);
        // Group records carry their own serial number; any other object uses serial 1.
        dictionaryCombobox.setSerial(obj instanceof GroupRecord ? ((GroupRecord) obj).getSerialNum().longValue() : 1L);
        // A double click with the primary button, without Ctrl, opens the referenced entry, but
        // only while the text field is not editable and a value is set.
        webViewHandler = mouseEvent -> {
            if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                if (mouseEvent.getClickCount() == 2) {
                    if (!mouseEvent.isControlDown()) {
                        if (!dictionaryCombobox.getTextField().isEditable()) {
                            Obj langObj = objMap.get(KaisaData.language.getId());
                            Object value = langObj.getEditedValue(attribute.getId());
                            if (value != null) {
                                openDictionary(value);
                            }
                        }
                    }
                }
            }
        };
        dictionaryCombobox.getTextField().setOnMouseClicked(new WeakEventHandler<>(webViewHandler));
        // The focus-lost listener comes from the superclass.
        dictionaryCombobox.focusedProperty().addListener(getFocusLostListener());
        // Seeds the combobox from an already edited value; values that are not a Dictionary are
        // ignored here.
        if (obj != null) {
            Object value = obj.getEditedValue(attribute.getId());
            if (value != null) {
                if (value instanceof Dictionary) {
                    Dictionary dictionary = (Dictionary) value;
                    dictionaryCombobox.setText(dictionary.getName());
                    dictionaryCombobox.setDictionaryID(dictionary.getId());
                }
            }
        }
        // Runs when the combobox's dictionary id changes; an id of 0 is handled exactly like null,
        // meaning no entry selected.
        changeListener = (observable, oldValue, newValue) -> {
            if (newValue != null && newValue.longValue() != 0) {
                Obj langObj = objMap.get(KaisaData.language.getId());
                if (langObj != null) {
                    // The object stores the combobox value, not just the id, so later reads cast
                    // it back to Dictionary.
                    langObj.setEditedValue(attribute.getId(), dictionaryCombobox.getValue());
                    if (lblImage != null) {
                        // The thumbnail is loaded off the UI thread; JavaFX calls `succeeded` on
                        // the application thread, so setting the label graphic there is allowed.
                        Task<Image> task = new Task<Image>() {
                            private void finished(Image image) {
                                if (image != null) {
                                    lblImage.setGraphic(new ImageView(image));
                                }
                            }

                            @Override
                            protected void succeeded() {
                                super.succeeded();

                                finished(getValue());
                            }

                            @Override
                            protected Image call() throws Exception {
                                return getImage();
                            }
                        };
                        Loader.execute(task);
                    }
                }
                // With a selection present, open, open-for-edit and barcode print become
                // available; the else branch disables them and clears the stored value and the
                // thumbnail.
                btnOpen.setDisable(false);
                disableOpenEditButton(false);
                if (btnPrintBarcode != null) {
                    btnPrintBarcode.setDisable(false);
                }
            } else {
                Obj langObj = objMap.get(KaisaData.language.getId());
                if (langObj != null) {
                    langObj.setEditedValue(attribute.getId(), null);
                    if (lblImage != null) {
                        lblImage.setGraphic(null);
                    }
                }
                btnOpen.setDisable(true);
                disableOpenEditButton(true);
                if (btnPrintBarcode != null) {
                    btnPrintBarcode.setDisable(true);
                }
            }
            // Notifies the superclass that the attribute changed, in both branches.
            changed();
        };
        dictionaryCombobox.dictionaryIDProperty().addListener(new WeakChangeListener<>(changeListener));
        HBox.setHgrow(dictionaryCombobox, Priority.ALWAYS);
        // Starts read-only; setEditable later decides the real state from the attribute and the
        // caller.
        dictionaryCombobox.setEditable(false);
        btnOpen = new Button();
        btnOpen.setFocusTraversable(false);
        btnOpen.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-88.png"));
        btnOpenHandler = event -> {
            Obj langObj = objMap.get(KaisaData.language.getId());
            openDictionary(langObj.getEditedValue(attribute.getId()));
        };
        btnOpen.setOnAction(new WeakEventHandler<>(btnOpenHandler));
        initBtnOpenForEdit();
        btnCreate = new MenuItem();
        btnCreate.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-1.png"));
        // Creating a new entry passes the text typed in the combobox as its starting text.
        btnCreateHandler = event -> openDictionary(null, false, dictionaryCombobox.getEnterText());
        btnCreate.setOnAction(new WeakEventHandler<>(btnCreateHandler));
        btnAdd = new MenuItem();
        btnAdd.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-99.png"));
        // The dialog is built with the same object, attribute and serial as the combobox; after
        // `build` only the first entry of the result map is used, its key as dictionary id and its
        // value as display text.
        btnAddHandler = event -> {
            DictionaryDialog dlg = new DictionaryDialog(attribute.getConnectedObjType());
            dlg.setObj(obj);
            dlg.setAttribute(attribute);
            dlg.setSerial(obj instanceof GroupRecord ? ((GroupRecord) obj).getSerialNum().longValue() : 1L);
            dlg.build();
            HashMap<Long, Object> res = dlg.getResult();
            if (res != null && res.entrySet().iterator().hasNext()) {
                Map.Entry<Long, Object> entry = res.entrySet().iterator().next();
                dictionaryCombobox.setText((String) entry.getValue());
                dictionaryCombobox.setDictionaryID(entry.getKey());
                dictionaryCombobox.getTextField().requestFocus();
            }
        };
        btnAdd.setOnAction(new WeakEventHandler<>(btnAddHandler));
        // setEditable repeats this check, so Add stays disabled whenever the dictionary is not
        // available.
        if (!KaisaServer.getAllMetaData().isDictionaryAvailable(attribute)) {
            btnAdd.setDisable(true);
        }
        btnDelete = new MenuItem();
        btnDelete.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Text-11.png"));
        // Clears the reference both as edited value and as stored value, then resets the combobox
        // and disables the buttons that need a selection.
        btnDeleteHandler = event -> {
            Obj langObj = objMap.get(KaisaData.language.getId());
            if (langObj != null) {
                langObj.setEditedValue(attribute.getId(), null);
                langObj.setValue(attribute.getId(), null);
            }
            dictionaryCombobox.setText("");
            dictionaryCombobox.setDictionaryID(null);
            if (langObj != null) {
                langObj.setEditedValue(attribute.getId(), null);
            }
            if (lblImage != null) {
                lblImage.setGraphic(null);
            }
            btnOpen.setDisable(true);
            disableOpenEditButton(true);
            if (btnPrintBarcode != null) {
                btnPrintBarcode.setDisable(true);
            }
            dictionaryCombobox.getTextField().requestFocus();
            changed();
        };
        btnDelete.setOnAction(new WeakEventHandler<>(btnDeleteHandler));
        mAdvance = new MenuButton();
        mAdvance.setFocusTraversable(false);
        mAdvance.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Text-36.png"));
        // The print item exists only if the attribute params contain the key "printBarcode" and
        // the application property showPrintBarcodeButton, compared ignoring case, is "true" (the
        // default when unset).
        if ((attribute.getParams() != null) && attribute.getParams().containsKey("printBarcode") &&
                SettingsUtil.getApplicationProperty("showPrintBarcodeButton", "true").equalsIgnoreCase("true")) {
            btnPrintBarcode = new MenuItem();
            btnPrintBarcode.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Business-30.png"));
            btnPrintBarcodeHandler = event -> printBarcode();
            btnPrintBarcode.setOnAction(new WeakEventHandler<>(btnPrintBarcodeHandler));
        }
        // Initial button state: with no selected id, or id 0, nothing can be opened or printed.
        if (dictionaryCombobox.getDictionaryID() == null || dictionaryCombobox.getDictionaryID() == 0) {
            btnOpen.setDisable(true);
            disableOpenEditButton(true);
            if (btnPrintBarcode != null) {
                btnPrintBarcode.setDisable(true);
            }
        }
        // For attribute type 3133 the Create item is not shown in the menu, though it is still
        // created, so setText, setEditable and dispose can use it without a null check.
        if (attribute.getAttributeType() != 3133) {
            mAdvance.getItems().add(btnCreate);
        }
        // Create is disabled when the connected type forbids creation or the dictionary is
        // unavailable.
        if ((attribute.getConnectedObjType() != null && !attribute.getConnectedObjType().isCreatePermission())
                || !KaisaServer.getAllMetaData().isDictionaryAvailable(attribute)) {
            btnCreate.setDisable(true);
        }
        // Menu order is Create, Open for edit (if allowed for the user), Add, Delete, then Print
        // barcode.
        if (btnOpenForEdit != null) {
            mAdvance.getItems().addAll(btnOpenForEdit, btnAdd, btnDelete);
        } else {
            mAdvance.getItems().addAll(btnAdd, btnDelete);
        }
        if (btnPrintBarcode != null) {
            mAdvance.getItems().add(btnPrintBarcode);
        }
        valueHBox.getChildren().addAll(dictionaryCombobox, btnOpen, mAdvance);
        valueHBox.getChildren().addAll(createActionButtons());
        valueVBox.getChildren().add(valueHBox);
        // The thumbnail row is built only for attribute type 8 whose connected type's main list
        // attribute has type 5; otherwise lblImage stays null, which is why every other use checks
        // it.
        if (attribute.getAttributeType() == 8
                && attribute.getConnectedObjType() != null
                && attribute.getConnectedObjType().getMainListAttribute() != null
                && attribute.getConnectedObjType().getMainListAttribute().getAttributeType() == 5) {
            lblImage = new Label();
            HBox.setHgrow(lblImage, Priority.ALWAYS);
            HBox hbImage = new HBox(lblImage);
            hbImage.setAlignment(Pos.CENTER);
            HBox.setHgrow(hbImage, Priority.ALWAYS);
            Task<Image> task = new Task<Image>() {
                private void finished(Image image) {
                    if (image != null) {
                        lblImage.setGraphic(new ImageView(image));
                        lblImage.setManaged(true);
                        // mouseClickHandler is inherited; it is attached only once an image has
                        // actually loaded.
                        lblImage.setOnMouseClicked(new WeakEventHandler<>(mouseClickHandler));
                    }
                }

                @Override
                protected void succeeded() {
                    super.succeeded();

                    finished(getValue());
                }

                @Override
                protected Image call() {
                    return getImage();
                }
            };
            Loader.execute(task);
            valueVBox.getChildren().add(hbImage);
        }
        contentHBox.getChildren().addAll(labelVBox, valueVBox);
        contentVBox.getChildren().add(contentHBox);
    }

    /**
     * Creates the open-for-edit item only for the user names allowed by the setting; otherwise
     * btnOpenForEdit stays null and disableOpenEditButton does nothing.
     */
    private void initBtnOpenForEdit() {
        if (displayOpenForEditButtonForUserNames()) {
            btnOpenForEdit = new MenuItem();
            btnOpenForEdit.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Edition-33.png"));
            btnOpenForEditHandler = event -> {
                Obj langObj = objMap.get(KaisaData.language.getId());
                openDictionary(langObj.getEditedValue(attribute.getId()), true, null);
            };
            btnOpenForEdit.setOnAction(new WeakEventHandler<>(btnOpenForEditHandler));
        }
    }

    /**
     * The property holds logins separated by ";" and is matched exactly against the current login,
     * e.g. "u1;u2" matches login "u2" but not "U2", and " u2" with a space does not match; if the
     * property is absent the result is false.
     */
    private boolean displayOpenForEditButtonForUserNames() {
        return SettingsUtil.getApplicationPropertyOptional("openForEditButtonForUserNames")
                .map(userNames -> userNames.split(";"))
                .map(Arrays::asList)
                .filter(userNames -> userNames.contains(Loader.getUser().getLogin()))
                .isPresent();
    }

    private void disableOpenEditButton(boolean disable) {
        if (btnOpenForEdit != null) {
            btnOpenForEdit.setDisable(disable);
        }
    }

    /**
     * Called from background tasks; it derives the file extension from the entry's name and asks
     * FileService for the image of the connected type's main list attribute.
     */
    private Image getImage() {
        Image image = null;
        Obj obj = objMap.get(KaisaData.language.getId());
        Dictionary value = (Dictionary) obj.getEditedValue(attribute.getId());
        if (value != null) {
            String filename = value.getName();
            if (StringUtils.isNotEmpty(filename)) {
                // A name without a dot is treated as "jpg"; e.g. "photo.png" gives "png" and then
                // "s.png", "scan" gives "s.jpg", and a name whose extension FileUtil counts as
                // video, such as "clip.mp4", gives "p.mp4".
                String ext = "jpg";
                if (filename.contains(".")) {
                    ext = filename.substring(filename.lastIndexOf(".") + 1);
                }
                // videos are shown by their preview ("p."), other files by their small thumbnail ("s.")
                if (FileUtil.isVideoFile(ext)) {
                    ext = "p." + ext;
                } else {
                    ext = "s." + ext;
                }
                image = FileService.getImage(null, value.getId(), attribute.getConnectedObjType().getMainListAttribute().getId(), 1L, ext);
            }
        }

        return image;
    }

    @Override
    public void addMultiLang() {

    }

    @Override
    public void deleteMultiLang() {

    }

    /**
     * Rebuilds the label for the current language and re-reads the value, since the language may
     * have switched to another object in objMap.
     */
    @Override
    public void refresh() {
        labelVBox.getChildren().removeAll(labelVBox.getChildren());
        labelVBox.getChildren().add(getLabelTextFlow(KaisaData.language.getId()));
        Obj obj = objMap.get(KaisaData.language.getId());
        if (obj != null) {
            Dictionary value = (Dictionary) obj.getEditedValue(attribute.getId());
            if (value != null) {
                dictionaryCombobox.setText(value.getName());
                dictionaryCombobox.setDictionaryID(value.getId());
                btnOpen.setDisable(false);
                disableOpenEditButton(false);
                if (btnPrintBarcode != null) {
                    btnPrintBarcode.setDisable(false);
                }
            } else {
                dictionaryCombobox.setText("");
                dictionaryCombobox.setDictionaryID(null);
                btnOpen.setDisable(true);
                disableOpenEditButton(true);
                if (btnPrintBarcode != null) {
                    btnPrintBarcode.setDisable(true);
                }
            }

        } else {
            dictionaryCombobox.setText("");
            dictionaryCombobox.setDictionaryID(null);
        }
        // Sets the combobox's refresh flag after the text and id have been updated.
        dictionaryCombobox.setRefresh(true);
    }

    @Override
    public void setEditable(boolean value) {
        // The caller's flag counts only if the attribute itself is editable; otherwise everything
        // is read-only.
        boolean edit = false;
        if (attribute.isEditable()) {
            edit = value;
        }
        if (!KaisaServer.getAllMetaData().isDictionaryAvailable(attribute)) {
            btnAdd.setDisable(true);
        } else {
            btnAdd.setDisable(!edit);
            // The focus-change flag is set from the caller's value, and only when the dictionary
            // is available.
            setFireFocusChange(value);
        }
        if (attribute.getConnectedObjType() != null) {
            // Create is toggled only with create permission; without it, it keeps the disabled
            // state set in createContent.
            if (attribute.getConnectedObjType().isCreatePermission()) {
                btnCreate.setDisable(!edit);
            }
        }
        btnDelete.setDisable(!edit);
        dictionaryCombobox.setEditable(edit);
        // When the settings do not ask for buttons to be shown, the menu is hidden and takes no
        // layout space in read-only mode.
        if (!data.isShowButton()) {
            mAdvance.setManaged(edit);
            mAdvance.setVisible(edit);
        }
    }

    @Override
    public void setText() {
        btnCreate.setText(MessageUtil.getMessage("objectPaneMessages", "btnCreate"));
        btnAdd.setText(MessageUtil.getMessage("objectPaneMessages", "btnAdd"));
        btnOpen.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("searchTabMessages", "btnOpen")));
        btnDelete.setText(MessageUtil.getMessage("objectPaneMessages", "btnDelete"));
        if (btnPrintBarcode != null) {
            btnPrintBarcode.setText(MessageUtil.getMessage("objectPaneMessages", "miPrintBarcode"));
        }
        if (btnOpenForEdit != null) {
            btnOpenForEdit.setText(MessageUtil.getMessage("objectPaneMessages", "btnOpenForEdit"));
        }
    }

    /**
     * Prefers the edited value when its key is present, even if it maps to null, so a cleared but
     * unsaved value counts as empty; otherwise it falls back to the saved attribute values.
     */
    @Override
    public boolean isEmpty() {
        Dictionary value = null;
        Obj obj = objMap.get(KaisaData.language.getId());
        if (obj != null) {
            if (obj.getEditedValues().containsKey(attribute.getId())) {
                // Unlike getEditedValue, these maps hold AttributeValue wrappers, so the
                // Dictionary is taken from getValue.
                AttributeValue attributeValue = ((AttributeValue) obj.getEditedValues().get(attribute.getId()));
                value = attributeValue != null ? ((Dictionary) attributeValue.getValue()) : null;
            } else {
                AttributeValue attributeValue = ((AttributeValue) obj.getAttributeValues().get(attribute.getId()));
                value = attributeValue != null ? ((Dictionary) attributeValue.getValue()) : null;
            }
        }

        return value == null;
    }

    /**
     * Removes the handlers from every control, including the optional ones, then disposes the
     * combobox before the superclass cleans up.
     */
    @Override
    public void dispose() {
        dictionaryCombobox.getTextField().setOnMouseClicked(null);
        btnAdd.setOnAction(null);
        btnDelete.setOnAction(null);
        btnOpen.setOnAction(null);
        btnCreate.setOnAction(null);
        if (btnPrintBarcode != null) {
            btnPrintBarcode.setOnAction(null);
        }
        if (btnOpenForEdit != null) {
            btnOpenForEdit.setOnAction(null);
        }
        dictionaryCombobox.dispose();
        super.dispose();
    }

    /**
     * The barcode is printed for a minimal object built from the selected entry's id and name and
     * the connected type's id; nothing happens when no entry is selected.
     */
    private void printBarcode() {
        Obj langObj = objMap.get(KaisaData.language.getId());
        Dictionary dictionary = (Dictionary) langObj.getEditedValue(attribute.getId());
        if (dictionary != null) {
            Obj obj = new Obj();
            obj.setId(dictionary.getId());
            obj.setName(dictionary.getName());
            obj.setObjTypeId(attribute.getConnectedObjType().getId());
            barcodeService.printBarcode(obj, attribute.getConnectedObjType());
        }
    }

    /**
     * Reacts to changes of an object of the connected type, but only while Add is enabled, i.e.
     * while the pane is editable and the dictionary is available.
     */
    @Override
    public void update(Obj obj, boolean delete) {
        if (!btnAdd.isDisable()) {
            if (delete) {
                // A deleted object clears the combobox only if it is the one currently selected.
                if (dictionaryCombobox.getDictionaryID() != null && dictionaryCombobox.getDictionaryID() != 0 && dictionaryCombobox.getDictionaryID().equals(obj.getId())) {
                    dictionaryCombobox.setDictionaryID(null);
                    dictionaryCombobox.setText("");
                }
            } else {
                // The display text falls back to the object's string value for the main list
                // attribute when the name is empty.
                String text = obj.getName();
                if (StringUtils.isEmpty(text)) {
                    text = obj.getStringValue(attribute.getConnectedObjType().getMainListAttribute().getId());
                }
                dictionaryCombobox.setText(text);
                // The id is set only when it differs, so re-saving the selected object updates
                // just the text.
                if (dictionaryCombobox.getDictionaryID() == null || dictionaryCombobox.getDictionaryID() == 0
                        || !dictionaryCombobox.getDictionaryID().equals(obj.getId())) {
                    dictionaryCombobox.setDictionaryID(obj.getId());
                }
            }
        }
    }
}
