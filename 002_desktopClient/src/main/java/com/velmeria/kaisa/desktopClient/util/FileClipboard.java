/*
 * Holds at most one file shared across the program through a single instance; setFile replaces the
 * previous file, and getFile returns null until one is set.
 */
package com.velmeria.kaisa.desktopClient.util;

import java.io.File;

/**
 * Буфер обмена файлами между файловыми атрибутами
 */
public class FileClipboard {

    private static final FileClipboard instance = new FileClipboard();

    private File file;

    public static FileClipboard getInstance() {
        return instance;
    }

    public static File getFile() {
        return instance.file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
