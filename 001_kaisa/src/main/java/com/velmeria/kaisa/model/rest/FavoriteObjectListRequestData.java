/*
 * Holds the parameters of a request for a paged, filtered and sorted list tied to a favorite id,
 * as a mutable bean with plain getters and setters. Either explicit constructor can be used: the
 * short one keeps the field defaults, while the long one replaces every field. Equality and
 * hashCode include the fields inherited from BaseRequestData, but toString prints only this
 * class's own fields.
 */
package com.velmeria.kaisa.model.rest;

import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SortParam;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString
@NoArgsConstructor
public class FavoriteObjectListRequestData extends BaseRequestData {

    /**
     * Required field: the one-argument constructor and setFavoriteId reject null. The no-argument
     * constructor leaves it null until setFavoriteId is called, so getFavoriteId can return null
     * before then.
     */
    @NonNull
    private Long favoriteId;
    private List<SearchParam> searchParams;
    private List<SortParam> sortParams;
    private Long objTypeViewId;
    /**
     * These defaults hold after the no-argument and one-argument constructors. For example, new
     * FavoriteObjectListRequestData(7L) gives page 1 of size 100, list mode SIMPLE and serial 1.
     */
    private int pageNumber = 1;
    private int pageSize = 100;
    private String listMode = "SIMPLE";
    private Long filterObjectId;
    private List<Long> attributes;
    private Obj obj;
    private List<SearchParam> advanceSearchParams;
    private Long attributeId;
    private Integer serial = 1;

    public FavoriteObjectListRequestData(@NonNull Long favoriteId) {
        this.favoriteId = favoriteId;
    }

    /**
     * Assigns every argument exactly as given, overriding the field defaults, so passing
     * pageNumber 0, a null listMode or a null serial stores exactly that. The lists and obj are
     * kept by reference, so later changes to them show through this object.
     */
    public FavoriteObjectListRequestData(@NonNull Long favoriteId, List<SearchParam> searchParams, List<SortParam> sortParams, Long objTypeViewId, int pageNumber, int pageSize, String listMode, Long filterObjectId, List<Long> attributes, Obj obj, List<SearchParam> advanceSearchParams, Long attributeId, Integer serial) {
        this.favoriteId = favoriteId;
        this.searchParams = searchParams;
        this.sortParams = sortParams;
        this.objTypeViewId = objTypeViewId;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.listMode = listMode;
        this.filterObjectId = filterObjectId;
        this.attributes = attributes;
        this.obj = obj;
        this.advanceSearchParams = advanceSearchParams;
        this.attributeId = attributeId;
        this.serial = serial;
    }

    @NonNull
    public Long getFavoriteId() {
        return favoriteId;
    }

    public List<SearchParam> getSearchParams() {
        return searchParams;
    }

    public List<SortParam> getSortParams() {
        return sortParams;
    }

    public Long getObjTypeViewId() {
        return objTypeViewId;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getListMode() {
        return listMode;
    }

    public Long getFilterObjectId() {
        return filterObjectId;
    }

    public List<Long> getAttributes() {
        return attributes;
    }

    public Obj getObj() {
        return obj;
    }

    public List<SearchParam> getAdvanceSearchParams() {
        return advanceSearchParams;
    }

    public Long getAttributeId() {
        return attributeId;
    }

    public Integer getSerial() {
        return serial;
    }

    public void setFavoriteId(@NonNull Long favoriteId) {
        // Keeps favoriteId non-null after construction: a null argument throws
        // NullPointerException before the field is changed.
        if (favoriteId == null) throw new NullPointerException("favoriteId is marked non-null but is null");
        this.favoriteId = favoriteId;
    }

    public void setSearchParams(List<SearchParam> searchParams) {
        this.searchParams = searchParams;
    }

    public void setSortParams(List<SortParam> sortParams) {
        this.sortParams = sortParams;
    }

    public void setObjTypeViewId(Long objTypeViewId) {
        this.objTypeViewId = objTypeViewId;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setListMode(String listMode) {
        this.listMode = listMode;
    }

    public void setFilterObjectId(Long filterObjectId) {
        this.filterObjectId = filterObjectId;
    }

    public void setAttributes(List<Long> attributes) {
        this.attributes = attributes;
    }

    public void setObj(Obj obj) {
        this.obj = obj;
    }

    public void setAdvanceSearchParams(List<SearchParam> advanceSearchParams) {
        this.advanceSearchParams = advanceSearchParams;
    }

    public void setAttributeId(Long attributeId) {
        this.attributeId = attributeId;
    }

    public void setSerial(Integer serial) {
        this.serial = serial;
    }
}
