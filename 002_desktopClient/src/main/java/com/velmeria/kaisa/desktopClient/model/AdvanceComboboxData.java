/*
 * Mutable bundle of a dictionary combobox with an attribute id and a search condition id that go
 * with it. All three come from the constructor, and each can be replaced later through its setter.
 */
package com.velmeria.kaisa.desktopClient.model;

import com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox.DictionaryCombobox;

/***
 * Класс, позволяющий получить данные расширенного комбобокса
 */
public class AdvanceComboboxData {
    private DictionaryCombobox combobox;
    /**
     * The ids are boxed Long values, so absence is expressed as null rather than as a sentinel
     * number.
     */
    private Long attributeId;
    private Long searchConditionId;

    /**
     * No argument is checked, so any of the three may be null, and getters return whatever was
     * last stored.
     */
    public AdvanceComboboxData(DictionaryCombobox combobox, Long attributeId, Long searchConditionId) {
        this.combobox = combobox;
        this.attributeId = attributeId;
        this.searchConditionId = searchConditionId;
    }

    public DictionaryCombobox getCombobox() {
        return combobox;
    }

    public void setCombobox(DictionaryCombobox combobox) {
        this.combobox = combobox;
    }

    public Long getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(Long attributeId) {
        this.attributeId = attributeId;
    }

    public Long getSearchConditionId() {
        return searchConditionId;
    }

    public void setSearchConditionId(Long searchConditionId) {
        this.searchConditionId = searchConditionId;
    }
}
