/*
 * Wraps one shared FileChooser and one DirectoryChooser, both created lazily, and remembers the
 * last used folder between dialogs and in the settings. Callers set the title, file name and
 * extension filters, then show a dialog. processFile then stores the chosen file's parent folder
 * as the next start folder for both choosers and resets the per-dialog options, so each option
 * applies to one dialog only.
 */
package com.velmeria.kaisa.desktopClient.util;

import com.velmeria.kaisa.util.StringUtils;

import java.io.File;
import java.util.List;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class FileChooserUtil {

    private static FileChooser fileChooser;
    private static DirectoryChooser directoryChooser;
    /**
     * The last directory picked in showDirectoryChooser, or the saved selectDirectory setting; a
     * cancelled directory dialog sets it back to null.
     */
    private static File directory;

    private static FileChooser getFileChooser() {
        if (fileChooser == null) {
            fileChooser = new FileChooser();
            String path = SettingsUtil.getSetting("fileChooserInitialDirectory");
            if (StringUtils.isNotEmpty(path)) {
                if (new File(path).exists()) {
                    fileChooser.setInitialDirectory(new File(path));
                }
            }
        }
        // A start folder deleted since it was stored is dropped on every access, so the dialog
        // opens without a start folder.
        if (fileChooser.getInitialDirectory() != null && !fileChooser.getInitialDirectory().exists()) {
            fileChooser.setInitialDirectory(null);
        }
        return fileChooser;
    }

    public static DirectoryChooser getDirectoryChooser() {
        if (directoryChooser == null) {
            directoryChooser = new DirectoryChooser();
            String path = SettingsUtil.getSetting("directoryChooserInitialDirectory");
            if (StringUtils.isNotEmpty(path)) {
                if (new File(path).exists()) {
                    directoryChooser.setInitialDirectory(new File(path));
                }
            }
            // Restores the last picked directory once, when the chooser is first created.
            path = SettingsUtil.getSetting("selectDirectory");
            if (StringUtils.isNotEmpty(path)) {
                if (new File(path).exists()) {
                    directory = new File(path);
                }
            }
        }
        if (directoryChooser.getInitialDirectory() != null && !directoryChooser.getInitialDirectory().exists()) {
            directoryChooser.setInitialDirectory(null);
        }
        return directoryChooser;
    }

    public static void setTitle(String title) {
        getFileChooser().setTitle(title);
        // This also creates the directory chooser if needed, which loads its saved folders.
        getDirectoryChooser().setTitle(title);
    }


    public static void setInitialFileName(String fileName) {
        // Strips one leading asterisk, so a pattern such as *.xls gives .xls as the suggested
        // name.
        if (fileName.startsWith("*")) {
            fileName = fileName.substring(1);
        }
        getFileChooser().setInitialFileName(fileName);
    }

    public static void addExtensionFilter(String description, String... extensions) {
        // Filters pile up until the next dialog closes, when processFile clears them.
        getFileChooser().getExtensionFilters().addAll(new FileChooser.ExtensionFilter(description, extensions));
    }

    public static File showOpenDialog(Window window) {
        return processFile(getFileChooser().showOpenDialog(window));
    }

    public static File showSaveDialog(Window window) {
        return processFile(getFileChooser().showSaveDialog(window));
    }

    public static File showDirectoryChooser(Window window) {
        directory = processFile(getDirectoryChooser().showDialog(window));
        if (directory != null) {
            SettingsUtil.putSetting("selectDirectory", directory.getAbsolutePath());
        }
        return directory;
    }

    private static File processFile(File file) {
        FileChooser chooser = getFileChooser();
        if (file != null) {
            // For a directory dialog this stores the parent of the chosen directory, not the
            // directory itself.
            chooser.setInitialDirectory(file.getParentFile());
            getDirectoryChooser().setInitialDirectory(file.getParentFile());
            SettingsUtil.putSetting("directoryChooserInitialDirectory", file.getParentFile().getAbsolutePath());
            SettingsUtil.putSetting("fileChooserInitialDirectory", file.getParentFile().getAbsolutePath());
        }
        // The reset runs even on cancel, so the next dialog starts without the old title, name or
        // filters.
        chooser.setInitialFileName(null);
        chooser.setTitle(null);
        chooser.getExtensionFilters().clear();
        getDirectoryChooser().setTitle(null);
        return file;
    }

    public static void setInitialDirectory(File file) {
        getFileChooser().setInitialDirectory(file);
        // file must be non-null, since its path is saved right away.
        SettingsUtil.putSetting("fileChooserInitialDirectory", file.getAbsolutePath());
    }

    public static List<File> showOpenMultipleDialog(Window window) {
        return processFiles(getFileChooser().showOpenMultipleDialog(window));
    }

    private static List<File> processFiles(List<File> files) {
        if (files != null && !files.isEmpty()) {
            // Only the first file's folder is remembered; null or empty lists are returned
            // unchanged.
            processFile(files.get(0));
        }
        return files;
    }

    public static File getDirectory() {
        // Falls back to the directory chooser's start folder when no directory is remembered.
        return directory != null ? directory : getDirectoryChooser().getInitialDirectory();
    }
}
