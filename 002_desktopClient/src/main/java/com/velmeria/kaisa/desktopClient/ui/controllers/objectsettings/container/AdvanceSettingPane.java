/*
 * Shows a small form for editing an AdvancePaneSetting: a title text field plus show-title and
 * expanded check boxes, each filled from the setting when the pane is built. Save copies all three
 * values back into that same object and closes the window, so the AdvancePane that opened it sees
 * them through its getters. Nothing is written before Save is pressed.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.container;

import com.velmeria.kaisa.desktopClient.model.setting.AdvancePaneSetting;
import com.velmeria.kaisa.desktopClient.ui.component.AbstractWindowPane;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class AdvanceSettingPane extends AbstractWindowPane {
    
    /**
     * This is the object owned by the AdvancePane that opened the dialog, not a copy made here.
     */
    private AdvancePaneSetting setting;

    private TextField tfTitle;
    private CheckBox cbExpanded;
    private CheckBox cbShowTitle;
    //buttons
    private EventHandler<ActionEvent> saveEvent;
    private EventHandler<ActionEvent> cancelEvent;
                

    public AdvanceSettingPane(AdvancePaneSetting setting) {
        super();
        this.setting = setting;
        GUI();
    }

    /**
     * Puts the field and check boxes in the center and the right-aligned Save and Cancel buttons
     * at the bottom. All labels come from the objectSettingsStageMessages bundle, and
     * ResourceBundle.getString throws if a key is missing.
     */
    private void GUI(){
        ResourceBundle rb  = MessageUtil.getResourceBundle("objectSettingsStageMessages");
        BorderPane bpMain = new BorderPane();
        bpMain.setPadding(new Insets(10));
        VBox vbMain = new VBox(10);

        HBox hBox = ComponentUtil.createHBox();
        tfTitle = new TextField(setting.getTitle());
        HBox.setHgrow(tfTitle, Priority.ALWAYS);
        VBox vbTitle = ComponentUtil.createLabel(rb.getString("tfTitle"),100.0);
        vbTitle.setAlignment(Pos.CENTER_RIGHT);
        hBox.getChildren().addAll(vbTitle, tfTitle);
        vbMain.getChildren().add(hBox);

        cbExpanded = new CheckBox(rb.getString("cbExpanded"));
        cbExpanded.setSelected(setting.isExpanded());
        cbShowTitle = new CheckBox(rb.getString("cbShowTitle"));
        cbShowTitle.setSelected(setting.isShowTitle());
        vbMain.getChildren().addAll(cbShowTitle, cbExpanded);

        bpMain.setCenter(vbMain);
        
        saveEvent = event -> doSave(event);
        Button btnSave = ButtonUtil.buildTextButton(rb.getString("btnSave"), saveEvent);
        // As the default button, Save also fires when Enter is pressed in the form.
        btnSave.setDefaultButton(true);
        cancelEvent = event -> doCancel(event);
        Button btnCancel = ButtonUtil.buildTextButton(rb.getString("btnCancel"), cancelEvent);      
        HBox hbButton = ComponentUtil.createHBox();
        hbButton.setAlignment(Pos.CENTER_RIGHT);
        hbButton.setPadding(new Insets(10, 0, 0, 0));
        hbButton.getChildren().addAll(btnSave,btnCancel);

        bpMain.setBottom(hbButton);
        
        getChildren().add(bpMain);
    }
    
    /**
     * Overwrites all three values, even unchanged ones, and then calls close with the same event.
     */
    public void doSave(ActionEvent event){
        setting.setTitle(tfTitle.getText());
        setting.setExpanded(cbExpanded.isSelected());
        setting.setShowTitle(cbShowTitle.isSelected());
        close(event);
    }
    
    
}
