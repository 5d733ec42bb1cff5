/*
 * Describes how one spreadsheet column maps onto an Attribute during import, together with the
 * flags that steer the import. The short constructor covers the basic options. It leaves
 * linkToParentObjectHierarchy, alwaysCreateDictionary, replaceGroupValues, isOnlySearch and
 * createGeographyHierarchy false and conditionId null. The full constructor sets every field.
 * After construction, each flag can be changed on its own through its setter, and nothing here
 * checks combinations of flags.
 */
package com.velmeria.kaisa.desktopClient.model;

import com.velmeria.kaisa.model.Attribute;

public class ImportXLSData {

    /**
     * This holds the row's check flag, which is only stored and returned here.
     */
    private boolean check;
    /**
     * This holds the column index as given, with no range check.
     */
    private int column;
    private Attribute attribute;
    /**
     * The explicit null matches the default, so a missing referred attribute reads as null.
     */
    private Attribute referredAttribute = null;
    private boolean linkToParentObjectHierarchy = false;
    private boolean createDictionary;
    private boolean alwaysCreateDictionary;
    private boolean searchUsage;
    /**
     * There is no default delimiter, so this stays null unless a constructor or setter provides
     * one.
     */
    private String delimiterValue;
    private boolean cutAbbrevs;
    private boolean replaceGroupValues;
    /**
     * The condition id is boxed and is set only by the full constructor or the setter, so it is
     * null after the short constructor.
     */
    private Long conditionId;
    /**
     * These two flags start false, and the short constructor never changes them.
     */
    private boolean isOnlySearch = false;
    private boolean createGeographyHierarchy = false;

    /**
     * This is the short form. Any option it omits keeps its field default, so booleans are false
     * and conditionId is null.
     */
    public ImportXLSData(boolean check, int column, Attribute attribute, Attribute referredAttribute,
            boolean createDictionary, boolean searchUsage, String delimiterValue, boolean cutAbbrevs) {
        this.check = check;
        this.column = column;
        this.attribute = attribute;
        this.referredAttribute = referredAttribute;
        this.createDictionary = createDictionary;
        this.searchUsage = searchUsage;
        this.delimiterValue = delimiterValue;
        this.cutAbbrevs = cutAbbrevs;
    }

    /**
     * Takes every option, and the argument order must match the field order shown here. For
     * example, the three booleans after referredAttribute are linkToParentObjectHierarchy,
     * createDictionary and alwaysCreateDictionary.
     */
    public ImportXLSData(boolean check, int column, Attribute attribute, Attribute referredAttribute,
            boolean linkToParentObjectHierarchy, boolean createDictionary, boolean alwaysCreateDictionary,
            boolean searchUsage, String delimiterValue, boolean cutAbbrevs, boolean replaceGroupValues,
            Long conditionId, boolean isOnlySearch, boolean createGeographyHierarchy) {
        this.check = check;
        this.column = column;
        this.attribute = attribute;
        this.referredAttribute = referredAttribute;
        this.linkToParentObjectHierarchy = linkToParentObjectHierarchy;
        this.createDictionary = createDictionary;
        this.alwaysCreateDictionary = alwaysCreateDictionary;
        this.searchUsage = searchUsage;
        this.delimiterValue = delimiterValue;
        this.cutAbbrevs = cutAbbrevs;
        this.replaceGroupValues = replaceGroupValues;
        this.conditionId = conditionId;
        this.isOnlySearch = isOnlySearch;
        this.createGeographyHierarchy = createGeographyHierarchy;
    }

    //<editor-fold defaultstate="collapsed" desc="Getters">
    public boolean isCheck() {
        return check;
    }

    public int getColumn() {
        return column;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public Attribute getReferredAttribute() {
        return referredAttribute;
    }

    public boolean isLinkToParentObjectHierarchy() {
        return linkToParentObjectHierarchy;
    }

    public boolean isCreateDictionary() {
        return createDictionary;
    }

    public boolean isAlwaysCreateDictionary() {
        return alwaysCreateDictionary;
    }

    public boolean isSearchUsage() {
        return searchUsage;
    }

    public String getDelimiterValue() {
        return delimiterValue;
    }

    public boolean isCutAbbrevs() {
        return cutAbbrevs;
    }

    public boolean isReplaceGroupValues() {
        return replaceGroupValues;
    }

    public Long getConditionId() {
        return conditionId;
    }

    /**
     * The getter isOnlySearch and the setter setOnlySearch both act on the field isOnlySearch, so
     * under JavaBeans naming the property is onlySearch.
     */
    public boolean isOnlySearch() {
        return isOnlySearch;
    }

    public boolean isCreateGeographyHierarchy() {
        return createGeographyHierarchy;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Setters">
    public void setCheck(boolean check) {
        this.check = check;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public void setAttribute(Attribute attribute) {
        this.attribute = attribute;
    }

    public void setReferredAttribute(Attribute referredAttribute) {
        this.referredAttribute = referredAttribute;
    }

    public void setLinkToParentObjectHierarchy(boolean linkToParentObjectHierarchy) {
        this.linkToParentObjectHierarchy = linkToParentObjectHierarchy;
    }

    public void setCreateDictionary(boolean createDictionary) {
        this.createDictionary = createDictionary;
    }

    public void setAlwaysCreateDictionary(boolean alwaysCreateDictionary) {
        this.alwaysCreateDictionary = alwaysCreateDictionary;
    }

    public void setSearchUsage(boolean searchUsage) {
        this.searchUsage = searchUsage;
    }

    public void setDelimiterValue(String delimiterValue) {
        this.delimiterValue = delimiterValue;
    }

    public void setCutAbbrevs(boolean cutAbbrevs) {
        this.cutAbbrevs = cutAbbrevs;
    }

    public void setReplaceGroupValues(boolean replaceGroupValues) {
        this.replaceGroupValues = replaceGroupValues;
    }

    public void setConditionId(Long conditionId) {
        this.conditionId = conditionId;
    }

    /**
     * The setter is named setOnlySearch, matching the getter isOnlySearch rather than the field
     * name.
     */
    public void setOnlySearch(boolean isOnlySearch) {
        this.isOnlySearch = isOnlySearch;
    }

    public void setCreateGeographyHierarchy(boolean createGeographyHierarchy) {
        this.createGeographyHierarchy = createGeographyHierarchy;
    }
    //</editor-fold>

}
