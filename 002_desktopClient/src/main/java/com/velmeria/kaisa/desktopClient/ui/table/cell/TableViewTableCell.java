/*
 * Embeds a nested group-records table inside one cell of an outer objects table. The column's user
 * data supplies the attribute whose group decides which records to show. The nested pane is built
 * once per cell and then reused by swapping in each new row object and record count. Three
 * listeners keep it in step with the outer table. Edit mode follows the main pane, panels appear
 * only in the selected row, and focusing the nested table selects its outer row.
 */
package com.velmeria.kaisa.desktopClient.ui.table.cell;

import com.velmeria.kaisa.desktopClient.model.setting.SettingGroupData;
import com.velmeria.kaisa.desktopClient.ui.table.GroupRecordsListPane;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;

import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;

public class TableViewTableCell <T, S> extends TableCell <T, S> {
        
    /**
     * Outer pane whose editing state this cell follows.
     */
    private ObjectsListPane olpMain;
    /**
     * Nested pane, built lazily on the first non-empty update and reused for every later row this
     * cell shows.
     */
    private GroupRecordsListPane olp;
    /**
     * The listeners are only registered through WeakChangeListener wrappers, so these fields hold
     * the strong references that keep them alive as long as the cell.
     */
    private ChangeListener<Boolean> olpMainListener;
    private ChangeListener<Number> indexChangeListener;
    private ChangeListener<Boolean> focusChangeListener;
    
    public TableViewTableCell(ObjectsListPane olpMain) {
        super();
        this.olpMain = olpMain;
    }
    
    @Override
    public void updateItem(S o, boolean empty) {
        
        super.updateItem(o, empty);
        
        if (empty) {
            setGraphic(null);
        } else {
            
            Obj obj = getTableRow() != null ? (Obj) getTableRow().getItem() : null;
            
            // The column's user data must be a SettingGroupData, and only the first attribute in
            // its list is used.
            SettingGroupData data = (SettingGroupData) getTableColumn().getUserData();
            
            Attribute attr = (Attribute) data.getSettingContainer().getAttributeList().get(0);
            if (obj != null && attr != null && attr.getGroup() != null && attr.getGroup().getId() != null) {
                
                // A missing count becomes 0.
                long groupRecordItems = obj.getGroupRecordCount(attr.getGroup().getId()) != null ? obj.getGroupRecordCount(attr.getGroup().getId()) : 0;
                HashMap<Long, GroupRecord> groupRecords = obj.getGroupRecords(attr.getGroup().getId());
                // A count of -1 falls back to the size of the loaded record map, or 0 when there
                // is none.
                if (groupRecordItems == -1) {
                    groupRecordItems = (groupRecords != null ? groupRecords.size(): 0);
                }

                Block block = attr.getObjType().getListBlockByGroupId(attr.getGroup().getId());

                // The first call builds the pane and wires the listeners once; later calls only
                // rebind it to the new object.
                if (olp == null) {

                    olp = new GroupRecordsListPane(attr.getObjType(), groupRecordItems, obj, (block != null ? block.getId() : null), attr.getGroup(), null, data);   
                    olp.build();
                    // Panels start hidden, and indexChangeListener shows them only for the
                    // selected row.
                    olp.setPanelsVisible(false);
                                                                
                    olpMainListener = (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
                        // The row is read when the event fires, not when the listener is made,
                        // because the cell may since hold a different row.
                        Obj rowObj = getTableRow() != null ? (Obj) getTableRow().getItem() : null;
                        // Editing starts only when the main pane enters edit mode and the row's
                        // object is editable; every other change cancels it.
                        if (newValue && rowObj != null && rowObj.isEditable()) {
                            olp.startEdit();
                        } else {
                            olp.cancelEdit();
                        }
                    };                    
                    olp.setMainPane(olpMain);
                    olpMain.editingProperty().addListener(new WeakChangeListener<>(olpMainListener));
                    
                    indexChangeListener = (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                        // Compares the outer table's selected index with this row's index; e.g.
                        // selecting row 3 shows panels in row 3 and hides them elsewhere.
                        olp.setPanelsVisible(newValue != null && newValue.equals(getTableRow().getIndex()));
                    };
                    
                    // clear and enter object in row
                    focusChangeListener = (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
                        if (newValue) {
                            // Already-selected rows are left alone so an existing multi-row
                            // selection survives.
                            if (getTableView().getSelectionModel().getSelectedIndex() != getTableRow().getIndex()) {
                                // if row is selected then rows could be selected and table works as usual
                                // but if row isn't selected we clear all other rows and select new one
                                if (getTableView().getSelectionModel().getSelectionMode().equals(SelectionMode.MULTIPLE)) {
                                    // In multiple mode the whole row is selected by index,
                                    // otherwise by index and this column.
                                    getTableView().getSelectionModel().clearAndSelect(getTableRow().getIndex());
                                } else {
                                    getTableView().getSelectionModel().clearAndSelect(getTableRow().getIndex(), getTableColumn());
                                }
                            }
                        }
                    };
                    getTableView().getSelectionModel().selectedIndexProperty().addListener(new WeakChangeListener<>(indexChangeListener));
                    olp.getTableView().focusedProperty().addListener(new WeakChangeListener<>(focusChangeListener));
                    
                } else {
                    olp.setObject(obj);
                    olp.setObjectsListItems(groupRecordItems);
                }
            }
            if (olp != null) {
                // Each update returns the nested table to its first page, so a reused pane doesn't
                // keep the previous row's page.
                olp.showFirstPage();
            }
            setGraphic(olp);
        }
        if (isEditing()) {
            // Focus is handed back to the outer table after the update finishes, so keyboard
            // navigation keeps working while editing.
            Platform.runLater(getTableView()::requestFocus);
        }
    }
}
