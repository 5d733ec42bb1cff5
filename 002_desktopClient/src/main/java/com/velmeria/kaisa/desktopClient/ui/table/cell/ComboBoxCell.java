/*
 * Edits a cell through an editable ComboBox that is always shown and whose suggestions narrow as
 * the user types. Released keys filter the source list by the converter's text. Losing focus
 * restores the editor text from the selection, and a new selection starts the table's edit on this
 * row and commits it at once. Listeners and handlers live in fields because the controls hold them
 * only through weak wrappers.
 */
package com.velmeria.kaisa.desktopClient.ui.table.cell;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

public class ComboBoxCell<T, S> extends TableCell<T, S> {
	ComboBox<S> comboBox;
	ChangeListener<Boolean> focusChangeListener;
	ChangeListener<S> changeListener;
	EventHandler<KeyEvent> keyEventHandler;
	EventHandler<KeyEvent> keyPressedHandler;

	public ComboBoxCell(final StringConverter<S> stringConverter, final ObservableList<S> list) {
		comboBox = new ComboBox<>(list);
		comboBox.setEditable(true);
		comboBox.setConverter(stringConverter);

		// Escape, Tab, arrow and Home/End keys and Control chords are consumed without
		// refiltering; Down only opens the popup.
		keyEventHandler = event -> {
			if (event.getCode().equals(KeyCode.ESCAPE) || event.getCode() == KeyCode.RIGHT || event.getCode() == KeyCode.LEFT || event.isControlDown() || event.getCode() == KeyCode.HOME || event.getCode() == KeyCode.END || event.getCode() == KeyCode.TAB) {
				event.consume();
			} else if (event.getCode().equals(KeyCode.DOWN)) {
				if (!comboBox.isShowing()) {
					comboBox.show();
				}
				event.consume();
			} else {
				TextField editor = comboBox.getEditor();
				if (editor.getText() != null) {
					comboBox.hide();
					int position = editor.getCaretPosition();
					String text = editor.getText();
					// Matching is a case-insensitive substring test on the converted text: typing
					// "ab" keeps "Cab" and drops "Bca". The text and caret are saved first and
					// restored afterwards so the user's typing survives the swap of items.
					comboBox.setItems(list.filtered((i) -> {
						return stringConverter.toString(i).toLowerCase().contains(text.toLowerCase());
					}));
					if (!comboBox.getItems().isEmpty()) {
						comboBox.show();
					}
					editor.setText(text);
					editor.positionCaret(position);
				}
			}
		};
		comboBox.setOnKeyReleased(new WeakEventHandler<>(keyEventHandler));

		focusChangeListener = (observable, oldValue, newValue) -> {
			if (!newValue) {
				if (comboBox.getSelectionModel().getSelectedItem() != null) {
					comboBox.getEditor().setText(stringConverter.toString(comboBox.getSelectionModel().getSelectedItem()));
				}
			}
		};
		comboBox.getEditor().focusedProperty().addListener(new WeakChangeListener<>(focusChangeListener));

		changeListener = (observable, oldValue, newValue) -> {
			// Only a value that differs from the current item commits, so the select call in
			// updateItem, which re-selects the same item, triggers no commit.
			if (newValue != null && !newValue.equals(getItem())) {
				getTableRow();
				getTableColumn();
				getTableView().edit(getTableRow().getIndex(), getTableColumn());
				commitEdit(newValue);
			}
		};
		comboBox.getSelectionModel().selectedItemProperty().addListener(new WeakChangeListener<>(changeListener));

		// Up and Down presses are consumed at the cell so they do not reach the table while the
		// combo box is in use.
		keyPressedHandler = event -> {
			if (event.getCode() == KeyCode.DOWN || event.getCode() == KeyCode.UP) {
				event.consume();
			}
		};
		this.setOnKeyPressed(new WeakEventHandler<>(keyPressedHandler));
	}

	@Override
	protected void updateItem(S item, boolean empty) {
		super.updateItem(item, empty);
		if (!empty) {
			setGraphic(comboBox);
			comboBox.getSelectionModel().select(getItem());
		} else {
			setGraphic(null);
		}
	}
}
