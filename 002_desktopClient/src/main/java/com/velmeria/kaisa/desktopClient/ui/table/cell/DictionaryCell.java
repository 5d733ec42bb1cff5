/*
 * Shows a Dictionary item's name as Text and swaps in a DictionaryCombobox with an add-and-clear
 * menu while editing. Edits flow one way: the combobox's dictionary id property drives commits,
 * and the two menu entries act only by writing text and an id into the combobox. Handlers and the
 * listener live in fields because the controls hold them through weak wrappers.
 */
package com.velmeria.kaisa.desktopClient.ui.table.cell;

import com.velmeria.kaisa.desktopClient.ui.DictionaryDialog;
import com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox.DictionaryCombobox;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.ObjType;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

public class DictionaryCell<S> extends TableCell<S, Dictionary> {
	private Text text = new Text();
	private HBox content;
	private DictionaryCombobox dictionaryCombobox;
	private MenuItem btnAdd;
	private MenuItem btnDelete;
	private ChangeListener<Number> changeListener;
	private EventHandler<KeyEvent> btnOpenKeyHandler;
	private EventHandler<ActionEvent> btnAddHandler;
	private EventHandler<ActionEvent> btnDeleteHandler;
	private MenuButton mAdvance;

	public DictionaryCell(ObjType objType) {
		dictionaryCombobox = new DictionaryCombobox(objType);
		content = new HBox(2);
		changeListener = (observable, oldValue, newValue) -> {
			// An id of null, 0 or -1 counts as no selection and commits null. The clear entry sets
			// -1, so clearing stores an empty value.
			if (newValue == null || newValue.longValue() == 0 || newValue.longValue() == -1) {
				commitEdit(null);
			} else {
				commitEdit(dictionaryCombobox.getValue());
			}
		};
		dictionaryCombobox.dictionaryIDProperty().addListener(new WeakChangeListener<>(changeListener));
		btnAdd = new MenuItem();
		btnAdd.setText(MessageUtil.getMessage("objectPaneMessages", "btnAdd"));
		btnAdd.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-99.png"));
		btnAddHandler = event -> {
			DictionaryDialog dlg = new DictionaryDialog(objType);
			dlg.build();
			HashMap<Long, Object> res = dlg.getResult();
			// Only the first entry of the dialog's result map is used; a null or empty result
			// leaves the combobox unchanged.
			if (res != null && res.entrySet().iterator().hasNext()) {
				Map.Entry<Long, Object> entry = res.entrySet().iterator().next();
				dictionaryCombobox.setText((String) entry.getValue());
				dictionaryCombobox.setDictionaryID(entry.getKey());
			}
		};
		btnAdd.setOnAction(new WeakEventHandler<>(btnAddHandler));
		btnDelete = new MenuItem();
		btnDelete.setText(MessageUtil.getMessage("objectPaneMessages", "btnDelete"));
		btnDelete.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Text-11.png"));
		btnDeleteHandler = event -> {
			dictionaryCombobox.setText("");
			dictionaryCombobox.setDictionaryID(-1L);
		};
		btnDelete.setOnAction(new WeakEventHandler<>(btnDeleteHandler));
		mAdvance = new MenuButton();
		mAdvance.setOnKeyPressed(new WeakEventHandler<>(btnOpenKeyHandler));
		mAdvance.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Text-36.png"));
		mAdvance.getItems().addAll(btnAdd, btnDelete);
		content.getChildren().addAll(dictionaryCombobox, mAdvance);
	}

	/**
	 * startEdit and cancelEdit only swap the graphic; the shown values are refreshed in
	 * updateItem.
	 */
	@Override
	public void startEdit() {
		super.startEdit();
		setGraphic(content);
	}

	@Override
	public void cancelEdit() {
		super.cancelEdit();
		setGraphic(text);
	}

	@Override
	protected void updateItem(Dictionary item, boolean empty) {
		super.updateItem(item, empty);
		// The display Text and the combobox are both reset for empty or null items, so a reused
		// cell does not show a previous row's value.
		if ((empty) || (item == null)) {
			text.setText("");
			dictionaryCombobox.setText("");
			dictionaryCombobox.setDictionaryID(null);
		} else {
			text.setText(item.getName());
			dictionaryCombobox.setText(item.getName());
			dictionaryCombobox.setDictionaryID(item.getId());
		}
		// The graphic follows the editing state, so an update during editing keeps the combobox in
		// place.
		if (isEditing()) {
			setGraphic(content);
		} else {
			setGraphic(text);
		}
	}
}
