package com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.converter;

import javafx.util.converter.IntegerStringConverter;

/**
 * Преобразование количества в таблицах АФ5: пустое значение - null
 */
public class AF5IntegerStringConverter extends IntegerStringConverter {
}
