/*
 * Turns a free-text page list such as "2-10, 16" into page numbers appended to a caller's list,
 * which is then sorted. Ranges are expanded inclusively, and isParsable admits only positive
 * integers without leading zeros.
 */
package com.velmeria.kaisa.desktopClient.util;

import com.velmeria.kaisa.util.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PDFProcessUtil {

    private static Logger log = LogManager.getLogger(PDFProcessUtil.class);
    /**
     * Rejects "0", "07", "+3" and blanks, so such pieces are silently skipped.
     */
    private static String scanPatternString = "^[1-9]\\d*$";

    // Парсит строку значений с атрибута с номерами страниц
    // Пример: "2-10, 16, 25-27" => [2, 3, 4, 5, 6, 7, 8, 9, 10, 16, 25, 26, 27]
    // Минусы не проверяются на корректность
    public static void parsePagesAttribute(String attributeValue, List<Integer> pagesList) {
        // An empty value leaves pagesList as it is. Existing entries are never removed.
        if (StringUtils.isNotEmpty(attributeValue)) {
            String[] tempVals = attributeValue.split(",");
            for (int i = 0; i < tempVals.length; i++) {
                tempVals[i] = tempVals[i].trim();
                if (StringUtils.isNotEmpty(tempVals[i]) && tempVals[i].matches("^.*[—\\-].*$")) {
                    // Splits on hyphen or em dash, then uses the first and last pieces. So "2-5-9"
                    // gives 2 through 9, "5-" splits to ["5"] and adds page 5, and "-5" has an
                    // empty first piece and is dropped.
                    String[] firstAndLast = tempVals[i].split("[—\\-]");
                    for (int i1 = 0; i1 < firstAndLast.length; i1++) {
                        firstAndLast[i1] = firstAndLast[i1].trim();
                    }
                    if (isParsable(firstAndLast[0]) && isParsable(firstAndLast[firstAndLast.length - 1])) {
                        // A digit string beyond int range passes the pattern, but Integer.parseInt
                        // throws NumberFormatException for it.
                        int first = Integer.parseInt(firstAndLast[0]);
                        int last = Integer.parseInt(firstAndLast[firstAndLast.length - 1]);
                        // исправленеие случая когда указанно "5-3" вместо "3-5"
                        if(first > last){
                            int temp = first;
                            first = last;
                            last = temp;
                        }
                        if (Objects.equals(first, last)) {
                            pagesList.add(first);
                        }
                        else {
                            for (int n = first; n <= last; n++) {
                                pagesList.add(n);
                            }
                        }
                    }
                } else {
                    if (isParsable(tempVals[i])) pagesList.add(Integer.parseInt(tempVals[i]));
                }
            }
            // Sorts the whole list, earlier entries included. Duplicates stay: "2-4, 3" gives [2,
            // 3, 3, 4].
            if(! pagesList.isEmpty()) Collections.sort(pagesList);
        }
    }

    private static boolean isParsable(String input) {
        return input.matches(scanPatternString);
    }
}
