/*
 * Pairs a list of TesseractBlockText results with the ids of blocks marked as errors, using Lombok
 * accessors and an all-args constructor.
 */
package com.velmeria.kaisa.desktopClient.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TesseractBlockTextContainer {
    List<TesseractBlockText> tesseractBlockTexts;
    List<Long> blocksWithErrors;
}
