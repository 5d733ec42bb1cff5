/*
 * A block pane for one selected region: an attribute combobox, a text detection mode combobox and
 * a free text area. The attribute list depends on the current group: without one it offers
 * ungrouped attributes, with one only that group's attributes, sorted ignoring case. A
 * ScanBlockGroupPane parent calls setCurrentGroup and updateNameValue(parent) on its children, and
 * the name also shows on the linked rectangle when there is one.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.selectBlocks;

import com.velmeria.kaisa.desktopClient.ui.FilteredComboBox;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Group;
import com.velmeria.kaisa.model.ObjType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.scene.control.TextArea;

public class ScanBlockPane extends BaseScanPane {
    /**
     * The five modes offered, with codes looked up by setCurrentModeByCode and returned by
     * getCurrentModeCode; the first, code 3, is selected on creation.
     */
    private final List<TextDetectionMode> defaultTextDetectionModes = Arrays.asList(
            new TextDetectionMode(3L, MessageUtil.getMessage("selectPageBlocksMessages", "textDetectionModeAuto")),
            new TextDetectionMode(6L, MessageUtil.getMessage("selectPageBlocksMessages", "textDetectionModeBlock")),
            new TextDetectionMode(7L, MessageUtil.getMessage("selectPageBlocksMessages", "textDetectionModeLine")),
            new TextDetectionMode(8L, MessageUtil.getMessage("selectPageBlocksMessages", "textDetectionModeWord")),
            new TextDetectionMode(10L, MessageUtil.getMessage("selectPageBlocksMessages", "textDetectionModeCharacter")));
    /**
     * Only stored and returned here; -1 until set.
     */
    private Long blockGroupId = -1L;
    private final ResizeRectangle blockRectangle;
    private FilteredComboBox<Attribute> cbBlockAttribute;
    private FilteredComboBox<TextDetectionMode> cbModeAttribute;
    final TextArea tfBlockText = new TextArea();

    /**
     * Sorted ungrouped attributes, restored whenever the group is cleared.
     */
    private List<Attribute> nonGroupAttributeList;
    private Group currentGroup;
    /**
     * All grouped attributes, unsorted; setCurrentGroup filters and sorts a copy for each group.
     */
    private List<Attribute> groupAttributeList;

    ScanBlockPane(final ResizeRectangle blockRectangle, final long blockId,
                   final ObjType objType) {
        this.blockRectangle = blockRectangle;
        this.blockId = blockId;

        // A null rectangle is allowed and only skips the name binding.
        if(blockRectangle != null) {
            // Номер на прямоугольнике показывает имя этой панели
            this.blockRectangle.numberText.textProperty().bind(nameProperty);
        }

        // Изначально считаем, что блок не имеет группы
        currentGroup = null;

        nonGroupAttributeList = new ArrayList<>();
        nonGroupAttributeList = getNonGroupAttributes(objType);
        sortAttributeList(nonGroupAttributeList);

        tfBlockText.setPromptText(MessageUtil.getMessage("selectPageBlocksMessages", "promptText"));

        cbBlockAttribute = new FilteredComboBox<>(FXCollections.observableList(nonGroupAttributeList));
        cbBlockAttribute.setPromptText(MessageUtil.getMessage("selectPageBlocksMessages", "attribute"));
        // An empty list leaves the combobox without a value, so comboBoxIsSet returns false.
        if(!nonGroupAttributeList.isEmpty()) {

            cbBlockAttribute.getSelectionModel().selectFirst();
        }

        groupAttributeList = new ArrayList<>();
        groupAttributeList = getGroupAttributes(objType);

        cbModeAttribute = new FilteredComboBox<>(FXCollections.observableList(defaultTextDetectionModes));
        cbModeAttribute.setPromptText(MessageUtil.getMessage("selectPageBlocksMessages", "textDetectionModePrompt"));
        cbModeAttribute.getSelectionModel().selectFirst();
        // Ширина как у списка атрибутов
        cbModeAttribute.prefWidthProperty().bind(cbBlockAttribute.widthProperty());

        contentBox.getChildren().addAll(cbBlockAttribute, cbModeAttribute, tfBlockText);
    }

    @Override
    public void updateNameValue() {
        updateNameValue(null);
    }

    /**
     * Without a parent the name is the one-based index, e.g. the second child gives 2. With a
     * parent the index is not shifted, because the group pane's contentBox holds its group
     * combobox at index 0, so the first block there becomes the parent name plus _1, e.g. 3_1.
     */
    void updateNameValue(final ScanBlockGroupPane parentPane) {
        boolean setFromParent = parentPane != null;
        nameProperty.setValue((setFromParent ? parentPane.nameProperty.getValue() + "_" : "") +
                String.valueOf(getParent().getChildrenUnmodifiable().indexOf(this) + (setFromParent ? 0 : 1)));
    }

    void setAsNonGroup(){
        setCurrentGroup(null);
    }

    private static List<Attribute> getNonGroupAttributes(final ObjType objType){
        List<Attribute> attributes = new ArrayList<>();
        objType.getObjectBlocks().forEach(block -> {
            // Scans every block, so an attribute listed in several blocks appears once per block.
            block.getAttributes().stream().filter(attr -> textAttributeTypes.contains(attr.getAttributeType())
                    && attr.getGroup() == null).forEach(attributes::add);
        });
        return attributes;
    }

    private static List<Attribute> getGroupAttributes(final ObjType objType){
        List<Attribute> attributes = new ArrayList<>();
        objType.getObjectBlocks().forEach(block -> {
            block.getAttributes().stream().filter(attr -> textAttributeTypes.contains(attr.getAttributeType())
                    && attr.getGroup() != null).forEach(attributes::add);
        });
        return attributes;
    }

    private static void sortAttributeList(final List<Attribute> targetAttributeList){
        targetAttributeList.sort((o1, o2) -> {
            // The sort key is the group text, a dot and the attribute text for grouped attributes,
            // and the bare attribute text otherwise, compared ignoring case, e.g. address.City
            // sorts before Name.
            String name1 = o1.getGroup() != null ? o1.getGroup().toString() + "." + o1.toString() : o1.toString();
            String name2 = o2.getGroup() != null ? o2.getGroup().toString() + "." + o2.toString() : o2.toString();
            return name1.compareToIgnoreCase(name2);
        });
    }

    @Override
    public boolean comboBoxIsSet(){
        // True as soon as any attribute is selected; the group is not checked here.
        return cbBlockAttribute.getValue() != null;
    }

    @Override
    public boolean modeBoxIsSet(){
        return cbModeAttribute.getValue() != null;
    }

    void setCurrentAttribute(final Attribute attribute){
        // Attributes not in the current list are ignored, e.g. one belonging to another group.
        if(cbBlockAttribute.getItems().contains(attribute)) {
            cbBlockAttribute.setValue(attribute);
        }
    }

    Attribute getCurrentAttribute() {
        return cbBlockAttribute.getValue();
    }

    /**
     * Null resets to the ungrouped list and selects its first entry. A different group rebuilds
     * the list from groupAttributeList by group id, sorts it and selects the first entry; the same
     * group again leaves the list and the user's choice untouched.
     */
    void setCurrentGroup(final Group currentGroup) {
        if(currentGroup == null) {
            this.currentGroup = null;
            cbBlockAttribute.setNewItems(FXCollections.observableList(nonGroupAttributeList));
            cbBlockAttribute.getSelectionModel().selectFirst();
        } else if (!Objects.equals(this.currentGroup, currentGroup) || this.currentGroup == null) {
            this.currentGroup = currentGroup;
            List<Attribute> currentGroupAttributeList = new ArrayList<>();
            groupAttributeList.stream().filter(attr -> Objects.equals(attr.getGroup().getId(), currentGroup.getId()))
                    .forEach(currentGroupAttributeList::add);
            sortAttributeList(currentGroupAttributeList);
            cbBlockAttribute.setNewItems(FXCollections.observableList(currentGroupAttributeList));
            cbBlockAttribute.getSelectionModel().selectFirst();
        }
    }

    /**
     * Trimmed, so input of only whitespace yields an empty string.
     */
    String getTextValue() {
        return tfBlockText.getText().trim();
    }

    TextDetectionMode getCurrentMode() {
        return cbModeAttribute.getValue();
    }

    void setCurrentMode(final TextDetectionMode mode){
        if(cbModeAttribute.getItems().contains(mode)) {
            cbModeAttribute.setValue(mode);
        }
    }

    void setCurrentModeByCode(final Long modeCode) {
        // Finds the first default mode with an equal code, e.g. 7 picks the third entry; an
        // unknown or null code leaves the selection unchanged.
        Optional<TextDetectionMode> tempModeOptional = defaultTextDetectionModes.stream()
                .filter(mode -> Objects.equals(mode.getModeCode(), modeCode))
                .findFirst();

        if(tempModeOptional.isPresent()) {
            TextDetectionMode textDetectionMode = tempModeOptional.get();
            if(cbModeAttribute.getItems().contains(textDetectionMode)) {
                cbModeAttribute.setValue(textDetectionMode);
            }
        }
    }

    /**
     * Requires a selected mode, so check modeBoxIsSet first.
     */
    Long getCurrentModeCode() {
        return cbModeAttribute.getValue().getModeCode();
    }

    public Long getBlockGroupId() {
        return blockGroupId;
    }

    public void setBlockGroupId(final Long blockGroupId) {
        this.blockGroupId = blockGroupId;
    }

    public ResizeRectangle getBlockRectangle() {
        return blockRectangle;
    }

    public Group getCurrentGroup() {
        return currentGroup;
    }
}
