/*
 * Shows a string cell as a Text node that wraps to the column width, so long titles grow the row
 * instead of being cut off.
 */
package com.velmeria.kaisa.desktopClient.ui.table.cell;

import javafx.scene.control.Control;
import javafx.scene.control.TableCell;
import javafx.scene.text.Text;

public class TitleCell <T> extends TableCell <T, String> {
    
    private Text text;
    
    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        
        // Created once per cell and bound to the column width, font and text fill, so it follows
        // resizing and styling.
        if (text == null) {
            text = new Text();            
            setPrefHeight(Control.USE_COMPUTED_SIZE);
            text.wrappingWidthProperty().bind(getTableColumn().widthProperty());
            text.fontProperty().bind(fontProperty());
            text.fillProperty().bind(textFillProperty());
        }
        text.setText(item);
        setGraphic(text);
        // The cell's own text is cleared so only the wrapping graphic is drawn.
        setText(null);
    }
    
}
