/*
 * Serializable holder for a page number and one rectangle's position and size.
 */
package com.velmeria.kaisa.model.ocr;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class OCRHighlightData implements Serializable {
    private Integer pageNum;
    /**
     * Primitive floats, so unset coordinates read as zero, never null.
     */
    private float leftX, leftY, height, width;
}
