/*
 * Request body for an object type's view settings; the no-argument constructor leaves objTypeId
 * null, while the other constructors and the setter reject null.
 */
package com.velmeria.kaisa.model.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Data
@NoArgsConstructor
@RequiredArgsConstructor
@AllArgsConstructor
public class ViewSettingListRequestData extends BaseRequestData {

    @NonNull
    private Long objTypeId;
    /**
     * Primitive, so it is false unless set.
     */
    private boolean list;
}
