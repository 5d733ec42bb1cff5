// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server;

import com.velmeria.kaisa.model.AllMetaData;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Group;
import com.velmeria.kaisa.model.KaisaInfo;
import com.velmeria.kaisa.model.Language;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ObjTypeKind;
import com.velmeria.kaisa.model.PublicAttribute;
import com.velmeria.kaisa.model.PublicAttributeGroup;
import com.velmeria.kaisa.model.SearchCondition;
import com.velmeria.kaisa.model.UserRole;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Данные сервера в памяти. При запуске читаются все файлы data/*.json из classpath (по алфавиту)
 * и сливаются в один JSON: массивы дописываются, объекты сливаются по ключам. Формат - поля моделей 001
 * (Gson, имена полей как в классах). Ключи:
 * <ul>
 * <li>"users" - [{@link Account}], "roles" - [UserRole], "kaisaInfo" - KaisaInfo (без logo);</li>
 * <li>"languages" - [Language], "objTypeKinds" - [ObjTypeKind], "groups" - [Group];</li>
 * <li>"searchConditions" - [SearchCondition], "attributeTypeConditions" - {тип атрибута: [id условий]};</li>
 * <li>"objTypes" - {id вида: [ObjType]}: атрибут описан полностью один раз в типе, в остальных блоках
 * типа - {"id": n}; group и defaultSearchCondition - {"id": n}; ссылка на тип - connectedObjTypeId;
 * objType, objTypeId, availConditions (по умолчанию - все условия своего типа атрибута) заполняются при загрузке;</li>
 * <li>"publicAttributeGroups" - {"0": простой поиск, "1": расширенный: {"publicAttributes": [PublicAttribute]}},
 * условия - {"id": n};</li>
 * <li>"objects" - [Obj]: name (по главному атрибуту типа), названия значений-справочников, владельцы и номера
 * строк групп, groupRecordCounts заполняются при загрузке;</li>
 * <li>"serverProperties", "applicationProperties" - {ключ: значение}, "functions" - {пакет: [функции]},
 * "publicTables" - [имена таблиц].</li>
 * </ul>
 * Свои ключи других частей читаются через {@link #read(String, Type)}.
 */
@Getter
public class DataStore {
    private static final Logger log = LogManager.getLogger(DataStore.class);

    private final Gson gson;
    private final JsonObject data = new JsonObject();

    private final List<Account> accounts;
    private final Map<Long, UserRole> roles = new LinkedHashMap<>();
    private final KaisaInfo kaisaInfo;
    private final HashMap<Long, Language> languages = new LinkedHashMap<>();
    private final ArrayList<ObjTypeKind> objTypeKinds;
    private final HashMap<Long, ArrayList<ObjType>> objTypes;
    private final Map<Long, ObjType> objTypesById = new LinkedHashMap<>();
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    private final Map<Long, SearchCondition> searchConditionsById = new LinkedHashMap<>();
    private final HashMap<Integer, HashMap<Long, SearchCondition>> searchConditions = new LinkedHashMap<>();
    private final HashMap<Integer, PublicAttributeGroup> publicAttributeGroups;
    private final HashMap<Long, ArrayList<Attribute>> searchAttributeMap = new LinkedHashMap<>();
    private final Map<Long, Obj> objects = new ConcurrentSkipListMap<>();
    private final Map<String, String> serverProperties = new ConcurrentHashMap<>();
    private final Map<String, String> applicationProperties = new ConcurrentHashMap<>();
    private final Map<String, List<String>> functions;
    private final List<String> publicTables;

    public DataStore(int port) throws IOException {
        gson = new GsonBuilder()
                .registerTypeAdapter(LocalDate.class, new TypeAdapter<LocalDate>() {
                    @Override
                    public void write(JsonWriter out, LocalDate value) throws IOException {
                        out.value(value.toString());
                    }

                    @Override
                    public LocalDate read(JsonReader in) throws IOException {
                        return LocalDate.parse(in.nextString());
                    }
                }.nullSafe())
                // KaisaInfo.logo (BufferedImage) в данных не бывает
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        return f.getDeclaredClass() == BufferedImage.class;
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .create();

        for (String name : ClasspathFolder.list("data", ".json")) {
            log.info("Данные: " + name);
            try (InputStream is = DataStore.class.getClassLoader().getResourceAsStream(name)) {
                // свой адрес заглушки в данных (localhost:${kaisa.port}) - по её настройке
                String json = new String(is.readAllBytes(), StandardCharsets.UTF_8).replace("${kaisa.port}", String.valueOf(port));
                merge(data, JsonParser.parseString(json).getAsJsonObject());
            }
        }

        accounts = read("users", new TypeToken<ArrayList<Account>>() {}.getType());
        List<UserRole> roleList = read("roles", new TypeToken<ArrayList<UserRole>>() {}.getType());
        roleList.forEach(role -> roles.put(role.getId(), role));
        kaisaInfo = read("kaisaInfo", KaisaInfo.class);
        List<Language> languageList = read("languages", new TypeToken<ArrayList<Language>>() {}.getType());
        languageList.forEach(language -> languages.put(language.getId(), language));
        objTypeKinds = read("objTypeKinds", new TypeToken<ArrayList<ObjTypeKind>>() {}.getType());
        List<Group> groupList = read("groups", new TypeToken<ArrayList<Group>>() {}.getType());
        groupList.forEach(group -> groups.put(group.getId(), group));

        List<SearchCondition> conditionList = read("searchConditions", new TypeToken<ArrayList<SearchCondition>>() {}.getType());
        conditionList.forEach(condition -> searchConditionsById.put(condition.getId(), condition));
        Map<Integer, List<Long>> typeConditions = read("attributeTypeConditions", new TypeToken<LinkedHashMap<Integer, List<Long>>>() {}.getType());
        typeConditions.forEach((attributeType, ids) -> {
            HashMap<Long, SearchCondition> conditions = new LinkedHashMap<>();
            ids.forEach(id -> conditions.put(id, condition(id)));
            searchConditions.put(attributeType, conditions);
        });

        objTypes = read("objTypes", new TypeToken<LinkedHashMap<Long, ArrayList<ObjType>>>() {}.getType());
        objTypes.values().forEach(types -> types.forEach(type -> objTypesById.put(type.getId(), type)));
        objTypesById.values().forEach(this::linkObjType);
        objTypesById.values().forEach(type -> {
            type.getAllAttributes().stream()
                    .filter(attribute -> attribute.getConnectedObjTypeId() != null)
                    .forEach(attribute -> attribute.setConnectedObjType(objType(attribute.getConnectedObjTypeId())));
            searchAttributeMap.put(type.getId(), type.getAllAttributes().stream()
                    .filter(attribute -> !attribute.isFNoSearch())
                    .collect(Collectors.toCollection(ArrayList::new)));
        });

        publicAttributeGroups = read("publicAttributeGroups", new TypeToken<LinkedHashMap<Integer, PublicAttributeGroup>>() {}.getType());
        publicAttributeGroups.values().forEach(group -> group.getPublicAttributes().forEach(this::linkPublicAttribute));

        List<Obj> objList = read("objects", new TypeToken<ArrayList<Obj>>() {}.getType());
        objList.forEach(obj -> objects.put(obj.getId(), obj));
        objects.values().forEach(this::linkObj);

        serverProperties.putAll(read("serverProperties", new TypeToken<LinkedHashMap<String, String>>() {}.getType()));
        applicationProperties.putAll(read("applicationProperties", new TypeToken<LinkedHashMap<String, String>>() {}.getType()));
        functions = read("functions", new TypeToken<LinkedHashMap<String, List<String>>>() {}.getType());
        publicTables = read("publicTables", new TypeToken<ArrayList<String>>() {}.getType());

        log.info("Загружено: пользователей " + accounts.size() + ", типов объектов " + objTypesById.size() + ", объектов " + objects.size());
    }

    /**
     * Значение ключа слитых data/*.json в заданном типе
     */
    public <T> T read(String key, Type type) {
        return gson.fromJson(data.get(key), type);
    }

    /**
     * Слияние JSON: массивы дописываются, объекты сливаются по ключам, прочее заменяется
     */
    private static void merge(JsonObject target, JsonObject source) {
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            JsonElement old = target.get(entry.getKey());
            JsonElement value = entry.getValue();
            if (old != null && old.isJsonArray() && value.isJsonArray()) {
                old.getAsJsonArray().addAll(value.getAsJsonArray());
            } else if (old != null && old.isJsonObject() && value.isJsonObject()) {
                merge(old.getAsJsonObject(), value.getAsJsonObject());
            } else {
                target.add(entry.getKey(), value);
            }
        }
    }

    /**
     * Блоки типа: атрибуты-ссылки {"id": n} заменяются полным описанием атрибута, обратные ссылки на тип
     */
    private void linkObjType(ObjType type) {
        if (type.getListBlocks() == null) {
            type.setListBlocks(new ArrayList<>());
        }
        if (type.getObjectBlocks() == null) {
            type.setObjectBlocks(new ArrayList<>());
        }
        // параметры типа: список объектов читает их без проверки на null (ObjectsListPane.build)
        if (type.getParams() == null) {
            type.setParams(new LinkedHashMap<>());
        }
        List<Block> blocks = new ArrayList<>(type.getObjectBlocks());
        blocks.addAll(type.getListBlocks());
        Map<Long, Attribute> attributes = new LinkedHashMap<>();
        blocks.forEach(block -> block.getAttributes().stream()
                .filter(attribute -> StringUtils.isNotEmpty(attribute.getSystemName()))
                .forEach(attribute -> attributes.put(attribute.getId(), attribute)));
        blocks.forEach(block -> {
            block.setObjTypeId(type.getId());
            block.getAttributes().replaceAll(attribute -> {
                Attribute full = attributes.get(attribute.getId());
                if (full == null) {
                    throw new IllegalStateException("Атрибут " + attribute.getId() + " типа " + type.getSystemName() + " не описан");
                }
                return full;
            });
        });
        attributes.values().forEach(attribute -> {
            attribute.setObjType(type);
            // хранилище файлов: клиент сравнивает idStorage с 0 без проверки на null (ObjControlUtil, FileService)
            if (attribute.getIdStorage() == null) {
                attribute.setIdStorage(0L);
            }
            if (attribute.getGroup() != null) {
                attribute.setGroup(require(groups, attribute.getGroup().getId(), "Группа"));
            }
            linkConditions(attribute);
        });
    }

    private void linkConditions(Attribute attribute) {
        if (attribute.getDefaultSearchCondition() != null) {
            attribute.setDefaultSearchCondition(condition(attribute.getDefaultSearchCondition().getId()));
        }
        if (attribute.getAvailConditions() == null || attribute.getAvailConditions().isEmpty()) {
            HashMap<Long, SearchCondition> conditions = searchConditions.get(attribute.getAttributeType());
            attribute.setAvailConditions(conditions != null ? new ArrayList<>(conditions.values()) : new ArrayList<>());
        } else {
            attribute.setAvailConditions(attribute.getAvailConditions().stream()
                    .map(condition -> condition(condition.getId()))
                    .collect(Collectors.toCollection(ArrayList::new)));
        }
    }

    private void linkPublicAttribute(PublicAttribute attribute) {
        linkConditions(attribute);
        if (attribute.getSearchConditions() != null) {
            attribute.setSearchConditions(attribute.getSearchConditions().stream()
                    .map(condition -> condition(condition.getId()))
                    .collect(Collectors.toCollection(ArrayList::new)));
        }
        if (attribute.getConnectedObjTypeId() != null) {
            attribute.setConnectedObjType(objType(attribute.getConnectedObjTypeId()));
        }
    }

    /**
     * Объект: название по главному атрибуту, названия значений-справочников, строки групп
     */
    private void linkObj(Obj obj) {
        ObjType type = objType(obj.getObjTypeId());
        if (obj.getName() == null && type.getMainListAttribute() != null) {
            Object value = obj.getValue(type.getMainListAttribute().getId());
            obj.setName(value != null ? value.toString() : null);
        }
        obj.getAttributeValues().values().forEach(this::linkDictionary);
        obj.getGroupRecordValues().forEach((groupId, records) -> {
            records.forEach((serialNum, record) -> {
                record.setObj(obj);
                record.setId(obj.getId());
                record.setObjTypeId(obj.getObjTypeId());
                record.setLanguageId(obj.getLanguageId());
                record.setEditable(obj.isEditable());
                record.setGroupID(groupId);
                record.setSerialNum(serialNum);
                record.getAttributeValues().values().forEach(this::linkDictionary);
            });
            obj.putGroupRecordCounts(groupId, (long) records.size());
        });
    }

    private void linkDictionary(AttributeValue value) {
        if (value != null && value.getDictionary() != null && value.getDictionary().getName() == null) {
            value.getDictionary().setName(require(objects, value.getDictionary().getId(), "Объект").getName());
        }
    }

    private static <T> T require(Map<Long, T> map, Long id, String what) {
        T value = map.get(id);
        if (value == null) {
            throw new IllegalStateException(what + " " + id + " не найден(а) в данных");
        }
        return value;
    }

    public SearchCondition condition(Long id) {
        return require(searchConditionsById, id, "Условие поиска");
    }

    public ObjType objType(Long id) {
        return require(objTypesById, id, "Тип объекта");
    }

    /**
     * Свойство сервера; если его нет - запоминается значение по умолчанию
     */
    public String serverProperty(String key, String defaultValue) {
        return defaultValue != null ? serverProperties.computeIfAbsent(key, k -> defaultValue) : serverProperties.getOrDefault(key, "");
    }

    public Account account(Long id) {
        return accounts.stream().filter(account -> account.getId().equals(id)).findFirst().orElse(null);
    }

    public Account account(String login) {
        return accounts.stream().filter(account -> account.getLogin().equals(login)).findFirst().orElse(null);
    }

    /**
     * Все метаданные (GETALLMETADATA): ссылки на данные в памяти
     */
    public AllMetaData getAllMetaData() {
        AllMetaData metaData = new AllMetaData();
        metaData.setObjTypeKinds(objTypeKinds);
        metaData.setObjTypes(objTypes);
        metaData.setSearchConditions(searchConditions);
        metaData.setLanguages(languages);
        metaData.setSearchAttributeMap(searchAttributeMap);
        metaData.setPublicAttributeGroups(publicAttributeGroups);
        return metaData;
    }
}
