/*
 * Edits one text attribute in an objects table. Non-editing display uses a wrapping Text node, and
 * editing uses an EditableWebView. Both are created lazily and swapped in as the graphic. While it
 * edits, the cell registers with the owning pane as its editing cell and clears the registration
 * on commit or cancel. Enter and Tab commit, then move the cursor when the pane is an
 * ObjectsListPane, and Escape cancels. For one attribute type, hovering underlines the text.
 * Double-clicking the editor over a Dictionary row loads that object in the background and opens
 * it in a dock tab.
 */
package com.velmeria.kaisa.desktopClient.ui.table.cell;

import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.EditableWebView;
import com.velmeria.kaisa.desktopClient.ui.docking.DockManager;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.ui.table.TablePane;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextTableCell <T, S> extends BaseAttributeTableCell <T, S> {
    
    private static Logger log = LogManager.getLogger(TextTableCell.class);
    
    /**
     * Owning pane. It tracks the editing cell and moves the cursor after commit, and is also the
     * pane the loading task is tied to.
     */
    private TablePane objectsListPane;
    private EditableWebView editableWebView;
    private Text text;
    /**
     * Handlers are attached through WeakEventHandler, so these fields keep them reachable for the
     * cell's lifetime.
     */
    private EventHandler<MouseEvent> mouseEventHandler;
    private EventHandler<KeyEvent> keyPressHandler;
    private EventHandler<MouseEvent> mouseEnterHandler;
    private EventHandler<MouseEvent> mouseExitedHandler;
    
    public TextTableCell(TablePane objectsListPane) {
        super();        
        this.objectsListPane = objectsListPane;
        setWrapText(true);      
    }
    
    @Override
    public void startEdit() {
        
        Obj obj = (Obj) getTableRow().getItem();        
        // Editing is allowed on a non-empty cell whose row object is missing or editable.
        if (!isEmpty() && (obj == null || obj.isEditable())) {
            super.startEdit();        
            if (editableWebView == null) {            
                createTextField();
            }
            // The editor is reloaded from the current item on every start, since the same editor
            // is reused across rows.
            editableWebView.setText(getString());
            setGraphic(createField(true));
            // Table user data, when set, replaces the item text as the starting value; the
            // keypress case below relies on it.
            if (getTableView().getUserData() != null) {
                editableWebView.setText(getTableView().getUserData().toString());
            }
            objectsListPane.setEditingCell(this);
            
            if (getTableView().getUserData() == null) {            
                // Focus is requested later on the FX thread, after the editor has been placed as
                // the graphic.
                Platform.runLater(editableWebView::requestFocus); 
            } else {
                
                // for editing by keypress we set cursor in text and select end
                Platform.runLater(() -> {
                    editableWebView.requestFocus();
                    editableWebView.getTextField().selectEnd();
                });
            }
            
        }
    }
    
    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setGraphic(createField(false));
        // The Text is refreshed from the item because the editor's unsaved changes are being
        // discarded.
        text.setText(getString());
        objectsListPane.setEditingCell(null);
    }
    
    public void commit() {
        // Only a changed, non-null value is committed; an unchanged one cancels instead, so no
        // edit event fires for a no-op.
        if (editableWebView != null && editableWebView.getText() != null && !editableWebView.getText().equals(getString())) {
            commitEdit((S) editableWebView.getText());
        } else {
            cancelEdit();
        }
        objectsListPane.setEditingCell(null);
    }
    
    @Override
    public void updateItem(S o, boolean empty) {
                
        super.updateItem(o, empty);
        
        if (!empty) {
            
            // The Text is made once per cell. Binding its wrapping width to the column width makes
            // long values wrap and the row grow with the computed height.
            if (text == null) {
                text = new Text();            
                setPrefHeight(Control.USE_COMPUTED_SIZE);                        
                text.wrappingWidthProperty().bind(getTableColumn().widthProperty());
                text.fontProperty().bind(fontProperty());
                text.fillProperty().bind(textFillProperty());                                
            }
            
            // The contains check keeps the class and hover handlers from being added again on each
            // update.
            if (!getStyleClass().contains("dictionaryCell") &&
                    ((Attribute) getTableColumn().getUserData()).getAttributeType() == 9) {
                getStyleClass().add("dictionaryCell");
                mouseEnterHandler = e -> {
                    text.setUnderline(true);
                };
                mouseExitedHandler = e -> {
                    text.setUnderline(false);
                };
                setOnMouseEntered(new WeakEventHandler<>(mouseEnterHandler));
                setOnMouseExited(new WeakEventHandler<>(mouseExitedHandler));
            }
            
            if (editableWebView != null) {
                // Keeps the editor's preferred height in step with the cell's.
                editableWebView.setPrefHeight(getPrefHeight());
            }
                        
            if (isEditing()) {
                if (editableWebView != null) {
                    // A reused cell that is still editing loads the new item into the editor, so
                    // it doesn't show the old row's text.
                    editableWebView.setText(getString());
                }
                setGraphic(createField(isEditing()));
                Platform.runLater(getTableView()::requestFocus);
            } else {
                setGraphic(createField(isEditing()));
                String str = getString();
                text.setText(str);                
            }
        }
    }
    
    private Node createField(boolean editing) {
        if (editing) {
            return editableWebView;
        } 
        return text;        
    }
    
    private void createTextField() {
        
        // The column's user data must be the Attribute. When it is null, no editor is made.
        Attribute attribute = (Attribute) getTableColumn().getUserData();
        if (attribute != null) {
            
            editableWebView = new EditableWebView(attribute, attribute.getAttributeType() == 4 ? 3 : 1, false);
            mouseEventHandler = mouseEvent -> {
                // Only a plain primary double-click acts; with Ctrl held it is ignored.
                if (mouseEvent.getButton().equals(MouseButton.PRIMARY) && mouseEvent.getClickCount() == 2 &&
                        !mouseEvent.isControlDown()) {
                    Object value = getTableRow().getItem();
                    // The lookup uses the row item's id, and only Dictionary rows with a non-null
                    // id open a window.
                    if (value != null && value instanceof Dictionary) {
                        Long id = ((Dictionary) value).getId();
                        if (id != null) {
                            showObjectWindow(attribute.getConnectedObjType(), id);
                        }
                    }
                }
            };
            editableWebView.setOnMouseClicked(new WeakEventHandler<>(mouseEventHandler));
            editableWebView.setEditable(true);
            
            keyPressHandler = t -> {
                if (t.getCode().equals(KeyCode.ENTER) || t.getCode().equals(KeyCode.TAB)) {                    
                    commit();
                    // Cursor movement applies only when the pane is an ObjectsListPane.
                    if (objectsListPane instanceof ObjectsListPane) {
                        objectsListPane.moveCursor(t);
                    }
                } else if (t.getCode().equals(KeyCode.ESCAPE)) {        
                    cancelEdit();
                }
            };                    
            
            // The handler goes on whichever of the text field or text area the editor provides,
            // possibly both.
            if (editableWebView.getTextField() != null) {
                editableWebView.getTextField().setOnKeyPressed(new WeakEventHandler<>(keyPressHandler));
            }
            if (editableWebView.getTextArea() != null) {
                editableWebView.getTextArea().setOnKeyPressed(new WeakEventHandler<>(keyPressHandler));
            }
        }
    }    
    
    private void showObjectWindow(ObjType connectedObjType, Long id) { 
        // An id of -1 opens nothing.
        if (id != -1) {
        
            // The task fetches the object data in call() and builds the tab in succeeded(), which
            // JavaFX runs on the FX thread.
            Task<ObjData> task = new WaitPaneTask<ObjData>(objectsListPane) {

                @Override
                protected void succeeded() {
                    super.succeeded();

                    // A null result opens no tab.
                    if (getValue() != null) {
                        DockTab dockTab1 = new DockTab("OBJECT");
                        dockTab1.setObjType(((ObjData) getValue()).getObjType());
                        dockTab1.setObjData((ObjData) getValue());
                        dockTab1.setCreateMenuItem(true);
                        DockManager.addTab(dockTab1.build(), TextTableCell.this, false, false);
                    }
                }


                @Override
                protected ObjData call() throws Exception {                
                    return AppEngine.getInstance().getObjectService().getObjectData(id, null, null);
                }
            };

            // The task is only run when openObjectTab returns false; a true result skips the load.
            boolean notShow = DockManager.openObjectTab(id);
            if (!notShow) {
                Loader.execute(task);
            }
        }
            
    }
}
