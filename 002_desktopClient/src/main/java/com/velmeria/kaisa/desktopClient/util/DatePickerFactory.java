/*
 * Creates DatePickers, with or without a starting date, that use DateTimeStringConverter, so typed
 * and shown dates follow one text format.
 */
package com.velmeria.kaisa.desktopClient.util;

import com.velmeria.kaisa.desktopClient.ui.component.DateTimeStringConverter;

import java.time.LocalDate;

import javafx.scene.control.DatePicker;

public class DatePickerFactory {

    public static DatePicker create() {
        DatePicker temp = new DatePicker();
        temp.setConverter(new DateTimeStringConverter());
        return temp;
    }

    public static DatePicker create(LocalDate date) {
        DatePicker temp = new DatePicker(date);
        temp.setConverter(new DateTimeStringConverter());
        return temp;
    }

}
