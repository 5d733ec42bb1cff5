/*
 * Holds the fields of one answer to a request: result and send-type ids with display names,
 * outgoing number and dates, text, comment, attached files, post marks, and the target
 * organisation and user, each with an address and an index. The file lists and post-mark maps
 * start empty, and their getters return the live collections, so callers add and remove entries in
 * place. The setters replace a whole collection with whatever reference they receive, including
 * null. Files and post marks each have a kept collection and separate removal collections. Nothing
 * here moves entries between them or stops an entry from sitting in more than one.
 */
package com.velmeria.kaisa.desktopClient.model;

import com.velmeria.kaisa.model.Dictionary;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @name Класс ответа на запрос
 *
 * @descr Данный класс хранит в себе значения полей ответа на запрос
 *
 */
public class RequestAnswer {

    /**
     * The number is a boxed Integer that is null until set, so unboxing it before it is set throws
     * NullPointerException.
     */
    private Integer number;
    private Long serial;
    /**
     * The id and the name are set independently, and nothing keeps the name in step with the id.
     * The same holds for the send type below.
     */
    private Long resultId;
    private String resultName;
    private Long sendTypeId;
    private String sendTypeName;
    private String outgoingNumber;
    /**
     * Both dates are LocalDate values with no time or zone and are null until set.
     */
    private LocalDate outgoingDate;
    private LocalDate sendDate;
    private String text;
    /**
     * Starts empty, so getFileDatas returns a non-null list unless setFileDatas was given null.
     */
    private List<FileData> fileDatas = new ArrayList<>();
    /**
     * The two removal lists are separate instances from fileDatas and from each other, so moving a
     * file between them means removing it from one list and adding it to another.
     */
    private List<FileData> removeFileDatas = new ArrayList<>();;
    private List<FileData> removeDBFileDatas = new ArrayList<>();;
    private String comment;
    /**
     * Post marks are keyed by a Long with a Dictionary value. Putting a mark under an existing key
     * replaces the earlier one, so each key holds at most one mark.
     */
    private Map<Long, Dictionary> postMarks = new HashMap<>();
    private Map<Long, Dictionary> removePostMarks = new HashMap<>();
    /**
     * The target organisation and the target user each keep a name, an address and an index as
     * separate strings, with no check between them.
     */
    private String targetOrg;
    private String targetOrgAddr;
    private String targetOrgIndex;
    private String targetUser;
    private String targetUserAddr;
    private String targetUserIndex;

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public Long getSerial() {
        return serial;
    }

    public void setSerial(Long serial) {
        this.serial = serial;
    }

    public Long getResultId() {
        return resultId;
    }

    public void setResultId(Long resultId) {
        this.resultId = resultId;
    }

    public String getResultName() {
        return resultName;
    }

    public void setResultName(String resultName) {
        this.resultName = resultName;
    }

    public Long getSendTypeId() {
        return sendTypeId;
    }

    public void setSendTypeId(Long sendTypeId) {
        this.sendTypeId = sendTypeId;
    }

    public String getSendTypeName() {
        return sendTypeName;
}

    public void setSendTypeName(String sendTypeName) {
        this.sendTypeName = sendTypeName;
    }

    public String getOutgoingNumber() {
        return outgoingNumber;
    }

    public void setOutgoingNumber(String outgoingNumber) {
        this.outgoingNumber = outgoingNumber;
    }

    public LocalDate getOutgoingDate() {
        return outgoingDate;
    }

    public void setOutgoingDate(LocalDate outgoingDate) {
        this.outgoingDate = outgoingDate;
    }

    public LocalDate getSendDate() {
        return sendDate;
    }

    public void setSendDate(LocalDate sendDate) {
        this.sendDate = sendDate;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the list itself rather than a copy, so adding to it changes this answer directly.
     */
    public List<FileData> getFileDatas() {
        return fileDatas;
    }

    public void setFileDatas(List<FileData> fileDatas) {
        this.fileDatas = fileDatas;
    }

    public List<FileData> getRemoveFileDatas() {
        return removeFileDatas;
    }

    public void setRemoveFileDatas(List<FileData> removeFileDatas) {
        this.removeFileDatas = removeFileDatas;
    }

    public List<FileData> getRemoveDBFileDatas() {
        return removeDBFileDatas;
    }

    public void setRemoveDBFileDatas(List<FileData> removeDBFileDatas) {
        this.removeDBFileDatas = removeDBFileDatas;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
}

    /**
     * Returns the live map, so callers can put or remove marks without calling the setter.
     */
    public Map<Long, Dictionary> getPostMarks() {
        return postMarks;
    }

    /**
     * Accepts only a HashMap even though the field and getter use Map, unlike setRemovePostMarks,
     * which accepts any Map.
     */
    public void setPostMarks(HashMap<Long, Dictionary> postMarks) {
        this.postMarks = postMarks;
    }

    public Map<Long, Dictionary> getRemovePostMarks() {
        return removePostMarks;
    }

    public void setRemovePostMarks(Map<Long, Dictionary> removePostMarks) {
        this.removePostMarks = removePostMarks;
    }

    public String getTargetOrg() {
        return targetOrg;
    }

    public void setTargetOrg(String targetOrg) {
        this.targetOrg = targetOrg;
    }

    public String getTargetOrgAddr() {
        return targetOrgAddr;
    }

    public void setTargetOrgAddr(String targetOrgAddr) {
        this.targetOrgAddr = targetOrgAddr;
    }

    public String getTargetOrgIndex() {
        return targetOrgIndex;
}

    public void setTargetOrgIndex(String targetOrgIndex) {
        this.targetOrgIndex = targetOrgIndex;
    }

    public String getTargetUser() {
        return targetUser;
    }

    public void setTargetUser(String targetUser) {
        this.targetUser = targetUser;
    }

    public String getTargetUserAddr() {
        return targetUserAddr;
    }

    public void setTargetUserAddr(String targetUserAddr) {
        this.targetUserAddr = targetUserAddr;
    }

    public String getTargetUserIndex() {
        return targetUserIndex;
    }

    public void setTargetUserIndex(String targetUserIndex) {
        this.targetUserIndex = targetUserIndex;
}

}
