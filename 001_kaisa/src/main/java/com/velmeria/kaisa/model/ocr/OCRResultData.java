/*
 * Serializable per-page OCR result holding object, attribute and serial ids, a page number and its
 * highlight rectangles.
 */
package com.velmeria.kaisa.model.ocr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class OCRResultData implements Serializable {
    private Long plainNumber;
    private Long idObject, idAttribute, serialNumber;
    private Integer pageNo;
    /**
     * These initializers hold after the no-args and four-arg constructors, while the Lombok
     * all-args constructor overwrites them with its arguments.
     */
    private Integer pageNoInPane = 0;
    private boolean highlightLoaded = false;
    private List<OCRHighlightData> highlightData = new ArrayList<>();

    /**
     * Leaves plainNumber null and keeps the defaults: page-in-pane 0, highlights not loaded, empty
     * highlight list.
     */
    public OCRResultData(Long idObject, Long idAttribute, Long serialNumber, Integer pageNo) {
        this.idObject = idObject;
        this.idAttribute = idAttribute;
        this.serialNumber = serialNumber;
        this.pageNo = pageNo;
    }
}
