/*
 * Builds a create form for an object of type MONEY with three required fields: an identifier
 * prefilled from the NPP value of a new object fetched from the server, a date that defaults to
 * today, and a sum. Each control carries its Attribute as user data and is added to getControls().
 * Three dictionary comboboxes for STATE, REQUISITES and PAYMENT are also added to the controls.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.request;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox.DictionaryCombobox;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.DatePickerFactory;
import com.velmeria.kaisa.model.Obj;

import java.time.LocalDate;

import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class MoneyCreatePane extends CreatePane {

    public MoneyCreatePane() throws Exception{
        objType = KaisaServer.getObjectTypeBySystemName("MONEY");
        HBox hBox = ComponentUtil.createHBox();
        vbMain.getChildren().add(hBox);
        hBox.getChildren().add(ComponentUtil.createLabel("Идентификатор:", 120));
        // A new object is requested from the server only to read its NPP value as the default
        // identifier.
        Obj newMoneyObj = KaisaServer.getNewObject(objType.getId());

        // The NPP value is turned into text with toString, so the new object must hold a value for
        // that attribute.
        TextField textField = new TextField(newMoneyObj.getValue(objType.getAttributeBySystemName("NPP").getId()).toString());
        // The attribute set as user data ties each control to the field it edits.
        textField.setUserData(objType.getAttributeBySystemName("NPP"));
        CssUtil.addAttributeColor(textField, "LightCyan");
        // The "required" property holds the field's display name, and LightCyan marks the field as
        // required.
        textField.getProperties().put("required", "Идентификатор");
        VBox vBox = ComponentUtil.createColumnVBox(textField);
        HBox.setHgrow(vBox, Priority.ALWAYS);
        hBox.getChildren().add(vBox);
        getControls().add(textField);

        hBox = ComponentUtil.createHBox();
        vbMain.getChildren().add(hBox);
        hBox.getChildren().add(ComponentUtil.createLabel("Дата:", 120));

        // Defaults to the current local date.
        DatePicker datePicker = DatePickerFactory.create(LocalDate.now());
        datePicker.setUserData(objType.getAttributeBySystemName("ADATE"));
        CssUtil.addAttributeColor(datePicker, "LightCyan");
        datePicker.getProperties().put("required", "Дата");
        vBox = ComponentUtil.createColumnVBox(datePicker);
        HBox.setHgrow(vBox, Priority.ALWAYS);
        hBox.getChildren().add(vBox);
        getControls().add(datePicker);

        hBox = ComponentUtil.createHBox();
        vbMain.getChildren().add(hBox);
        hBox.getChildren().add(ComponentUtil.createLabel("Сумма:", 120));

        textField = new TextField();
        textField.setUserData(objType.getAttributeBySystemName("ADDSUM"));
        CssUtil.addAttributeColor(textField, "LightCyan");
        textField.getProperties().put("required", "Сумма");
        vBox = ComponentUtil.createColumnVBox(textField);
        HBox.setHgrow(vBox, Priority.ALWAYS);
        hBox.getChildren().add(vBox);
        getControls().add(textField);

        hBox = ComponentUtil.createHBox();
        vbMain.getChildren().add(hBox);

        hBox = ComponentUtil.createHBox();
        vbMain.getChildren().add(hBox);

        // All three comboboxes use the same object type and differ only in the dictionary id set
        // on them and the attribute they edit.
        DictionaryCombobox combobox = new DictionaryCombobox(KaisaServer.getObjType(58076868l));
        combobox.dictionaryIDProperty().setValue(62931102l);
        combobox.setUserData(objType.getAttributeBySystemName("STATE"));
        getControls().add(combobox);

        combobox = new DictionaryCombobox(KaisaServer.getObjType(58076868l));
        combobox.dictionaryIDProperty().setValue(62931147l);
        combobox.setUserData(objType.getAttributeBySystemName("REQUISITES"));
        getControls().add(combobox);

        combobox = new DictionaryCombobox(KaisaServer.getObjType(58076868l));
        combobox.dictionaryIDProperty().setValue(62932852l);
        combobox.setUserData(objType.getAttributeBySystemName("PAYMENT"));
        getControls().add(combobox);
    }
}
