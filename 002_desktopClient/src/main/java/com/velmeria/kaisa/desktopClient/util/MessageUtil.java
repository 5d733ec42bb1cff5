/*
 * Loads localized message bundles once at class load and serves them according to a language that
 * can be switched at runtime. The static block lists the /bundles/ resource folder, reduces each
 * properties file name to its base name, and loads a Russian and an English bundle for it. Lookups
 * then choose the map for the current language. Language and the change-language flag are plain
 * static fields with no synchronization.
 */
package com.velmeria.kaisa.desktopClient.util;

import com.velmeria.kaisa.desktopClient.ui.Language;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class MessageUtil {

    // Локали
    private static final Locale RUSSIAN_LOCALE = new Locale("ru");
    private static final Locale ENGLISH_LOCALE = Locale.ENGLISH;

    // Карты всех бандлов
    private static final Map<String, ResourceBundle> ruBundles = new HashMap<>();
    private static final Map<String, ResourceBundle> enBundles = new HashMap<>();

    static {
        // Example: "main_ru.properties" and "main_en.properties" both reduce to "main", and
        // distinct keeps a single entry. The walk also yields the folder itself, which the suffix
        // filter drops.
        getResourceFolderFiles().map(Path::getFileName).map(Path::toString).filter(name -> name.endsWith(".properties")).
                map(fileName -> StringUtils.removeEnd(fileName, "_ru.properties")).
                map(fileName -> StringUtils.removeEnd(fileName, "_en.properties")).
                distinct().
                forEach(fileName -> {
                    // Russian bundles are read through UTF8Control. English ones use the default
                    // loading.
                    ruBundles.put(fileName, ResourceBundle.getBundle("bundles/" + fileName, RUSSIAN_LOCALE, new UTF8Control()));
                    enBundles.put(fileName, ResourceBundle.getBundle("bundles/" + fileName, ENGLISH_LOCALE));
                });
    }

    private static Stream<Path> getResourceFolderFiles() {
        try {
            URI uri = MessageUtil.class.getResource("/bundles/").toURI();
            Path myPath;
            // Inside a packaged jar the resource URI has the "jar" scheme, so a zip filesystem
            // must be opened before the path can be resolved. Paths.get handles the plain
            // directory case.
            if (uri.getScheme().equals("jar")) {
                FileSystem fileSystem = FileSystems.newFileSystem(uri, Collections.<String, Object>emptyMap());
                myPath = fileSystem.getPath("/bundles/");
            } else {
                myPath = Paths.get(uri);
            }
            return Files.walk(myPath, 1);
        } catch (URISyntaxException | IOException e) {
            // Because this runs from the static initializer, the failure surfaces as an
            // ExceptionInInitializerError on first use of the class.
            throw new RuntimeException("Bundles not found");
        }
    }

    private static Boolean changeLanguage = false;

    private static Language language = Language.RUSSIAN;

    public static Language getLanguage() {
        return language;
    }

    public static void setLanguage(Language language) {
        MessageUtil.language = language;
    }

    public static ResourceBundle getResourceBundle(String resourceBundleName) {
        // Any language other than ENGLISH falls back to Russian. An unknown bundle name returns
        // null.
        if (language == Language.ENGLISH) {
            return enBundles.get(resourceBundleName);
        } else {
            return ruBundles.get(resourceBundleName);
        }
    }

    // Получение сообщения по книге сообщений и коду
    public static String getMessage(String resourceBundleName, String key) {
        // This throws NullPointerException for an unknown bundle name and MissingResourceException
        // for a missing key.
        return getResourceBundle(resourceBundleName).getString(key);
    }

    public static Boolean getChangeLanguage() {
        return changeLanguage;
    }

    public static void setChangeLanguage(Boolean changeLanguage) {
        MessageUtil.changeLanguage = changeLanguage;
    }
}
