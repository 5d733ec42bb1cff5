/*
 * Fills each row's cell with icon buttons built from the Obj's listAction parameter.
 * ActionMetaUtil turns that string into ActionMeta entries, and each entry becomes a button with a
 * tooltip and an image. A click sends the action, the row's object id and its type id to
 * CommandService, together with the owning ObjectsListPane.
 */
package com.velmeria.kaisa.desktopClient.ui.table.cell;

import com.velmeria.kaisa.desktopClient.service.CommandService;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.util.ActionMetaUtil;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.model.ActionMeta;
import com.velmeria.kaisa.model.Obj;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

public class ButtonCell<T, S> extends TableCell<T, S> {
	private ObjectsListPane objectsListPane;
	/**
	 * Holds strong references to the click handlers because the buttons reach them only through
	 * WeakEventHandler; without this list the handlers could be garbage collected and the clicks
	 * would do nothing.
	 */
	private List<EventHandler> handlers = new ArrayList<>();

	public ButtonCell(ObjectsListPane objectsListPane) {
		this.objectsListPane = objectsListPane;
		this.setEditable(false);
	}

	@Override
	protected void updateItem(S item, boolean empty) {
		super.updateItem(item, empty);
		ActionMetaUtil.setErrorShown(false);
		HBox hbButtons = new HBox(5);
		if (getTableRow() == null) {
			this.setGraphic(null);
		} else {
			Obj obj = (Obj) getTableRow().getItem();
			if (obj == null || obj.getParams() == null) {
				this.setGraphic(null);
			} else {
				String listAction = (String) obj.getParams().get("listAction");
				if (listAction != null && !listAction.isEmpty()) {
					// Handlers from the previous build are dropped because their buttons are
					// replaced by the new box.
					handlers.clear();
					List<ActionMeta> actionMetas = ActionMetaUtil.generateActionList(listAction, true);
					for (ActionMeta actionMeta : actionMetas) {
						Button button = new Button();
						button.setTooltip(ButtonUtil.getTooltip(actionMeta.getText()));
						button.setGraphic(ImageUtil.createImageView(actionMeta.getUrl()));
						EventHandler<ActionEvent> handler = event -> processAction(actionMeta);
						handlers.add(handler);
						button.setOnAction(new WeakEventHandler<>(handler));
						hbButtons.getChildren().add(button);
					}
				}
				// When listAction is null or empty, the box stays empty and an empty HBox is still
				// set as the graphic.
				this.setGraphic(hbButtons);
			}
		}
	}

	private void processAction(ActionMeta action) {
		Obj obj = (Obj) getTableRow().getItem();
		CommandService.processAction(action, obj.getId(), obj.getObjTypeId(), objectsListPane);
	}
}
