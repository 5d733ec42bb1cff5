/*
 * Renders a node supplied by the row's ActionTableData in place of text: the column's user data
 * holds a field title, and the row data maps that title to a field whose cell node becomes the
 * graphic.
 */
package com.velmeria.kaisa.desktopClient.ui.table.cell;

import com.velmeria.kaisa.desktopClient.model.ActionTableData;

import javafx.scene.Node;
import javafx.scene.control.TableCell;

public class ActionCell<T, S> extends TableCell<T, S> {
	@Override
	protected void updateItem(S item, boolean empty) {
		super.updateItem(item, empty);
		if (empty || getTableRow() == null) {
			setGraphic(null);
			return;
		}
		ActionTableData data = (ActionTableData) getTableRow().getItem();
		String title = (String) getTableColumn().getUserData();
		if (data != null) {
			Node node = data.getDBField(title).getCellNode();
			setGraphic(node);
		} else {
			setGraphic(null);
		}
	}
}
