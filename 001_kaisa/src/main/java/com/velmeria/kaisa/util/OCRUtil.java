/*
 * Wraps a list of OCR search terms into one string between a begin and an end token with a split
 * token between terms, and unpacks such a string back into its terms, so both methods depend on
 * the same three tokens.
 */
package com.velmeria.kaisa.util;

import java.util.List;

public class OCRUtil {

    private static final String SEARCH_BEGIN_TOKEN = "_BТ_";

    private static final String SEARCH_END_TOKEN = "_END_";

    private static final String SPLIT_TOKEN = "_SP_";

    public static String createHighlightString(List<String> ocrSearch) {
        return SEARCH_BEGIN_TOKEN + String.join(SPLIT_TOKEN, ocrSearch) + SEARCH_END_TOKEN;
    }

    /**
     * A null input gives an empty array, while an empty string gives an array holding one empty
     * string.
     */
    public static String[] getHighlightString(String ocrSearch) {
        String[] result = new String[]{};

        if (ocrSearch != null) {
            result = ocrSearch.replaceAll("^" + SEARCH_BEGIN_TOKEN, "")
                    .replaceAll(SEARCH_END_TOKEN + "$", "")
                    .split(SPLIT_TOKEN);
        }

        return result;
    }

}
