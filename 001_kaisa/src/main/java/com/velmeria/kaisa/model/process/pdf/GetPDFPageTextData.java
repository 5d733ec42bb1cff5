/*
 * Lombok request holder naming a PDF page to read text from, with flags for full text and OCR;
 * objId is required.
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
@NoArgsConstructor(force = true)
public class GetPDFPageTextData {
    @NonNull private Long objId;
    private Long attributeId;
    private Long serialNumber;
    private Long storageId;
    private Integer pageNum;
    private Integer getFullText;
    private Boolean callOcr;
}
