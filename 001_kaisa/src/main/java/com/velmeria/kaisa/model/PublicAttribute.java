/*
 * Extends Attribute with a list of search conditions. Instances are built either from a few values
 * or by copying another instance field by field through its getters.
 */
package com.velmeria.kaisa.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class PublicAttribute extends Attribute implements Serializable {

    /**
     * May be null, after the no-argument constructor or when a constructor receives null.
     */
    private ArrayList<SearchCondition> searchConditions;

    public PublicAttribute(Long id, String systemName, int serialNum,
                           HashMap<Long, String> langValues, int type,
                           SearchCondition defaultSearchCondition, ArrayList<SearchCondition> searchConditions, ObjType connectedOT) {
        // Fills the remaining inherited values with fixed zeros, nulls, false flags, one true flag
        // and a final -1. This calls an Attribute constructor with 30 arguments, one fewer than
        // the copy constructor passes.
        super(id, null, systemName, type, 0, null, connectedOT, null, false, false, false, false,
                serialNum, 0, 0, null, 0, null, null, 0, 0,
                defaultSearchCondition, null, true, false, false, null, langValues, false, -1);
        this.searchConditions = searchConditions;
    }

    /**
     * Конструктор копирования
     * @param pa - объект, который нужно скопировать
     */
    public PublicAttribute(PublicAttribute pa) {
        // Passes every value read from pa's getters, in the order the 31-argument Attribute
        // constructor takes them, including params.
        super(pa.getId(), pa.getObjType(), pa.getSystemName(), pa.getAttributeType(),
                pa.getLength(), pa.getGroup(), pa.getConnectedObjType(), pa.getIdConnectedOTView(),
                pa.isFNoInput(), pa.isFNoOutput(), pa.isFNoSearch(), pa.isFMain(), pa.getSerialNum(),
                pa.getSerialNumInGroup(), pa.getSortNumber(), pa.getSortMode(), pa.getGroupSortNumber(),
                pa.getGroupSortMode(), pa.getDefaultValue(), pa.getSerialNumberInRequired(),
                pa.getSerialNumberInUnique(), pa.getDefaultSearchCondition(), pa.getIdStorage(),
                pa.isSearchDefault(), pa.isEditable(), pa.isTxtEditable(), pa.getMask(), pa.getLangValues(),
                pa.isFBulkEdit(), pa.getRowLimit(), pa.getParams());
        // Shares the same list instance with pa rather than copying it, so adding or removing a
        // condition on either object shows on both.
        searchConditions = pa.getSearchConditions();
    }

    public ArrayList<SearchCondition> getSearchConditions() {
        return searchConditions;
    }

    public void setSearchConditions(ArrayList<SearchCondition> searchConditions) {
        this.searchConditions = searchConditions;
    }

    /**
     * Leaves searchConditions null until setSearchConditions is called.
     */
    public PublicAttribute() {
    }

}
