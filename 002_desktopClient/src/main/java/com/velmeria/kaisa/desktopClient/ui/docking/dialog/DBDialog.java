/*
 * Builds a dialog from a `DialogParam`. A "PARAM" dialog shows a form of database fields laid out
 * in panels, with action buttons. Any other type shows a message box with a single OK button.
 * Building the form fills the `dbFields`, `dbGroupFields` and `dbTableFields` lists.
 * `getAllFields` later flattens those lists for validation, value collection, clearing, lookup and
 * disposal. Pressing an action button sends the field values to `KaisaServer.processAction` in a
 * background task. If the form contains file fields, that task then uploads the selected files
 * through `FileService`.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.dialog;

import com.velmeria.kaisa.desktopClient.builder.DBFieldBuilder;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.ActionTableData;
import com.velmeria.kaisa.desktopClient.service.BarcodeService;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.docking.Disposable;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.field.DBField;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.field.DBFileField;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.field.DBGroupField;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.field.DBTableField;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.ButtonMeta;
import com.velmeria.kaisa.model.DialogParam;
import com.velmeria.kaisa.model.FieldMeta;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.PanelMeta;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBDialog extends WaitPane {

    public static Logger log = LogManager.getLogger(DBDialog.class);
    private DialogParam param;
    private List<DBField> dbFields = new ArrayList<>();
    private List<DBGroupField> dbGroupFields = new ArrayList<>();
    private List<DBTableField> dbTableFields = new ArrayList<>();
    /**
     * Strong references to button handlers; each button gets only a `WeakEventHandler` wrapper, so
     * this list keeps the handlers alive as long as the dialog.
     */
    private List<EventHandler> handlers = new ArrayList<>();
    /**
     * Set to true when an action starts, false when required fields are missing, and then to the
     * server task's result.
     */
    private boolean complete;
    private BorderPane bp;
    private BarcodeService barcodeService = new BarcodeService();

    public DBDialog(DialogParam param) {
        this.param = param;
        GUI();        
    }

    private void GUI() {
        bp = new BorderPane();
        getChildren().add(bp);
        bp.setPadding(new Insets(10,15,15,15));

        // The type is compared case-insensitively; any value other than "PARAM" produces the
        // message layout in the else branch.
        if (param.getType().equalsIgnoreCase("PARAM")) {
            if (param.isShowPanel()) {
                // Expander mode stacks one `TitledPane` per panel inside a single outer
                // `ScrollPane`, so each panel's container is built without its own scroll pane.
                if (param.isExpander()) {
                    
                    VBox vBox = new VBox();
                    vBox.setSpacing(10);                    
                    HBox.setHgrow(vBox, Priority.ALWAYS);
                    VBox.setVgrow(vBox, Priority.ALWAYS);
                    
                    ScrollPane scrollPane = new ScrollPane(vBox);
                    scrollPane.setFitToHeight(true);
                    scrollPane.setFitToWidth(true);
                    
                    int i = 0;
                    for (PanelMeta panel : param.getPanels()) {
                        TitledPane tp = new TitledPane(panel.getTitle(), buildFieldsContainer(panel.getFields(), false));
                        // Only the first panel starts expanded.
                        tp.setExpanded(i == 0);
                        HBox.setHgrow(tp, Priority.ALWAYS);
                        VBox.setVgrow(tp, Priority.ALWAYS);
                        vBox.getChildren().add(tp);
                        i++;
                    }                    
                    bp.setCenter(scrollPane);
                } else {
                    TabPane tabPane = new TabPane();
                    tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
                    param.getPanels().forEach(panel -> tabPane.getTabs().add(new Tab(panel.getTitle(), buildFieldsContainer(panel.getFields(),true))));
                    bp.setCenter(tabPane);
                }
            } else {
                // With panels hidden, the fields of every panel are concatenated in panel order
                // into one scrollable container.
                List<FieldMeta> fields = new ArrayList();
                param.getPanels().forEach(panel -> fields.addAll(panel.getFields()));
                bp.setCenter(buildFieldsContainer(fields,true));
            }
            
            HBox hBox = new HBox(5);
            hBox.setPadding(new Insets(15, 0, 0, 0));
            HBox.setHgrow(hBox, Priority.ALWAYS);
            hBox.setAlignment(Pos.BASELINE_RIGHT);
            
            // Splits the buttons by whether their params carry a non-empty "barcodeObject".
            // Barcode buttons become an icon button on a separate row; all others become text
            // buttons.
            Map<Boolean, List<ButtonMeta>> separatedButtons = param.getButtons().stream().collect(Collectors.partitioningBy(button -> StringUtils.isNotEmpty(button.getParams().get("barcodeObject"))));
            
            // All text buttons share one width taken from the widest label. For example, if the
            // widest text measured 40 and `getFontSize` returned 1, `computeSize` gives 50 and
            // each button gets a preferred width of 60.
            double size = computeSize(
                    separatedButtons.get(false).stream()
                            .map(ButtonMeta::getText)
                            .collect(Collectors.toList())
            );
            separatedButtons.get(false).forEach(button -> {
                Button btn = new Button();
                btn.setText(button.getText());
                EventHandler<ActionEvent> handler = event -> action(button);
                handlers.add(handler);
                btn.setOnAction(new WeakEventHandler<ActionEvent>(handler));
                btn.setDefaultButton(button.isMain());
                btn.setPrefWidth(size+10);
                hBox.getChildren().add(btn);
                // "enableBy" is a comma-separated list of field system names. The button is
                // disabled only while every matching field's `disableOtherProperty` is false. It
                // is enabled once any of them becomes true. If no field matches, the button is
                // left unbound.
                if (button.getParams() != null && StringUtils.isNotEmpty(button.getParams().get("enableBy"))) {
                    List<String> systemnames = Arrays.asList(button.getParams().get("enableBy").split(","));
                    // Only top-level `dbFields` are searched here, not fields inside groups or
                    // tables.
                    List<DBField> fields = dbFields.stream().filter(f -> systemnames.contains(f.getSystemName())).collect(Collectors.toList());
                    if (!fields.isEmpty()) {
                        BooleanBinding booleanBinding = fields.get(0).disableOtherProperty().not();
                        for (int i = 1; i < fields.size(); i++)
                            booleanBinding = booleanBinding.and(fields.get(i).disableOtherProperty().not());
                        btn.disableProperty().bind(booleanBinding);
                    }
                }
            });

            HBox printerHBox = new HBox(5);
            hBox.setPadding(new Insets(15, 0, 0, 0));
            HBox.setHgrow(hBox, Priority.ALWAYS);
            hBox.setAlignment(Pos.BASELINE_RIGHT);
            if (separatedButtons.get(true) != null && !separatedButtons.get(true).isEmpty()) {
                HBox elements = new HBox(5);
                elements.setPadding(new Insets(0, 30, 0, 0));
                HBox.setHgrow(elements, Priority.ALWAYS);
                elements.setAlignment(Pos.BASELINE_RIGHT);

                // Only the first barcode button is rendered, as a printer icon with a tooltip.
                ButtonMeta buttonMeta = separatedButtons.get(true).get(0);
                Button btn = new Button();
                EventHandler<ActionEvent> handler = event -> printBarcodeAction(buttonMeta);
                handlers.add(handler);
                btn.setOnAction(new WeakEventHandler<ActionEvent>(handler));
                btn.setDefaultButton(buttonMeta.isMain());
                btn.setTooltip(ButtonUtil.getTooltip("Печать"));
                btn.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Business-30.png"));
                elements.getChildren().addAll(btn);
                printerHBox.getChildren().addAll(elements);
            }

            VBox vBox = new VBox();
            vBox.setSpacing(10);
            VBox.setVgrow(vBox, Priority.ALWAYS);
            vBox.getChildren().addAll(hBox, printerHBox);
            bp.setBottom(vBox);
        } else {
            // Both "INFO" and every other non-PARAM type show the message text with an icon. Only
            // the icon differs.
            String url;
            if (param.getType().equalsIgnoreCase("INFO")) {
                url = "/images/toolbar/32/Interface-58.png"; //info
            } else {
                url = "/images/toolbar/32/Interface-57.png"; //warning,error
            }
            
            HBox hBox = new HBox(5);
            hBox.setAlignment(Pos.BASELINE_CENTER);
            HBox.getHgrow(hBox);
            ImageView imageView = ImageUtil.createImageView(url);
            Label label = new Label(param.getText());
            hBox.getChildren().addAll(imageView, label);
            bp.setCenter(hBox);
            
            hBox = new HBox();
            hBox.setAlignment(Pos.BASELINE_RIGHT);
            HBox.getHgrow(hBox);
            Button button = new Button();
            button.setText("OK");
            button.setDefaultButton(true);
            // The OK button closes the dialog through `close()`, so fields are disposed first.
            EventHandler<ActionEvent> handler = event -> close();
            handlers.add(handler);
            button.setOnAction(new WeakEventHandler<ActionEvent>(handler));
            hBox.getChildren().add(button);
            
            bp.setBottom(hBox);
        }
    }

    @SneakyThrows
    private void printBarcodeAction(ButtonMeta button) {
        Long objectId = Long.parseLong(button.getParams().get("barcodeObject"));
        // Fetches the object and its type by id, then hands both to the barcode service.
        barcodeService.printBarcode(KaisaServer.getObject(objectId, null),
                KaisaServer.getObjType(KaisaServer.getObjectTypeByObjectId(objectId)));
    }

    /**
     * The branches are checked in priority order: a non-empty action name wins over clear, clear
     * over close, and close over the barcode parameter.
     */
    private void action(ButtonMeta button) {
        complete = true;

        List<DBField> allFields = getAllFields();

        if (button.getActionName() != null && !button.getActionName().isEmpty()) {
            LinkedHashMap<String, String> values = new LinkedHashMap<>();

            // Labels of every field whose `checkRequired` returns true are joined one per line. If
            // the result is non-empty, the warning is shown and nothing is sent.
            String text = allFields.stream()
                    .filter(DBField::checkRequired)
                    .map(DBField::getLabelText)
                    .collect(Collectors.joining("\n"));

            if (text != null && !text.isEmpty()) {
                Dialogs.showWarning(
                        MessageUtil.getMessage("errorMessages", "title"),
                        MessageUtil.getMessage("errorMessages", "requiredWarning"),
                        text
                );
                complete = false;
            } else {
                // Values are keyed by system name in field order; a repeated system name keeps the
                // position of its first occurrence but the value of the last.
                allFields.forEach(field -> values.put(field.getSystemName(), field.getValue()));

                // `WaitPaneTask` is given this dialog as its pane; the task is started by
                // `Loader.execute` below.
                Task<Boolean> task = new WaitPaneTask<Boolean>(DBDialog.this) {

                    @Override
                    protected void succeeded() {
                        super.succeeded();
                        // The task's boolean result becomes `complete`. The dialog closes only if
                        // the action succeeded and the button is marked to close. Otherwise any
                        // message set through `updateMessage` is shown as a warning.
                        complete = getValue();
                        if (complete && button.isClose()) {
                            close();
                        } else if (StringUtils.isNotEmpty(getMessage())) {
                            Platform.runLater(() -> Dialogs.showWarning("", getMessage()));
                        }
                    }

                    @Override
                    protected Boolean call() throws Exception {
                        try {
                            Result result = KaisaServer.processAction(
                                    button.getActionName(),
                                    values, null
                            );
                            if (!result.isSuccess()) {
                                if (result.getErrorMessage() != null && !result.getErrorMessage().trim().isEmpty()) {
                                    // A blank or missing error message leaves the task message
                                    // untouched, so the task returns false without a warning.
                                    updateMessage(result.getErrorMessage());
                                }
                                return false;
                            } else {
                                // File upload happens only after a successful action, and only
                                // when at least one field is a `DBFileField`.
                                if (allFields.stream().anyMatch(i -> i instanceof DBFileField)) {
                                    Long id = result.getResult();

                                    // The server's result is taken as the object id. A null or -1
                                    // result falls back to the value of a "fileObjectId" field,
                                    // matched case-insensitively.
                                    if (id == null || id == -1) {

                                        Optional<DBField> idField = allFields.stream().
                                                filter(i -> i.getSystemName().equalsIgnoreCase("fileObjectId")).
                                                findFirst();

                                        if (idField.isPresent()) {
                                            id = Long.parseLong(idField.get().getValue());
                                        }
                                    }

                                    Optional<DBField> objectTypeIdField = allFields.stream().
                                            filter(i -> i.getSystemName().equalsIgnoreCase("fileObjectTypeId")).
                                            findFirst();

                                    // Without an id or a "fileObjectTypeId" field no file is
                                    // saved, yet the task still returns true.
                                    if (id != null && objectTypeIdField.isPresent()) {
                                        ObjType objType = KaisaServer.getObjType(Long.valueOf(Long.parseLong(objectTypeIdField.get().getValue())));
                                        for (DBField dbField : allFields) {
                                            // File fields with an empty value are skipped.
                                            if (dbField instanceof DBFileField && dbField.getValue() != null && !dbField.getValue().isEmpty()) {
                                                Long attributeId;
                                                Long serial = 1L;
                                                // A file field's system name encodes the attribute
                                                // and serial: "12_3" gives attribute 12 and serial
                                                // 3, while "12" gives attribute 12 with the default
                                                // serial 1.
                                                if (dbField.getSystemName().contains("_")) {
                                                    String[] params = dbField.getSystemName().split("_");
                                                    attributeId = Long.parseLong(params[0]);
                                                    serial = Long.parseLong(params[1]);
                                                } else {
                                                    attributeId = Long.parseLong(dbField.getSystemName());
                                                }

                                                // The attribute is looked up among object attributes
                                                // first, then list attributes. If neither has it,
                                                // the file is skipped silently.
                                                Attribute attribute = objType.getObjectAttributeById(attributeId);
                                                if (attribute == null) {
                                                    attribute = objType.getListAttributeById(attributeId);
                                                }

                                                try {
                                                    if (attribute != null) {
                                                        FileService.saveFile(
                                                                id,
                                                                attributeId,
                                                                serial,
                                                                attribute.getIdStorage(),
                                                                new File(dbField.getValue()),
                                                                objType.getId()
                                                        );
                                                    }
                                                } catch (Exception e) {
                                                    // The first failed upload stops the loop and makes
                                                    // the task return false; files already saved stay
                                                    // saved.
                                                    log.error("Error saving file", e);
                                                    Platform.runLater(() -> Dialogs.showError(36, e));
                                                    return false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any other failure in the server call or id parsing is logged, shown
                            // as error 35 on the FX thread, and turned into a false result.
                            log.error("Error", e);
                            Platform.runLater(() -> Dialogs.showError(35, e));
                            return false;
                        }
                        return true;
                    }
                };
                Loader.execute(task);
            }
        } else if (button.isClear()) {
            // Clear resets every field, including those inside groups and tables.
            allFields.forEach(DBField::clear);
        } else if (button.isClose()) {
            close();
        } else if (StringUtils.isNotEmpty(button.getParams().get("barcodeObject"))) {
            Long objectId = Long.parseLong(button.getParams().get("barcodeObject"));
            try {
                barcodeService.printBarcode(KaisaServer.getObject(objectId, null),
                        KaisaServer.getObjType(KaisaServer.getObjectTypeByObjectId(objectId)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Flattens the form in a fixed order: top-level fields, then the `DBField` children found
     * inside each group, then each table's fields. For groups it assumes each child is a
     * `TitledPane` whose content is a `VBox`.
     */
    private List<DBField> getAllFields() {
        List<DBField> allFields = new ArrayList<>(dbFields);
        dbGroupFields.forEach(gf -> gf.getChildren().forEach(tp -> ((VBox) ((TitledPane)tp).getContent()).getChildren().stream().filter(f -> f instanceof DBField).forEach(f -> allFields.add((DBField)f))));
        dbTableFields.forEach(dbTableField -> allFields.addAll(dbTableField.getDBFields()));
        return allFields;
    }

    /**
     * Builds one panel's fields into a `VBox`, wrapped in a fit-to-size `ScrollPane` when `scroll`
     * is true. Fields are added in list order. Consecutive table fields are collected into a
     * single `DBTableField`, and fields sharing a group name go into one `DBGroupField`. Each node
     * built is also recorded in the dialog's field lists.
     */
    private Node buildFieldsContainer(List<FieldMeta> fields, boolean scroll) {
        VBox vBox = new VBox();
        vBox.setSpacing(5);
        vBox.setPadding(new Insets(5));
        VBox.setVgrow(vBox, Priority.ALWAYS);
        
        ScrollPane scrollPane = null;
        if (scroll) {
            scrollPane = new ScrollPane(vBox);
            scrollPane.setFitToHeight(true);
            scrollPane.setFitToWidth(true);                        
        }

        // Records which group names have already been rendered, so each group is built once.
        Set<String> groupSet = new HashSet<>();
        int tableCount = 0;
        
        DBTableField tableField = null;
        ActionTableData actionTableData = null;
        
        for (FieldMeta field : fields) {
            
            // "tableHeader" fields define the table columns, following "tableCell" fields fill its rows
            if (field.getParams() != null && field.getParams().get("tableHeader") != null) {
                
                // The first header of a run starts a new table and resets the cell counter; later
                // headers add further columns to it.
                if (tableField == null) {
                    tableField = new DBTableField();
                    tableCount = 0;
                }
                tableField.addTitle(field.getTitle() + (field.isRequired() ? "*" : ""));
                // The "tableHeader" value is parsed as the column width and must be an integer.
                tableField.addWidth( Integer.parseInt(field.getParams().get("tableHeader")));
                
            } else if (tableField != null && field.getParams() != null && field.getParams().get("tableCell") != null) {
                
                // Cells fill rows column by column. With 3 headers, cells 0 to 5 get indexes
                // 0,1,2,0,1,2, and a new row starts at cells 0 and 3.
                int index = tableCount % tableField.getTitles().size();
                
                if (index == 0) {
                    actionTableData = new ActionTableData();
                    actionTableData.setDbDialog(this);
                    tableField.addActionTableData(actionTableData);
                }
                
                if (actionTableData != null) {
                    String title = tableField.getTitles().get(index);                    
                    actionTableData.addDBFieldMeta(title, field);
                }
                
                tableCount++;
                
            } else {

                // Any ordinary field ends the current table, which is built and added before that
                // field.
                if (tableField != null) {
                    vBox.getChildren().add(tableField.build());
                    tableField = null;
                }
                
                if (field.getGroupName() != null && !field.getGroupName().isEmpty()) {
                    if (!groupSet.contains(field.getGroupName())) {
                        // The first field of a group builds it from every field in the list whose
                        // group name matches case-insensitively, so members later in the list are
                        // placed here too.
                        DBGroupField groupField = new DBGroupField(this, fields.stream().filter(f -> field.getGroupName().equalsIgnoreCase(f.getGroupName())).collect(Collectors.toList())).build();
                        vBox.getChildren().add(groupField);
                        groupSet.add(field.getGroupName());
                    }
                } else {
                    vBox.getChildren().add(new DBFieldBuilder(this, field).build());
                }
            }
        }
        // A table left open at the end of the list is still added.
        if (tableField != null) {
            vBox.getChildren().add(tableField.build());
        }
        // Sorts the container's children into the dialog's lists by kind. Every node that is
        // neither a group nor a table is treated as a plain field.
        vBox.getChildren().forEach(dbField -> {
            if (dbField instanceof DBGroupField) {
                dbGroupFields.add((DBGroupField) dbField);
            } else if (dbField instanceof DBTableField) {
                dbTableFields.add((DBTableField) dbField);
            } else {
                dbFields.add((DBField) dbField);
            }
        });
        // Calls `buildParams` on every field gathered so far, including fields from panels built
        // earlier. This runs after registration, so other fields can be found by system name.
        getAllFields().forEach(DBField::buildParams);
         
        return scroll ? scrollPane : vBox;
    }

    /**
     * Returns the widest text width measured at default font, times `getFontSize`, plus 10. An
     * empty list gives 10.
     */
    private double computeSize(List<String> texts) {
        double size = texts.stream()
                .mapToDouble(text -> new Text(text).getLayoutBounds().getWidth())
                .max()
                .orElse(0);
        size=size * SettingsUtil.getFontSize() + 10;
        return size;
    }

    /**
     * Disposes all fields before closing, then fires a close-request event on the stage. This
     * makes the window's close-request handlers run just as if the user had closed it. The dialog
     * must be in a scene shown in a `Stage`.
     */
    private void close() {
        getAllFields().forEach(Disposable::dispose);
        dbFields.clear();
        Stage stage = (Stage) getScene().getWindow();
        stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    /**
     * Matching is a case-insensitive substring test against the whole `disableList` string. For
     * example, a list "surname" also matches a field named "name". Only top-level fields are
     * affected.
     */
    public void disableFields(String disableList, Boolean newValue) {
        dbFields.stream()
                .filter(f -> disableList.toLowerCase().contains(f.getSystemName().toLowerCase()))
                .forEach(f -> f.setDisable(newValue));
    }

    public BorderPane getBp() {
        return bp;
    }

    public void setBp(BorderPane bp) {
        this.bp = bp;
    }

    /**
     * Case-insensitive lookup over all fields; returns the first match, or null if none.
     */
    public DBField findFieldBySystemName(String systemName) {
        return getAllFields().stream().filter(f -> f.getSystemName().equalsIgnoreCase(systemName)).findFirst().orElse(null);
    }
}
