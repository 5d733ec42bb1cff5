/*
 * A block pane that groups ScanBlockPanes in its contentBox under one chosen group. Its combobox
 * lists only groups that own at least one accepted attribute; changing the selection pushes the
 * group to every child ScanBlockPane, which then narrows its attribute list. Names propagate the
 * same way: this pane takes its position number and its children use it as a prefix.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.selectBlocks;

import com.velmeria.kaisa.desktopClient.ui.FilteredComboBox;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.model.Group;
import com.velmeria.kaisa.model.ObjType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;

public class ScanBlockGroupPane extends BaseScanPane {
    private ComboBox<Group> cbBlockGroup;

    ScanBlockGroupPane(final long blockId, final ObjType objType) {
        this.blockId = blockId;
        List<Group> groupList = getAllGroups(objType);
        sortGroupList(groupList);
        cbBlockGroup = new FilteredComboBox<>(FXCollections.observableList(groupList));
        // The listener is wrapped weakly, so the groupChangeListener field keeps it alive; field
        // initializers run before this body, so it is already set here.
        cbBlockGroup.valueProperty().addListener(new WeakChangeListener<>(groupChangeListener));
        cbBlockGroup.setPromptText(MessageUtil.getMessage("selectPageBlocksMessages", "group"));
        contentBox.getChildren().add(cbBlockGroup);

        // With groups present the first one is preselected and pushed to any child panes; with
        // none the combobox stays empty and comboBoxIsSet returns false.
        if(!groupList.isEmpty()) {
            cbBlockGroup.getSelectionModel().selectFirst();
            updateChildrenAttributes(cbBlockGroup.getValue());
        }
    }

    private ChangeListener<Group> groupChangeListener = (observable, oldValue, newValue) -> {
        if(!Objects.equals(oldValue, newValue)) {
            updateChildrenAttributes(newValue);
        }
    };

    private void updateChildrenAttributes(final Group newGroup){
        contentBox.getChildren().stream().filter(pane -> pane instanceof ScanBlockPane)
                .map(pane -> (ScanBlockPane) pane).forEach(pane -> pane.setCurrentGroup(newGroup));
    }

    @Override
    public void updateNameValue() {
        // The name is the one-based position among the parent's children, e.g. the third child
        // gives 3; its children then become 3_1 and so on.
        nameProperty.setValue(String.valueOf(getParent().getChildrenUnmodifiable().indexOf(this) + 1));
        contentBox.getChildren().stream().filter(pane -> pane instanceof ScanBlockPane)
                .map(pane -> (ScanBlockPane) pane).forEach(pane -> pane.updateNameValue(this));
    }

    private static List<Group> getAllGroups(final ObjType objType){
        List<Group> tempGroups = new ArrayList<>();
        // Keeps a group only when some block has an attribute of an accepted type whose group id
        // matches, e.g. a group whose attributes are all of other types is dropped.
        ObjTypeUtil.getObjTypeGroups(objType).stream().filter(group -> objType.getObjectBlocks().stream().mapToLong(
                block -> block.getAttributes().stream().filter(attr -> attr.getGroup() != null
                        && textAttributeTypes.contains(attr.getAttributeType())
                        && Objects.equals(attr.getGroup().getId(), group.getId())).count()).sum() > 0L)
                .forEach(tempGroups::add);
        return tempGroups;
    }

    private static void sortGroupList(final List<Group> targetGroupList){
        targetGroupList.sort((o1, o2) -> o1.toString().compareToIgnoreCase(o2.toString()));
    }

    @Override
    public boolean comboBoxIsSet(){
        // Needs a group plus an attribute in every child; with no children only the group counts.
        return cbBlockGroup.getValue() != null && contentBox.getChildren().stream().filter(pane -> pane instanceof ScanBlockPane)
                .allMatch(pane -> ((ScanBlockPane) pane).comboBoxIsSet());
    }

    @Override
    public boolean modeBoxIsSet(){
        return contentBox.getChildren().stream().filter(pane -> pane instanceof ScanBlockPane).
                allMatch(pane -> ((ScanBlockPane) pane).modeBoxIsSet());
    }

    Group getCurrentGroup() {
        return cbBlockGroup.getValue();
    }

    /**
     * Groups not in the list are ignored; a change fires the listener, which updates the children.
     */
    void setCurrentGroup(final Group group){
        if(cbBlockGroup.getItems().contains(group)) {
            cbBlockGroup.setValue(group);
        }
    }
}
