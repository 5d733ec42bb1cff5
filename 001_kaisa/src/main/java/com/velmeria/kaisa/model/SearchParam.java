/*
 * Holds one search condition: an attribute, a condition, a language, a chosen dictionary value or
 * free text, plus the object type and dictionary for a dictionary-based search. Equality and
 * hashing use the same four fields, so two conditions that differ only in id, language or
 * dictionary-search fields count as duplicates in hash-based collections and in list comparisons.
 */
package com.velmeria.kaisa.model;

import java.io.Serializable;
import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/*
 * Класс условий поиска
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class SearchParam implements Serializable {
    // UID, вычисленный до появления hashCode: объект передаётся серверу в прежнем виде
    private static final long serialVersionUID = -567335155512704046L;
    
    private Long id;
    private Long attributeId;//ид.атрибута
    private Long searchConditionId;//ид.условие поиска
    private Long languageId;
    private Long dictionaryId;//значение выбора
    private String value;
    private Long dictionarySearchObjectTypeId;//ид.типа объекта к которому принадлежит справочник поиска по справочнику
    private Long dictionarySearchId;//ид.справочника поиска по справочнику

    /**
     * Builds a condition without id, language or dictionary value, which stay null.
     */
    public SearchParam(Long attributeId, Long searchConditionId, String value) {
        this.attributeId = attributeId;
        this.searchConditionId = searchConditionId;
        this.value = value;
    }

    /**
     * Leaves both dictionary-search fields null.
     */
    public SearchParam(Long id, Long attributeId, Long searchConditionId, Long languageId, String value, Long dictionaryId) {
        this.id = id;
        this.attributeId = attributeId;
        this.searchConditionId = searchConditionId;
        this.languageId = languageId;
        this.value = value;
        this.dictionaryId = dictionaryId;
    }

    // сравниваются только атрибут, условие, значение выбора и значение
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SearchParam)) {
            return false;
        }
        SearchParam other = (SearchParam) o;
        // Asking the other object's canEqual keeps equals symmetric when a subclass narrows
        // canEqual.
        if (!other.canEqual(this)) {
            return false;
        }
        if (!Objects.equals(getAttributeId(), other.getAttributeId())) {
            return false;
        }
        if (!Objects.equals(getSearchConditionId(), other.getSearchConditionId())) {
            return false;
        }
        // Example: params with ids 1 and 2 but the same attribute, condition, dictionary value and
        // value are equal.
        if (!Objects.equals(getDictionaryId(), other.getDictionaryId())) {
            return false;
        }
        return Objects.equals(getValue(), other.getValue());
    }

    protected boolean canEqual(Object other) {
        return other instanceof SearchParam;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal params share a hash.
        return Objects.hash(getAttributeId(), getSearchConditionId(), getDictionaryId(), getValue());
    }
}
