package com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.converter;

import javafx.util.StringConverter;

/**
 * Преобразование количества в таблицах АФ5: пустое значение - null, в тексте учитываются только цифры ("1 234" -> 1234)
 */
public class AF5IntegerStringConverter extends StringConverter<Integer> {

    @Override
    public String toString(Integer value) {
        return value == null ? "" : value.toString();
    }

    @Override
    public Integer fromString(String value) {
        String digits = value == null ? "" : value.replaceAll("\\D", "");
        return digits.isEmpty() ? null : Integer.valueOf(digits);
    }
}
