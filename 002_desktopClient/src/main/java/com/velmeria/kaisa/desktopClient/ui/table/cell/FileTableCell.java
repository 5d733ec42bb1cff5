/*
 * Shows a file attribute through a FilePane and hosts that pane as its IFileAttributePane,
 * supplying the row object, a block id and callbacks. The table's own edit mode is not kept:
 * startEdit ends at once, and the pane calls processEdit to start an edit on this row and commit
 * the new text in one step. Load, delete and paste are enabled only while the owning TablePane is
 * in editing mode, and only for rows whose Obj is absent or editable.
 */
package com.velmeria.kaisa.desktopClient.ui.table.cell;

import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.ui.component.FilePane;
import com.velmeria.kaisa.desktopClient.ui.docking.IFileAttributePane;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.ui.table.TablePane;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileTableCell<T, S> extends BaseAttributeTableCell<T, S> implements IFileAttributePane {
	private static Logger log = LogManager.getLogger(FileTableCell.class);
	private TablePane objectsListPane;
	private FilePane content;
	private boolean refresh;

	public FileTableCell(TablePane objectsListPane) {
		this.objectsListPane = objectsListPane;
	}

	@Override
	public void startEdit(){
		// Entering and leaving edit mode immediately means the table never holds this cell in an
		// edit state; file changes arrive through processEdit instead.
		super.startEdit();
		super.cancelEdit();
	}

	@Override
	public void updateItem(S item, boolean empty){
		super.updateItem(item, empty);
		if (!empty) {
			// A new FilePane is built on every non-empty update, so each row gets bindings that
			// match its own Obj.
			createContent();
			// An item containing an asterisk gets the fileSign label text: "doc.pdf*" shows it and
			// "doc.pdf" does not.
			if ((getItem() != null) && (((String)getItem()).contains("*"))) {
				content.getLblSign().setText(MessageUtil.getMessage("fileMessages", "fileSign"));
			}
			setGraphic(content);
		}
		if(isEditing()){
			Platform.runLater(getTableView()::requestFocus);
		}
	}

	private void createContent() {
		content = new FilePane(this, (Attribute) getTableColumn().getUserData(), true);
		Obj obj = (Obj) getTableRow().getItem();
		if (!isEmpty() && (obj == null || obj.isEditable())) {
			content.getMiLoad().disableProperty().bind(objectsListPane.editingProperty().not());
			content.getMiDelete().disableProperty().bind(objectsListPane.editingProperty().not());
			if (content.getMiPasteFromClipboard() != null) {
				content.getMiPasteFromClipboard().disableProperty().bind(objectsListPane.editingProperty().not());
			}
		} else {
			content.disableEdit(true);
		}
		content.setText();
	}

	@Override
	public Long getBlockId() {
		// The pane's own block id comes first. Otherwise an ObjectsListPane falls back to the id
		// of its object type's first list block, and any other TablePane yields null.
		if (objectsListPane.getBlockID() != null) {
			return objectsListPane.getBlockID();
		} else if (objectsListPane instanceof ObjectsListPane) {
			return ((Block) ((ObjectsListPane)objectsListPane).getObjType().getListBlocks().get(0)).getId();
		} else {
			return null;
		}
	}

	@Override
	public Obj getObj() {
		return (Obj) getTableRow().getItem();
	}

	@Override
	public void processEdit(String text) {
		super.startEdit();
		getTableView().edit(getTableRow().getIndex(), getTableColumn());
		commitEdit((S) text);
	}

	@Override
	public void processOpen() {
		Obj obj = getObj();
		if (obj != null) {
			Long objId;
			// For a GroupRecord, the id of its wrapped Obj is used rather than the record itself.
			if (obj instanceof GroupRecord) {
				objId = ((GroupRecord) obj).getObj().getId();
			} else {
				objId = obj.getId();
			}
			// The object is opened only when it is not already shown. Rows are then refreshed only
			// if a main pane exists and the show-open-object setting is on.
			if (objId != null && !AppEngine.getInstance().getObjectService().isObjectShow(objId)) {
				AppEngine.getInstance().getObjectService().showObject(objId);
				if ((objectsListPane.getMainPane() != null) && (SettingsUtil.isShowOpenObject())) {
					objectsListPane.getMainPane().refreshRows();
				}
			}
		}
	}

	@Override
	public List<Button> createActionButtons() {
		return new ArrayList<>();
	}

	@Override
	public boolean getRefresh() {
		return refresh;
	}

	@Override
	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	@Override
	public void changed() {

	}

	public TablePane getObjectsListPane() {
		return objectsListPane;
	}
}
