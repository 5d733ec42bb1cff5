/*
 * Request payload extending BaseRequestData that reports processing status for one lobobjectsId,
 * with a page map and a message.
 */
package com.velmeria.kaisa.model.ocr;

import com.velmeria.kaisa.model.rest.BaseRequestData;

import java.util.LinkedHashMap;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@RequiredArgsConstructor
public class OCRProcessingInfoRequestData extends BaseRequestData {
    /**
     * Lombok null-checks this in the required-args constructor, the all-args constructor and the
     * setter, but the no-args constructor leaves it null.
     */
    @NonNull
    private Long lobobjectsId;

    private Boolean isProcessed;

    /**
     * LinkedHashMap keeps pages in insertion order.
     */
    private LinkedHashMap<String, String> pagesMap;

    private String message;
}
