package com.velmeria.kaisa.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Удаление html-тегов из строки
     */
    public static String deleteHtmlTags(String str) {
        if (str == null) {
            return null;
        }
        return str.replaceAll("<[^>]*>", "");
    }

    /**
     * Замена символов, недопустимых в имени файла, на "_"
     */
    public static String replaceFileName(String fileName) {
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Позиции всех вхождений подстроки
     *
     * @return список индексов начала вхождений
     */
    public static List<Integer> findAllOccurrencesOfASubstring(String str, String substring) {
        List<Integer> result = new ArrayList<>();
        if (isEmpty(str) || isEmpty(substring)) {
            return result;
        }
        int index = str.indexOf(substring);
        while (index >= 0) {
            result.add(index);
            index = str.indexOf(substring, index + substring.length());
        }
        return result;
    }

    /**
     * Поиск парной закрывающей скобки или кавычки
     *
     * @param str           строка
     * @param openChar      открывающий символ: ( [ { « или кавычка
     * @param startPosition позиция открывающего символа
     * @return позиция закрывающего символа или -1, если его нет
     */
    public static int findClosingParenthesis(String str, char openChar, int startPosition) {
        char closeChar;
        switch (openChar) {
            case '(':
                closeChar = ')';
                break;
            case '[':
                closeChar = ']';
                break;
            case '{':
                closeChar = '}';
                break;
            case '«':
                closeChar = '»';
                break;
            default:
                closeChar = openChar; // кавычки закрываются тем же символом
        }
        if (closeChar == openChar) {
            return str.indexOf(closeChar, startPosition + 1);
        }
        int depth = 0;
        for (int i = startPosition; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == openChar) {
                depth++;
            } else if (c == closeChar) {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }
}
