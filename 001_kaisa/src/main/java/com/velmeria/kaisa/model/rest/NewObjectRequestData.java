/*
 * Request body that names the object type for a new object, with an optional view id and property
 * string; equality ignores the inherited request fields.
 */
package com.velmeria.kaisa.model.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
@ToString
public class NewObjectRequestData extends BaseRequestData {

    @NonNull
    private Long objTypeId;

    private Long objTypeViewId;

    private String property;

    /**
     * Lombok adds a null check to this parameter, so a null type id throws NullPointerException.
     */
    public NewObjectRequestData(@NonNull Long objTypeId) {
        this.objTypeId = objTypeId;
    }
}
