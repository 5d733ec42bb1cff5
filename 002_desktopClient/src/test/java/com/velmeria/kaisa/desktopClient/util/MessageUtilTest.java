/*
 * Checks that the message bundles the code relies on exist in every language. The first test scans
 * the main Java sources for literal getMessage("bundle", "key") calls and asks MessageUtil for
 * each pair under each Language value. The second test checks that each bundle with a
 * _ru.properties file has the same key set in Russian and English. Both tests switch MessageUtil's
 * language, which is shared static state, so it is reset after each test.
 */
package com.velmeria.kaisa.desktopClient.util;

import com.velmeria.kaisa.desktopClient.ui.Language;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Книги сообщений: каждый ключ, который код берёт через MessageUtil.getMessage("книга", "ключ"),
 * есть и в русской, и в английской книге
 */
public class MessageUtilTest {
    /**
     * Group 1 is the bundle (word characters) and group 2 is the key (anything up to a quote).
     * Calls whose arguments are variables or concatenations are not matched.
     */
    private static final Pattern GET_MESSAGE = Pattern.compile("getMessage\\(\\s*\"(\\w+)\"\\s*,\\s*\"([^\"]+)\"\\s*\\)");

    /**
     * Puts the language back to Russian so later tests do not run in whichever language a test
     * left set.
     */
    @After
    public void russianBack() {
        MessageUtil.setLanguage(Language.RUSSIAN);
    }

    @Test
    public void everyKeyOfTheCodeInBothLanguages() throws Exception {
        List<String[]> keys = new ArrayList<>();
        // The path is relative, so the test must run from the module root.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList())) {
                Matcher matcher = GET_MESSAGE.matcher(new String(Files.readAllBytes(file), "UTF-8"));
                while (matcher.find()) {
                    keys.add(new String[]{matcher.group(1), matcher.group(2)});
                }
            }
        }
        // This fails if the scan finds few calls, for example from a wrong working directory,
        // instead of passing with nothing checked.
        assertTrue(keys.size() > 500);
        for (Language language : Language.values()) {
            MessageUtil.setLanguage(language);
            for (String[] key : keys) {
                assertNotNull(key[0] + "." + key[1], MessageUtil.getMessage(key[0], key[1]));
            }
        }
        // The loop leaves the last Language set, so ruTitle switches back to Russian before
        // checking an actual Russian value.
        assertEquals("Ошибка", ruTitle());
    }

    @Test
    public void bundlesHaveTheSameKeysInBothLanguages() throws Exception {
        try (Stream<Path> files = Files.list(Paths.get("src/main/resources/bundles"))) {
            for (String name : files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith("_ru.properties")).collect(Collectors.toList())) {
                // Strips the suffix to get the bundle name, for example
                // errorMessages_ru.properties becomes errorMessages.
                String bundle = name.substring(0, name.length() - "_ru.properties".length());
                MessageUtil.setLanguage(Language.RUSSIAN);
                java.util.Set<String> ru = MessageUtil.getResourceBundle(bundle).keySet();
                MessageUtil.setLanguage(Language.ENGLISH);
                // The bundle name is the assertion message, so a failure names the bundle whose
                // keys differ.
                assertEquals(bundle, ru, MessageUtil.getResourceBundle(bundle).keySet());
            }
        }
    }

    private String ruTitle() {
        MessageUtil.setLanguage(Language.RUSSIAN);
        return MessageUtil.getMessage("errorMessages", "title");
    }
}
