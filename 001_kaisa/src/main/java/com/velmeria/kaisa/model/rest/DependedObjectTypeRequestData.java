/*
 * Request holding a single non-null relation id; it does not extend BaseRequestData.
 */
package com.velmeria.kaisa.model.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

@Data
@AllArgsConstructor
public class DependedObjectTypeRequestData {
    @NonNull
    private Long relationId;
}
