/*
 * Shows one group's records of an object in a dialog as a multi-select table whose cells can't be
 * edited, and returns the record ids the user picks. init derives the record count, sets column
 * widths and configures a GroupRecordsListPane before building it, then shows its first page.
 * setSNs can preselect ids from an ExportFilePane. Pressing Enter in wpMain or calling doSelectSNs
 * stores the selection and closes the window; getResult then hands the ids to the caller.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.model.SettingContainer;
import com.velmeria.kaisa.desktopClient.model.setting.SettingAttributeData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingGroupData;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.table.GroupRecordsListPane;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Group;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelectGroupRecordsController {
    private static Logger log = LogManager.getLogger(SelectGroupRecordsController.class);

    @FXML
    public WaitPane wpMain;

    @FXML
    public BorderPane bpMain;

    @FXML
    public Button btnSetFiles;

    @FXML
    public Button btnCancelSetFiles;

    @FXML
    public HBox hbButtons;

    private GroupRecordsListPane recordsPane;
    /**
     * Held in a field because the key filter is registered through a WeakEventHandler, which alone
     * would not keep the handler alive.
     */
    private EventHandler<KeyEvent> selectFilesEnterPressedHandler;

    /**
     * Stays empty until doSelectSNs runs, so a dialog closed any other way yields a null result.
     */
    private List<Long> result = new ArrayList<>();

    public void init(ObjType objType, Obj loadObj, Group group) {
        // A null count becomes -1 and is then replaced by the size of the loaded records map, or 0
        // when that map is null; for example, a null count with 3 loaded records gives 3.
        Long groupRecordItems = loadObj.getGroupRecordCount(group.getId());
        if(groupRecordItems == null)
            groupRecordItems = -1L;
        HashMap<Long, GroupRecord> groupRecords = loadObj.getGroupRecords(group.getId());
        if(groupRecordItems == -1)
            groupRecordItems = groupRecords != null ? (long) groupRecords.size() : 0L;

        Block block = objType.getObjectBlockByGroupId(group.getId());

        List<Attribute> attributes = ObjTypeUtil.getAttributesByGroup(objType, group.getSystemName());

        SettingGroupData settingGroupData = new SettingGroupData(new SettingContainer(attributes));
        attributes.forEach((Attribute attribute) -> {
            SettingAttributeData sad = new SettingAttributeData(new SettingContainer(attribute));
            // Uses the attribute's default width when it is nonzero, otherwise its length with a
            // floor of 100: length 40 gives 100, and length 250 gives 250.
            sad.setWidth(attribute.getDefaultWidth() != 0 ? attribute.getDefaultWidth() : Math.max(attribute.getLength(), 100));
            settingGroupData.getSettingAttributeDatas().add(sad);
        });

        recordsPane = new GroupRecordsListPane(objType, groupRecordItems, loadObj,
                block != null ?  block.getId() : null , group, null, settingGroupData);

        recordsPane.setSelectedHeight(500);
        recordsPane.showMultiSelect();
        recordsPane.setCellEdit(false);

        recordsPane.build();
        // The pane's own toolbar is taken out of layout and emptied, leaving only this dialog's
        // buttons.
        if (recordsPane.getButtons() != null) {
            recordsPane.getButtons().setManaged(false);
            recordsPane.getButtons().getItems().clear();
        }
        recordsPane.getTableView().setEditable(true);
        recordsPane.showFirstPage();

        // Enter confirms the current selection, the same as the select button.
        selectFilesEnterPressedHandler = keyEvent -> {
            if(keyEvent.getCode().equals(KeyCode.ENTER))
                doSelectSNs();
        };

        setText();

        bpMain.setCenter(recordsPane);

        // Registered as an event filter, so Enter on wpMain is seen during the capturing phase,
        // before child controls such as the table handle it.
        wpMain.addEventFilter(KeyEvent.KEY_PRESSED, new WeakEventHandler<>(selectFilesEnterPressedHandler));
    }

    public void doSelectSNs() {
        result = recordsPane.getSelectedSNs();
        close();
    }

    public void close() {
        Stage stage = (Stage) btnSetFiles.getScene().getWindow();
        stage.close();
    }

    /**
     * Returns null rather than an empty list when nothing was selected.
     */
    public List<Long> getResult() {
        return result.isEmpty() ? null : result;
    }

    /**
     * Preselects the ids the export pane already holds; init must have run first, because
     * recordsPane is created there.
     */
    public void setSNs(ExportFilePane pane) {
        recordsPane.setSelectedSNs(pane.getGroupFiles());
    }

    private void setText() {
        ResourceBundle rb = MessageUtil.getResourceBundle("exportFileMessages");
        btnSetFiles.setText(rb.getString("selectGroupFilesText"));
        btnCancelSetFiles.setText(rb.getString("btnCancel"));
    }
}
