/*
 * Builds the file-attribute editor: a row with a type icon, a menu button of file actions and a
 * signature label, and under it an image preview label. The constructor reads the object's current
 * value into the fileName property, then adds menu items according to the attribute type, the role
 * settings and what the FileAttributeEngine reports about the stored file. Menu actions either
 * change the value (load, delete, paste) through the owning IFileAttributePane and setFileName, or
 * hand work to the engine (open, save, show, sign, OCR, preview). A listener on fileName writes
 * each new name back to the object's edited value, updates which items are enabled and notifies
 * the pane.
 */
package com.velmeria.kaisa.desktopClient.ui.component;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.FileAttributeEngine;
import com.velmeria.kaisa.desktopClient.model.FileData;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.docking.IFileAttributePane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.AttributePane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.FileAttributePane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.block.BlockPane;
import com.velmeria.kaisa.desktopClient.ui.table.cell.FileTableCell;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.FileChooserUtil;
import com.velmeria.kaisa.desktopClient.util.FileClipboard;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.util.Converter;
import com.velmeria.kaisa.util.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class FilePane extends VBox {

    /**
     * Name shown for the attribute; its change listener, registered at the end of the constructor,
     * pushes each new value into the edited object.
     */
    private StringProperty fileName;
    private MenuItem miLoad, miDelete, miSave, miSavePreview, miOpen, miShow, miSign, miCheckSign, miDownloadSign, miShowOcr;
    private MenuButton mFile;
    private MenuItem miCopyToClipboard;
    private MenuItem miPasteFromClipboard;
    /**
     * Local file picked through Load or Paste, or given through setFile; null until then.
     */
    private File file;
    private Label lblImage;
    private Label lblIcon;
    /**
     * Each handler is kept in a field because the menu items get only WeakEventHandler wrappers,
     * which hold a weak reference; without these fields the lambdas could be garbage-collected and
     * the items would stop responding.
     */
    private EventHandler<ActionEvent> miLoadHandler;
    private EventHandler<ActionEvent> miDeleteHandler;
    private EventHandler<ActionEvent> miSaveHandler;
    private EventHandler<ActionEvent> miSavePreviewHandler;
    private EventHandler<ActionEvent> miOpenHandler;
    private EventHandler<ActionEvent> miShowHandler;
    private EventHandler<ActionEvent> miSignHandler;
    private EventHandler<ActionEvent> miCheckSignHandler;
    private EventHandler<ActionEvent> miDownloadSignHandler;
    private EventHandler<ActionEvent> miOpenOCRHandler;
    private EventHandler<MouseEvent> lblImageHandler;
    private ChangeListener<String> changeListener;
    private EventHandler<ActionEvent> miCopyToClipboardHandler;
    private EventHandler<ActionEvent> miPasteFromClipboardHandler;
    private ChangeListener<Boolean> showPropertyListener;

    private Label lblSign;
    private FileAttributeEngine engine;
    private final IFileAttributePane attributePane;
    private final Attribute attribute;
    /**
     * Upper bound in bytes for a loaded file, read from the "attributeSizeLimit" param; 0, the
     * value when the param is absent, turns the check off.
     */
    private long fileSize;
    /**
     * Replaced on every setFileName call for attributes not of type 9; for type 9 it keeps its old
     * value when no object or no edited value exists.
     */
    private FileData fileData;
    /**
     * True when the pane sits in a table, where loadImage only loads a preview if settings allow
     * images in lists.
     */
    private boolean table;

    public FilePane(IFileAttributePane ap, Attribute a) {
        this(ap, a, false);
    }

    public FilePane(IFileAttributePane ap, Attribute a, boolean t) {
        super(5);

        attributePane = ap;
        attribute = a;
        table = t;

        // Long.parseLong is applied to the param without further checks, so it must hold a plain
        // integer; for example "1048576" rejects any loaded file longer than 1048576 bytes.
        if (a.getParams() != null && a.getParams().get("attributeSizeLimit") != null) {
            fileSize = Long.parseLong(a.getParams().get("attributeSizeLimit"));
        }

        engine = new FileAttributeEngine(a, ap, this);

        HBox hbFile = new HBox(5);
        hbFile.setAlignment(Pos.CENTER_LEFT);

        fileName = new SimpleStringProperty();
        lblIcon = new Label();
        lblSign = new Label();

        // The initial name is set before the change listener exists, so showing the stored value
        // neither rewrites the edited value nor calls ap.changed().
        final Obj obj = ap.getObj();
        if (obj != null) {
            Object value = obj.getEditedValue(a.getId());
            if (value != null) {
                if (value instanceof Dictionary) {
                    setFileName(((Dictionary) value).getName());
                } else {
                    setFileName(value.toString());
                }

                // A value whose string form contains "*" gets the signature text in lblSign;
                // Delete clears it again.
                if (value.toString().contains("*")) {
                    lblSign.setText(MessageUtil.getMessage("fileMessages", "fileSign"));
                }
            }
        }

        lblImage = new Label();
        HBox.setHgrow(lblImage, Priority.ALWAYS);
        HBox hbImage = new HBox(lblImage);
        hbImage.setAlignment(Pos.CENTER);
        HBox.setHgrow(hbImage, Priority.ALWAYS);

        // Unmanaged, the image label is left out of its parent's layout size calculations.
        lblImage.setManaged(false);

        mFile = new MenuButton();
        mFile.setFocusTraversable(false);
        mFile.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Files-105.png"));

        //Загрузить
        miLoad = new MenuItem();

        // setRefresh(true) comes before the dialog so the later loadImage passes the refresh flag
        // to the engine's image task.
        miLoadHandler = (ActionEvent event) -> {
            ap.setRefresh(true);
            FileChooserUtil.setTitle(MessageUtil.getMessage("fileMessages", "titleAdd"));
            File newFile = FileChooserUtil.showOpenDialog(Loader.getMainStage());

            if (newFile != null) {
                // Example: with a limit of 1048576, a 2000000-byte file only raises a warning and
                // leaves the value unchanged; with a limit of 0 any size is accepted.
                if (fileSize != 0 && newFile.length() > fileSize) {
                    Platform.runLater(() -> {
                        Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("errorMessages", "wrongFileSize") + " " + Converter.convertSizeToString(fileSize));
                    });
                } else {
                    file = newFile;

                    // The edit is pushed to the pane before setFileName so the pane already holds
                    // the new path when the name listener fires.
                    ap.processEdit(file.getAbsolutePath());
                    setFileName(file.getAbsolutePath());
                    // Show is dropped because it was built for the file already stored, not for
                    // the newly chosen local one.
                    if (miShow != null && mFile.getItems().contains(miShow)) {
                        mFile.getItems().remove(miShow);
                    }
                    setFileAttributes(obj);
                    if (ap instanceof FileAttributePane) {
                        loadImage();
                    }
                }
            }
        };
        miLoad.setOnAction(new WeakEventHandler<>(miLoadHandler));

        //Удалить
        miDelete = new MenuItem();
        // An empty string marks the attribute as cleared in both the pane and the name, and the
        // preview and signature label are reset to match.
        miDeleteHandler = (ActionEvent event) -> {
            ap.processEdit("");
            setFileName("");
            if (miShow != null && mFile.getItems().contains(miShow)) {
                mFile.getItems().remove(miShow);
            }
            lblImage.setGraphic(null);

            lblSign.setText(null);
        };
        miDelete.setOnAction(new WeakEventHandler<>(miDeleteHandler));

        //Сохранить
        miSave = new MenuItem();

        miSaveHandler = (ActionEvent event) -> {
            FileChooserUtil.setTitle(MessageUtil.getMessage("fileMessages", "titleSave"));
            // With a local file the dialog starts in that file's folder; otherwise it offers the
            // current name plus a filter for the engine's extension.
            if (file != null) {
                FileChooserUtil.setInitialDirectory(file.getParentFile());
                FileChooserUtil.setInitialFileName(file.getAbsolutePath());
            } else {
                String filename = getFileName();
                FileChooserUtil.setInitialFileName(filename);
                String ext = engine.getExt();
                if (StringUtils.isNotEmpty(ext)) {
                    FileChooserUtil.addExtensionFilter(ext, "*" + ext);
                }
            }

            File newFile = FileChooserUtil.showSaveDialog(Loader.getMainStage());
            // The engine is only asked to write when the chosen path does not exist yet, so
            // picking an existing file writes nothing.
            if (newFile != null && !newFile.exists()) {
                engine.getFile(newFile, false);
            }
        };
        miSave.setOnAction(new WeakEventHandler<>(miSaveHandler));

        //Открыть
        miOpen = new MenuItem();

        miOpenHandler = (ActionEvent event) -> {
            engine.open();
            ap.processOpen();
        };
        miOpen.setOnAction(new WeakEventHandler<>(miOpenHandler));

        // Attributes of type 9 get no Load or Delete items, and later no signing items either.
        if (a.getAttributeType() != 9) {
            mFile.getItems().addAll(miLoad, miDelete);
        }

        //Открыть OCR
        miShowOcr = new MenuItem();
        miOpenOCRHandler = (ActionEvent event) -> {
            engine.openOCRFile();
        };
        miShowOcr.setOnAction(new WeakEventHandler<>(miOpenOCRHandler));

        // Open, Save and, when the engine reports OCR results, the OCR item are added only if the
        // role setting "not.show.download.buttons.roles" sets no limit for this object type and
        // attribute.
        if (!SettingsUtil.isThereLimitationForRole(attribute.getObjType().toString(), attribute.toString(), "not.show.download.buttons.roles")) {
            if (engine.isOcrProcessed()) {
                mFile.getItems().add(miShowOcr);
            }
            mFile.getItems().addAll(miOpen, miSave);
        }

        //Сохранить уменьшенный файл
        initSavePreviewButton();
        if (miSavePreview != null) {
            mFile.getItems().add(miSavePreview);
        }

        // For a table cell this name comes from the cell item rather than from the property set
        // just above.
        String filename = getFileName();
        String ext = FilenameUtils.getExtension(filename);

        //Показать
        if (filename != null
                && !filename.isEmpty()
                && (a.getAttributeType() == 5
                || FileUtil.isImageFile(ext)
                || ext.equalsIgnoreCase("pdf")
                || FileUtil.isVideoFile(ext))
                && engine.getSerial() > 0
                && engine.getObjId() != null) {
            miShow = new MenuItem();
            miShowHandler = (ActionEvent event) -> {
                engine.show();
            };
            miShow.setOnAction(new WeakEventHandler<>(miShowHandler));
            mFile.getItems().add(miShow);
        }

        if (a.getAttributeType() != 9) {
            //Подписать/Проверить подпись/Скачать с подписью

            miSign = new MenuItem();
            miSignHandler = (ActionEvent event) -> {
                engine.sign();
            };
            miSign.setOnAction(new WeakEventHandler<>(miSignHandler));

            miCheckSign = new MenuItem();
            miCheckSignHandler = (ActionEvent event) -> {
                engine.checkSign();
            };
            miCheckSign.setOnAction(new WeakEventHandler<>(miCheckSignHandler));

            miDownloadSign = new MenuItem();
            miDownloadSignHandler = (ActionEvent event) -> {
                DirectoryChooser directoryChooser = new DirectoryChooser();
                File chosenDir = directoryChooser.showDialog(mFile.getScene().getWindow());
                if (chosenDir != null) {
                    engine.downloadSign(chosenDir.getAbsolutePath());
                }
            };
            miDownloadSign.setOnAction(new WeakEventHandler<>(miDownloadSignHandler));

            mFile.getItems().addAll(miSign, miCheckSign, miDownloadSign);
            // Runs each time the menu opens, asking the engine for the current signature: without
            // one, check and download are disabled and the first item reads as sign; with one,
            // they are enabled and it reads as re-sign.
            showPropertyListener = (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
                if (newValue) {
                    ResourceBundle rb = MessageUtil.getResourceBundle("fileMessages");
                    String signature = engine.getSignature();
                    if (signature == null) {

                        miCheckSign.setDisable(true);
                        miDownloadSign.setDisable(true);

                        miSign.setText(rb.getString("miSign"));

                    } else {

                        miCheckSign.setDisable(false);
                        miDownloadSign.setDisable(false);

                        miSign.setText(rb.getString("miResign"));

                    }
                }
            };

            // This listener is added directly, not through a weak wrapper, so the menu button
            // keeps it reachable.
            mFile.showingProperty().addListener(showPropertyListener);
        }

        // Clipboard items exist only for attribute types 5 and 10; Paste is always added there,
        // Copy only when the download role limit does not apply.
        if (a.getAttributeType() == 5 || a.getAttributeType() == 10) {

            miCopyToClipboard = new MenuItem();
            miCopyToClipboardHandler = (ActionEvent event) -> {
                engine.copyToClipboard();
            };
            miCopyToClipboard.setOnAction(new WeakEventHandler<>(miCopyToClipboardHandler));

            miPasteFromClipboard = new MenuItem();
            miPasteFromClipboardHandler = (ActionEvent event) -> {
                // Paste mirrors Load but skips the size check, does not remove Show and does not
                // fill the file attributes of the object.
                if (FileClipboard.getFile() != null) {
                    ap.setRefresh(true);
                    file = FileClipboard.getFile();
                    ap.processEdit(file.getAbsolutePath());
                    setFileName(file.getAbsolutePath());
                    if (ap instanceof FileAttributePane) {
                        loadImage();
                    }
                }
            };
            miPasteFromClipboard.setOnAction(new WeakEventHandler<>(miPasteFromClipboardHandler));

            mFile.getItems().addAll(miPasteFromClipboard);
            if (!SettingsUtil.isThereLimitationForRole(attribute.getObjType().toString(), attribute.toString(), "not.show.download.buttons.roles")) {
                mFile.getItems().addAll(miCopyToClipboard);
            }
        }

        // Sets the initial enabled state: with no name, open, save, OCR and signing start
        // disabled.
        disableOpen(StringUtils.isEmpty(getFileName()));

        hbFile.getChildren().addAll(lblIcon, mFile, lblSign);
        hbFile.getChildren().addAll(ap.createActionButtons());
        getChildren().add(hbFile);

        // Not attached inside this class; callers fetch it through getLblImageHandler. Only a
        // double click opens the viewer, and the event is consumed so it goes no further.
        lblImageHandler = (MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                engine.show();
                event.consume();
            }
        };

        // When fileData exists the edited value becomes "objId,attributeId,serial", for example
        // "12,7,3"; otherwise it is the plain name. Icon refresh and ap.changed() run even when
        // the pane has no object.
        changeListener = (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            Obj langObj = ap.getObj();
            if (langObj != null) {
                FileData fileData = getFileData();
                if (fileData != null) {
                    langObj.setEditedValue(a.getId(), fileData.getObjId()
                            + "," + fileData.getAttributeId()
                            + "," + fileData.getSerial());
                } else {
                    langObj.setEditedValue(a.getId(), fileName.getValue());
                }
                disableOpen(StringUtils.isEmpty(fileNameProperty().getValue()));
            }
            setIcon();
            ap.changed();
        };
        fileNameProperty().addListener(new WeakChangeListener<>(changeListener));

        getChildren().add(hbImage);

        setIcon();
        // Preview loading starts last, after the menu and listeners are in place.
        loadImage();
    }

    /**
     * Picks the icon from the engine's extension with its dots removed, for example ".png" becomes
     * "png"; an empty extension leaves the icon label without a graphic.
     */
    private void setIcon() {
        Image image = null;
        if (StringUtils.isNotEmpty(engine.getExt())) {
            String ext = engine.getExt().replace(".", "");
            if (FileUtil.isVideoFile(ext)) {
                image = ImageUtil.getImage("/images/toolbar/16/Files-55.png");
            } else if (FileUtil.isAudioFile(ext)) {
                image = ImageUtil.getImage("/images/toolbar/16/Files-59.png");
            } else if (FileUtil.isImageFile(ext)) {
                image = ImageUtil.getImage("/images/toolbar/16/Files-53.png");
            } else {
                image = ImageUtil.getImage("/images/toolbar/16/Files-50.png");
            }
        }
        if (image != null) {
            lblIcon.setGraphic(new ImageView(image));
        } else {
            lblIcon.setGraphic(null);
        }
    }

    /**
     * Asks the engine to load a preview only for type 5 or for video, image and PDF extensions,
     * passing along the pane's refresh flag.
     */
    public void loadImage() {
        if ((!table || SettingsUtil.isShowImageInList())) {
            String ext = engine.getExt();
            if (attribute.getAttributeType() == 5
                    || FileUtil.isVideoFile(ext)
                    || FileUtil.isImageFile(ext)
                    || FileUtil.isPdfFile(ext)) {
                engine.loadImageTask(attributePane.getRefresh());
            }
        }
    }

    /**
     * Paste is null-checked because it is created only for types 5 and 10; Load and Delete always
     * exist.
     */
    public void disableEdit(boolean disable) {
        miDelete.setDisable(disable);
        miLoad.setDisable(disable);
        if (miPasteFromClipboard != null) {
            miPasteFromClipboard.setDisable(disable);
        }
    }

    /**
     * Signing items follow the flag only when the engine has an object id and a positive serial;
     * otherwise they stay disabled whatever the flag says. Type 9 has no signing items, so they
     * are not touched.
     */
    private void disableOpen(boolean disable) {
        miOpen.setDisable(disable);
        miSave.setDisable(disable);
        miShowOcr.setDisable(disable);
        if (attribute.getAttributeType() != 9) {
            if (engine.getObjId() != null && engine.getSerial() > 0) {
                miSign.setDisable(disable);
                miCheckSign.setDisable(disable);
            } else {
                miSign.setDisable(true);
                miCheckSign.setDisable(true);
            }
        }
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Table cells keep their value as the cell item, so the name is read from there instead of
     * from the property.
     */
    public String getFileName() {
        return attributePane instanceof FileTableCell ? (String) ((FileTableCell) attributePane).getItem() : fileName.getValue();
    }

    public MenuItem getMiLoad() {
        return miLoad;
    }

    public MenuItem getMiDelete() {
        return miDelete;
    }

    public Label getLblSign() {
        return lblSign;
    }

    public Label getLblImage() {
        return lblImage;
    }

    public StringProperty fileNameProperty() {
        return fileName;
    }

    /**
     * For type 9 the FileData is built from the "idshowattribute" param, a serial of 1 and the id
     * of the edited Dictionary; for other types it is whatever FileService.isForCopy returns. When
     * FileData exists its filename is shown instead of the raw argument.
     */
    public void setFileName(String fileName) {
        if (attribute.getAttributeType() == 9) {
            Obj obj = attributePane.getObj();

            if (obj != null) {
                Dictionary value = (Dictionary) obj.getEditedValue(attribute.getId());
                if (value != null) {
                    fileData = new FileData(
                            Long.parseLong(attribute.getParams().get("idshowattribute")),
                            1L,
                            fileName);
                    fileData.setFilename(fileName);
                    fileData.setObjId(value.getId());
                }
            }
        } else {
            fileData = FileService.isForCopy(fileName);
        }

        if (fileData != null) {
            this.fileName.set(fileData.getFilename());
        } else {
            this.fileName.set(fileName);
        }
    }

    public EventHandler<MouseEvent> getLblImageHandler() {
        return lblImageHandler;
    }

    public FileData getFileData() {
        return fileData;
    }

    /**
     * Returns an empty string when there is no name; otherwise, for example,
     * "file:a.png;data:12,7,3" with engine object id 12, attribute id 7 and engine serial 3.
     */
    public String getCopyData() {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(fileName.get())) {
            sb.append("file:").append(fileName.get()).append(";");
            sb.append("data:").append(engine.getObjId()).append(",");
            sb.append(attribute.getId()).append(",");
            sb.append(engine.getSerial());
        }
        return sb.toString();
    }

    /**
     * Fills item texts from the "fileMessages" bundle; items created only under some conditions
     * are null-checked first. The sign label set here is replaced by the menu-showing listener
     * whenever the menu opens.
     */
    public void setText() {
        ResourceBundle rb = MessageUtil.getResourceBundle("fileMessages");

        mFile.setTooltip(ButtonUtil.getTooltip(rb.getString("btnFile")));
        miLoad.setText(rb.getString("btnAdd"));
        miDelete.setText(rb.getString("btnDelete"));
        miShowOcr.setText(rb.getString("btnShowOcr"));
        miOpen.setText(rb.getString("btnOpen"));
        miSave.setText(rb.getString("btnSave"));
        if (miSavePreview != null) {
            miSavePreview.setText(rb.getString("btnPreviewSave"));
        }
        if (miCopyToClipboard != null) {
            miCopyToClipboard.setText(rb.getString("btnCopyToClipboard"));
        }
        if (miPasteFromClipboard != null) {
            miPasteFromClipboard.setText(rb.getString("btnPasteFromClipboard"));
        }
        if (miShow != null) {
            miShow.setText(rb.getString("miShow"));
        }
        if (miSign != null) {
            miSign.setText(rb.getString("miSign"));
        }
        if (miCheckSign != null) {
            miCheckSign.setText(rb.getString("miCheckSign"));
        }
        if (miDownloadSign != null) {
            miDownloadSign.setText(rb.getString("miDownloadSign"));
        }
    }

    public void setTable(boolean table) {
        this.table = table;
    }

    public boolean isTable() {
        return table;
    }

    /**
     * Creates the preview item only when "downloadPreviewSize" is set and the extension contains
     * jpg, jpeg, tif or png; otherwise miSavePreview stays null and the constructor skips it.
     */
    private void initSavePreviewButton() {
        String ext = engine.getExt().toLowerCase();
        if (StringUtils.isNotEmpty(SettingsUtil.getApplicationProperty("downloadPreviewSize", ""))
                && StringUtils.isNotEmpty(ext)
                && (ext.contains("jpg") || ext.contains("jpeg") || ext.contains("tif") || ext.contains("png"))) {

            miSavePreview = new MenuItem();

            miSavePreviewHandler = (ActionEvent event) -> {
                FileChooserUtil.setTitle(MessageUtil.getMessage("fileMessages", "titleSave"));

                // The proposed name keeps the text before the first dot, so "scan.v2.tif" becomes
                // "scan_preview.jpg".
                String filename = getFileName().substring(0, getFileName().indexOf(".")) + "_preview.jpg";
                FileChooserUtil.setInitialFileName(filename);
                FileChooserUtil.addExtensionFilter(".jpg", "*.jpg");

                File newFile = FileChooserUtil.showSaveDialog(Loader.getMainStage());
                if (newFile != null && !newFile.exists()) {
                    // Like Save, the engine is called only for a path that does not exist yet,
                    // with the configured preview size passed as given.
                    engine.getPreviewFile(newFile, SettingsUtil.getApplicationProperty("downloadPreviewSize"));
                }
            };

            miSavePreview.setOnAction(new WeakEventHandler<>(miSavePreviewHandler));
        }
    }

    /**
     * Copies the loaded file's name, length and extension into the object's attributes with system
     * names FILENAME, BYTEVOLUME and EXTENSION, but only when FILENAME exists. It casts the pane
     * to AttributePane, so it needs a pane of that kind.
     */
    private void setFileAttributes(Obj obj) {
        if (obj != null) {
            ObjType objType = KaisaServer.getObjType(obj.getObjTypeId());

            Attribute attributeFileName = objType.getAttributeBySystemName("FILENAME");
            Attribute byteVolume = objType.getAttributeBySystemName("BYTEVOLUME");
            Attribute fileExtension = objType.getAttributeBySystemName("EXTENSION");
            if (attributeFileName != null) {
                obj.setValue(attributeFileName.getId(), file.getName());
                if (byteVolume != null) {
                    obj.setValue(byteVolume.getId(), file.length());
                }
                if (fileExtension != null) {
                    obj.setValue(fileExtension.getId(), FilenameUtils.getExtension(getFileName()));
                }
                BlockPane blockPane = ((AttributePane) attributePane).getBlockPane();
                List<AttributePane> attributePanes = blockPane.getAttributePanes();

                // Panes showing the FILENAME attribute are registered again with the object under
                // key 1, and the block is refreshed so they show the new name.
                attributePanes.forEach((AttributePane attrPane) -> {
                    if (attrPane.getAttribute().equals(attributeFileName)) {
                        blockPane.getAttributePanes().remove(attrPane);
                        HashMap<Long, Obj> map = attrPane.getObjMap();
                        map.put((long) 1, obj);
                        attrPane.setObjMap(map);
                        blockPane.getAttributePanes().add(attrPane);
                        blockPane.attributeRefresh();
                    }
                });
            }
        }
    }

    public MenuItem getMiPasteFromClipboard() {
        return miPasteFromClipboard;
    }
}
