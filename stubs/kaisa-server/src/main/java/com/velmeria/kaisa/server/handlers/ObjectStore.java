// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Group;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.PublicAttribute;
import com.velmeria.kaisa.model.PublicAttributeGroup;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SortParam;
import com.velmeria.kaisa.server.DataStore;
import com.velmeria.kaisa.server.handlers.actions.Actions;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Объекты в памяти для частей "карточка, списки, поиск, избранное, массовые операции":
 * выборка по условиям поиска с сортировкой и страницами, копии объектов для ответа, сохранение и удаление.
 * <p>
 * Объект хранится в DataStore.getObjects() на своём языке (languageId); тексты (атрибуты типов 1 и 4)
 * на других языках - в переводах, при выдаче на другом языке перевод заменяет текст, если он есть.
 * Значение-ссылка (тип 9) не хранится: оно вычисляется по параметрам атрибута idshowobjecttype и
 * idshowattribute (значение атрибута idshowattribute объекта, на который ссылается атрибут-справочник
 * на тип idshowobjecttype). Названия значений-справочников берутся у объектов при каждой выдаче.
 * Изменения идут под блокировкой {@link #lock()}.
 */
public class ObjectStore {
    private static final Logger log = LogManager.getLogger(ObjectStore.class);

    /** Условия поиска (id из данных, см. заметки части 1) */
    public static final long DICTIONARY_EQUAL = 10L;
    public static final long EQUAL = 11L;
    public static final long CONTAINS = 12L;
    public static final long GREATER = 13L;
    public static final long LESS = 14L;
    public static final long DATE_EQUAL = 31L;
    public static final long DATE_AFTER = 32L;
    public static final long DATE_BEFORE = 33L;
    public static final long EMPTY = 1335L;
    public static final long NOT_EMPTY = 2162L;
    public static final long MULTIDICT = 3133L;
    public static final long EXACT = 3413L;
    /** Равно без учёта регистра (ImportPSTCache, ImportPSTController: справочник по названию, лицо по адресу почты) */
    public static final long EQUAL_IGNORE_CASE = 23L;
    /** Конец периода дат (RequestService.checkRegisterNumber: 14 - с даты, 16 - по дату включительно) */
    public static final long DATE_TO = 16L;

    private static final Map<DataStore, ObjectStore> instances = new WeakHashMap<>();

    private final DataStore store;
    private final Map<Long, Obj> objects;
    // тексты на других языках: id объекта -> id языка -> id атрибута -> значение
    private final Map<Long, Map<Long, HashMap<Long, AttributeValue>>> translations = new HashMap<>();
    // наибольший выданный id объекта: id удалённых объектов не выдаются снова
    private long lastId;

    private ObjectStore(DataStore store) {
        this.store = store;
        this.objects = store.getObjects();
        this.lastId = objects.isEmpty() ? 0L : ((NavigableMap<Long, Obj>) objects).lastKey();
    }

    /**
     * Общий для всех модулей экземпляр для данных сервера
     */
    public static synchronized ObjectStore of(DataStore store) {
        return instances.computeIfAbsent(store, ObjectStore::new);
    }

    public DataStore getStore() {
        return store;
    }

    /** Блокировка изменений объектов */
    public Object lock() {
        return objects;
    }

    public ObjType type(Long id) throws Exception {
        ObjType type = id != null ? store.getObjTypesById().get(id) : null;
        if (type == null) {
            throw new Exception("Тип объекта " + id + " не найден");
        }
        return type;
    }

    /**
     * Тип объекта по системному имени; исключение, если его нет
     */
    public ObjType type(String systemName) throws Exception {
        return store.getObjTypesById().values().stream()
                .filter(type -> type.getSystemName().equalsIgnoreCase(systemName))
                .findFirst()
                .orElseThrow(() -> new Exception("Тип объекта " + systemName + " на сервере не найден"));
    }

    /**
     * Название типа для сообщений (по-русски)
     */
    public static String title(ObjType type) {
        return type.getLangValues() != null && type.getLangValues().get(1L) != null ? type.getLangValues().get(1L) : type.getSystemName();
    }

    /**
     * Объект; исключение с текстом для пользователя, если его нет (удалён или не существовал)
     */
    public Obj require(Long id) throws Exception {
        Obj obj = id != null ? objects.get(id) : null;
        if (obj == null) {
            throw new Exception("Объект с id " + id + " не найден: возможно, он удалён");
        }
        return obj;
    }

    /**
     * Атрибут по id среди всех типов
     */
    public Attribute attribute(Long id) {
        for (ObjType type : store.getObjTypesById().values()) {
            Attribute attribute = type.getAttributeById(id);
            if (attribute != null) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Блок-связь по id связи среди всех типов
     */
    public Block relationBlock(Long relationId) throws Exception {
        return relationBlocks().stream()
                .filter(block -> block.getRelationId().equals(relationId))
                .findFirst()
                .orElseThrow(() -> new Exception("Связь " + relationId + " не найдена"));
    }

    public List<Block> relationBlocks() {
        List<Block> blocks = new ArrayList<>();
        store.getObjTypesById().values().forEach(type -> type.getObjectBlocks().stream()
                .filter(block -> block.getRelationId() != null && block.getRelationId() != -1L)
                .forEach(blocks::add));
        return blocks;
    }

    /**
     * Группы атрибутов типа (в порядке атрибутов)
     */
    public static List<Group> groups(ObjType type) {
        Map<Long, Group> groups = new LinkedHashMap<>();
        type.getAllAttributes().stream()
                .filter(attribute -> attribute.getGroup() != null)
                .forEach(attribute -> groups.putIfAbsent(attribute.getGroup().getId(), attribute.getGroup()));
        return new ArrayList<>(groups.values());
    }

    // ---------------------------------------------------------------- значения

    private static boolean isText(Attribute attribute) {
        return attribute.getAttributeType() == Attribute.TYPE_STRING || attribute.getAttributeType() == Attribute.TYPE_CLOB;
    }

    private static boolean isEmpty(AttributeValue value) {
        return value == null || value.getValue() == null || "".equals(value.getValue());
    }

    /**
     * Значение атрибута (не группового) объекта на языке: перевод текста, вычисленная ссылка, текущее название справочника
     */
    public AttributeValue value(Obj obj, Attribute attribute, Long languageId) {
        if (attribute.getAttributeType() == Attribute.TYPE_REFERENCE) {
            return reference(obj, attribute, languageId);
        }
        AttributeValue value = obj.getAttributeValues().get(attribute.getId());
        if (isText(attribute) && languageId != null && !languageId.equals(obj.getLanguageId())) {
            Map<Long, HashMap<Long, AttributeValue>> byLanguage = translations.get(obj.getId());
            HashMap<Long, AttributeValue> texts = byLanguage != null ? byLanguage.get(languageId) : null;
            if (texts != null && texts.containsKey(attribute.getId())) {
                value = texts.get(attribute.getId());
            }
        }
        return current(value);
    }

    /**
     * Значение-справочник с текущим названием объекта
     */
    private AttributeValue current(AttributeValue value) {
        if (value != null && value.getDictionary() != null) {
            Obj target = objects.get(value.getDictionary().getId());
            if (target != null && target.getName() != null && !target.getName().equals(value.getDictionary().getName())) {
                return new AttributeValue(new Dictionary(target.getId(), target.getName()));
            }
        }
        return value;
    }

    /**
     * Ссылка (тип 9): значение атрибута idshowattribute объекта типа idshowobjecttype, на который ссылается объект
     */
    private AttributeValue reference(Obj obj, Attribute attribute, Long languageId) {
        String showType = attribute.getParams() != null ? attribute.getParams().get("idshowobjecttype") : null;
        String showAttribute = attribute.getParams() != null ? attribute.getParams().get("idshowattribute") : null;
        if (showType == null || showAttribute == null) {
            return null;
        }
        ObjType type = store.getObjTypesById().get(obj.getObjTypeId());
        Attribute link = type.getAllAttributes().stream()
                .filter(a -> a.getGroup() == null && a.getAttributeType() == Attribute.TYPE_DICTIONARY
                        && Long.valueOf(showType).equals(a.getConnectedObjTypeId()))
                .findFirst().orElse(null);
        AttributeValue linkValue = link != null ? obj.getAttributeValues().get(link.getId()) : null;
        Obj target = linkValue != null && linkValue.getDictionary() != null ? objects.get(linkValue.getDictionary().getId()) : null;
        if (target == null) {
            return null;
        }
        Attribute shown = store.getObjTypesById().get(target.getObjTypeId()).getAttributeById(Long.valueOf(showAttribute));
        AttributeValue shownValue = shown != null ? value(target, shown, languageId) : null;
        return isEmpty(shownValue) ? null : new AttributeValue(new Dictionary(target.getId(), text(shownValue)));
    }

    /**
     * Значение текстом для пользователя: число, дата дд.мм.гггг, название справочника
     */
    public static String text(AttributeValue value) {
        Object object = value != null ? value.getValue() : null;
        if (object == null) {
            return "";
        } else if (object instanceof BigDecimal) {
            return ((BigDecimal) object).stripTrailingZeros().toPlainString();
        } else if (object instanceof LocalDate) {
            return ((LocalDate) object).format(KaisaData.dateTimeFormatter);
        } else if (object instanceof Dictionary) {
            return ((Dictionary) object).getName() != null ? ((Dictionary) object).getName() : "";
        }
        return object.toString();
    }

    /**
     * Название объекта на языке: значение главного атрибута типа
     */
    public String name(Obj obj, Long languageId) {
        Attribute main = store.getObjTypesById().get(obj.getObjTypeId()).getMainListAttribute();
        AttributeValue value = main != null ? value(obj, main, languageId) : null;
        return isEmpty(value) ? null : text(value);
    }

    /**
     * Значение атрибута по строке (значения по умолчанию, импорт): число, дата дд.мм.гггг или TODAY, id объекта-справочника
     */
    public AttributeValue parse(Attribute attribute, String string) throws Exception {
        if (string == null || string.isEmpty()) {
            return null;
        }
        switch (attribute.getAttributeType()) {
            case Attribute.TYPE_NUMBER:
                return new AttributeValue(number(string));
            case Attribute.TYPE_DATE:
                return new AttributeValue("TODAY".equalsIgnoreCase(string) ? LocalDate.now() : date(string));
            case Attribute.TYPE_DICTIONARY:
            case Attribute.TYPE_PARENTRELATION:
                Obj target = require(Long.valueOf(string));
                return new AttributeValue(new Dictionary(target.getId(), target.getName()));
            default:
                return new AttributeValue(string);
        }
    }

    private static BigDecimal number(String string) throws Exception {
        try {
            return new BigDecimal(string.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new Exception("«" + string + "» не число");
        }
    }

    private static LocalDate date(String string) throws Exception {
        try {
            return LocalDate.parse(string.trim(), KaisaData.dateTimeFormatter);
        } catch (DateTimeParseException e) {
            throw new Exception("«" + string + "» не дата в виде дд.мм.гггг");
        }
    }

    // ---------------------------------------------------------------- копии для ответа

    /**
     * Объект для ответа на языке: атрибуты attributeIds (null - все), ссылки вычислены, строки групп этих атрибутов
     * (первая страница по Group.padding, 0 - все) и число строк каждой группы
     */
    public Obj view(Obj obj, Long languageId, Collection<Long> attributeIds) {
        synchronized (lock()) {
            return copyForView(obj, languageId, attributeIds);
        }
    }

    private Obj copyForView(Obj obj, Long languageId, Collection<Long> attributeIds) {
        ObjType type = store.getObjTypesById().get(obj.getObjTypeId());
        Long language = languageId != null ? languageId : obj.getLanguageId();
        Obj copy = new Obj(obj.getId(), obj.getParentId(), language, obj.getObjTypeId(), obj.isEditable());
        copy.setParams(obj.getParams() != null ? new LinkedHashMap<>(obj.getParams()) : null);
        for (Attribute attribute : type.getAllAttributes()) {
            if (attribute.getGroup() == null && (attributeIds == null || attributeIds.contains(attribute.getId()))) {
                AttributeValue value = value(obj, attribute, language);
                if (!isEmpty(value)) {
                    copy.getAttributeValues().put(attribute.getId(), value);
                }
            }
        }
        copy.setName(name(obj, language));
        for (Group group : groups(type)) {
            LinkedHashMap<Long, GroupRecord> rows = obj.getGroupRecordValues().get(group.getId());
            copy.putGroupRecordCounts(group.getId(), rows != null ? (long) rows.size() : 0L);
            boolean requested = attributeIds == null || type.getAllAttributes().stream()
                    .anyMatch(a -> a.getGroup() != null && a.getGroup().getId().equals(group.getId()) && attributeIds.contains(a.getId()));
            if (requested) {
                LinkedHashMap<Long, GroupRecord> copyRows = new LinkedHashMap<>();
                rows(obj, group.getId(), 1, group.getPadding() > 0 ? group.getPadding() : Integer.MAX_VALUE)
                        .forEach(row -> copyRows.put(row.getSerialNum(), row(copy, row)));
                copy.getGroupRecordValues().put(group.getId(), copyRows);
            }
        }
        return copy;
    }

    /**
     * Страница строк группы объекта (по номерам строк)
     */
    public List<GroupRecord> rows(Obj obj, Long groupId, Integer page, Integer pageSize) {
        LinkedHashMap<Long, GroupRecord> rows = obj.getGroupRecordValues().get(groupId);
        return page(rows != null ? new ArrayList<>(rows.values()) : new ArrayList<>(), page, pageSize);
    }

    /**
     * Копия строки группы для ответа, принадлежащая owner
     */
    public GroupRecord row(Obj owner, GroupRecord row) {
        GroupRecord copy = new GroupRecord(owner, row.getGroupID(), row.getSerialNum());
        row.getAttributeValues().forEach((id, value) -> copy.getAttributeValues().put(id, current(value)));
        return copy;
    }

    /**
     * Страница списка: page с 1, pageSize = Integer.MAX_VALUE - всё
     */
    public static <T> List<T> page(List<T> list, Integer page, Integer pageSize) {
        long size = pageSize != null && pageSize > 0 ? pageSize : Integer.MAX_VALUE;
        long from = (page != null && page > 1 ? page - 1 : 0) * size;
        if (from >= list.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList((int) from, (int) Math.min(list.size(), from + size)));
    }

    // ---------------------------------------------------------------- поиск и сортировка

    /**
     * Объекты типа, подходящие под все условия, в порядке сортировки (пустая сортировка - по умолчанию типа)
     */
    public List<Obj> select(ObjType type, SearchParamCollection params, List<SortParam> sortParams, Long languageId) throws Exception {
        List<SearchParam> searchParams = params != null && params.getSearchParams() != null ? params.getSearchParams() : new ArrayList<>();
        List<Obj> result = new ArrayList<>();
        synchronized (lock()) {
            for (Obj obj : objects.values()) {
                if (obj.getObjTypeId().equals(type.getId()) && matches(obj, type, searchParams, languageId)) {
                    result.add(obj);
                }
            }
            result.sort(comparator(type, sortParams, languageId));
        }
        return result;
    }

    /**
     * Все ли условия применимы к типу (атрибут есть в типе, в т.ч. общий атрибут по системному имени)
     */
    public boolean applicable(ObjType type, SearchParamCollection params) {
        return params == null || params.getSearchParams() == null
                || params.getSearchParams().stream().allMatch(param -> searchAttribute(type, param.getAttributeId()) != null);
    }

    /**
     * Атрибут условия в типе: свой атрибут или общий атрибут поиска (по системному имени)
     */
    public Attribute searchAttribute(ObjType type, Long attributeId) {
        Attribute attribute = type.getAttributeById(attributeId);
        if (attribute != null) {
            return attribute;
        }
        for (PublicAttributeGroup group : store.getPublicAttributeGroups().values()) {
            for (PublicAttribute publicAttribute : group.getPublicAttributes()) {
                if (publicAttribute.getId().equals(attributeId)) {
                    return type.getAttributeBySystemNameNoGroup(publicAttribute.getSystemName());
                }
            }
        }
        return null;
    }

    private boolean matches(Obj obj, ObjType type, List<SearchParam> params, Long languageId) throws Exception {
        for (SearchParam param : params) {
            Attribute attribute = searchAttribute(type, param.getAttributeId());
            if (attribute == null) {
                return false;
            }
            boolean match;
            if (attribute.getGroup() != null) {
                LinkedHashMap<Long, GroupRecord> rows = obj.getGroupRecordValues().get(attribute.getGroup().getId());
                if (rows == null || rows.isEmpty()) {
                    match = condition(param, null);
                } else {
                    match = false;
                    for (GroupRecord row : rows.values()) {
                        if (condition(param, current(row.getAttributeValues().get(attribute.getId())))) {
                            match = true;
                            break;
                        }
                    }
                }
            } else {
                match = condition(param, value(obj, attribute, param.getLanguageId() != null ? param.getLanguageId() : languageId));
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    /**
     * Условие поиска для значения
     */
    private boolean condition(SearchParam param, AttributeValue value) throws Exception {
        long condition = param.getSearchConditionId() != null ? param.getSearchConditionId() : -1L;
        String needle = param.getValue() != null ? param.getValue().trim() : "";
        Object object = isEmpty(value) ? null : value.getValue();
        if (condition == EMPTY) {
            return object == null;
        } else if (condition == NOT_EMPTY) {
            return object != null;
        } else if (condition == CONTAINS) {
            return needle.isEmpty() || (object != null && text(value).toLowerCase().contains(needle.toLowerCase()));
        } else if (object == null) {
            return false;
        } else if (condition == EQUAL) {
            if (object instanceof BigDecimal) {
                return ((BigDecimal) object).compareTo(number(needle)) == 0;
            } else if (object instanceof LocalDate) {
                return object.equals(date(needle));
            }
            return text(value).trim().equalsIgnoreCase(needle);
        } else if (condition == EQUAL_IGNORE_CASE) {
            return text(value).trim().equalsIgnoreCase(needle);
        } else if (condition == EXACT) {
            return text(value).equals(param.getValue());
        } else if (object instanceof LocalDate && (condition == LESS || condition == DATE_TO)) {
            LocalDate date = date(needle);
            return condition == LESS ? !((LocalDate) object).isBefore(date) : !((LocalDate) object).isAfter(date);
        } else if (condition == GREATER || condition == LESS) {
            int compare = object instanceof BigDecimal ? ((BigDecimal) object).compareTo(number(needle))
                    : text(value).compareToIgnoreCase(needle);
            return condition == GREATER ? compare > 0 : compare < 0;
        } else if (condition == DATE_EQUAL || condition == DATE_AFTER || condition == DATE_BEFORE) {
            if (!(object instanceof LocalDate)) {
                return false;
            }
            LocalDate date = date(needle);
            return condition == DATE_EQUAL ? object.equals(date)
                    : condition == DATE_AFTER ? ((LocalDate) object).isAfter(date) : ((LocalDate) object).isBefore(date);
        } else if (condition == DICTIONARY_EQUAL || condition == MULTIDICT) {
            if (!(object instanceof Dictionary)) {
                // 10 у текста - равенство кода (AF5.getCodeId ищет вид документа по системному имени)
                return condition == DICTIONARY_EQUAL && text(value).trim().equalsIgnoreCase(needle);
            }
            Long id = param.getDictionaryId();
            if (id == null && condition == MULTIDICT) {
                id = Long.valueOf(needle);
            }
            // без dictionaryId - название или id значения строкой (RequestService: new SearchParam(атрибут, 10L, id))
            return id != null ? id.equals(((Dictionary) object).getId())
                    : text(value).trim().equalsIgnoreCase(needle) || needle.equals(String.valueOf(((Dictionary) object).getId()));
        }
        throw new Exception("Условие поиска " + param.getSearchConditionId() + " заглушка сервера Kaisa не поддерживает");
    }

    /**
     * Сортировка по умолчанию типа: атрибуты с sortNumber &gt; 0 по порядку
     */
    public static ArrayList<SortParam> defaultSort(ObjType type, Long languageId) {
        return type.getAllAttributes().stream()
                .filter(attribute -> attribute.getGroup() == null && attribute.getSortNumber() > 0)
                .sorted(Comparator.comparingInt(Attribute::getSortNumber))
                .map(attribute -> new SortParam(attribute.getId(), languageId,
                        attribute.getSortMode() != null ? attribute.getSortMode() : "ASC"))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    private Comparator<Obj> comparator(ObjType type, List<SortParam> sortParams, Long languageId) {
        List<SortParam> params = sortParams != null && !sortParams.isEmpty() ? sortParams : defaultSort(type, languageId);
        Comparator<Obj> comparator = (a, b) -> 0;
        for (SortParam param : params) {
            Attribute attribute = type.getAttributeById(param.getAttributeID());
            if (attribute == null || attribute.getGroup() != null) {
                continue;
            }
            Comparator<Obj> byAttribute = (a, b) -> compare(value(a, attribute, languageId), value(b, attribute, languageId));
            comparator = comparator.thenComparing("DESC".equalsIgnoreCase(param.getSortMode()) ? byAttribute.reversed() : byAttribute);
        }
        return comparator.thenComparing(Obj::getId);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private int compare(AttributeValue a, AttributeValue b) {
        Object x = isEmpty(a) ? null : a.getValue();
        Object y = isEmpty(b) ? null : b.getValue();
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : 1) : -1;
        }
        if (x instanceof Comparable && x.getClass() == y.getClass() && !(x instanceof String)) {
            return ((Comparable) x).compareTo(y);
        }
        return text(a).compareToIgnoreCase(text(b));
    }

    // ---------------------------------------------------------------- изменение

    /**
     * Подготовленное изменение объекта: копия с новыми значениями, ещё не записанная
     */
    public class Change {
        private final Obj obj;
        private final boolean created;
        private final Map<Long, HashMap<Long, AttributeValue>> texts = new HashMap<>();
        private final HashMap<Long, HashMap<Long, Long>> newGroupMap = new HashMap<>();
        private String russian;
        private String english;

        private Change(Obj obj, boolean created) {
            this.obj = obj;
            this.created = created;
        }

        public Obj getObj() {
            return obj;
        }

        public boolean isValid() {
            return russian == null;
        }

        /**
         * Отказ (не заполнены обязательные атрибуты): Result с сообщением на языках
         */
        public Result refusal() {
            return Actions.refusal(russian, english);
        }

        public HashMap<Long, HashMap<Long, Long>> getNewGroupMap() {
            return newGroupMap;
        }
    }

    /**
     * Изменение объекта значениями data (SAVEOBJECT и массовые операции): null или пустое значение удаляет значение,
     * перевод текста - если язык data не язык объекта; строки групп с отрицательным номером добавляются с новыми
     * номерами (newGroupMap), строка без значений удаляется; проверка обязательных атрибутов
     */
    public Change prepare(Obj data) throws Exception {
        synchronized (lock()) {
            Change change;
            if (data.getId() == null) {
                ObjType type = type(data.getObjTypeId());
                Long languageId = data.getLanguageId() != null ? data.getLanguageId() : 1L;
                Obj obj = new Obj(null, data.getParentId(), languageId, type.getId(), true);
                change = new Change(obj, true);
            } else {
                change = new Change(copy(require(data.getId())), false);
            }
            Obj obj = change.obj;
            ObjType type = type(obj.getObjTypeId());
            Long languageId = data.getLanguageId() != null ? data.getLanguageId() : obj.getLanguageId();

            for (Map.Entry<Long, AttributeValue> entry : data.getAttributeValues().entrySet()) {
                Attribute attribute = type.getAttributeById(entry.getKey());
                if (attribute == null) {
                    // значение атрибута другого типа (окно запроса передаёт и состояние оплаты MONEY.STATE):
                    // у этого типа его не хранят
                    continue;
                }
                if (attribute.getAttributeType() == Attribute.TYPE_REFERENCE || attribute.getAttributeType() == Attribute.TYPE_COMPOUND) {
                    continue;
                }
                AttributeValue value = isEmpty(entry.getValue()) ? null : new AttributeValue(entry.getValue().getValue());
                if (isText(attribute) && !change.created && !languageId.equals(obj.getLanguageId())) {
                    change.texts.computeIfAbsent(languageId, k -> new HashMap<>()).put(attribute.getId(), value);
                } else if (value == null) {
                    obj.getAttributeValues().remove(attribute.getId());
                } else {
                    obj.getAttributeValues().put(attribute.getId(), value);
                }
            }

            for (Map.Entry<Long, LinkedHashMap<Long, GroupRecord>> group : data.getGroupRecordValues().entrySet()) {
                Long groupId = group.getKey();
                LinkedHashMap<Long, GroupRecord> rows = obj.getGroupRecordValues().computeIfAbsent(groupId, k -> new LinkedHashMap<>());
                long next = rows.keySet().stream().mapToLong(Long::longValue).max().orElse(0L) + 1;
                for (Map.Entry<Long, GroupRecord> sent : group.getValue().entrySet()) {
                    HashMap<Long, AttributeValue> values = new HashMap<>();
                    sent.getValue().getAttributeValues().forEach((id, value) -> {
                        if (!isEmpty(value)) {
                            values.put(id, new AttributeValue(value.getValue()));
                        }
                    });
                    GroupRecord row;
                    if (sent.getKey() < 0) {
                        if (values.isEmpty()) {
                            continue;
                        }
                        row = new GroupRecord(obj, groupId, next);
                        rows.put(next, row);
                        change.newGroupMap.computeIfAbsent(groupId, k -> new HashMap<>()).put(sent.getKey(), next);
                        next++;
                    } else {
                        row = rows.computeIfAbsent(sent.getKey(), serial -> new GroupRecord(obj, groupId, serial));
                    }
                    sent.getValue().getAttributeValues().keySet().forEach(id -> row.getAttributeValues().remove(id));
                    row.getAttributeValues().putAll(values);
                    if (row.getAttributeValues().isEmpty()) {
                        rows.remove(row.getSerialNum());
                    }
                }
                if (rows.isEmpty()) {
                    obj.getGroupRecordValues().remove(groupId);
                }
            }
            checkRequired(type, change);
            return change;
        }
    }

    /**
     * Обязательные атрибуты: в каждой группе атрибутов с одним serialNumberInRequired заполнен хотя бы один
     * (у атрибутов групп - в каждой строке)
     */
    private void checkRequired(ObjType type, Change change) {
        Map<Integer, List<Attribute>> required = type.getObjectBlocks().stream()
                .flatMap(block -> block.getAttributes().stream())
                .filter(attribute -> attribute.getSerialNumberInRequired() != 0)
                .collect(Collectors.groupingBy(Attribute::getSerialNumberInRequired, LinkedHashMap::new, Collectors.toList()));
        List<Attribute> missing = new ArrayList<>();
        required.values().forEach(attributes -> {
            boolean filled;
            Group group = attributes.get(0).getGroup();
            if (group == null) {
                filled = attributes.stream().anyMatch(a -> !isEmpty(change.obj.getAttributeValues().get(a.getId())));
            } else {
                LinkedHashMap<Long, GroupRecord> rows = change.obj.getGroupRecordValues().get(group.getId());
                filled = rows == null || rows.values().stream().allMatch(row ->
                        attributes.stream().anyMatch(a -> !isEmpty(row.getAttributeValues().get(a.getId()))));
            }
            if (!filled) {
                missing.addAll(attributes);
            }
        });
        if (!missing.isEmpty()) {
            change.russian = "Не заполнены обязательные атрибуты: " + missing.stream()
                    .map(a -> a.getLangValues().getOrDefault(1L, a.getSystemName())).collect(Collectors.joining(", "));
            change.english = "Required attributes are empty: " + missing.stream()
                    .map(a -> a.getLangValues().getOrDefault(2L, a.getSystemName())).collect(Collectors.joining(", "));
        }
    }

    /**
     * Записать подготовленное изменение: новый объект получает id (следующий за наибольшим выданным), название пересчитывается
     */
    public Obj commit(Change change) {
        synchronized (lock()) {
            Obj obj = change.obj;
            if (obj.getId() == null) {
                obj.setId(lastId + 1);
                obj.getAllGroupRecords().forEach(row -> row.setId(obj.getId()));
            }
            lastId = Math.max(lastId, obj.getId());
            change.texts.forEach((languageId, texts) -> {
                HashMap<Long, AttributeValue> stored = translations.computeIfAbsent(obj.getId(), k -> new HashMap<>())
                        .computeIfAbsent(languageId, k -> new HashMap<>());
                stored.putAll(texts);
                stored.values().removeIf(ObjectStore::isEmpty);
            });
            obj.setName(name(obj, obj.getLanguageId()));
            obj.getGroupRecordCounts().clear();
            obj.getGroupRecordValues().forEach((groupId, rows) -> obj.putGroupRecordCounts(groupId, (long) rows.size()));
            objects.put(obj.getId(), obj);
            log.info((change.created ? "Создан объект " : "Изменён объект ") + obj.getId() + " (" + obj.getName() + ")");
            return obj;
        }
    }

    /**
     * Сохранение: Result с id объекта и newGroupMap или отказ
     */
    public Result save(Obj data) throws Exception {
        synchronized (lock()) {
            Change change = prepare(data);
            if (!change.isValid()) {
                return change.refusal();
            }
            Obj obj = commit(change);
            return new Result(true, 0, null, obj.getId(), change.newGroupMap);
        }
    }

    public void delete(Long id) throws Exception {
        synchronized (lock()) {
            require(id);
            objects.remove(id);
            translations.remove(id);
            log.info("Удалён объект " + id);
        }
    }

    /**
     * Копия хранимого объекта для изменения (строки групп и значения - свои)
     */
    private static Obj copy(Obj obj) {
        Obj copy = new Obj(obj.getId(), obj.getParentId(), obj.getLanguageId(), obj.getObjTypeId(), obj.isEditable());
        copy.setParams(obj.getParams());
        copy.setName(obj.getName());
        copy.getAttributeValues().putAll(obj.getAttributeValues());
        obj.getGroupRecordValues().forEach((groupId, rows) -> {
            LinkedHashMap<Long, GroupRecord> copyRows = new LinkedHashMap<>();
            rows.forEach((serial, row) -> {
                GroupRecord copyRow = new GroupRecord(copy, groupId, serial);
                copyRow.getAttributeValues().putAll(row.getAttributeValues());
                copyRows.put(serial, copyRow);
            });
            copy.getGroupRecordValues().put(groupId, copyRows);
        });
        return copy;
    }

    /**
     * Заменить ссылки (значения-справочники) на объекты oldIds ссылкой на target во всех объектах
     *
     * @return число заменённых значений
     */
    public int replaceLinks(Collection<Long> oldIds, Obj target) {
        synchronized (lock()) {
            int count = 0;
            for (Obj obj : objects.values()) {
                count += replace(obj.getAttributeValues(), oldIds, target);
                for (GroupRecord row : obj.getAllGroupRecords()) {
                    count += replace(row.getAttributeValues(), oldIds, target);
                }
            }
            objects.values().forEach(obj -> obj.setName(name(obj, obj.getLanguageId())));
            return count;
        }
    }

    private static int replace(Map<Long, AttributeValue> values, Collection<Long> oldIds, Obj target) {
        int count = 0;
        for (Map.Entry<Long, AttributeValue> entry : values.entrySet()) {
            AttributeValue value = entry.getValue();
            if (value != null && value.getDictionary() != null && oldIds.contains(value.getDictionary().getId())) {
                entry.setValue(new AttributeValue(new Dictionary(target.getId(), target.getName())));
                count++;
            }
        }
        return count;
    }
}
