/*
 * Request for a bulk edit, pairing an Obj with a SearchParamCollection.
 */
package com.velmeria.kaisa.model.rest;

import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.SearchParamCollection;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Without callSuper, Lombok's equals and hashCode here compare only obj and searchParamCollection.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class BulkEditRequestData extends BaseRequestData {
    private Obj                   obj;
    private SearchParamCollection searchParamCollection;
}
