/*
 * Builds one row of a search form: an attribute picker, an optional search-condition picker, a
 * value editor and clear and delete buttons, and turns the row's state into a SearchParam.
 * Choosing an attribute fires a listener that swaps the editor inside hbValue between a text
 * field, a date picker and a DictionaryCombobox with open and add buttons. When the condition
 * picker is shown, choosing a condition does this swapping instead. The dictionary editor records
 * the chosen entry's id in selectedObjID, which getSearchParam reads and clear resets. Listeners
 * and handlers are kept in fields and registered through weak wrappers, so they stay active only
 * while this pane holds them.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.search;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.ui.DictionaryDialog;
import com.velmeria.kaisa.desktopClient.ui.FilteredComboBox;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.LocalizationTextField;
import com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox.DictionaryCombobox;
import com.velmeria.kaisa.desktopClient.ui.docking.DockManager;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.DatePickerFactory;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Language;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.PublicAttribute;
import com.velmeria.kaisa.model.SearchCondition;
import com.velmeria.kaisa.model.SearchParam;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import static javafx.scene.layout.Priority.ALWAYS;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SearchParamPane extends HBox {

    public static Logger log = LogManager.getLogger(SearchParamPane.class);
    /**
     * Set once in the constructor from the first attribute's class. When true, the attribute combo
     * is not editable, the delete button is hidden and condition lists come from the
     * PublicAttribute rather than server metadata.
     */
    private boolean isPublic = false;

    /**
     * Id of the dictionary entry picked in dcValue, or null. setSelectedValue stores a zero id as
     * null, and switching to the text or date editor, or calling clear, resets it.
     */
    private Long selectedObjID;

    private FilteredComboBox<Attribute> cbAttribute;
    private ComboBox<SearchCondition> cbSearchCondition;
    private HBox hbValue = new HBox();
    private DatePicker dpValue = DatePickerFactory.create();
    private TextField tfValue = new LocalizationTextField();
    /**
     * Recreated each time the dictionary editor is shown, so it is null until then and the earlier
     * instance is removed from hbValue.
     */
    private DictionaryCombobox dcValue;
    private Button btnOpen = new Button();
    private Button btnAdd = new Button();
    private Button btnClear = new Button();
    private Button btnDelete = new Button();

    /**
     * Each listener and handler is held in a field because it is registered only through a weak
     * wrapper. Without the strong reference here it could be garbage collected and silently stop
     * firing.
     */
    private ChangeListener<Boolean> dpValueFocusChangeListener;
    private ChangeListener<Attribute> attributeChangeListener;
    private ChangeListener<SearchCondition> searchConditionChangeListener;
    private ChangeListener<Number> dcValueChangeListener;
    private ChangeListener<Boolean> tfFocusListener;
    EventHandler<ActionEvent> btnClearHandler;
    EventHandler<ActionEvent> btnOpenHandler;
    EventHandler<ActionEvent> btnAddHandler;
    private SearchPane searchPane;
    private EventHandler<ActionEvent> quickSearchDateEvent;
    /**
     * Uses a value width of 240 and no owning object.
     */
    public SearchParamPane(ObservableList<Attribute> attributes, boolean showCondition) {
        this(attributes, showCondition, 240, null);
    }

    /**
     * Shows the condition picker by default.
     */
    public SearchParamPane(ObservableList<Attribute> attributes) {
        this(attributes, true);
    }

    /**
     * valuesWidth sets the minimum width of the value editors. obj, when non-null, is passed to
     * the dictionary combobox created in no-condition mode. Heights and combo widths are scaled by
     * SettingsUtil.getFontSize(), so a factor of 1.5 gives a 510-wide attribute combo and a
     * 225-wide condition combo.
     */
    public SearchParamPane(ObservableList<Attribute> attributes, boolean showCondition, int valuesWidth, Obj obj) {
        super(1);

        CssUtil.addClass(SearchParamPane.this.btnDelete, "btnDeleteTypedSearchParamsPane");

        setPadding(new Insets(1, 1, 0, 1));
        setMinHeight(27 * SettingsUtil.getFontSize());
        HBox.setHgrow(this, Priority.ALWAYS);

        // Public mode is judged from the first item only; a null or empty list leaves it off.
        if ((attributes != null) && (!attributes.isEmpty()) && attributes.get(0) instanceof PublicAttribute) {
            isPublic = true;
        }

        cbAttribute = new FilteredComboBox<Attribute>(attributes);
        cbAttribute.setFocusTraversable(false);

        cbSearchCondition = new ComboBox<SearchCondition>();
        cbSearchCondition.setFocusTraversable(false);

        btnOpen.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("searchTabMessages", "btnOpen")));
        btnOpen.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-88.png"));
        btnOpen.setFocusTraversable(false);

        btnAdd.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("objectPaneMessages", "btnAdd")));
        btnAdd.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-99.png"));
        btnAdd.setFocusTraversable(false);

        btnClear.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("searchTabMessages", "btnClear")));
        btnClear.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Text-11.png"));
        btnClearHandler = event -> this.clear();
        btnClear.setOnAction(new WeakEventHandler<>(btnClearHandler));
        btnClear.setFocusTraversable(false);

        btnDelete.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("searchTabMessages", "btnDelete")));
        btnDelete.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Edition-44.png"));
        // The pane attaches no action to btnDelete itself. It only hides the button in public mode
        // and exposes it through getBtnDelete.
        btnDelete.setVisible(!isPublic);
        btnDelete.setFocusTraversable(false);

        // Replaces the field initializer so the editor box gets a spacing of 2. The box stays
        // empty until a listener fills it.
        hbValue = new HBox(2);
        hbValue.setMinWidth(valuesWidth);
        HBox.setHgrow(hbValue, Priority.ALWAYS);

        // Without the condition picker, the row drops it from the layout, and the attribute's type
        // drives editor switching instead of the condition's type.
        if (showCondition) {
            getChildren().addAll(cbAttribute, cbSearchCondition, hbValue, btnClear, btnDelete);
        } else {
            getChildren().addAll(cbAttribute, hbValue, btnClear, btnDelete);
        }
        tfValue.setMinWidth(valuesWidth);
        tfValue.setVisible(false);
        HBox.setHgrow(tfValue, ALWAYS);

        dpValue.setMinWidth(valuesWidth);
        dpValue.setVisible(false);
        quickSearchDateEvent = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                searchPane.getBtnFind().fire();
            }
        };
        HBox.setHgrow(dpValue, ALWAYS);

        cbAttribute.setMinWidth(340 * SettingsUtil.getFontSize());
        // Max equals min, so the combo keeps a fixed width however long the item texts are.
        cbAttribute.setMaxWidth(cbAttribute.getMinWidth());
        cbAttribute.setEditable(!isPublic);
        cbAttribute.getEditor().focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (newValue) {
                // Deferred so that select-all runs after the focus change has been handled,
                // leaving the whole editor text selected when the field gains focus.
                Platform.runLater(cbAttribute.getEditor()::selectAll);
            }
        });

        cbSearchCondition.setMinWidth(150 * SettingsUtil.getFontSize());
        cbSearchCondition.setMaxWidth(cbSearchCondition.getMinWidth());
        // Fires when the dictionary combobox's id changes. A non-zero id enables the open button;
        // zero or null disables it. Both cases copy the combobox value through setSelectedValue,
        // so selectedObjID follows the selection.
        dcValueChangeListener = (ov, t, t1) -> {
            if (t1 != null && t1.longValue() != 0) {
                btnOpen.setDisable(false);
                setSelectedValue(dcValue.getValue());
            } else {
                btnOpen.setDisable(true);
                setSelectedValue(dcValue.getValue());
            }
        };

        // Opens the linked object only for a non-null, non-zero dictionary id.
        btnOpenHandler = event -> {
            if (dcValue.getDictionaryID() != null && dcValue.getDictionaryID() != 0) {
                this.createDictionaryObjectPane(cbAttribute.getValue(), dcValue.getDictionaryID());
            }
        };

        btnAddHandler = (ActionEvent e) -> {
            // Reads the connected object type of the selected attribute, so an attribute must be
            // selected. A non-null dialog result is copied into the dictionary combobox through
            // setDcValueContent.
            DictionaryDialog dlg = new DictionaryDialog(cbAttribute.getSelectionModel().getSelectedItem().getConnectedObjType()).build();
            HashMap<Long, Object> res = dlg.getResult();
            if (res != null) {
                setDcValueContent(res);
            }
        };

        // Records this pane in DockTab as the last focused search row whenever one of its value
        // text fields gains focus.
        tfFocusListener = (ov, t, t1) -> {
            if (t1) {
                DockTab.setLastFocusedSearchParamPane(this);
            }
        };

        if (showCondition) {
            attributeChangeListener = (ObservableValue<? extends Attribute> ov, Attribute t, Attribute t1) -> {
                // While a language change is in progress the listener does nothing, so
                // refreshPaneLangValues can reselect the attribute without resetting the condition
                // list.
                if (!MessageUtil.getChangeLanguage()) {
                    cbSearchCondition.getSelectionModel().clearSelection();
                    cbSearchCondition.setDisable(t1 == null);

                    if (t1 != null) {
                        // Public attributes supply their own conditions; otherwise conditions are
                        // looked up in server metadata by the attribute's type.
                        cbSearchCondition.setItems((ObservableList) FXCollections.observableArrayList(isPublic
                                ? ((PublicAttribute) t1).getSearchConditions()
                                : KaisaServer.getAllMetaData().getSearchConditions().get(t1.getAttributeType()).values()));
                        if (cbSearchCondition.getItems() != null && !cbSearchCondition.getItems().isEmpty()) {
                            // Selects the condition whose id matches the attribute's default. If
                            // none matches or there is no default, the first condition is chosen.
                            // For example, with conditions of ids 4 and 7 and a default of 7, the
                            // second is selected; with a default of 9, the first.
                            for (SearchCondition searchCondition : cbSearchCondition.getItems()) {
                                if (searchCondition != null && t1.getDefaultSearchCondition() != null) {
                                    if (searchCondition.getId().equals(t1.getDefaultSearchCondition().getId())) {
                                        cbSearchCondition.getSelectionModel().select(searchCondition);
                                        break;
                                    }
                                }
                            }
                            if (cbSearchCondition.getSelectionModel().getSelectedItem() == null) {
                                cbSearchCondition.getSelectionModel().selectFirst();
                            }
                        }
                    }
                }
            };
            cbAttribute.getSelectionModel().selectedItemProperty().addListener(new WeakChangeListener<>(attributeChangeListener));

            // Switches the value editor by the condition's type: 0 shows the text field, 1 a fresh
            // dictionary combobox with open and add buttons, and 2 the date picker. Any other type
            // leaves the editor as it was.
            searchConditionChangeListener = (ObservableValue<? extends SearchCondition> ov, SearchCondition t, SearchCondition t1) -> {
                if (t1 != null) {
                    if (t1.getType() == 0) {
                        tfValue.setVisible(true);
                        if (!hbValue.getChildren().contains(tfValue)) {
                            tfValue.setMinWidth(valuesWidth);
                            hbValue.getChildren().clear();
                            hbValue.getChildren().add(tfValue);
                        }
                        tfValue.setEditable(true);
                        if (hbValue.getChildren().contains(btnOpen)) {
                            hbValue.getChildren().remove(btnOpen);
                        }
                        if (hbValue.getChildren().contains(btnAdd)) {
                            hbValue.getChildren().remove(btnAdd);
                        }
                        // A text value has no dictionary id, so any earlier selection is dropped.
                        selectedObjID = null;

                        tfValue.focusedProperty().addListener(new WeakChangeListener<>(tfFocusListener));
                    } else if (t1.getType() == 1) {
                        // Carries the current dictionary selection over to the new combobox. The
                        // stored selectedObjID is put back into the value's id before the old
                        // instance is replaced.
                        Dictionary selectedValue = (dcValue != null && dcValue.getValue() != null) ? dcValue.getValue() : null;
                        if (selectedValue != null && selectedObjID != null) {
                            selectedValue.setId(Long.valueOf(selectedObjID));
                        }
                        dcValue = new DictionaryCombobox(cbAttribute.getValue());
                        HBox.setHgrow(dcValue, ALWAYS);
                        dcValue.setEditable(true);
                        dcValue.dictionaryIDProperty().addListener(new WeakChangeListener<>(dcValueChangeListener));
                        // Narrower than the other editors to leave room for the two buttons; with
                        // the default width of 240 the combobox gets at least 160.
                        dcValue.setMinWidth(valuesWidth - 80);
                        hbValue.getChildren().clear();
                        hbValue.getChildren().addAll(dcValue, btnOpen, btnAdd);
                        // Open stays disabled until dcValueChangeListener sees a non-zero id.
                        btnOpen.setDisable(true);
                        setSelectedValue(selectedValue);

                        btnOpen.setOnAction(new WeakEventHandler<>(btnOpenHandler));
                        // Add is disabled when the attribute has no connected object type or that
                        // type has no main list attribute. The add dialog is therefore offered
                        // only when both exist.
                        btnAdd.setDisable((this.cbAttribute.getSelectionModel().getSelectedItem().getConnectedObjType() == null)
                                || this.cbAttribute.getSelectionModel().getSelectedItem().getConnectedObjType().getMainListAttribute() == null);
                        btnAdd.setOnAction(new WeakEventHandler<>(btnAddHandler));

                        dcValue.getTextField().focusedProperty().addListener(new WeakChangeListener<>(tfFocusListener));

                    } else if (t1.getType() == 2) {
                        dpValue.setVisible(true);
                        if (!hbValue.getChildren().contains(dpValue)) {
                            hbValue.getChildren().clear();
                            hbValue.getChildren().add(dpValue);
                        }
                        selectedObjID = null;
                    }
                }
                // The editor box is disabled when no condition is selected or the condition's type
                // is -1. For type -1, getSearchParam still builds a parameter even without a
                // value.
                hbValue.setDisable((t1 == null) || (t1.getType() == -1));
            };
            cbSearchCondition.getSelectionModel().selectedItemProperty().addListener(new WeakChangeListener<>(searchConditionChangeListener));
        } else {
        	
            // Without conditions the editor follows the attribute's type: types 8 and 6 get the
            // dictionary combobox, type 3 the date picker, and every other type the text field. A
            // null attribute changes nothing.
            attributeChangeListener = (ObservableValue<? extends Attribute> ov, Attribute t, Attribute newAttribute) -> {
                if (newAttribute != null) {
                    // attribute types whose value is picked from a dictionary
                    if (newAttribute.getAttributeType() == 8 || newAttribute.getAttributeType() == 6) {
                        dcValue = new DictionaryCombobox(cbAttribute.getValue());
                        // The owning object, when given, is handed to the combobox.
                        if (obj != null) {
                            dcValue.setObj(obj);
                        }
                        HBox.setHgrow(dcValue, ALWAYS);
                        dcValue.setEditable(true);
                        dcValue.dictionaryIDProperty().addListener(new WeakChangeListener<>(dcValueChangeListener));
                        dcValue.setMinWidth(valuesWidth - 80);
                        hbValue.getChildren().clear();
                        hbValue.getChildren().addAll(dcValue, btnOpen, btnAdd);
                        btnOpen.setDisable(true);
                        // A new attribute starts with no selected entry, which also clears the
                        // text and date editors.
                        setSelectedValue(null);

                        btnOpen.setOnAction(new WeakEventHandler<>(btnOpenHandler));
                        btnAdd.setOnAction(new WeakEventHandler<>(btnAddHandler));
                    }else if (newAttribute.getAttributeType() == 3) {
                        dpValue.setVisible(true);
                        if (!hbValue.getChildren().contains(dpValue)) {
                            hbValue.getChildren().clear();
                            hbValue.getChildren().add(dpValue);
                        }
                        selectedObjID = null;
                    }  else { 
                    	tfValue.setVisible(true);
                        if (!hbValue.getChildren().contains(tfValue)) {
                            tfValue.setMinWidth(valuesWidth);
                            hbValue.getChildren().clear();
                            hbValue.getChildren().add(tfValue);
                        }
                        tfValue.setEditable(true);
                        if (hbValue.getChildren().contains(btnOpen)) {
                            hbValue.getChildren().remove(btnOpen);
                        }
                        if (hbValue.getChildren().contains(btnAdd)) {
                            hbValue.getChildren().remove(btnAdd);
                        }
                        selectedObjID = null;
                    }
                }
            };
            cbAttribute.getSelectionModel().selectedItemProperty().addListener(new WeakChangeListener<>(attributeChangeListener));
        }
    }

    /**
     * Empties every editor, including ones not currently shown, and forgets the dictionary id. The
     * attribute and condition selections are kept.
     */
    private void clear() {
        tfValue.clear();
        dpValue.setValue(null);
        if (dcValue != null) {
            dcValue.setText("");
            dcValue.setDictionaryID(null);
        }
        selectedObjID = null;
    }

    public SearchParam getSearchParam() {
        return getSearchParam(false);
    }

    /**
     * Reads the value from the editor matching the selected condition's type. Dates are formatted
     * in the system time zone with the pattern dd.MM.yyyy. Dictionary conditions give the combobox
     * text only when an id is selected. Anything else, including no condition at all, reads the
     * text field. A parameter is built only when withNull is true, the value is non-empty, or the
     * condition's type is -1; otherwise null is returned.
     */
    public SearchParam getSearchParam(boolean withNull) {
        SearchCondition searchCondition = cbSearchCondition.getSelectionModel().getSelectedItem();
        Language language = KaisaData.language;
        SearchParam searchParam = null;
        String value = null;
        if (searchCondition != null && searchCondition.getType() == 2) {
            if (dpValue.getValue() != null) {
                LocalDate ld = dpValue.getValue();
                SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");

                value = f.format(Date.from(ld.atStartOfDay()
                        .atZone(ZoneId.systemDefault())
                        .toInstant()));
            }
        } else if (searchCondition != null && searchCondition.getType() == 1) {
            value = selectedObjID != null ? dcValue.getText() : null;
        } else {
            value = tfValue.getText();
        }

        if (withNull || (value != null && !value.isEmpty())
                || (searchCondition != null && searchCondition.getType() == -1)) {
            // Needs a selected attribute. With no condition the condition id is sent as -1. The
            // object id is filled in only for dictionary conditions, so selectedObjID is never
            // sent with text or date values.
            searchParam = new SearchParam(null,
                    cbAttribute.getSelectionModel().getSelectedItem().getId(),
                    searchCondition != null ? searchCondition.getId() : -1, language.getId(), value,
                    searchCondition != null && searchCondition.getType() == 1 ? selectedObjID : null);
        }

        return searchParam;
    }

    /**
     * Forces both combos to redraw their item texts after a language switch by swapping in an
     * empty list and back. It then restores the earlier selections by index rather than by item.
     */
    public void refreshPaneLangValues() {
        int index_attribute = cbAttribute.getSelectionModel().getSelectedIndex();
        int index_searchCondition = cbSearchCondition.getSelectionModel().getSelectedIndex();
        cbAttribute.getSelectionModel().clearSelection();
        ObservableList<Attribute> items = cbAttribute.getItems();
        // Any binding on the items property is removed first, since calling setItems on a bound
        // property throws.
        cbAttribute.itemsProperty().unbind();
        cbAttribute.setItems(FXCollections.<Attribute>emptyObservableList());
        cbAttribute.setItems(items);
        cbAttribute.getSelectionModel().select(index_attribute);
        cbSearchCondition.getSelectionModel().clearSelection();
        ObservableList<SearchCondition> objTypeitems = cbSearchCondition.getItems();
        cbSearchCondition.itemsProperty().unbind();
        cbSearchCondition.setItems(FXCollections.<SearchCondition>emptyObservableList());
        cbSearchCondition.setItems(objTypeitems);
        cbSearchCondition.getSelectionModel().select(index_searchCondition);
    }

    public ComboBox<Attribute> getCbAttribute() {
        return cbAttribute;
    }

    public ComboBox<SearchCondition> getCbSearchCondition() {
        return cbSearchCondition;
    }

    public TextField getTfValue() {
        return tfValue;
    }

    public Button getBtnDelete() {
        return btnDelete;
    }

    public DatePicker getDpValue() {
        return dpValue;
    }

    public Long getSelectedObjID() {
        return selectedObjID;
    }

    public DictionaryCombobox getDcValue() {
        return dcValue;
    }

    /**
     * Stores the value's id as selectedObjID, treating a null or zero id as no selection. A
     * LocalDate name goes to the date picker. Any other name is written to the combobox only when
     * an id is kept, so an entry with id 0 and a name leaves the text as it was. A null value or
     * null name clears all three editors.
     */
    public void setSelectedValue(Dictionary value) {
        Long id = null;
        Object attrValue = null;
        if (value != null) {
            id = value.getId();
            attrValue = value.getName();
        }
        selectedObjID = (id != null && id != 0) ? id : null;

        if (attrValue != null) {
            if (attrValue instanceof LocalDate) {
                dpValue.setValue((LocalDate) attrValue);
            } else if (dcValue != null && selectedObjID != null) {
                dcValue.setText(attrValue.toString());
            }
        } else {
            dpValue.setValue(null);
            tfValue.setText(null);
            if (dcValue != null) {
                dcValue.setText("");
            }
        }
    }

    /**
     * Takes only the first entry the map's iterator yields: its key becomes the combobox's
     * dictionary id and its value, if any, the text. A null or empty map changes nothing. dcValue
     * must already exist.
     */
    public void setDcValueContent(HashMap<Long, Object> value) {
        Long id = null;
        Object attrValue = null;
        if (value != null && value.entrySet().iterator().hasNext()) {
            id = value.entrySet().iterator().next().getKey();
            attrValue = value.entrySet().iterator().next().getValue();
            dcValue.setDictionaryID(id);
            if (attrValue != null) {
                dcValue.setText(attrValue.toString());
            } else {
                dcValue.setText("");
            }
        }
    }

    /**
     * Sets the id without touching any editor text.
     */
    public void setSelectedObjID(Long selectedObjID) {
        this.selectedObjID = selectedObjID;
    }

    /**
     * If DockManager.openObjectTab returns true for the id, nothing is loaded. Otherwise the
     * object's data is fetched in a Task handed to Loader. On success, a new OBJECT dock tab for
     * the attribute's connected type is passed to DockManager.addTab along with this pane.
     */
    private void createDictionaryObjectPane(Attribute attribute, Long id) {
        Task<ObjData> task = new Task<ObjData>() {
            @Override
            protected void succeeded() {
                super.succeeded();
                // succeeded runs on the JavaFX application thread, so the tab is built and added
                // on the UI thread; a null result opens nothing.
                if (getValue() != null) {
                    DockTab dockTab = new DockTab("OBJECT");
                    dockTab.setObjType(attribute.getConnectedObjType());
                    dockTab.setObjData(getValue());
                    dockTab.setCreateMenuItem(true);
                    DockManager.addTab(dockTab.build(), SearchParamPane.this, false, false);
                }
            }

            @Override
            protected ObjData call() throws Exception {
                return AppEngine.getInstance().getObjectService().getObjectData(id, null, null);
            }
        };

        boolean notShow = DockManager.openObjectTab(id);
        if (!notShow) {
            Loader.execute(task);
        }
    }

    /**
     * Only affects the dictionary combobox, and only once one has been created.
     */
    public void refresh() {
        if (dcValue != null) {
            dcValue.setRefresh(true);
        }
    }

    /**
     * The date handler built in the constructor fires this pane's find button, so it relies on
     * this being set.
     */
    public void setSearchPane(SearchPane searchPane) {
        this.searchPane = searchPane;
    }

}
