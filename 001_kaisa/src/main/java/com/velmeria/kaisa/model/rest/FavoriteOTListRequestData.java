/*
 * Request for favorite object types, with only a flag for common ones.
 */
package com.velmeria.kaisa.model.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class FavoriteOTListRequestData extends BaseRequestData {
    private boolean common;
}
