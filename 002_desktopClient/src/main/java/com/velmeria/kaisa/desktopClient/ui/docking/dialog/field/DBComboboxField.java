/*
 * Presents a dialog field either as a dictionary lookup tied to an object type or as a plain
 * drop-down of fixed labels, chosen by whether the field metadata carries an object type id. In
 * lookup mode the type is fetched from the server and the lookup gets three buttons: open the
 * chosen object in a tab, pick one through a dictionary dialog, or empty the choice. Changes to
 * the chosen id toggle the open button and the shared disableOther flag. getValue and clear
 * translate between the stored string value and the widget state. buildParams, run once the
 * dialog's fields exist, links this lookup to other lookup fields named in the advancedCombo
 * parameter.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.dialog.field;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.AdvanceComboboxData;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.DictionaryDialog;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox.DictionaryCombobox;
import com.velmeria.kaisa.desktopClient.ui.docking.DockManager;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.DBDialog;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.FieldMeta;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBComboboxField extends DBField {
    public static Logger log = LogManager.getLogger(DBComboboxField.class);
    private ComboBox<String> comboBox;
    private DictionaryCombobox dictionaryCombobox;
    private Button btnOpen, btnAdd, btnDelete;
    private ObjType objType;
    private HBox hbCombobox;
    private VBox vbContent = new VBox();
    /**
     * Kept as a field because it is registered only through a WeakChangeListener; without this
     * strong reference it could be garbage collected and stop firing.
     */
    private ChangeListener<Number> changeListener;
    /**
     * Held for the same reason as changeListener, since each is attached through a
     * WeakEventHandler.
     */
    private EventHandler<ActionEvent> btnOpenHandler, btnAddHandler, btnDeleteHandler;

    public DBComboboxField(DBDialog dbDialog, FieldMeta fieldMeta, Integer serial) {
        super(dbDialog, fieldMeta, serial);
        HBox.setHgrow(vbContent, Priority.ALWAYS);
        // A non-null object type id selects lookup mode; otherwise only comboBox is built, and the
        // lookup, buttons and hbCombobox all stay null.
        if (fieldMeta.getObjectTypeId() != null) {
            try {
                hbCombobox = new HBox(5);
                HBox.setHgrow(hbCombobox, Priority.ALWAYS);

                // Any exception thrown in this block, from the server call or from parsing the
                // parameters below, is logged and reported with error dialog 33 instead of leaving
                // the constructor.
                objType = KaisaServer.getObjType(fieldMeta.getObjectTypeId(), null);
                // combobox
                dictionaryCombobox = new DictionaryCombobox(objType);

                // comboboxWidth must parse as a double; a malformed value throws
                // NumberFormatException, which ends up in the catch below.
                if (fieldMeta.getParams() != null && fieldMeta.getParams().containsKey("comboboxWidth")) {
                    dictionaryCombobox.setComboboxWidth(Double.parseDouble(fieldMeta.getParams().get("comboboxWidth")));
                }

                dictionaryCombobox.setEditable(true);

                if (fieldMeta.getParams() != null && fieldMeta.getParams().containsKey("dictionarySearchAttribute")) {
                    dictionaryCombobox.setDictionarySearchAttribute(fieldMeta.getParams().get("dictionarySearchAttribute"));
                }

                HBox.setHgrow(dictionaryCombobox, Priority.ALWAYS);

                // button open
                btnOpen = new Button();
                btnOpen.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-88.png"));

                // Does nothing until an id has been chosen in the lookup.
                btnOpenHandler = event -> {
                    Long id = dictionaryCombobox.getDictionaryID();

                    if (id != null) {
                        createDictionaryObjectPane(id);
                    }
                };
                btnOpen.setOnAction(new WeakEventHandler<>(btnOpenHandler));

                // button add
                btnAdd = new Button();
                btnAdd.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-99.png"));

                // Opens the dictionary dialog with the lookup's current search parameters, reads
                // its result right after build, and takes only the first entry of a non-empty
                // result as the chosen name and id.
                btnAddHandler = event -> {
                    DictionaryDialog dlg = new DictionaryDialog(objType);
                    dlg.setSearchParams(dictionaryCombobox.getSearchParams());
                    dlg.build();
                    HashMap<Long, Object> res = dlg.getResult();
                    if (res != null && res.entrySet().iterator().hasNext()) {
                        Map.Entry<Long, Object> entry = res.entrySet().iterator().next();
                        dictionaryCombobox.setText((String) entry.getValue());
                        dictionaryCombobox.setDictionaryID(entry.getKey());
                    }
                };
                btnAdd.setOnAction(new WeakEventHandler<>(btnAddHandler));
                // Adding stays disabled when the type is missing or has no main list attribute.
                btnAdd.setDisable(objType == null || objType.getMainListAttribute() == null);

                // button delete
                btnDelete = new Button();
                btnDelete.setGraphic(new ImageView(ImageUtil.getImage("/images/toolbar/16/Text-11.png")));

                btnDeleteHandler = event -> {
                    dictionaryCombobox.setDictionaryID(null);
                    dictionaryCombobox.setText("");
                };
                btnDelete.setOnAction(new WeakEventHandler<>(btnDeleteHandler));

                // An id of null or 0 disables the open button and clears disableOther; any other
                // id, including -1, enables it and sets disableOther, which DBField forwards to
                // the dialog when a disable list is configured.
                changeListener = (observable, oldValue, newValue) -> {
                    if (newValue == null || newValue.longValue() == 0L) {
                        btnOpen.setDisable(true);
                        super.disableOther.set(false);
                    } else {
                        btnOpen.setDisable(false);
                        super.disableOther.set(true);
                    }
                };

                dictionaryCombobox.dictionaryIDProperty().addListener(new WeakChangeListener<>(changeListener));
                hbCombobox.getChildren().addAll(dictionaryCombobox, btnOpen, btnAdd, btnDelete);

                vbContent.getChildren().add(hbCombobox);
                // Assigns the localized tooltips of the three buttons.
                setText();
            } catch (Exception e) {
                log.error("Error", e);
                Dialogs.showError(33, e);
            }
        } else {
            comboBox = new ComboBox<>(FXCollections.observableArrayList(fieldMeta.getValues().values()));
            HBox.setHgrow(comboBox, Priority.ALWAYS);
            vbContent.getChildren().add(comboBox);
        }
        getChildren().add(new Group(vbContent));
        // Loads the initial state from the stored value; in lookup mode this can call the server.
        clear();
    }

    @Override
    public String getValue() {
        if (dictionaryCombobox != null) {
            Long val = dictionaryCombobox.getDictionaryID();
            // Null, -1 and 0 all count as no selection and give an empty string; e.g. id 42 gives
            // "42".
            return (val == null || val == -1 || val == 0) ? "" : val.toString();
        } else if (comboBox != null) {
            // Maps the displayed label back to its key with a case-insensitive search of the
            // values map; the first matching entry wins, and no selection or no match falls
            // through to an empty string.
            String selected = comboBox.getSelectionModel().getSelectedItem();
            for (Map.Entry<String, String> entry : fieldMeta.getValues().entrySet()) {
                if (selected != null && selected.equalsIgnoreCase(entry.getValue())) {
                    return entry.getKey();
                }
            }
        }
        return "";
    }

    @Override
    public void clear() {
        if (dictionaryCombobox != null) {
            // An empty stored value empties the lookup and disables the open button.
            if (fieldMeta.getValue() == null || fieldMeta.getValue().isEmpty()) {
                dictionaryCombobox.setDictionaryID(null);
                dictionaryCombobox.setText("");
                btnOpen.setDisable(true);
            } else {
                try {
                    // The stored value is parsed as an object id and the object is fetched to show
                    // its name; any parse or server failure leaves the lookup empty and reports
                    // error 31.
                    Obj obj = KaisaServer.getObject(Long.parseLong(fieldMeta.getValue()), null);
                    dictionaryCombobox.setText(obj.getName());
                    dictionaryCombobox.setDictionaryID(obj.getId());
                } catch (Exception e) {
                    dictionaryCombobox.setDictionaryID(null);
                    dictionaryCombobox.setText("");
                    log.error("Error", e);
                    Dialogs.showError(31, e);
                }
            }
        }
        if (comboBox != null) {
            if (fieldMeta.getValue() == null || fieldMeta.getValue().isEmpty()) {
                // With no stored value the first item is selected; otherwise the stored key is
                // turned into its label through the values map before selecting.
                comboBox.getSelectionModel().selectFirst();
            } else {
                String val = fieldMeta.getValues().get(fieldMeta.getValue());
                comboBox.getSelectionModel().select(val);
            }
        }
    }

    @Override
    public Node getCellNode() {
        // Null in lookup mode, since comboBox exists only for fixed values.
        return comboBox;
    }

    @Override
    public void buildParams() {
        super.buildParams();
        if (fieldMeta.getParams() != null && fieldMeta.getParams().containsKey("advancedCombo")) {
            // формат advancedCombo: systemName,idAttribute,idCondition;systemName,idAttribute,idCondition
            List<AdvanceComboboxData> advanceComboboxDatas = new ArrayList<>();
            // Each group needs three comma-separated parts with numeric second and third parts, or
            // the indexing or parseLong throws; e.g. "region,12,3" on a field with serial 2 looks
            // up field "region_2" with attribute 12 and condition 3.
            String datas[] = fieldMeta.getParams().get("advancedCombo").split(";");
            for (String data : datas) {
                String searchDatas[] = data.split(",");
                String systemName = searchDatas[0];
                Long idAttribute = Long.parseLong(searchDatas[1]);
                Long idCondition = Long.parseLong(searchDatas[2]);

                // Named fields that are missing or are not DBComboboxField are skipped without
                // notice.
                DBField field = dbDialog.findFieldBySystemName(systemName + (getSerial() != null ? "_" + getSerial() : ""));
                if (field != null && field instanceof DBComboboxField) {
                    advanceComboboxDatas.add(new AdvanceComboboxData(((DBComboboxField) field).getDictionaryCombobox(), idAttribute, idCondition));
                }
            }
            // Requires lookup mode, because dictionaryCombobox is used here without a null check.
            dictionaryCombobox.setAdvanceComboDatas(advanceComboboxDatas);
        }
    }

    private void setText() {
        btnAdd.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("objectPaneMessages", "btnAdd")));
        btnOpen.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("searchTabMessages", "btnOpen")));
        btnDelete.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("objectPaneMessages", "btnDelete")));
    }

    /**
     * Asks DockManager.openObjectTab first and loads data only when that returns false; the object
     * data is then fetched on a background Task run through Loader.
     */
    private void createDictionaryObjectPane(final Long id) {
        Task<ObjData> task = new Task<ObjData>() {
            @Override
            protected ObjData call() throws Exception {
                return AppEngine.getInstance().getObjectService().getObjectData(id, null, null);
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                // getValue here is the Task's loaded result, not the field's own getValue.
                if (getValue() != null) {
                    DockTab dockTab1 = new DockTab("OBJECT");
                    dockTab1.setObjType(objType);
                    dockTab1.setObjData((getValue()));
                    dockTab1.setDialog(true);
                    dockTab1.setCreateMenuItem(true);

                    // Builds a dialog-style OBJECT tab for the loaded data and adds it with this
                    // field passed as its second argument.
                    DockManager.addTab(dockTab1.build(), DBComboboxField.this, true, true);
                }
            }
        };
        boolean notShow = DockManager.openObjectTab(id);
        if (!notShow) {
            Loader.execute(task);
        }
    }

    public DictionaryCombobox getDictionaryCombobox() {
        return dictionaryCombobox;
    }

    @Override
    public void dispose() {
        // Base cleanup runs first; the null checks also cover fixed-values mode, where the lookup
        // and its row were never created.
        super.dispose();
        if (dictionaryCombobox != null) {
            dictionaryCombobox.dispose();
            dictionaryCombobox = null;
        }
        if (hbCombobox != null) {
            hbCombobox.getChildren().clear();
            hbCombobox = null;
        }
    }
}
