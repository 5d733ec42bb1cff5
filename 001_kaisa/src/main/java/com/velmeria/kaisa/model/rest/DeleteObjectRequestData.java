/*
 * Request that names the object to delete by its id.
 */
package com.velmeria.kaisa.model.rest;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Data
@NoArgsConstructor
public class DeleteObjectRequestData extends BaseRequestData {
    @NonNull
    private Long objectId;

    /**
     * Lombok adds a null check, so passing null throws NullPointerException.
     */
    public DeleteObjectRequestData(@NonNull Long objectId) {
        this.objectId = objectId;
    }
}
