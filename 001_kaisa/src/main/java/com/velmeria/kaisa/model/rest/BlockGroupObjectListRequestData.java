/*
 * Request for a paged list of objects, filtered by block, group, object and object type ids.
 */
package com.velmeria.kaisa.model.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class BlockGroupObjectListRequestData extends BaseRequestData {
    private Long blockId;
    private Long groupId;
    private Long objId;
    private Long objecttypeId;
    /**
     * Pages default to the first page of 100 when the no-args constructor is used.
     */
    private int  pageNumber = 1;
    private int  pageSize   = 100;
}
