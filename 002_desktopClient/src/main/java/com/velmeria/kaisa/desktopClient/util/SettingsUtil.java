/*
 * Gives the desktop client one static access point to three kinds of configuration: a local map
 * serialized in settings.dat, per-user Properties fetched from and saved to KaisaServer by
 * category, and application-wide properties loaded from the server in one batch. Each source is
 * loaded lazily or on demand and then cached in static fields, so later reads don't touch the disk
 * or server again until a value is replaced. Writes to settings.dat save the whole map at once,
 * and user-data writers change the cached Properties before pushing them back. Application
 * properties also drive the role limitation, stamping and button visibility checks.
 */
package com.velmeria.kaisa.desktopClient.util;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.service.FileService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SettingsUtil {

    public static Logger log = LogManager.getLogger(SettingsUtil.class);
    /**
     * Filled only by loadApplicationProperties; until then every getApplicationProperty call
     * returns its default.
     */
    private static Map<String, String> applicationProperties;

    public static final String LANGUAGEPROPERTY = "language"; // типы пользовательских свойств
    public static final String SEARCHCONDITIONPROPERTY = "search_condition";
    public static final String OBJECTATTRIBUTEVALUEPROPERTY = "object_attribute_value";
    public static final String USERPROPERTY = "user_property";
    public static final String FAVORITEOBJECTTYPEPROPERTY = "favorite_object_type_property";

    public static final String FAVORITEOBJECTTYPE = "favorite_object_type"; //ключи для понимания, какое свойства будем менять
    public static final String CLICKEDOBJECTTYPE = "clicked_object_type";

    public static final String REQUIRECOLOR = "LightCyan"; //цвета для отображения обязательных атрибутов, неактивных атрибутов и атрибутов задающих уникальность записи справочника
    public static final String UNIQUECOLOR = "LightPink";
    public static final String DISABLECOLOR = "LightGray";

    public final static String DEFAULT_CERTIFICATE = "defaultCertificate";
    public final static String FONT_SIZE = "fontSize";
    public final static String AUTO_SIGN = "autoSign";
    public final static String PFR_SIGN_IN_BROWSER = "miPfrSingInBrowser";
    public final static String USE_DEFAULT_PRINTER = "useDefaultPrinter";

    public final static String DEFAULT_PRINTER_NAME = "defaultPrinterName";
    public final static String DEFAULT_COPIES_COUNT = "defaultCopiesCount";
    public final static String SAVE_LAYOUT = "saveLayout";

    public final static String LAYOUT_FOLDER = "layoutFolder";

    public final static String SIMPLE_STYLE = "simpleStyle";

    public final static String SHOW_OPEN_OBJECT = "showOpenObject"; //открывать ли объект

    public final static String SHOW_START_PAGE = "show_start_page"; // отображать стартовую страницу
    public final static String SHOW_EMPTY_ATTRIBUTES = "show_empty_attributes"; //Показывать пустые атрибуты
    public final static String AUTO_SPLIT_SCREEN = "auto_split_screen"; //Автоматическое разделение сцены
    public final static String AUTO_GENERATE_DRAFT = "auto_generate_draft"; //Автоматическая генерация чернового изображения

    public final static String SHOW_IMAGE_VIEW_IN_WINDOW = "show_image_view_in_window"; //Показывать просмотр изображений в отдельном окне
    public final static String SHOW_IMAGE_IN_LIST = "show_image_in_list"; //показывать картинку объекта в списке
    public final static String OPEN_LINK_WITH_CTRL_CLICK = "open_link_on_ctrl_click"; // открывать ссылку с помощью ctrl + click
    public final static String SHOW_ID_OBJECT = "show_id_object"; // отображать Id объекта

    /**
     * Per-category caches for getUserData; each stays null until its category is first requested,
     * and is fetched again on later calls while the server returns null.
     */
    private static Properties userData;
    private static Properties languageUserData;
    private static Properties searchConditionUserData;
    private static Properties objectAttributeValueData;
    private static Properties favoriteObjectTypeData;

//*******************************************************************************************************************************************************
//Раздел настроек из файла settings.dat
    private static Map<String, String> settings;
    /**
     * Cached font scale where 0 means not yet read; putSetting resets it so the next getFontSize
     * picks up the stored value.
     */
    private static double fontSize = 0;

    private static Map<String, String> getSettings() {
        // Reads the file at most once per run; a missing file starts an empty map that
        // saveSettings later writes to settings.dat.
        if (settings == null) {
            File file = new File("settings.dat");
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file);
                        ObjectInputStream ois = new ObjectInputStream(fis)) {
                    // The file holds a Java-serialized map; the generic cast is unchecked, so a
                    // stored map with other key or value types only fails where a value is later
                    // used as a String.
                    settings = (Map<String, String>) ois.readObject();
                } catch (IOException | ClassNotFoundException ex) {
                    log.error("Error", ex);
                    // Any read failure still leaves a usable empty map, so later calls don't retry
                    // the file; the error dialog is posted with Platform.runLater so it runs on
                    // the JavaFX application thread whatever thread loads the settings.
                    settings = new HashMap<>();
                    Platform.runLater(() -> Dialogs.showError(23, ex));
                }
            } else {
                settings = new HashMap<>();
            }
        }
        return settings;
    }

    public static void saveSettings() {
        // Writes the whole map, not just the changed key.
        FileService.writeObjectToFile(getSettings(), new File("settings.dat"));
    }

    public static String getSetting(String key) {
        return getSettings().get(key);
    }

    public static Optional<String> getSettingOptional(String key) {
        String value = getSettings().get(key);
        return Optional.ofNullable(value);
    }

    public static String getSetting(String key, String defaultValue) {
        return getSettings().getOrDefault(key, defaultValue);
    }

    /**
     * Every put saves the file at once, so n puts mean n full writes of settings.dat.
     */
    public static void putSetting(String key, String value) {
        fontSize = 0;//чтобы считать новое значение
        getSettings().put(key, value);
        saveSettings();
    }

    public static double getFontSize() {
        // A stored value of 0 is parsed again on each call since 0 doubles as the not-loaded
        // marker; a missing setting gives a scale of 1, and non-numeric text makes
        // Double.parseDouble throw NumberFormatException.
        if (fontSize == 0) {
            String size = getSetting(FONT_SIZE);
            if (size != null) {
                fontSize = Double.parseDouble(size);
            } else {
                fontSize = 1;
            }
        }
        return fontSize;
    }

//*******************************************************************************************************************************************************
//Раздел настроек из Properties
//*******************************************************************************************************************************************************
    public static boolean isShowOpenObject() {
        // When the key is absent this flag reads false; any stored text other than "true" in any
        // letter case also reads as false.
        return Boolean.parseBoolean(getUserData(USERPROPERTY).getProperty(SHOW_OPEN_OBJECT, "false"));
    }

    //показывать картинку объекта в списке
    public static boolean isShowImageInList() {
        // Defaults to true when the key is absent.
        return Boolean.parseBoolean(getUserData(USERPROPERTY).getProperty(SHOW_IMAGE_IN_LIST, "true"));
    }

    // можно ли открыть ссылку с помощью ctrl + click
    public static boolean isOpenLinksWithCtrlButtonCLicked() {
        return Boolean.parseBoolean(getUserData(USERPROPERTY).getProperty(OPEN_LINK_WITH_CTRL_CLICK, "true"));
    }

    // отображать Id объекта
    public static boolean isShowIdObject() {
        return Boolean.parseBoolean(getUserData(USERPROPERTY).getProperty(SHOW_ID_OBJECT, "false"));
    }

    public static Properties getUserData(String propertyName) {
        // Language and search-condition names match ignoring case, the other three categories only
        // by exact case.
        if (propertyName.equalsIgnoreCase(LANGUAGEPROPERTY)) {
            if (languageUserData == null) {
                languageUserData = KaisaServer.getUserData(propertyName);
            }
            return languageUserData;
        } else if (propertyName.equalsIgnoreCase(SEARCHCONDITIONPROPERTY)) {
            if (searchConditionUserData == null) {
                searchConditionUserData = KaisaServer.getUserData(propertyName);
            }
            return searchConditionUserData;
        } else if (propertyName.equals(USERPROPERTY)) {
            if (userData == null) {
                userData = KaisaServer.getUserData(propertyName);
            }
            return userData;
        } else if (propertyName.equals(OBJECTATTRIBUTEVALUEPROPERTY)) {
            if (objectAttributeValueData == null) {
                objectAttributeValueData = KaisaServer.getUserData(propertyName);
            }
            return objectAttributeValueData;
        } else if (propertyName.equals(FAVORITEOBJECTTYPEPROPERTY)) {
            if (favoriteObjectTypeData == null) {
                favoriteObjectTypeData = KaisaServer.getUserData(propertyName);
            }
            return favoriteObjectTypeData;
        } else {
            // Unrecognised names get a fresh empty Properties that is not cached, so changes made
            // to it are not kept between calls.
            return new Properties();
        }
    }

//*******************************************************************************************************************************************************
    /**
     * Поместить параметр в свойства определенного типа для определенного
     * пользователя
     *
     * @param propertyName имя свойств
     * @param key имя параметра
     * @param value значение параметра
     * @return удалось ли сохранить параметр
     */
    public static boolean putUserDataProperty(String propertyName, Object key, Object value) {
        Properties properties = SettingsUtil.getUserData(propertyName);
        // The cached Properties is changed in place before saving, so if the server save fails the
        // new value stays in memory for this session while the method returns false.
        if (properties != null) {
            properties.put(key, value);
            if (!KaisaServer.saveUserData(propertyName, properties)) { //Сохраняем значение
                // The warning is posted to the JavaFX thread, while the null branch below shows
                // its dialog on the calling thread.
                Platform.runLater(()
                        -> Dialogs.showWarning(
                                MessageUtil.getMessage("errorMessages",
                                        "title"),
                                MessageUtil.getMessage("errorMessages",
                                        "saveUserDataServerError")));
                return false;
            }
        } else {
            Dialogs.showWarning(MessageUtil.getMessage("errorMessages",
                    "title"),
                    MessageUtil.getMessage("errorMessages",
                            "saveUserDataNullError"));
            return false;
        }
        return true;
    }

    /**
     * Удалить параметр из свойств определенного типа для определенного
     * пользователя
     *
     * @param propertyName имя свойств
     * @param key имя параметра
     * @return удалось ли сохранить изменения
     */
    public static boolean removeUserDataProperty(String propertyName, Object key) {
        Properties properties = SettingsUtil.getUserData(propertyName);
        if (properties != null) {
            properties.remove(key);
            if (!KaisaServer.saveUserData(propertyName, properties)) { //Сохраняем значение
                // Unlike putUserDataProperty, this failure warning is shown directly on the
                // calling thread rather than through Platform.runLater; as there, the removal
                // stays in the cached Properties even when saving fails.
                Dialogs.showWarning(
                        MessageUtil.getMessage("errorMessages",
                                "title"),
                        MessageUtil.getMessage("errorMessages",
                                "saveUserDataServerError"));
                return false;
            }
        } else {
            Dialogs.showWarning(MessageUtil.getMessage("errorMessages",
                    "title"),
                    MessageUtil.getMessage("errorMessages",
                            "saveUserDataNullError"));
            return false;
        }
        return true;
    }

//*******************************************************************************************************************************************************
//  РАЗДЕЛ ПОЛУЧЕНИЯ СВОЙСТВ
//*******************************************************************************************************************************************************
    public static void loadApplicationProperties() {
        // Replaces the whole map each time; reads made before the first call fall back to their
        // defaults.
        applicationProperties = KaisaServer.getAllProperties();
    }

    public static String getApplicationProperty(String key, String defaultValue) {
        // A missing key and a key mapped to null both give the default.
        if (applicationProperties != null) {
            String value = applicationProperties.get(key);
            if (value != null) {
                return value;
            }
        }
        return defaultValue;
    }

    public static String getApplicationProperty(String key) {
        return getApplicationProperty(key, null);
    }

    public static Optional<String> getApplicationPropertyOptional(String key) {
        return Optional.ofNullable(getApplicationProperty(key, null));
    }

    /**
     * Проверяет, есть ли ограничения для роли пользователя
     *
     * @param objType исходный тип объекта
     * @param attr исходный атрибут
     * @param limitation ограничения для ролей
     * @return есть ли ограничения или нет
     */
    public static boolean isThereLimitationForRole(String objType, String attr, String limitation) {

        boolean result = false;
        String userRole = Loader.getUser().getUserRole().getSystemName();
        // The property is a comma-separated list of entries, each a role name followed by
        // semicolon-separated specs; a missing property splits into one empty entry.
        List<String> roles = Arrays.asList(SettingsUtil.getApplicationProperty(limitation, "").split(","));
        for (String res : roles) {

            // Checked at the top because the breaks in the inner spec loop leave only that loop,
            // so a match found there stops the outer loop on its next pass.
            if (result) {
                break;
            }

            // A case-sensitive substring filter runs first; entries that pass then compare their
            // role part ignoring case, so an entry whose role differs from the user's only in
            // letter case is skipped here.
            if (!res.contains(userRole)) {
                continue;
            }

            String[] rolesNObj = res.split(";");
            if (!rolesNObj[0].equalsIgnoreCase(userRole)) {
                continue;
            }

            // An entry with only a role limits that role for every type and attribute.
            if (rolesNObj.length <= 1) {
                result = true;
                break;
            }

            // Spec forms: "type-a.b" limits attributes a and b of that type, "-a.b" limits them
            // for any type, and a bare "type" limits the whole type; types compare ignoring case,
            // attributes by exact case. Example: role admin with entry "admin;doc-title.date",
            // objType "DOC" and attr "date" give true, attr "Date" gives false.
            for (int i = 1; i < rolesNObj.length; i++) {

                int defisIndex = rolesNObj[i].indexOf("-");

                /* Гифен внутри строки: тип объекта и его атрибуты */
                if (defisIndex > 0) {
                    if (rolesNObj[i].substring(0, defisIndex).equalsIgnoreCase(objType)) {
                        List<String> attrs = Arrays.asList(rolesNObj[i].substring(defisIndex + 1).split("\\."));
                        if (attrs.contains(attr)) {
                            result = true;
                            break;
                        }
                    }
                } else /* Гифен находится вначале строки - атрибуты для всех типов объектов */ if (defisIndex == 0) {
                    List<String> attrs = Arrays.asList(rolesNObj[i].substring(defisIndex + 1).split("\\."));
                    if (attrs.contains(attr)) {
                        result = true;
                        break;
                    }
                } else if (defisIndex < 0) {
                    if (rolesNObj[i].equalsIgnoreCase(objType)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Определяет является ли роль, из свойста "show.update.exhibitions.button.for.roles",текущей ролью пользователя
     *
     * @return входит ли текущая роль в список ролей
     */
    public static boolean isShowUpdateExhibitionsButton() {

        // Получили из настроечного файла список ролей
        String rolesLimitation = SettingsUtil.getApplicationProperty("show.update.exhibitions.button.for.roles", "");
        rolesLimitation = rolesLimitation.replaceAll(" ", ""); // на всякий случай убираем всевозможные пробелы
        if (rolesLimitation.equals("")) {
            return false;
        }
        // Формируем список ролей
        List<String> roles = Arrays.asList(rolesLimitation.split(","));
        // Получили текущую роль
        String userRole = Loader.getUser().getUserRole().getSystemName();
        // Проверяем есть ли текущая роль в списке
        return roles.contains(userRole);
    }

    /**
     * Проверяет необходимость установки отметки об эл. подписи
     *
     * @param attributeId ID атрибута
     * @return необходимость проставления отметки об эл. подписи
     */
    public static boolean setStampOnTheFile(Long attributeId) {
        String attributes = getApplicationProperty("signStampIds", "");
        // The regex splits on commas with any spaces around them, so "12 , 34" gives ["12", "34"]
        // and id 34 returns true; a null attributeId throws NullPointerException.
        List<String> listAttributes = Arrays.asList(attributes.split(" *, *"));
        return listAttributes.contains(attributeId.toString());

    }

    /**
     * Проверяет необходимость создания кнопки переупорядочивания для групповых
     * атрибутов
     *
     * @param groupId ID группового атрибута
     * @return необходимость создания кнопки переупорядочивания
     */
    public static boolean showResortButtonForGroupAttribute(Long groupId) {
        String regexMasks = getApplicationProperty("resort.button", "");
        // No splitting here: the result is true whenever the decimal text of groupId occurs
        // anywhere in the raw value.
        return regexMasks.contains(groupId.toString());
    }

    /* Вернуть множество уникальных значений свойства по ключу key */
    public static Set<String> getSetOfApplicationProperties(String key, String delimiter) {
        Set<String> properties = new HashSet<>();
        // A missing or empty property gives an empty set without splitting.
        if (StringUtils.isEmpty(SettingsUtil.getApplicationProperty(key, ""))) {
            return properties;
        }

        // The delimiter is a regular expression for String.split, and items are trimmed, so "a,
        // b,a" with "," yields {a, b}.
        for (String s : SettingsUtil.getApplicationProperty(key).split(delimiter)) {
            properties.add(s.trim());
        }
        return properties;
    }

    /* Вернуть множество уникальных значений свойства по ключу key и проверить их на содержание value */
    public static boolean isPropertiesContainsValue(String key, String delimiter, String value) {
        Set<String> properties = getSetOfApplicationProperties(key, delimiter);
        // Stored items are trimmed but value is compared as given, so surrounding spaces in value
        // prevent a match.
        return properties.contains(value);
    }
}
