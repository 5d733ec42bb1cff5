package com.velmeria.kaisa.model.rest;

import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SortParam;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality includes BaseRequestData fields. Only the no-arg constructor exists, so the field
 * defaults always apply on creation.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class ObjectListPARequestData extends BaseRequestData {

    /**
     * Type of the object.
     */
    private String objectType;

    /**
     * List of the search params.
     */
    private List<com.velmeria.kaisa.model.rest.SearchParamPA> searchParams;

    /**
     * List of the sort params.
     */
    private List<SortParam> sortParams;

    /**
     * View of the object.
     */
    private Long objTypeViewId;

    /**
     * Page number. Initialize with default value.
     */
    private int pageNumber = 1;

    /**
     * Page size. Initialize with default value.
     */
    private int pageSize = 100;

    /**
     * Type of the list.
     */
    private String listMode = "SIMPLE";

    private Long filterObjectId;

    /**
     * List of attributes.
     */
    private List<Long> attributes;

    private Obj obj;

    /**
     * Advance search params.
     */
    private List<SearchParam> advanceSearchParams;

    private Long attributeId;
    
    /**
     * Unlike the primitive page fields, serial is boxed, so a setter can make it null despite its
     * default of 1.
     */
    private Long serial = 1L;
    
}
