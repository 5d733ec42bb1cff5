package com.velmeria.kaisa.desktopClient.util;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.setting.SettingGroupData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneContainerData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.model.AF5InstanceInfo;
import com.velmeria.kaisa.desktopClient.ui.docking.object.BaseObjectPane;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Класс представляет вспомогательные методы для реализации конкретных функций форм "AF5". Также
 * тут хранятся константы, используемые в классах только этого функционала. Тут же объявляются все
 * мапы. Мапы заполняются при первом обращении.
 *
 * <p>Все объекты, закрепленные за мапами, следует заполнять по образцу.
 */
public class AF5Util
{
    /**
     * Логгер
     */
    private static Logger log = LogManager.getLogger(AF5Util.class);

    /**
     * Хранит соответствие классов документов старых форм классам документов новых форм. Используется
     * для всех АФ5.
     */
    private static HashMap<String, String> logavTypeTransformations;
    /**
     * Хранит соответствие системных имен типов фондов и их ID. Используется для всех АФ5.
     */
    private static Map<String, Long> logavTypeFondMap;
    /**
     * Хранит соответствие системных имен типов носителей и их ID. Используется для всех АФ5.
     */
    private static Map<String, Long> logavTypeMediaMap;
    /**
     * Хранит соответствие систесмных имен и ID состояний. Используется для всех АФ5.
     */
    private static Map<String, Long> typeConditionMap;

    /**
     * Зарезервированное наименование для документа МЧД. Используется для всех АФ5.
     */
    private static final String logavMchdDocs = "MCHD";
    /**
     * Зарезервированное наименование для документа объединяющего все электронные документы.
     * Используется для всех АФ5.
     */
    private static final String logavTotalElectronicName = "TOTALEDOCS";
    /**
     * Зарезервированное наименование для определения наличие документа типа 'Бумага'. Используется
     * для всех АФ5.
     */
    private static final String logavTraditionalTypeDesignation = "PAPER";
    /**
     * Зарезервированное наименование для определения наличие документа типа 'Электронный носитель'.
     * Используется для всех АФ5.
     */
    private static final String logavElectronicTypeDesignation = "ELECTR";
    /**
     * Зарезервированное наименование для указания, что переданное значение имеет неприемлемый тип.
     * Используется для всех АФ5.
     */
    private static final String logavUnacceptableType = "NOT_ALLOWED";

    /**
     * Список всех наименований документов старых форм, имеющих тип хранения "Бумага". Используется
     * для всех АФ5.
     */
    private static final List<String> logavTraditionalDocsNames =
            Arrays.asList(
                    "LPDOCPAPER",
                    "LSDOCPAPER",
                    "UDOCPAPER",
                    "NTDDOCPAPER",
                    "KAUDIODOC",
                    "MICROFORMS",
                    "FNAUDIODOC",
                    "FTAUDIODOC",
                    "VAUDIODOC");
    /**
     * Список всех наименований документов старых форм, имеющих тип хранения "Электронный носитель".
     * Документ с кодом <code>logavTotalElectronicName</code> в этот список не попадает. Используется
     * для всех АФ5.
     */
    private static final List<String> logavRealElectronicDocsNames =
            Arrays.asList("VEDOCS", "KEDOCS", "NTDEDOCS", "FNEDOCS", "FTEDOCS");
    /**
     * Хранит системные имена полей, являющихся суммирующими полями паспорта. Используется для всех
     * АФ5.
     */
    private static final List<String> logavNewPassportAutomaticTotalFields =
            Arrays.asList("NUMBFUND", "INVTRADITION", "INVENTFULL", "NUMBERDOC", "FUNDSNUMB");
    /**
     * Хранит системные имена суммирующих типов.
     */
    private static final List<String> totalTypes =
            Arrays.asList("TOTALAUDIODOC", "TOTALEDOCS", "TOTALDOCPAPER", "TOTAL");
    /**
     * Хранит системные имена состояний (A-L).
     */
    private static final List<String> conditionSystemNames =
            Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L");
    /**
     * Хранит соответствие системных имен групп новых паспортов и общих групп архива.
     */
    private static Map<String, String> logavNewPassportGrMap;
    /**
     * Содержит список системных имён групп вида деятельности Новосибирского филиала.
     */
    private static List<String> novosibActivityGroups;
    /**
     * Содержит соответствие системных имён групп вида деятельности Новосибирского филиала и
     * списков дополнительных шифров.
     */
    private static Map<String, List<String>> novosibActivityCodeAdditionalSysnames;
    /**
     * Содержит в себе обозначения типов работ вида деятельности Новосибирского филиала и их ID.
     */
    private static Map<String, Long> novosibActivityWorkTypes;

    /**
     * Возвращает мапу для хранения соотвествий системных имен групп для новых паспортов и общей
     * группы архива. Должна зполняться по образцу.
     *
     * @return синлгтон мапа {@link AF5Util#logavNewPassportGrMap}
     */
    public static synchronized Map<String, String> getLogavNewPassportGrMap() {
        // Lazy creation under the class lock. The returned map is shared and mutable, so changes
        // made by callers are seen everywhere.
        if (logavNewPassportGrMap == null) {
            logavNewPassportGrMap = new LinkedHashMap<>();
            logavNewPassportGrMap.put("ARCHDOC", "ARCHIVALDOCUM");
            logavNewPassportGrMap.put("SOSTAVSF", "INSURANCEFUND");
            logavNewPassportGrMap.put("NSA", "ARCHIVALUNIT");
        }
        return logavNewPassportGrMap;
    }

    /**
     * Возвращает список системных имён групп вида деятельности Новосибирского филиала. Должен
     * зполняться по образцу.
     *
     * @return синглтон список {@link AF5Util#novosibActivityGroups}
     */
    public static synchronized List<String> getNovosibActivityGroups() {
        if (novosibActivityGroups == null) {
            novosibActivityGroups = new ArrayList<>();
            novosibActivityGroups.add("STORAGEDOC");
            novosibActivityGroups.add("FORMATION");
            novosibActivityGroups.add("CREATEBD");
            novosibActivityGroups.add("INFOSERVICES");
            novosibActivityGroups.add("MATERIALBD");
        }
        return novosibActivityGroups;
    }

    /**
     * Возвращает мапу соответствия групп вида деятельности Новосибирского филиала и списков
     * дополнительных шифров. При создании списки пусты.
     *
     * @return синглтон мапа {@link AF5Util#novosibActivityCodeAdditionalSysnames}
     */
    public static synchronized Map<String, List<String>> getNovosibActivityCodeAdditionalSysnames() {
        // Each group gets its own empty list for callers to fill. The lists are shared through
        // this single map.
        if (novosibActivityCodeAdditionalSysnames == null) {
            novosibActivityCodeAdditionalSysnames = new LinkedHashMap<>();
            novosibActivityCodeAdditionalSysnames.putIfAbsent("STORAGEDOC", new ArrayList<>());
            novosibActivityCodeAdditionalSysnames.putIfAbsent("FORMATION", new ArrayList<>());
            novosibActivityCodeAdditionalSysnames.putIfAbsent("CREATEBD", new ArrayList<>());
            novosibActivityCodeAdditionalSysnames.putIfAbsent("INFOSERVICES", new ArrayList<>());
            novosibActivityCodeAdditionalSysnames.putIfAbsent("MATERIALBD", new ArrayList<>());
        }
        return novosibActivityCodeAdditionalSysnames;
    }

    /**
     * Возвращает мапу для хранения наименования типов работ и их ID. Мапа заполняется при первом
     * обращении методом {@link AF5Util#fillIdDictionaryMap(Map, ObjType, String)}.
     *
     * @return синглтон мапа {@link AF5Util#novosibActivityWorkTypes}
     */
    public static synchronized Map<String, Long> getNovosibActivityWorkTypes() {
        // As with the other dictionaries, a missing TYPEWORK type or a failed load leaves a
        // permanently empty map. Keys are upper-cased CODESTR values.
        if (novosibActivityWorkTypes == null) {
            novosibActivityWorkTypes = new LinkedHashMap<>();
            ObjType objType = KaisaServer.getObjectTypeBySystemName("TYPEWORK");
            if (objType != null) {
                novosibActivityWorkTypes =
                        fillIdDictionaryMap(novosibActivityWorkTypes, objType, "CODESTR");
            }
        }
        return novosibActivityWorkTypes;
    }

    /**
     * Возвращает мапу для преобразования наименование класса документов старых форм и наименование
     * класса документов новых паспортов. Мапа при первом создании заполняется бумажными классами
     * документов и соответствием МЧД суммирующему электронному классу.
     *
     * @return синглтон мапа {@link AF5Util#logavTypeTransformations}
     */
    private static synchronized HashMap<String, String> getLogavTypeTransformations()
    {
        if (logavTypeTransformations == null)
        {
            // The field is declared as HashMap but built as a LinkedHashMap, so iteration follows
            // insertion order: the paper names first, then MCHD.
            // getLogavArchiveClassByTypefondClass depends on this order when it takes the first
            // matching key. Paper names map to themselves, and MCHD maps to TOTALEDOCS.
            logavTypeTransformations = new LinkedHashMap<>();
            logavTraditionalDocsNames.forEach((v) -> logavTypeTransformations.putIfAbsent(v, v));
            logavTypeTransformations.putIfAbsent(
                    logavMchdDocs, logavTotalElectronicName);
        }
        return logavTypeTransformations;
    }

    /**
     * Если у класса документов присутствует атрибут с дефолтным именем, возвращает его, иначе
     * возвращает атрибут с именем бэкапа. Таким образом предусматривается возможность переименовать
     * атрибуты в классах без переделки всего функционала.
     *
     * @param logavType класс документов для извлечения
     * @param defaultName наименование основного поля
     * @param backupName наименование резервного поля
     * @return искомый атрибут
     */
    private static Attribute getLogavAttribute(
            ObjType logavType, String defaultName, String backupName) {
        // Only the default name is checked for existence. The backup attribute is returned without
        // any check.
        return logavType.getAttributeBySystemName(
                logavType.getAttributeBySystemName(defaultName) != null
                        ? defaultName
                        : backupName);
    }

    /**
     * Проверяет, поддерживает ли документ тип хранения "Бумага".
     *
     * @param obj документ, подлежащий проверке
     * @param objType класс документа
     * @return true, если тип хранения - бумага
     */
    public static boolean isUsingTraditional(Obj obj, ObjType objType) {
        return isUsingType(
                obj, objType, "CONVENTIONAL", "CONVENTIONAL", logavTraditionalTypeDesignation);
    }

    /**
     * Проверяет, поддерживает ли документ тип хранения "Электронный носитель".
     *
     * @param obj документ, подлежащий проверке
     * @param objType класс документа
     * @return true, если тип хранения - электронный носитель
     */
    public static boolean isUsingElectronic(Obj obj, ObjType objType) {
        return isUsingType(
                obj, objType, "ELECTRONDOC", "ELECTRONMEDIA", logavElectronicTypeDesignation);
    }

    /**
     * Выясняет, поддерживает ли документ определённый тип хранения. Проверяется наличие
     * значения "Да" в атрибуте, указанном в <code>presentAttributeDefaultName</code> и
     * <code>presentAttributeBackupName</code>, либо в атрибуте "Носитель" этого документа наличие
     * типа, идентификатор которого указан в мапе <code>getLogavTypeMediaMap()</code> под ключом
     * <code>typeDesignation</code>.
     *
     * @param obj документ, подлежащий проверке
     * @param objType класс документа
     * @param presentAttributeDefaultName атрибут наличия (дефолтное наименование)
     * @param presentAttributeBackupName резервное наименование
     * @param typeDesignation зарезервированное значение типа носителя
     * @return true, если документ имеет данный тип хранения
     */
    private static boolean isUsingType(
            Obj obj,
            ObjType objType,
            String presentAttributeDefaultName,
            String presentAttributeBackupName,
            String typeDesignation) {
        Attribute typeAttribute = getLogavAttribute(objType, "TYPECARRIER", "TYPEMEDIA");
        Attribute presentAttribute =
                getLogavAttribute(
                        objType, presentAttributeDefaultName, presentAttributeBackupName);
        String typeId =
                KaisaServer.getTextAttributeValue(obj.getId(), typeAttribute.getId(), 1L);
        // A missing presence value becomes an empty string, so the comparison below needs no null
        // check.
        String present =
                Objects.toString(
                        KaisaServer.getFullTextAttributeValue(
                                obj.getId(), presentAttribute.getId(), 1L),
                        "");
        // The presence flag is compared case-insensitively with "да". Otherwise the carrier value,
        // stored as the text of an ID, must equal the mapped ID: if PAPER maps to 15, only "15"
        // matches. If the designation is absent from the map, the value is compared with "-1".
        return present.equalsIgnoreCase("да")
                || (StringUtils.isNotEmpty(typeId)
                        && typeId.equalsIgnoreCase(
                                String.valueOf(
                                        getLogavTypeMediaMap()
                                                .getOrDefault(
                                                        typeDesignation, -1L))));
    }

    /**
     * Возвращает список классов документов старых форм для конкретного класса документа нового
     * паспорта. Используется для всех АФ5.
     *
     * @param code изучаемый класс документа
     * @return список классов документов старых форм, соотвествующих классу документа нового паспорта
     */
    public static List<String> getLogavPassportDocClasses(String code)
    {
        List<String> result = new ArrayList<>(0);
        HashMap<String, String> transformations = getLogavTypeTransformations();
        // The code is replaced by its mapped value, and codes that are not keys give an empty
        // list. For example, "MCHD" gives the five real electronic names, "UDOCPAPER" gives
        // ["UDOCPAPER"], and "VEDOCS" gives [].
        code = transformations.get(code);
        if (code == null)
        {
            return result;
        }

        if (code.equalsIgnoreCase(logavTotalElectronicName))
        {
            result.addAll(logavRealElectronicDocsNames.stream().collect(Collectors.toList()));
        } else
        {
            result.add(code);
        }
        return result;
    }

    /**
     * Возвращает отфильтрованный список классов документов старых форм в зависимости от параметров
     * формы, для которой производится поиск. Электронные классы заменяются на
     * <code>logavUnacceptableType</code>, если форма не использует электронные носители.
     * Используется для всех АФ5.
     *
     * @param codes список классов документов старых форм
     * @param info настройки вызываемой формы
     * @return отфильтрованный список классов документов старых форм
     */
    public static List<String> getLogavFilteredDocClasses(
            List<String> codes, AF5InstanceInfo info)
    {
        // Electronic names are replaced rather than removed, so the list keeps its size and order.
        // Without electronic use, ["VEDOCS","UDOCPAPER"] becomes ["NOT_ALLOWED","UDOCPAPER"].
        return codes.stream()
                .map(
                        (v) ->
                                !info.isUsesElectronic()
                                                && logavRealElectronicDocsNames.contains(v)
                                        ? logavUnacceptableType
                                        : v)
                .collect(Collectors.toList());
    }

    /**
     * Возвращает класс документа старых форм, соответствующий классу документа нового паспорта,
     * или пустую строку, если соответствия нет.
     *
     * @param typeFondName системное имя класса документа нового паспорта
     * @return класс документа старых форм
     */
    public static String getLogavArchiveClassByTypefondClass(String typeFondName)
    {
        HashMap<String, String> transformations = getLogavTypeTransformations();
        // This is a reverse lookup: "TOTALEDOCS" gives "MCHD", and a paper name gives itself. If
        // several keys share a value, the first in insertion order wins.
        if (transformations.containsValue(typeFondName))
        {
            return transformations
                    .entrySet()
                    .stream()
                    .filter(entry -> Objects.equals(entry.getValue(), typeFondName))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList())
                    .get(0);
        }
        return "";
    }

    /**
     * Возвращает мапу для соотвествия типов фондов и их ID. Мапа заполняется только при первом
     * обращении - методом {@link AF5Util#fillIdDictionaryMap(Map, ObjType)}. Используется во
     * <code>getLogavTypeNameById</code> и <code>getLogavTypeIdByName</code>.
     *
     * @return синглтон мапа {@link AF5Util#logavTypeFondMap}
     */
    private static synchronized Map<String, Long> getLogavTypeFondMap() {
        if (logavTypeFondMap == null) {
            logavTypeFondMap = new HashMap<>();
            ObjType objType = KaisaServer.getObjectTypeBySystemName("TYPEFOND");
            if (objType != null) {
                logavTypeFondMap = fillIdDictionaryMap(logavTypeFondMap, objType);
            }
        }
        // The empty map is stored before the server lookup. If the type is missing or loading
        // fails, the map stays empty and non-null, so it is never loaded again during the process.
        return logavTypeFondMap;
    }

    /**
     * Возвращает мапу для соотвествия типов носителей и их ID. Мапа заполняется только при первом
     * обращении - методом {@link AF5Util#fillIdDictionaryMap(Map, ObjType)}. Используется в
     * <code>isUsingType</code>.
     *
     * @return синглтон мапа {@link AF5Util#logavTypeMediaMap}
     */
    private static synchronized Map<String, Long> getLogavTypeMediaMap() {
        if (logavTypeMediaMap == null) {
            logavTypeMediaMap = new HashMap<>();
            ObjType objType = KaisaServer.getObjectTypeBySystemName("TYPEMEDIA");
            if (objType != null) {
                logavTypeMediaMap = fillIdDictionaryMap(logavTypeMediaMap, objType);
            }
        }
        return logavTypeMediaMap;
    }

    /**
     * Возвращает мапу для соотвествия системных имен типов состояний и их ID. Мапа заполняется
     * только при первом обращении - методом {@link AF5Util#fillIdDictionaryMap(Map, ObjType)}.
     * Используется во <code>getConditionTypeNameById</code> и <code>getConditionTypeIdByName</code>.
     *
     * @return синглтон мапа {@link AF5Util#typeConditionMap}
     */
    private static synchronized Map<String, Long> getTypeConditionMap() {
        if (typeConditionMap == null) {
            typeConditionMap = new HashMap<>();
            ObjType objType = KaisaServer.getObjectTypeBySystemName("CONDITIONUNITS");
            if (objType != null) {
                typeConditionMap = fillIdDictionaryMap(typeConditionMap, objType);
            }
        }
        return typeConditionMap;
    }

    /**
     * Заполняет мапу. Также учитывает возможную замену "SYSNAME" на "SYSTEMNAME".
     * На основе полученного класса документа заполняет указанную мапу данными.
     *
     * @param targetMap мапа, которую необходимо заполнить
     * @param objType класс документа, объекты которого загружаются
     * @return заполненная мапа
     */
    private static Map<String, Long> fillIdDictionaryMap(
            Map<String, Long> targetMap, ObjType objType) {
        // SYSNAME is preferred and SYSTEMNAME is the fallback. If neither exists, the map is
        // returned unchanged.
        Attribute sysnameAttribute =
                (objType.getAttributeBySystemName("SYSNAME") == null
                        ? objType.getAttributeBySystemName("SYSTEMNAME")
                        : objType.getAttributeBySystemName("SYSNAME"));
        if (sysnameAttribute != null) {
            SearchParamCollection searchParamCollection = new SearchParamCollection();
            searchParamCollection.addSearchParam(
                    new SearchParam(sysnameAttribute.getId(), 2162L, null));
            try {
                // Page 1 with Integer.MAX_VALUE as the page size fetches every object in one
                // request. Only the main list attribute and the name attribute are loaded.
                List<Obj> objs =
                        KaisaServer.getObjectsList(
                                objType,
                                1,
                                Integer.MAX_VALUE,
                                searchParamCollection,
                                null,
                                "list",
                                Arrays.asList(
                                        objType.getMainListAttribute().getId(),
                                        sysnameAttribute.getId()));
                if (objs != null && !objs.isEmpty()) {
                    // Keys are upper-cased, and putIfAbsent keeps the first object for a name.
                    // "Fond" and "FOND" therefore collapse into one entry. An exception here,
                    // including a null string value, is caught below. Entries added before it
                    // stay, so the map can be left partly filled.
                    objs.forEach(
                            (e) ->
                                    targetMap.putIfAbsent(
                                            e.getStringValue(sysnameAttribute.getId())
                                                    .toUpperCase(),
                                            e.getId()));
                }
            } catch (Exception e) {
                log.error("Ошибка получения id типа документа");
                // The error dialog is posted to the JavaFX thread because the map may be filled
                // from another thread.
                Platform.runLater(() -> Dialogs.showError(41, e));
            }
        }
        return targetMap;
    }

    /**
     * Заполняет мапу. Учитывает необходимость ручного указания системного имени. На основе
     * полученного класса документа заполняет указанную мапу данными.
     *
     * @param targetMap мапа, которую необходимо заполнить
     * @param objType класс документа, объекты которого загружаются
     * @param sysnameAttribute системное имя атрибута, значения которого становятся ключами
     * @return заполненная мапа
     */
    private static Map<String, Long> fillIdDictionaryMap(
            Map<String, Long> targetMap, ObjType objType, String sysnameAttribute) {
        // There is no fallback here: the caller must give the exact attribute name, or the map is
        // returned unchanged.
        Attribute sysnameAttr = objType.getAttributeBySystemName(sysnameAttribute);
        if (sysnameAttr != null) {
            SearchParamCollection searchParamCollection = new SearchParamCollection();
            searchParamCollection.addSearchParam(
                    new SearchParam(sysnameAttr.getId(), 2162L, null));
            try {
                List<Obj> objs =
                        KaisaServer.getObjectsList(
                                objType,
                                1,
                                Integer.MAX_VALUE,
                                searchParamCollection,
                                null,
                                "list",
                                Arrays.asList(
                                        objType.getMainListAttribute().getId(),
                                        sysnameAttr.getId()));
                if (objs != null && !objs.isEmpty()) {
                    objs.forEach(
                            (e) ->
                                    targetMap.putIfAbsent(
                                            e.getStringValue(sysnameAttr.getId()).toUpperCase(),
                                            e.getId()));
                }
            } catch (Exception e) {
                log.error("Ошибка получения id типа документа");
                Platform.runLater(() -> Dialogs.showError(41, e));
            }
        }
        return targetMap;
    }

    /**
     * Выполняет поиск по <code>getLogavTypeFondMap</code>. На выходе выдает системное имя, которое
     * отвечает искомому ID или null
     *
     * @param id ID для поиска
     * @return системное имя класса, отвечающее данному ID
     */
    public static String getLogavTypeNameById(Long id) {
        // This scans every entry. It returns null both when nothing matches and when more than one
        // name shares the ID.
        List<String> values =
                getLogavTypeFondMap()
                        .entrySet()
                        .stream()
                        .filter(entry -> Objects.equals(entry.getValue(), id))
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toList());
        return values.size() == 1 ? values.get(0) : null;
    }

    /**
     * Выполняет поиск по <code>getLogavTypeFondMap</code>. На выходе выдает ID, который отвечает
     * данному системному имени или null.
     *
     * @param name системное имя, к которому необходимо искать
     * @return ID класса, отвечающий данному системному имени
     */
    public static Long getLogavTypeIdByName(String name) {
        // Keys are stored upper-cased, so the name must be upper-case to be found.
        return getLogavTypeFondMap().get(name);
    }

    /**
     * Выполняет поиск по <code>getTypeConditionMap</code>. На выходе выдает системное имя, которое
     * отвечает искомому ID или null
     *
     * @param id ID для поиска
     * @return системное имя класса, отвечающее данному ID
     */
    public static String getConditionTypeNameById(Long id) {
        List<String> values =
                getTypeConditionMap()
                        .entrySet()
                        .stream()
                        .filter(entry -> Objects.equals(entry.getValue(), id))
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toList());
        return values.size() == 1 ? values.get(0) : null;
    }

    /**
     * Выполняет поиск по <code>getTypeConditionMap</code>. На выходе выдает ID, который отвечает
     * данному системному имени или null.
     *
     * @param name системное имя, к которому необходимо искать
     * @return ID класса, отвечающий данному системному имени
     */
    public static Long getConditionTypeIdByName(String name) {
        // Keys are stored upper-cased, so the name must be upper-case to be found.
        return getTypeConditionMap().get(name);
    }

    /**
     * Метод для преобразования имени класса электронного экземпляра в имя класса
     * бумажного.
     *
     * @param systemName исходное имя
     * @return искомое имя
     */
    public static String transformElectronicSystemName(String systemName) {
        // The look-behind step must run first, so that NTD names become paper names rather than
        // audio names. For example, "NTDEDOCS" becomes "NTDDOCPAPER", "VEDOCS" becomes "VAUDIODOC"
        // and "FNEDOCS" becomes "FNAUDIODOC".
        return systemName.replaceAll("(?<=NTD)EDOCS", "DOCPAPER").replace("EDOCS", "AUDIODOC");
    }

    /**
     * Выясняет, является ли данный экран экраном физического состояния АФ5: экран класса STOCKS
     * или INVENTORIES, контейнер которого является группой и содержит атрибуты кода и количества
     * состояния в группе состояния.
     *
     * @param objectPane экран объекта
     * @param settingPaneContainerData проверяемый контейнер настроек
     * @return истину, если данный экран является экраном физического состояния
     */
    public static boolean isAF5PhysicalCondition(
            BaseObjectPane objectPane, SettingPaneContainerData settingPaneContainerData)
    {
        // Class names are compared case-insensitively. STOCKS and INVENTORIES each use their own
        // settings keys.
        var isStockCondition =
                objectPane.getObjType().getSystemName().equalsIgnoreCase("STOCKS")
                        && isAF5PhysicalConditionCorrectAttr(
                                settingPaneContainerData,
                                getConditionGroupName(true),
                                getConditionCodeAttributeName(true),
                                getConditionQuantityAttributeName(true));
        var isInventoryCondition =
                objectPane.getObjType().getSystemName().equalsIgnoreCase("INVENTORIES")
                        && isAF5PhysicalConditionCorrectAttr(
                                settingPaneContainerData,
                                getConditionGroupName(false),
                                getConditionCodeAttributeName(false),
                                getConditionQuantityAttributeName(false));
        return isStockCondition || isInventoryCondition;
    }

    /**
     * Выполняет проверку на то, что контейнер, полученный в качестве аргумента, содержит заданную
     * группу и поля в ней.
     *
     * @param settingPaneContainerData проверяемый контейнер
     * @param groupName наименование искомой группы
     * @param typeAttrName наименование первого поля
     * @param quantityAttrName наименование второго поля
     * @return истину, если оба аттрибута нашлись и контейнер является группой
     */
    private static boolean isAF5PhysicalConditionCorrectAttr(
            SettingPaneContainerData settingPaneContainerData,
            String groupName,
            String typeAttrName,
            String quantityAttrName)
    {
        // Both attributes must belong to the named group, and they may be separate entries. A
        // container that is not a group always gives false.
        if (settingPaneContainerData instanceof SettingGroupData)
        {
            return (((SettingGroupData) settingPaneContainerData)
                            .getSettingAttributeDatas()
                            .stream()
                            .anyMatch(
                                    e ->
                                            (e.getSettingContainer()
                                                            .getAttribute()
                                                            .getGroup()
                                                            .getSystemName()
                                                            .equalsIgnoreCase(groupName))
                                                    && (e.getSettingContainer()
                                                            .getAttribute()
                                                            .getSystemName()
                                                            .equalsIgnoreCase(typeAttrName))))
                    && ((SettingGroupData) settingPaneContainerData)
                            .getSettingAttributeDatas()
                            .stream()
                            .anyMatch(
                                    e ->
                                            (e.getSettingContainer()
                                                            .getAttribute()
                                                            .getGroup()
                                                            .getSystemName()
                                                            .equalsIgnoreCase(groupName))
                                                    && (e.getSettingContainer()
                                                            .getAttribute()
                                                            .getSystemName()
                                                            .equalsIgnoreCase(quantityAttrName)));

        }
        return false;
    }

    /**
     * Получает имя группы, в которой хранятся данные о состоянии
     *
     * @param stock true - для фондов (STOCKS), false - для описей (INVENTORIES)
     * @return системное имя группы
     */
    public static String getConditionGroupName(boolean stock)
    {
        // Both group names can be overridden by application properties. Otherwise the defaults
        // CONDITION and OCONDITION apply.
        return stock
                ? SettingsUtil.getApplicationProperty("af5StockConditionGroup", "CONDITION")
                : SettingsUtil.getApplicationProperty("af5InventoryConditionGroup", "OCONDITION");
    }

    /**
     * Получает имя поля, в котором хранится код состояния
     *
     * @param stock true - для фондов (STOCKS), false - для описей (INVENTORIES)
     * @return системное имя поля
     */
    public static String getConditionCodeAttributeName(boolean stock)
    {
        // Both code attributes default to CONDITION unless overridden.
        return stock
                ? SettingsUtil.getApplicationProperty("af5StockConditionAttribute", "CONDITION")
                : SettingsUtil.getApplicationProperty("af5InventoryConditionAttribute", "CONDITION");
    }

    /**
     * Получает имя поля, в котором хранится количество для состояния
     *
     * @param stock true - для фондов (STOCKS), false - для описей (INVENTORIES)
     * @return системное имя поля
     */
    public static String getConditionQuantityAttributeName(boolean stock)
    {
        return stock
                ? SettingsUtil.getApplicationProperty(
                        "af5StockQuantityConditionAttribute", "AMOUNT")
                : SettingsUtil.getApplicationProperty(
                        "af5InventoryQuantityConditionAttribute", "NUMBCONDITION");
    }

    public static String getLogavMchdDocs()
    {
        return logavMchdDocs;
    }

    public static String getLogavTotalElectronicName()
    {
        return logavTotalElectronicName;
    }

    /**
     * These lists come from Arrays.asList. Elements can be replaced, but adding or removing throws
     * UnsupportedOperationException.
     */
    public static List<String> getLogavTraditionalDocsNames()
    {
        return logavTraditionalDocsNames;
    }

    public static List<String> getLogavRealElectronicDocsNames()
    {
        return logavRealElectronicDocsNames;
    }

    public static List<String> getLogavNewPassportAutomaticTotalFields()
    {
        return logavNewPassportAutomaticTotalFields;
    }

    public static List<String> getTotalTypes()
    {
        return totalTypes;
    }

    public static List<String> getConditionSystemNames()
    {
        return conditionSystemNames;
    }
}
