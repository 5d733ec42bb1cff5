/*
 * Shows a group record as a scrollable set of blocks, with optional save and cancel. Build runs
 * the base build, then makes a BlockPane from the type's blocks for the record's group id. When
 * both the object and its type are editable, it also adds toolbar buttons, Ctrl+S and Ctrl+Q
 * shortcuts and turns editing on. Save hands the object to the list pane, and a confirmed cancel
 * reverts every language version in objMap. Both first strip editor spans and then request the
 * window to close. Dispose detaches the handlers, disposes the blocks and drops the references.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.object;

import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.service.ViewService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.docking.object.block.BlockPane;
import com.velmeria.kaisa.desktopClient.ui.table.TablePane;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ClearUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ViewSetting;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.event.WeakEventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GroupObjectPane extends BaseObjectPane {

    private static Logger log = LogManager.getLogger(GroupObjectPane.class);

    /**
     * Passed unchanged to BlockPane.build to fill the block pane.
     */
    private final ArrayList<Block> blocks;
    private BlockPane blockPane;

    public GroupObjectPane(ObjData objData, TablePane objectsListPane, ArrayList<Block> blocks) {
        super(objData, objectsListPane);
        this.blocks = blocks;
    }

    @Override
    public GroupObjectPane build() {
        // The start time feeds only the debug log of how long the build took.
        long start = System.currentTimeMillis();
        super.build();
        buildBlockData();
        // A read-only object or type gets no buttons, so btnSave and btnCancel stay null; setText,
        // dispose and the key handler all check for that.
        if (obj.isEditable() && objType.isEditable()) {
            //кнопки
            btnSave = new Button();
            btnSave.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Status-14.png"));
            btnSave.setPrefWidth(70);
            btnSave.getStyleClass().add("buttonSave");

            // The handler is kept in a field because WeakEventHandler holds it only weakly.
            // Without the field, the lambda could be collected and the button would stop
            // responding.
            btnSaveHandler = event -> saveObject();
            btnSave.setOnAction(new WeakEventHandler(btnSaveHandler));

            btnCancel = new Button();
            btnCancel.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Status-20.png"));
            btnCancel.setPrefWidth(70);
            btnCancel.getStyleClass().add("buttonCancel");

            btnCancelHandler = event -> cancelEdit(true);
            btnCancel.setOnAction(new WeakEventHandler(btnCancelHandler));

            hbSmallButton.getItems().addAll(btnSave, btnCancel);

            // Shortcuts fire a button only if it exists and is enabled, so Ctrl+S and Ctrl+Q obey
            // the same disabled state as clicks. They react to key release, not key press.
            keyEventHandler = event -> {
                if (event.isControlDown()) {
                    if (event.getCode().equals(KeyCode.S)) {
                        if (btnSave != null && !btnSave.isDisable()) {
                            btnSave.fire();
                        }
                    } else if (event.getCode().equals(KeyCode.Q)) {
                        if (btnCancel != null && !btnCancel.isDisable()) {
                            btnCancel.fire();
                        }
                    }
                }
            };
            setOnKeyReleased(new WeakEventHandler(keyEventHandler));

            setEdit(true);
        }
        setText();
        log.debug("Построение панели объекта: " + (System.currentTimeMillis() - start));
        return this;
    }

    private void buildBlockData() {
        long start = System.currentTimeMillis();
        // The object must be a GroupRecord; any other Obj fails with a ClassCastException here.
        Long groupId = ((GroupRecord) obj).getGroupID();
        log.debug("Получение списка блоков: " + (System.currentTimeMillis() - start));
        blockPane = new BlockPane(objType.getObjectBlockByGroupId(groupId), objMap, this, groupId);
        blockPane.build(blocks);
        setTitledView();
        // Only a value set before build applies here. setEdit called later updates blockPane
        // itself.
        if (editable != null && editable) {
            blockPane.setEditable(true);
        }
        log.debug("Построение блоков объекта: " + (System.currentTimeMillis() - start));
    }

    private void setTitledView() {
        ScrollPane scrollPane = new ScrollPane(blockPane);
        scrollPane.setFitToHeight(true);
        scrollPane.setFitToWidth(true);
        bpMain.setCenter(scrollPane);
    }

    @Override
    protected void processNewObjectData() {
        long start = System.currentTimeMillis();
        log.debug("Получение данных нового объекта: " + (System.currentTimeMillis() - start));
    }

    public void setEdit(boolean enabled) {
        editable = enabled;
        if (blockPane != null) {
            blockPane.setEditable(editable);
        }
    }

    public void cancelEdit(boolean showDialog) {
        boolean res = true;
        if (showDialog) {
            ResourceBundle objectPaneMessages = MessageUtil.getResourceBundle("objectPaneMessages");
            // Only a dialog result of 1 counts as confirmation; any other result leaves the pane
            // open and unchanged.
            res = Dialogs.showConfirmation(objectPaneMessages.getString("cancelTitle"), objectPaneMessages.getString("cancelText")) == 1;
        }
        if (res) {
            removeOnSave();
            // Every language version in objMap is reverted, not just the displayed object.
            objMap.values().forEach(Obj::cancelEdit);
            close();
        }
    }

    private void saveObject() {
        removeOnSave();
        // The object is handed to the list pane; the window then closes without a confirmation
        // dialog.
        objectsListPane.addObject(obj, true);
        close();
    }

    @Override
    public ObjType getObjType() {
        return objType;
    }

    @Override
    public ViewSetting getViewSetting() {
        return null;
    }

    @Override
    public ViewService getViewService() {
        return null;
    }

    @Override
    public void refreshGUI() {
        if (blockPane != null) {
            blockPane.refresh();
        }
    }

    @Override
    public void refreshEDITGUI() {
        if (blockPane != null) {
            blockPane.refreshEdit();
        }
    }

    public void setText() {
        ResourceBundle objectPaneMessages = MessageUtil.getResourceBundle("objectPaneMessages");
        if (btnSave != null) {
            btnSave.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnSave") + " (Ctrl+S)"));
        }
        if (btnCancel != null) {
            btnCancel.setTooltip(ButtonUtil.getTooltip(objectPaneMessages.getString("btnCancel") + " (Ctrl+Q)"));
        }
        if (blockPane != null) {
            blockPane.setText();
        }
    }
    
    private void close() {
        // The pane must be in a scene whose window is a Stage. Firing a close request runs the
        // stage's close-request handlers instead of closing it directly.
        Stage stage = (Stage) getScene().getWindow();
        stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    public void dispose() {
        if (btnSave != null) {
            // Clearing the actions releases the weak wrappers, so no handler can fire on a
            // disposed pane.
            btnSave.setOnAction(null);
        }
        if (btnCancel != null) {
            btnCancel.setOnAction(null);
        }
        if (blockPane != null) {
            blockPane.dispose();
        }
        
        blockPane = null;
        bpMain = null;
        objectsListPane = null;
        hbSmallButton = null;

        // Children are removed before ClearUtil.clearFields receives the pane, after its own
        // references are already set to null.
        getChildren().clear();
        
        ClearUtil.clearFields(this);
    }

    public BlockPane getBlockPane() {
        return blockPane;
    }
}
