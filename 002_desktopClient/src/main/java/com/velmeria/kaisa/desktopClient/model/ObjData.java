/*
 * Bundles an Obj with data loaded alongside it: its ObjType, relation headers, reports, default
 * values, group default values and view settings keyed by a Long. There is no constructor, so
 * every field starts null until a setter fills it. Readers must therefore handle any field that
 * was left unset. Getters return the stored references directly, so changes made through them
 * alter this instance.
 */
package com.velmeria.kaisa.desktopClient.model;

import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RelationHeader;
import com.velmeria.kaisa.model.ReportInfo;
import com.velmeria.kaisa.model.ViewSetting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Информация об объекте
 */
public class ObjData {

    private Obj obj;
    private List<RelationHeader> relationHeaders;
    private ObjType objType;
    private List<ReportInfo> reports;
    /**
     * This map goes from a Long key to a String value, and it is declared as a concrete HashMap,
     * so the setter accepts only HashMap.
     */
    private HashMap<Long, String> defaultValues;
    /**
     * A three-level map goes from an outer Long key to an Integer key and then from a Long key to
     * a String. Each level is a HashMap, so a lookup must check every level for null before going
     * deeper.
     */
    private HashMap<Long, HashMap<Integer, HashMap<Long, String>>> groupDefaultValues;
    /**
     * Unlike the two default-value fields, this is declared as Map, so any Map implementation can
     * be set.
     */
    private Map<Long, ViewSetting> viewSettingMap;

    public Obj getObj() {
        return obj;
    }

    public void setObj(Obj obj) {
        this.obj = obj;
    }

    public List<RelationHeader> getRelationHeaders() {
        return relationHeaders;
    }

    public void setRelationHeaders(List<RelationHeader> relationHeaders) {
        this.relationHeaders = relationHeaders;
    }

    public ObjType getObjType() {
        return objType;
    }

    public void setObjType(ObjType objType) {
        this.objType = objType;
    }

    public List<ReportInfo> getReports() {
        return reports;
    }

    public void setReports(List<ReportInfo> reports) {
        this.reports = reports;
    }

    public HashMap<Long, String> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(HashMap<Long, String> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public HashMap<Long, HashMap<Integer, HashMap<Long, String>>> getGroupDefaultValues() {
        return groupDefaultValues;
    }

    public void setGroupDefaultValues(HashMap<Long, HashMap<Integer, HashMap<Long, String>>> groupDefaultValues) {
        this.groupDefaultValues = groupDefaultValues;
    }

    public Map<Long, ViewSetting> getViewSettingMap() {
        return viewSettingMap;
    }

    public void setViewSettingMap(Map<Long, ViewSetting> viewSettingMap) {
        this.viewSettingMap = viewSettingMap;
    }

}
