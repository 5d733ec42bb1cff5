/*
 * Maps the tag identifiers of ПФР requests to readable Russian labels, building one shared lookup
 * table on first use; convertTagToName reads that table and falls back to the identifier itself.
 */
package com.velmeria.kaisa.desktopClient.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Названия тэгов запросов ПФР.
 */
public class PFRUtil {

    /**
     * Lazy cache filled by getNameMap; stays null until the first call and then holds the same map
     * instance for the rest of the run.
     */
    private static Map<String, String> nameMap;

    /**
     * Конвертация идентификатора тэга в его название.
     */
    public static String convertTagToName(String tagName) {
        Map<String, String> map = getNameMap();
        // Unknown tags come back unchanged, so "sysDate" yields "Дата запроса" while an unlisted
        // "xyz" yields "xyz"; a null tag returns null because HashMap accepts a null key and finds
        // none stored.
        return map.getOrDefault(tagName, tagName);
    }

    public static Map<String, String> getNameMap() {
        // Only the first call fills the map; the returned map is the live cache, so a caller that
        // puts or removes entries changes what every later lookup sees.
        if (nameMap == null) {
            nameMap = new HashMap<>();
            nameMap.put("sysDate", "Дата запроса");
            nameMap.put("sysId", "Номер запроса в ИС ПФР");
            nameMap.put("pfrRaion", "Автор запроса.Район");
            nameMap.put("pfrAdr", "Автор запроса.Адрес");
            nameMap.put("pfrRekv", "Автор запроса.Реквизиты");
            nameMap.put("pfrInsp", "Автор запроса.Инспектор");
            nameMap.put("pfrTel", "Автор запроса.Телефон");
            nameMap.put("pfrN", "Автор запроса.Исходящий номер");
            nameMap.put("pfrSig", "Автор запроса.Подпись заведующего");
            nameMap.put("pfrEMail", "Автор запроса.Электронная почта");
            nameMap.put("pfrMail", "Автор запроса.Почта");
            nameMap.put("pfrAns", "Форма получения ответа");
            nameMap.put("gFam", "Фамилия");
            nameMap.put("gName", "Имя");
            nameMap.put("gMiddle", "Отчетство");
            nameMap.put("gRename", "Изменение ФИО");
            // The g-prefixed and r-prefixed name tags map to the same labels, so a label alone
            // does not tell which tag it came from.
            nameMap.put("rFam", "Фамилия");
            nameMap.put("rName", "Имя");
            nameMap.put("rMiddle", "Отчетство");
            nameMap.put("rYear", "Год изменения");
            nameMap.put("gBDate", "Дата рождения");
            nameMap.put("gOrg", "Название организации согласно записи в трудовой книжке");
            nameMap.put("gOrgAdr", "Адрес местонахождения организации");
            nameMap.put("gFirstPos", "Должность (первая)");
            nameMap.put("gLastPos", "Должность (последняя)");
            nameMap.put("gDates", "Периоды поступления и увольнения");
            nameMap.put("dFirst", "Дата поступления на работу");
            nameMap.put("dLast", "Дата увольнения с работы");
            nameMap.put("gType", "Тип запроса");
            nameMap.put("gOther", "Тема запроса");
            nameMap.put("gStamp", "Запрос.Не читается печать");
            nameMap.put("gNon", "Запрос.Отсутствуют даты или номера приказов");
            nameMap.put("gLost", "Запрос.Утеря трудовой книжки");
            nameMap.put("gText", "Запрос.Текст");
            nameMap.put("gPeriod", "Запрос.Требуемый период");
            nameMap.put("gChild", "Запрос.Даты рождения детей");
            nameMap.put("dBDd", "Дата рождения");

        }
        return nameMap;
    }
}
