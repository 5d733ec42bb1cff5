/*
 * Renders Obj items in a dictionary combobox's list as plain text and marks the item whose id
 * equals the combobox's current dictionary id with the "selectedCell" style class, all others with
 * "standartCell". Hovering a filled cell moves the list view's selection to its item.
 */
package com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox;

import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.util.StringUtils;

import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;

public class DictionaryListCell<T> extends ListCell<T>
{
    
    /**
     * Attribute whose string value is shown when an item has no name.
     */
    private Long mainAttributeID;
    private DictionaryCombobox combobox;
    private ListView<Obj> lvObj;
    /**
     * Held in a field because the cell registers it only through a WeakEventHandler; without this
     * strong reference it could be garbage collected and hover selection would silently stop.
     */
    private EventHandler<MouseEvent> mouseEnteredEventHandler;
    
    public DictionaryListCell(ListView<Obj> lvObj, DictionaryCombobox combobox, Long mainAttributeID)
    {
        super();
        this.combobox = combobox;
        this.mainAttributeID = mainAttributeID;
        this.lvObj = lvObj;
        
        mouseEnteredEventHandler = (MouseEvent e) ->
        {
            Obj obj = (Obj) getItem();
            if (obj != null)
            {
                lvObj.getSelectionModel().select(obj);
            }
        };
        this.setOnMouseEntered(new WeakEventHandler(mouseEnteredEventHandler));
    }
    
    @Override
    protected void updateItem(T item, boolean empty) 
    {
        super.updateItem(item, empty);
        String standartCell = "standartCell";
        String selectedCell = "selectedCell";
        // Cells are reused for different items, so both style classes are kept mutually exclusive,
        // and the contains checks stop duplicate entries from piling up.
        if (!empty)
        {
            Obj obj = (Obj) getItem();
            // For example, with a dictionary id of 5, only the item with id 5 gets "selectedCell".
            if (obj != null && obj.getId().equals(combobox.getDictionaryID()))
            {
                if (getStyleClass().contains(standartCell))
                {
                    getStyleClass().remove(standartCell);
                }
                if (!getStyleClass().contains(selectedCell))
                {
                    getStyleClass().add(selectedCell);
                }
            }
            else
            {
                if (getStyleClass().contains(selectedCell))
                {
                    getStyleClass().remove(selectedCell);
                }
                if (!getStyleClass().contains(standartCell))
                {
                    getStyleClass().add(standartCell);
                }
            }
            // The name wins; if it is null the attribute value is used, which may itself be null,
            // so stripping is guarded and the text can end up null.
            String text = obj != null
                    ? (obj.getName() != null ? obj.getName() : obj.getStringValue(mainAttributeID))
                    : "";
            if (text != null)
            {
                text = StringUtils.deleteHtmlTags(text);
            }
            setText(text);
        }
        else
        {
            // Empty cells drop both classes so a reused cell keeps no stale highlight.
            if (getStyleClass().contains(standartCell))
            {
                getStyleClass().remove(standartCell);
            }
            if (getStyleClass().contains(selectedCell))
            {
                getStyleClass().remove(selectedCell);
            }
            setText("");
        }
    }
    
}
