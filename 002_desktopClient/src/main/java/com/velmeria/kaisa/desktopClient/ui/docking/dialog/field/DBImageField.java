/*
 * Shows an image thumbnail for a field whose FieldMeta values hold objectId, attributeId, serial
 * and ext, plus storageId for the viewer. The thumbnail loads in a background Task run through
 * Loader. When the load succeeds, the label gets the image and a double-click handler that opens
 * the image viewer. getValue returns null and clear does nothing, so the field contributes no
 * value.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.dialog.field;

import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.DBDialog;
import com.velmeria.kaisa.model.FieldMeta;

import java.util.ArrayList;

import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class DBImageField extends DBField {

    private Label lblImage = new Label();
    private EventHandler<MouseEvent> lblImageHandler;

    public DBImageField(DBDialog dbDialog, FieldMeta fieldMeta, Integer serial) {
        super(dbDialog, fieldMeta, serial);
        // With no values, no task starts and the label stays empty with no click handler.
        if (fieldMeta.getValues() != null && !fieldMeta.getValues().isEmpty()) {
            Task<Image> task = new Task<Image>() {
                @Override
                protected void succeeded() {
                    super.succeeded();
                    // succeeded runs on the JavaFX application thread, so touching the label is
                    // allowed here. Inside the anonymous Task, getValue() resolves to the Task's
                    // loaded image, not to the field's getValue.
                    lblImage.setGraphic(new ImageView(getValue()));
                    lblImageHandler = event -> {
                        if (event.getClickCount() == 2) {
                            show();
                            event.consume();
                        }
                    };
                    // The handler is kept in a field because WeakEventHandler references it only
                    // weakly.
                    lblImage.setOnMouseClicked(new WeakEventHandler<>(lblImageHandler));
                }
                @Override
                protected Image call() throws Exception {
                    // Runs on the worker thread. Any exception here, such as a parse failure,
                    // fails the task, so succeeded never installs the thumbnail.
                    return getImage();
                }
            };
            Loader.execute(task);
        }
        HBox.setHgrow(lblImage, Priority.ALWAYS);
        getChildren().add(lblImage);
    }

    @Override
    public String getValue() {
        return null;
    }

    @Override
    public void clear() {

    }

    @Override
    public Node getCellNode() {
        return lblImage;
    }

    @Override
    public void buildParams() {
        super.buildParams();
    }

    private Image getImage() {
        // Long.parseLong throws NumberFormatException when a key is missing or not numeric.
        Long objectId = Long.parseLong(fieldMeta.getValues().get("objectId"));
        Long attributeId = Long.parseLong(fieldMeta.getValues().get("attributeId"));
        Long serial = Long.parseLong(fieldMeta.getValues().get("serial"));
        // The thumbnail uses an "s." prefix and the viewer uses "p."; for example, ext "jpg" gives
        // "s.jpg" here.
        String ext = "s." + fieldMeta.getValues().get("ext");
        return FileService.getImage(null, objectId, attributeId, serial, ext);
    }

    private void show() {
        Long objectId = Long.parseLong(fieldMeta.getValues().get("objectId"));
        Long attributeId = Long.parseLong(fieldMeta.getValues().get("attributeId"));
        Long serial = Long.parseLong(fieldMeta.getValues().get("serial"));
        String ext = "p." + fieldMeta.getValues().get("ext");
        Long storageId = Long.parseLong(fieldMeta.getValues().get("storageId"));

        // Single-element lists, so the viewer gets only this one page.
        ArrayList<Long> pages = new ArrayList<>();
        pages.add(serial);
        ArrayList<String> exts = new ArrayList<>();
        exts.add(ext);

        FileService.showImageViewerDialog(this,
                objectId,
                attributeId,
                serial,
                pages, exts,
                false,
                storageId);
    }
}
