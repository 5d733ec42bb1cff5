/*
 * Shows the download history as a list in which each DownloadPane is followed by a Separator,
 * filled on init from Loader's stored download data and relabelled by setText. New entries go on
 * top, and adding, removing and trimming the oldest entry all rely on that pane-then-separator
 * pairing.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.model.DownloadData;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.file.DownloadPane;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Separator;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class FileHistoryController {
    @FXML
    Button btnClose;
    @FXML
    VBox vbContent;

    /**
     * Used only to relabel panes in setText; its order differs from the display order, since add
     * appends here but inserts at the top of vbContent.
     */
    private ArrayList<DownloadPane> downloadPanes;

    public void init() {
        downloadPanes = new ArrayList<>();
        for (DownloadData data : Loader.getDownloadDatas()) {
            DownloadPane downloadPane = new DownloadPane(data, true);
            downloadPanes.add(downloadPane);
            vbContent.getChildren().add(downloadPane);
            vbContent.getChildren().add(new Separator());
        }
        setText();
    }

    public synchronized void add(DownloadData newData) {
        // More than 10 children means more than five pairs; the child at size-2 is the oldest
        // pane, because the last child is its separator.
        if (vbContent.getChildren().size() > 10)
            Loader.removeDownloadPane((DownloadPane) vbContent.getChildren().get(vbContent.getChildren().size() - 2));
        DownloadPane downloadPane = new DownloadPane(newData, true);
        downloadPanes.add(downloadPane);
        // Inserting the separator at 0 and then the pane at 0 leaves the pane directly above its
        // separator.
        vbContent.getChildren().add(0, new Separator());
        vbContent.getChildren().add(0, downloadPane);
    }

    public synchronized void remove(DownloadPane pane) {
        downloadPanes.remove(pane);
        // The separator is the child right after the pane, as init and add keep them.
        Separator separator = (Separator) vbContent.getChildren().get(vbContent.getChildren().indexOf(pane) + 1);
        vbContent.getChildren().removeAll(pane, separator);
    }

    public void close(ActionEvent actionEvent) {
        Node source = (Node)actionEvent.getSource();
        Stage stage = (Stage)source.getScene().getWindow();
        stage.close();
    }

    public void setText() {
        btnClose.setText(MessageUtil.getMessage("fileMessages", "btnClose"));

        for (DownloadPane downloadPane : downloadPanes) {
            downloadPane.setText();
        }
    }
}
