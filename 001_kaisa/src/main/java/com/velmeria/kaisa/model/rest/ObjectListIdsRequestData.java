/*
 * Request data for listing objects of one type by id, carrying search and sort parameters,
 * explicit ids, a view, attribute ids, an object and an attribute id.
 */
package com.velmeria.kaisa.model.rest;

import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SortParam;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@Data
@AllArgsConstructor
public class ObjectListIdsRequestData extends BaseRequestData {

    /**
     * Lombok's null check runs in the all-args constructor and the setter, but the no-args
     * constructor leaves this field null.
     */
    @NonNull
    private Long objectTypeId;

    private List<SearchParam> searchParams;

    private List<SortParam> sortParams;
    
    private List<Long> ids;

    private Long objTypeViewId;

    private String listMode = "SIMPLE";

    private List<Long> attributes;

    private Obj obj;

    private Long attributeId;
    
    /**
     * The defaults here and on listMode hold for the no-args and one-arg constructors; the
     * all-args constructor overwrites them, even with null.
     */
    private Long serial = 1L;

    public ObjectListIdsRequestData(@NonNull Long objectTypeId) {
        this.objectTypeId = objectTypeId;
    }
}
