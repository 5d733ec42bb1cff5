/*
 * Row of the download/upload journal: file name, path, size and direction, plus progress kept in a
 * JavaFX DoubleProperty so bound views update when setProgress is called.
 */
package com.velmeria.kaisa.desktopClient.model;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * Данные загрузки или выгрузки файла для журнала загрузок
 */
public class DownloadData {

    /**
     * Values for type; the constructor takes the int without checking it against these two.
     */
    public static final int DOWNLOAD = 0;
    public static final int UPLOAD = 1;

    private String filename;
    private String filepath;
    private Long size;
    private int type;
    /**
     * Starts at 0; nothing here limits its range, so callers decide the scale.
     */
    private final DoubleProperty progress = new SimpleDoubleProperty(0);

    public DownloadData(String filename, String filepath, Long size, int type) {
        this.filename = filename;
        this.filepath = filepath;
        this.size = size;
        this.type = type;
    }

    public String getFilename() {
        return filename;
    }

    public String getFilepath() {
        return filepath;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public int getType() {
        return type;
    }

    public double getProgress() {
        return progress.get();
    }

    /**
     * Exposes the property itself so views can bind to it or add listeners.
     */
    public DoubleProperty progressProperty() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress.set(progress);
    }
}
