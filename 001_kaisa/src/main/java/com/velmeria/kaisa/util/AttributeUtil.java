/*
 * Supplies six fixed Attribute objects (ID, OBJECTCOUNT, ROWNUM, EMPTYFIELD, WEIGHTFILES,
 * WEIGHTRECORD), each with its own negative id from -1 to -6 and a label map keyed 1L for the
 * Russian and 2L for the English text. Every getter builds its attribute on the first call, caches
 * it in a static field and returns that same object afterwards, so all callers share one instance
 * per kind. The getters do not depend on each other and may be called in any order.
 */
package com.velmeria.kaisa.util;

import com.velmeria.kaisa.model.Attribute;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;

public class AttributeUtil {
    /**
     * Formats dates as two-digit day, two-digit month and four-digit year joined by dots.
     */
    public static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * Each cache field stays null until its getter first runs.
     */
    private static Attribute idAttribute;
    private static Attribute countAttribute;
    private static Attribute numberAttribute;
    private static Attribute emptyFieldAttribute;
    private static Attribute weightOfAttachedFilesAttribute;
    private static Attribute weightOfObjects;

    public static Attribute getIdAttribute() {
        if (idAttribute == null) {
            // A fresh label map is made for each attribute, so no two attributes are given the
            // same map.
            HashMap<Long, String> langValues = new HashMap<>();
            langValues.put(1L, "Идентификатор объекта");
            langValues.put(2L, "Object id");

            // The id -1 and the code "ID" set this attribute apart; the remaining arguments match
            // those of the other five getters.
            idAttribute = new Attribute(-1L, null, "ID", 0, 0,
                    null, null, null, false, false, false, false, 1, 1, 1, null, 1,
                    "", "", 1, 1, null, null, false, false, false, null, langValues, false, 1);
        }
        return idAttribute;
    }

    public static Attribute getCountAttribute() {
        if (countAttribute == null) {
            HashMap<Long, String> langValues = new HashMap<>();
            langValues.put(1L, "Количество строк");
            langValues.put(2L, "Object count");

            // Only the id, code and labels differ from the other attributes; the six ids -1 to -6
            // never repeat.
            countAttribute = new Attribute(-2L, null, "OBJECTCOUNT", 0, 0,
                    null, null, null, false, false, false, false, 1, 1, 1, null, 1,
                    "", "", 1, 1, null, null, false, false, false, null, langValues, false, 1);
        }
        return countAttribute;
    }

    public static Attribute getNumberAttribute() {
        if (numberAttribute == null) {
            HashMap<Long, String> langValues = new HashMap<>();
            langValues.put(1L, "Номер строки");
            langValues.put(2L, "Row number");

            numberAttribute = new Attribute(-3L, null, "ROWNUM", 0, 0,
                    null, null, null, false, false, false, false, 1, 1, 1, null, 1,
                    "", "", 1, 1, null, null, false, false, false, null, langValues, false, 1);
        }
        return numberAttribute;
    }

    public static Attribute getEmptyFieldAttribute() {
        if (emptyFieldAttribute == null) {
            HashMap<Long, String> langValues = new HashMap<>();
            langValues.put(1L, "Пустое поле");
            langValues.put(2L, "Empty field");

            emptyFieldAttribute = new Attribute(-4L, null, "EMPTYFIELD", 0, 0,
                    null, null, null, false, false, false, false, 1, 1, 1, null, 1,
                    "", "", 1, 1, null, null, false, false, false, null, langValues, false, 1);
        }
        return emptyFieldAttribute;
    }

    public static Attribute getWeightOfAttachedFilesAttribute() {
        if (weightOfAttachedFilesAttribute == null) {
            HashMap<Long, String> langValues = new HashMap<>();
            langValues.put(1L, "Вес прикрепленных файлов, Мб");
            langValues.put(2L, "Weight of attached files, Mb");

            // Its labels say the value is given in megabytes, as does the record-weight attribute
            // below.
            weightOfAttachedFilesAttribute = new Attribute(-5L, null, "WEIGHTFILES", 0, 0,
                    null, null, null, false, false, false, false, 1, 1, 1, null, 1,
                    "", "", 1, 1, null, null, false, false, false, null, langValues, false, 1);
        }
        return weightOfAttachedFilesAttribute;
    }

    public static Attribute getWeightOfObjects() {
        if (weightOfObjects == null) {
            HashMap<Long, String> langValues = new HashMap<>();
            langValues.put(1L, "Вес записи, Мб");
            langValues.put(2L, "Weight of record, Mb");

            weightOfObjects = new Attribute(-6L, null, "WEIGHTRECORD", 0, 0,
                    null, null, null, false, false, false, false, 1, 1, 1, null, 1,
                    "", "", 1, 1, null, null, false, false, false, null, langValues, false, 1);
        }
        return weightOfObjects;
    }
}
