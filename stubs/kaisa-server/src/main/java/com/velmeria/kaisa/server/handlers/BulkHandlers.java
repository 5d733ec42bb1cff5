// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Group;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Language;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.server.HandlerModule;
import com.velmeria.kaisa.server.Request;
import com.velmeria.kaisa.server.RequestDispatcher;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.server.handlers.actions.Actions;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Массовые операции: BULKEDIT, BULKEDIT_SELECTED, REPLACELINKS (замена ссылок и слияние), EXPORTOBJECTSTOJSON,
 * IMPORTOBJECTSFROMJSON. Изменения нескольких объектов - всё или ничего: при отказе (обязательный атрибут)
 * не меняется ни один.
 * <p>
 * Выгрузка JSON: {"objTypeId", "objTypeSystemName", "objects": [{"id", "name", "attributes": {системное имя:
 * значение}, "groups": {системное имя группы: [{системное имя: значение}]}}]}; значение - строка, число, дата
 * "дд.мм.гггг" или справочник {"id", "name"}. Загрузка заменяет значения объекта с тем же id и типом,
 * иначе создаёт объект (с тем же id, если он свободен).
 */
public class BulkHandlers implements HandlerModule {
    private static final Logger log = LogManager.getLogger(BulkHandlers.class);

    private ObjectStore objects;

    @Override
    public void register(RequestDispatcher dispatcher, ServerContext context) {
        objects = ObjectStore.of(context.getStore());

        // BULKEDIT_SELECTED [User, id языка, Obj значения, id объектов]
        dispatcher.register(RequestType.BULKEDIT_SELECTED, request -> {
            @SuppressWarnings("unchecked")
            List<Long> ids = request.param(3, List.class);
            return bulkEdit(request.number(1), request.param(2, Obj.class), ids);
        });
        // BULKEDIT [User, id языка, Obj значения, SPC]: все найденные объекты типа
        dispatcher.register(RequestType.BULKEDIT, request -> {
            Obj values = request.param(2, Obj.class);
            List<Long> ids = new ArrayList<>();
            objects.select(objects.type(values.getObjTypeId()), request.param(3, SearchParamCollection.class), null, request.number(1))
                    .forEach(obj -> ids.add(obj.getId()));
            return bulkEdit(request.number(1), values, ids);
        });
        dispatcher.register(RequestType.REPLACELINKS, this::replaceLinks);
        dispatcher.register(RequestType.EXPORTOBJECTSTOJSON, this::export);
        dispatcher.register(RequestType.IMPORTOBJECTSFROMJSON, this::importObjects);
    }

    /**
     * Одинаковые значения объектам ids: значение null стирает, значения групп (номер строки -1) - новая строка
     */
    private Result bulkEdit(Long languageId, Obj values, List<Long> ids) throws Exception {
        synchronized (objects.lock()) {
            List<ObjectStore.Change> changes = new ArrayList<>();
            for (Long id : ids) {
                Obj obj = objects.require(id);
                Obj data = new Obj(id, null, languageId, obj.getObjTypeId(), true);
                data.setAttributeValues(values.getAttributeValues());
                data.setGroupRecordValues(values.getGroupRecordValues());
                ObjectStore.Change change = objects.prepare(data);
                if (!change.isValid()) {
                    return change.refusal();
                }
                changes.add(change);
            }
            changes.forEach(objects::commit);
            log.info("Массовое изменение: объектов " + changes.size());
            return Actions.ok(changes.size());
        }
    }

    /**
     * REPLACELINKS [User, id старых объектов, Obj новый объект (при слиянии - с выбранными значениями), Boolean удалить старые]
     */
    @SuppressWarnings("unchecked")
    private Object replaceLinks(Request request) throws Exception {
        List<Long> oldIds = new ArrayList<>(request.param(1, List.class));
        Obj newObj = request.param(2, Obj.class);
        boolean delete = Boolean.TRUE.equals(request.param(3, Boolean.class));
        synchronized (objects.lock()) {
            Obj target = objects.require(newObj.getId());
            oldIds.remove(target.getId());
            HashMap<Long, HashMap<Long, Long>> newGroupMap = new HashMap<>();
            if (!newObj.getAttributeValues().isEmpty() || !newObj.getGroupRecordValues().isEmpty()) {
                Obj data = new Obj(target.getId(), null, newObj.getLanguageId(), target.getObjTypeId(), true);
                data.setAttributeValues(newObj.getAttributeValues());
                data.setGroupRecordValues(newObj.getGroupRecordValues());
                ObjectStore.Change change = objects.prepare(data);
                if (!change.isValid()) {
                    return change.refusal();
                }
                target = objects.commit(change);
                newGroupMap = change.getNewGroupMap();
            }
            int count = objects.replaceLinks(oldIds, target);
            if (delete) {
                for (Long id : oldIds) {
                    objects.delete(id);
                }
            }
            log.info("Ссылки на " + oldIds + " заменены ссылкой на " + target.getId() + ": " + count + (delete ? ", старые удалены" : ""));
            return new Result(true, 0, null, target.getId(), newGroupMap);
        }
    }

    /**
     * EXPORTOBJECTSTOJSON [User, Language, id объектов, ObjType, 1, Integer.MAX_VALUE, SPC]: выбранные объекты или найденные по условиям
     */
    @SuppressWarnings("unchecked")
    private Object export(Request request) throws Exception {
        Language language = request.param(1, Language.class);
        Long languageId = language != null ? language.getId() : null;
        List<Long> ids = request.param(2, List.class);
        ObjType type = objects.type(request.param(3, ObjType.class).getId());
        List<Obj> list = new ArrayList<>();
        if (ids != null && !ids.isEmpty()) {
            for (Long id : ids) {
                list.add(objects.require(id));
            }
        } else {
            list = objects.select(type, request.param(6, SearchParamCollection.class), null, languageId);
        }
        JsonObject root = new JsonObject();
        root.addProperty("objTypeId", type.getId());
        root.addProperty("objTypeSystemName", type.getSystemName());
        JsonArray array = new JsonArray();
        for (Obj stored : list) {
            Obj obj = objects.view(stored, languageId, null);
            JsonObject json = new JsonObject();
            json.addProperty("id", obj.getId());
            json.addProperty("name", obj.getName());
            JsonObject attributes = new JsonObject();
            JsonObject groups = new JsonObject();
            for (Attribute attribute : type.getAllAttributes()) {
                if (attribute.getGroup() == null && attribute.getAttributeType() != Attribute.TYPE_REFERENCE
                        && obj.getAttributeValues().get(attribute.getId()) != null) {
                    attributes.add(attribute.getSystemName(), toJson(obj.getAttributeValues().get(attribute.getId())));
                }
            }
            for (Group group : ObjectStore.groups(type)) {
                JsonArray rows = new JsonArray();
                for (GroupRecord row : objects.rows(stored, group.getId(), 1, Integer.MAX_VALUE)) {
                    JsonObject jsonRow = new JsonObject();
                    row.getAttributeValues().forEach((id, value) -> {
                        Attribute attribute = type.getAttributeById(id);
                        if (attribute != null && value != null && value.getValue() != null) {
                            jsonRow.add(attribute.getSystemName(), toJson(value));
                        }
                    });
                    rows.add(jsonRow);
                }
                if (rows.size() > 0) {
                    groups.add(group.getSystemName(), rows);
                }
            }
            json.add("attributes", attributes);
            json.add("groups", groups);
            array.add(json);
        }
        root.add("objects", array);
        log.info("Выгрузка в JSON: объектов " + array.size() + " типа " + type.getSystemName());
        return new Gson().toJson(root);
    }

    private static JsonElement toJson(AttributeValue value) {
        Object object = value.getValue();
        if (object instanceof BigDecimal) {
            return new JsonPrimitive((BigDecimal) object);
        } else if (object instanceof Dictionary) {
            JsonObject dictionary = new JsonObject();
            dictionary.addProperty("id", ((Dictionary) object).getId());
            dictionary.addProperty("name", ((Dictionary) object).getName());
            return dictionary;
        } else if (object instanceof LocalDate) {
            return new JsonPrimitive(((LocalDate) object).format(KaisaData.dateTimeFormatter));
        }
        return new JsonPrimitive(object.toString());
    }

    private AttributeValue fromJson(Attribute attribute, JsonElement element) throws Exception {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (attribute.getAttributeType() == Attribute.TYPE_DICTIONARY || attribute.getAttributeType() == Attribute.TYPE_PARENTRELATION) {
            JsonObject dictionary = element.getAsJsonObject();
            Long id = dictionary.get("id").getAsLong();
            Obj target = objects.getStore().getObjects().get(id);
            String name = target != null ? target.getName() : dictionary.has("name") ? dictionary.get("name").getAsString() : null;
            return new AttributeValue(new Dictionary(id, name));
        }
        return objects.parse(attribute, element.getAsString());
    }

    /**
     * IMPORTOBJECTSFROMJSON [User, Language, String json]: загрузка выгрузки EXPORTOBJECTSTOJSON
     */
    private Object importObjects(Request request) throws Exception {
        Language language = request.param(1, Language.class);
        JsonObject root;
        try {
            root = JsonParser.parseString(request.string(2)).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new Exception("Файл не является выгрузкой объектов в JSON: " + e.getMessage());
        }
        if (!root.has("objTypeSystemName") || !root.has("objects")) {
            throw new Exception("Файл не является выгрузкой объектов в JSON: нет типа объектов или списка объектов");
        }
        String systemName = root.get("objTypeSystemName").getAsString();
        ObjType type = objects.type(systemName);
        synchronized (objects.lock()) {
            List<ObjectStore.Change> changes = new ArrayList<>();
            for (JsonElement element : root.getAsJsonArray("objects")) {
                JsonObject json = element.getAsJsonObject();
                Long id = json.has("id") ? json.get("id").getAsLong() : null;
                Obj existing = id != null ? objects.getStore().getObjects().get(id) : null;
                boolean update = existing != null && existing.getObjTypeId().equals(type.getId());
                Obj data = new Obj(update ? id : null, null, language != null ? language.getId() : 1L, type.getId(), true);
                JsonObject attributes = json.has("attributes") ? json.getAsJsonObject("attributes") : new JsonObject();
                for (Attribute attribute : type.getAllAttributes()) {
                    if (attribute.getGroup() == null && attribute.getAttributeType() != Attribute.TYPE_REFERENCE
                            && attribute.getAttributeType() != Attribute.TYPE_COMPOUND) {
                        data.getAttributeValues().put(attribute.getId(), fromJson(attribute, attributes.get(attribute.getSystemName())));
                    }
                }
                JsonObject groups = json.has("groups") ? json.getAsJsonObject("groups") : new JsonObject();
                for (Group group : ObjectStore.groups(type)) {
                        // строки заменяют прежние по порядку (номера сохраняются), лишние прежние стираются, новые добавляются
                    List<GroupRecord> old = update ? objects.rows(existing, group.getId(), 1, Integer.MAX_VALUE) : new ArrayList<>();
                    JsonArray jsonRows = groups.has(group.getSystemName()) ? groups.getAsJsonArray(group.getSystemName()) : new JsonArray();
                    LinkedHashMap<Long, GroupRecord> rows = new LinkedHashMap<>();
                    for (int i = 0; i < Math.max(old.size(), jsonRows.size()); i++) {
                        long serial = i < old.size() ? old.get(i).getSerialNum() : -1L - i;
                        GroupRecord row = new GroupRecord(data, group.getId(), serial);
                        if (i < old.size()) {
                            old.get(i).getAttributeValues().keySet().forEach(attributeId -> row.getAttributeValues().put(attributeId, null));
                        }
                        if (i < jsonRows.size()) {
                            for (Map.Entry<String, JsonElement> entry : jsonRows.get(i).getAsJsonObject().entrySet()) {
                                Attribute attribute = type.getAttributeBySystemNameAndGroup(entry.getKey(), group.getId());
                                if (attribute == null) {
                                    throw new Exception("В группе " + group.getSystemName() + " типа " + systemName + " нет атрибута " + entry.getKey());
                                }
                                row.getAttributeValues().put(attribute.getId(), fromJson(attribute, entry.getValue()));
                            }
                        }
                        rows.put(serial, row);
                    }
                    if (!rows.isEmpty()) {
                        data.getGroupRecordValues().put(group.getId(), rows);
                    }
                }
                ObjectStore.Change change = objects.prepare(data);
                if (!change.isValid()) {
                    Result refusal = change.refusal();
                    refusal.getLangValues().replaceAll((languageId, text) -> "Объект " + id + ": " + text);
                    return refusal;
                }
                if (!update && id != null && existing == null) {
                    Obj obj = change.getObj();
                    obj.setId(id);
                    obj.getAllGroupRecords().forEach(row -> row.setId(id));
                }
                changes.add(change);
            }
            changes.forEach(objects::commit);
            log.info("Загрузка из JSON: объектов " + changes.size() + " типа " + systemName);
            return Actions.ok(changes.size());
        }
    }
}
