/*
 * Numbers each row from 1 by adding the pane's offset to the row's index, so numbering continues
 * across pages; rows with no object show blank.
 */
package com.velmeria.kaisa.desktopClient.ui.table.cell;

import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.model.Obj;

import javafx.scene.control.TableCell;

/**
 * Read-only cell that shows a running row number instead of its own item.
 */
public class IndexCell<T, S> extends TableCell <T, S> {
    
    private ObjectsListPane objectsListPane;
    
    public IndexCell(ObjectsListPane objectsListPane) {
        super();
        this.objectsListPane = objectsListPane;
        setEditable(false);
    }
    
    @Override
    protected void updateItem(S item, boolean empty) {
        super.updateItem(item, empty);
        
        // Clearing first drops classes JavaFX adds for cells, leaving only indexedCell.
        getStyleClass().clear();
        getStyleClass().add("indexedCell");
        if (getTableRow() != null) {
            Obj obj = (Obj) getTableRow().getItem();
            if (obj != null) {
                // With offset 50, the first visible row (index 0) shows "51".
                setText(String.valueOf(objectsListPane.getOffset() + getIndex() + 1));
            } else {
                setText("");
            }
        } else {
            setText("");
        }
    }
    
}
