/*
 * Marks unsaved rows and edited attribute values through style classes, and gives subclasses a
 * text form of the item. A row counts as inserted when its FavoriteTable or Obj has a null id;
 * otherwise an Obj row's cell gets the changed style when the Obj reports the column's Attribute
 * as edited.
 */
package com.velmeria.kaisa.desktopClient.ui.table.cell;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.FavoriteTable;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.util.StringUtils;

import javafx.scene.control.TableCell;

public class BaseAttributeTableCell<S, T> extends TableCell<S, T> {
	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		if (empty) {
			setText(null);
			setGraphic(null);
			// Cells are reused across rows, so both style classes are cleared when the cell goes
			// empty; otherwise a former row's highlight would stay.
			getStyleClass().removeAll("insertedCell", "changedCell");
		} else {
			if (getTableRow().getItem() instanceof FavoriteTable) {
				FavoriteTable favoriteTable = getTableRow() == null ? null : (FavoriteTable) getTableRow().getItem();
				if (favoriteTable != null && favoriteTable.getId() == null) {
					if (!getStyleClass().contains("insertedCell")) {
						getStyleClass().add("insertedCell");
					}
				} else {
					getStyleClass().remove("insertedCell");
				}
			} else {
				Attribute attr = (Attribute) getTableColumn().getUserData();
				Obj obj = getTableRow() == null ? null : (Obj) getTableRow().getItem();
				if ((obj != null) && (obj.getId() == null)) {
					if (!getStyleClass().contains("insertedCell")) {
						getStyleClass().add("insertedCell");
					}
				} else {
					// An inserted row takes only the inserted style, and the changed style is
					// decided only for saved rows.
					getStyleClass().remove("insertedCell");
					if (obj != null && attr != null && obj.isEdited(attr.getId())) {
						if (!getStyleClass().contains("changedCell")) {
							getStyleClass().add("changedCell");
						}
					} else {
						getStyleClass().remove("changedCell");
					}
				}
			}
		}
	}

	/**
	 * Takes a String item as is, or a Dictionary item's name, and strips HTML tags through
	 * StringUtils; any other item type leaves the source null.
	 */
	protected String getString() {
		String source = null;
		if (getItem() != null) {
			if (getItem() instanceof String) {
				source = (String) getItem();
			} else if (getItem() instanceof Dictionary) {
				Dictionary hmValue = (Dictionary) getItem();
				source = hmValue.getName();
			}
		}
		return StringUtils.deleteHtmlTags(source);
	}
}
