/*
 * Loads properties files by name, first from a folder named after the app with a "_config" suffix
 * and, failing that, from the classpath, and offers getters for keys in the main, auto-update,
 * database connection and image viewer files. The base folder (four levels above the classpath
 * root) and the app name (the folder two levels above it) are derived from the classpath root
 * location. These and several flags are cached in static fields on first use, and the report and
 * error folders are created when first requested.
 */
package com.velmeria.kaisa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PropertyHelper {

    public static Logger log = LogManager.getLogger(PropertyHelper.class);


    /**
     * Each cached field is filled once, on first use, and never reloaded, so later file edits are
     * seen only after a restart.
     */
    private static Properties imageViewerProperties;
    private static Boolean showWatermark;
    private static File tomcatFolder;
    private static String appName;
    private static String errorAccessImagePath;
    private static Boolean postgres;

    public static String getProperty(String path, String key) {
        return getProperty(path, key, null);
    }
    public static String getProperty(String path, String key, String value) {
        String property = null;
        Properties prop = getProperties(path);
        if (prop != null) {
            property = prop.getProperty(key, value);
        }
        return property;
    }

    /**
     * A file in the config folder wins over the classpath copy; a failure reading it is swallowed
     * and the classpath is tried next. A missing classpath resource yields a null stream, which
     * makes load throw; that is logged and null is returned, so callers must handle null.
     */
    public static Properties getProperties(String path) {
        if(getConfigFolder() != null && new File(getConfigFolder(), path).exists()) {
            try (InputStream is = new FileInputStream(new File(getConfigFolder(), path))) {
                Properties prop = new Properties();
                prop.load(is);
                return prop;
            } catch (Exception e) {
            }
        }
        try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            Properties prop = new Properties();
            prop.load(is);
            return prop;
        } catch (Exception e) {
            log.error("Error", e);
        }
        return null;
    }

    public static Boolean isPostgres() {
        if (postgres == null) {
            // Read once from the database connection file with "false" as default; any case of
            // "true" gives true.
            postgres = Boolean.parseBoolean(PropertyHelper.getConnectionProperty("postgres", "false").toLowerCase());
        }
        return postgres;
    }

    public static String getMainProperty(String key) {
        return getMainProperty(key, null);
    }
    public static String getMainProperty(String key, String value) {
        return getProperty("main.properties", key, value);
    }

    public static String getUpdateProperty(String key) {
        return getProperty("autoupdate.properties", key);
    }

    public static String getConnectionProperty(String key) {
        return getProperty("dbconnection.properties", key);
    }
    public static String getConnectionProperty(String key, String value) {
        return getProperty("dbconnection.properties", key, value);
    }

    /**
     * If config.properties can't be loaded an empty Properties is cached, so every lookup then
     * returns the default.
     */
    public static String getImgViewProps(String property, String defaultValue) {
        if(imageViewerProperties==null){
            imageViewerProperties = getProperties("config.properties");
            if(imageViewerProperties == null){
                imageViewerProperties = new Properties();
            }
        }
        return imageViewerProperties.getProperty(property, defaultValue);
    }

    public static boolean isShowWatermark() {
        if (showWatermark == null) {
            showWatermark = Boolean.parseBoolean(PropertyHelper.getMainProperty("show.watermark", "false").toLowerCase());
        }
        return showWatermark;
    }

    public static boolean isFreeSubscription() {
        String property = getMainProperty("free.subscription");
        // An absent, empty or non-true value gives false.
        return property != null && !property.isEmpty() && Boolean.parseBoolean(property.toLowerCase());
    }

    public static boolean isCheckRedirect() {
        String property = getMainProperty("check.redirect");
        return StringUtils.isNotEmpty(property) && Boolean.parseBoolean(property.toLowerCase());
    }

    public static String getUpdateFolder() {
        return new File(getTomcatFolder().getAbsolutePath(), getAppName() + "_update").getAbsolutePath();
    }

    /**
     * Missing folders are created with mkdirs; the path is returned even if creation fails.
     */
    public static String getReportFolder(){
        File file = new File(getTomcatFolder().getAbsolutePath(), getAppName() + "_report");
        if(!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String getErrorFolder(){
        File file = new File(getTomcatFolder().getAbsolutePath(), getAppName() + "_error");
        if(!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * Unlike the report and error folders this one is never created; null means no override
     * folder, so getProperties reads the classpath only.
     */
    public static String getConfigFolder(){
        File file = new File(getTomcatFolder().getAbsolutePath(), getAppName() + "_config");
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        return null;
    }

    public static File getTomcatFolder(){
        if(tomcatFolder == null) {
            // For a classpath root of /srv/server/webapps/app/WEB-INF/classes the four parents
            // lead to /srv/server, and getAppName's two parents lead to app.
            tomcatFolder = new File(URI.create(Thread.currentThread().getContextClassLoader().getResource("").toString()).getPath()).getParentFile().getParentFile().getParentFile().getParentFile();
        }
        return tomcatFolder;
    }

    public static String getAppName(){
        if(appName == null) {
            appName = new File(URI.create(Thread.currentThread().getContextClassLoader().getResource("").toString()).getPath()).getParentFile().getParentFile().getName();
        }
        return appName;
    }

    public static String getErrorAccessImagePath(){
        if(errorAccessImagePath == null) {
            // Unlike the two getters above, this builds the File from the URL string itself rather
            // than its URI path, then appends the image path to the folder two levels up.
            errorAccessImagePath = new File(Thread.currentThread().getContextClassLoader().getResource("").toString()).getParentFile().getParentFile().toString() + "/static/images/errorFile.jpg";
        }
        return errorAccessImagePath;
    }
}
