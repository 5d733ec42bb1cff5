/*
 * Builds an import template for an object type's attributes and saves it as an .xls workbook, or
 * loads one back to rebuild the list. The editable list lives in vbAttributes, where each entry is
 * an HBox holding a label, an attribute combo box and a delete button. init must run first: it
 * fills the attribute list that every combo box uses and adds one starting entry. doSave writes a
 * header row of attribute names to the first sheet. It also writes a second sheet with a marker
 * cell and one row per attribute (group name, group id, system name, id), and readTemplate later
 * reads that sheet to find the attributes again.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.FilteredComboBox;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.FileChooserUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.ImportXLSUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.desktopClient.util.XLSUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.ObjType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class CreateImportXLSTemplateController {

    private static Logger log = LogManager.getLogger(CreateImportXLSTemplateController.class);
    @FXML
    public ScrollPane spAttributes;
    @FXML
    public Button btnAdd;
    @FXML
    public Button btnClear;
    @FXML
    public Button btnSave;
    @FXML
    public Button btnOpen;
    @FXML
    public Button btnCancel;
    @FXML
    public VBox vbAttributes;
    @FXML
    public CheckBox cbAddIdColumn;

    private ObjType objType;
    private List<Attribute> attributes;
    /**
     * Kept as a field rather than a local because doSave's forEach lambda increments it, and Java
     * lambdas cannot assign to local variables; doSave resets it before each use.
     */
    private int i = 1;  //начинаем с 1, так как 0 зарезервирован для нумерации в Excel
    private EventHandler<ActionEvent> btnDeleteHandler;
    private HashMap<Attribute, Attribute> referredAttributes = new LinkedHashMap<>();
    private Map<Attribute, Map<Attribute, Attribute>> connectedAttributesWithRefs = new LinkedHashMap<>();

    public void init(ObjType objType) {
        this.objType = objType;
        attributes = new ArrayList<>();
        // Collects the allowed attributes from every block, keeping block order, which becomes the
        // order of entries in each combo box.
        objType.getObjectBlocks().forEach(v -> {
            v.getAttributes().stream().filter(ImportXLSUtil::attributeIsAllowedForTemplate).forEach(attributes::add);
        });

        // The order of these steps matters: the connection map is filled from the full reference
        // map, the reference map is then pruned against those connections, and only then is the
        // attribute list checked against the pruned map.
        referredAttributes = ImportXLSUtil.getReferencedAttributes(attributes);
        ImportXLSUtil.formConnectionOfReferencesInfo(attributes, referredAttributes, connectedAttributesWithRefs);
        referredAttributes = (HashMap<Attribute, Attribute>) ImportXLSUtil.removeNonConnectedReferencesFromList(referredAttributes, connectedAttributesWithRefs);

        attributes = ImportXLSUtil.validateReferenceAttributes(attributes, referredAttributes);

        // Starts the dialog with one entry that has the first attribute selected.
        add(null);
        btnSave.disableProperty().bind(Bindings.createBooleanBinding(()-> vbAttributes.getChildren().isEmpty()));
        setText();
    }

    public void doCancel(ActionEvent event) {
        close(event);
    }

    // закрывает stage, на котором находится элемент, вызвавший событие
    private void close(ActionEvent event) {
        Node source = (Node) event.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    private void setText() {
        ResourceBundle rb = MessageUtil.getResourceBundle("createImportXLSTemplateMessages");
        cbAddIdColumn.setText(rb.getString("cbAddIdColumn"));
        btnAdd.setTooltip(ButtonUtil.getTooltip(rb.getString("btnAdd")));
        btnClear.setTooltip(ButtonUtil.getTooltip(rb.getString("btnClear")));
        btnSave.setText(rb.getString("btnSave"));
        btnOpen.setText(rb.getString("btnOpen"));
        btnCancel.setText(rb.getString("btnCancel"));
    }

    public void doSave(ActionEvent actionEvent) {
        FileChooserUtil.setTitle("Укажите файл шаблоны xls");
        FileChooserUtil.addExtensionFilter("xls", "*.xls");
        FileChooserUtil.setInitialFileName(".xls");
        File file = FileChooserUtil.showSaveDialog(Loader.getMainStage());
        if (file != null) {
            try ( FileOutputStream fos = new FileOutputStream(file)) {
                // HSSFWorkbook produces the binary .xls format, which matches the file filter set
                // above.
                Workbook wb = new HSSFWorkbook();
                // The template sheet must be created second, because readTemplate only looks at
                // the sheet at index 1.
                Sheet dataSheet = wb.createSheet("Данные");
                Sheet templateSheet = wb.createSheet("Шаблон");
                Row row = templateSheet.createRow(0);
                // A one-element array, like finalRow below, lets the lambda reassign the current
                // cell, because a captured local variable must be effectively final.
                Cell[] cell = new Cell[1];
                cell[0] = row.createCell(0);
                // readTemplate checks for this marker in cell A1, ignoring case, and rejects any
                // workbook that lacks it.
                cell[0].setCellValue("kaisaTemplate");
                row = dataSheet.createRow(0);
                cell[0] = row.createCell(0);
                cell[0].setCellValue("№");
                i = 1;
                // The optional ID column shifts every attribute column right. With ID checked and
                // two attributes chosen, the header is №, ID, A, B in columns 0–3, the template
                // rows are 2 and 3, and template row 1 stays empty; readTemplate skips empty rows.
                if (cbAddIdColumn.isSelected()) {
                    cell[0] = row.createCell(i);
                    cell[0].setCellValue("ID");
                    i++;
                }
                Row finalRow = row;
                // Child index 1 of each entry is the combo box, because add inserts the label, the
                // combo box and the delete button in that order.
                vbAttributes.getChildren().stream()
                        .map(v -> (Node) ((HBox)v).getChildren().get(1))
                        .forEach(e -> {
                            FilteredComboBox<Attribute> fcb = (FilteredComboBox<Attribute>) e;
                            Attribute attribute = fcb.getValue();
                            // Entries with no selection are skipped and do not advance i, so the
                            // written columns have no gaps.
                            if (attribute != null) {
                                cell[0] = finalRow.createCell(i);
                                cell[0].setCellValue(ObjTypeUtil.getAttributeName(attribute));
                                // The template row number equals the attribute's column in the
                                // data sheet, so readTemplate's row keys map directly to data
                                // columns.
                                Row tRow = templateSheet.createRow(i);
                                Cell tCell = tRow.createCell(0);
                                tCell.setCellValue(ObjTypeUtil.getAttributeName(attribute));
                                tCell = tRow.createCell(1);
                                // The group cells stay blank for attributes without a group;
                                // readTemplate then only matches such rows by id or by a name
                                // whose attribute has no group.
                                if (attribute.getGroup() != null)
                                    tCell.setCellValue(attribute.getGroup().getSystemName());
                                tCell = tRow.createCell(2);
                                if (attribute.getGroup() != null)
                                    tCell.setCellValue(attribute.getGroup().getId());
                                tCell = tRow.createCell(3);
                                tCell.setCellValue(attribute.getSystemName());
                                tCell = tRow.createCell(4);
                                tCell.setCellValue(attribute.getId());
                                i++;
                            }
                        });
                IntStream.range(0, vbAttributes.getChildren().size() + 1).forEach(dataSheet::autoSizeColumn);
                IntStream.range(0, 5).forEach(templateSheet::autoSizeColumn);
                wb.write(fos);
            } catch (Exception e) {
                log.error("Error:", e);
                Platform.runLater(() -> Dialogs.showError(22, e));
            }
            // Runs after the try block, so the dialog closes both after a successful write and
            // after a logged and reported error.
            close(actionEvent);
        }
    }

    /**
     * Replaces the current entries with the attributes found in the chosen template, in template
     * row order. If no rows resolve, the entries are left untouched and a warning is shown. Read
     * errors, including number-parsing failures thrown by readTemplate, are logged and reported.
     */
    public void doOpen(ActionEvent actionEvent) {
        FileChooserUtil.setTitle("Укажите файл шаблоны xls");
        FileChooserUtil.addExtensionFilter("xls", "*.xls");
        FileChooserUtil.setInitialFileName(".xls");
        File file = FileChooserUtil.showOpenDialog(Loader.getMainStage());
        if (file == null) return;
        try(FileInputStream fis = new FileInputStream(file)) {
            Workbook readWorkbook = WorkbookFactory.create(fis);
            Map<Integer, Attribute> attributeList = readTemplate(readWorkbook, objType);
            if (!attributeList.isEmpty()) {
                vbAttributes.getChildren().clear();
                attributeList.values().forEach(this :: add);
            } else {
                Platform.runLater(()-> Dialogs.showWarning("Ошибка", "Не удалось загрузить список атрибутов"));
            }
        } catch (Exception e) {
            log.error("Error:", e);
            Platform.runLater(() -> Dialogs.showError(23, e));
        }
    }

    /**
     * Returns a map from template row number to attribute, in row order. A workbook with fewer
     * than two sheets, or without the marker in cell A1 of the second sheet, yields an empty map.
     * The same attribute listed on two rows appears twice.
     */
    public static Map<Integer, Attribute> readTemplate(Workbook workbook, ObjType objType) {
        Map<Integer, Attribute> attributeList = new LinkedHashMap<>();
        Sheet sheet = workbook.getNumberOfSheets() >= 2 ? workbook.getSheetAt(1) : null;
        if (sheet == null || sheet.getPhysicalNumberOfRows() < 1 ||
                sheet.getRow(0) == null ||
                sheet.getRow(0).getCell(0) == null ||
                XLSUtil.getCellValue(sheet.getRow(0).getCell(0)) == null ||
                !XLSUtil.getCellValue(sheet.getRow(0).getCell(0)).equalsIgnoreCase("kaisaTemplate")) return attributeList;
        // строки шаблона могут идти с пропусками, поэтому берём индекс последней строки
        int count = sheet.getLastRowNum() + 1;
        // Starts at 1 because row 0 holds the marker.
        for(int i = 1; i < count; i++) {
            Row row = sheet.getRow(i);
            if(row != null) {
                String groupName = XLSUtil.getCellValue(row.getCell(1));
                String groupIdStr = XLSUtil.getCellValue(row.getCell(2));
                // Blank id cells become null; any other text that is not a whole number makes
                // Long.parseLong throw, and the exception propagates to the caller.
                Long groupId = groupIdStr == null || groupIdStr.isEmpty() ? null : Long.parseLong(groupIdStr);
                String attributeName = XLSUtil.getCellValue(row.getCell(3));
                String attributeIdStr = XLSUtil.getCellValue(row.getCell(4));
                Long attributeId = attributeIdStr == null || attributeIdStr.isEmpty() ? null : Long.parseLong(attributeIdStr);
                Attribute attribute = null;
                // Looks up by id first, among allowed attributes only, taking the first match
                // across the blocks.
                if(attributeId != null) {
                    lb1:
                    for(Block block : objType.getObjectBlocks()) {
                        for (Attribute attr : block.getAttributes()) {
                            if(ImportXLSUtil.attributeIsAllowedForTemplate(attr) && attr.getId().equals(attributeId)) {
                                attribute = attr;
                                break lb1;
                            }
                        }
                    }
                }
                // Falls back to the system name, ignoring case. An attribute with a group also
                // needs a matching group name, so a row with name "price" and group "main" matches
                // an ungrouped "price" or one in group "main".
                if(attribute == null && attributeName != null && !attributeName.isEmpty()) {
                    lb1:
                    for(Block block : objType.getObjectBlocks()) {
                        for (Attribute attr : block.getAttributes()) {
                            if(ImportXLSUtil.attributeIsAllowedForTemplate(attr) && attr.getSystemName().equalsIgnoreCase(attributeName) &&
                                    (attr.getGroup() == null || attr.getGroup().getSystemName().equalsIgnoreCase(groupName))) {
                                attribute = attr;
                                break lb1;
                            }
                        }
                    }
                }
                // Rows that resolve to no attribute are dropped, leaving gaps in the keys.
                if(attribute != null) attributeList.put(i, attribute);
            }
        }
        return attributeList;
    }

    public void doAdd(ActionEvent actionEvent) {
        add(null);
    }
    /**
     * A null argument selects the first attribute. Every combo box wraps the same attributes list,
     * since FXCollections.observableList is backed by the list it is given.
     */
    public void add(Attribute attribute) {
        ResourceBundle rb = MessageUtil.getResourceBundle("createImportXLSTemplateMessages");
        HBox hbContent = new HBox(5d);
        HBox.setHgrow(hbContent, Priority.ALWAYS);
        hbContent.setAlignment(Pos.CENTER_LEFT);
        Label lblAttribute = new Label(rb.getString("lblAttribute"));
        FilteredComboBox<Attribute> fcbAttribute = new FilteredComboBox<>(FXCollections.observableList(attributes));
        if(attribute != null) {
            fcbAttribute.getSelectionModel().select(attribute);
        } else {
            fcbAttribute.getSelectionModel().selectFirst();
        }
        Button btnDelete = new Button();
        btnDelete.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Edition-44.png"));
        // The handler captures this entry's own hbContent, so each delete button removes only its
        // own entry; the field only ever holds the most recent handler.
        btnDeleteHandler = event -> vbAttributes.getChildren().remove(hbContent);
        btnDelete.setOnAction(btnDeleteHandler);
        hbContent.getChildren().addAll(lblAttribute, fcbAttribute, btnDelete);
        vbAttributes.getChildren().add(hbContent);
    }

    public void doClear(ActionEvent actionEvent) {
        // Clearing leaves one default entry rather than an empty list.
        vbAttributes.getChildren().clear();
        add(null);
    }
}
