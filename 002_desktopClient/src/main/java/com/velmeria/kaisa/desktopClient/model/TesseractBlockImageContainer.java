package com.velmeria.kaisa.desktopClient.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Блоки страницы, отправляемые на распознавание
 */
@Data
@AllArgsConstructor
public class TesseractBlockImageContainer {

    private int width;      // ширина страницы
    private int height;     // высота страницы
    private List<TesseractBlockImage> tesseractBlockImages;
}
