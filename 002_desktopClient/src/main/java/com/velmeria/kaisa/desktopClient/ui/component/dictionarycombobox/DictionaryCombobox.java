/*
 * Forms a lookup combo box from a text field and a toggle arrow button for picking an object of
 * the connected object type. The chosen id is kept in the dictionaryID property and the confirmed
 * display name in text. Typing, Down or the arrow opens a DictionaryPopup that is created on first
 * use. When the popup's object property changes to a non-null object, the popup closes and that
 * object's name and id are copied back. Escape restores the confirmed text, and losing focus with
 * an empty field clears the choice. getSearchParams gathers criteria from the linked comboboxes
 * held in advanceComboDatas.
 */
package com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.AdvanceComboboxData;
import com.velmeria.kaisa.desktopClient.ui.component.LocalizationTextField;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.AttributePane;
import com.velmeria.kaisa.desktopClient.util.ClearUtil;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.NamedArg;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class DictionaryCombobox extends HBox {

    /**
     * Id of the chosen object, kept apart from the field's text so that typed input can differ
     * from the confirmed choice.
     */
    private LongProperty dictionaryID;
    /**
     * Last confirmed display text, restored by Escape and used by getValue; it differs from the
     * field's live text while the user types.
     */
    private String text;

    private TextField textField;
    private DictionaryPopup dictionaryPopup;
    private ToggleButton btnOpen;

    private Attribute mainAttribute;
    private ObjType connectedObjType;
    private Obj obj;
    private Attribute attribute;
    private Long serial = 1L;
    private Long searchAttributeId;
    private Long searchConditionId;
    private boolean attributeCombobox;
    private AttributePane attributePane;

    //Zəngin bir dəfə baş verən dəyişiklikdən sonra bazaya sorğu getməsini təmin etmək üçündür
    private boolean refresh = true;
    private List<AdvanceComboboxData> advanceComboDatas;
    private double comboboxWidth = -1;

    /**
     * Listeners and handlers are kept in fields because they are registered only through weak
     * wrappers; without these strong references they could be garbage-collected and stop firing.
     */
    private ChangeListener<Obj> objChangeListener;

    private ChangeListener<String> textChangeListener;

    private ChangeListener<Boolean> focusChangeListener;

    private EventHandler<KeyEvent> keyEventHandler;

    private EventHandler<ActionEvent> btnOpenEventHandler;

    private EventHandler<Event> autoHideHandler;

    /**
     * Builds no child controls, so textField, btnOpen and dictionaryID stay null on an instance
     * made this way.
     */
    public DictionaryCombobox() {
        int test = 0;
    }

    public DictionaryCombobox(@NamedArg("objType") String objTypeName, @NamedArg("attribute") String attributeName) {
        this(KaisaServer.getObjectTypeBySystemName(objTypeName).getAttributeBySystemName(attributeName));
    }

    /**
     * Chains to the object-type constructor with the attribute's connected type, then applies the
     * optional dictionarySearchAttribute parameter in the form parsed by
     * setDictionarySearchAttribute.
     */
    public DictionaryCombobox(Attribute attribute) {
        this(attribute.getConnectedObjType());
        this.attribute = attribute;
        if (attribute.getParams() != null && attribute.getParams().containsKey("dictionarySearchAttribute")) {
            setDictionarySearchAttribute((String) attribute.getParams().get("dictionarySearchAttribute"));
        }
    }

    public DictionaryCombobox(ObjType objType) {
        connectedObjType = objType;

        // Without a connected type or a main list attribute the arrow button is disabled below, so
        // the popup cannot be opened.
        mainAttribute = connectedObjType != null ? connectedObjType.getMainListAttribute() : null;
        dictionaryID = new SimpleLongProperty();
        text = "";

        setHgrow(this, Priority.ALWAYS);
        textField = new LocalizationTextField();
        // Runs on key release. Escape restores the confirmed text and sets refresh. A key other
        // than Down while at most one character is typed, or Insert, matters only for Insert.
        // Otherwise the popup opens if the button is enabled and the popup is closed: typing "ab"
        // opens it on releasing b with refresh false and await true, while Down opens it with
        // refresh unchanged and await false.
        keyEventHandler = (KeyEvent event) -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                // Setting refresh means the next showPopup passes true to refreshData, unless the
                // id is unset.
                refresh = true;
                textField.setText(text);
                event.consume();
            } else if (event.getCode() != KeyCode.DOWN && (textField.getText() == null || textField.getText().length() <= 1 || event.getCode() == KeyCode.INSERT)) {
                // Insert creates a new dictionary object from the entered text
                if (event.getCode() == KeyCode.INSERT && attributePane != null && connectedObjType != null && connectedObjType.isEditable()
                        && connectedObjType.isCreatePermission()) {
                    attributePane.createDictionaryObjectPane(null, connectedObjType, false, textField.getText());
                    event.consume();
                }
            } else if (!btnOpen.isDisable() && (dictionaryPopup == null || !dictionaryPopup.isShowing())) {
                if (event.getCode() != KeyCode.DOWN) {
                    refresh = false;
                }
                btnOpen.setSelected(true);
                showPopup(event.getCode() != KeyCode.DOWN);
                event.consume();
            }
        };
        textField.setOnKeyReleased(new WeakEventHandler<>(keyEventHandler));
        setHgrow(textField, Priority.ALWAYS);
        // Acts only while the arrow button is selected, that is while the popup is meant to be
        // open; each text change then calls refreshData(false, true).
        textChangeListener = (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            if (btnOpen.isSelected()) {
                if (textField.getText().equalsIgnoreCase(newValue)) {
                    dictionaryPopup.refreshData(false, true);
                }
            }
        };
        textField.textProperty().addListener(new WeakChangeListener<>(textChangeListener));
        Region arrow = new Region();
        arrow.setMaxHeight(2.0 * SettingsUtil.getFontSize());
        arrow.getStyleClass().add("dictionaryArrow");

        btnOpen = new ToggleButton();
        btnOpen.setFocusTraversable(false);
        btnOpen.getStyleClass().add("arrowButton");
        btnOpen.setGraphic(arrow);
        btnOpen.setDisable(mainAttribute == null);
        // Clicking the arrow toggles its selection before this runs, so showPopup opens the popup
        // on select and hides it on deselect.
        btnOpenEventHandler = (ActionEvent event) -> {
            showPopup(false);
        };
        btnOpen.setOnAction(new WeakEventHandler<>(btnOpenEventHandler));

        // On focus loss an exactly empty field clears both the text and the id, so blanking the
        // field is how a choice is removed; the attribute pane is notified in either case.
        focusChangeListener = (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (!newValue) {
                if (textField != null && textField.getText() != null && textField.getText().isEmpty()) {
                    text = "";
                    setDictionaryID(null);
                }

                if (attributePane != null) {
                    attributePane.lostFocus();
                }
            }
        };

        textField.focusedProperty().addListener(new WeakChangeListener<>(focusChangeListener));

        getChildren().addAll(textField, btnOpen);
    }

    /**
     * Creates and wires the popup once, on first use. Auto-hide fires the toggle button, which
     * deselects it and calls back here to hide, keeping button state and popup in step. An unset
     * id (null, 0 or -1) forces refresh to false before refreshData.
     */
    private void showPopup(boolean await) {
        if (btnOpen.isSelected()) {
            if (dictionaryPopup == null) {
                dictionaryPopup = new DictionaryPopup(this, connectedObjType);
                // A non-null object from the popup becomes the selection. The text shows the
                // object's name, or the string value of the main attribute when the name is null:
                // a null name with value Red shows Red.
                objChangeListener = (ObservableValue<? extends Obj> observable, Obj oldValue, Obj newValue) -> {
                    if (newValue != null) {
                        btnOpen.setSelected(false);
                        dictionaryPopup.hide();
                        setText(newValue.getName() != null ? newValue.getName() : newValue.getStringValue(mainAttribute.getId()));
                        dictionaryID.setValue(newValue.getId());

                    }
                };
                dictionaryPopup.objectPropertyProperty().addListener(new WeakChangeListener<>(objChangeListener));
                dictionaryPopup.setAutoHide(true);

                autoHideHandler = (Event event1) -> {
                    btnOpen.fire();
                };
                dictionaryPopup.setOnAutoHide(new WeakEventHandler<>(autoHideHandler));
            }

            textField.requestFocus();
            dictionaryPopup.showPopup();
            if (dictionaryID.getValue() == null || dictionaryID.getValue() == 0 || dictionaryID.getValue() == -1) {
                refresh = false;
            }
            dictionaryPopup.refreshData(refresh, await);
        } else if (dictionaryPopup != null) {
            dictionaryPopup.hide();

        }
    }

    public TextField getTextField() {
        return textField;
    }

    /**
     * Strips HTML tags before storing, so the stored text and the field both hold plain text; null
     * is kept as null.
     */
    public void setText(String text) {
        if (text != null) {
            text = StringUtils.deleteHtmlTags(text);
        }
        this.text = text;
        textField.setText(text);
    }

    public String getText() {
        return text;
    }

    /**
     * Live text in the field, which may differ from getText until a selection is made.
     */
    public String getEnterText() {
        return textField.getText();
    }

    /**
     * The arrow stays disabled without a main list attribute, even when the combo box is editable;
     * the attribute colour is applied only when an attribute is set and the attributeCombobox flag
     * is on.
     */
    public void setEditable(boolean value) {
        btnOpen.setDisable(!value || mainAttribute == null);
        textField.setEditable(value);
        if (attribute != null && attributeCombobox) {
            CssUtil.addAttributeColor(textField, CssUtil.getColor(attribute, value));
        }
    }

    public Long getDictionaryID() {
        return dictionaryID.get();
    }

    public LongProperty dictionaryIDProperty() {
        return dictionaryID;
    }

    /**
     * Setting -1 also clears the popup's object property, so picking the same object again later
     * is still a change and fires the selection listener.
     */
    public void setDictionaryID(Long dictionaryID) {
        this.dictionaryID.setValue(dictionaryID);
        if (dictionaryID != null && dictionaryID == -1 && dictionaryPopup != null) {
            dictionaryPopup.setObjectProperty(null);
        }
    }

    /**
     * Pairs the id with the confirmed text, not with what is currently typed.
     */
    public Dictionary getValue() {
        return new Dictionary(dictionaryID.getValue(), text);
    }

    /**
     * Builds one search parameter for each linked combobox holding a positive id, from its
     * attribute id, search condition id, the current language id, its text and its id. The list is
     * empty when no linked data is set or no linked combobox has a selection.
     */
    public List<SearchParam> getSearchParams() {
        List<SearchParam> searchParams = new ArrayList<>();
        if (getAdvanceComboDatas() != null && !getAdvanceComboDatas().isEmpty()) {
            getAdvanceComboDatas().stream()
                    .filter(acd -> acd.getCombobox().getDictionaryID() != null)
                    .forEach(acd -> {

                        if (acd.getCombobox().getDictionaryID() != null && acd.getCombobox().getDictionaryID() > 0) {
                            SearchParam searchParam = new SearchParam(null, acd.getAttributeId(), acd.getSearchConditionId(), KaisaData.language.getId(),
                                    acd.getCombobox().getText(), acd.getCombobox().getDictionaryID());

                            searchParams.add(searchParam);
                        }
                    });
        }
        return searchParams;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public Obj getObj() {
        return obj;
    }

    public void setObj(Obj obj) {
        this.obj = obj;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public void setAttribute(Attribute attribute) {
        this.attribute = attribute;
    }

    public Long getSerial() {
        return serial;
    }

    public void setSerial(Long serial) {
        this.serial = serial;
    }

    /**
     * True only when an attribute is set and it is marked as an advance combo.
     */
    boolean isAdvanceSearch() {
        return attribute != null && attribute.isAdvanceCombo();
    }


    /**
     * Empties the linked combobox list before dropping it, then passes this instance to
     * ClearUtil.clearFields.
     */
    public void dispose() {
        if (advanceComboDatas != null) {
            advanceComboDatas.clear();
            advanceComboDatas = null;
        }

        ClearUtil.clearFields(this);
    }


    public void setAdvanceComboDatas(List<AdvanceComboboxData> advanceComboDatas) {
        this.advanceComboDatas = advanceComboDatas;
    }

    /**
     * Expects "attributeId:conditionId", so "12:3" sets search attribute 12 and condition 3. A
     * non-numeric part throws NumberFormatException, and a value without a colon throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setDictionarySearchAttribute(String data) {
        if (StringUtils.isNotEmpty(data)) {
            String[] params = data.split(":");
            setSearchAttributeId(Long.parseLong(params[0]));
            setSearchConditionId(Long.parseLong(params[1]));
        }
    }

    /**
     * Needs a non-null type, unlike the constructor; a popup that already exists is switched to
     * the new type.
     */
    public void setConnectedObjType(ObjType connectedObjType) {
        this.connectedObjType = connectedObjType;
        mainAttribute = connectedObjType.getMainListAttribute();
        if (dictionaryPopup != null) {
            dictionaryPopup.setObjType(connectedObjType);
        }
    }

    public List<AdvanceComboboxData> getAdvanceComboDatas() {
        return advanceComboDatas;
    }

    public Long getSearchAttributeId() {
        return searchAttributeId;
    }

    public void setSearchAttributeId(Long searchAttributeId) {
        this.searchAttributeId = searchAttributeId;
    }

    public Long getSearchConditionId() {
        return searchConditionId;
    }

    public void setSearchConditionId(Long searchConditionId) {
        this.searchConditionId = searchConditionId;
    }

    /**
     * Any id at or below zero counts as empty, so 0 and -1 behave like null.
     */
    public boolean isEmpty() {
        return getDictionaryID() == null || getDictionaryID() <= 0;
    }

    public void setAttributeCombobox(boolean attributeCombobox) {
        this.attributeCombobox = attributeCombobox;
    }

    public boolean isAttributeCombobox() {
        return attributeCombobox;
    }

    public DictionaryPopup getDictionaryPopup() {
        return dictionaryPopup;
    }


    public ToggleButton getBtnOpen() {
        return btnOpen;
    }

    public AttributePane getAttributePane() {
        return attributePane;
    }

    public void setAttributePane(AttributePane attributePane) {
        this.attributePane = attributePane;
    }

    public double getComboboxWidth() {
        return comboboxWidth;
    }

    public void setComboboxWidth(double comboboxWidth) {
        this.comboboxWidth = comboboxWidth;
    }
}
