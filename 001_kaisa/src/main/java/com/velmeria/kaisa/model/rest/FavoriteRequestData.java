/*
 * Carries a favorite id with an optional object id, serial, search parameter collection and sort
 * list as a mutable request bean. Equality and hashCode ignore fields inherited from
 * BaseRequestData.
 */
package com.velmeria.kaisa.model.rest;

import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SortParam;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode(callSuper = false)
@ToString
@RequiredArgsConstructor
@AllArgsConstructor
public class FavoriteRequestData extends BaseRequestData {

    @NonNull
    private Long favoriteId;
    private Long objId;
    /**
     * Has no default value, so serial stays null unless it is passed in or set.
     */
    private Long serial;
    private SearchParamCollection searchParamCollection;
    private List<SortParam> sortParams;

    @NonNull
    public Long getFavoriteId() {
        return favoriteId;
    }

    public Long getObjId() {
        return objId;
    }

    public Long getSerial() {
        return serial;
    }

    public SearchParamCollection getSearchParamCollection() {
        return searchParamCollection;
    }

    public List<SortParam> getSortParams() {
        return sortParams;
    }

    public void setFavoriteId(@NonNull Long favoriteId) {
        if (favoriteId == null) throw new NullPointerException("favoriteId is marked non-null but is null");
        this.favoriteId = favoriteId;
    }

    public void setObjId(Long objId) {
        this.objId = objId;
    }

    public void setSerial(Long serial) {
        this.serial = serial;
    }

    public void setSearchParamCollection(SearchParamCollection searchParamCollection) {
        this.searchParamCollection = searchParamCollection;
    }

    public void setSortParams(List<SortParam> sortParams) {
        this.sortParams = sortParams;
    }
}
