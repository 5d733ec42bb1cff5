/*
 * Shows the records of one attribute group of an object as a table, with paging, editing and a
 * toolbar of record actions. Each page is loaded from the owning object's page cache or from the
 * server in a background task and put into the table; new, copied, dictionary-picked and uploaded
 * records go through addObject, which registers them in the object's page and record maps. When
 * the pane sits inside an ObjectPane or a CustomObjPane, every edit sets that pane's change flag
 * and mirrors the edited values into the owning object. Multi-select state is kept per record
 * serial number in selectedMap, which deletion, select-all and the serial-number getters read.
 * build must be called after construction; it wires the listeners, columns, buttons and sizing
 * that the other methods rely on.
 */
package com.velmeria.kaisa.desktopClient.ui.table;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.FileSignData;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingAttributeData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingGroupData;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.SignService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.DictionaryDialog;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.customFxml.CustomObjPane;
import com.velmeria.kaisa.desktopClient.ui.controllers.SelectAttributeController;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.docking.object.GroupObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.AttributePane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.ui.table.cell.ObjectListRow;
import com.velmeria.kaisa.desktopClient.util.AutoFillSettingGroupData;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ClearUtil;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.FileChooserUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.desktopClient.util.OutputInputStream;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Group;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.util.FileUtil;
import com.velmeria.kaisa.util.ObjUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GroupRecordsListPane extends TablePane {

    /**
     * Shared logger for every instance of this pane; resort failures and image export errors are
     * written here.
     */
    public static Logger log = LogManager.getLogger(GroupRecordsListPane.class);
    /**
     * Owning object whose group records are shown; it also caches the record pages, and setObject
     * can replace it after build.
     */
    private Obj object;
    private final Group group;
    /**
     * Cached id of the group; it keys every page lookup, record map lookup and server request in
     * this pane.
     */
    private final Long groupID;

    private Button btnCopy; // Кнопка для копирования данных из одной записи
    private Button btnSelectDictionary;
    private Button btnUploadFiles;
    private Button btnFileSign;
    /**
     * Toggle that drives multiSelectMode; it exists only inside an ObjectPane that is not the
     * default values dialog.
     */
    private ToggleButton btnMultiSelectMode;

    private final ObjectPane objectPane; //может быть = null
    private final CustomObjPane customObjPane; //может быть = null
    private Button btnResort;

    /**
     * Result of ObjTypeUtil.isEditableGroup, set in build; startEdit and handleFileDrop check it.
     */
    private boolean editable = true;
    private Pane headerPane;
    /**
     * Table height with the header row hidden; computeTableSize sets it to maxH minus 28, and
     * hideTitle applies it.
     */
    private double minH;
    /**
     * Full table height with the header row shown, as derived in computeTableSize and applied by
     * showTitle.
     */
    private double maxH;
    private ObjectsListPane mainPane;
    private TableColumn<Obj, Boolean> tcSelect;
    private CheckBox cbSelect;
    /**
     * Check box state for each record, keyed by serial number; entries are created lazily with
     * computeIfAbsent so any record can be looked up before it has ever been drawn.
     */
    private Map<Long, BooleanProperty> selectedMap = new HashMap<>();
    /**
     * Describes the columns of this group, one per attribute entry, with their widths; it also
     * drives image export and auto-fill.
     */
    private final SettingGroupData settingGroupData;
    /**
     * True while the selection column is shown; the toggle button sets it, showMultiSelect forces
     * it on, and leaving edit mode turns it off.
     */
    private BooleanProperty multiSelectMode  = new SimpleBooleanProperty();

    public GroupRecordsListPane(ObjType objType, long objectsListItems, Obj object, Long blockID, Group group, ObjectPane objectPane, SettingGroupData settingGroupData) {
        this(objType, objectsListItems, object, blockID, group, objectPane, null, settingGroupData);
    }

    /**
     * Only stores its arguments; no UI exists until build is called. A group padding of 0 turns
     * paging off, and any other value turns it on.
     */
    public GroupRecordsListPane(ObjType objType, long objectsListItems, Obj object, Long blockID, Group group, ObjectPane objectPane, CustomObjPane customObjPane, SettingGroupData settingGroupData) {
        super(objType, objectsListItems, blockID);
        this.object = object;
        this.group = group;
        this.groupID = group.getId();
        // Padding doubles as the page size: 0 means no paging pane, and build maps a negative
        // value to Integer.MAX_VALUE, so everything fits on one page.
        showPagingPane = group.getPadding() != 0;
        this.objectPane = objectPane;
        this.customObjPane = customObjPane;
        this.settingGroupData = settingGroupData;
    }

    /**
     * Listeners and handlers are kept in fields because they are registered through
     * WeakChangeListener and WeakEventHandler wrappers, which hold them only weakly; without a
     * strong reference here they could be garbage collected and silently stop firing.
     */
    private ChangeListener<TablePosition<Obj, ?>> editingCellListenerCustom, editingCellListener;
    private ChangeListener<Number> tcValueChangeListener;
    private ChangeListener<Boolean> tcSelectChangeListener;
    private ChangeListener<Boolean> cbSelectChangeListener;
    private ChangeListener<Boolean> selectEditingChangeListener;

    private EventHandler<KeyEvent> tvValuesKeyReleasedHandler;
    private EventHandler<MouseEvent> tvValuesMouseClickedHandler;

    private EventHandler<ActionEvent> btnAddHandler;
    private EventHandler<ActionEvent> btnCopyHandler;
    private EventHandler<ActionEvent> btnSelectDictionaryHandler;
    private EventHandler<ActionEvent> btnFileSignHandler;
    private EventHandler<ActionEvent> btnMultiSelectModeHandler;
    private EventHandler<ActionEvent> btnUploadFilesHandler;
    private EventHandler<ActionEvent> miExportTIFFFormatHandler;
    private EventHandler<ActionEvent> miExportJPEGFormatHandler;
    private EventHandler<ActionEvent> miExportPDFFormatHandler;
    private EventHandler<ActionEvent> btnResortHandler;

    /**
     * Group attributes of types 5 or 10, found once in build; an empty list means no upload
     * button, so uploadFiles can assume at least one entry.
     */
    private List<Attribute> fileAttributes;
    /**
     * A positive value fixes the table height and bypasses the computed sizing in
     * computeTableSize.
     */
    private double selectedHeight;
    /**
     * A positive value fixes the table width, again bypassing computed sizing.
     */
    private double selectedWidth;

    private MenuButton btnDownloadImages;
    private MenuItem miExportTIFFFormat;
    private MenuItem miExportJPEGFormat;
    private MenuItem miExportPDFFormat;

    @Override
    public GroupRecordsListPane build() {
        super.build();
        fileAttributes = checkFileAttributes();

        if (objectPane != null) {
            // Any cell entering edit mode marks the enclosing object pane as changed; a null new
            // value means editing ended, which is ignored.
            editingCellListener = (observable, oldValue, newValue) -> {
                if (newValue != null) {
                    objectPane.setChangeProperty(true);
                }
            };
            tvValues.editingCellProperty().addListener(new WeakChangeListener<>(editingCellListener));
        }

        if (customObjPane != null) {
            editingCellListenerCustom = (observable, oldValue, newValue) -> {
                if (newValue != null) {
                    customObjPane.setChangeProperty(true);
                }
            };
            tvValues.editingCellProperty().addListener(new WeakChangeListener<>(editingCellListenerCustom));
        }

        // Insert while the table has focus first switches on edit mode, if the toggle exists and
        // is neither on nor disabled, and then adds a fresh record with a new serial as an insert.
        tvValuesKeyReleasedHandler = event -> {
            if (tvValues.isFocused()) {
                if (event.getCode().equals(KeyCode.INSERT)) {
                    if (btnTableEditMode != null && !btnTableEditMode.isSelected() && !btnTableEditMode.isDisabled()) {
                        startEdit();
                    }
                    // A new serial from ObjUtil.getSerial keeps the record distinct from existing
                    // rows, since getOldGroupRecord matches records by serial number.
                    GroupRecord newGroupRecord = new GroupRecord(object, groupID, ObjUtil.getSerial());
                    addObject(newGroupRecord, true, true);
                }
            }
        };
        tvValues.setOnKeyReleased(new WeakEventHandler<>(tvValuesKeyReleasedHandler));

        // Columns must exist before the mouse handler and the sizing code run, because both read
        // the table's columns.
        updateColumns();

        tvValuesMouseClickedHandler = event -> {
            // Double-click opens the row only while the open button is enabled. The column of the
            // first selected cell decides whether Ctrl is needed.
            if (event.getClickCount() == 2 && !btnOpen.isDisable()) {
                // A column index of -1, as reported in whole-row selection, is filtered out, so
                // such clicks fall through to the plain open case below.
                Optional<Integer> isReferenceAttr = Stream.of(tvValues.getSelectionModel().getSelectedCells().get(0).getColumn())
                        .filter(idx -> idx >= 0)
                        .map(idx -> tvValues.getColumns().get(idx))
                        .filter(selectedCol -> selectedCol != null && selectedCol.getUserData() != null && selectedCol.getUserData() instanceof Attribute)
                        .map(selectedCol -> (Attribute) selectedCol.getUserData())
                        .map(Attribute::getAttributeType)
                        .filter(attrType -> attrType == 8 || attrType == 9 || attrType == 6 || attrType == 3133)
                        .findFirst();
                // For columns of attribute types 8, 9, 6 or 3133 the setting flips the Ctrl rule:
                // with it on, a plain double-click opens and Ctrl+double-click does not; with it
                // off, only Ctrl+double-click opens.
                if (isReferenceAttr.isPresent()) {
                    if (SettingsUtil.isOpenLinksWithCtrlButtonCLicked()) {
                        if (!event.isControlDown()) {
                            btnOpen.fire();
                        }
                    } else {
                        if (event.isControlDown()) {
                            btnOpen.fire();
                        }
                    }
                } else {
                    btnOpen.fire();
                }
            }
        };
        tvValues.setOnMouseClicked(new WeakEventHandler<>(tvValuesMouseClickedHandler));

        if (showPagingPane) {
            // Page size is the group padding when positive, otherwise Integer.MAX_VALUE; the
            // second argument is the total record count used for the page range.
            pagingPane = new PagingPane(group.getPadding() > 0 ? group.getPadding() : Integer.MAX_VALUE, objectsListItems.get()) {
                @Override
                public void reloadPageData() {
                    // Reloading reruns the load for the page already shown, with the same page
                    // size.
                    loadPageData(getPage(), getPageSize());
                }

                @Override
                public void loadPageData(int page, int pageSize) {
                    GroupRecordsListPane.this.loadPage(page, pageSize);
                }
            };
            pagingPane.setPadding(new Insets(5, 0, 0, 0));

            bpMain.setBottom(pagingPane);
        }

        // A null record means createObjectPane starts from an empty record, unless auto-fill
        // produces one.
        btnAddHandler = event -> createObjectPane(null);
        btnAdd = ButtonUtil.buildButton("Files-1.png", btnAddHandler);
        // Add is disabled outside edit mode and while any cell is being edited; the same rule is
        // bound to copy, delete, dictionary, upload and multi-select below.
        btnAdd.disableProperty().bind(editingProperty().not().or(tvValues.editingCellProperty().isNotNull()));

        // Инициализация кнопки копирования
        btnCopyHandler = event -> {
            // Copying builds a new record with the same owner but a fresh serial. Saved values are
            // copied first and edited values second, so unsaved edits win when both exist for an
            // attribute.
            GroupRecord gr = (GroupRecord) tvValues.getSelectionModel().getSelectedItem();
            if (gr == null) {
                return;
            }
            GroupRecord newGR = new GroupRecord(gr.getObj(), groupID, ObjUtil.getSerial());
            gr.getAttributeValues().forEach(newGR::setValueAndEditedValue);
            gr.getEditedValues().forEach(newGR::setValueAndEditedValue);
            // The copy goes through the same path as Add; if auto-fill yields a record, that
            // record is added and this copy is discarded.
            createObjectPane(newGR);
        };
        btnCopy = ButtonUtil.buildButton("Files-2.png", btnCopyHandler);
        btnCopy.disableProperty().bind(editingProperty().not().or(tvValues.editingCellProperty().isNotNull()));

        btnDelete.disableProperty().bind(editingProperty().not().or(tvValues.editingCellProperty().isNotNull()));

        if (hbButtons != null) {
            hbButtons.getItems().addAll(btnAdd, btnCopy, btnOpen, btnDelete);
        }

        // The third argument of each ObjTypeUtil check tells whether the pane lives inside an
        // ObjectPane, so the same group can act differently in a list and in an object form.
        editable = ObjTypeUtil.isEditableGroup(objType, groupID, objectPane != null);
        if (ObjTypeUtil.isSelectFromDictionary(objType, groupID, objectPane != null)) {
            btnSelectDictionaryHandler = event -> openSelectDictionary();
            btnSelectDictionary = ButtonUtil.buildButton("Files-99.png", btnSelectDictionaryHandler);
            btnSelectDictionary.disableProperty().bind(editingProperty().not().or(tvValues.editingCellProperty().isNotNull()));
            if (hbButtons != null) {
                hbButtons.getItems().add(btnSelectDictionary);
            }
        }

        if (ObjTypeUtil.isDownloadImagesType(objType, group, objectPane != null)) {
            btnDownloadImages = new MenuButton();
            // Export needs a selected row, since downloadImageAs reads the table selection; it
            // does not depend on edit mode.
            btnDownloadImages.disableProperty().bind(tvValues.getSelectionModel().selectedItemProperty().isNull());
            btnDownloadImages.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-40.png"));
            btnDownloadImages.setTooltip(new Tooltip("Экспортировать"));

            miExportTIFFFormat = new MenuItem();
            // Each menu item passes the target extension with its leading dot; downloadImageAs
            // puts it in place of the original extension.
            miExportTIFFFormatHandler = event -> downloadImageAs(".tiff");
            miExportTIFFFormat.setOnAction(new WeakEventHandler<>(miExportTIFFFormatHandler));
            miExportJPEGFormat = new MenuItem();
            miExportJPEGFormatHandler = event -> downloadImageAs(".jpeg");
            miExportJPEGFormat.setOnAction(new WeakEventHandler<>(miExportJPEGFormatHandler));
            miExportPDFFormat = new MenuItem();
            miExportPDFFormatHandler = event -> downloadImageAs(".pdf");
            miExportPDFFormat.setOnAction(new WeakEventHandler<>(miExportPDFFormatHandler));

            btnDownloadImages.getItems().addAll(miExportTIFFFormat, miExportJPEGFormat, miExportPDFFormat);

            if (hbButtons != null) {
                hbButtons.getItems().add(btnDownloadImages);
            }
        }

        if (!fileAttributes.isEmpty()) {
            btnUploadFilesHandler = event -> uploadFiles();
            btnUploadFiles = ButtonUtil.buildButton("Files-39.png", btnUploadFilesHandler);
            btnUploadFiles.setTooltip(new Tooltip("Загрузить"));
            btnUploadFiles.disableProperty().bind(editingProperty().not().or(tvValues.editingCellProperty().isNotNull()));
            if (hbButtons != null) {
                hbButtons.getItems().add(btnUploadFiles);
            }
        }

        // Signing is offered only when the CryptoPro check passes and the group allows file edits;
        // unlike the other buttons, it is disabled during edit mode.
        if (SignService.checkCryptoPro() && ObjTypeUtil.isFileEdit(objType, groupID, objectPane != null)) {
            btnFileSignHandler = event -> signFiles();
            btnFileSign = ButtonUtil.buildButton("Edition-61.png", btnFileSignHandler);
            btnFileSign.setTooltip(new Tooltip("Подписать"));
            btnFileSign.disableProperty().bind(editingProperty());
            if (hbButtons != null) {
                hbButtons.getItems().add(btnFileSign);
            }
        }

        if (objectPane != null && !objectPane.isDefaultValuesDialog()) {
            // The toggle only copies its own state into multiSelectMode; the select column's
            // visibility follows through a listener set in updateColumns.
            btnMultiSelectModeHandler = event -> multiSelectMode.set(btnMultiSelectMode.isSelected());
            btnMultiSelectMode = ButtonUtil.buildToggleButton("Files-61.png", btnMultiSelectModeHandler);
            btnMultiSelectMode.setTooltip(new Tooltip("Выбрать несколько"));
            btnMultiSelectMode.disableProperty().bind(editingProperty().not().or(tvValues.editingCellProperty().isNotNull()));
            if (hbButtons != null) {
                hbButtons.getItems().add(btnMultiSelectMode);
            }
        }

        if (SettingsUtil.showResortButtonForGroupAttribute(groupID)) {
            btnResortHandler = event -> resort();
            btnResort = ButtonUtil.buildButton("Keyboard-4.png", btnResortHandler);
            btnResort.setTooltip(new Tooltip("Пересортировать"));
            if (hbButtons != null) {
                hbButtons.getItems().add(btnResort);
            }
        }

        // A button that is already enabled at this point has its binding removed, so it keeps its
        // current state and no longer follows edit mode or cell editing. A disabled button keeps
        // its binding.
        if (!btnAdd.isDisable()) {
            btnAdd.disableProperty().unbind();
        }
        if (!btnCopy.isDisable()) {
            btnCopy.disableProperty().unbind();
        }
        if (!btnDelete.isDisable()) {
            btnDelete.disableProperty().unbind();
        }

        // Applied after all buttons exist, so that everything created above is covered.
        processEditable(editable);

        setText();
        if (objectPane != null) {
            // File drag and drop is set up only inside an ObjectPane; drops end in handleFileDrop.
            setDragAndDropFile();
        }

        return this;
    }

    /**
     * Exports the image referenced by the selected row: the background call fetches the converted
     * bytes, and succeeded, on the FX thread, asks for a target file and writes it.
     */
    private void downloadImageAs(String format) {
        Task<byte[]> task = new Task<byte[]>() {

            @Override
            protected void succeeded() {
                super.succeeded();
                try {
                    // A null result means no image attribute, no type or no data was found;
                    // throwing here sends that case to the same error dialog as I/O failures.
                    if (getValue() == null) {
                        throw new IllegalArgumentException();
                    }
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(getValue());
                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

                    FileChooserUtil.setTitle(MessageUtil.getMessage("fileMessages", "titleSave"));
                    // The payload starts with a UTF string holding the image object's name,
                    // written by call, followed by the raw converted bytes.
                    String fileName = dataInputStream.readUTF();
                    // The extension is replaced, so "scan.png" with ".tiff" becomes "scan.tiff"; a
                    // name without a dot makes substring throw, and that ends in the error dialog.
                    fileName = fileName.substring(0, fileName.lastIndexOf('.')).concat(format);
                    FileChooserUtil.setInitialFileName(fileName);

                    File dest = FileChooserUtil.showSaveDialog(Loader.getMainStage());
                    if (dest != null) {
                        FileOutputStream out = new FileOutputStream(new File(dest.getPath()));
                        // Only the bytes left after the name header remain in the stream, so
                        // exactly the converted image is written to the file.
                        OutputInputStream outputInputStream = new OutputInputStream(dataInputStream);
                        outputInputStream.writeTo(out);
                        outputInputStream.close();
                        out.close();
                    }
                    dataInputStream.close();
                    byteArrayInputStream.close();
                } catch (Exception e) {
                    Dialogs.showError(23, e);
                    log.error("error {}", e);
                }
            }

            @Override
            protected byte[] call() throws Exception {
                Obj selectedObj = (Obj) tvValues.getSelectionModel().getSelectedItem();
                if (selectedObj != null) {
                    // Takes the first column attribute whose system name is IMAGE and whose value
                    // on the selected row is a Dictionary reference; other value types are
                    // skipped.
                    Optional<Attribute> image = settingGroupData.getSettingAttributeDatas().stream()
                            .map(SettingAttributeData::getAttribute)
                            .filter(attribute -> attribute.getSystemName().equals("IMAGE") && selectedObj.getValue(attribute.getId()) instanceof Dictionary)
                            .findFirst();
                    if (image.isPresent()) {
                        Attribute attribute = image.get();
                        Dictionary value = (Dictionary) selectedObj.getValue(attribute.getId());
                        Obj object = KaisaServer.getObject(value.getId(), null);
                        ObjType objType = KaisaServer.getObjType(object.getObjTypeId());
                        if (objType != null) {
                            Long attrId = objType.getAttributeBySystemName("NAME").getId();
                            // The server converts the referenced image into the requested format;
                            // the NAME attribute id of the referenced type is passed along with
                            // it.
                            byte[] data = KaisaServer.convertImage(value.getId(), attrId, 1L, format);
                            if (data != null) {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                DataOutputStream dos = new DataOutputStream(baos);
                                // The name is written with writeUTF ahead of the data so that
                                // succeeded can read it back with readUTF.
                                dos.writeUTF((String) object.getValue(objType.getAttributeBySystemName("NAME").getId()));
                                baos.write(data);
                                byte[] bytes = baos.toByteArray();
                                baos.close();
                                dos.close();
                                return bytes;
                            }
                        }
                    }
                }
                return null;
            }
        };
        Loader.execute(task);
    }

    /**
     * Renumbers every record of the group by file name order and saves the owner, working in the
     * background behind the object pane's wait overlay; it only acts when the owner already has an
     * id.
     */
    private void resort() {
        Task<Void> task = new WaitPaneTask<Void>(objectPane) {
            @Override
            protected void succeeded() {
                super.succeeded();
                objectPane.refresh();
            }

            @Override
            protected Void call() throws Exception {
                if (object.getId() != null) {
                    try {
                        Long pNumbAttributeId = objType.getAttributeBySystemName("PNUMB").getId();
                        // All records are fetched from the server in one request, page 1 with size
                        // Integer.MAX_VALUE, so records not yet paged in are renumbered too.
                        List<GroupRecord> groupRecords = KaisaServer.getGroupRecordList(object.getId(), object.getObjTypeId(), blockID, groupID, 1, Integer.MAX_VALUE);
                        groupRecords.sort(getCustomComparator());
                        // The owner's record map for the group is cleared before the sorted
                        // records are added back, so the map holds the fetched records only.
                        object.getGroupRecordValues().get(groupID).clear();
                        long i = 0;
                        // PNUMB is set in steps of 10 in sorted order: the first record gets 10,
                        // the second 20, the third 30.
                        for (GroupRecord groupRecord : groupRecords) {
                            i += 10;
                            groupRecord.getAttributeValues().get(pNumbAttributeId).setDecimal(new BigDecimal(i));
                        }
                        object.addGroupRecords(groupID, 1, groupRecords);
                        KaisaServer.saveObject(object);
                    } catch(Exception exception) {
                        // Failures are only logged; succeeded still runs and refreshes the object
                        // pane.
                        log.error("Не удалось пересортировать групповой атрибут", exception);
                    }
                }
                return null;
            }
        };
        Loader.execute(task);
    }

    /**
     * Orders records by the digits in their FILENAME value. The text before the first "(" is kept,
     * its digits are joined and left-padded with zeros to 30 characters, and the padded strings
     * are compared. For example, "page3" gives 29 zeros and "3", and "page10" gives 28 zeros and
     * "10", so page3 sorts first, which matches numeric order.
     */
    private Comparator<GroupRecord> getCustomComparator() {
        Long filenameAttributeId = objType.getAttributeBySystemName("FILENAME").getId();
        int fileNameMaxLength = 30;
        return (o1, o2) -> {
            String oldName1 = o1.getStringValue(filenameAttributeId);
            String oldName2 = o2.getStringValue(filenameAttributeId);
            // Anything from the first "(" onward is dropped, so "scan12(1).pdf" is compared as
            // "scan12" and its digits are "12".
            String[] filenames = {oldName1.indexOf("(") < 0 ? oldName1 : oldName1.substring(0, oldName1.indexOf("(")), oldName2.indexOf("(") < 0 ? oldName2 : oldName2.substring(0, oldName2.indexOf("("))};
            Pattern pattern = Pattern.compile("\\d");
            for (int i = 0; i < filenames.length; i++) {
                Matcher matcher = pattern.matcher(filenames[i]);
                StringBuilder sb = new StringBuilder();
                while (matcher.find()) {
                    sb.append(matcher.group());
                }
                if (sb.length() > fileNameMaxLength) {
                    filenames[i] = sb.substring(0, fileNameMaxLength);
                } else {
                    sb.insert(0, StringUtils.repeat("0", fileNameMaxLength - sb.length()));
                    filenames[i] = sb.toString();
                }
                filenames[i] = sb.toString();
            }
            // As plain string comparison of equal-length digit strings, this matches numeric order
            // for numbers of up to 30 digits.
            return filenames[0].compareTo(filenames[1]);
        };
    }

    /**
     * Loads one page into the table: the owner's page cache is checked first, then the owner's
     * record map for page 1, then the server for later pages. Whatever is found is cached, so the
     * next load of that page does not go to the server.
     */
    private void loadPage(final int page, final int pageSize) {
        final Task<ObservableList<Obj>> task = new Task<ObservableList<Obj>>() {
            @Override
            protected ObservableList<Obj> call() throws Exception {
                ObservableList<Obj> list;
                try {
                    List<GroupRecord> groupRecords = object.getGroupRecordPage(groupID, page);
                    // A null page means it was never cached; an empty list cached earlier counts
                    // as loaded and is not fetched again.
                    if (groupRecords == null) {
                        groupRecords = new ArrayList<>();
                        // Page 1 is built from the records already held by the owner, which
                        // includes new unsaved records that the server does not know about.
                        if (page == 1) {
                            final HashMap<Long, GroupRecord> groupRecordMap = object.getGroupRecords(groupID);
                            if (groupRecordMap != null) {
                                groupRecords.addAll(groupRecordMap.values());
                            }
                        } else if (object.getId() != null) {
                            // Later pages come from the server only for an owner that has been
                            // saved; a page number of 0 or less is sent as 1.
                            groupRecords = KaisaServer.getGroupRecordList(object.getId(), object.getObjTypeId(), blockID, groupID, page > 0 ? page : 1, pageSize);
                            // Fetched records are linked back to the owner, so later edits and
                            // deletions work on this object.
                            groupRecords.forEach(groupRecord -> groupRecord.setObj(object));
                            object.addGroupRecords(groupID,page, groupRecords);
                        }
                        object.putGroupRecordPage(groupID, page, groupRecords);
                    }
                    list = FXCollections.observableArrayList(groupRecords);
                } catch (Exception ex) {
                    list = FXCollections.<Obj>emptyObservableList();
                    updateMessage(ex.getMessage());
                }
                return list;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                // The wait overlay is shown and hidden only for pages after the first, matching
                // the check made before the task starts.
                if (page > 1) {
                    hideWait();
                }
                if (tvValues != null) {
                    // The sort handler is removed before the items are replaced, and the first row
                    // is selected whenever the page is not empty.
                    tvValues.setOnSort(null);
                    tvValues.getItems().clear();
                    tvValues.getItems().addAll(getValue());
                    if (tvValues.getItems() != null && !tvValues.getItems().isEmpty()) {
                        tvValues.getSelectionModel().selectFirst();
                    }
                }
                if (getMessage() != null && !getMessage().isEmpty()) {
                    Dialogs.showWarning(
                            MessageUtil.getMessage("errorMessages", "title"),
                            getMessage());
                }
                // Heights are recomputed after each load, because they depend on the number and
                // content of the rows.
                computeTableSize();
            }
        };

        // The selection is cleared before loading, so actions bound to the selection are off until
        // the new page arrives.
        tvValues.getSelectionModel().clearSelection();
        if (page > 1) {
            showWait();
        }
        Loader.execute(task);
    }

    @Override
    public void openObject() {
        // Opens a dialog on a copy of the selected record; with nothing selected it does nothing.
        if (tvValues.getSelectionModel().getSelectedItem() != null) {
            createObjectPane((Obj) tvValues.getSelectionModel().getSelectedItem(), true);
        }
    }

    /**
     * Lets the user pick objects from a dictionary and adds one new record per picked object.
     * Object blocks are used inside an ObjectPane and list blocks otherwise.
     */
    private void openSelectDictionary() {
        List<Attribute> attributes = new ArrayList<>();
        List<Block> blocks;
        if (objectPane != null) {
            blocks = objType.getObjectBlocks();
        } else {
            blocks = objType.getListBlocks();
        }
        blocks.forEach(block -> {
            // Only group attributes of types 8, 6 or 3133 whose dictionary the metadata reports as
            // available are offered.
            block.getAttributes().stream()
                    .filter(attribute -> attribute.getGroup() != null && attribute.getGroup().getId().equals(groupID) &&
                            (attribute.getAttributeType() == 8 ||
                                    attribute.getAttributeType() == 6 ||
                                    attribute.getAttributeType() == 3133)
                            && KaisaServer.getAllMetaData().isDictionaryAvailable(attribute))
                    .forEach(attributes::add);
        });

        Attribute attribute = null;
        // With exactly one candidate it is used directly; with none or several the selection
        // window opens, and closing it without a choice leaves the attribute null, which ends the
        // method.
        if (attributes.size() == 1) {
            attribute = attributes.get(0);
        } else {
            try {
                WindowData window = new WindowBuilder("/fxml/selectAttribute.fxml",
                        MessageUtil.getMessage("selectAttributeStageMessages", "title")).build();
                SelectAttributeController selectAttributeController = (SelectAttributeController) window.getController();
                selectAttributeController.init(attributes);
                window.showAndWait();
                attribute = selectAttributeController.getResult();
            } catch (IOException e) {
                log.error("Error", e);
                Dialogs.showError(14, e);
            }
        }

        if (attribute != null) {
            DictionaryDialog dlg = new DictionaryDialog(attribute.getConnectedObjType(), object, objType, true);
            dlg.setAttribute(attribute);
            dlg.setObj(object);
            dlg = dlg.build();
            List<Obj> objs = dlg.getResultList();
            if (objs != null && !objs.isEmpty()) {
                // Each new record stores a Dictionary reference made of the picked object's id and
                // its main list attribute value as display text.
                Long id = attribute.getConnectedObjType().getMainListAttribute().getId();
                for (Obj obj : objs) {
                    GroupRecord gr = new GroupRecord(object, groupID, ObjUtil.getSerial());
                    gr.setEditedValue(attribute.getId(), new Dictionary(obj.getId(), (String) obj.getValue(id)));
                    addObject(gr, false);
                }
            }
        }
    }

    /**
     * Collects the files stored in the group's first attribute of type 10 or 5 and sends them to
     * SignService, refreshing the object pane when signing reports success.
     */
    private void signFiles() {
        List<Attribute> attributes = new ArrayList<>();
        List<Block> blocks;
        if (objectPane != null) {
            blocks = objType.getObjectBlocks();
        } else {
            blocks = objType.getListBlocks();
        }
        blocks.forEach(block -> {
            block.getAttributes().stream()
                    .filter(attribute -> attribute.getGroup() != null && attribute.getGroup().getId().equals(groupID) &&
                            (attribute.getAttributeType() == 10 ||
                                    attribute.getAttributeType() == 5)
                    )
                    .forEach(attributes::add);
        });

        Attribute attribute = attributes.get(0);

        List<FileSignData> datas = new ArrayList<>();
        tvValues.getItems().stream()
                .filter(obj -> {
                    // Records with a serial of 0 or less are skipped, along with records that have
                    // no file value in that attribute.
                    if (((GroupRecord) obj).getSerialNum() <= 0) {
                        return false;
                    }
                    String value = (String) obj.getValue(attribute.getId());
                    if (value != null && !value.isEmpty()) {
                        return true;
                    } else {
                        return false;
                    }
                })
                .forEach(obj -> {
                    String value = (String) obj.getValue(attribute.getId());
                    FileSignData data = new FileSignData();
                    data.setObjId(obj.getId());
                    data.setAttributeId(attribute.getId());
                    data.setSerial(((GroupRecord) obj).getSerialNum());
                    // The extension keeps its dot, so "act.pdf" gives ".pdf", and a value without
                    // a dot gives an empty extension.
                    data.setExt(value.contains(".") ? value.substring(value.lastIndexOf(".")) : "");
                    datas.add(data);
                });
        if (SignService.sign(datas)) {
            if (objectPane != null) {
                objectPane.refresh();
            }
        }
    }

    /**
     * Rebuilds every column: an optional check box column first, then one column per configured
     * attribute, in settings order.
     */
    private void updateColumns() {
        tvValues.getColumns().clear();
        // The base handlers are cleared together with the columns so that handlers of removed
        // columns do not stay registered.
        handlers.clear();

        // The && binds tighter than ||, so the select column is created either inside a
        // non-default ObjectPane or whenever multi-select is already on.
        if (objectPane != null && !objectPane.isDefaultValuesDialog() || multiSelectMode.get()) {
            tcSelect = new TableColumn<>();
            tcSelect.setCellValueFactory(param -> {
                GroupRecord gr = (GroupRecord) param.getValue();
                // Each check box is bound to the record's entry in selectedMap, created on first
                // use, so ticking a row updates the map that deletion and getSelectedSNs read.
                return selectedMap.computeIfAbsent(gr.getSerialNum(), k -> new SimpleBooleanProperty());
            });
            tcSelect.setCellFactory(CheckBoxTableCell.forTableColumn(tcSelect));
            tcSelect.setSortable(false);
            tcSelect.setVisible(multiSelectMode.get());
            tcSelect.setPrefWidth(100);
            // Ticking the header check box selects or clears every record through selectAll, which
            // may first load missing pages.
            cbSelectChangeListener = (observable, oldValue, newValue) -> selectAll(newValue);
            cbSelect = new CheckBox();
            cbSelect.selectedProperty().addListener(new WeakChangeListener<>(cbSelectChangeListener));
            tcSelect.setGraphic(cbSelect);

            tcSelectChangeListener = (observable, oldValue, newValue) -> {
                tcSelect.setVisible(newValue);
            };
            multiSelectMode.addListener(new WeakChangeListener<>(tcSelectChangeListener));

            tvValues.getColumns().add(tcSelect);

            // Leaving edit mode switches multi-select off and resets the toggle, which also hides
            // the select column through the listener above.
            selectEditingChangeListener = (observable, oldValue, newValue) -> {
                if (!newValue) {
                    if (btnMultiSelectMode != null && btnMultiSelectMode.isSelected()) {
                        btnMultiSelectMode.setSelected(false);
                        multiSelectMode.set(false);
                    }
                }
            };
            editingProperty().addListener(new WeakChangeListener<>(selectEditingChangeListener));
        }

        settingGroupData.getSettingAttributeDatas().forEach(attributeData -> {
            Attribute attr = attributeData.getAttribute();
            if (attr != null) {
                TableColumn<Obj, String> tcValue = createColumn(attr);
                tcValue.setSortable(false);
                // One shared listener serves all value columns, and resizing any of them reruns
                // computeTableSize, because wrapped text height depends on column width.
                if (tcValueChangeListener == null) {
                    tcValueChangeListener = (observable, oldValue, newValue) -> {
                        computeTableSize();
                    };
                }
                tcValue.widthProperty().addListener(new WeakChangeListener<>(tcValueChangeListener));

                tcValue.setText(attr.toString());
                // Inside an ObjectPane, configured widths below 100 are raised to 100; elsewhere
                // the configured width is used as is.
                tcValue.setPrefWidth(objectPane != null && attributeData.getWidth() < 100 ? 100 : attributeData.getWidth());
                tcValue.setEditable(cellEdit);
                tvValues.getColumns().add(tcValue);
            }
        });
        tvValues.setRowFactory(tableView -> new ObjectListRow<>());
    }

    @Override
    public void addObject(Obj obj, boolean isFromTable, boolean insert) {
        GroupRecord oldGroupRecord = getOldGroupRecord(obj);
        if (oldGroupRecord == null) {
            int idx = getCorrectIndex(insert);
            // The page index is 1 when there is no paging pane, which matches how loadPage caches
            // a single page.
            object.getGroupRecordPage(groupID, pagingPane != null ? pagingPane.getPage() : 1).add(0 ,(GroupRecord) obj);
            // Marking the record changed lets cancelEdit find it later and remove it again if
            // editing is cancelled.
            obj.changed();
            object.addGroupRecords(groupID, pagingPane != null ? pagingPane.getPage() : 1, Collections.singletonList((GroupRecord) obj));
            // With an empty table the record is appended instead, because the computed index may
            // not be valid for an empty list.
            if (tvValues.getItems().size() != 0) {
                tvValues.getItems().add(idx, obj);
                tvValues.scrollTo(idx);
            } else {
                tvValues.getItems().add(obj);
            }
            if (tvValues.getColumns().size() > 0) {
                tvValues.getSelectionModel().clearAndSelect(idx);
            }
            // The total count increases, which the paging pane uses to compute the page count.
            setObjectsListItems(getObjectsListItems() + 1);
        } else if (obj.isChanged()){
            int index = tvValues.getItems().indexOf(oldGroupRecord);
            obj.getEditedValues().forEach(oldGroupRecord::setEditedValue);
            // Setting the same item back at its index makes the table redraw that row with the
            // merged values.
            tvValues.getItems().set(index, oldGroupRecord);
        }
        computeTableSize();

        if (objectPane != null) {
            objectPane.setChangeProperty(true);
            if (obj.getEditedValues() != null) {
                for (Map.Entry<Long, AttributeValue> entry : obj.getEditedValues().entrySet()) {
                    // Edited values are also written into the owner under the record's group id
                    // and serial, so saving the owner includes them.
                    object.setValue(entry.getKey(), ((GroupRecord) obj).getGroupID(), ((GroupRecord) obj).getSerialNum(), entry.getValue());
                }
            }
        }

        if (customObjPane != null) {
            customObjPane.setChangeProperty(true);
            if (obj.getEditedValues() != null) {
                for (Map.Entry<Long, AttributeValue> entry : obj.getEditedValues().entrySet()) {
                    object.setValue(entry.getKey(), ((GroupRecord) obj).getGroupID(), ((GroupRecord) obj).getSerialNum(), entry.getValue());
                }
            }
        }
    }

    /**
     * Linear search of the current table items by serial number; records on other pages are not
     * found.
     */
    private GroupRecord getOldGroupRecord(Obj obj) {
        for (Obj remObj : tvValues.getItems()) {
            if (((GroupRecord) remObj).getSerialNum().equals(((GroupRecord) obj).getSerialNum())) {
                return (GroupRecord) remObj;
            }
        }
        return null;
    }

    /**
     * Sets every record's check box. If paging is on and some page was never loaded, all records
     * are first fetched from the server in the background, so that selecting all covers records
     * not yet seen.
     */
    private void selectAll(boolean select) {
        if (showPagingPane && select && !checkAllGroupExists()) {
            final Task<Boolean> task = new WaitPaneTask<Boolean>(this) {
                @Override
                protected void succeeded() {
                    super.succeeded();
                    selectedMap.values().forEach(val -> val.set(select));
                }

                @Override
                protected Boolean call() throws Exception {
                    if (object.getId() != null) {
                        List<GroupRecord> groupRecords = KaisaServer.getGroupRecordList(object.getId(), object.getObjTypeId(), blockID, groupID, 1, Integer.MAX_VALUE);
                        groupRecords.forEach(groupRecord -> groupRecord.setObj(object));
                        // Missing pages are filled by slicing the full list: with a page size of
                        // 20, page 2 gets records 21 to 40 through skip 20 and limit 20. Pages
                        // already cached are left as they are.
                        IntStream.range(1, pagingPane.getTotalPages() + 1)
                                .filter(i -> object.getGroupRecordPage(groupID, i) == null)
                                .forEach(
                                        page -> {
                                            List<GroupRecord> list = groupRecords.stream()
                                                    .skip((page - 1) * pagingPane.getPageSize())
                                                    .limit(pagingPane.getPageSize())
                                                    .collect(Collectors.toList());
                                            object.addGroupRecords(groupID, page, list);
                                            object.putGroupRecordPage(groupID, page, list);
                                        }
                                );
                        // Entries are created for every fetched record, so that the loop in
                        // succeeded, which sets every entry, reaches them all.
                        groupRecords.forEach(gr -> {
                            BooleanProperty property = selectedMap.computeIfAbsent(gr.getSerialNum(), k -> new SimpleBooleanProperty());
                        });
                        return true;
                    }
                    // An unsaved owner has nothing on the server; succeeded still sets the entries
                    // that already exist.
                    return false;
                }
            };
            Loader.execute(task);
        } else {
            // Without missing pages, the owner's record map covers every record, so entries are
            // created from it and set directly on the calling thread.
            object.getGroupRecords(groupID).values().forEach(gr -> {
                BooleanProperty property = selectedMap.computeIfAbsent(gr.getSerialNum(), k -> new SimpleBooleanProperty());
            });
            selectedMap.values().forEach(val -> val.set(select));
        }
    }

    public void clearSelectAll() {
        // A new map drops all selection state; unchecking the header box then runs
        // selectAll(false) through its listener.
        selectedMap = new HashMap<>();
        if (cbSelect != null){
            cbSelect.setSelected(false);
        }
    }

    /**
     * True only when every page from 1 to the total page count has a cached list.
     */
    private boolean checkAllGroupExists() {
        return IntStream.range(1, pagingPane.getTotalPages() + 1)
                .mapToObj(i -> object.getGroupRecordPage(groupID, i))
                .allMatch(Objects::nonNull);
    }

    @Override
    public void deleteObjects() {
        // Nothing is deleted unless the confirmation dialog returns 1.
        if (Dialogs.showConfirmation(
                MessageUtil.getMessage("dialogStageMessages", "titleConfirmation"),
                MessageUtil.getMessage("objectListPaneMessages", "deleteGroupObjectDlgText")
        )
                == 1) {
            // In the default values dialog the records only need to leave the dialog object's
            // record map and the table; no page cache is touched.
            if (objectPane != null && objectPane.isDefaultValuesDialog()) { //default values dialog: remove records from the group map directly
                ObservableList<Obj> groupRecords = tvValues.getSelectionModel().getSelectedItems();
                for (Obj obj : groupRecords) {
                    GroupRecord groupRecord = (GroupRecord) obj;
                    HashMap<Long, GroupRecord> groupRecordMap = objectPane.getObj().getGroupRecords(groupRecord.getGroupID());
                    groupRecordMap.remove(groupRecord.getSerialNum());
                }
                tvValues.getItems().removeAll(tvValues.getSelectionModel().getSelectedItems());
            } else {
                if (customObjPane == null) {
                    // In multi-select mode every cached page is scanned and every record whose
                    // check box is set is deleted from its page. Only deletions on the page being
                    // shown are removed from the table.
                    if (multiSelectMode.get()) {
                        int pageCount = pagingPane != null ? pagingPane.getTotalPages() : 1;
                        IntStream.range(1, pageCount + 1)
                                .filter(page -> object.getGroupRecordPage(groupID, page) != null)
                                .forEach(page -> {
                                    List<GroupRecord> deletedList = object.getGroupRecordPage(groupID, page).stream()
                                            .filter(gr -> selectedMap.computeIfAbsent(gr.getSerialNum(), k -> new SimpleBooleanProperty()).get())
                                            .collect(Collectors.toList());
                                    deletedList.forEach(gr -> object.deleteGroupRecordFromPage(gr, page));
                                    if (pagingPane == null || pagingPane.getPage() == page) {
                                        tvValues.getItems().removeAll(deletedList);
                                    }
                                });
                    } else {
                        // Otherwise only the table's selected rows are deleted, from the current
                        // page (page 1 without paging).
                        tvValues.getSelectionModel().getSelectedItems()
                                .forEach(gr -> object.deleteGroupRecordFromPage(((GroupRecord) gr), pagingPane != null ? pagingPane.getPage() : 1));
                        tvValues.getItems().removeAll(tvValues.getSelectionModel().getSelectedItems());
                    }
                    tvValues.getSelectionModel().clearSelection();
                    if (objectPane != null) {
                        objectPane.setChangeProperty(true);
                    }
                }
            }
            // A CustomObjPane runs the same deletion as above and then marks the custom pane as
            // changed.
            if (customObjPane != null) {
                if (multiSelectMode.get()) {
                    int pageCount = pagingPane != null ? pagingPane.getTotalPages() : 1;
                    IntStream.range(1, pageCount + 1)
                            .filter(page -> object.getGroupRecordPage(groupID, page) != null)
                            .forEach(page -> {
                                List<GroupRecord> deletedList = object.getGroupRecordPage(groupID, page).stream()
                                        .filter(gr -> selectedMap.computeIfAbsent(gr.getSerialNum(), k -> new SimpleBooleanProperty()).get())
                                        .collect(Collectors.toList());
                                deletedList.forEach(gr -> object.deleteGroupRecordFromPage(gr, page));
                                if (pagingPane == null || pagingPane.getPage() == page) {
                                    tvValues.getItems().removeAll(deletedList);
                                }
                            });
                } else {
                    tvValues.getSelectionModel().getSelectedItems()
                            .forEach(gr -> object.deleteGroupRecordFromPage(((GroupRecord) gr), pagingPane != null ? pagingPane.getPage() : 1));
                    tvValues.getItems().removeAll(tvValues.getSelectionModel().getSelectedItems());
                }
                tvValues.getSelectionModel().clearSelection();
                customObjPane.setChangeProperty(true);
            }
        }
    }

    private void createObjectPane(final Obj obj) {
        createObjectPane(obj, false);
    }

    /**
     * Opens a modal window on a record. For a new record, auto-fill can produce a finished record
     * instead, which is added at once and no window opens; opening an existing record always skips
     * auto-fill.
     */
    private void createObjectPane(final Obj obj, boolean isOpenExist) {
        AutoFillSettingGroupData autoFillSettingGroupData = new AutoFillSettingGroupData(settingGroupData, object, groupID);
        if (!isOpenExist) {
            Optional<GroupRecord> newGroupRecord = autoFillSettingGroupData.getNewGroupRecord();
            if (newGroupRecord.isPresent()) {
                addObject(newGroupRecord.get(), false, true);
                return;
            }
        }
        final Task<ObjData> task = new WaitPaneTask<ObjData>(this) {
            @Override
            protected ObjData call() throws Exception {
                GroupRecord objResult = (GroupRecord) obj;
                ObjData objData = new ObjData();
                Obj saveObj;
                if (objResult == null) {
                    // A null record means a brand new one with a fresh serial for the current
                    // owner.
                    saveObj = new GroupRecord(object, groupID, ObjUtil.getSerial());
                } else {
                    // Edits happen on a copy that keeps the same serial, so the row is left
                    // untouched until the copy comes back through addObject, which matches it by
                    // serial.
                    saveObj = new GroupRecord(objResult.getObj(), objResult.getGroupID(), objResult.getSerialNum());
                    ObjUtil.copyObjAttribute(objResult, saveObj);
                }
                objData.setObjType(objType);
                // The copy is editable only while the list is in edit mode.
                saveObj.setEditable(editing.get());
                objData.setObj(saveObj);
                return objData;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                if (getValue() != null) {
                    ObjData objData = getValue();
                    ArrayList<Block> blocks = Objects.nonNull(objectPane) ? objType.getObjectBlocks() : objType.getListBlocks();
                    GroupObjectPane pane = new GroupObjectPane(objData, GroupRecordsListPane.this, blocks).build();
                    pane.setShowWindowsInsteadTabs(true);

                    // Each attribute pane in the dialog takes over the editable and visible state
                    // of the matching column, so the dialog never allows more than the table does.
                    for (TableColumn<Obj, ?> tc : getTvValues().getColumns()) {
                        Object o = tc.getUserData();
                        for (AttributePane ap : pane.getBlockPane().getAttributePanes()) {
                            if (o instanceof Attribute) {
                                if (ap.getAttribute().getId().equals(((Attribute) o).getId())) {
                                    ap.setEditable(tc.isEditable());
                                    ap.setDisable(!tc.isEditable());
                                    ap.setVisible(tc.isVisible());
                                }
                            }
                        }
                    }
                    String groupName = group != null ? group.toString() : objType.toString();
                    // The title is the group name, then the record name if present, then the id,
                    // or "..." for records without an id.
                    String title = groupName +
                            (objData != null && objData.getObj() != null && objData.getObj().getName() != null ? ". " + objData.getObj().getName() : "") +
                            " (ID: " + (objData != null && objData.getObj() != null && objData.getObj().getId() != null ? objData.getObj().getId() : "...") + ")";
                    final Stage stage = new Stage();
                    final BorderPane bp = new BorderPane();
                    bp.setCenter(pane);
                    final Scene scene = new Scene(bp, 800, 600);
                    CssUtil.setFontSize(bp);
                    CssUtil.addMainCss(bp);

                    stage.initOwner(Loader.getMainStage());
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setTitle(title);
                    stage.setScene(scene);
                    stage.sizeToScene();
                    // Closing disposes the pane, detaches it and removes this handler.
                    stage.setOnCloseRequest(event -> {
                        pane.dispose();
                        bp.setCenter(null);
                        stage.setOnCloseRequest(null);
                    });
                    // showAndWait blocks until the window closes, and the FX event loop keeps
                    // running meanwhile.
                    stage.showAndWait();
                }
            }
        };

        Loader.execute(task);
    }

    @Override
    public void startEdit() {
        log.debug("Start edit...");
        if (btnTableEditMode != null && !btnTableEditMode.isSelected() && editable) {
            btnTableEditMode.setSelected(true);
        }
        editing.setValue(true);
        tvValues.setEditable(true);
        tvValues.getSelectionModel().clearSelection();
        tvValues.getSelectionModel().setCellSelectionEnabled(true);
        tvValues.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tvValues.getSelectionModel().selectFirst();
        if (objectPane != null) {
            // The enclosing object pane enters edit mode too, so both stay in step.
            objectPane.startEdit();
        }
    }

    @Override
    public void updateObjects(ArrayList<Obj> objs) {

    }

    @Override
    public void cancelEdit() {
        log.debug("Cancel edit...");
        if (editingCell != null) {
            // The open cell editor is cancelled first so that its value is not committed after the
            // table becomes read-only.
            editingCell.cancelEdit();
        }
        tvValues.setEditable(false);
        tvValues.getSelectionModel().clearSelection();
        tvValues.getSelectionModel().setCellSelectionEnabled(false);
        tvValues.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        if (btnTableEditMode != null && btnTableEditMode.isSelected()) {
            btnTableEditMode.setSelected(false);
        }
        editing.setValue(false);
        // The changed records are collected into a separate list first, because the loop below
        // removes and replaces items in the table.
        List<Obj> hsChangedObjects = tvValues.getItems().stream().filter(Obj::isChanged).collect(Collectors.toList());
        for (Obj obj : hsChangedObjects) {
            if (tvValues.getItems() != null) {
                int idx = tvValues.getItems().indexOf(obj);
                if (idx != -1) {
                    // A record counts as existing when it has an id and its serial is not
                    // negative; such records get their edits reverted in place.
                    if (obj.getId() != null && !(obj instanceof GroupRecord && ((GroupRecord) obj).getSerialNum() < 0)) {
                        obj.cancelEdit();
                        tvValues.getItems().set(idx, obj);
                    } else {
                        // Other changed records are new: they leave the table, the total count
                        // drops by one, and they are removed from the object pane's record map.
                        tvValues.getItems().remove(idx);
                        setObjectsListItems(getObjectsListItems() - 1);
                        if (objectPane != null && objectPane.getObj() != null) {
                            HashMap<Long, GroupRecord> groupRecordHashMap = objectPane.getObj().getGroupRecords(((GroupRecord) obj).getGroupID());
                            groupRecordHashMap.remove(((GroupRecord) obj).getSerialNum());
                        }
                    }
                }
            }
        }

        hsChangedObjects.forEach(obj -> {
            if (obj.getId() != null) {
                // For each changed record with an id, Loader.setBlockEditingObject is called with
                // null and false.
                Loader.setBlockEditingObject(obj.getId(), null, false);
            }
        });
    }

    public ObjType getObjType() {
        return objType;
    }

    public TableView<Obj> getTableView() {
        return tvValues;
    }

    /**
     * Applies localized tooltips and labels from objectListPaneMessages; the optional controls are
     * checked for null because build creates them only under some conditions.
     */
    public void setText() {
        ResourceBundle objectListPaneMessages = MessageUtil.getResourceBundle("objectListPaneMessages");
        tvValues.setPlaceholder(new Label());

        btnOpen.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("btnOpen")));
        btnDelete.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("btnDelete")));
        btnAdd.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("btnAdd") + " (Ctrl+N)"));
        if (btnCopy != null) {
            btnCopy.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("btnCopy")));
        }
        if (tcSelect != null) {
            tcSelect.setText(objectListPaneMessages.getString("tcSelect"));
        }
        if (btnSelectDictionary != null) {
            btnSelectDictionary.setTooltip(ButtonUtil.getTooltip(objectListPaneMessages.getString("btnSelectDictionary")));
        }
        if (btnDownloadImages != null) {
            miExportTIFFFormat.setText(objectListPaneMessages.getString("miExportTIFFFormat"));
            miExportJPEGFormat.setText(objectListPaneMessages.getString("miExportJPEGFormat"));
            miExportPDFFormat.setText(objectListPaneMessages.getString("miExportPDFFormat"));
        }
        // The paging pane is found as the bottom of the first child BorderPane, which is where
        // build placed it.
        if (getChildren().get(0) != null && getChildren().get(0) instanceof BorderPane) {
            BorderPane bpMain = (BorderPane) getChildren().get(0);
            if (bpMain.getBottom() != null && bpMain.getBottom() instanceof PagingPane) {
                ((PagingPane) bpMain.getBottom()).setText();
            }
        }
    }

    /**
     * With paging, moving to page 1 loads that page; without paging, refresh loads everything as a
     * single page.
     */
    public void showFirstPage() {
        if (pagingPane != null) {
            pagingPane.setPage(1);
        } else {
            refresh();
        }
    }

    public void refresh(){
        if (pagingPane != null) {
            pagingPane.reloadPageData();
        } else {
            loadPage(1, Integer.MAX_VALUE);
        }
    }

    public void setPanelsVisible(boolean visible) {
        // Panels are either 35 pixels high and shown, or 0 pixels and hidden.
        int panelHeight = visible ? 35 : 0;
        hbButtons.setMinHeight(panelHeight);
        hbButtons.setPrefHeight(panelHeight);
        hbButtons.setVisible(visible);
        if (showPagingPane && pagingPane != null) {
            pagingPane.setMinHeight(panelHeight);
            pagingPane.setPrefHeight(panelHeight);
            pagingPane.setVisible(visible);
        }
        // When the button bar is configured off, it is cleared and collapsed whatever value is
        // passed.
        if (!showHbButtons) {
            hbButtons.setMinHeight(0);
            hbButtons.setPrefHeight(0);
            hbButtons.getItems().clear();
            hbButtons.setVisible(false);
        }
        if (visible) {
            // The header row follows panel visibility, and the table height switches between maxH
            // and minH.
            showTitle();
        } else {
            hideTitle();
        }
    }

    public void setPagingVisible(boolean visible) {
        int panelHeight = visible ? 35 : 0;
        if (showPagingPane && pagingPane != null) {
            pagingPane.setMinHeight(panelHeight);
            pagingPane.setPrefHeight(panelHeight);
            pagingPane.setVisible(visible);
        }
        // When paging is configured off, an existing paging pane is always collapsed.
        if (!showPagingPane && pagingPane != null) {
            pagingPane.setMinHeight(0);
            pagingPane.setPrefHeight(0);
            pagingPane.setVisible(false);
        }
    }

    public void setButtonsVisible(boolean visible) {
        int panelHeight = visible ? 35 : 0;
        hbButtons.setMinHeight(panelHeight);
        hbButtons.setPrefHeight(panelHeight);
        hbButtons.setVisible(visible);
        if (!showHbButtons) {
            hbButtons.setMinHeight(0);
            hbButtons.setPrefHeight(0);
            hbButtons.getItems().clear();
            hbButtons.setVisible(false);
        }
    }

    private void showTitle() {
        // The header row exists only after the table skin is built, so when lookup finds nothing,
        // the call waits 10 ms and schedules itself again on the FX thread until it is there.
        Platform.runLater(() -> {
            headerPane = (Pane) getTableView().lookup("TableHeaderRow");
            if (headerPane != null) {
                headerPane.setVisible(true);
                headerPane.setManaged(true);
                headerPane.setMinHeight(28);
                headerPane.setMaxHeight(28);
                headerPane.setPrefHeight(28);
                // Showing the 28-pixel header uses maxH, the height that includes it.
                getTableView().setMinHeight(maxH);
                getTableView().setPrefHeight(maxH);
            } else {
                Loader.sleep(10);
                showTitle();
            }
        });
    }

    private void hideTitle() {
        Platform.runLater(() -> {
            // Uses the same retry as showTitle; hiding the header collapses it to 0 and shrinks
            // the table to minH.
            headerPane = (Pane) getTableView().lookup("TableHeaderRow");
            if (headerPane != null) {
                headerPane.setVisible(false);
                headerPane.setManaged(false);
                headerPane.setMinHeight(0);
                headerPane.setMaxHeight(0);
                headerPane.setPrefHeight(0);
                getTableView().setMinHeight(minH);
                getTableView().setPrefHeight(minH);
            } else {
                Loader.sleep(10);
                hideTitle();
            }
        });
    }

    public Obj getObject() {
        return object;
    }

    public void setObject(Obj object) {
        this.object = object;
    }

    /**
     * Derives the table height from its rows. A fixed selected height or width, when set, wins.
     * Otherwise each attribute column of this group gives a height from its kind, the tallest
     * column is taken, and header room is added.
     */
    private void computeTableSize(){
        boolean showImage = SettingsUtil.isShowImageInList();
        if (this.selectedHeight > 0 || this.selectedWidth > 0){
            if (this.selectedHeight > 0){
                getTableView().setMinHeight(this.selectedHeight);
                getTableView().setPrefHeight(this.selectedHeight);
            }
            if (this.selectedWidth > 0){
                getTableView().setMinWidth(this.selectedWidth);
                getTableView().setPrefWidth(this.selectedWidth);
            }
            return;
        }
        double tableHeight = 0;
        // Outside an ObjectPane at most 3 rows count toward the height; inside one, every row
        // counts.
        int count = objectPane == null ? Math.min(tvValues.getItems().size(), 3) : tvValues.getItems().size();
        double rowHeight = 30;
        for (TableColumn<Obj, ?> tableColumn : getTableView().getColumns()) {
            if (tableColumn.getUserData() != null && tableColumn.getUserData() instanceof Attribute){
                Attribute attr2 = (Attribute) tableColumn.getUserData();
                double height = 0;
                double colWidth = tableColumn.getWidth();
                if (attr2.getGroup() != null && groupID.equals( attr2.getGroup().getId())){
                    int type = getAttributeHeightType(attr2);
                    // Type 2 columns give rows of 30 pixels, or 235 when images are shown: 2 rows
                    // with images shown give 470.
                    if (type == 2){
                        if (showImage) {
                            rowHeight = 235;
                        }
                        if (!tvValues.getItems().isEmpty()) {
                            height = rowHeight * count;
                        }
                    } else if (type == 1){
                        // Type 1 columns give 235 pixels for a row whose file name ends in an
                        // image or PDF extension when images are shown, and 35 for any other row;
                        // for example, a .png row and a .txt row give 270.
                        if (!tvValues.getItems().isEmpty()) {
                            int i = 0;
                            for (Obj groupRecord : tvValues.getItems()) {
                                if(i == count){
                                    break;
                                }
                                String name = groupRecord.getStringValue(attr2.getId());
                                if (name != null && name.contains(".") && (FileUtil.isImageFile(name.substring(name.lastIndexOf(".") + 1)) || FileUtil.isPdfFile(name.substring(name.lastIndexOf(".") + 1)))) {
                                    if(showImage){
                                        // Setting rowHeight here also changes the fallback height
                                        // used later and the height of any type 2 column checked
                                        // after this one.
                                        rowHeight = 235;
                                        height += 235;
                                    } else height += 35;
                                } else height += 35;
                                i++;
                            }
                        }
                    } else {
                        if (!tvValues.getItems().isEmpty()) {
                            // Other columns measure each value as Text wrapped to the column width
                            // plus 9 pixels, summed over at most the first 15 rows; empty values
                            // are measured as one space, so they still take a line.
                            height += tvValues.getItems().stream()
                                    .map(groupRecord -> groupRecord.getStringValue(attr2.getId()))
                                    .map(text -> new Text(com.velmeria.kaisa.util.StringUtils.isNotEmpty(text) ? text : " "))
                                    .peek(txt -> txt.setWrappingWidth(colWidth))
                                    .map(txt -> txt.getLayoutBounds().getHeight() + 9)
                                    .limit(15)
                                    .reduce(0d, Double::sum);
                        }
                    }
                    // The tallest column decides, since rows are as high as their tallest cell.
                    tableHeight = Math.max(height, tableHeight);
                }
            }
        }

        double headerHeight = 43;
        if (tableHeight == 0){
            // With no measured height, the count of rows, or 1 for an empty table, times rowHeight
            // is used: an empty table gives 30 + 43 + 10 = 83, and minH = 55.
            tableHeight = (count == 0 ? 1 : count) * rowHeight + headerHeight;
        } else {
            tableHeight += headerHeight;
        }
        // Worked case: 2 image rows give 470, plus 43 for the header and 10 for margin gives 523
        // for maxH and 495 for minH.
        tableHeight += 10;
        maxH = tableHeight;
        minH = tableHeight - 28;

        // Outside an ObjectPane the smaller height without the header is applied.
        getTableView().setMinHeight(objectPane == null ? minH : maxH);
        getTableView().setPrefHeight(objectPane == null ? minH : maxH);
    }

    /**
     * Returns 2 for image-like attributes, 1 for file attributes and 0 for text, as
     * computeTableSize expects. Type 9 attributes with both show params are first resolved to the
     * attribute they display.
     */
    private int getAttributeHeightType(Attribute attribute){
        if (attribute.getAttributeType() == 9 && attribute.getParams() != null && attribute.getParams().containsKey("idshowattribute") && attribute.getParams().containsKey("idshowobjecttype")){
            Long showObjectTypeId = Long.parseLong(attribute.getParams().get("idshowobjecttype"));
            ObjType showObjType = KaisaServer.getObjType(showObjectTypeId);
            if (showObjType != null){
                Long showAttributeId = Long.parseLong(attribute.getParams().get("idshowattribute"));
                // The shown attribute is looked up among object attributes first, then list
                // attributes; if neither has it, the original attribute is classified.
                Attribute showAttribute = showObjType.getObjectAttributeById(showAttributeId);
                if (showAttribute == null){
                    showAttribute = showObjType.getListAttributeById(showAttributeId);
                }
                if (showAttribute != null){
                    attribute = showAttribute;
                }
            }
        }
        // Type 5, and type 8 whose connected type's main list attribute is type 5, both give 2.
        if (attribute.getAttributeType() == 5){
            return 2;
        }
        if (attribute.getAttributeType() == 8 && attribute.getConnectedObjType() != null && attribute.getConnectedObjType().getMainListAttribute() != null && attribute.getConnectedObjType().getMainListAttribute().getAttributeType() == 5) {
            return 2;
        }
        if (attribute.getAttributeType() == 10){
            return 1;
        }
        return 0;
    }

    @Override
    public ObjectsListPane getMainPane() {
        return mainPane;
    }

    public void setMainPane(ObjectsListPane mainPane) {
        this.mainPane = mainPane;
    }

    @Override
    public void dispose() {
        super.dispose();
        // The base dispose runs first, then the fields of this pane are cleared by ClearUtil.
        ClearUtil.clearFields(this);
    }

    /**
     * Picks the group's attributes of types 5 or 10; whether the list is empty decides if the
     * upload button is created.
     */
    private List<Attribute> checkFileAttributes() {
        return ObjTypeUtil.getAttributesByGroup(objType, group.getSystemName()).stream()
                .filter(attribute -> attribute.getAttributeType() == 5 || attribute.getAttributeType() == 10)
                .collect(Collectors.toList());
    }

    private void uploadFiles() {
        Attribute targetAttribute = null;
        // With several file attributes the user picks one in the selection window; closing it
        // without a choice leaves the target null, and no file dialog opens.
        if (fileAttributes.size() > 1) {

            try {
                WindowData window = new WindowBuilder("/fxml/selectAttribute.fxml",
                        MessageUtil.getMessage("selectAttributeStageMessages", "title")).build();
                SelectAttributeController selectAttributeController = (SelectAttributeController) window.getController();
                selectAttributeController.init(fileAttributes);
                window.showAndWait();
                Attribute attribute = selectAttributeController.getResult();

                if (attribute != null) {
                    targetAttribute = attribute;
                }
            } catch (IOException e) {
                log.error("Error", e);
                Dialogs.showError(14, e);
            }
        } else {

            targetAttribute = fileAttributes.get(0);
        }

        if (targetAttribute != null) {
            FileChooserUtil.setTitle("Выберите файлы для загрузки");
            List<File> files = FileChooserUtil.showOpenMultipleDialog(getScene().getWindow());

            if (files != null) {
                for (File file : files) {
                    // Each chosen file that exists becomes its own new record.
                    if (file != null && file.exists()) {
                        addFileRecord(file, targetAttribute);
                    }
                }
            }
        }
    }

    private void addFileRecord(File file, Attribute targetAttribute) {
            GroupRecord gr = new GroupRecord(object, groupID, ObjUtil.getSerial());
            // Only the edited value is set to the absolute path, so the record counts as unsaved
            // input.
            gr.setEditedValue(targetAttribute.getId(), file.getAbsolutePath());
            addObject(gr, false);
    }

    private void addFileRecordWithFileAttributes(File file, Attribute targetAttribute) {
        GroupRecord gr = new GroupRecord(object, groupID, ObjUtil.getSerial());
        // Unlike addFileRecord, this sets both the value and the edited value, and fills the
        // related file attributes through setFileAttributes.
        gr.setValueAndEditedValue(targetAttribute.getId(), file.getAbsolutePath());
        setFileAttributes(gr, file, groupID, null);
        addObject(gr, false);
    }

    public Long getGroupID() {
        return groupID;
    }

    public void setSelectedHeight(double selectedHeight) {
        this.selectedHeight = selectedHeight;
    }

    public double getSelectedHeight() {
        return selectedHeight;
    }

    public void setSelectedWidth(double selectedWidth) {
        this.selectedWidth = selectedWidth;
    }

    public double getSelectedWidth() {
        return selectedWidth;
    }

    public ObjectPane getObjectPane() {
        return objectPane;
    }

    private boolean cellEdit = true;
    public boolean isCellEdit() {
        return cellEdit;
    }

    public void setCellEdit(boolean cellEdit) {
        this.cellEdit = cellEdit;
    }

    /**
     * Returns the serial numbers whose check box is set, in ascending order.
     */
    public List<Long> getSelectedSNs() {
        return selectedMap.entrySet().stream()
                .filter(entry -> entry.getValue().getValue())
                .map(Map.Entry::getKey)
                .sorted()
                .collect(Collectors.toList());
    }

    public void setSelectedSNs(List<Long> toSelect) {
        // Entries are created for every record the owner holds, so a serial in toSelect can be
        // matched even if its row was never drawn.
        object.getGroupRecords(groupID).values().forEach(gr -> {
            BooleanProperty property = selectedMap.computeIfAbsent(gr.getSerialNum(), k -> new SimpleBooleanProperty());
        });
        selectedMap.entrySet().stream()
                .filter(entry -> toSelect.contains(entry.getKey()))
                .forEach(entry -> entry.getValue().set(true));
        // The header box is checked only when the map is not empty and every entry is set;
        // changing it triggers the listener that calls selectAll.
        cbSelect.setSelected(!selectedMap.values().isEmpty() && selectedMap.values().stream().allMatch(ObservableBooleanValue::get));
    }

    public void showMultiSelect() {
        // Sets multiSelectMode only; the toggle button's own state is not changed here.
        multiSelectMode.setValue(true);
    }

    @Override
    void handleFileDrop(Attribute currentAttribute, List<File> files) {
        // Drops are ignored on a read-only group. Otherwise edit mode starts first, so that the
        // added records fall under cancelEdit and the edit toggle.
        if (editable) {
            startEdit();
            for (File file : files) {
                addFileRecordWithFileAttributes(file, currentAttribute);
            }
            // With forced saving on, the object pane saves right after the records are added.
            if (isForceSave){
                objectPane.saveObject(false);
            }
        }
    }
}
