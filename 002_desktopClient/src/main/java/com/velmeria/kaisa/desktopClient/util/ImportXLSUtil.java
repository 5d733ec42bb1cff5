package com.velmeria.kaisa.desktopClient.util;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * @see Список служебных методов для работы с импортом данных из XLS файла
 */
public class ImportXLSUtil {

    /**
     * @see Метод возвращает список атрибутов, ссылающихся на другие атрибуты
     * Key - атрибут, ссылающийся на другой атрибут. Value - свзязуемый атрибут
     */
    public static HashMap<Attribute, Attribute> getReferencedAttributes(List<Attribute> attributes) {
        // A LinkedHashMap, so iteration follows the order of the input list even though the
        // declared type is HashMap.
        HashMap<Attribute, Attribute> referredAttributes = new LinkedHashMap<>();
        for (Attribute attribute : attributes) {
            // Only attributes of type 9 that carry both parameters are considered. All others are
            // left out of the result.
            if (attribute.getAttributeType() == 9
                    && attribute.getParams() != null
                    && attribute.getParams().containsKey("idshowattribute")
                    && attribute.getParams().containsKey("idshowobjecttype")) {
                // The parameter must be a numeric String. Any other type throws ClassCastException
                // and non-digits throw NumberFormatException, which ends the whole scan.
                Long showObjectTypeId = Long.parseLong((String) attribute.getParams().get("idshowobjecttype"));
                ObjType showObjType = KaisaServer.getObjType(showObjectTypeId);
                // An unknown object type drops only this attribute.
                if (showObjType == null) {
                    continue;
                }
                Long showAttributeId = Long.parseLong((String) attribute.getParams().get("idshowattribute"));
                Attribute showAttribute = showObjType.getObjectAttributeById(showAttributeId);
                // Object attributes are searched before list attributes, so an id found in both
                // resolves to the object attribute.
                if (showAttribute == null) {
                    showAttribute = showObjType.getListAttributeById(showAttributeId);
                }
                // Unresolved references are left out, so every value in the result is non-null.
                if (showAttribute != null) {
                    referredAttributes.put(attribute, showAttribute);
                }
            }
        }
        return referredAttributes;
    }

    /**
     * @see Проверка атрибута на возможность добавления в шаблон переноса данных из XLS файла
     * @param attr - проверяеммый атрибут
     * @return true - если атрибута можно добавлять в шаблон переноса данных
     */
    public static boolean attributeIsAllowedForTemplate(Attribute attr) {
        // Type 11 is never allowed. Type 9 is allowed even when not editable; every other type
        // only when editable.
        if (attr == null) return false;
        return attr.getAttributeType() != 11 &&
                (attr.isEditable() || attr.getAttributeType() == 9);
    }

    /**
     * @see Проверка атрибута (ссылочный или нет) на возможность добавления в список атрибутов, которые можно добавлять в шаблон переноса данных из XLS файла
     * @param attr - проверяеммый атрибут
     * @return true - если атрибута можно добавлять в список атрибутов, которые можно добавлять в шаблон переноса данных
     */
    public static boolean attributeIsNotAReferenceOrAValidReference(Attribute attr, HashMap<Attribute, Attribute> referencedAttributes) {
        if (attr == null) return false;
        // An empty reference map disables the check, so every attribute passes. Matching is by id,
        // not by Attribute equality.
        if (!referencedAttributes.isEmpty() && attr.getAttributeType() == 9) {
            return referencedAttributes.keySet().stream().map(Attribute::getId)
                    .anyMatch(referenceId -> referenceId.equals(attr.getId()));
        } else {
            return true;
        }
    }


    /**
     * @see Формирование списка атрибутов, пригодных для добавления в шаблон переноса данных из XLS файла
     * @param attributes - все атрибуты
     * @param referencedAttributes - ссылочные атрибуты
     * @return - список атрибутов, пригодных для добавления в шаблон переноса данных из XLS файла
     */
    public static List<Attribute> validateReferenceAttributes(List<Attribute> attributes, HashMap<Attribute, Attribute> referencedAttributes) {
        // Keeps input order and returns a new mutable list. The caller's list is not changed.
        return new ArrayList<>(attributes.stream().filter(attribute ->
                attribute.getAttributeType() != 9 ||
                attributeIsNotAReferenceOrAValidReference(attribute, referencedAttributes)).collect(Collectors.toList()));
    }

    /**
     * @see Валидация по ссылочным атрибутам Map: <порядковый номер, атрибут>
     * Удаляет из исходного списка некорректные ссылочные атрибуты
     */
    public static void validateReferenceAttributes(Map<Integer, Attribute> attributeMap, HashMap<Attribute, Attribute> referencedAttributes) {
        // Keys are collected first and removed afterwards, since removing while iterating entrySet
        // would throw ConcurrentModificationException. The caller's map is changed in place.
        List<Integer> toRemove = new ArrayList<>(0);
        for (Map.Entry<Integer, Attribute> entry : attributeMap.entrySet()) {
            if ((entry.getValue().getAttributeType() == 9 &&
                    !ImportXLSUtil.attributeIsNotAReferenceOrAValidReference(entry.getValue(), referencedAttributes))) {
               toRemove.add(entry.getKey());
            }
        }
        toRemove.forEach(attributeMap::remove);
    }

    /**
     * @see Формирование списка всех связанных атрибутов, которые учавствуют в связках на основании связуемого типа объектов
     * key - атрибуты, для которых есть параметрические ссылки
     * value - информация о том, какие параметрические ссылки связаны с каким атрибутом
     */
    public static void formConnectionOfReferencesInfo(List<Attribute> attributes,
                                                Map<Attribute, Attribute> referredAttributes,
                                                Map<Attribute, Map<Attribute, Attribute>> connectedAttributesWithRefs) {
        // Only type 8 attributes with a connected object type are processed. The attributes of all
        // its blocks form the candidate set.
        attributes.forEach(attribute -> {
            if (attribute.getConnectedObjType() != null &&
                    attribute.getAttributeType() == 8) {
                ObjType connectedObjType = attribute.getConnectedObjType();
                List<Attribute> connectedObjTypeAttributes = new ArrayList<>(0);
                List<Long> connectedObjTypeAttrIds = new ArrayList<>(0);
                connectedObjType.getObjectBlocks().forEach(block ->
                        connectedObjTypeAttributes.addAll(block.getAttributes()));
                connectedObjTypeAttributes.forEach(attribute1 -> connectedObjTypeAttrIds.add(attribute1.getId()));
                for (Attribute attributeConnected : connectedObjTypeAttributes) {
                    if (attributeConnected.getConnectedObjType() != null &&
                            attributeConnected.getAttributeType() == 8) {
                        for (Map.Entry<Attribute, Attribute> refEntry : referredAttributes.entrySet()) {
                            // A reference qualifies when its idtransitattribute names the outer
                            // attribute and its target is the main list attribute of the nested
                            // type.
                            if (refEntry.getKey().getParams().containsKey("idtransitattribute") &&
                                    Long.parseLong((String) refEntry.getKey().getParams().get("idtransitattribute")) == attribute.getId() &&
                                    attributeConnected.getConnectedObjType().getMainListAttribute() != null &&
                                    refEntry.getValue().getId().equals(attributeConnected.getConnectedObjType().getMainListAttribute().getId())) {
                                // Replacing the value of an existing key is not a structural
                                // change, so the loop over entrySet goes on. This rewrites the
                                // caller's map, and later outer attributes see the new target.
                                referredAttributes.put(refEntry.getKey(), attributeConnected);
                            }
                        }
                    }
                }
                // Picks the references whose target now lies in the connected type, including
                // those just rewritten. Keys come from a map, so toMap meets no duplicates.
                Map<Attribute, Attribute> connectedRefs =
                        referredAttributes.entrySet().stream().filter(entry -> connectedObjTypeAttrIds.contains(entry.getValue().getId()))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                // Attributes without such references get no entry.
                if (!connectedRefs.isEmpty()) {
                    connectedAttributesWithRefs.put(attribute, connectedRefs);
                }
            }
        });
    }

    /**
     * @see Удаление из списка атрибутов, ссылающихся на другие атрибуты, тех ссылочных атрибутов, которые, при этом, не имеют связь с другими атрибутами
     */
    public static Map<Attribute, Attribute> removeNonConnectedReferencesFromList(HashMap<Attribute, Attribute> sourceAttributes, Map<Attribute,
            Map<Attribute, Attribute>> connectedAttributesWithRefs) {
        // Keeps only references found under any attribute in connectedAttributesWithRefs, matched
        // by id. The result is a new map that loses the source order. A null value would make
        // toMap throw NullPointerException.
        return sourceAttributes.entrySet().stream().filter(entry -> referenceAttributeIsConnectedToType(entry.getKey(), connectedAttributesWithRefs))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * @see Находит все непосредственные дочерние объекты для переданного объекта, задаёт этим объектам имена и вызывает эту же функцию
     *  для всех дочерних объектов
     */
    public static void setObjNamesInChildTree(Long mainAttributeID, List<Obj> src, Long parentId, String parentName, String hierarchyDelimiter) {
        // Every object in src needs a non-null parent id. Each level rescans the whole list, and a
        // cycle in parent ids recurses until StackOverflowError.
        List<Obj> directDescendants = src.stream().filter(obj -> obj.getParentId().equals(parentId)).collect(Collectors.toList());
        directDescendants.forEach(directDescendant -> {
            // Names build the full path. Parent "" and value " A " give "A"; then parent "A",
            // delimiter "/" and value "B" give "A/B". The Object cast picks valueOf(Object), so a
            // null value becomes "null".
            directDescendant.setName(parentName + (parentName.isEmpty() ? "" : hierarchyDelimiter) + String.valueOf((Object) directDescendant.getValue(mainAttributeID)).trim());
            ImportXLSUtil.setObjNamesInChildTree(mainAttributeID, src, directDescendant.getId(), directDescendant.getName(), hierarchyDelimiter);
        });
    }

    /**
     *
     * @param e - переданное исключение
     * @return - информация о сообщении исключения и его типе в виде строки
     */
    public static String getStringExceptionInfo(Exception e) {
        // Falls back to getMessage when the localized message is empty, e.g. "boom
        // (java.lang.IllegalStateException)". If both are null, the text starts with "null".
        return (StringUtils.isNotEmpty(e.getLocalizedMessage()) ? e.getLocalizedMessage() : e.getMessage()) + " (" + e.getClass().getName() + ")";
    }

    /**
     * @see Проверка атрибута на ссылочность и связанность с другими объектами на основании связки объекта, на который есть ссылка
     * @param attribute - проверяемый атрибут
     * @return true - если для аттрибута существуют параметрические ссылки, связанные с другими атрибутами через операцию связки
     */
    private static boolean referenceAttributeIsConnectedToType(Attribute attribute, Map<Attribute, Map<Attribute, Attribute>> connectedAttributesWithRefs) {
        // Matching is by id across the reference keys of every entry.
        return connectedAttributesWithRefs.values().stream().
                anyMatch(attrAndRefHashMap -> attrAndRefHashMap.keySet().stream().map(Attribute::getId).
                        anyMatch(id -> attribute.getId().equals(id)));
    }

}
