package com.velmeria.kaisa.desktopClient.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Элемент выпадающего списка: отображаемый текст и значение
 */
@Data
@AllArgsConstructor
public class ComboItem {

    private String text;
    private String value;

    @Override
    public String toString() {
        return text;
    }
}
