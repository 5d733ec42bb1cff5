package com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.converter;

import javafx.util.converter.LongStringConverter;

/**
 * Преобразование количества в таблице состояния документов АФ5: пустое значение - null
 */
public class AF5LongStringConverter extends LongStringConverter {
}
