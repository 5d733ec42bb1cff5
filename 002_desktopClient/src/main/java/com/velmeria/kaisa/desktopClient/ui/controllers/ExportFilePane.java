/*
 * Provides one editable row of an export setup: a file attribute, a name attribute chosen from the
 * attributes that go with it, a file-name prefix and, when an object is given, a set of selected
 * group record IDs. Choosing a file attribute rebuilds the name-attribute list and can reset the
 * group selection, which is why setAttributes applies the file attribute before the name
 * attribute. getExportFileData takes a snapshot of the current choices, and the delete button
 * removes the row from its parent pane. Group records are picked in a separate window that
 * receives this pane, and setGroupFiles stores the IDs it returns.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.model.ExportFileData;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportFilePane extends HBox implements Serializable {
    private static Logger log = LogManager.getLogger(ExportFilePane.class);
    private Stage stage;
    private ObjType objType;
    private Obj obj;
    /**
     * Localized message used as the exception text when setAttributes finds an attribute that is
     * not offered.
     */
    private final String noAttributeInBase;
    private ComboBox<Attribute> cbFileAttribute;
    private ComboBox<Attribute> cbNameAttribute;
    public TextField tfBeginFileNameForSave;
    public Button btnDelete;
    private Label lblFileCount;
    private Button btnClearGroupFiles;

    /**
     * Backing list of the name combo, which the file-attribute listener clears and refills in
     * place.
     */
    private List<Attribute> nameAttributeList;
    private List<Attribute> nonGroupNameAttributeList;
    private List<Attribute> groupNameAttributeList;
    /**
     * The change listener and the label click handler are registered through weak wrappers, so
     * these fields keep them alive as long as the pane.
     */
    private ChangeListener<Attribute> fileAttributeChangeListener;
    private EventHandler<ActionEvent> btnDeleteHandler;
    private EventHandler<ActionEvent> btnClearGroupFilesHandler;
    private EventHandler<MouseEvent> lblFileCountClickHandler;

    /**
     * IDs of the group records chosen for export; an empty list means none were picked.
     */
    private List<Long> groupFiles = new ArrayList<>();

    public ExportFilePane(Stage stage, List<Attribute> fileAttributeList, ObjType objType, Obj obj) {
        super();
        this.stage = stage;
        this.objType = objType;
        this.obj = obj;
        getStylesheets().add(CssUtil.getCss("/css/startPage.bss"));
        nameAttributeList = new ArrayList<>();
        nonGroupNameAttributeList = new ArrayList<>();
        nonGroupNameAttributeList = getNonGroupAttributes(objType);
        StringConverter<Attribute> attributeStringConverter = new StringConverter<Attribute>() {
            @Override
            public String toString(Attribute attribute) {
                // Shows group-scoped attributes as "Group.Attribute" so that same-named attributes
                // in different groups can be told apart. fromString returns null because the
                // combos are never edited as text.
                return attribute.getGroup() != null ? attribute.getGroup().toString() + "." + attribute.toString() : attribute.toString();
            }

            @Override
            public Attribute fromString(String s) {
                return null;
            }
        };
        setSpacing(5);
        setAlignment(Pos.CENTER_LEFT);
        ResourceBundle rb = MessageUtil.getResourceBundle("exportFileMessages");
        String fileAttributeText = rb.getString("fileAttributeText");
        String nameAttributeText = rb.getString("nameAttributeText");
        noAttributeInBase = rb.getString("noAttributeInBase");
        Label lblFileAttribute = new Label(fileAttributeText + ":");
        lblFileAttribute.setMinWidth(70);
        cbFileAttribute = new ComboBox<>(FXCollections.observableList(fileAttributeList));
        cbFileAttribute.setPrefWidth(180);
        cbFileAttribute.setMinWidth(180);
        cbFileAttribute.setMaxWidth(180);
        cbFileAttribute.setConverter(attributeStringConverter);
        Label lblNameAttribute = new Label(nameAttributeText + ":");
        lblNameAttribute.setMinWidth(70);
        cbNameAttribute = new ComboBox<>(FXCollections.observableList(nameAttributeList));
        cbNameAttribute.setPrefWidth(180);
        cbNameAttribute.setMinWidth(180);
        cbNameAttribute.setMaxWidth(180);
        cbNameAttribute.setConverter(attributeStringConverter);
        tfBeginFileNameForSave = new TextField();
        tfBeginFileNameForSave.setPrefWidth(180);
        tfBeginFileNameForSave.setMinWidth(180);
        tfBeginFileNameForSave.setMaxWidth(180);
        tfBeginFileNameForSave.setPromptText(rb.getString("enterBeginFileNameSave"));
        // Clearing the name choice first stops a value from the old list from surviving the
        // rebuild. A null file attribute leaves the list as it was.
        fileAttributeChangeListener = (observableValue, oldValue, newValue) -> {
            cbNameAttribute.setValue(null);
            if (newValue != null) {
                groupNameAttributeList = new ArrayList<>();
                if (newValue.getGroup() != null) {
                    groupNameAttributeList = getGroupAttributes(objType, newValue.getGroup().getId());
                }
                nameAttributeList.clear();
                nameAttributeList.addAll(nonGroupNameAttributeList);
                nameAttributeList.addAll(groupNameAttributeList);
                // Sorts by the same text the converter shows, ignoring case, so "Photos.File" is
                // compared as "photos.file".
                nameAttributeList.sort((o1, o2) -> {
                    String name1 = o1.getGroup() != null ? o1.getGroup().toString() + "." + o1.toString() : o1.toString();
                    String name2 = o2.getGroup() != null ? o2.getGroup().toString() + "." + o2.toString() : o2.toString();
                    return name1.compareToIgnoreCase(name2);
                });
                // Inserting at index 0 twice gives this order: an empty Attribute, then the "ID"
                // pseudo-attribute with id -500, then the sorted attributes.
                nameAttributeList.add(0, new Attribute(-500L, "ID"));
                nameAttributeList.add(0, new Attribute());
                cbNameAttribute.setItems(FXCollections.observableList(nameAttributeList));
                // The name choice defaults to the selected file attribute itself.
                cbNameAttribute.setValue(newValue);
                // The group-file label exists only when an object was passed, and it is enabled
                // only for attributes that belong to a group.
                if (lblFileCount != null) {
                    if (newValue.getGroup() != null) {
                        lblFileCount.setDisable(false);
                    } else {
                        lblFileCount.setDisable(true);
                    }
                    // Choosing a different attribute discards the selected group records, which
                    // belonged to the previous choice. The first selection, which has no old
                    // value, keeps them.
                    if (oldValue != null && !Objects.equals(newValue.getId(), oldValue.getId())) {
                        groupFiles.clear();
                        lblFileCount.setText(MessageUtil.getMessage("searchTabMessages", "lblSelectGroupFiles"));
                    }
                }

            }
        };
        cbFileAttribute.valueProperty().addListener(new WeakChangeListener<>(fileAttributeChangeListener));
        btnDeleteHandler = event -> {
            // The row removes itself only when it has a parent, which is cast to Pane; a detached
            // row does nothing.
            if (getParent() != null) {
                ((Pane) getParent()).getChildren().remove(this);
            }
        };
        btnDelete = ButtonUtil.buildButton("Edition-44.png", btnDeleteHandler);
        btnDelete.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("searchTabMessages", "btnDelete")));
        getChildren().addAll(lblFileAttribute, cbFileAttribute, lblNameAttribute, cbNameAttribute, tfBeginFileNameForSave, btnDelete);
        // Group-record selection is offered only when an object is given; otherwise lblFileCount
        // and btnClearGroupFiles stay null and their getters return null.
        if (obj != null) {
            lblFileCount = new Label();
            lblFileCount.getStyleClass().add("lblAction");
            lblFileCount.setText(MessageUtil.getMessage("searchTabMessages", "lblSelectGroupFiles"));
            lblFileCount.setCursor(Cursor.HAND);
            // Starts disabled unless a file attribute with a group is already selected; after
            // that, the file-attribute listener keeps it in step.
            lblFileCount.setDisable(cbFileAttribute.getValue() == null || cbFileAttribute.getValue().getGroup() == null);
            lblFileCountClickHandler = event -> {
                // A null result leaves the current selection unchanged.
                List<Long> newSNs = selectFilesInGroup();
                if (newSNs != null) {
                    setGroupFiles(newSNs);
                }
            };
            lblFileCount.setOnMouseClicked(new WeakEventHandler<>(lblFileCountClickHandler));
            btnClearGroupFilesHandler = event -> setGroupFiles(new ArrayList<>());
            btnClearGroupFiles = ButtonUtil.buildButton("Text-11.png", btnClearGroupFilesHandler);
            btnClearGroupFiles.setTooltip(ButtonUtil.getTooltip(MessageUtil.getMessage("searchTabMessages", "btnClearGroupFiles")));
            // The bindings make the clear button follow the label's layout and disabled state.
            btnClearGroupFiles.managedProperty().bind(lblFileCount.managedProperty());
            btnClearGroupFiles.disableProperty().bind(lblFileCount.disableProperty());
            getChildren().addAll(lblFileCount, btnClearGroupFiles);
        }
    }

    public ExportFileData getExportFileData() {
        // Built fresh on each call from the current control values, the group IDs and the prefix
        // text.
        return new ExportFileData(cbFileAttribute.getValue(), cbNameAttribute.getValue(), groupFiles, tfBeginFileNameForSave.getText());
    }

    public Button getBtnDelete() {
        return btnDelete;
    }

    public Button getBtnClearGroupFiles() {
        return btnClearGroupFiles;
    }

    public Label getLblFileCount() {
        return lblFileCount;
    }

    /**
     * Collects the attributes that belong to no group, scanning every object block in order.
     */
    private static List<Attribute> getNonGroupAttributes(ObjType objType) {
        List<Attribute> attributes = new ArrayList<>();
        // attribute types 9 and 11 are skipped
        objType.getObjectBlocks().forEach(block -> block.getAttributes().stream().
                filter(attr -> attr.getAttributeType() != 9 && attr.getAttributeType() != 11
                        && attr.getGroup() == null).forEach(attributes::add));
        return attributes;
    }

    /**
     * Runs the same scan as getNonGroupAttributes but keeps only attributes whose group ID equals
     * groupId. groupId must not be null, because it is unboxed.
     */
    private static List<Attribute> getGroupAttributes(ObjType objType, Long groupId) {
        List<Attribute> attributes = new ArrayList<>();
        objType.getObjectBlocks().forEach(block -> block.getAttributes().stream().
                filter(attr -> attr.getAttributeType() != 9 && attr.getAttributeType() != 11
                        && attr.getGroup() != null && attr.getGroup().getId().longValue() == groupId.longValue()).forEach(attributes::add));
        return attributes;
    }

    /**
     * Throws with the noAttributeInBase message when a stored attribute is not offered. The file
     * attribute is set before the name attribute is checked, because setting it fires the listener
     * that rebuilds the name list. A failing first check changes nothing; a failing second check
     * leaves the file attribute set.
     */
    public void setAttributes(ExportFileData data) throws Exception {
        if (!attributeIsPresent(cbFileAttribute.getItems(), data.getFileAttribute())) {
            throw new Exception(noAttributeInBase);
        }
        cbFileAttribute.setValue(data.getFileAttribute());
        if (!attributeIsPresent(cbNameAttribute.getItems(), data.getNameAttribute())) {
            throw new Exception(noAttributeInBase);
        }
        cbNameAttribute.setValue(data.getNameAttribute());
    }

    /**
     * Matches on the name and ID that ExportFileData computes rather than on object identity, so
     * separately loaded attributes still match. Null list entries are skipped.
     */
    private boolean attributeIsPresent(List<Attribute> attrs,  Attribute target) {
        for (Attribute attr : attrs) {
            if (attr != null && Objects.equals(ExportFileData.getAttributeName(attr), ExportFileData.getAttributeName(target)) && ExportFileData.getAttributeId(attr) == ExportFileData.getAttributeId(target)) {
                return true;
            }
        }
        return false;
    }

    public List<Long> getGroupFiles() {
        // Returns the live list, not a copy.
        return groupFiles;
    }

    public void setGroupFiles(List<Long> groupFiles) {
        // Stores a copy, so later changes to the caller's list do not affect this pane. The label
        // shows the count through the "groupRecordsSelectedText" format (3 IDs fill it with 3) or
        // falls back to the default prompt when the list is empty.
        this.groupFiles = new ArrayList<>(groupFiles);
        if (lblFileCount != null) {
            lblFileCount.setText(this.groupFiles.size() > 0 ? String.format(MessageUtil.getMessage("exportFileMessages", "groupRecordsSelectedText"), this.groupFiles.size()) : MessageUtil.getMessage("searchTabMessages", "lblSelectGroupFiles"));
        }
    }

    private List<Long> selectFilesInGroup() {
        // The window takes 80% of the primary screen's usable width and 90% of its height, so
        // 1920×1040 gives 1536×936.
        int width = (int) (Screen.getPrimary().getVisualBounds().getWidth() * 0.8);
        int height = (int) (Screen.getPrimary().getVisualBounds().getHeight() * 0.9);
        try {
            WindowBuilder showGroupBuilder = new WindowBuilder("/fxml/selectGroupRecords.fxml",
                    MessageUtil.getMessage("exportFileMessages", "selectGroupFilesTitle"));
            showGroupBuilder.setHeight(height);
            showGroupBuilder.setWidth(width);
            WindowData window = showGroupBuilder.build();
            SelectGroupRecordsController selectGroupRecordsController = (SelectGroupRecordsController) window.getController();
            // Requires a selected file attribute, since its group is passed on. The label that
            // triggers this is disabled unless the attribute has a group. The controller also
            // receives this pane itself.
            selectGroupRecordsController.init(objType, obj, getExportFileData().getFileAttribute().getGroup());
            selectGroupRecordsController.setSNs(this);
            window.getStage().initOwner(stage);
            window.showAndWait();
            return selectGroupRecordsController.getResult();
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
            return null;
        }
    }
}
