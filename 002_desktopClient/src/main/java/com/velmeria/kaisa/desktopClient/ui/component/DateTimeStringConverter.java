/*
 * Converts between LocalDate and text for JavaFX controls, using the formatters held on Loader.
 * Output uses dateTimeFormatterToString and parsing uses dateTimeFormatter. A null date gives null
 * text, and null or blank text gives a null date.
 */
package com.velmeria.kaisa.desktopClient.ui.component;

import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import javafx.util.StringConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DateTimeStringConverter extends StringConverter<LocalDate> {
	
	private static Logger log = LogManager.getLogger(DateTimeStringConverter.class);
	    
    @Override
    public String toString(LocalDate localDate) {
        return localDate != null ? Loader.dateTimeFormatterToString.format(localDate) : null;
    }

    @Override
    public LocalDate fromString(String dateString) {
    	try {
            return (dateString != null && !dateString.trim().isEmpty())
                    ? LocalDate.parse(dateString, Loader.dateTimeFormatter) 
                    : null;
    	} catch (DateTimeParseException e) {
    		log.error("Ошибка формата даты:", e);
			Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"),
					MessageUtil.getMessage("errorMessages", "wrongDataFormatError"));
			throw e;
		}
    }
}
