package com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.converter;

import javafx.util.StringConverter;

/**
 * Преобразование количества в таблицах АФ5: пустое значение - null, в тексте учитываются только цифры ("1 234" -> 1234)
 */
public class AF5LongStringConverter extends StringConverter<Long> {

    @Override
    public String toString(Long value) {
        return value == null ? "" : value.toString();
    }

    @Override
    public Long fromString(String value) {
        String digits = value == null ? "" : value.replaceAll("\\D", "");
        return digits.isEmpty() ? null : Long.valueOf(digits);
    }
}
