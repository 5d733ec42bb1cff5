/*
 * Shows one group of records side by side for a merge: a read-only list built from the old object
 * and an editable one from the new object, under the group's name. copy clones every record on the
 * old side into the new side, and refresh restarts editing on the new list.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.merge;

import com.velmeria.kaisa.desktopClient.model.SettingContainer;
import com.velmeria.kaisa.desktopClient.model.setting.SettingAttributeData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingGroupData;
import com.velmeria.kaisa.desktopClient.ui.table.GroupRecordsListPane;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Group;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.util.ObjUtil;

import java.util.HashMap;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class MergeGroupPane extends MergeDataPane<GroupRecordsListPane> {

    private Group group;

    public MergeGroupPane(ObjType objType, Long dataId, Obj oldObj, Obj newObj) {
        super(objType, dataId, oldObj, newObj);
        // Set before createGUI because createLabel and createField both read the group.
        group = ObjTypeUtil.getGroupById(objType, dataId);
        createGUI();
    }

    @Override
    public Node createLabel() {
        return ComponentUtil.createLabel(group.toString() + ":", 200);
    }

    @Override
    public void copy() {
        oldField.getTableView().getItems().forEach(obj -> {
            GroupRecord gr = (GroupRecord) obj;
            // Each clone belongs to newObj and keeps the source group ID, but takes a fresh serial
            // from ObjUtil.getSerial.
            GroupRecord newGr = new GroupRecord(newObj, gr.getGroupID(), ObjUtil.getSerial());
            // Copies every value as is; the loop below sets each key again, so the value chosen
            // there is what remains.
            gr.getAttributeValues().forEach(newGr::setValueAndEditedValue);
            gr.getAttributeValues().forEach((key, value) -> {
                Attribute attribute = ObjTypeUtil.getAttributeById(objType, key);
                // For example, value "a.pdf", key 7, source ID 42 and serial 3 become
                // "file:a.pdf;data:42,7,3"; any other type keeps the plain value.
                if (attribute.getAttributeType() == 10 || attribute.getAttributeType() == 5) {
                    // attribute types 10 and 5 get a reference to the source record's data
                    newGr.setValueAndEditedValue(key, "file:" + value + ";data:" + obj.getId() + "," + key + "," + ((GroupRecord) obj).getSerialNum());
                } else {
                    newGr.setValueAndEditedValue(key, value);
                }
            });
            newField.addObject(newGr, false, true);
        });

    }

    @Override
    public void refresh() {
        newField.cancelEdit();
        newField.startEdit();
    }

    @Override
    public GroupRecordsListPane createField(Obj obj, boolean disable) {
        // The object block is tried before the list block; if neither holds the group,
        // block.getId() below throws NullPointerException.
        Block block = objType.getObjectBlockByGroupId(group.getId());
        if (block == null) block = objType.getListBlockByGroupId(group.getId());
        List<Attribute> attributes = ObjTypeUtil.getAttributesByGroup(objType, group.getSystemName());
        SettingGroupData settingGroupData = new SettingGroupData(new SettingContainer(attributes));
        attributes.forEach(attribute -> {
            SettingAttributeData sad = new SettingAttributeData(new SettingContainer(attribute));
            // Width is the default width when nonzero, else the length when above 100, else 100:
            // default 0 with length 250 gives 250, and default 0 with length 40 gives 100.
            sad.setWidth(attribute.getDefaultWidth() != 0 ? attribute.getDefaultWidth() : attribute.getLength() > 100 ? attribute.getLength() : 100.0);
            settingGroupData.getSettingAttributeDatas().add(sad);
        });
        HashMap<Long, GroupRecord> groupRecordHashMap = obj.getGroupRecords(group.getId());
        GroupRecordsListPane groupRecordsListPane = new GroupRecordsListPane(objType, groupRecordHashMap.size(), obj, block.getId(), group, null, settingGroupData).build();
        groupRecordsListPane.showFirstPage();
        if (!disable) groupRecordsListPane.startEdit();
        HBox.setHgrow(groupRecordsListPane, Priority.ALWAYS);
        return groupRecordsListPane;
    }
}
