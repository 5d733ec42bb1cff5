package com.velmeria.kaisa.desktopClient.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Изображение блока страницы для распознавания (Tesseract)
 */
@Data
@AllArgsConstructor
public class TesseractBlockImage {

    private Long id;        // ид блока
    private Long modeCode;  // код режима распознавания
    private String image;   // png в base64
}
