/*
 * Runs a JavaFX dialog that applies one set of attribute values to many objects at once. init
 * gathers the object type's attributes that are both editable and flagged for bulk edit, and each
 * row in vbParams lets the user pick one of them and enter a value. doSave packs all rows into a
 * single Obj, asks for confirmation with the list of affected objects, then bulkEdit sends it to
 * the server on a WaitPaneTask. init must run first, because add and doSave rely on
 * objectsListPane and on the text loaded by setText.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.search.SearchParamPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BulkEditController {
    
    private static Logger log = LogManager.getLogger(BulkEditController.class);

    /**
     * Holds one SearchParamPane per row; doSave casts every child to that type, so nothing else
     * may be added here.
     */
    public VBox vbParams;
    public Button btnSave;
    public Button btnCancel;
    public Button btnAdd;
    public Label taText;
    public Button btnDefault;
    @FXML
    public WaitPane wpMain;
    
    /**
     * Filled once in init and offered as the attribute choices of every row.
     */
    private ArrayList<Attribute> bulkEditAttributes; // attributes for bulk edit
    private ObjType objType; // object type
    
    private SearchParamCollection searchParamCollection; //list of search params
    /**
     * Kept in a field because it is registered through a WeakListChangeListener, which would let
     * an otherwise unreferenced lambda be collected and stop updating the Save button.
     */
    private ListChangeListener<Node> nodeChangeListener;//listener for children 
    /**
     * Overwritten by each add call; each delete button still keeps its own handler, so only the
     * latest one is referenced here.
     */
    private EventHandler<ActionEvent> searchParamPaneHandler;
    private ObjectsListPane objectsListPane;
    
    private String updateText;
    private String updateTitleText;

    /**
     * Width handed to every new SearchParamPane.
     */
    private int valueComboboxWidth = 500;
    
    public void init(ObjType objType, SearchParamCollection searchParams, ObjectsListPane objectsListPane){
        
        bulkEditAttributes = new ArrayList<>();
        this.objType = objType;
        this.searchParamCollection = searchParams;
        this.objectsListPane = objectsListPane;
        // An attribute is offered only when it is editable and marked for bulk edit, looked up
        // across all blocks of the type.
        objType.getObjectBlocks().forEach((block) -> {
            block.getAttributes().forEach((attr) -> {
                if (attr.isEditable() && attr.isFBulkEdit()) {
                    bulkEditAttributes.add(attr);
                }
            });
        });
        add();
        
        // Save is disabled when the last row is removed and enabled again as soon as a row is
        // added back.
        nodeChangeListener = change -> {
            if (vbParams.getChildren().isEmpty()) {
                btnSave.setDisable(true);
            } else if (btnSave.isDisable()) {
                btnSave.setDisable(false);
            }
        };
        vbParams.getChildren().addListener(new WeakListChangeListener<>(nodeChangeListener));
        
        setText();
    }

    /**
     * button save action
     * @param actionEvent 
     */
    public void doSave(ActionEvent actionEvent) {
        // Attribute IDs already taken by earlier rows; a repeated attribute aborts the whole save
        // before anything is sent.
        HashSet<Long> attributesIDs = new HashSet<>();
        // One Obj collects the values of all rows; it carries the current language ID and the
        // object type ID.
        Obj obj = new Obj(null, null, KaisaData.language.getId(), objType.getId(), true);
        for (Node node : vbParams.getChildren()) {
            SearchParamPane searchParamPane = (SearchParamPane) node;
            // Not null in practice because add selects the first attribute of each new row.
            Attribute attribute = searchParamPane.getCbAttribute().getSelectionModel().getSelectedItem();
            // duplicate attributes are not allowed
            if (attributesIDs.contains(attribute.getId())) {
                Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"),
                        MessageUtil.getMessage("bulkEditStageMessages", "doubleAttributeError"));
                return;
            }
            // find value depending on attribute type
            Object value = null;
            // A dictionary ID of 0 means nothing was chosen, so the value becomes null rather than
            // a Dictionary.
            if (attribute.getAttributeType() == 8 || attribute.getAttributeType() == 6) {
                // for dictionaries use Dictionary object
                value = searchParamPane.getDcValue().getDictionaryID() == 0 ? null : new Dictionary(searchParamPane.getDcValue().getDictionaryID(), searchParamPane.getDcValue().getText());
            } else if (attribute.getAttributeType() == 3) {
                // for dates use LocalDate
                value = searchParamPane.getDpValue().getValue();
            } else if (attribute.getAttributeType() == 2) {
                // for numbers use BigDecimal
                if (searchParamPane.getTfValue().getText() != null && !searchParamPane.getTfValue().getText().isEmpty()) {
                    // Empty text leaves the value null; non-numeric text such as "1,5" makes the
                    // BigDecimal constructor throw NumberFormatException.
                    value = new BigDecimal(searchParamPane.getTfValue().getText());
                }
            } else {
                // for all other types use text value
                value = searchParamPane.getTfValue().getText();
            }
            // add obj into collection
            if (attribute.getGroup() != null) {
                // if attribute belongs to a group, tie the value to group ID and set index to -1
                obj.setValue(attribute.getId(), attribute.getGroup().getId(), -1L, value);
            } else {
                // attribute is not a part of group
                obj.setValue(attribute.getId(), value);
            }
            // Recorded only after the value is stored, so the duplicate check applies to later
            // rows.
            attributesIDs.add(attribute.getId());
        }
        
        String text;
        String list;
        // With two or more selected rows only those are edited and both format arguments are the
        // selection size (for example 3 and 3); otherwise the whole list is affected and every
        // visible item is named.
        if(objectsListPane.getTableView().getSelectionModel().getSelectedItems().size() >= 2){
            text = String.format(updateText, objectsListPane.getTableView().getSelectionModel().getSelectedItems().size(), objectsListPane.getTableView().getSelectionModel().getSelectedItems().size());
            list = objectsListPane.getTableView().getSelectionModel().getSelectedItems().stream().map(o -> o.getName()).collect(Collectors.joining("\n"));
        } else {
            text = String.format(updateText, objectsListPane.getObjectsListItems(), objectsListPane.getTableView().getItems().size());
            list = objectsListPane.getTableView().getItems().stream().map(o -> o.getName()).collect(Collectors.joining("\n"));
        }
        // Only a result of 1 counts as confirmation; any other value leaves the dialog open and
        // sends nothing.
        int res = Dialogs.showConfirmation(updateTitleText, text, list);
        
        if (res == 1) {
            bulkEdit(obj, actionEvent);
        }
    }
    
    /**
     * The server call runs on a WaitPaneTask bound to wpMain, and the result is handled in
     * succeeded.
     */
    private void bulkEdit(Obj obj, ActionEvent actionEvent){
        Task<Boolean> task = new WaitPaneTask<Boolean>(wpMain) {
            
            @Override
            protected void succeeded() {
                super.succeeded();
                // call stores any exception text through updateMessage, so a non-empty message
                // means failure. A false result without a message shows nothing and keeps the
                // dialog open.
                if (StringUtils.isNotEmpty(getMessage())) {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                } else if (getValue()) {
                    Dialogs.showWarning(MessageUtil.getMessage("bulkEditStageMessages", "successTitle"), MessageUtil.getMessage("bulkEditStageMessages", "success"));
                    // Reuses the Save button's event so the same stage is closed.
                    close(actionEvent);
                    // Reloads the current search page when there is one, otherwise goes back to
                    // the first page of the list.
                    if (objectsListPane.getSearchResultsPane() != null) {
                        objectsListPane.getSearchResultsPane().reloadPageData();
                    } else {
                        objectsListPane.showFirstPage();
                    }
                }
            }

            @Override
            protected Boolean call() throws Exception {
                boolean res = false;
                try {
                    // Applies the same threshold of two as doSave, reading the selection again at
                    // run time. With zero or one selected row, every object matched by the search
                    // parameters is edited, not the single selected row.
                    if (objectsListPane.getTableView().getSelectionModel().getSelectedItems().size() >= 2) {
                        res = KaisaServer.bulkEdit(obj, objectsListPane.getTableView().getSelectionModel().getSelectedItems().stream().map(o -> o.getId()).collect(Collectors.toList()));
                    } else {
                        res = KaisaServer.bulkEdit(obj, searchParamCollection);
                    }
                } catch (Exception e) {
                    updateMessage(e.getMessage());
                    log.error("Error", e);
                }
                return res;
            }
        };
        Loader.execute(task);
    }

    /**
     * button cancel actions
     * @param actionEvent 
     */
    public void doCancel(ActionEvent actionEvent) {
        close(actionEvent);
    }
    
    /**
     * method to close current stage
     * @param actionEvent 
     */
    private void close(ActionEvent actionEvent){
        // The event source must be a Node shown in the dialog's window, or these casts fail.
        Node source = (Node)  actionEvent.getSource();
        Stage stage  = (Stage) source.getScene().getWindow();
        stage.close();
    }

    /**
     * clear action
     */
    public void clear(){
        // Resets the dialog to a single fresh row.
        vbParams.getChildren().clear();
        add();
    }

    /**
     * add action
     */
    public void add(){
        Obj obj = null;
        // Inside a relation view the new row gets a prefilled Obj whose search attribute points to
        // the parent object as a Dictionary value.
        if(objectsListPane.relationHeader != null) {
            obj = new Obj();
            obj.setName(objectsListPane.relationHeader.getName());
            obj.setObjTypeId(objectsListPane.relationHeader.getObjectTypeId());
            Dictionary dictionary = new Dictionary(objectsListPane.getParentObject().getId(), objectsListPane.getParentObject().getName());
            obj.setValue(objectsListPane.relationHeader.getSearchAttributeId(), dictionary);
        }
        SearchParamPane searchParamPane = new SearchParamPane(FXCollections.observableArrayList(bulkEditAttributes), false, valueComboboxWidth, obj);
        vbParams.getChildren().add(searchParamPane);
        // Preselects the first attribute so doSave never reads an empty selection for a new row.
        searchParamPane.getCbAttribute().getSelectionModel().selectFirst();
        // Removing the row fires the children listener, which disables Save when no rows are left.
        searchParamPaneHandler = e -> {
            vbParams.getChildren().remove(searchParamPane);
        };
        searchParamPane.getBtnDelete().setOnAction(searchParamPaneHandler);
    }

    /**
     * Besides labels and tooltips, stores the confirmation title and the two-argument format
     * string that doSave uses, so it must run before any save.
     */
    public void setText(){
        ResourceBundle rb = MessageUtil.getResourceBundle("bulkEditStageMessages");
        taText.setText(rb.getString("taText"));
        btnAdd.setTooltip(ButtonUtil.getTooltip(rb.getString("btnAdd")));
        btnDefault.setTooltip(ButtonUtil.getTooltip(rb.getString("btnDefault")));
        btnSave.setText(rb.getString("btnSave"));
        btnCancel.setText(rb.getString("btnCancel"));
        updateText = rb.getString("updateText");
        updateTitleText = rb.getString("updateTitleText");
    }
}
