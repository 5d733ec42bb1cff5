/*
 * Request that carries one object id, which must not be null.
 */
package com.velmeria.kaisa.model.rest;

import lombok.Data;
import lombok.NonNull;

@Data
public class ArchiveIdByObjectRequestData extends BaseRequestData {
    @NonNull
    private Long objectId;

    /**
     * Lombok adds a null check, so passing null throws NullPointerException.
     */
    public ArchiveIdByObjectRequestData(@NonNull Long objectId) {
        this.objectId = objectId;
    }
}
