/*
 * Serializable record of one file download, identified by object id, attribute id and serial
 * number. It also tracks progress as downloaded bytes against total size, plus a file name and
 * extension. Three constructors set the identifying ids alone, the ids with progress and name, or
 * every field; fields left out stay null.
 */
package com.velmeria.kaisa.desktopClient.model;

import java.io.Serializable;

/**
 * Данные с информацией об объекте.
 * Используется при скачивании файла.
 */
public class DownloadDataWithObjectInfo implements Serializable {
    /**
     * All fields are boxed and may be null; with no serialVersionUID declared, the serial version
     * is computed from the class shape, so changing fields breaks reading data serialized earlier.
     */
    private Long objID;
    private Long attrID;
    private Long serialNum;

    private Long downloadedBytes;
    private String ext;
    private Long size;
    private String fileName;

    /**
     * Leaves ext null; use the seven-argument constructor or setExt to set it.
     */
    public DownloadDataWithObjectInfo(Long objID, Long attrID, Long serialNum, Long downloadedBytes, Long size, String fileName) {
        this.objID = objID;
        this.attrID = attrID;
        this.serialNum = serialNum;

        this.downloadedBytes = downloadedBytes;
        this.size = size;
        this.fileName = fileName;
    }

    /**
     * Sets only the ids; progress, size, name and extension start as null, and toString prints
     * them as null.
     */
    public DownloadDataWithObjectInfo(Long objID, Long attrID, Long serialNum) {
        this.objID = objID;
        this.attrID = attrID;
        this.serialNum = serialNum;
    }

    public DownloadDataWithObjectInfo(Long objID, Long attrID, Long serialNum, Long downloadedBytes, Long size, String fileName, String ext) {
        this.objID = objID;
        this.attrID = attrID;
        this.serialNum = serialNum;

        this.downloadedBytes = downloadedBytes;
        this.size = size;
        this.fileName = fileName;
        this.ext = ext;
    }

    public Long getObjID() {
        return objID;
    }

    public void setObjID(Long objID) {
        this.objID = objID;
    }

    public Long getAttrID() {
        return attrID;
    }

    public void setAttrID(Long attrID) {
        this.attrID = attrID;
    }

    public Long getSerialNum() {
        return serialNum;
    }

    public void setSerialNum(Long serialNum) {
        this.serialNum = serialNum;
    }

    public Long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(Long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        // For example, objID 5, attrID 7, serialNum 1, fileName a.pdf and 200 of 1000 bytes give
        // "File as object: 5_7(1): a.pdf (200/1000)". The extension is not included.
        return "File as object: " + objID + "_" + attrID + "("+serialNum+")" + ": " + fileName+ " (" + downloadedBytes + "/" + size + ")";
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }
}
