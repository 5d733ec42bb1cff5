/*
 * Builds a repeatable group of dialog fields. Each group is a non-collapsible titled pane that
 * holds one DBField for each FieldMeta, and one shared Add/Delete button row sits only in the last
 * pane. Call build() after construction: it reads the group title and adds the first pane. Adding
 * and deleting panes share the counter count, which numbers the pane titles and suffixes each
 * field's system name, so fields in the second pane end in "_2".
 */
package com.velmeria.kaisa.desktopClient.ui.docking.dialog.field;

import com.velmeria.kaisa.desktopClient.builder.DBFieldBuilder;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.DBDialog;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.FieldMeta;

import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class DBGroupField extends VBox {

    private DBDialog dbDialog;
    private List<FieldMeta> fieldMetas;

    HBox hbButtons;
    Button btnAdd, btnDelete;
    private String title;
    EventHandler<ActionEvent> btnAddEventHandler, btnDeleteEventHandler;
    ListChangeListener<Node> changeListener;
    int count;

    public DBGroupField(DBDialog dbDialog, List<FieldMeta> fieldMetas) {
        this.dbDialog = dbDialog;
        this.fieldMetas = fieldMetas;
    }

    public DBGroupField build() {
        // fieldMetas must not be empty; an empty list makes get(0) throw. Every FieldMeta in the
        // group is assumed to share this group name.
        title = fieldMetas.get(0).getGroupName();

        hbButtons = new HBox(2d);
        HBox.setHgrow(hbButtons, Priority.ALWAYS);
        hbButtons.setAlignment(Pos.BASELINE_RIGHT);
        btnAdd = new Button(MessageUtil.getMessage("dialogStageMessages", "btnAdd"));
        btnAddEventHandler = event -> addGroupPane();
        // The lambda is kept in a field because WeakEventHandler holds it only weakly; without
        // that strong reference it could be garbage collected and the button would stop
        // responding.
        btnAdd.setOnAction(new WeakEventHandler<>(btnAddEventHandler));
        hbButtons.getChildren().add(btnAdd);
        btnDelete = new Button(MessageUtil.getMessage("dialogStageMessages", "btnDelete"));
        btnDeleteEventHandler = event -> deleteGroupPane();
        btnDelete.setOnAction(new WeakEventHandler<>(btnDeleteEventHandler));

        // the delete button is shown only while there is more than one group pane
        changeListener = c -> {
            if (getChildren().size() > 1) {
                if (!hbButtons.getChildren().contains(btnDelete)) {
                    hbButtons.getChildren().add(btnDelete);
                }
            } else {
                hbButtons.getChildren().remove(btnDelete);
            }
        };
        // changeListener is kept in a field for the same reason as the button handlers.
        getChildren().addListener(new WeakListChangeListener<>(changeListener));
        addGroupPane();
        return this;
    }


    private void addGroupPane() {
        // A node can have only one parent, so hbButtons is detached from every existing pane
        // before it is appended to the new last pane.
        deleteButtons();
        count++;
        TitledPane titledPane = new TitledPane();
        titledPane.setText(title + " №" + count);
        titledPane.setExpanded(true);
        titledPane.setCollapsible(false);
        VBox vbContent = new VBox(5d);
        fieldMetas.forEach(f -> {
            // For example, in the third pane count is 3, so each field gets serial 3 and a system
            // name like "name_3".
            DBField dbField = new DBFieldBuilder(dbDialog, f)
                    .setSerial(count).build();
            dbField.setSystemName(dbField.getSystemName() + "_" + count);
            vbContent.getChildren().add(dbField);
        });

        // buildParams runs only after every field of the pane has been created. It runs before
        // hbButtons is appended, so the cast to DBField holds for each child.
        vbContent.getChildren().forEach(field -> ((DBField)field).buildParams());
        vbContent.getChildren().add(hbButtons);
        titledPane.setContent(vbContent);
        getChildren().add(titledPane);

        if (getParent() != null) {
        }
    }

    private void deleteGroupPane() {
        // Decrementing lets the next added pane reuse the number. With panes №1 to №3, a delete
        // sets count to 2 and the next add creates №3 again.
        count--;

        // Removing the last pane fires the change listener, which hides Delete once only one pane
        // remains. The button row is then reattached to the new last pane.
        getChildren().remove(getChildren().size() -1);
        ((VBox)((TitledPane)getChildren().get(getChildren().size() -1)).getContent()).getChildren().add(hbButtons);
    }

    private void deleteButtons() {
        // This relies on every child being a TitledPane with VBox content, which addGroupPane
        // ensures.
        getChildren().forEach(p -> ((VBox)((TitledPane)p).getContent()).getChildren().remove(hbButtons));
    }

}
