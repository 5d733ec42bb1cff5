/*
 * Request for the child objects of objId, limited to the listed object type ids and a tree level
 * number.
 */
package com.velmeria.kaisa.model.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@RequiredArgsConstructor
@AllArgsConstructor
public class ChildrenObjectListRequestData extends BaseRequestData {
    @NonNull
    private List<Long> objectTypeIdList;
    private Long       objId;
    /**
     * Defaults to 0 unless set.
     */
    private int        treeLayNum;
}
