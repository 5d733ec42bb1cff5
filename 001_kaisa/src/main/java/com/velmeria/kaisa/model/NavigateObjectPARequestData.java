/*
 * Carries an object id and type with lists of search and sort parameters; Lombok generates the
 * accessors, and its equals and hashCode include the superclass fields.
 */
package com.velmeria.kaisa.model;

import com.velmeria.kaisa.model.rest.BaseRequestData;
import com.velmeria.kaisa.model.rest.SearchParamPA;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@EqualsAndHashCode(callSuper = true)
@Data
public class NavigateObjectPARequestData extends BaseRequestData {
    private Long objectId;
    private String objectType;
    private List<SearchParamPA> searchParams;
    private List<SortParam> sortParams;
}
