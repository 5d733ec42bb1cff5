/*
 * Bundles an object id with a search parameter collection and a sort list for a request. It is a
 * mutable bean whose equals and hashCode ignore fields inherited from BaseRequestData.
 */
package com.velmeria.kaisa.model.rest;

import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SortParam;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode(callSuper = false)
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class NavigateObjectRequestData extends BaseRequestData {

    private Long objectId;
    private SearchParamCollection searchParamCollection;
    private List<SortParam> sortParams;


    public Long getObjectId() {
        return objectId;
    }

    public SearchParamCollection getSearchParamCollection() {
        return searchParamCollection;
    }

    public List<SortParam> getSortParams() {
        return sortParams;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public void setSearchParamCollection(SearchParamCollection searchParamCollection) {
        this.searchParamCollection = searchParamCollection;
    }

    public void setSortParams(List<SortParam> sortParams) {
        this.sortParams = sortParams;
    }
}
