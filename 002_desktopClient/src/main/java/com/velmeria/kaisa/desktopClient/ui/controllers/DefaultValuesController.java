/*
 * Shows a read-only table of the stored default values for an object type in the current language.
 * init builds three text columns and fetches both plain and group defaults from KaisaServer. It
 * flattens them into DefaultValue rows, skipping empty values. When there are no rows the table's
 * items are set to null, which both disables Clear through a binding and shows the placeholder.
 * onClear deletes the stored defaults through Loader and empties the table the same way.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.DefaultValue;
import com.velmeria.kaisa.model.ObjType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.stage.Stage;

public class DefaultValuesController {

    @FXML
    TableView<DefaultValue> tvAttributes;
    @FXML
    Button btnClear;
    @FXML
    Button btnClose;

    private TableColumn<DefaultValue, String> colTitle;
    private TableColumn<DefaultValue, String> colGroupTitle;
    private TableColumn<DefaultValue, String> colValue;

    private ObjType objType;

    public void init(ObjType objType) {
        this.objType = objType;
        // The columns are built here in code, so setText, which labels them, can only run after
        // this point; init calls it last.
        colTitle = new TableColumn();
        colTitle.setMinWidth(150);
        // PropertyValueFactory finds the "attributeTitle" value on each DefaultValue by
        // reflection, through an attributeTitleProperty() or getAttributeTitle() method.
        colTitle.setCellValueFactory(new PropertyValueFactory<>("attributeTitle"));
        colTitle.setCellFactory(TextFieldTableCell.forTableColumn());
        colTitle.setSortable(false);
        colTitle.setEditable(false);

        colGroupTitle = new TableColumn();
        colGroupTitle.setMinWidth(150);
        colGroupTitle.setCellValueFactory(new PropertyValueFactory<>("groupTitle"));
        colGroupTitle.setCellFactory(TextFieldTableCell.forTableColumn());
        colGroupTitle.setSortable(false);
        colGroupTitle.setEditable(false);

        colValue = new TableColumn();
        colValue.setMinWidth(150);
        colValue.setCellValueFactory(new PropertyValueFactory<>("value"));
        colValue.setCellFactory(TextFieldTableCell.forTableColumn());
        colValue.setSortable(false);
        colValue.setEditable(false);

        ArrayList<DefaultValue> list = new ArrayList();
        // A map from attribute id to stored value text for this object type and the current
        // language.
        HashMap<Long, String> attributeValues = KaisaServer.getDefaultValues(objType.getId(), KaisaData.language.getId());
        attributeValues.keySet().forEach(id->{
            Attribute attribute = objType.getObjectAttributeById(id);
            String value = attributeValues.get(id);
            if (value !=null && !value.isEmpty()) {
                // For these attribute types the stored value is split on colons and the second
                // segment is shown, so "a:b" displays as "b".
                if (attribute.getAttributeType() == 8 || attribute.getAttributeType() == 6 ||
                        attribute.getAttributeType() == 9 || attribute.getAttributeType() == 3133) {
                    String[] values = value.split(":");
                    // Plain attributes get an empty group title.
                    list.add(new DefaultValue(attribute.toString(), "", values[1]));
                } else {
                    list.add(new DefaultValue(attribute.toString(), "", value));
                }
            }
        });

        // Only the innermost maps of attribute id to value are used; the outer Long and Integer
        // keys are ignored, so every group entry adds its own rows.
        HashMap<Long, HashMap<Integer, HashMap<Long,String>>> groupAttributeValues = KaisaServer.getDefaultGroupValues(objType.getId(), KaisaData.language.getId());
        groupAttributeValues.values().forEach(group->{
            group.values().forEach(attr -> {
                attr.keySet().forEach(id->{
                    Attribute attribute = objType.getObjectAttributeById(id);
                    String value = attr.get(id);
                    if (value !=null && !value.isEmpty()) {
                        if (attribute.getAttributeType() == 8 || attribute.getAttributeType() == 6 ||
                                attribute.getAttributeType() == 9 || attribute.getAttributeType() == 3133) {
                            String[] values = value.split(":");

                            // Grouped rows take their group title from the attribute's group.
                            list.add(new DefaultValue(attribute.toString(), attribute.getGroup().toString(), values[1]));
                        } else {
                            list.add(new DefaultValue(attribute.toString(), attribute.getGroup().toString(), value));
                        }
                    }
                });
            });
        });

        // Null items are used instead of an empty list because the Clear binding below tests for
        // null.
        if (!list.isEmpty()) {
            tvAttributes.setItems(FXCollections.observableArrayList(list));
        } else {
            tvAttributes.setItems(null);
        }

        tvAttributes.getColumns().addAll(colTitle, colGroupTitle, colValue);
        tvAttributes.setPrefWidth(600);
        btnClear.disableProperty().bind(tvAttributes.itemsProperty().isNull());
        setText();
    }

    public void onClear(ActionEvent actionEvent) {
        // After the stored defaults are cleared, nulling the items disables Clear and brings back
        // the placeholder.
        Loader.clearDefaultValues(objType.getId());
        tvAttributes.setItems(null);
    }


    public void onClose(ActionEvent actionEvent) {
        // закрывает stage, на котором находится элемент, вызвавший событие
        Node source = (Node) actionEvent.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    public void setText() {
        ResourceBundle rb = MessageUtil.getResourceBundle("defaultValuesStageMessages");
        colTitle.setText(rb.getString("colTitle"));
        colGroupTitle.setText(rb.getString("colGroupTitle"));
        colValue.setText(rb.getString("colValue"));

        btnClose.setText(rb.getString("btnClose"));
        btnClear.setText(rb.getString("btnClear"));

        // The placeholder text is taken from another screen's message bundle.
        tvAttributes.setPlaceholder(new Label(MessageUtil.getMessage("objectListPaneMessages", "noDataFound")));
    }
}
