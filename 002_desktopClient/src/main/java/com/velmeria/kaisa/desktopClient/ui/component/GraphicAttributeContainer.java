/*
 * Builds a fixed, non-collapsible titled panel where the user picks an attribute for a chart and,
 * when operations are offered, an analytic operation plus an "absolute" flag. Each control's
 * current selection is bound one way into a shared DefaultReportData, so callers read the choices
 * from getData() instead of querying the controls. The constructor needs the object type, the
 * attribute list and the operations up front. Afterwards only the attribute list can be swapped,
 * through setAttributes. When the operations list is empty, the operation row and the checkbox are
 * still built and bound but are never added to the layout.
 */
package com.velmeria.kaisa.desktopClient.ui.component;

import com.velmeria.kaisa.desktopClient.converter.AttributeStringConverter;
import com.velmeria.kaisa.desktopClient.converter.OperationStringConverter;
import com.velmeria.kaisa.desktopClient.model.AnalyticOperation;
import com.velmeria.kaisa.desktopClient.model.DefaultReportData;
import com.velmeria.kaisa.desktopClient.ui.FilteredComboBox;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.ObjType;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Контейнер выбора атрибута для графика.
 */
public class GraphicAttributeContainer extends TitledPane {
    FilteredComboBox<Attribute> attributeComboBox;
    FilteredComboBox<AnalyticOperation> operationComboBox;
    CheckBox cbAbsolute;
    HBox operationHBox;
    /**
     * Its properties are bound to the controls below, so they follow the UI and cannot be set
     * directly while bound.
     */
    DefaultReportData data = new DefaultReportData();
    Label lblAttribute;
    Label lblOperation;

    public GraphicAttributeContainer(ObjType objType, ObservableList<Attribute> attributes, List<AnalyticOperation> operations, String numberField) {
        VBox vbData = new VBox(5);
        lblAttribute = new Label(MessageUtil.getMessage("objectListReportParamsStageMessages", "clmAttribute") + ":");
        lblAttribute.setMinWidth(70);
        lblOperation = new Label(MessageUtil.getMessage("objectListReportParamsStageMessages", "clmOperation") + ":");
        lblOperation.setMinWidth(100);
        setContent(vbData);
        setExpanded(true);
        setCollapsible(false);

        attributeComboBox = new FilteredComboBox(attributes);
        attributeComboBox.setStringConverter(new AttributeStringConverter(objType, numberField));
        // One-way binding: every selection change in the combo box is written into data, and
        // clearing the selection puts null there.
        data.attributeProperty().bind(attributeComboBox.getSelectionModel().selectedItemProperty());
        HBox hbAttributes = new HBox(5);
        hbAttributes.setAlignment(Pos.CENTER_LEFT);
        hbAttributes.getChildren().addAll(lblAttribute, attributeComboBox);
        vbData.getChildren().add(hbAttributes);

        operationComboBox = new FilteredComboBox(FXCollections.observableList(operations));
        operationComboBox.setStringConverter(new OperationStringConverter(operations));
        data.operationProperty().bind(operationComboBox.getSelectionModel().selectedItemProperty());
        // Preselects the first operation so data starts with a non-null operation; with an empty
        // list nothing is selected and the value stays null.
        operationComboBox.getSelectionModel().selectFirst();

        cbAbsolute = new CheckBox(MessageUtil.getMessage("objectListReportParamsStageMessages", "clmAbsolute"));
        data.absoluteProperty().bind(cbAbsolute.selectedProperty());

        // When there are no operations, operationHBox stays null and getOperationHBox returns
        // null.
        if (!operations.isEmpty()) {
            operationHBox = new HBox(5);
            operationHBox.setAlignment(Pos.CENTER_LEFT);
            operationHBox.getChildren().addAll(lblOperation, operationComboBox);
            vbData.getChildren().addAll(operationHBox, cbAbsolute);
        }
    }

    public FilteredComboBox<Attribute> getAttributeComboBox() {
        return attributeComboBox;
    }

    public FilteredComboBox<AnalyticOperation> getOperationComboBox() {
        return operationComboBox;
    }

    public DefaultReportData getData() {
        return data;
    }

    public void setAttributes(ObservableList<Attribute> attributes) {
        // Replaces the choices inside the same combo box, so the binding to data stays attached.
        attributeComboBox.setNewItems(attributes);
    }

    public HBox getOperationHBox() {
        return operationHBox;
    }

    public Label getLblAttribute() {
        return lblAttribute;
    }

    public Label getLblOperation() {
        return lblOperation;
    }

    public CheckBox getCbAbsolute() {
        return cbAbsolute;
    }

    public void setCbAbsolute(CheckBox cbAbsolute) {
        this.cbAbsolute = cbAbsolute;
    }

}
