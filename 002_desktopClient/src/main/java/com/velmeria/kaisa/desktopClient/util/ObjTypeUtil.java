/*
 * Answers questions about an ObjType's attribute layout for the desktop client: whether a group
 * holds editable, dictionary-backed or file attributes, whether bulk edit applies, and lookups of
 * attributes, blocks and groups by id or name. Lookups that search both layouts walk the object
 * blocks first and then the list blocks, returning the first match. The group checks memoize
 * per-group answers in static maps, and cacheFor ties each map to one ObjType id at a time, so
 * switching types empties it. The bulkEdit map is keyed by type id instead, and only clearCache
 * empties it. isSelectFromDictionary, setParentObject and isFileAttribute consult KaisaServer.
 */
package com.velmeria.kaisa.desktopClient.util;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Group;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.util.AttributeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjTypeUtil {

    private static Logger log = LogManager.getLogger(ObjTypeUtil.class);

    /**
     * Each pair of maps memoizes one group check, keyed by group id. The Object variant serves
     * object blocks and the other serves list blocks. Entries hold only for the ObjType id
     * recorded for that map in cachedObjTypeIds.
     */
    private static final Map<Long, Boolean> editableObjectGroup = new HashMap<>();
    private static final Map<Long, Boolean> editableGroup = new HashMap<>();
    private static final Map<Long, Boolean> selectFromDictionaryObject = new HashMap<>();
    private static final Map<Long, Boolean> selectFromDictionary = new HashMap<>();
    private static final Map<Long, Boolean> fileEditObject = new HashMap<>();
    private static final Map<Long, Boolean> fileEdit = new HashMap<>();
    /**
     * Keyed by ObjType id rather than group id, so answers for many types accumulate here until
     * clearCache.
     */
    private static final Map<Long, Boolean> bulkEdit = new HashMap<>();
    /**
     * Records which ObjType id each cache map currently belongs to. Identity keys are required
     * because HashMap equality compares contents, so two empty caches would be equal and would
     * collide as keys.
     */
    private static final Map<Map<Long, Boolean>, Long> cachedObjTypeIds = new IdentityHashMap<>();

    private static Map<Long, Boolean> cacheFor(Map<Long, Boolean> cache, ObjType objType) {
        Long objTypeId = objType.getId();
        // put returns the id previously bound to this map. When that differs from the current id,
        // the stored answers belong to another type and are dropped. The first call returns null
        // for a non-null id, which also clears. Example: a call for type 7 followed by one for
        // type 9 clears the map, and a later call for 7 clears it again.
        if (!Objects.equals(cachedObjTypeIds.put(cache, objTypeId), objTypeId)) {
            cache.clear();
        }
        return cache;
    }

    /**
     * Проверяет есть ли в группе редактируемые атрибуты.
     *
     * @param objType Тип объектов
     * @param groupID Идентификатор группы
     * @param isObject Признак того что строим для объекта (или списка)
     * @return Есть ли в группе редактируемые атрибуты
     */
    public static boolean isEditableGroup(ObjType objType, Long groupID, boolean isObject) {
        // Picks the object or list cache, already emptied if the last call used another type.
        Map<Long, Boolean> edtGrp = cacheFor(isObject ? editableObjectGroup : editableGroup, objType);
        Boolean value = edtGrp.get(groupID);
        if (value != null) {
            return value;
        }

        final List<Block> blocks = isObject ? objType.getObjectBlocks() : objType.getListBlocks();
        for (final Block block : blocks) {
            for (final Attribute attr : block.getAttributes()) {
                // Only attributes whose group id equals groupID and that are editable count;
                // ungrouped attributes are skipped.
                if (attr.getGroup() != null && attr.getGroup().getId().equals(groupID) && attr.isEditable()) {
                    edtGrp.put(groupID, true);
                    return true;
                }
            }
        }
        // A negative answer is cached too, so a group without editable attributes is scanned once
        // per cache binding.
        edtGrp.put(groupID, false);
        return false;
    }

    /**
     * Доступно ли массовое редактирование для типа объекта
     *
     * @param objType - тип объекта
     * @return - результат
     */
    public static boolean isBulkEdit(ObjType objType) {
        Boolean value = bulkEdit.get(objType.getId());
        if (value != null) {
            return value;
        }

        // Only object blocks are scanned, and group membership is ignored. One attribute that is
        // both editable and marked for bulk edit makes the whole type eligible.
        List<Block> blocks = objType.getObjectBlocks();
        for (final Block block : blocks) {
            for (final Attribute attribute : block.getAttributes()) {
                if (attribute.isEditable() && attribute.isFBulkEdit()) {
                    bulkEdit.put(objType.getId(), true);
                    return true;
                }
            }
        }
        bulkEdit.put(objType.getId(), false);
        return false;
    }

    /**
     * Проверяет есть ли справочник среди аттрибутов типа данных
     *
     * @param objType Тип объектов
     * @param groupID Идентификатор группы
     * @param isObject Признак того что строим для объекта (или списка)
     * @return Есть ли в группе атрибуты с доступным справочником
     */
    public static boolean isSelectFromDictionary(ObjType objType, Long groupID, boolean isObject) {
        Map<Long, Boolean> edtGrp = cacheFor(isObject ? selectFromDictionaryObject : selectFromDictionary, objType);
        Boolean value = edtGrp.get(groupID);
        if (value != null) {
            return value;
        }

        final List<Block> blocks = isObject ? objType.getObjectBlocks() : objType.getListBlocks();
        for (final Block block : blocks) {
            for (final Attribute attribute : block.getAttributes()) {
                // Needs the group to match, attribute type code 8, 6 or 3133, and a dictionary
                // that the server metadata reports as available. Because the answer is cached,
                // later metadata changes are not seen until clearCache runs or another type is
                // queried.
                if (attribute.getGroup() != null && attribute.getGroup().getId().equals(groupID)
                        && (attribute.getAttributeType() == 8 || attribute.getAttributeType() == 6 || attribute.getAttributeType() == 3133)
                        && KaisaServer.getAllMetaData().isDictionaryAvailable(attribute)) {
                    edtGrp.put(groupID, true);
                    return true;
                }

            }
        }
        edtGrp.put(groupID, false);
        return false;
    }

    /**
     * Проверяет нужно ли добавить кнопку выгрузки изображений.
     *
     * @param objType Тип объектов
     * @param group Группа изображений
     * @param isObject Признак того что строим для объекта (или списка)
     * @return Нужно ли добавить кнопку выгрузки изображений.
     */
    public static boolean isDownloadImagesType(ObjType objType, Group group, boolean isObject) {
        // Not cached. The group's system name is compared case-sensitively, and any attribute
        // named IMAGE in the chosen blocks qualifies whatever group it belongs to.
        if (group.getSystemName().equals("IMAGES")) {
            List<Block> blocks = isObject ? objType.getObjectBlocks() : objType.getListBlocks();

            return blocks.stream().flatMap(block -> block.getAttributes().stream())
                .anyMatch(attribute -> attribute.getSystemName().equals("IMAGE"));
        }
        return false;
    }

    /**
     * Проверяет есть ли среди аттрибутов аттрибуты-файлы
     *
     * @param objType Тип объектов
     * @param groupID Идентификатор группы
     * @param isObject Признак того что строим для объекта (или списка)
     * @return Есть ли в группе аттрибуты-файлы
     */
    public static boolean isFileEdit(ObjType objType, Long groupID, boolean isObject) {
        Map<Long, Boolean> edtGrp = cacheFor(isObject ? fileEditObject : fileEdit, objType);
        Boolean value = edtGrp.get(groupID);
        if (value != null) {
            return value;
        }

        final List<Block> blocks = isObject ? objType.getObjectBlocks() : objType.getListBlocks();
        for (final Block block : blocks) {
            for (final Attribute attribute : block.getAttributes()) {
                // Type codes 10 and 5 count as file attributes; isFileAttribute tests the same two
                // codes on a referenced attribute.
                if (attribute.getGroup() != null && attribute.getGroup().getId().equals(groupID)
                        && (attribute.getAttributeType() == 10 || attribute.getAttributeType() == 5)) {
                    edtGrp.put(groupID, true);
                    return true;
                }

            }
        }
        edtGrp.put(groupID, false);
        return false;
    }

    /**
     * Empties all seven answer maps. cachedObjTypeIds keeps its bindings, but those only decide
     * when a map is cleared, so the next call recomputes from the blocks.
     */
    public static void clearCache() {
        editableObjectGroup.clear();
        editableGroup.clear();
        bulkEdit.clear();
        selectFromDictionaryObject.clear();
        selectFromDictionary.clear();
        fileEditObject.clear();
        fileEdit.clear();
    }

    /**
     * Matches the display name built by getAttributeName, ignoring case. Object blocks are
     * searched first, then list blocks, then three shared attributes from AttributeUtil. A
     * duplicate name therefore resolves to its first occurrence, and no match returns null.
     */
    public static Attribute getAttributeByName(ObjType objType, String name, String numberField) {

        for (final Block block : objType.getObjectBlocks()) {
            for (final Attribute attribute : block.getAttributes()) {
                if (getAttributeName(attribute, numberField).equalsIgnoreCase(name)) {
                    return attribute;
                }
            }
        }

        for (final Block block : objType.getListBlocks()) {
            for (final Attribute attribute : block.getAttributes()) {
                if (getAttributeName(attribute, numberField).equalsIgnoreCase(name)) {
                    return attribute;
                }
            }
        }
        // Fallback for the id, number and count attributes, which are not part of the type's
        // blocks but are matched by the same display-name rule.
        if (getAttributeName(AttributeUtil.getIdAttribute(), numberField).equalsIgnoreCase(name)) {
            return AttributeUtil.getIdAttribute();
        } else if (getAttributeName(AttributeUtil.getNumberAttribute(), numberField).equalsIgnoreCase(name)) {
            return AttributeUtil.getNumberAttribute();
        } else if (getAttributeName(AttributeUtil.getCountAttribute(), numberField).equalsIgnoreCase(name)) {
            return AttributeUtil.getCountAttribute();
        }
        return null;
    }

    /**
     * A null objType yields null. Otherwise object blocks are searched before list blocks.
     */
    public static Attribute getAttributeById(ObjType objType, Long id) {
        if (objType != null) {
            for (final Block block : objType.getObjectBlocks()) {
                for (final Attribute attribute : block.getAttributes()) {
                    if (attribute.getId().equals(id)) {
                        return attribute;
                    }
                }
            }

            for (final Block block : objType.getListBlocks()) {
                for (final Attribute attribute : block.getAttributes()) {
                    if (attribute.getId().equals(id)) {
                        return attribute;
                    }
                }
            }
        }

        return null;
    }

    public static Attribute getAttributeBySystemName(ObjType objType, String systemName, String groupSystemName) {

        for (final Block block : objType.getObjectBlocks()) {
            for (final Attribute attribute : block.getAttributes()) {
                // A null groupSystemName matches only attributes without a group. A non-null one
                // requires a group whose system name equals it, ignoring case.
                if (attribute.getSystemName().equalsIgnoreCase(systemName)
                        && ((groupSystemName != null && attribute.getGroup() != null && attribute.getGroup().getSystemName().equalsIgnoreCase(groupSystemName))
                                || (groupSystemName == null && attribute.getGroup() == null))) {
                    return attribute;
                }
            }
        }

        for (final Block block : objType.getListBlocks()) {
            for (final Attribute attribute : block.getAttributes()) {
                if (attribute.getSystemName().equalsIgnoreCase(systemName)
                        && ((groupSystemName != null && attribute.getGroup() != null && attribute.getGroup().getSystemName().equalsIgnoreCase(groupSystemName))
                                || (groupSystemName == null && attribute.getGroup() == null))) {
                    return attribute;
                }
            }
        }

        return null;
    }

    public static String getAttributeName(Attribute attribute) {
        return getAttributeName(attribute, null);
    }

    /**
     * Builds "Group.Attribute" or just "Attribute", and appends the number field only for type
     * code 2 with a non-empty numberField. Example: group "Main", attribute "Price", type 2,
     * numberField "kg" gives "Main.Price (kg)". A null attribute gives an empty string.
     */
    public static String getAttributeName(Attribute attribute, String numberField) {
        return (attribute != null
                ? (attribute.getGroup() != null ? attribute.getGroup().toString() + "." + attribute.toString() : attribute.toString())
                + ((attribute.getAttributeType() == 2) && (numberField != null) && !numberField.isEmpty() ? " (" + numberField + ")" : "")
                : "");
    }

    /**
     * Возвращает список атрибутов объекта по его группе.
     *
     * @param objType Тип объекта.
     * @param name Имя группы.
     * @return Список атрибутов объекта по его группе.
     */
    public static List<Attribute> getAttributesByGroup(ObjType objType, String name) {

        // LinkedHashMap keeps first-seen order, with object-block attributes before list-block
        // ones.
        final Map<Long, Attribute> map = new LinkedHashMap<>();
        Stream.concat(objType.getObjectBlocks().stream(), objType.getListBlocks().stream())
                .forEach(block -> block.getAttributes().stream()
                        .filter(attribute ->
                            map.get(attribute.getId()) == null && attribute.getGroup() != null && attribute.getGroup().getSystemName().equalsIgnoreCase(name)
                        ).forEach(attribute -> {
                            map.put(attribute.getId(), attribute);
                        }));

        return new ArrayList<>(map.values());
    }

    /**
     * Fills, in the new object, every object-block attribute of type code 6 or 8 whose connected
     * type is the parent's type. Each such attribute gets a Dictionary reference to the parent.
     */
    public static void setParentObject(Obj newObj, Obj parentObj, ObjType objType) {
        objType.getObjectBlocks().forEach(block ->
                block.getAttributes().forEach(attribute -> {
                    if ((attribute.getAttributeType() == 6 || attribute.getAttributeType() == 8)
                            && attribute.getConnectedObjType() != null && attribute.getConnectedObjType().getId() != null
                            && attribute.getConnectedObjType().getId().equals(parentObj.getObjTypeId())) {

                        String text = "";
                        // The parent's display text is the string value of its type's main list
                        // attribute. It is fetched once for each matching attribute and stays
                        // empty if the type or attribute is missing.
                        try {
                            ObjType parentObjType = KaisaServer.getObjType(parentObj.getObjTypeId(), null);
                            if (parentObjType != null) {
                                Attribute parentAttribute = parentObjType.getMainListAttribute();
                                if (parentAttribute != null) {
                                    text = parentObj.getStringValue(parentAttribute.getId());
                                }
                            }

                        } catch (Exception e) {
                            log.error("Ошибка", e);
                            // The error dialog is posted to the JavaFX thread. Execution
                            // continues, so the reference is still written, with empty text.
                            Platform.runLater(() ->
                                    Dialogs.showError(33, e));
                        }

                        Dictionary valueMap = new Dictionary(parentObj.getId(), text);
                        if (attribute.getGroup() == null) {
                            newObj.setValueAndEditedValue(attribute.getId(), valueMap);
                        } else {
                            // Grouped attributes are written through the overload that also takes
                            // the group id.
                            newObj.setValueAndEditedValue(attribute.getId(), attribute.getGroup().getId(), -1L, valueMap);
                        }
                    }
                }
            )
        );
    }

    /**
     * Returns the block holding the attribute id, object blocks first, or null.
     */
    public static Block getBlockByAttributeId(ObjType objType, Long attributeId) {
        for (final Block block : objType.getObjectBlocks()) {
            for (final Attribute attribute : block.getAttributes()) {
                if (attribute.getId().equals(attributeId)) {
                    return block;
                }
            }
        }

        for (final Block block : objType.getListBlocks()) {
            for (final Attribute attribute : block.getAttributes()) {
                if (attribute.getId().equals(attributeId)) {
                    return block;
                }
            }
        }
        return null;
    }

    public static Block getBlockBySystemName(ObjType objType, String systemname) {
        // Object blocks precede list blocks, so an object block wins when both share a system
        // name. The comparison ignores case.
        List<Block> blocks = new ArrayList<>();
        blocks.addAll(objType.getObjectBlocks());
        blocks.addAll(objType.getListBlocks());

        for (final Block block : blocks) {
            if (block.getSystemName().equalsIgnoreCase(systemname)) {
                return block;
            }
        }
        return null;
    }

    public static Group getGroupBySystemName(ObjType objType, String systemName) {
        List<Block> blocks = new ArrayList<>();
        blocks.addAll(objType.getObjectBlocks());
        blocks.addAll(objType.getListBlocks());

        // Groups are found only through their attributes, so a group with no attribute in any
        // block returns null.
        for (final Block block : blocks) {
            for (final Attribute attribute : block.getAttributes()) {
                if (attribute.getGroup() != null && attribute.getGroup().getSystemName().equalsIgnoreCase(systemName)) {
                    return attribute.getGroup();
                }
            }
        }
        return null;
    }

    public static Group getGroupById(ObjType objType, Long id) {
        List<Block> blocks = new ArrayList<>();
        blocks.addAll(objType.getObjectBlocks());
        blocks.addAll(objType.getListBlocks());

        for (final Block block : blocks) {
            for (final Attribute attribute : block.getAttributes()) {
                if (attribute.getGroup() != null && attribute.getGroup().getId().equals(id)) {
                    return attribute.getGroup();
                }
            }
        }
        return null;
    }

    public static boolean isFileAttribute(Attribute attribute) {
        boolean fileOperation = false;
        // Only type code 9 attributes with both idshowobjecttype and idshowattribute params are
        // examined; any other attribute returns false.
        if (attribute.getAttributeType() == 9) {
            if (attribute.getParams().containsKey("idshowattribute") && attribute.getParams().containsKey("idshowobjecttype")) {
                // The params must be numeric strings: Long.parseLong throws NumberFormatException
                // otherwise.
                Long showObjectTypeId = Long.parseLong((String) attribute.getParams().get("idshowobjecttype"));
                ObjType showObjType = KaisaServer.getObjType(showObjectTypeId);
                if (showObjType != null) {
                    Long showAttributeId = Long.parseLong((String) attribute.getParams().get("idshowattribute"));
                    // The referenced attribute is looked up among object attributes, then list
                    // attributes.
                    Attribute showAttribute = showObjType.getObjectAttributeById(showAttributeId);
                    if (showAttribute == null) {
                        showAttribute = showObjType.getListAttributeById(showAttributeId);
                    }
                    // True only when the referenced attribute has file type code 10 or 5, which is
                    // the same test isFileEdit applies.
                    if ((showAttribute != null)
                            && (showAttribute.getAttributeType() == 10 || showAttribute.getAttributeType() == 5)) {

                        fileOperation = true;
                    }
                }
            }
        }
        return fileOperation;
    }

    public static List<Group> getObjTypeGroups(ObjType objType) {
        // LinkedHashSet yields distinct groups, as judged by Group equality, in first-seen order.
        final HashSet<Group> groupSet = new LinkedHashSet<>();
        objType.getObjectBlocks().forEach(block ->
                block.getAttributes().stream()
                    .filter(attr -> attr.getAttributeType() != 9 && attr.getAttributeType() != 11 && attr.getGroup() != null)
                    .forEach(attr -> groupSet.add(attr.getGroup()))
        );
        return new ArrayList<>(groupSet);
    }

}
