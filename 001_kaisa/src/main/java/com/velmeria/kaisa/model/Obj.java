/*
 * Holds one object's attribute values in two layers: loaded values (plain attributeValues, plus
 * group rows keyed by group id and then serial number) and user edits (editedValues, plus edits
 * kept inside each GroupRecord). Group rows can also be held as page lists in groupRecordPages.
 * Rows removed from a page are journaled with their former index in deleteGroupRecordPages, and
 * rows with negative serial numbers added through addGroupRecords are journaled in
 * addGroupRecordPages. commitEdit folds edits into the loaded layer and forgets both journals;
 * cancelEdit drops edits, puts deleted rows back on their pages and takes added rows out.
 * Collections are created lazily by their getters, so internal code reads them through getters
 * rather than fields.
 */
package com.velmeria.kaisa.model;

import com.velmeria.kaisa.data.KaisaData;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Класс, описывающий объект системы Kaisa.<br>
 * Класс Obj содержит данные, используемые для построения структуры страницы,
 * а также данные, вводимые пользователем через интерфейс для записи в базу данных.
 */

public class Obj implements Serializable {

    private static final Logger log = LogManager.getLogger(Obj.class);

    private Long id;
    private String name;
    private Long parentId;
    private Long languageId;
    private Long objTypeId;
    private HashMap<Long, AttributeValue> attributeValues;                // Значения контекстных аттрибутов объекта типа Object (неразрывно связанные с объектом)
    private HashMap<Long, LinkedHashMap<Long, GroupRecord>> groupRecordValues;           // Организованные по GroupId-attrId значения атрибутов attrId и их GroupId. Строки и их номера (serialNum)
    private Map<Long, Map<Integer, List<GroupRecord>>> groupRecordPages;  // Key - attrGroupIid, value - map с key - page, value - List<GroupRecord>
    private Map<Long, Map<Integer, List<GroupRecordPosition>>> deleteGroupRecordPages; // Удаленные пользователем строки на страницах
    private Map<Long, Map<Integer, List<GroupRecord>>> addGroupRecordPages;  // добавленные пользователем строки на страницах
    /**
     * Group id to a count, filled only through putGroupRecordCounts or setGroupRecordCounts;
     * nothing here derives it from the loaded rows.
     */
    private HashMap<Long, Long> groupRecordCounts;

    private boolean editable;                                             // Объект доступен для редактирования
    private HashMap<Long, AttributeValue> editedValues;                   // Значения контекстных аттрибутов объекта типа Object после ввода пользователем
    private boolean changed;                                              // Признак наличия изменений, сделанных пользователем

    /**
     * Unlike the other maps this one is not created lazily, so getParams returns null until
     * setParams is called.
     */
    private LinkedHashMap<String, String> params;

    /**
     * Новый объект
     *
     * @param id         уникальный системный идентификатор
     * @param parentId   идентификатор родительского obj-а (null, если объект - корневой)
     * @param languageId языковой контекст объекта
     * @param objTypeId  тип объекта
     * @param editable   редактируем ли?
     */
    public Obj(Long id, Long parentId, Long languageId, Long objTypeId, boolean editable) {
        this.id = id;
        this.parentId = parentId;
        this.languageId = languageId;
        this.objTypeId = objTypeId;
        this.editable = editable;
    }

    /**
     * Created on first read, so a setAttributeValues(null) call is replaced by a fresh empty map
     * the next time anything reads values.
     */
    public HashMap<Long, AttributeValue> getAttributeValues() {
        if (attributeValues == null) {
            attributeValues = new HashMap<>();
        }
        return attributeValues;
    }

    /**
     * Уст. значение атрибута. По значениям серийного номера и идентификатора группы, выбирается обычное атрибутное значение или значение в группе.
     * В правильно построенном методе, при установке значения в группе необходимо передавать groupId и serialNum
     *
     * @param attributeId (обязательно указывать) идентификатор атрибута
     * @param groupID     (обязательно указывать, если устанавливаемое значение в группе) идентификатор группы
     * @param serialNum   (обязательно указывать, если устанавливаемое значение в группе) серийный номер строки в группе
     * @param value       значение атрибута
     */

    public void setValue(Long attributeId, Long groupID, Long serialNum, Object value) {
        // serialNum alone picks the target: null means a plain attribute whatever groupID is,
        // while a serial number with a null groupID stores nothing. A null value is stored as a
        // null mapping, so the key stays present although getValue returns null.
        if (serialNum == null) {
            if (value != null)
                getAttributeValues().put(attributeId, new AttributeValue(value));
            else
                getAttributeValues().put(attributeId, null);
        } else if (groupID != null) {
            // The group map and the row are created on demand; a new row is built with this
            // object, the group id and the serial number before the value is set on it.
            LinkedHashMap<Long, GroupRecord> groupRecords = getGroupRecordValues().computeIfAbsent(groupID, k -> new LinkedHashMap<>());
            GroupRecord groupRecord = groupRecords.computeIfAbsent(serialNum, k -> new GroupRecord(this, groupID, serialNum));
            groupRecord.setValue(attributeId, value);
        }
    }

    public void setValue(Long attributeId, Object value) {
        setValue(attributeId, null, null, value);
    }

    public void setValueAndEditedValue(Long attributeId, Object value) {
        setValueAndEditedValue(attributeId, null, null, value);
    }

    /**
     * Writes the loaded and edited layers together so the value reads the same before and after
     * commitEdit. The plain path goes through setEditedValue, which sets changed; the group path
     * calls the row's own setEditedValue and leaves this object's changed flag as it is.
     */
    public void setValueAndEditedValue(Long attributeId, Long groupID, Long serialNum, Object value) {
        if (serialNum == null) {
            getAttributeValues().put(attributeId, value != null ? new AttributeValue(value) : null);
            setEditedValue(attributeId, value);
        } else if (groupID != null) {
            LinkedHashMap<Long, GroupRecord> groupRecords = getGroupRecordValues().computeIfAbsent(groupID, k -> new LinkedHashMap<>());
            GroupRecord groupRecord = groupRecords.computeIfAbsent(serialNum, k -> new GroupRecord(this, groupID, serialNum));
            groupRecord.setValue(attributeId, value);
            groupRecord.setEditedValue(attributeId, value);
        }
    }

    /**
     * Получить значение атрибута.
     *
     * @param attributeId идентификатор атрибута
     * @return значение атрибута
     */
    public Object getValue(Long attributeId, Long groupID, Long serialNum) {
        // A null attributeId gives null. A group value needs both groupID and serialNum, and here
        // the row is only looked up, never created as it is in setValue.
        if (attributeId != null) {
            if (serialNum == null) { // обычный атрибут
                AttributeValue attributeValue = getAttributeValues().get(attributeId);
                return attributeValue != null ? attributeValue.getValue() : null;
            } else if (groupID != null) { // выбор значения в модели немного другой
                HashMap<Long, GroupRecord> groupRecords = getGroupRecordValues().get(groupID);
                if (groupRecords != null) {
                    GroupRecord groupRecord = groupRecords.get(serialNum);
                    if (groupRecord != null) {
                        return groupRecord.getValue(attributeId, null, null); // В этот момент groupID = null
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Получить значение атрибута. Выборка из атрибутов "на корню"
     *
     * @param attributeId идентификатор атрибута
     * @return значение атрибута
     */
    public Object getValue(Long attributeId) {
        // Reads only the loaded plain values; edits and group rows are not consulted.
        if (attributeId != null) {
            AttributeValue attributeValue = getAttributeValues().get(attributeId);
            return attributeValue != null ? attributeValue.getValue() : null;
        } else {
            return null;
        }
    }

    /**
     * Проверить, что значение атрибута установлено.
     *
     * @param attributeId идентификатор атрибута
     * @return флаг, что значение установлено
     */
    public boolean isAttributePresent(Long attributeId) {
        log.debug("isAttributePresent: Проверка значения атрибута: " + attributeId);
        // Checks loaded plain values first, then scans every row of every group, so the cost grows
        // with the number of loaded rows; edited values are never looked at.
        if (attributeId == null) {
            return false;
        }

        Object value = getValue(attributeId);
        log.debug("isAttributePresent: Значение атрибута: " + value);
        if (value != null) {
            return true;
        }

        boolean isPresentAttribute = getAllGroupRecords().stream()
                .peek(groupRecord -> log.debug("isAttributePresent: Проверка атрибута в группе: " + groupRecord.getGroupID()))
                .anyMatch(groupRecord -> groupRecord.getValue(attributeId) != null);
        log.debug("isAttributePresent: Существует атрибут?: " + isPresentAttribute);

        return isPresentAttribute;
    }

    /**
     * Получить значения редактируемых пользователем атрибутов объекта
     *
     * @return значения редактируемых пользователем атрибутов
     */
    public HashMap<Long, AttributeValue> getEditedValues() {
        if (editedValues == null) {
            editedValues = new HashMap<>();
        }
        return editedValues;
    }

    /**
     * Uses containsKey, so an attribute the user cleared (a key mapped to null) still counts as
     * edited.
     */
    public boolean existInEditedValues(Long attrId) {
        boolean res = false;
        if (attrId != null) {
            res = getEditedValues().containsKey(attrId);
        }
        return res;
    }

    /**
     * Получить отредактированное значение атрибута (до сохранения). Если отредактированного значения нет,
     * то будет возвращено значение из базы.
     *
     * @param attributeId идентификатор атрибута
     * @return отредактированное значение атрибута или как в базе
     */
    public Object getEditedValue(Long attributeId) {
        // A key in editedValues mapped to null means the user cleared the field, so the loaded
        // value is not used; only a missing key falls back. Example: editedValues {5=null} with
        // attributeValues {5=X} gives null for 5, while an empty editedValues gives X's value.
        Object value = null;
        if (attributeId != null) {
            AttributeValue attributeValue = getEditedValues().get(attributeId);
            if (attributeValue == null && !getEditedValues().containsKey(attributeId)) {
                attributeValue = getAttributeValues().get(attributeId);
            }
            if (attributeValue != null) {
                value = attributeValue.getValue();
            }
            if (value != null) {
                // A HashMap with exactly two entries is taken as a dictionary reference and turned
                // into a Dictionary from its "id" and "name" keys. Such a map must hold an "id"
                // whose text parses as a long and a non-null "name"; for example {id="12",
                // name="Red"} becomes Dictionary(12, "Red").
                if (value instanceof HashMap) {
                    if (((HashMap) value).size() == 2) {
                        value = new Dictionary(Long.parseLong(((HashMap) value).get("id").toString()), ((HashMap) value).get("name").toString());
                    }
                }
            }
        }
        return value;
    }


    public boolean isAttributeContainsEmail(Attribute attribute) {
        // Matches "mail" anywhere in the system name, in any case, so "EMAIL" and "mailbox" both
        // match; StringUtils returns false for a null system name.
        return StringUtils.containsIgnoreCase(attribute.getSystemName(), "mail");
    }

    /**
     * Функция для получения отредактированного значения атрибута
     *
     * @param attributeId идентификатор атрибута
     * @return строковое значение атрибута
     */
    public String getStringValue(Long attributeId) {
        // Takes the value by the same edited-then-loaded fallback as getEditedValue and then
        // renders it as text.
        String strValue = null;
        Object value = null;
        if (attributeId != null) {
            AttributeValue attributeValue = getEditedValues().get(attributeId);
            if (attributeValue == null && !getEditedValues().containsKey(attributeId)) {
                attributeValue = getAttributeValues().get(attributeId);
            }
            if (attributeValue != null) {
                value = attributeValue.getValue();
            }

            if (value == null && !getEditedValues().containsKey(attributeId)) {
                value = getAttributeValues().get(attributeId);
            }

            if (value != null) {
                if (value instanceof HashMap) {
                    if (((HashMap) value).size() == 2) {
                        value = new Dictionary(Long.parseLong(((HashMap) value).get("id").toString()), ((HashMap) value).get("name").toString());
                    }
                }
            }

            // A LocalDate is formatted with KaisaData.dateTimeFormatter, a Dictionary gives its
            // name, and any other object gives toString. A map that was not turned into a
            // Dictionary is unwrapped to its first value in iteration order; an empty map gives
            // null.
            if (value != null) {
                if (value instanceof LocalDate) {
                    strValue = ((LocalDate) value).format(KaisaData.dateTimeFormatter);
                } else if (value instanceof HashMap) {
                    HashMap hmValues = (HashMap) value;
                    if (hmValues.values().iterator().hasNext()) {
                        value = hmValues.values().iterator().next();
                        if (value != null) {
                            if (value instanceof LocalDate) {
                                strValue = ((LocalDate) value).format(KaisaData.dateTimeFormatter);
                            } else if (value instanceof HashMap) {
                                // At the second level of nesting the first value is printed with
                                // plain toString, without date formatting or Dictionary names.
                                // Example: {k={a=5}} gives "5".
                                hmValues = (HashMap) value;
                                if (hmValues.values().iterator().hasNext()) {
                                    value = hmValues.values().iterator().next();
                                    if (value != null) {
                                        strValue = value.toString();
                                    }
                                }
                            } else {
                                if (value instanceof Dictionary) {
                                    strValue = ((Dictionary) value).getName();
                                } else {
                                    strValue = value.toString();
                                }
                            }
                        }
                    }
                } else {
                    if (value instanceof Dictionary) {
                        strValue = ((Dictionary) value).getName();
                    } else {
                        strValue = value.toString();
                    }
                }
            }
        }
        return strValue;
    }


    /**
     * Replaces any count stored earlier for the same group.
     */
    public void putGroupRecordCounts(Long groupId, Long count) {
        getGroupRecordCounts().put(groupId, count);
    }

    /**
     * Null when no count was stored for the group.
     */
    public Long getGroupRecordCount(Long groupId) {
        return getGroupRecordCounts().get(groupId);
    }


    /**
     * Добавить пользовательское значение атрибута в объект
     *
     * @param attributeId идентификатор атрибута
     * @param newValue    введенное значение, которое вводится пользователем
     */
    public void setEditedValue(Long attributeId, Object newValue) {

        // A null newValue is stored as a null mapping, which readers treat as cleared rather than
        // unedited. changed is set even when the new value equals the current one.
        getEditedValues().put(attributeId, newValue != null ? new AttributeValue(newValue) : null);
        changed = true;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isEdited(Long attributeId) {
        return (getEditedValues().containsKey(attributeId));
    }

    /**
     * Order matters: edits are copied into the loaded values first (a null edit overwrites the
     * loaded entry with a null mapping), then each row commits its own edits. The page journals
     * are cleared before cancelEdit runs, so cancelEdit finds nothing to restore or remove and
     * only clears edits and resets changed.
     */
    public void commitEdit() {
        getEditedValues().forEach((key, value) -> {
            AttributeValue value1 = getAttributeValues().put(key, value);
        });

        getAllGroupRecords().forEach(GroupRecord::commitEdit);
        getDeleteGroupRecordPages().clear();
        getAddGroupRecordPages().clear();

        cancelEdit();
    }

    /**
     * Discards edits without touching the loaded values; any edits held by the rows are passed to
     * each GroupRecord's cancelEdit.
     */
    public void cancelEdit() {
        getEditedValues().clear();

        getAllGroupRecords().forEach(GroupRecord::cancelEdit);
        // Each deleted row goes back into its page list at the index recorded when it was deleted,
        // or is appended if the list is now shorter. Example: page [A,B,C], delete B (index 1)
        // leaves [A,C]; cancelling inserts B at 1, giving [A,B,C]. Pages whose list is no longer
        // present are skipped.
        getDeleteGroupRecordPages().forEach((group, map) -> map.forEach((page, list) -> {
            List<GroupRecord> groupRecords = getGroupRecordPage(group, page);
            if (groupRecords != null) {
                list.forEach(pos -> {
                    if (groupRecords.size() >= pos.getPosition()) {
                        groupRecords.add(pos.getPosition(), pos.getGroupRecord());
                    } else {
                        groupRecords.add(pos.getGroupRecord());
                    }
                });
            }
        }));
        getDeleteGroupRecordPages().clear();

        // Added rows are removed both from the group map, by serial number, and from the page
        // list; the journal list itself is emptied only when the page list exists.
        getAddGroupRecordPages().forEach((group, map) -> map.forEach((page, list) -> {
            List<GroupRecord> groupRecords = getGroupRecordPage(group, page);
            HashMap<Long, GroupRecord> records = getGroupRecordValues().get(group);
            if (records != null) {
                list.forEach(gr -> records.remove(gr.getSerialNum()));
            }
            if (groupRecords != null) {
                list.forEach(groupRecords::remove);
                list.clear();
            }
        }));
        getAddGroupRecordPages().clear();
        changed = false;
    }

    /**
     * Получить строки заданной группы
     *
     * @param groupID идентификатор группы
     * @return строки заданной группы
     */
    public HashMap<Long, GroupRecord> getGroupRecords(Long groupID) {
        // Creates and stores an empty group on first access so callers can put rows into it. The
        // map is a LinkedHashMap, so rows keep their insertion order.
        return getGroupRecordValues().computeIfAbsent(groupID, k -> new LinkedHashMap<>());
    }

    /**
     * Rows are put by serial number, replacing any row with the same number. Negative serial
     * numbers mark rows not yet saved, and only those are journaled under group and page so
     * cancelEdit can remove them. The page lists in groupRecordPages are not touched here. changed
     * is set even for an empty list.
     */
    public void addGroupRecords(Long groupID, int page, List<GroupRecord> groupRecords) {
        HashMap<Long, GroupRecord> map = getGroupRecordValues().computeIfAbsent(groupID, k -> new LinkedHashMap<>());
        groupRecords.forEach(groupRecord -> {
            map.put(groupRecord.getSerialNum(), groupRecord);
            if (groupRecord.getSerialNum() < 0) {
                getAddGroupRecordPages().computeIfAbsent(groupID, k -> new HashMap<>()).computeIfAbsent(page, k -> new ArrayList<>()).add(groupRecord);
            }
        });

        changed = true;
    }

    /**
     * Получить все строки всех групп атрибутов
     *
     * @return список строк всех групп атрибутов
     */
    public List<GroupRecord> getAllGroupRecords() {
        // Flattens all groups, skipping null or empty ones. Groups come in HashMap order and rows
        // in insertion order, and the result is a new list, so changing it does not change the
        // maps.
        return getGroupRecordValues().values().stream()
                .filter(groupRecords -> groupRecords != null && !groupRecords.isEmpty())
                .flatMap(gr -> gr.values().stream())
                .collect(Collectors.toList());
    }


    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public LinkedHashMap<String, String> getParams() {
        return params;
    }

    public void setParams(LinkedHashMap<String, String> params) {
        this.params = params;
    }

    /**
     * The stored list is the same instance that deleteGroupRecordFromPage and cancelEdit later
     * modify in place.
     */
    public void putGroupRecordPage(Long group, int page, List<GroupRecord> groupRecords) {
        Map<Integer, List<GroupRecord>> map = getGroupRecordPages().computeIfAbsent(group, k -> new HashMap<>());
        map.put(page, groupRecords);
    }

    /**
     * Returns null for a page that was never put, but as a side effect creates an empty page map
     * for the group.
     */
    public List<GroupRecord> getGroupRecordPage(Long group, int page) {
        Map<Integer, List<GroupRecord>> map = getGroupRecordPages().computeIfAbsent(group, k -> new HashMap<>());
        return map.get(page);
    }

    /**
     * Every loaded attribute of the row is first given a null edit, marking it cleared. The page
     * must already have a list from putGroupRecordPage, and the row is found by equals; its index
     * is taken before removal so cancelEdit can put it back in the same place.
     */
    public void deleteGroupRecordFromPage(GroupRecord groupRecord, int page) {
        groupRecord.getAttributeValues().keySet().forEach(attrId -> groupRecord.setEditedValue(attrId, null));

        List<GroupRecord> list = getGroupRecordPage(groupRecord.getGroupID(), page);
        int index = list.indexOf(groupRecord);
        list.remove(groupRecord);

        // Rows with a serial number of 0 or more stay in groupRecordValues with their values
        // nulled as edits and are journaled with their index for cancelEdit. Negative, unsaved
        // rows are dropped from the group map outright.
        if (groupRecord.getSerialNum() >= 0) {
            Map<Integer, List<GroupRecordPosition>> map = getDeleteGroupRecordPages().computeIfAbsent(groupRecord.getGroupID(), k -> new LinkedHashMap<>());
            map.computeIfAbsent(page, k -> new ArrayList<>()).add(new GroupRecordPosition(index, groupRecord));
        } else {
            HashMap<Long, GroupRecord> map = getGroupRecordValues().computeIfAbsent(groupRecord.getGroupID(), k -> new LinkedHashMap<>());
            map.remove(groupRecord.getSerialNum());
        }

        changed = true;
    }

    /**
     * Marks the object as changed without recording any edit.
     */
    public void changed() {
        changed = true;
    }

    /**
     * The page, journal and count getters below follow the same pattern: the map is created on
     * first use, so a setter given null only resets it.
     */
    public HashMap<Long, LinkedHashMap<Long, GroupRecord>> getGroupRecordValues() {
        if (groupRecordValues == null) {
            groupRecordValues = new HashMap<>();
        }
        return groupRecordValues;
    }

    public Map<Long, Map<Integer, List<GroupRecord>>> getGroupRecordPages() {
        if (groupRecordPages == null) {
            groupRecordPages = new HashMap<>();
        }
        return groupRecordPages;
    }

    public Map<Long, Map<Integer, List<GroupRecordPosition>>> getDeleteGroupRecordPages() {
        if (deleteGroupRecordPages == null) {
            deleteGroupRecordPages = new HashMap<>();
        }
        return deleteGroupRecordPages;
    }

    public Map<Long, Map<Integer, List<GroupRecord>>> getAddGroupRecordPages() {
        if (addGroupRecordPages == null) {
            addGroupRecordPages = new HashMap<>();
        }
        return addGroupRecordPages;
    }

    public HashMap<Long, Long> getGroupRecordCounts() {
        if (groupRecordCounts == null) {
            groupRecordCounts = new HashMap<>();
        }
        return groupRecordCounts;
    }

    /**
     * Leaves every field null or false; the collections appear lazily through their getters.
     */
    @SuppressWarnings("unused")
    public Obj() {
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getParentId() {
        return parentId;
    }

    public Long getLanguageId() {
        return languageId;
    }

    public Long getObjTypeId() {
        return objTypeId;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLanguageId(Long languageId) {
        this.languageId = languageId;
    }

    public void setObjTypeId(Long objTypeId) {
        this.objTypeId = objTypeId;
    }

    public void setAttributeValues(HashMap<Long, AttributeValue> attributeValues) {
        this.attributeValues = attributeValues;
    }

    public void setGroupRecordValues(HashMap<Long, LinkedHashMap<Long, GroupRecord>> groupRecordValues) {
        this.groupRecordValues = groupRecordValues;
    }

    public void setGroupRecordPages(Map<Long, Map<Integer, List<GroupRecord>>> groupRecordPages) {
        this.groupRecordPages = groupRecordPages;
    }

    public void setDeleteGroupRecordPages(Map<Long, Map<Integer, List<GroupRecordPosition>>> deleteGroupRecordPages) {
        this.deleteGroupRecordPages = deleteGroupRecordPages;
    }

    public void setAddGroupRecordPages(Map<Long, Map<Integer, List<GroupRecord>>> addGroupRecordPages) {
        this.addGroupRecordPages = addGroupRecordPages;
    }

    public void setGroupRecordCounts(HashMap<Long, Long> groupRecordCounts) {
        this.groupRecordCounts = groupRecordCounts;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setEditedValues(HashMap<Long, AttributeValue> editedValues) {
        this.editedValues = editedValues;
    }

    /**
     * setChanged(false) clears the flag but keeps the edits, unlike cancelEdit.
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
