/*
 * One row of a StampBox: a non-collapsible titled pane whose title graphic is a delete button and
 * whose body holds a dictionary combobox and an add button. Adding and deleting act on the owning
 * StampBox, which keeps the shared maps and renumbers the titles.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.request;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox.DictionaryCombobox;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.model.Dictionary;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;

public class StampPane extends TitledPane {

    private final StampBox stampBox;
    /**
     * Kept in fields so the handlers stay strongly reachable for the pane's lifetime; the delete
     * button reaches its handler only through a WeakEventHandler, which alone would let it be
     * collected.
     */
    private EventHandler<ActionEvent> deleteEvent;
    private EventHandler<ActionEvent> addEvent;
    private Long serial;
    private Dictionary stampV;
    private Button btnDelete;
    private Button btnAdd;
    private DictionaryCombobox dbc;

    public StampPane(Long serial, Dictionary stamp, StampBox filesBox) {
        this.stampBox = filesBox;
        this.stampV = stamp;
        this.serial = serial;
        HBox hbFile = new HBox(2);
        setContent(hbFile);
        setCollapsible(false);

        deleteEvent = (ActionEvent event) -> {
            // The last remaining entry cannot be deleted, so this button never empties the box.
            if (stampBox.getChildren().size() <= 1) {
                return;
            }
            int i = Dialogs.showConfirmation("Удаление конверта/марки", "Вы точно хотите удалить запись?");
            // Only a confirmation result of 1 proceeds; removal from the children comes first so
            // renameStamps numbers only the panes left.
            if (i == 1) {
                stampBox.getChildren().remove(StampPane.this);
                stampBox.renameStamps();
                // Only positive serials are recorded in removed, and the recorded value is read
                // from the combobox at this moment.
                if(getSerial() > 0) {
                    stampBox.getRemoved().put(getSerial(), getStampV());
                }
                stampBox.getStamps().remove(getSerial());
            }
        };

        btnDelete = new Button("x");
        btnDelete.setOnAction(new WeakEventHandler<>(deleteEvent));
        setGraphic(btnDelete);

        dbc = new DictionaryCombobox(KaisaServer.getObjectTypeBySystemName("ENVELOPERS"));
        ComponentUtil.setNodeWidth(dbc, 682d);
        hbFile.getChildren().add(dbc);

        addEvent = event -> {
            stampBox.add();
        };

        btnAdd = ButtonUtil.buildButton("Files-44.png", addEvent);
        btnAdd.setTooltip(ButtonUtil.getTooltip("Добавить"));
        hbFile.getChildren().add(btnAdd);

        // A given stamp preselects its id and shows its name; otherwise the combobox starts empty.
        if (stamp != null) {
            dbc.setDictionaryID(stamp.getId());
            dbc.setText(stamp.getName());
        }
    }

    public Long getSerial() {
        return serial;
    }

    public void setSerial(Long serial) {
        this.serial = serial;
    }

    /**
     * Built anew from the combobox on each call, so later edits are included.
     */
    public Dictionary getStampV() {
        return new Dictionary(this.dbc.getDictionaryID(), this.dbc.getText());
    }

    public void setStampV(Dictionary stampV) {
        this.stampV = stampV;
    }

    public void disableFields() {
        dbc.setDisable(true);
        btnAdd.setDisable(true);
    }

}
