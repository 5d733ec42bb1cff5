/*
 * Request data for saving the full text of a PDF object, given an object id and a language id.
 */
package com.velmeria.kaisa.model.process.pdf;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Data
@RequiredArgsConstructor
@AllArgsConstructor
@NoArgsConstructor
public class SaveFullPDFTextData {
    /**
     * Lombok's generated constructors and setter throw NullPointerException on null here, but the
     * no-args constructor leaves it null.
     */
    @NonNull
    private Long objId;
    /**
     * Set to 1 by the no-args and required-args constructors; only the all-args constructor or the
     * setter changes it.
     */
    private Long languageId = 1L;
}
