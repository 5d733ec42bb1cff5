/*
 * Request body naming an object type and view; Lombok's equals and hashCode compare only these two
 * fields.
 */
package com.velmeria.kaisa.model.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SortOrderRequestData extends BaseRequestData {
    private Long objectTypeId;
    private Long otViewID;
}
