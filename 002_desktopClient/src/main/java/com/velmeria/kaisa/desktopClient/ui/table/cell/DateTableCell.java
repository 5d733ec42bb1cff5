/*
 * Shows a date attribute as wrapping Text and edits it with a DatePicker, while the item itself
 * stays a String. The item is parsed with Loader.dateTimeFormatter to fill the picker. Committed
 * text is parsed the same way and reformatted with Loader.dateTimeFormatterToString. The owning
 * TablePane is told which cell is editing, and Enter or Tab in the picker commits and asks the
 * pane to move the cursor.
 */
package com.velmeria.kaisa.desktopClient.ui.table.cell;

import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.table.TablePane;
import com.velmeria.kaisa.desktopClient.util.DatePickerFactory;
import com.velmeria.kaisa.model.Obj;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import javafx.application.Platform;
import javafx.scene.control.DatePicker;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Text;

public class DateTableCell<T, S> extends BaseAttributeTableCell<T, S> {
	private TablePane objectsListPane;
	private DatePicker datePicker;
	private Text text;

	public DateTableCell(TablePane objectsListPane) {
		this.objectsListPane = objectsListPane;
	}

	@Override
	public void startEdit(){
		Obj obj = (Obj) getTableRow().getItem();
		if (!isEmpty() && (obj == null || obj.isEditable())) {
			super.startEdit();
			if (datePicker == null) {
				createDatePicker();
			}
			datePicker.setValue(getString() != null ? LocalDate.parse(getString(), Loader.dateTimeFormatter) : null);
			setText(null);
			setGraphic(datePicker);
			objectsListPane.setEditingCell(this);
			// Focus and select-all are deferred until after the picker has been placed as the
			// graphic.
			Platform.runLater(() -> {
				datePicker.requestFocus();
				datePicker.getEditor().selectAll();
			});
		}
	}

	@Override
	public void cancelEdit(){
		super.cancelEdit();
		setGraphic(text);
		text.setText(getString());
		objectsListPane.setEditingCell(null);
	}

	public boolean commit(){
		boolean res = false;
		if (datePicker != null) {
			try {
				String text = (datePicker.getEditor().getText());
				// An unchanged value, with null and empty text counted as equal, cancels the edit
				// instead of committing it.
				if ((text == null && getString() == null) || (text != null && text.equals(getString())) || (getString() != null && getString().equals(text)) || (getString() == null && text !=null && text.isEmpty()) || (text == null && getString() !=null && getString().isEmpty())) {
					cancelEdit();
				} else if(text != null && !text.isEmpty()) { // если изменения ввведены и не пусты))
					LocalDate newValue = LocalDate.parse(text, Loader.dateTimeFormatter);
					// Text is parsed with one formatter and stored with another, so the stored
					// string can differ in format from what was typed.
					commitEdit((S) newValue.format(Loader.dateTimeFormatterToString));
				} else {
					commitEdit(null);
				}
				res = true;
			} catch (DateTimeParseException ex) {
				cancelEdit();
			}
		}
		objectsListPane.setEditingCell(null);
		return res;
	}

	@Override
	public void updateItem(S item, boolean empty){
		super.updateItem(item, empty);
		if (text == null) {
			text = new Text();
			// A preferred height of -1 is the JavaFX computed-size value, which lets the row grow
			// to fit the wrapped text.
			setPrefHeight(-1d);
			// The Text is created once per cell and bound to the column width and to the cell's
			// font and fill, so wrapping follows column resizing.
			text.wrappingWidthProperty().bind(getTableColumn().widthProperty());
			text.fontProperty().bind(fontProperty());
			text.fillProperty().bind(textFillProperty());
		}
		if (!empty) {
			if (isEditing()) {
				if (datePicker != null && getString() != null) {
					datePicker.setValue(LocalDate.parse(getString(), Loader.dateTimeFormatter));
				}
				setText(null);
				setGraphic(datePicker);
				Platform.runLater(getTableView()::requestFocus);
			} else {
				setGraphic(text);
				text.setText(getString());
			}
		}
	}

	private void createDatePicker() {
		datePicker = DatePickerFactory.create();
		if (getString() != null) {
			datePicker.setValue(LocalDate.parse(getString(), Loader.dateTimeFormatter));
		}
		datePicker.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (isEditing() && (event.getCode().equals(KeyCode.ENTER) || event.getCode().equals(KeyCode.TAB))) {
				if (commit()) {
					objectsListPane.moveCursor(event);
				}
			} else if (event.getCode().equals(KeyCode.ESCAPE)) {
				cancelEdit();
			}
		});
		datePicker.setOnAction(event -> commit()); // закрытие вызывает commit()
	}

	@Override
	public String getString() {
		return (String) getItem();
	}
}
