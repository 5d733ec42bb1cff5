/*
 * Describes one file tied to an attribute and serial. The constructor sets only the attribute id,
 * serial and path, while filename, group and objId stay null until their setters are called.
 */
package com.velmeria.kaisa.desktopClient.model;

public class FileData {

    private String filename;
    private Long attributeId;
    /**
     * The serial is boxed, so it is null if the constructor receives null.
     */
    private Long serial;
    private String path;
    //Используем для хранения групп
    private Long group;
    private Long objId;

    /**
     * Callers must set filename, group and objId separately, because until then their getters
     * return null.
     */
    public FileData(Long attributeId, Long serial, String path) {
        this.attributeId = attributeId;
        this.serial = serial;
        this.path = path;
    }

    public String getFilename() {
        return filename;
    }

    public Long getAttributeId() {
        return attributeId;
    }

    public Long getSerial() {
        return serial;
    }

    public String getPath() {
        return path;
    }

    public Long getGroup() {
        return group;
    }

    public Long getObjId() {
        return objId;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setAttributeId(Long attributeId) {
        this.attributeId = attributeId;
    }

    public void setSerial(Long serial) {
        this.serial = serial;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setGroup(Long group) {
        this.group = group;
    }

    public void setObjId(Long objId) {
        this.objId = objId;
    }

}
