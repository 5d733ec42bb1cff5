package com.velmeria.kaisa.desktopClient.model;

import lombok.Data;

/**
 * Распознанный текст блока страницы
 */
@Data
public class TesseractBlockText {

    private Long id;    // ид блока
    private String text;
}
