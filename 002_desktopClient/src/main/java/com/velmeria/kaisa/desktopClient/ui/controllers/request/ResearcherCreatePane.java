/*
 * Builds a form for creating a researcher object on top of CreatePane, adding labelled rows to the
 * inherited vbMain. Each input carries an attribute of the RESEACHER type as its user data and is
 * registered through getControls(). This lets the shared create logic map the values to that
 * attribute. Surname and name are marked required and highlighted. The postcode and phone rows,
 * and the wording of the address label, depend on whether the server-side type defines the PINDEX
 * and HOMEPHONE attributes.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.request;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.DatePickerFactory;

import javafx.scene.control.DatePicker;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Форма добавления исследователя.
 */
public class ResearcherCreatePane extends CreatePane {

    public ResearcherCreatePane() {
        // Opens with super() so CreatePane sets up vbMain and the control list before rows are
        // added.
        super();
        // Sets the inherited objType to the type with system name RESEACHER; every attribute
        // lookup in this constructor depends on it.
        objType = KaisaServer.getObjectTypeBySystemName("RESEACHER");
        HBox hBox = ComponentUtil.createHBox();
        vbMain.getChildren().add(hBox);
        hBox.getChildren().add(ComponentUtil.createLabel("Фамилия:", 120.0));

        TextField textField = new TextField();
        textField.setUserData(objType.getAttributeBySystemName("SURNAME"));
        VBox vBox = ComponentUtil.createColumnVBox(textField);
        HBox.setHgrow(vBox, Priority.ALWAYS);
        hBox.getChildren().add(vBox);
        getControls().add(textField);
        // The "required" property holds the field's display name. Surname and name are the only
        // required fields, and both are also coloured LightCyan.
        textField.getProperties().put("required", "Фамилия");
        CssUtil.addAttributeColor(textField, "LightCyan");

        hBox = ComponentUtil.createHBox();
        vbMain.getChildren().add(hBox);
        hBox.getChildren().add(ComponentUtil.createLabel("Имя:", 120.0));

        textField = new TextField();
        textField.setUserData(objType.getAttributeBySystemName("NAME"));
        vBox = ComponentUtil.createColumnVBox(textField);
        HBox.setHgrow(vBox, Priority.ALWAYS);
        hBox.getChildren().add(vBox);
        getControls().add(textField);
        textField.getProperties().put("required", "Имя");
        CssUtil.addAttributeColor(textField, "LightCyan");

        hBox = ComponentUtil.createHBox();
        vbMain.getChildren().add(hBox);
        hBox.getChildren().add(ComponentUtil.createLabel("Отчество:", 120.0));

        textField = new TextField();
        textField.setUserData(objType.getAttributeBySystemName("PATRONYMIC"));
        vBox = ComponentUtil.createColumnVBox(textField);
        HBox.setHgrow(vBox, Priority.ALWAYS);
        hBox.getChildren().add(vBox);
        getControls().add(textField);

        hBox = ComponentUtil.createHBox();
        vbMain.getChildren().add(hBox);
        hBox.getChildren().add(ComponentUtil.createLabel("Дата рождения:", 120.0));

        DatePicker datePicker = DatePickerFactory.create();
        datePicker.setUserData(objType.getAttributeBySystemName("BIRTHDATE"));
        vBox = ComponentUtil.createColumnVBox(datePicker);
        HBox.setHgrow(vBox, Priority.ALWAYS);
        hBox.getChildren().add(vBox);
        getControls().add(datePicker);

        hBox = ComponentUtil.createHBox();
        vbMain.getChildren().add(hBox);
        // If the type has no HOMEPHONE attribute, the address label also mentions a phone, and no
        // separate phone row is added further down.
        if (objType.getAttributeBySystemName("HOMEPHONE") != null) {
            hBox.getChildren().add(ComponentUtil.createLabel("Домашний адрес:", 120.0));
        } else {
            hBox.getChildren().add(ComponentUtil.createLabel("Домашний адрес, телефон:", 120.0));
        }

        TextArea textArea = new TextArea();
        // The multi-line address area is always shown and is mapped to HOMEADDRESS.
        textArea.setUserData(objType.getAttributeBySystemName("HOMEADDRESS"));
        vBox = ComponentUtil.createColumnVBox(textArea);
        HBox.setHgrow(vBox, Priority.ALWAYS);
        hBox.getChildren().add(vBox);
        getControls().add(textArea);

        // The postcode row is only built when the type defines PINDEX, so the form adapts to the
        // attributes the server reports.
        if (objType.getAttributeBySystemName("PINDEX") != null) {
            hBox = ComponentUtil.createHBox();
            vbMain.getChildren().add(hBox);
            hBox.getChildren().add(ComponentUtil.createLabel("Индекс:", 120.0));

            TextField textFieldP = new TextField();
            textFieldP.setUserData(objType.getAttributeBySystemName("PINDEX"));
            vBox = ComponentUtil.createColumnVBox(textFieldP);
            HBox.setHgrow(vBox, Priority.ALWAYS);
            hBox.getChildren().add(vBox);
            getControls().add(textFieldP);
        }

        // The phone row depends on the same HOMEPHONE check as the address label above, so exactly
        // one of the two ways of entering a phone is offered.
        if (objType.getAttributeBySystemName("HOMEPHONE") != null) {
            hBox = ComponentUtil.createHBox();
            vbMain.getChildren().add(hBox);
            hBox.getChildren().add(ComponentUtil.createLabel("Телефон:", 120.0));

            TextField textFieldP = new TextField();
            textFieldP.setUserData(objType.getAttributeBySystemName("HOMEPHONE"));
            vBox = ComponentUtil.createColumnVBox(textFieldP);
            HBox.setHgrow(vBox, Priority.ALWAYS);
            hBox.getChildren().add(vBox);
            getControls().add(textFieldP);
        }
    }
}
