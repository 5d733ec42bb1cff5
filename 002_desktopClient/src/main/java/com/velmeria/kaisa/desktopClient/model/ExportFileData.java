/*
 * Describes a file export: the attribute holding the file, the attribute supplying its name, a
 * list of grouped ids and a file name prefix. Equality compares the two attributes by id and the
 * group lists as sorted copies; the prefix is ignored.
 */
package com.velmeria.kaisa.desktopClient.model;

import com.velmeria.kaisa.model.Attribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ExportFileData implements Serializable {
    private Attribute fileAttribute;
    private Attribute nameAttribute;
    /**
     * The two-argument constructor gives an empty group list and an empty prefix; the
     * four-argument constructor and the setters store whatever is passed, including null.
     */
    private List<Long> groupFiles = new ArrayList<>();
    private String beginFileName = "";

    public ExportFileData(Attribute fileAttribute, Attribute nameAttribute) {
        this.fileAttribute = fileAttribute;
        this.nameAttribute = nameAttribute;
    }

    @Override
    public boolean equals(Object v) {
        if (v instanceof ExportFileData) {
            ExportFileData ptr = (ExportFileData) v;
            // Missing attributes map to -1, so two null attributes match. Group order is ignored,
            // so [3,1] equals [1,3], but duplicates still count; both group lists must be non-null
            // for the stream calls.
            return getAttributeId(fileAttribute) == getAttributeId(ptr.getFileAttribute())
                    && getAttributeId(nameAttribute) == getAttributeId(ptr.getNameAttribute())
                    && groupFiles.stream().sorted().collect(Collectors.toList()).equals(ptr.groupFiles.stream().sorted().collect(Collectors.toList()));
        }
        return false;

    }

    /**
     * Returns -1 for a null attribute, otherwise the attribute's id.
     */
    public static long getAttributeId(Attribute attribute) {
        if (attribute == null) {
            return -1l;
        }
        return attribute.getId();
    }

    /**
     * Returns an empty string for a null attribute, otherwise the attribute's system name.
     */
    public static String getAttributeName(Attribute attribute) {
        if (attribute == null) {
            return "";
        }
        return attribute.getSystemName();
    }

    public ExportFileData(Attribute fileAttribute, Attribute nameAttribute, List<Long> groupFiles, String beginFileName) {
        this.fileAttribute = fileAttribute;
        this.nameAttribute = nameAttribute;
        // The list is stored by reference, so later changes the caller makes to it show up here
        // and in equals.
        this.groupFiles = groupFiles;
        this.beginFileName = beginFileName;
    }

    public Attribute getFileAttribute() {
        return fileAttribute;
    }

    public Attribute getNameAttribute() {
        return nameAttribute;
    }

    public List<Long> getGroupFiles() {
        return groupFiles;
    }

    public String getBeginFileName() {
        return beginFileName;
    }

    public void setFileAttribute(Attribute fileAttribute) {
        this.fileAttribute = fileAttribute;
    }

    public void setNameAttribute(Attribute nameAttribute) {
        this.nameAttribute = nameAttribute;
    }

    public void setGroupFiles(List<Long> groupFiles) {
        this.groupFiles = groupFiles;
    }

    public void setBeginFileName(String beginFileName) {
        this.beginFileName = beginFileName;
    }
}
