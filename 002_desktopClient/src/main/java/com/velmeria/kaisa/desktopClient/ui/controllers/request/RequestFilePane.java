/*
 * A form pane that holds one file slot of a file attribute inside a RequestFileBox, with a header
 * delete button and a row of load, clear, open, download and add buttons. The constructor builds
 * the controls and wires each handler to the shared fields tfFile, filename and serial. A positive
 * serial marks a file already saved on the server, whose text field then shows the "Сохранен:"
 * prefix. isEmpty, isToRemove and getFileData later read that state back for the enclosing box.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.request;

import com.velmeria.kaisa.desktopClient.model.FileData;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.FileChooserUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.util.StringUtils;

import java.io.File;
import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;

/**
 * Файловый пэйн
 */
public class RequestFilePane extends TitledPane {

    // eventHandler для кнопок
    private EventHandler<ActionEvent> deleteEvent;
    private EventHandler<ActionEvent> clearEvent;
    private EventHandler<ActionEvent> loadEvent;
    private EventHandler<ActionEvent> addEvent;
    private EventHandler<ActionEvent> downloadEvent;
    /**
     * Both are final because the constructor assigns them exactly once, while the other handlers
     * are plain fields that the constructor also fills in.
     */
    private final EventHandler<ActionEvent> showEvent;
    private final EventHandler<ActionEvent> openEvent;
    
    // serial пэйна
    private Long serial;
    
    // текстовое поле
    private TextField tfFile;
    
    // коробочка, в которой находится данный пэйн
    private RequestFileBox requestFileBox;
    
    // имя файла
    private String filename;
    
    // кнопочки
    private Button btnDelete;
    private Button btnClear;
    private Button btnLoad;
    private Button btnAdd;

    /**
     * Конструктор
     * @param fileData данные по файле
     * @param requestFileBox группа файлов
     */
    public RequestFilePane(FileData fileData, RequestFileBox requestFileBox) {
        this.requestFileBox = requestFileBox;
        HBox hbFile = new HBox(2.0);
        setContent(hbFile);

        setCollapsible(false);
/**
 * Кнопка "Удалить"
 */
        //event
        deleteEvent = event -> {
            // The child count is taken before the removal, so a box that held only this pane gets
            // a new pane through btnAdd and does not end up with no file slot.
            int numberOfFile = requestFileBox.getChildren().size();
            if (Dialogs.showConfirmation("Удаление файла",
                    "Вы точно хотите удалить файл?") == 1) {
                // renameFiles runs after the removal so the remaining panes are renumbered without
                // this one.
                requestFileBox.getChildren().remove(this);
                requestFileBox.renameFiles();
                // Only a pane with a positive serial exists on the server, so only such a pane is
                // recorded in the removed list for deletion.
                if (getSerial() != null && getSerial() > 0) {
                    requestFileBox.getRemoved().add(getFileData());
                }
            }
            if (numberOfFile == 1) {
                btnAdd.fire();
            }
        };
        // сам элемент
        btnDelete = new Button("x");
        // A WeakEventHandler holds its handler only weakly, so the deleteEvent field is what keeps
        // the handler reachable and the button working while the pane exists.
        btnDelete.setOnAction(new WeakEventHandler<>(deleteEvent));
        setGraphic(btnDelete);

/**
 * Текстовое поле, в котором выводится путь к файлу
 */
        // label
        hbFile.getChildren().add(ComponentUtil.createLabel("Файл", 50));
        
        // само текстовое поле
        tfFile = new TextField();
        ComponentUtil.setNodeWidth(tfFile, requestFileBox.getPanelWidth());
        // The field is display-only; its text changes only through the load and clear handlers or
        // the initial data.
        tfFile.setDisable(true);
        hbFile.getChildren().add(ComponentUtil.createColumnVBox(tfFile));

/**
 * Кнопка "Очистить"
 */
        // event на кнопку очистки значения
        clearEvent = event -> {
            // After a saved pane is cleared its text is empty, which makes isToRemove return true
            // for it.
            tfFile.setText("");
        };
        // сами компоненты
        btnClear = ButtonUtil.buildButton("Text-11.png", clearEvent);
        btnClear.setTooltip(ButtonUtil.getTooltip("Очистить"));

/**
 * Кнопка "Скачать" и её обработчик
 * отвечает за скачивание файла с сервера и сохранение файла на клиентской части
 */
        // event на кнопку скачивания файла
        downloadEvent = event -> {
            FileChooserUtil.setTitle(MessageUtil.getMessage("fileMessages", "titleSave"));
            FileChooserUtil.setInitialFileName(filename);
            // The extension is the text from the last dot on, so "report.pdf" gives ".pdf" and the
            // save dialog gets the filter "*.pdf".
            String ext = filename.substring(filename.lastIndexOf("."));
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(ext)) {
                FileChooserUtil.addExtensionFilter(ext, "*" + ext);
            }
            File newFile = FileChooserUtil.showSaveDialog(Loader.getMainStage());
            // Only a newly chosen path is written; if the user picks a file that already exists,
            // nothing is downloaded.
            if (newFile != null && !newFile.exists()) {
                FileService.getFile(null, newFile, requestFileBox.getObjectId(), requestFileBox.getAttribute().getId(),
                        serial, filename.substring(filename.lastIndexOf(".")), false);
            }
        };

/** Кнопка "Просмотр"
 * */
        //event на кнопку просмотра
        showEvent = event -> {
            Obj obj = requestFileBox.getObj();
            Node node = this;
            Attribute attribute = requestFileBox.getAttribute();
            // The record chosen is the first group record of the attribute's group that holds this
            // attribute and has any value equal to filename, ignoring case; if none matches, the
            // viewer receives null.
            GroupRecord groupRecord = obj.getGroupRecords(attribute.getGroup().getId()).values().stream()
                    .filter(it -> it.getAttributeValues().containsKey(attribute.getId()))
                    .filter(it -> it.getAttributeValues().values().stream()
                            .anyMatch(av -> av.getString().equalsIgnoreCase(filename)))
                    .findFirst().orElse(null);
            FileService.showImageViewer(node, groupRecord, attribute, null, filename);
        };

        /**
         * Кнопка "Открыть" и её обработчик
         */

        openEvent = event -> {

            try {
                // The file is fetched into a temporary file named after filename; the final true
                // argument differs from the false used when downloading to a chosen path.
                FileService.getFile(null, FileService.createTmpFile(filename), requestFileBox.getObjectId(),
                        requestFileBox.getAttribute().getId(), serial, filename.substring(filename.lastIndexOf(".")), true);
            } catch (IOException e) {
                e.printStackTrace();
            }

        };

/**
 * Всё для кнопок
 */
        // сами кнопочки
        Button btnShow = ButtonUtil.buildButton("Content-17.png", showEvent);
        btnShow.setTooltip(ButtonUtil.getTooltip("Просмотреть"));
        Button btnDownload = ButtonUtil.buildButton("Files-40.png", downloadEvent);
        btnDownload.setTooltip(ButtonUtil.getTooltip("Скачать"));
        Button btnOpen = ButtonUtil.buildButton("Edition-29.png", openEvent);
        btnOpen.setTooltip(ButtonUtil.getTooltip("Открыть"));


/**
 * Кнопка "Загрузить" и её обработчик
 */

        // event на кнопку загрузки файла
        loadEvent = event -> {
            File newFile = FileChooserUtil.showOpenDialog(Loader.getMainStage());
            if (newFile != null) {
                // The chosen file's full path replaces the text, so a saved pane loses its
                // "Сохранен:" prefix and is no longer counted as empty.
                tfFile.setText(newFile.getAbsolutePath());
                btnClear.setDisable(false);
                btnDownload.setDisable(true);
                // Clearing filename detaches the pane from the saved server file that the
                // download, open and view handlers refer to.
                filename = null;
            }
        };

        // сама кнопка
        btnLoad = ButtonUtil.buildButton("Files-88.png", loadEvent);
        btnLoad.setTooltip(ButtonUtil.getTooltip("Загрузить"));

/**
 * Кнопка "Добавить" и её обработчик
 */
        // event на кнопку добавления нового файла
        addEvent = event -> {
            requestFileBox.addFile();
        };
        // сама кнопка
        btnAdd = ButtonUtil.buildButton("Files-44.png", addEvent);
        btnAdd.setTooltip(ButtonUtil.getTooltip("Добавить файл"));

/**
 * Добавление кнопок на панельку
 */
        hbFile.getChildren().addAll(ComponentUtil.createColumnVBox(btnLoad),
                ComponentUtil.createColumnVBox(btnClear),
                ComponentUtil.createColumnVBox(btnOpen),
                ComponentUtil.createColumnVBox(btnDownload),

                ComponentUtil.createColumnVBox(btnAdd));

/**
 * заполнение данными
 */
        // заполнение данными полученными с сервера, если они есть, и выключение части кнопочек
        if (fileData != null) {
            // A positive serial means the file is already stored on the server: the text gets a
            // prefix that isEmpty checks, clearing is blocked and opening is allowed.
            if (fileData.getSerial() > 0) {
                filename = fileData.getFilename();
                tfFile.setText("Сохранен: " + filename);
                btnClear.setDisable(true);
                btnOpen.setDisable(false);                    }else{
                // With a serial of zero or less, the file name is shown without the prefix, and
                // isEmpty then treats the pane as filled.
                tfFile.setText(fileData.getFilename());
            }
            // The serial is kept in both cases, so a pane with a serial of zero or less is never
            // added to the removed list or reported by isToRemove.
            this.serial = fileData.getSerial();
        } else {
            // Without file data there is nothing on the server to download or open.
            btnDownload.setDisable(true);
            btnOpen.setDisable(true);
        }
    }

    /**
     * Проверяет не заполнен ли пэйн
     * @return true - пэйн пустой или содержит уже сохраненный файл, false в противном случае
     */
    public boolean isEmpty() {
        // The "Сохранен:" prefix must match the text set in the constructor; a saved file counts
        // as empty because it needs no new upload.
        return StringUtils.isEmpty(tfFile.getText()) || tfFile.getText().startsWith("Сохранен:");
    }

    public boolean isToRemove() {
        // A saved pane whose text was cleared must be deleted on the server; a new pane with no
        // serial never qualifies.
        return serial != null && serial > 0 && StringUtils.isEmpty(tfFile.getText());
    }
    
    public FileData getFileData() {
        // A new object is built on each call from the current text, which for a saved pane still
        // carries the "Сохранен:" prefix.
        FileData fileData = new FileData(requestFileBox.getAttribute().getId(), serial, tfFile.getText());
        fileData.setGroup(requestFileBox.getAttribute().getGroup().getId());
        return fileData;
    }

    public Long getSerial() {
        return serial;
    }

    public void setSerial(Long serial) {
        this.serial = serial;
    }

    /**
     * Only the editing buttons are disabled; view, open and download stay usable for read-only
     * display.
     */
    public void disableFields(){
        btnDelete.setDisable(true);
        btnAdd.setDisable(true);
        btnClear.setDisable(true);
        btnLoad.setDisable(true);
    }
}
