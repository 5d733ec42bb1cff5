// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.User;
import com.velmeria.kaisa.server.DataStore;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.server.handlers.ObjectStore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Чтение хранимых объектов по системным именам типов и атрибутов (для действий и расчётов сервера).
 * Объекты - те же, что видят части "объекты, списки ..." (DataStore.getObjects, изменения через ObjectStore).
 */
public class StoredObjects {

    private final DataStore store;
    private final ObjectStore objects;

    public StoredObjects(ServerContext context) {
        this.store = context.getStore();
        this.objects = ObjectStore.of(store);
    }

    public ObjectStore getObjects() {
        return objects;
    }

    public DataStore getStore() {
        return store;
    }

    /**
     * Тип объекта по системному имени; исключение, если его нет
     */
    public ObjType type(String systemName) throws Exception {
        return objects.type(systemName);
    }

    /**
     * Атрибут типа по системному имени (первый найденный, как ObjType.getAttributeBySystemName); исключение, если его нет
     */
    public static Attribute attribute(ObjType type, String systemName) throws Exception {
        Attribute attribute = type.getAttributeBySystemName(systemName);
        if (attribute == null) {
            throw new Exception("У типа " + type.getSystemName() + " нет атрибута " + systemName);
        }
        return attribute;
    }

    /**
     * Атрибут группы другого атрибута (у типа несколько атрибутов с одним системным именем в разных группах)
     */
    public static Attribute attribute(ObjType type, String systemName, Attribute sameGroup) throws Exception {
        Attribute attribute = type.getAttributeBySystemNameAndGroup(systemName, sameGroup.getGroup().getId());
        if (attribute == null) {
            throw new Exception("У типа " + type.getSystemName() + " нет атрибута " + systemName + " в группе " + sameGroup.getGroup().getSystemName());
        }
        return attribute;
    }

    public Obj require(Long id) throws Exception {
        return objects.require(id);
    }

    /**
     * Хранимый объект id типа type; исключение, если объект другого типа
     */
    public Obj require(Long id, ObjType type) throws Exception {
        Obj obj = objects.require(id);
        if (!obj.getObjTypeId().equals(type.getId())) {
            throw new Exception("Объект " + id + " - не «" + ObjectStore.title(type) + "»");
        }
        return obj;
    }

    /**
     * Хранимые объекты типа
     */
    public List<Obj> list(ObjType type) {
        return store.getObjects().values().stream()
                .filter(obj -> obj.getObjTypeId().equals(type.getId()))
                .collect(Collectors.toList());
    }

    /**
     * Хранимые объекты типа, у которых атрибут-справочник link (системное имя, вне группы) ссылается на объект id
     */
    public List<Obj> list(ObjType type, String link, Long id) throws Exception {
        Attribute attribute = attribute(type, link);
        return list(type).stream()
                .filter(obj -> id != null && id.equals(dictionaryId(obj, attribute)))
                .collect(Collectors.toList());
    }

    /**
     * Значение атрибута вне группы: строка, BigDecimal, Dictionary или LocalDate; null, если его нет
     */
    public static Object value(Obj obj, Attribute attribute) {
        AttributeValue value = obj.getAttributeValues().get(attribute.getId());
        return value != null ? value.getValue() : null;
    }

    public static Long dictionaryId(Obj obj, Attribute attribute) {
        Object value = value(obj, attribute);
        return value instanceof Dictionary ? ((Dictionary) value).getId() : null;
    }

    public static Long dictionaryId(GroupRecord row, Attribute attribute) {
        AttributeValue value = row.getAttributeValues().get(attribute.getId());
        return value != null && value.getDictionary() != null ? value.getDictionary().getId() : null;
    }

    /**
     * Число в строке группы; 0, если его нет
     */
    public static long number(GroupRecord row, Attribute attribute) {
        AttributeValue value = row.getAttributeValues().get(attribute.getId());
        Object object = value != null ? value.getValue() : null;
        return object instanceof BigDecimal ? ((BigDecimal) object).longValue() : 0L;
    }

    /**
     * Число вне группы; 0, если его нет
     */
    public static long number(Obj obj, Attribute attribute) {
        Object object = value(obj, attribute);
        return object instanceof BigDecimal ? ((BigDecimal) object).longValue() : 0L;
    }

    /**
     * Строки группы атрибута по порядку номеров
     */
    public static List<GroupRecord> rows(Obj obj, Attribute groupAttribute) {
        LinkedHashMap<Long, GroupRecord> rows = obj.getGroupRecordValues().get(groupAttribute.getGroup().getId());
        List<GroupRecord> result = rows != null ? new ArrayList<>(rows.values()) : new ArrayList<>();
        result.sort((a, b) -> Long.compare(a.getSerialNum(), b.getSerialNum()));
        return result;
    }

    /**
     * Название объекта (значение главного атрибута)
     */
    public String name(Obj obj) {
        return objects.name(obj, obj.getLanguageId());
    }

    public String name(Long id) {
        Obj obj = id != null ? store.getObjects().get(id) : null;
        return obj != null ? name(obj) : null;
    }

    /**
     * Значение-справочник на объект id с его текущим названием
     */
    public Dictionary dictionary(Long id) {
        return new Dictionary(id, name(id));
    }

    /**
     * Текст атрибута объекта id (системное имя кода справочника и т.п.); null, если объекта или значения нет
     */
    public String text(Long id, String systemName) {
        Obj obj = id != null ? store.getObjects().get(id) : null;
        if (obj == null) {
            return null;
        }
        Attribute attribute = store.objType(obj.getObjTypeId()).getAttributeBySystemName(systemName);
        Object value = attribute != null ? value(obj, attribute) : null;
        return value != null ? value.toString() : null;
    }

    /**
     * Объект справочника type, у которого текстовый атрибут systemName равен code (без учёта регистра); null, если его нет
     */
    public Obj byCode(ObjType type, String systemName, String code) throws Exception {
        Attribute attribute = attribute(type, systemName);
        return list(type).stream()
                .filter(obj -> value(obj, attribute) != null && value(obj, attribute).toString().equalsIgnoreCase(code))
                .findFirst().orElse(null);
    }

    /**
     * Сотрудник архива (тип EMPLOEE) пользователя по имени входа (USERLOGIN); null, если его нет
     */
    public Obj employee(User user) throws Exception {
        ObjType type = type("EMPLOEE");
        Attribute login = attribute(type, "USERLOGIN");
        return user == null ? null : list(type).stream()
                .filter(obj -> user.getLogin().equals(value(obj, login)))
                .findFirst().orElse(null);
    }

    /**
     * Объект для команды клиенту: только id и тип (клиент сам читает его карточку)
     */
    public static Obj reference(Obj obj) {
        return new Obj(obj.getId(), obj.getParentId(), obj.getLanguageId(), obj.getObjTypeId(), true);
    }
}
