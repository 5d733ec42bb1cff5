/*
 * Holds one search condition: an attribute and a value with a condition id, plus optional
 * language, dictionary and dictionary search references. Each of the two constructors fills a
 * different subset, and the rest stay null until set. It is Serializable, and all its fields are
 * Long or String.
 */
package com.velmeria.kaisa.model.rest;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode()
@ToString
@NoArgsConstructor
public class SearchParamPA implements Serializable {
    /**
     * Equality and hash code use all eight fields, so two parameters that differ only in id are
     * unequal.
     */
    private Long id;
    private String attribute;
    private Long searchConditionId;
    private Long languageId;
    private Long dictionaryId;
    private String value;
    /**
     * Set only through its setter; no constructor fills this field or dictionarySearchId.
     */
    private Long dictionarySearchObjectTypeId;
    private Long dictionarySearchId;


    /**
     * Leaves id, language, dictionary and both dictionary search fields null.
     */
    public SearchParamPA(String attribute, Long searchConditionId, String value) {
        this.attribute = attribute;
        this.searchConditionId = searchConditionId;
        this.value = value;
    }

    /**
     * Takes value before dictionaryId, the reverse of their field order; since one is a String and
     * the other a Long, a call that swaps them fails to compile. The two dictionary search fields
     * stay null.
     */
    public SearchParamPA(Long id, String attribute, Long searchConditionId, Long languageId, String value, Long dictionaryId) {
        this.id = id;
        this.attribute = attribute;
        this.searchConditionId = searchConditionId;
        this.languageId = languageId;
        this.value = value;
        this.dictionaryId = dictionaryId;
    }

    public Long getId() {
        return id;
    }

    public String getAttribute() {
        return attribute;
    }

    public Long getSearchConditionId() {
        return searchConditionId;
    }

    public Long getLanguageId() {
        return languageId;
    }

    public Long getDictionaryId() {
        return dictionaryId;
    }

    public String getValue() {
        return value;
    }

    public Long getDictionarySearchObjectTypeId() {
        return dictionarySearchObjectTypeId;
    }

    public Long getDictionarySearchId() {
        return dictionarySearchId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public void setSearchConditionId(Long searchConditionId) {
        this.searchConditionId = searchConditionId;
    }

    public void setLanguageId(Long languageId) {
        this.languageId = languageId;
    }

    public void setDictionaryId(Long dictionaryId) {
        this.dictionaryId = dictionaryId;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setDictionarySearchObjectTypeId(Long dictionarySearchObjectTypeId) {
        this.dictionarySearchObjectTypeId = dictionarySearchObjectTypeId;
    }

    public void setDictionarySearchId(Long dictionarySearchId) {
        this.dictionarySearchId = dictionarySearchId;
    }
}
