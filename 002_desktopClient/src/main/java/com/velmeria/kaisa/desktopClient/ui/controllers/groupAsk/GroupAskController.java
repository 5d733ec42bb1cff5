/*
 * Controller for the dialog that creates several requirement objects at once. init reads the ASK
 * object type and the command's object, then builds a GroupAskPane that reads both through the
 * getters and fills itself from that object. It also adds Create and Cancel buttons, and Create
 * runs the pane's required-field check followed by its save. The wait overlay is shown and hidden
 * through wpMain.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.groupAsk;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.controllers.AbstractController;
import com.velmeria.kaisa.desktopClient.ui.controllers.AdvancePaneController;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Контроллер добавления нескольких требований
 */
public class GroupAskController extends AbstractController implements AdvancePaneController {

	@FXML
	public WaitPane wpMain;
	@FXML
	public BorderPane bpMain;
	@FXML
	public HBox hbButton;

	private GroupAskPane groupAskPane;
	private ObjType objType;
	private Obj obj;
	private EventHandler<ActionEvent> createEvent;
	private EventHandler<ActionEvent> cancelEvent;

	@Override
	public void init(WindowData window, Command command, double height, double width, Object... params) {
		// objType and obj must be set before the pane is constructed, because GroupAskPane reads
		// them in its constructor.
		objType = KaisaServer.getObjectTypeBySystemName("ASK");
		obj = command.getObj();

        wpMain.setMaxHeight(height);
        wpMain.setMaxWidth(width);

		groupAskPane = new GroupAskPane(this);
		bpMain.setCenter(groupAskPane);

		createButtons();
		// Fills the pane from obj. The next statement also needs wpMain to be attached to a scene
		// whose window is a Stage, or getScene() returns null.
		loadData();
        ((Stage)wpMain.getScene().getWindow()).setResizable(false);
	}

	private void createButtons() {
		Button btnCreate = new Button("Создать");
		// The buttons get WeakEventHandler wrappers, so only the strong references in createEvent
		// and cancelEvent keep the handlers alive. Without these fields the handlers could be
		// garbage-collected and the buttons would stop reacting.
		createEvent = event -> {
			if (groupAskPane.isRequiredAttributeFilled()) {
				groupAskPane.saveLogic(event);
			}
		};
		btnCreate.setOnAction(new WeakEventHandler<>(createEvent));
		ComponentUtil.setNodeWidth(btnCreate, 170d);

		Button btnCancel = new Button("Отмена");
		cancelEvent = this::close;
		btnCancel.setOnAction(new WeakEventHandler<>(cancelEvent));
		ComponentUtil.setNodeWidth(btnCancel, 170d);

		hbButton.getChildren().addAll(btnCreate, btnCancel);
	}

	private void loadData() {
		if (groupAskPane != null) {
			groupAskPane.loadData();
		}
	}

	@Override
	public void setText() {
	}

	@Override
	public void showWait() {
		wpMain.showWait();
	}

	@Override
	public void hideWait() {
		wpMain.hideWait();
	}

	public ObjType getObjType() {
		return objType;
	}

	public Obj getObj() {
		return obj;
	}
}
