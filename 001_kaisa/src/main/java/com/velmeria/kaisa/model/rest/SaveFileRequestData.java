/*
 * Carries a file save request: the target object, attribute and storage, the file bytes and name,
 * and options for how to save them. Equality and text form cover only the fields declared here,
 * not those of BaseRequestData.
 */
package com.velmeria.kaisa.model.rest;

import com.velmeria.kaisa.model.enums.SaveFileRequestMode;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Входные данные для сохранения файла
 */
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class SaveFileRequestData extends BaseRequestData {
    private Long objectId;
    private Long attributeId;
    /**
     * The defaults for serial, save mode and stamp use hold only with the no-args constructor. The
     * all-args constructor takes the ten fields in declaration order and overwrites these
     * defaults, with null if null is passed.
     */
    private Long serial = 1L;
    private String fileName;
    private Long storageId;
    private Long objectTypeId;
    private Integer pNumb;
    private byte[] data;
    private SaveFileRequestMode saveOption = SaveFileRequestMode.Default;
    private Boolean useStamp = false;

    public Long getObjectId() {
        return objectId;
    }

    public Long getAttributeId() {
        return attributeId;
    }

    public Long getSerial() {
        return serial;
    }

    public String getFileName() {
        return fileName;
    }

    public Long getStorageId() {
        return storageId;
    }

    public Long getObjectTypeId() {
        return objectTypeId;
    }

    public Integer getPNumb() {
        return pNumb;
    }

    /**
     * Returns the stored array itself, not a copy; Lombok's generated equality compares it by
     * content.
     */
    public byte[] getData() {
        return data;
    }

    public SaveFileRequestMode getSaveOption() {
        return saveOption;
    }

    /**
     * Boxed, so it can be null after setUseStamp(null) or the all-args constructor, and unboxing
     * it then throws NullPointerException.
     */
    public Boolean getUseStamp() {
        return useStamp;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public void setAttributeId(Long attributeId) {
        this.attributeId = attributeId;
    }

    public void setSerial(Long serial) {
        this.serial = serial;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setStorageId(Long storageId) {
        this.storageId = storageId;
    }

    public void setObjectTypeId(Long objectTypeId) {
        this.objectTypeId = objectTypeId;
    }

    public void setPNumb(Integer pNumb) {
        this.pNumb = pNumb;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setSaveOption(SaveFileRequestMode saveOption) {
        this.saveOption = saveOption;
    }

    public void setUseStamp(Boolean useStamp) {
        this.useStamp = useStamp;
    }
}
