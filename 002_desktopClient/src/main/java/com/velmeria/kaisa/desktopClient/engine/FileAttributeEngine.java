/*
 * Connects one file-valued attribute shown in the desktop UI to server-side file work: opening,
 * downloading, previews, OCR results, thumbnails, signatures and clipboard copy. Each action first
 * works out which stored file it means: an object id, attribute id, serial and extension. It reads
 * these from the file pane's FileData when that is present, and otherwise from the attribute
 * pane's object and the engine's own attribute. getObjId, getSerial and getExt(String) do most of
 * this resolving, and the public actions pass the results to FileService, SignService or
 * KaisaServer. Thumbnail loading runs off the UI thread as a Task on FileDownloadTaskExecutor, and
 * its success callback updates the pane's image label.
 */
package com.velmeria.kaisa.desktopClient.engine;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.executors.FileDownloadTaskExecutor;
import com.velmeria.kaisa.desktopClient.model.DownloadData;
import com.velmeria.kaisa.desktopClient.model.FileData;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.service.SignService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.FilePane;
import com.velmeria.kaisa.desktopClient.ui.docking.IFileAttributePane;
import com.velmeria.kaisa.desktopClient.util.FileClipboard;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.util.FileUtil;
import com.velmeria.kaisa.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.WeakEventHandler;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The engine keeps no state of its own beyond the three constructor arguments, so every call reads
 * FileData and the file name from the panes again.
 */
public class FileAttributeEngine {

    private static Logger log = LogManager.getLogger(FileAttributeEngine.class);

    private final Attribute attribute;
    private final IFileAttributePane attributePane;
    private final FilePane filePane;

    public FileAttributeEngine(Attribute attribute, IFileAttributePane attributePane, FilePane filePane) {
        this.attribute = attribute;
        this.attributePane = attributePane;
        this.filePane = filePane;
    }

    /**
     * Downloads into a fresh temp file named after the pane's file and asks getFile to open it; a
     * null temp file skips the download, and an IOException is only logged.
     */
    public void open() {
        String filename = filePane.getFileName();
        try {
            File newFile = FileService.createTmpFile(filename);
            if (newFile != null) {
                getFile(newFile, true);
            }
        } catch (IOException e) {
            log.error("Ошибка открытия файла: ", e);
        }
    }

    /**
     * call() runs getImage on the executor's thread, while succeeded() is run by JavaFX on the
     * application thread, so only that part touches the label; if call() throws, succeeded() is
     * not run and the label keeps its previous state.
     */
    public void loadImageTask(boolean refresh) {
        Task<Image> task = new Task<Image>() {
            @Override
            protected void succeeded() {
                super.succeeded();
                Image image = getValue();
                // A null image hides the label and also takes it out of layout (setManaged(false))
                // and drops its click handler; a real image reverses all three.
                if (image != null) {
                    filePane.getLblImage().setGraphic(new ImageView(image));
                    filePane.getLblImage().setManaged(true);
                    // The weak wrapper means the label holds no strong reference to the pane's
                    // click handler.
                    filePane.getLblImage().setOnMouseClicked(new WeakEventHandler<>(filePane.getLblImageHandler()));
                } else {
                    filePane.getLblImage().setGraphic(null);
                    filePane.getLblImage().setManaged(false);
                    filePane.getLblImage().setOnMouseClicked(null);
                }
            }

            @Override
            protected Image call() throws Exception {
                return getImage(refresh);
            }
        };
        FileDownloadTaskExecutor.submit(task);
    }

    public void getFile(File newFile, boolean open) {
        FileData fileData = filePane.getFileData();
        // When FileData exists, the attribute id comes from it even if null; the engine's
        // attribute id is used only when there is no FileData at all.
        Long objId = fileData != null && fileData.getObjId() != null ? fileData.getObjId() : getObjId();
        FileService.getFile(filePane.getFile(), newFile, objId, fileData != null ? fileData.getAttributeId() : attribute.getId(), getSerial(), getExt(), open);
    }

    public void getPreviewFile(File newFile, String previewFileSize) {
        FileData fileData = filePane.getFileData();
        Long objId = fileData != null && fileData.getObjId() != null ? fileData.getObjId() : getObjId();
        FileService.getPreviewFile(newFile, objId, fileData != null ? fileData.getAttributeId() : attribute.getId(), getSerial(), getExt(), previewFileSize);
    }

    public Boolean isOcrProcessed() {
        Boolean processed = false;
        Long objId = null;
        Long serial = null;
        Long attributeId = null;
        // With an empty file name all three ids stay null, yet the server is still asked; any
        // exception is logged and false is returned.
        if (StringUtils.isNotEmpty(filePane.getFileName())) {
            FileData fileData = filePane.getFileData();
            objId = fileData != null ? fileData.getObjId() : getObjId();
            serial = fileData != null ? fileData.getSerial() : getSerial();
            attributeId = fileData != null && fileData.getAttributeId() != null ? fileData.getAttributeId() : attribute.getId();
        }
        try {
            processed = KaisaServer.isOCRProcessed(objId, attributeId, serial);
        } catch (Exception e) {
            log.error("Ошибка получения информации о существовании распознанного файла", e);
        }
        return processed;
    }

    public void openOCRFile() {
        Long objId = null;
        Long serial = null;
        Long attributeId = null;
        if (StringUtils.isNotEmpty(filePane.getFileName())) {
            // The OCR copy is named from the file name up to its last dot plus "ocr", then ".pdf"
            // is added, e.g. "scan.tiff" gives "scanocr.pdf".
            String filename = filePane.getFileName().substring(0, filePane.getFileName().lastIndexOf(".")) + "ocr";
            FileData fileData = filePane.getFileData();
            objId = fileData != null ? fileData.getObjId() : getObjId();
            serial = fileData != null ? fileData.getSerial() : getSerial();
            attributeId = fileData != null && fileData.getAttributeId() != null ? fileData.getAttributeId() : attribute.getId();
            try {
                File newFile = FileService.createTmpFile(filename + ".pdf");
                if (newFile != null) {
                    FileService.openOCRFile(newFile, objId, attributeId, serial);
                }
            } catch (IOException e) {
                log.error("Ошибка открытия файла: ", e);
            }
        }
    }

    public Image getImage(boolean refresh) {
        Image image = null;
        if (StringUtils.isNotEmpty(filePane.getFileName())) {
            FileData fileData = filePane.getFileData();
            Long objId = fileData != null ? fileData.getObjId() : getObjId();
            Long serial = fileData != null ? fileData.getSerial() : getSerial();
            Long attributeId = fileData != null && fileData.getAttributeId() != null ? fileData.getAttributeId() : attribute.getId();
            // The extension is taken with its dot and then stripped of dots, defaulting to "jpg",
            // e.g. "photo.png" gives "png".
            String ext = getExt("jpg").replace(".", "");

            // Ordinary images get the prefix "s.", video and PDF files get "p.", e.g. "report.pdf"
            // gives "p.pdf".
            if (!FileUtil.isVideoFile(ext) && !FileUtil.isPdfFile(ext)) {
                ext = "s." + ext;
            } else {
                ext = "p." + ext;
            }

            // With no object id and serial 1, or with a negative serial, the pane's file becomes a
            // local File built from the file name. Otherwise a non-refresh load clears the pane
            // file, while a refresh keeps whatever file the pane already holds.
            if ((objId == null && (serial == 1)) || serial < 0) {
                filePane.setFile(new File(filePane.getFileName()));
            } else if (!refresh) {
                filePane.setFile(null);
            }
            image = FileService.getImage(filePane.getFile(),objId, attributeId, serial, ext);
        }
        return image;
    }

    public void show() {
        // Nothing is shown unless the attribute pane has a block id.
        Long blockId = attributePane.getBlockId();
        if (blockId != null) {
            String ext = getExt();
            Obj obj = attributePane.getObj();
            Attribute showAttribute = attribute;
            // For attribute type 9 with both parameters set, the viewer shows another object
            // type's attribute instead; the parameter values are parsed as Long, so a non-numeric
            // value throws NumberFormatException.
            if (attribute.getAttributeType() == 9 &&
                    attribute.getParams().containsKey("idshowattribute") && attribute.getParams().containsKey("idshowobjecttype")) {
                Long showObjectTypeId = Long.parseLong((String) attribute.getParams().get("idshowobjecttype"));
                ObjType showObjType = KaisaServer.getObjType(showObjectTypeId);
                if (showObjType != null) {
                    Long showAttributeId = Long.parseLong((String) attribute.getParams().get("idshowattribute"));
                    showAttribute = showObjType.getObjectAttributeById(showAttributeId);
                    // Object attributes are searched before list attributes for the given id.
                    if (showAttribute == null) {
                        showAttribute = showObjType.getListAttributeById(showAttributeId);
                    }
                    if (showAttribute != null) {
                        // A stand-alone Obj is built from FileData, so this branch relies on
                        // FileData being set; its only value is the file name stored under the
                        // shown attribute.
                        obj = new Obj();
                        obj.setId(filePane.getFileData().getObjId());
                        obj.setObjTypeId(showObjectTypeId);
                        obj.setValue(showAttributeId, filePane.getFileData().getFilename());
                    }
                }
            }
            // Here the extension keeps its leading dot, e.g. ".mp4".
            if (FileUtil.isVideoFile(ext)) {
                FileService.showVideoViewer((Node) attributePane, obj, showAttribute, ext);
            } else {
                FileService.showImageViewer((Node) attributePane, obj, showAttribute, blockId, filePane.getFileName());
            }
        }
    }

    public void checkSign() {
        // The attribute id always comes from the engine's attribute here, not from FileData.
        SignService.checkSign(getObjId(),attribute.getId(),getSerial(),getExt());
    }

    public void sign() {
        Optional<String> fileName = getFileName();
        if (fileName.isPresent()) {
            // The sign label changes only when SignService reports success; without a file name
            // nothing is attempted.
            if (SignService.sign(getObjId(), attribute.getId(), getSerial(), getExt(), fileName.get(), attribute.getIdStorage(), attribute.getObjType().getId())) {
                filePane.getLblSign().setText(MessageUtil.getMessage("fileMessages", "fileSign"));
            }
        }
    }

    public void downloadSign(String path) {
        // On failure getSignature returns null and has already queued an error dialog; the write
        // below then throws, and the catch queues a second one.
        String sign = getSignature();
        try {
            // The first character of the file name is dropped before "_sig.sig" is added, e.g.
            // "report.pdf" gives "eport.pdf_sig.sig"; with no name the fixed "signature.sig" is
            // used.
            String name = getFileName().isPresent() ? getFileName().get().substring(1) + "_sig.sig" :"signature.sig";
            File sigFile = new File(path + File.separator + name);
            FileOutputStream fileOutputStream = new FileOutputStream(sigFile);
            Loader.setUserSessionActive(true);
            fileOutputStream.write(sign.getBytes(StandardCharsets.UTF_8));
            fileOutputStream.close();
            DownloadData data = new DownloadData(name, sigFile.getAbsolutePath(), sigFile.length(), DownloadData.DOWNLOAD);
            // runLater tasks run in the order they are submitted, so the download entry is added
            // first and only then marked complete.
            Platform.runLater(() -> Loader.addDownloadData(data));
            Platform.runLater(() -> data.setProgress(1));
        } catch (Exception e) {
            log.error("Не удалось сохранить подпись в файл", e);
            Platform.runLater(()->Dialogs.showError(12, e));
        }
    }

    public String getSignature() {
        String signature = null;
        try {
            signature = KaisaServer.getSignature(getObjId(), attribute.getId(), getSerial());
        } catch (Exception e) {
            log.error("Не удалось получить подпись", e);
            Platform.runLater(()->Dialogs.showError(12, e));
        }
        return signature;
    }

    public Long getObjId() {
        final FileData fileData = filePane.getFileData();
        if (fileData != null) {
            // FileData wins even when its object id is null; the attribute pane's object is
            // consulted only when there is no FileData.
            return fileData.getObjId();
        }
        final Obj obj = attributePane.getObj();
        if (obj != null) {
            // A GroupRecord wraps the real object, so the id comes from the wrapped Obj.
            return obj instanceof GroupRecord ? ((GroupRecord) obj).getObj().getId() : obj.getId();
        }
        return null;
    }

    public Long getSerial() {
        final FileData fileData = filePane.getFileData();
        if (fileData != null) {
            return fileData.getSerial();
        }
        final Obj obj = attributePane.getObj();
        // Only a GroupRecord supplies its own serial; any other object, or none, gives serial 1.
        return obj instanceof GroupRecord ? ((GroupRecord) obj).getSerialNum().longValue() : 1L;
    }

    public String getExt() {
        return getExt("");
    }

    private String getExt(String defaultExt) {
        final FileData fileData = filePane.getFileData();
        final String filename = fileData != null ? fileData.getFilename() : filePane.getFileName();
        String ext = defaultExt;
        if (filename != null && filename.contains(".")) {
            // The extension runs from the last dot and keeps it, e.g. "a.b.pdf" gives ".pdf"; a
            // null name, or one without a dot, gives the default.
            ext = filename.substring(filename.lastIndexOf("."));
        }
        return ext;
    }

    private Optional<String> getFileName() {
        final FileData fileData = filePane.getFileData();
        // A FileData file name is used even when null, giving an empty Optional rather than
        // falling back to the pane's name.
        final String filename = fileData != null ? fileData.getFilename() : filePane.getFileName();
        return Optional.ofNullable(filename);
    }

    /**
     * SneakyThrows lets an IOException from creating the temp file escape without being declared.
     */
    @SneakyThrows
    public void copyToClipboard() {
        // The temp file takes the file's extension as its suffix, or none if there is no
        // extension. deleteOnExit keeps it on disk until the JVM exits, so the clipboard still
        // points to a real file.
        File file = Files.createTempFile("", getExt("")).toFile();
        file.deleteOnExit();
        // Passing false downloads the content without opening it.
        getFile(file, false);
        FileClipboard.getInstance().setFile(file);
    }

}
