/*
 * Lazily reads comma-separated tag names from the "html.tags" key of classpath config.properties
 * on first request and keeps them for every later call through the shared INSTANCE.
 */
package com.velmeria.kaisa.provider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class HtmlTagProvider {
    public final static HtmlTagProvider INSTANCE = new HtmlTagProvider();

    private List<String> htmlTags;

    public List<String> getHtmlTags() {
        if (htmlTags == null) {
            synchronized (this) {
                if (htmlTags == null) {
                    try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("config.properties")) {
                        Properties prop = new Properties();
                        prop.load(is);
                        htmlTags = Arrays.asList(prop.getProperty("html.tags").split(","));
                    } catch (Exception e) {
                        // Any failure, such as a missing file or key, caches an empty list, so
                        // loading is never retried.
                        htmlTags = new ArrayList<>();
                    }
                }
            }
        }
        return htmlTags;
    }
}
