/*
 * Shows a dialog where the user picks which attributes to carry over when copying a set of
 * objects, then builds the copies and opens them in an editor tab. init must run after FXML
 * injection: it builds the three columns and lists only attributes that hold a saved or edited
 * value in at least one source object, either directly or inside a group record, all checked by
 * default. doCopy closes the window, collects the checked attribute and group ids, and rebuilds
 * each object with only those values. Group records come from the server for saved objects and
 * from memory otherwise. File and image attributes get a reference string instead of their value.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.ui.component.customFxml.CustomObjPane;
import com.velmeria.kaisa.desktopClient.ui.docking.DockManager;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.CopySetting;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.stage.Stage;

public class CopyObjectController {
    @FXML
    public TableView<CopySetting> tvAttributes;
    @FXML
    public Button btnCheckAll;
    @FXML
    public Button btnUncheckAll;
    @FXML
    public Button btnCopy;
    @FXML
    Button btnCancel;

    private TableColumn<CopySetting, String> colTitle;
    private TableColumn<CopySetting, String> colGroupTitle;
    private TableColumn<CopySetting, Boolean> colCopy;

    /**
     * Rows shown in the table; the copy flag of each row is what doCopy later reads to decide what
     * is carried over.
     */
    private ObservableList<CopySetting> data;
    private ObjType objType;
    /**
     * Source objects keyed by id; the same keys are reused for the copies placed in cleanObjMap.
     */
    private HashMap<Long, Obj> objMap;
    private ObjectsListPane objectsListPane;
    private CustomObjPane customObjPane;

    /**
     * Overload for callers without a custom pane; it delegates with null for that argument.
     */
    public void init(ObjType objType, HashMap<Long, Obj> objMap, ObjectsListPane objectsListPane) {
        init(objType, objMap, objectsListPane, null);
    }
    /**
     * Relies on the injected tvAttributes and buttons, because it fills the table and ends with
     * setText, which labels the buttons.
     */
    public void init(ObjType objType, HashMap<Long, Obj> objMap, ObjectsListPane objectsListPane, CustomObjPane customObjPane) {
        this.objType = objType;
        this.objMap = objMap;
        this.objectsListPane = objectsListPane;
        this.customObjPane = customObjPane;

        colTitle = new TableColumn();
        colTitle.setMinWidth(150);
        colTitle.setCellValueFactory(new PropertyValueFactory("attributeTitle"));
        colTitle.setCellFactory(TextFieldTableCell.forTableColumn());
        colTitle.setSortable(false);
        colTitle.setEditable(false);

        colGroupTitle = new TableColumn();
        colGroupTitle.setMinWidth(150);
        colGroupTitle.setCellValueFactory(new PropertyValueFactory("groupTitle"));
        colGroupTitle.setCellFactory(TextFieldTableCell.forTableColumn());
        colGroupTitle.setSortable(false);
        colGroupTitle.setEditable(false);

        colCopy = new TableColumn();
        colCopy.setMinWidth(150);
        colCopy.setCellValueFactory(new PropertyValueFactory("copy"));
        // The checkbox cell is bound to the row's copy property, so clicking a box changes the
        // CopySetting directly. This column is the only one not marked non-editable.
        colCopy.setCellFactory(CheckBoxTableCell.forTableColumn(colCopy));
        colCopy.setSortable(false);

        List<CopySetting> list = new ArrayList<>();

        // For each attribute of each block, scans the source objects until one of them holds a
        // value for it.
        objType.getObjectBlocks().forEach(block -> {
            block.getAttributes().forEach(attr -> {
                boolean consist = false;
                for (Obj obj : objMap.values()) {
                    // A grouped attribute counts if any record of its group, in any object, has a
                    // saved or edited value. The break below only leaves the record loop, so the
                    // remaining objects are still scanned.
                    if (attr.getGroup() != null) {
                        HashMap<Long, GroupRecord> groupRecords = obj.getGroupRecords(attr.getGroup().getId());
                        if (groupRecords != null && !groupRecords.isEmpty()) {
                            for (GroupRecord groupRecord : groupRecords.values()) {
                                if (groupRecord.getAttributeValues().containsKey(attr.getId()) || groupRecord.getEditedValues().containsKey(attr.getId())) {
                                    consist = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        // An ungrouped attribute counts on the first object with a saved or edited
                        // value; the break ends the object scan.
                        if (obj.getAttributeValues().containsKey(attr.getId()) || obj.getEditedValues().containsKey(attr.getId())) {
                            consist = true;
                            break;
                        }
                    }
                }

                if (consist) {
                    // Ungrouped attributes get a null group id and an empty group title, so their
                    // group column shows blank.
                    list.add(new CopySetting(attr.getId(), attr.toString(), attr.getGroup() != null ? attr.getGroup().getId() : null, attr.getGroup() != null ? attr.getGroup().toString() : "", true));
                }
            });
        });

        data = FXCollections.observableArrayList(list);
        tvAttributes.setItems(data);
        tvAttributes.getColumns().addAll(colTitle, colGroupTitle, colCopy);
        tvAttributes.setPrefWidth(600);

        setText();
    }

    /**
     * Sets the flag on every row; the bound checkboxes follow the row state.
     */
    public void doCheckAll() {
        tvAttributes.getItems().forEach(copySetting -> {
            copySetting.setCopy(true);
        });
    }

    /**
     * Clears the flag on every row, the mirror of doCopy's filter, so no attribute would be
     * copied.
     */
    public void doUncheckAll() {
        tvAttributes.getItems().forEach(copySetting -> {
            copySetting.setCopy(false);
        });
    }

    /**
     * Closes the dialog first, using the event source to find the window, and then builds the
     * copies.
     */
    public void doCopy(ActionEvent actionEvent) {
        //close form
        close(actionEvent);

        HashSet<Long> attributeSet = new HashSet<>();
        HashSet<Long> groupSet = new HashSet<>();

        // Checked rows add their attribute id; only grouped rows add a group id. Example: checked
        // A (no group) and B (group 7) give attributeSet {A, B} and groupSet {7}.
        tvAttributes.getItems().stream().filter(CopySetting::getCopy).peek(copySetting -> {
            attributeSet.add(copySetting.getAttributeId());
        }).map(CopySetting::getGroupId).filter(Objects::nonNull).forEach(groupSet::add);

        HashMap<Long, Obj> cleanObjMap = new HashMap<>();
        objMap.keySet().forEach(id -> {
            //get old obj
            Obj oldObj = objMap.get(id);

            // create clean obj
            Obj cleanObj = new Obj(id, oldObj.getParentId(), oldObj.getLanguageId(), oldObj.getObjTypeId(), oldObj.isEditable());

            // copy simple attributes
            oldObj.getAttributeValues().keySet().forEach(attributeId -> {
                if (attributeSet.contains(attributeId)) {
                    // Ungrouped attributes use serial number 1 when a file reference is built.
                    if(!updateFileName(oldObj, cleanObj, 1L, attributeId)) {
                        cleanObj.setValue(attributeId, oldObj.getAttributeValues().get(attributeId));
                    }
                }
            });
            // Edited values are written after saved ones, so for the same attribute the edited
            // value is the later setValue call.
            oldObj.getEditedValues().keySet().forEach(attributeId -> {
                if (attributeSet.contains(attributeId)) {
                    if(!updateFileName(oldObj, cleanObj, 1L, attributeId)) {
                        cleanObj.setValue(attributeId, oldObj.getEditedValues().get(attributeId));
                    }
                }
            });

            // Only groups that have a checked attribute are visited. Within them, only checked
            // attributes are copied.
            groupSet.forEach(groupId -> {
                ArrayList<GroupRecord> groupRecords = new ArrayList<>();
                // get group records from server for saved objects
                if (oldObj.getId() != null && !oldObj.getId().equals(-1L)) {
                    Block block = objType.getObjectBlockByGroupId(groupId);
                    try {
                        groupRecords.addAll(KaisaServer.getGroupRecordList(oldObj.getId(), objType.getId(), block.getId(), groupId, 1, Integer.MAX_VALUE, KaisaServer.getLanguages().get(oldObj.getLanguageId())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    HashMap<Long, GroupRecord> groupRecordsMap = oldObj.getGroupRecords(groupId);
                    if (groupRecordsMap != null) {
                        groupRecords.addAll(groupRecordsMap.values());
                    }
                }

                groupRecords.forEach(groupRecord -> {
                    groupRecord.getAttributeValues().keySet().forEach(attributeId -> {
                        if (attributeSet.contains(attributeId)) {
                            // The record's serial number keeps each copied value, or file
                            // reference, on the same row as in the source.
                            if(!updateFileName(oldObj, cleanObj, groupRecord.getSerialNum(), attributeId)) {
                                cleanObj.setValue(attributeId, groupId, groupRecord.getSerialNum(), groupRecord.getAttributeValues().get(attributeId));
                            }
                        }
                    });
                    groupRecord.getEditedValues().keySet().forEach(attributeId -> {
                        if (attributeSet.contains(attributeId)) {
                            if(!updateFileName(oldObj, cleanObj, groupRecord.getSerialNum(), attributeId)) {
                                cleanObj.setValue(attributeId, groupId, groupRecord.getSerialNum(), groupRecord.getEditedValues().get(attributeId));
                            }
                        }
                    });
                });
            });
            // Each copy is stored under its source's id.
            cleanObjMap.put(id, cleanObj);
        });

        //open editor
        ObjData objData = AppEngine.getInstance().getObjectService().getObjectData(null, objType.getId(), null);
        // Opens a new object tab for the type, passing the copies and the list pane.
        DockManager.addObjectTab(
                null,
                objType,
                objData,
                null,
                cleanObjMap,
                objectsListPane,
                false,
                null,
                false);
    }

    // file attributes (types 10 and 5) are stored as a reference "objId:attributeId:serialNum"
    private boolean updateFileName(Obj oldObj, Obj cleanObj, Long serialNum, Long attributeId) {
        if ((KaisaServer.getObjType(objType.getId()) != null)
                && KaisaServer.getObjType(objType.getId()).getObjectBlocks().stream()
                .flatMap(x -> x.getAttributes().stream())
                .filter(x -> x.getId().equals(attributeId))
                .map(Attribute::getAttributeType)
                .anyMatch(y -> (y.intValue() == 10 || y.intValue() == 5))){

            // Finds the same attribute again to read its group, so a grouped file attribute lands
            // in its group and record.
            Attribute fileAttr = KaisaServer.getObjType(objType.getId()).getObjectBlocks().stream()
                    .flatMap(x -> x.getAttributes().stream())
                    .filter(x -> x.getId().equals(attributeId))
                    .filter(x -> x.getAttributeType() == Attribute.TYPE_FILE || x.getAttributeType() == Attribute.TYPE_IMAGE)
                    .findFirst().get();
            // Grouped references are stored under the attribute's group and the given serial
            // number. Ungrouped ones use the simple setter.
            if (fileAttr.getGroup() != null) {
                cleanObj.setValue(attributeId, fileAttr.getGroup().getId(), serialNum, oldObj.getId() + ":" + attributeId + ":" + serialNum);
            } else {
                cleanObj.setValue(attributeId, oldObj.getId() + ":" + attributeId + ":" + serialNum);
            }
            return true;
        }
        return false;
    }

    /**
     * Closes without building anything; the copies are made only in doCopy.
     */
    public void doCancel(ActionEvent actionEvent) {
        close(actionEvent);
    }

    /**
     * Expects the event source to be a Node shown in a Stage; the casts fail otherwise.
     */
    private void close(ActionEvent actionEvent) {
        Node source = (Node) actionEvent.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    /**
     * Reads all labels from the "copyObjectMessages" bundle. The check-all and uncheck-all buttons
     * get only tooltips, not text.
     */
    public void setText() {
        ResourceBundle rb = MessageUtil.getResourceBundle("copyObjectMessages");
        colTitle.setText(rb.getString("colTitle"));
        colGroupTitle.setText(rb.getString("colGroupTitle"));
        colCopy.setText(rb.getString("colCopy"));
        btnCopy.setText(rb.getString("btnCopy"));
        btnCancel.setText(rb.getString("btnCancel"));
        btnCheckAll.setTooltip(ButtonUtil.getTooltip(rb.getString("btnCheckAll")));
        btnUncheckAll.setTooltip(ButtonUtil.getTooltip(rb.getString("btnUncheckAll")));
    }
}
