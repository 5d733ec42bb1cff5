/*
 * Shows a group attribute as a top-aligned label beside a paged GroupRecordsListPane that lists
 * the group's records for the current-language Obj. createContent builds the list pane from the
 * Obj's record count, the owning block and the group settings; refresh reuses it and only swaps
 * the Obj, the count, the selection and the page. isEmpty, setEditable, setText and the edit
 * methods all delegate to that list pane, so createContent must run first. dispose releases the
 * list pane before the superclass cleanup.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.object.attribute;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingGroupData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneContainerData;
import com.velmeria.kaisa.desktopClient.ui.component.customFxml.CustomObjPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.block.BlockPane;
import com.velmeria.kaisa.desktopClient.ui.table.GroupRecordsListPane;
import com.velmeria.kaisa.desktopClient.util.ClearUtil;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;

import java.util.ArrayList;
import java.util.HashMap;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class GroupPane extends AttributePane {
	private GroupRecordsListPane objectsListPane;

	public GroupPane() {
	}

	public GroupPane(SettingPaneContainerData data, BlockPane blockPane, HashMap<Long, Obj> objMap) {
		super(data, blockPane, objMap);
		// Unbounded max size lets the pane grow to whatever space its parent gives it.
		setMaxWidth(Double.MAX_VALUE);
		setMaxHeight(Double.MAX_VALUE);
	}

	public GroupPane(SettingPaneContainerData data, CustomObjPane customObjPane, BlockPane blockPane, HashMap<Long, Obj> objMap) {
		super(data, blockPane, objMap, customObjPane);
		setMaxWidth(Double.MAX_VALUE);
		setMaxHeight(Double.MAX_VALUE);
	}

	@Override
	protected void preparePane() {
	}

	@Override
	public void createContent() {
		final HBox contentHBox = new HBox(3);

		labelVBox = new VBox();
		labelVBox.setAlignment(Pos.TOP_RIGHT);
		// The 35 top padding drops the label down, away from the top of the list pane beside it.
		labelVBox.setPadding(new Insets(35, 0, 0, 0));

		HBox textFlow = getLabelTextFlow(KaisaData.language.getId());
		labelVBox.getChildren().add(textFlow);

		final VBox valueVBox = new VBox();
		valueVBox.setSpacing(1);
		HBox.setHgrow(valueVBox, Priority.ALWAYS);

		// No null check here: the current language must have an Obj in objMap, or the count lookup
		// throws.
		final Obj obj = objMap.get(KaisaData.language.getId());
		Long groupRecordItems = obj.getGroupRecordCount(attribute.getGroup().getId());

		// A null count becomes the -1 sentinel, and -1 then falls back to the size of the loaded
		// record map. Example: null count with 3 records loaded gives 3; null count with no map
		// gives 0. A stored count of -1 takes the same fallback.
		if(groupRecordItems == null) {
			groupRecordItems = -1L;
		}

		HashMap<Long, GroupRecord> groupRecords = obj.getGroupRecords(attribute.getGroup().getId());

		if(groupRecordItems == -1L) {
			groupRecordItems = groupRecords != null ? Long.valueOf(groupRecords.size()) : 0;
		}

		Block block = null;

		if(blockPane != null) {
			block = blockPane.getBlock();
		}

		// Without a block from the BlockPane, the block is looked up on the object type by group
		// id; it may still stay null, and then a null block id is passed.
		if(block == null) {
			block  = attribute.getObjType().getObjectBlockByGroupId(attribute.getGroup().getId());
		}

		// data must be a SettingGroupData and blockPane's object pane an ObjectPane, or these
		// casts throw.
		objectsListPane = new GroupRecordsListPane(attribute.getObjType(), groupRecordItems, obj, block != null ? block.getId() : null, attribute.getGroup(), blockPane != null ? (ObjectPane)blockPane.getObjectPane() : null, customObjPane, (SettingGroupData)data);

		// A custom height applies only when the default height is off and the height is non-zero.
		if(!data.isUseDefaultHeight() && data.getHeight() != 0) {
			objectsListPane.setSelectedHeight(data.getHeight());
		}

		// Both the list pane and its inner table are left out of focus traversal.
		objectsListPane.setFocusTraversable(false);
		objectsListPane.getTableView().setFocusTraversable(false);

		// build comes before showFirstPage, so the first page is shown only after the list pane is
		// set up.
		objectsListPane.build();
		objectsListPane.showFirstPage();
		
		valueVBox.getChildren().add(objectsListPane);

		contentHBox.getChildren().addAll(labelVBox, valueVBox);

		contentVBox.getChildren().add(contentHBox);
	}

	@Override
	public void addMultiLang() {
	}

	@Override
	public void deleteMultiLang() {
	}

	@Override
	public void refresh() {
		labelVBox.getChildren().removeAll(labelVBox.getChildren());
		labelVBox.getChildren().add(getLabelTextFlow(KaisaData.language.getId()));

		final Obj obj = objMap.get(KaisaData.language.getId());
		objectsListPane.setObject(obj);
		Long groupRecordItems = obj.getGroupRecordCount(attribute.getGroup().getId());

		if(groupRecordItems == null) {
			groupRecordItems = -1L;
		}

		HashMap<Long, GroupRecord> groupRecords = obj.getGroupRecords(attribute.getGroup().getId());

		if(groupRecordItems == -1L) {
			groupRecordItems = groupRecords != null ? Long.valueOf(groupRecords.size()) : 0;
		}

		objectsListPane.setObjectsListItems(groupRecordItems);
		// Selection is cleared before showing page one, so no row picked for the previous Obj
		// stays selected.
		objectsListPane.clearSelectAll();
		objectsListPane.showFirstPage();
	}

	@Override
	public void setEditable(boolean value) {
		// Only when data says buttons are not always shown do they follow the editable state,
		// being both hidden and left out of layout when not editable.
		if(!data.isShowButton() && objectsListPane.getButtons() != null) {
			objectsListPane.getButtons().setManaged(value);
			objectsListPane.getButtons().setVisible(value);
		}
	}

	@Override
	public void setText() {
		objectsListPane.setText();
	}

	@Override
	public boolean isEmpty() {
		// Empty means the count given to the list pane is zero, not that the Obj holds no records.
		return objectsListPane.getObjectsListItems() == 0;
	}

	public void updateObjects(ArrayList<Obj> objs) {
		objectsListPane.updateObjects(objs);
	}

	public void startEdit() {
		objectsListPane.startEdit();
	}

	public void cancelEdit() {
		objectsListPane.cancelEdit();
	}

	@Override
	public void dispose() {
		// The list pane is disposed and dropped before super.dispose; the ClearUtil passes run
		// after it.
		if(objectsListPane != null) {
			objectsListPane.dispose();
			objectsListPane = null;
		}

		super.dispose();

		ClearUtil.clearFields(this, AttributePane.class);
		ClearUtil.clearFields(this);
	}

	public GroupRecordsListPane getObjectsListPane() {
		return objectsListPane;
	}
}
