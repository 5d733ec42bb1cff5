package com.velmeria.kaisa.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Транслитерация русского текста для ссылок
 */
public class TranslitUtils {

    private static final Map<Character, String> letters = new HashMap<>();

    static {
        String[] cyrillic = {"а", "б", "в", "г", "д", "е", "ё", "ж", "з", "и", "й", "к", "л", "м", "н", "о", "п",
                "р", "с", "т", "у", "ф", "х", "ц", "ч", "ш", "щ", "ъ", "ы", "ь", "э", "ю", "я"};
        String[] latin = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p",
                "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya"};
        for (int i = 0; i < cyrillic.length; i++) {
            letters.put(cyrillic[i].charAt(0), latin[i]);
        }
    }

    /**
     * Суффикс ссылки из текста: "-" + текст латиницей в нижнем регистре, слова через "-"
     *
     * @param text текст (название объекта)
     * @return суффикс или пустая строка, если в тексте нет букв и цифр
     */
    public static String buildSuffix(String text) {
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toLowerCase().toCharArray()) {
            String latin = letters.get(c);
            sb.append(latin != null ? latin : String.valueOf(c));
        }
        String suffix = sb.toString()
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-+|-+$", "");
        return suffix.isEmpty() ? "" : "-" + suffix;
    }
}
