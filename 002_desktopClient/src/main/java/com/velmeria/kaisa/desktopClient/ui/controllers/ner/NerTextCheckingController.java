/*
 * Hosts a NerTextCheckingPane in a WaitPane whose size is capped by the given height and width.
 * init first stores the object type resolved from the command's type id, the command's object and
 * its value map. Only then does it construct the pane with this, so the pane can read all three
 * through the getters. There are no buttons or paging here; the wait overlay is shown and hidden
 * by delegating to the WaitPane.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.ner;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.controllers.AbstractController;
import com.velmeria.kaisa.desktopClient.ui.controllers.AdvancePaneController;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.layout.BorderPane;

public class NerTextCheckingController extends AbstractController implements AdvancePaneController {

    @FXML
    public WaitPane wpMain;
    @FXML
    public BorderPane bpMain;

    private ObjType objType;
    private Obj obj;
    private Map<String, String> properties;

    @Override
    public void init(WindowData window, Command command, double height, double width, Object... params) {
        wpMain.setMaxHeight(height);
        wpMain.setMaxWidth(width);

        // All three fields are assigned before the pane is created, because NerTextCheckingPane
        // reads the object type, the object and the "textAttribute" property from this controller
        // in its constructor.
        objType = KaisaServer.getObjType(command.getObjTypeId());
        obj = command.getObj();
        properties = command.getValue();
        NerTextCheckingPane nerTextCheckingPane = new NerTextCheckingPane(this);
        bpMain.setCenter(nerTextCheckingPane);
    }

    @Override
    public void setText() {

    }

    /**
     * showWait and hideWait only toggle the WaitPane overlay around the pane.
     */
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

    public Map<String, String> getProperties() {
        return properties;
    }
}
