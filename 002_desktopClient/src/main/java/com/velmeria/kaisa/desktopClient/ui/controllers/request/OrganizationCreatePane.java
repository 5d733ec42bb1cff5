/*
 * Builds a create form for an organization object, using the type ORGANIZATIONS if the server
 * knows it and ORG otherwise. It adds a required short name, a phone number, a multi-line address,
 * and a postal index row only when the chosen type has a PINDEX attribute. Each control carries
 * its Attribute as user data and is added to getControls().
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.request;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.CssUtil;

import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class OrganizationCreatePane extends CreatePane {
    public OrganizationCreatePane() {
        // A null result for ORGANIZATIONS falls back to ORG; the lookup for ORGANIZATIONS is made
        // twice.
        objType = KaisaServer.getObjectTypeBySystemName("ORGANIZATIONS") != null ?
                KaisaServer.getObjectTypeBySystemName("ORGANIZATIONS") :
                KaisaServer.getObjectTypeBySystemName("ORG");

        HBox hBox = ComponentUtil.createHBox();
        vbMain.getChildren().add(hBox);
        hBox.getChildren().add(ComponentUtil.createLabel("Сокращенное наименование:", 120));

        TextField textField = new TextField();
        textField.setUserData(objType.getAttributeBySystemName("SHORTNAME"));
        VBox vBox = ComponentUtil.createColumnVBox(textField);
        HBox.setHgrow(vBox, Priority.ALWAYS);
        hBox.getChildren().add(vBox);
        getControls().add(textField);

        // Only the short name is marked required and coloured; phone, address and index may stay
        // empty.
        textField.getProperties().put("required", "Сокращенное наименование");
        CssUtil.addAttributeColor(textField, "LightCyan");

        hBox = ComponentUtil.createHBox();
        vbMain.getChildren().add(hBox);
        hBox.getChildren().add(ComponentUtil.createLabel("Телефон:", 120));

        textField = new TextField();
        textField.setUserData(objType.getAttributeBySystemName("PHONE"));
        vBox = ComponentUtil.createColumnVBox(textField);
        HBox.setHgrow(vBox, Priority.ALWAYS);
        hBox.getChildren().add(vBox);
        getControls().add(textField);

        hBox = ComponentUtil.createHBox();
        vbMain.getChildren().add(hBox);
        hBox.getChildren().add(ComponentUtil.createLabel("Адрес:", 120));

        TextArea textArea = new TextArea();
        textArea.setUserData(objType.getAttributeBySystemName("ADDRESS"));
        vBox = ComponentUtil.createColumnVBox(textArea);
        HBox.setHgrow(vBox, Priority.ALWAYS);
        hBox.getChildren().add(vBox);
        getControls().add(textArea);

        // Types without a PINDEX attribute get no index row at all, rather than a row whose
        // control has null user data.
        if (objType.getAttributeBySystemName("PINDEX") != null) {
            hBox = ComponentUtil.createHBox();
            vbMain.getChildren().add(hBox);
            hBox.getChildren().add(ComponentUtil.createLabel("Индекс:", 120));

            TextField textFieldP = new TextField();
            textFieldP.setUserData(objType.getAttributeBySystemName("PINDEX"));
            vBox = ComponentUtil.createColumnVBox(textFieldP);
            HBox.setHgrow(vBox, Priority.ALWAYS);
            hBox.getChildren().add(vBox);
            getControls().add(textFieldP);
        }
    }
}
