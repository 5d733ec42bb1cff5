// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.GroupRights;
import com.velmeria.kaisa.model.Language;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.HandlerModule;
import com.velmeria.kaisa.server.Request;
import com.velmeria.kaisa.server.RequestDispatcher;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.server.handlers.actions.Actions;
import com.velmeria.kaisa.server.handlers.actions.Requests;
import com.velmeria.kaisa.server.handlers.actions.StoredObjects;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

/**
 * Карточка объекта: GETOBJECT, GETNEWOBJECT, SAVEOBJECT, DELETEOBJECT, GETTEXTVALUE, GETFULLTEXTVALUE, GETGROUPRIGHTS
 * (права групп - ключ "groupRights" данных: {id типа объекта: GroupRights})
 */
public class ObjectHandlers implements HandlerModule {

    private ObjectStore objects;
    private StoredObjects stored;
    private Map<Long, GroupRights> groupRights;

    @Override
    public void register(RequestDispatcher dispatcher, ServerContext context) {
        objects = ObjectStore.of(context.getStore());
        stored = new StoredObjects(context);
        groupRights = context.getStore().read("groupRights", new TypeToken<LinkedHashMap<Long, GroupRights>>() {}.getType());

        dispatcher.register(RequestType.GETOBJECT, this::getObject);
        dispatcher.register(RequestType.GETNEWOBJECT, this::getNewObject);
        dispatcher.register(RequestType.SAVEOBJECT, this::save);
        dispatcher.register(RequestType.DELETEOBJECT, request -> {
            Long id = request.number(1);
            objects.delete(id);
            return Actions.ok(id);
        });
        dispatcher.register(RequestType.GETTEXTVALUE, request -> textValue(request, false));
        dispatcher.register(RequestType.GETFULLTEXTVALUE, request -> textValue(request, true));
        dispatcher.register(RequestType.GETGROUPRIGHTS, request -> {
            Obj obj = objects.require(request.number(1));
            GroupRights rights = groupRights.get(obj.getObjTypeId());
            if (rights == null) {
                throw new Exception("Права групп на тип «" + ObjectStore.title(objects.type(obj.getObjTypeId())) + "» не заданы");
            }
            return rights;
        });
    }

    /**
     * SAVEOBJECT [Obj, User]: Result (id объекта, newGroupMap) или отказ; у запроса (тип RQ) «Состояние» пересчитывается
     * по группе состояний, как в действии «Обновить состояние запросов»
     */
    private Object save(Request request) throws Exception {
        synchronized (objects.lock()) {
            Result result = objects.save(request.param(0, Obj.class));
            Obj obj = result.isSuccess() ? objects.require(result.getResult()) : null;
            if (obj != null && "RQ".equals(objects.type(obj.getObjTypeId()).getSystemName())) {
                Requests.updateState(stored, objects.type(obj.getObjTypeId()), obj);
            }
            return result;
        }
    }

    /**
     * GETOBJECT [User, id, Language, id представления, id атрибутов (null - все)]
     */
    @SuppressWarnings("unchecked")
    private Object getObject(Request request) throws Exception {
        Language language = request.param(2, Language.class);
        List<Long> attributeIds = request.param(4, List.class);
        return objects.view(objects.require(request.number(1)), language != null ? language.getId() : null, attributeIds);
    }

    /**
     * GETNEWOBJECT [User, id типа, Language, id родителя строкой, id представления, текст]: новый объект со
     * значениями по умолчанию (Attribute.defaultValue), текст - в главный атрибут
     */
    private Object getNewObject(Request request) throws Exception {
        ObjType type = objects.type(request.number(1));
        Language language = request.param(2, Language.class);
        String parent = request.string(3);
        String text = request.string(5);
        Obj obj = new Obj(null, parent != null && parent.matches("\\d+") ? Long.valueOf(parent) : null,
                language != null ? language.getId() : 1L, type.getId(), true);
        for (Attribute attribute : type.getAllAttributes()) {
            if (attribute.getGroup() == null && attribute.getDefaultValue() != null) {
                AttributeValue value = objects.parse(attribute, attribute.getDefaultValue());
                if (value != null) {
                    obj.getAttributeValues().put(attribute.getId(), value);
                }
            }
        }
        if (text != null && !text.isEmpty() && type.getMainListAttribute() != null) {
            obj.getAttributeValues().put(type.getMainListAttribute().getId(), new AttributeValue(text));
        }
        return obj;
    }

    /**
     * GETTEXTVALUE / GETFULLTEXTVALUE [User, id объекта, id атрибута, номер строки группы, id языка]:
     * значение строкой; краткое - у справочника id объекта, полное - его название
     */
    private Object textValue(Request request, boolean full) throws Exception {
        Obj obj = objects.require(request.number(1));
        Attribute attribute = objects.type(obj.getObjTypeId()).getAttributeById(request.number(2));
        AttributeValue value;
        synchronized (objects.lock()) {
            if (attribute.getGroup() == null) {
                value = objects.value(obj, attribute, request.number(4));
            } else {
                Map<Long, GroupRecord> rows = obj.getGroupRecordValues().get(attribute.getGroup().getId());
                GroupRecord row = rows != null ? rows.get(request.number(3)) : null;
                value = row != null ? row.getAttributeValues().get(attribute.getId()) : null;
            }
        }
        if (!full && value != null && value.getDictionary() != null) {
            return value.getDictionary().getId().toString();
        }
        return ObjectStore.text(value);
    }
}
