/*
 * Builds one collapsible pane per spreadsheet column, letting the user include the column, map it
 * to an attribute and choose how values are matched or created during import. Picking an attribute
 * in cbAttribute fires attributeChangeListener, which rebuilds the rest of the pane from that
 * attribute: dictionary-creation options, hierarchy and geography options, the delimiter field,
 * find and search-condition controls, and group replacement. When referredAttributes maps the
 * chosen attribute to another one, the column is treated as a reference and its find options are
 * locked off. Toggling find also enables or disables the controller's create-object checkbox.
 * getImportXLSData reads the finished control states into an ImportXLSData.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.ImportXLSData;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.SearchCondition;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

class ImportXLSPane extends TitledPane {

    /**
     * Null means no parent, so isLinkedToHierarchy always answers false and the hierarchy checkbox
     * stays hidden.
     */
    private Obj parentObj;
    /**
     * Type being imported; a connected type with the same id is never treated as a hierarchy link.
     */
    private ObjType objType;

    private CheckBox cbCheck;
    private ComboBox<Attribute> cbAttribute;
    private ComboBox<SearchCondition> cbCondition;
    private CheckBox cbCreateDictionary;
    private CheckBox cbAlwaysCreateDictionary;
    private CheckBox cbCutAbbrevs;

    /**
     * Zero-based index of the column; the title shows it plus one, so column 0 reads as 1.
     */
    private int column;
    /**
     * The three listeners are registered through WeakChangeListener, so these fields hold the only
     * strong references; without them the listeners could be collected and stop firing.
     */
    private ChangeListener<Attribute> attributeChangeListener;
    private ChangeListener<Boolean> cbFindChangeListenter;
    private ChangeListener<Boolean> cbParentObjectChangeListenter;
    private CheckBox cbFind;
    private CheckBox cbOnlyFind;
    private CheckBox cbLinkToHierarchy;
    private TextField tfDelimiter;
    private HBox dictionaryHBox;
    /**
     * Whitelist of search-condition ids offered in cbCondition; both default ids picked in the
     * attribute listener (3413 and 23) are in it.
     */
    private List<Long> acceptedConditions = Arrays.asList(
            10L,
            12L,
            23L,
            3413L,
            1582L,
            2781L,
            3779L,
            40000L,
            40002L,
            40001L);

    /**
     * Attribute-to-referred-attribute pairs, matched by id in getCurrentRefAttribute; the
     * constructor replaces this map with its argument, which may be null.
     */
    private Map<Attribute, Attribute> referredAttributes = new HashMap<>();
    private CheckBox cbReplaceGroupValues;

    /**
     * Result of the latest reference lookup, passed on in getImportXLSData; non-null marks the
     * column as a reference.
     */
    private Attribute referredAttribute = null;
    private CheckBox cbCreateGeographyHierarchy;

    /**
     * The listener on cbAttribute is attached before selectedAttribute is selected, so a
     * preselected attribute configures the pane through the same listener as a user choice.
     */
    ImportXLSPane(BorderPane widthNode, final CheckBox cbParentObject, Obj parentObj, ObjType objType,
                  int column, String columnName, List<Attribute> attributeList,
                  Map<Attribute, Attribute> referredAttributes, Attribute selectedAttribute,
                  final ImportXLSController controller) {

        this.column = column;

        this.parentObj = parentObj;

        this.objType = objType;

        this.referredAttributes = referredAttributes;

        // Pane parameters
        HBox.setHgrow(this, Priority.ALWAYS);
        // Keeps the pane 50 pixels narrower than widthNode as that node is resized.
        minWidthProperty().bind(widthNode.widthProperty().subtract(50));
        HBox mainHBox = new HBox(5);
        mainHBox.setAlignment(Pos.CENTER_LEFT);
        dictionaryHBox = new HBox(5);
        dictionaryHBox.setAlignment(Pos.CENTER_LEFT);

        // Components

        final ResourceBundle rb = MessageUtil.getResourceBundle("importXLSMessages");
        final String columnText = rb.getString("columnText");
        final String addRecordText = rb.getString("addRecordText");
        final String alwaysAddRecordText = rb.getString("alwaysAddRecordText");
        final String addRecordEndText = rb.getString("addRecordEndText");
        final String attributeText = rb.getString("attributeText");
        final String cutAbbrevsText = rb.getString("cutAbbrevsText");
        final String linkToHierarchyText = rb.getString("cbLinkToHierarchy");
        int columnNumber = column + 1;
        Label lblColumn = new Label(columnText + " " + columnNumber + " (" + columnName + ")");
        cbCheck = new CheckBox();
        cbCheck.setSelected(true);
        Label lblAttribute = new Label(attributeText + ":");
        Label lblIsAReference = new Label(rb.getString("lblIsAReference"));
        Label lblIsAGroupAttr = new Label(rb.getString("lblIsAGroupAttr"));
        Label lblDictionaryMainListAttributeNotEditable = new Label(rb.getString("lblDictionaryMainListAttributeNotEditable"));
        lblAttribute.setMinWidth(70);
        // Lists the attributes given by the caller; the converter only formats them for display,
        // and fromString returns null because no typed text is parsed here.
        cbAttribute = new ComboBox<>(FXCollections.observableList(attributeList));
        // change displayed value of group attribute to following format groupName.attributeName
        cbAttribute.setConverter(new StringConverter<Attribute>() {
            @Override
            public String toString(Attribute attribute) {
                // A grouped attribute shows as group then attribute joined by a dot, e.g. group
                // "Address" and attribute "Street" give "Address.Street".
                return attribute.getGroup() != null ? attribute.getGroup().toString() + "." + attribute.toString() : attribute.toString();
            }

            @Override
            public Attribute fromString(String s) {
                return null;
            }
        });
        cbCreateDictionary = new CheckBox(addRecordText + ", " + addRecordEndText);
        cbCreateDictionary.setDisable(true);
        // This listener and the one below make the two dictionary checkboxes mutually exclusive:
        // selecting one clears the other.
        cbCreateDictionary.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue && cbAlwaysCreateDictionary.isSelected()) {
                cbAlwaysCreateDictionary.setSelected(false);
            }
        });
        ComponentUtil.setManaged(false, cbCreateDictionary);
        cbAlwaysCreateDictionary = new CheckBox(alwaysAddRecordText);
        cbAlwaysCreateDictionary.setDisable(true);
        cbAlwaysCreateDictionary.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue && cbCreateDictionary.isSelected()) {
                cbCreateDictionary.setSelected(false);
            }
        });
        ComponentUtil.setManaged(false, cbAlwaysCreateDictionary);

        // this checkbox should only be visible if we create sub objects
        cbLinkToHierarchy = new CheckBox(linkToHierarchyText);
        cbLinkToHierarchy.setTooltip(ButtonUtil.getTooltip(rb.getString("cbLinkToHierarchyToolTip")));
        // Disabled while cbParentObject is unchecked; the listener below also clears it, so a
        // disabled box never stays selected.
        cbLinkToHierarchy.disableProperty().bind(cbParentObject.selectedProperty().not());
        cbParentObjectChangeListenter = (ov, oldValue, newValue) -> {
            if (newValue != null && !newValue) {
                cbLinkToHierarchy.setSelected(false); // uncheck it anyway
            }
        };
        cbParentObject.selectedProperty().addListener(new WeakChangeListener<>(cbParentObjectChangeListenter));

        ComponentUtil.setManaged(false, cbLinkToHierarchy);

        cbCutAbbrevs = new CheckBox(cutAbbrevsText);
        cbCutAbbrevs.setDisable(true);
        cbFind = new CheckBox(rb.getString("cbFind"));
        cbReplaceGroupValues = new CheckBox(rb.getString("cbReplaceGroupValues"));
        cbCondition = new ComboBox<>();
        // The condition combo and the only-find checkbox are visible and laid out only while
        // cbFind is selected.
        cbCondition.managedProperty().bind(cbFind.selectedProperty());
        cbCondition.visibleProperty().bind(cbFind.selectedProperty());
        cbOnlyFind = new CheckBox(rb.getString("cbOnlyFind"));
        cbOnlyFind.managedProperty().bind(cbFind.selectedProperty());
        cbOnlyFind.visibleProperty().bind(cbFind.selectedProperty());
        // Unchecking find clears only-find and, if the controller reports no active search,
        // unchecks and disables its create-object checkbox; checking find always re-enables that
        // checkbox.
        cbFindChangeListenter = (ov, oldValue, newValue) -> {
            if (newValue != null && !newValue) {
                cbOnlyFind.setSelected(false); // uncheck it anyway
                if (!controller.isThereActiveSearch()) {
                    controller.getCbCreateObj().setSelected(false);
                    controller.getCbCreateObj().setDisable(true);
                }
            }
            if (newValue != null && newValue) {
                controller.getCbCreateObj().setDisable(false);
            }
        };
        cbFind.selectedProperty().addListener(new WeakChangeListener<>(cbFindChangeListenter));

        tfDelimiter = new TextField();
        tfDelimiter.setPromptText(rb.getString("txDelimiter"));

        // components for geographic dictionary
        cbCreateGeographyHierarchy = new CheckBox();

        ComponentUtil.setManaged(false, cbCreateDictionary, cbCutAbbrevs, cbFind, tfDelimiter,
                cbCreateGeographyHierarchy);

        HBox labelHBox = new HBox(10);
        // The column label and the include checkbox form the title graphic, so they stay visible
        // when the pane is collapsed.
        setGraphic(labelHBox);
        VBox contentVBox = new VBox(5);
        setContent(contentVBox);

        setAlignment(Pos.CENTER_LEFT);

        // Adding components

        mainHBox.getChildren().addAll(lblAttribute, cbAttribute, tfDelimiter);
        dictionaryHBox.getChildren().addAll(lblIsAReference, cbFind, cbCondition, cbOnlyFind, lblIsAGroupAttr);
        labelHBox.getChildren().addAll(lblColumn, cbCheck);
        contentVBox.getChildren().addAll(mainHBox, dictionaryHBox, cbCreateDictionary,
                cbAlwaysCreateDictionary, cbCreateGeographyHierarchy, cbCutAbbrevs, cbLinkToHierarchy,
                cbReplaceGroupValues, lblDictionaryMainListAttributeNotEditable);

        // Runs on every attribute change, in this order: geography option, hierarchy link,
        // reference lookup, dictionary options, find locking, condition list, group options. Later
        // steps can override earlier ones, e.g. cbFind cleared here may be set again by the
        // non-editable rule.
        attributeChangeListener = (observableValue, oldValue, newValue) -> {

            // Reset on every change and shown again only for a type 8 or 6 attribute whose
            // connected type has system name "ADDRESSINDEX".
            cbCreateGeographyHierarchy.setSelected(false);
            ComponentUtil.setManaged(false, cbCreateGeographyHierarchy);

            // if selected attribute references to geography hierarchy
            if ((newValue.getAttributeType() == 8 || newValue.getAttributeType() == 6)
                    && newValue.getConnectedObjType() != null
                    && Objects.equals(newValue.getConnectedObjType().getSystemName(),
                    "ADDRESSINDEX")) {
                cbCreateGeographyHierarchy
                        .setText(rb.getString("addGeographyRecordHierarchy") + " " +
                                newValue.getConnectedObjType().toString() + ", " + addRecordEndText);
                ComponentUtil.setManaged(true, cbCreateGeographyHierarchy);
            }

            // Cleared on each change so a selection made for the previous attribute is not carried
            // over.
            cbLinkToHierarchy.setSelected(false);
            boolean linkToHierarchy = false;
            if (newValue.getAttributeType() == 8 ||
                    newValue.getAttributeType() == 6) {
                linkToHierarchy = isLinkedToHierarchy(newValue);
            }
            if (linkToHierarchy) {
                cbLinkToHierarchy.setText(linkToHierarchyText + " " + newValue.getConnectedObjType().toString());
            }
            ComponentUtil.setManaged(linkToHierarchy, cbLinkToHierarchy);

            // Looks up by cbAttribute's current value, which is the new attribute at this point.
            referredAttribute = getCurrentRefAttribute();
            boolean currentIsAReference = referredAttribute != null;
            boolean currentIsADictionaryReference = referredAttribute != null &&
                    referredAttribute.getAttributeType() == 8;
            if (currentIsADictionaryReference) {
                // From here the referred attribute drives the rest of the listener, so a reference
                // to a type 8 attribute still reaches the dictionary branch below, which shows
                // again the options just hidden at the next step.
                newValue = referredAttribute;
            }
            if (currentIsAReference) {
                ComponentUtil.setManaged(false, cbCreateDictionary, cbAlwaysCreateDictionary, cbCutAbbrevs);
            }
            // For types 8 and 6 the dictionary checkboxes are enabled and labelled with the
            // connected type; otherwise they are cleared, relabelled generically and disabled, so
            // no stale choice reaches getImportXLSData.
            if (newValue != null && (newValue.getAttributeType() == 8
                    || newValue.getAttributeType() == 6)) {
                cbCreateDictionary
                        .setText(addRecordText + " " + newValue.getConnectedObjType().toString()
                                + ", " + addRecordEndText);
                cbCreateDictionary.setDisable(false);
                cbAlwaysCreateDictionary
                        .setText(alwaysAddRecordText + " " + newValue.getConnectedObjType().toString());
                cbAlwaysCreateDictionary.setDisable(false);
                cbCutAbbrevs.setDisable(false);
                cbFind.setSelected(false);
                ComponentUtil.setManaged(true, cbCreateDictionary, cbAlwaysCreateDictionary, cbCutAbbrevs);
            } else {
                cbCreateDictionary.setSelected(false);
                cbCreateDictionary.setText(addRecordText + ", " + addRecordEndText);
                cbCreateDictionary.setDisable(true);
                cbAlwaysCreateDictionary.setSelected(false);
                cbAlwaysCreateDictionary.setText(alwaysAddRecordText);
                cbAlwaysCreateDictionary.setDisable(true);
                cbCutAbbrevs.setSelected(false);
                cbCutAbbrevs.setDisable(true);
                ComponentUtil.setManaged(false, cbCreateDictionary,
                        cbAlwaysCreateDictionary, cbCutAbbrevs);
            }
            ComponentUtil.setManaged(newValue != null, dictionaryHBox, cbFind);

            // The delimiter field is shown only for attributes that belong to a group.
            ComponentUtil.setManaged(newValue != null && newValue.getGroup() != null, tfDelimiter);

            // A non-editable attribute, other than types 9 and 11, forces find and only-find on
            // and locks them.
            if (newValue != null && newValue.getAttributeType() != 9 &&
                    newValue.getAttributeType() != 11 &&
                    !newValue.isEditable()) {
                // select and lock the find check boxes if the attribute is not editable
                cbFind.setSelected(true);
                cbFind.setDisable(true);
                cbOnlyFind.setDisable(true);
                cbOnlyFind.setSelected(true);
            } else {
                cbFind.setDisable(false);
                cbOnlyFind.setDisable(false);
            }

            // A reference overrides the rule above: find and only-find are cleared, locked and
            // cbFind is hidden.
            if (currentIsAReference) {
                cbFind.setSelected(false);
                cbFind.setDisable(true);
                cbOnlyFind.setSelected(false);
                cbOnlyFind.setDisable(true);
            }
            cbFind.setVisible(!currentIsAReference);
            lblIsAReference.setManaged(currentIsAReference);
            lblIsAReference.setVisible(currentIsAReference);

            if (newValue != null) {

                final Long defaultConditionId;
                // Default condition is 23 for types 8 and 6, and 3413 for every other type.
                defaultConditionId = newValue.getAttributeType() != 8 &&
                        newValue.getAttributeType() != 6 ? 3413L :
                        23L;

                // Conditions are keyed by attribute type: types 8 and 6 use their connected type's
                // main list attribute type, and types 10 and 5 use type 1. E.g. a type 5 attribute
                // gets the type 1 conditions, filtered by acceptedConditions.
                int attributeType = newValue.getAttributeType();
                if (newValue.getAttributeType() == 8 ||
                        newValue.getAttributeType() == 6) {
                    attributeType = newValue.getConnectedObjType().getMainListAttribute().getAttributeType();
                } else if (newValue.getAttributeType() == 10 ||
                        newValue.getAttributeType() == 5) {
                    attributeType = 1;
                }
                cbCondition.setItems(FXCollections.observableArrayList(
                        KaisaServer.getAllMetaData().getSearchConditions().get(attributeType)
                                .values().stream().filter(sc -> acceptedConditions
                                .contains(sc.getId())).collect(Collectors.toList())));
                if (currentIsAReference) {
                    // A reference gets no condition list, so the selection steps below are
                    // skipped.
                    cbCondition.setItems(null);
                }
                // The selection falls back three ways: the default id, then the attribute's own
                // default search condition, then the first item. E.g. a type 8 attribute whose
                // filtered list holds 23 gets 23 whatever its own default is.
                if (cbCondition.getItems() != null && !cbCondition.getItems().isEmpty()) {
                    for (SearchCondition searchCondition : cbCondition.getItems()) {
                        if (searchCondition != null && searchCondition.getId().equals(defaultConditionId)) {
                            cbCondition.getSelectionModel().select(searchCondition);
                            break;
                        }
                    }

                    if (cbCondition.getSelectionModel().getSelectedItem() == null) {
                        for (SearchCondition searchCondition : cbCondition.getItems()) {
                            if (searchCondition != null && newValue.getDefaultSearchCondition() != null &&
                                    searchCondition.getId().equals(newValue.getDefaultSearchCondition().getId())) {
                                cbCondition.getSelectionModel().select(searchCondition);
                                break;
                            }
                        }
                        if (cbCondition.getSelectionModel().getSelectedItem() == null) {
                            cbCondition.getSelectionModel().selectFirst();
                        }
                    }
                }

                // Group attributes lock find off. The replace-values choice is reset when coming
                // from a non-group attribute or another group, but kept when switching within the
                // same group; a null oldValue also keeps it.
                if (newValue.getGroup() != null) {
                    cbFind.setSelected(false);
                    cbFind.setDisable(true);
                    ComponentUtil.setManaged(!currentIsAReference, cbReplaceGroupValues);
                    if (oldValue != null &&
                            (oldValue.getGroup() == null ||
                                    (oldValue.getGroup() != null && !Objects.equals(newValue.getGroup().getId(), oldValue.getGroup().getId())))) {
                        cbReplaceGroupValues.setSelected(false);
                    }
                } else {
                    ComponentUtil.setManaged(false, cbReplaceGroupValues);
                    cbReplaceGroupValues.setSelected(false);
                }
                // The group label is shown only while cbFind is visible, i.e. when the column is
                // not a reference.
                ComponentUtil.setManaged(cbFind.isVisible() && newValue.getGroup() != null, lblIsAGroupAttr);
                ComponentUtil.setManaged((newValue.getAttributeType() == 8 ||
                                newValue.getAttributeType() == 6)
                                && !newValue.getConnectedObjType().getMainListAttribute().isEditable(),
                        lblDictionaryMainListAttributeNotEditable);
            }
        };
        // The weak wrapper stays live only as long as attributeChangeListener is held by this
        // pane.
        cbAttribute.valueProperty().addListener(new WeakChangeListener<>(attributeChangeListener));

        if (selectedAttribute != null) {
            cbAttribute.getSelectionModel().select(selectedAttribute);
            referredAttribute = getCurrentRefAttribute();
        } else {
            ComponentUtil.setManaged(false, cbReplaceGroupValues);
            cbReplaceGroupValues.setSelected(false);
        }
        // Sets the same visibility the listener sets, for the constructor's starting attribute;
        // with none, cbFind and both labels stay hidden.
        cbFind.setVisible(selectedAttribute != null && referredAttribute == null);
        lblIsAReference.setManaged(selectedAttribute != null && referredAttribute != null);
        lblIsAReference.setVisible(selectedAttribute != null && referredAttribute != null);
        ComponentUtil.setManaged(cbFind.isVisible() && selectedAttribute != null && selectedAttribute.getGroup() != null, lblIsAGroupAttr);
        ComponentUtil.setManaged(selectedAttribute != null &&
                        (selectedAttribute.getAttributeType() == 8 ||
                                selectedAttribute.getAttributeType() == 6)
                        && !selectedAttribute.getConnectedObjType().getMainListAttribute().isEditable(),
                lblDictionaryMainListAttributeNotEditable);
    }

    private boolean isLinkedToHierarchy(Attribute attribute) {
        // a hierarchy link needs a parent object and a connected type of another type that refers to the parent's type
        if (parentObj == null) {
            return false;
        }
        ObjType connectedType = attribute.getConnectedObjType();
        if (!connectedType.getId().equals(objType.getId())) {
            // Scans the connected type's blocks in order and stops at the first type 6 attribute
            // pointing at the parent's type; type 8 attributes never count.
            for (Block block : connectedType.getObjectBlocks()) {
                for (Attribute attr : block.getAttributes()) {
                    if (attr.getAttributeType() == 6 &&
                            attr.getConnectedObjTypeId().equals(parentObj.getObjTypeId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Snapshot of the pane's current state; the delimiter is trimmed, and the condition id is null
     * when nothing is selected, as for references, whose condition list is set to null.
     */
    ImportXLSData getImportXLSData() {
        return new ImportXLSData(cbCheck.isSelected(), column, cbAttribute.getValue(), referredAttribute,
                cbLinkToHierarchy.isSelected(), cbCreateDictionary.isSelected(),
                cbAlwaysCreateDictionary.isSelected(), cbFind.isSelected(), tfDelimiter.getText().trim(),
                cbCutAbbrevs.isSelected(), cbReplaceGroupValues.isSelected(),
                cbCondition != null && cbCondition.getValue() != null ? cbCondition.getValue().getId() : null,
                cbOnlyFind.isSelected(), cbCreateGeographyHierarchy.isSelected());
    }

    /**
     * Matches keys by attribute id rather than by map lookup, so a different instance with the
     * same id still matches; the first matching entry wins, and null comes back for a null or
     * empty map or no match. Reads cbAttribute's value, so an attribute must be selected first.
     */
    private Attribute getCurrentRefAttribute() {
        Attribute refAttribute = null;
        if (referredAttributes != null && !referredAttributes.isEmpty()) {
            for (Map.Entry<Attribute, Attribute> attr : referredAttributes.entrySet()) {
                if (Objects.equals(attr.getKey().getId(), cbAttribute.getValue().getId())) {
                    refAttribute = attr.getValue();
                    break;
                }
            }
        }
        return refAttribute;
    }

    /**
     * Returns the live checkbox, so callers can read or change the find state directly.
     */
    public CheckBox getCbFind() {
        return cbFind;
    }
}
