/*
 * Wraps a file with a fixed-width key built from the digits in its name, so files can be compared
 * by those digits as plain strings. The key is computed once in the constructor and stored
 * alongside the file.
 */
package com.velmeria.kaisa.desktopClient.util;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

import lombok.Data;

@Data
public class FileWithSortableName {
    private static final Pattern DIGIT_REGEX_PATTERN = Pattern.compile("\\d");
    private static final int FILE_NAME_NUMBER_MAX_LENGTH = 30;
    private File file;
    private String sortableFileName;

    public FileWithSortableName(File file) {
        this(file, true);
    }

    /**
     * When allDigit is false, only the part of the name before the first '(' is scanned, so a
     * suffix such as "(2)" does not change the key.
     */
    public FileWithSortableName(File file, boolean allDigit) {
        this.file = file;
        prepareFileName(allDigit);
    }

    private void prepareFileName(boolean allDigit) {
        String oldFilename = file.getName();
        if (!allDigit)
            oldFilename = StringUtils.substringBefore(oldFilename, "(");
        Matcher matcher = DIGIT_REGEX_PATTERN.matcher(oldFilename);
        StringBuilder fileName = new StringBuilder();
        // Each match is a single digit, so this concatenates every digit in order; for example
        // "img_12-3.png" gives "123", and a name with no digits gives an empty string.
        while (matcher.find()) {
            String number = matcher.group();
            fileName.append(number);
        }
        // Keys are always 30 characters: longer digit runs are cut, shorter ones are left-padded
        // with zeros, so "123" becomes 27 zeros then "123" and string order matches numeric order.
        if (fileName.length() > FILE_NAME_NUMBER_MAX_LENGTH)
            sortableFileName = fileName.substring(0, FILE_NAME_NUMBER_MAX_LENGTH);
        else {
            fileName.insert(0, StringUtils.repeat("0", FILE_NAME_NUMBER_MAX_LENGTH - fileName.length()));
            sortableFileName = fileName.toString();
        }
    }
}
