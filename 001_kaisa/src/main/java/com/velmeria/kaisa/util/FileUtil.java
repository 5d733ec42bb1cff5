/*
 * Classifies a file extension as video, image, audio or PDF by looking it up in fixed lowercase
 * sets, and extracts the extension from a file name.
 */
package com.velmeria.kaisa.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileUtil {
    private static final Set<String> videoExts = new HashSet<>(Arrays.asList("mp4", "mpeg", "avi", "mov", "vob", "wmv", "mts", ".flv", "webm"));
    private static final Set<String> imageExts = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "tif", "jp2", ".jpg", "tiff"));
    private static final Set<String> audioExts = new HashSet<>(Arrays.asList("mp3", "wav", "wma"));
    private static final Set<String> pdfExts = new HashSet<>(Collections.singletonList("pdf"));

    public static boolean isVideoFile(String ext) {
        // Every dot is removed and the text lowercased before lookup, so ".MP4" matches "mp4";
        // null gives false.
        return ext != null && videoExts.contains(ext.replace(".","").toLowerCase());
    }
    public static boolean isImageFile(String ext) {
        return ext != null && imageExts.contains(ext.replace(".","").toLowerCase());
    }
    public static boolean isAudioFile(String ext) {
        return ext != null && audioExts.contains(ext.replace(".","").toLowerCase());
    }
    public static boolean isPdfFile(String ext) {
        return ext != null && pdfExts.contains(ext.replace(".","").toLowerCase());
    }

    public static String getFileExt(String filename) {
        String fileExt = null;
        if (filename != null && filename.contains(".")) {
            // Takes the text after the last dot: "a.tar.gz" gives "gz", "name." gives an empty
            // string, and a name with no dot gives null.
            fileExt = filename.substring(filename.lastIndexOf(".") + 1);
        }
        return fileExt;
    }
}
