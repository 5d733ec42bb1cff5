/*
 * Request for a list of favorites of one object type, with a flag for common ones.
 */
package com.velmeria.kaisa.model.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class FavoriteListRequestData extends BaseRequestData {
    @NonNull
    private Long objectTypeId;
    private boolean common;

    /**
     * Leaves common false, its default.
     */
    public FavoriteListRequestData(@NonNull Long objectTypeId) {
        this.objectTypeId = objectTypeId;
    }
}
