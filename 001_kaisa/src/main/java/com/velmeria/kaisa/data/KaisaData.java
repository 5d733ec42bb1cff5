/*
 * Process-wide static state read by model classes: the active language, list settings per object
 * type, a dd.MM.yyyy date formatter and report lists keyed by an integer and then a long id.
 */
package com.velmeria.kaisa.data;

import com.velmeria.kaisa.model.Language;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ObjectsListSetting;
import com.velmeria.kaisa.model.ReportInfo;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KaisaData {

    /**
     * Block.toString reads this to pick a title; while it is null, blocks show their system name.
     */
    public static Language language;
    public static HashMap< ObjType, ObjectsListSetting> objectListSettings;
    public static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    public static Map<Integer, Map<Long, List<ReportInfo>>> reportList;
}
