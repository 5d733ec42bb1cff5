/*
 * Shows ActionTableData rows in an editable table. Call addTitle, addWidth and addActionTableData
 * before build(). Columns follow the added titles, take widths in the same order, and get their
 * kind from the DBField the first row holds under each title. Check-box columns bind to each row's
 * check box and get a header check box that sets every row. Label columns show the field title
 * read-only. All other columns use ActionCell. More than 15 rows are split into 15-row pages by a
 * PagingPane.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.dialog.field;

import com.velmeria.kaisa.desktopClient.model.ActionTableData;
import com.velmeria.kaisa.desktopClient.ui.table.PagingPane;
import com.velmeria.kaisa.desktopClient.ui.table.cell.ActionCell;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class DBTableField extends VBox {

    private List<String> titles = new ArrayList<>();
    private List<Integer> widths = new ArrayList<>();
    private List<ActionTableData> actionTableDatas = new ArrayList<>();
    private TableView<ActionTableData> tvDatas;

    public Node build() {
        tvDatas = new TableView<>();
        tvDatas.setEditable(true);
        getChildren().add(tvDatas);
        // With no rows, every column falls through to the ActionCell branch.
        ActionTableData first = actionTableDatas.size() > 0 ? actionTableDatas.get(0) : null;
        int i = 0;
        for (String title : titles) {
            DBField dbField = first != null ? first.getDBField(title) : null;
            if (dbField != null && dbField instanceof DBCheckBoxField) {
                TableColumn<ActionTableData, Boolean> tcValue = new TableColumn<>();
                // Widths are used in step with titles; fewer widths than titles makes get throw
                // IndexOutOfBoundsException.
                tcValue.setPrefWidth(widths.get(i++));
                tcValue.setSortable(false);
                tcValue.setUserData(title);
                HBox hBox = new HBox(5d);
                HBox.setHgrow(hBox, Priority.ALWAYS);
                VBox.setVgrow(hBox, Priority.ALWAYS);
                hBox.setAlignment(Pos.CENTER);
                Label label = new Label(title);
                // header check box toggles the column in every row
                CheckBox checkBox = new CheckBox();
                // Iterates all rows, not only the visible page, so every row must hold a
                // DBCheckBoxField under this title or the cast fails.
                checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> actionTableDatas.forEach(data ->
                        ((DBCheckBoxField)data.getDBField(title)).getCheckBox().setSelected(newValue)));
                hBox.getChildren().addAll(label, checkBox);
                tcValue.setGraphic(hBox);
                // Returns the row check box's own property, and CheckBoxTableCell binds to it both
                // ways, so ticking the cell changes the field directly.
                tcValue.setCellValueFactory(param -> ((DBCheckBoxField)param.getValue().getDBField(title)).getCheckBox().selectedProperty());
                tcValue.setCellFactory(CheckBoxTableCell.forTableColumn(tcValue));
                tvDatas.getColumns().add(tcValue);
            } else {
                TableColumn<ActionTableData, String> tcValue = new TableColumn<>();
                tcValue.setPrefWidth(widths.get(i++));
                tcValue.setSortable(false);
                tcValue.setUserData(title);
                tcValue.setText(title);
                if (dbField != null && dbField instanceof DBLabelField) {
                    tcValue.setEditable(false);
                    // Shows the FieldMeta title rather than a value, and the column cannot be
                    // edited.
                    tcValue.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getDBFieldMeta(title).getTitle()));
                    tcValue.setCellFactory(TextFieldTableCell.<ActionTableData>forTableColumn());
                } else {
                    // No cell value factory is set for these columns; what they display comes from
                    // ActionCell.
                    tcValue.setCellFactory(col -> new ActionCell<>());
                }
                tvDatas.getColumns().add(tcValue);
            }
        }

        // Fifteen rows or fewer are all shown at once without paging.
        if (actionTableDatas.size() > 15) {
            PagingPane pagingPane = new PagingPane(15, actionTableDatas.size()) {
                @Override
                public void loadPageData(int page, int pageSize) {
                    // Pages are 1-based. For example, with 40 rows, page 3 and size 15, start is
                    // 30 and end 45 is clamped to 40, giving rows 30 to 39.
                    int start = (page - 1) * pageSize;
                    int end = start + pageSize;
                    if (end > actionTableDatas.size()) {
                        end = actionTableDatas.size();
                    }
                    tvDatas.setItems(FXCollections.observableArrayList(actionTableDatas.subList(start, end)));
                }

                @Override
                public void reloadPageData() {
                    loadPageData(getPage(), getPageSize());
                }
            };
            pagingPane.setPage(1);
            getChildren().add(pagingPane);
        } else {
            tvDatas.setItems(FXCollections.observableArrayList(actionTableDatas));
        }

        VBox.setVgrow(tvDatas, Priority.ALWAYS);
        HBox.setHgrow(tvDatas, Priority.ALWAYS);
        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);
        return this;
    }

    public List<String> getTitles() {
        return titles;
    }

    public void addTitle(String title) {
        titles.add(title);
    }

    public void addWidth(Integer width) {
        widths.add(width);
    }

    public void addActionTableData(ActionTableData data) {
        actionTableDatas.add(data);
    }

    /**
     * Collects every field of every row, including rows not on the current page.
     */
    public List<DBField> getDBFields() {
        List<DBField> fields = new ArrayList<>();
        actionTableDatas.forEach(data -> fields.addAll(data.getDbFields().values()));
        return fields;
    }

}
