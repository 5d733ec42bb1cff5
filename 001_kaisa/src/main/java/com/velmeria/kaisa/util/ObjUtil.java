/*
 * Helpers over the model objects: finding the attribute that links an object type to a parent
 * type, building a Dictionary id and name pair, copying values between objects, handing out
 * negative serials, and checking required attributes. The required check groups attributes by
 * their required serial number, treats a group as met when at least one of its attributes has a
 * value, and returns the attributes of unmet groups as text. Values are read from a map of Obj
 * keyed by language id, preferring the language held in KaisaData and falling back to the map's
 * first entry. Attributes that belong to a group are checked against each group record of that
 * object.
 */
package com.velmeria.kaisa.util;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjUtil {

    public static Logger log = LogManager.getLogger(ObjUtil.class);

    /**
     * Next value getSerial hands out; it only moves downward through getSerial.
     */
    public static long serial = -1;

    /**
     * Scans only the object blocks and returns the first attribute of type 8 or 6 whose connected
     * type has the given id, or null when none matches.
     */
    public static Attribute getParentAttribute(ObjType objType, Long parentObjTypeID) {
        for (Block block : objType.getObjectBlocks()) {
            for (Attribute attribute : block.getAttributes()) {
                if ((attribute.getAttributeType() == 8 || attribute.getAttributeType() == 6)
                        && (attribute.getConnectedObjType() != null && attribute.getConnectedObjType().getId().equals(parentObjTypeID))) {
                    return attribute;
                }
            }
        }

        return null;
    }

    /**
     * The name comes from obj.getName() when set, else from the value of the type's main list
     * attribute; when objType or that attribute is null the name stays empty, while the id is
     * copied from obj in every case.
     */
    public static Dictionary getParentDictionaryValue(Obj obj, ObjType objType) {
        Dictionary valueMap = new Dictionary();
        String text = "";
        if (objType != null) {
            Attribute parent = objType.getMainListAttribute();
            if(parent != null) {
                if (obj.getName() != null) {
                    text = obj.getName();
                } else {
                    text = obj.getStringValue(parent.getId());
                }
            }
        }
        valueMap.setId(obj.getId());
        valueMap.setName(text);
        return valueMap;
    }

    public static String checkRequired(ObjType objType, Map<Long, Obj> objMap, String requiredAttribute, String requiredGroup){
        return checkRequired(objType, objMap, requiredAttribute, requiredGroup, false);
    }

    /**
     * The list flag selects the list blocks instead of the object blocks. Serial 0 means not
     * required; other attributes are grouped by serial, so two attributes both with serial 3 form
     * one group that passes if either has a value. Attributes of failing groups are joined with ",
     * " in no guaranteed group order and prefixed with requiredAttribute; an empty string means
     * every group passed.
     */
    public static String checkRequired(ObjType objType, Map<Long, Obj> objMap, String requiredAttribute, String requiredGroup, boolean list){

        List<Block> blocks;
        if(list){
            blocks = objType.getListBlocks();
        }else{
            blocks = objType.getObjectBlocks();
        }

        Map<Integer, List<Attribute>> requiredHashMap = blocks
                .stream()
                .flatMap(b -> b.getAttributes().stream())
                .filter(attribute -> attribute.getSerialNumberInRequired() != 0)
                .collect(Collectors.groupingBy(Attribute::getSerialNumberInRequired));

        String resultRequired = requiredHashMap.entrySet().stream().filter(entry -> !checkAttribute(entry.getValue(), objMap)).map(entry -> requiredHashMap.get(entry.getKey()).stream().map(Attribute::toString).collect(Collectors.joining(", "))).collect(Collectors.joining(", "));

        if(!resultRequired.isEmpty()){
            resultRequired = requiredAttribute + resultRequired;
        }

        return resultRequired;
    }

    private static boolean checkAttribute(List<Attribute> attributeList, Map<Long,Obj> objMap) {
        return checkAttribute(attributeList, objMap, false);
    }
    /**
     * When group is false and the first attribute belongs to a group, the list goes to
     * checkGroupRecords with the records of the chosen language object. That method calls back
     * with group set to true, so the record's own values are checked instead of recursing again.
     * An empty objMap checks nothing and gives false.
     */
    private static boolean checkAttribute(List<Attribute> attributeList, Map<Long,Obj> objMap, boolean group) {

        if(!group && !attributeList.isEmpty() && attributeList.get(0).getGroup() != null){
            Obj obj = objMap.get(KaisaData.language.getId());
            if(obj == null && !objMap.isEmpty()){
                obj = objMap.values().iterator().next();
            }
            if(obj != null){
                Map<Long, GroupRecord> groupRecords = obj.getGroupRecords(attributeList.get(0).getGroup().getId());
                return checkGroupRecords(groupRecords, attributeList);
            }
        }else{
            for (Attribute attribute : attributeList) {
                // Types 4 and 1 with several languages need a value in every language object; any
                // other attribute, or a single-language map, needs it only in the current language
                // object or, failing that, the first one.
                if(objMap.size()>1 && (attribute.getAttributeType() == 4 || attribute.getAttributeType() == 1)){
                    boolean multicheck = true;
                    for (Obj langObj : objMap.values()) {
                        if(!checkValue(langObj, attribute.getId(), attribute.getSerialNumberInRequired())){
                            multicheck =  false;
                        }
                    }
                    if(multicheck){
                        return true;
                    }
                }else {
                    Obj obj = objMap.get(KaisaData.language.getId());
                    if(obj == null && !objMap.isEmpty()){
                        obj = objMap.values().iterator().next();
                    }
                    if(obj != null && checkValue(obj, attribute.getId(), attribute.getSerialNumberInRequired())){
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A record counts as filled when any id of its stored values has a value: an unedited id needs
     * a non-null stored value, an edited one a non-null AttributeValue whose string is null or
     * non-empty. Ids present only among edited values are not looked at.
     */
    private static boolean isGroupRecordExists(GroupRecord groupRecord) {
        for (Map.Entry<Long, AttributeValue> entry : groupRecord.getAttributeValues().entrySet() ) {
            Long attrId = entry.getKey();
            boolean groupRecordExists;
            if(!groupRecord.getEditedValues().containsKey(attrId)){
                groupRecordExists = (groupRecord.getAttributeValues().get(attrId) != null);
            } else{
                AttributeValue value = (AttributeValue) groupRecord.getEditedValues().get(attrId);
                groupRecordExists = value != null && ((value.getString() == null || !value.getString().equals("")));
            }
            if(groupRecordExists) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every filled record must pass; if no record is filled, the last one is still checked. For
     * records A empty, B filled, C empty only B is checked, while for three empty records only C
     * is. With no records a negative required serial passes and a positive one fails.
     */
    private static boolean checkGroupRecords(Map<Long, GroupRecord> groupRecords, List<Attribute> attributeList) {
        if (groupRecords != null && !groupRecords.isEmpty()) {
            boolean isOneGroupRecordChecked = false;
            GroupRecord[] groupRecordArray = new GroupRecord[groupRecords.size()];
            groupRecordArray = groupRecords.values().toArray(groupRecordArray);
            for (int i = 0; i < groupRecords.size(); i++) {
                GroupRecord gr = groupRecordArray[i];
                boolean groupRecordExists = isGroupRecordExists(gr);

                // если все значения пустые
                if (groupRecordExists || (i == groupRecords.size() - 1 && !isOneGroupRecordChecked)) {
                    HashMap<Long, Obj> groupObjs = new HashMap<>();
                    // The record is stored under the current language id so the nested
                    // checkAttribute picks it as the object to read.
                    groupObjs.put(KaisaData.language.getId(), gr);
                    if (!checkAttribute(attributeList, groupObjs, true)) {
                        return false;
                    }
                    isOneGroupRecordChecked = true;
                }
            }
            return true;
        }else{
            return (attributeList.get(0).getSerialNumberInRequired()<0);
        }
    }

    /**
     * A value is present when it is non-null, not an empty String and, for an AttributeValue, its
     * string is null or non-empty. For a group record with a negative required serial a missing
     * value still passes when every other value in the record is blank as well, so one filled
     * attribute makes the missing one fail.
     */
    private static boolean checkValue(Obj obj, Long attributeId, int serialReq) {

        Object value;
        if (obj.isEdited(attributeId)) {
            value = obj.getEditedValues().get(attributeId);
        } else {
            value = obj.getEditedValue(attributeId);
        }
        boolean result = (value!=null && !(value instanceof String && ((String)value).isEmpty()) && (!(value instanceof AttributeValue) || ((AttributeValue)value).getString()==null || !((AttributeValue)value).getString().equals("")));
        if(!result && obj instanceof GroupRecord && serialReq < 0){
            result = true;
            for(Map.Entry<Long, AttributeValue> av: obj.getAttributeValues().entrySet()){
                if(obj.getEditedValues().containsKey(av.getKey())){
                    value = obj.getEditedValues().get(av.getKey());
                }else{
                    value = av.getValue();
                }
                if(value!=null && (((AttributeValue)value).getString()==null || !((AttributeValue)value).getString().equals(""))){
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Stored values are written first and edited values second, so for an id present in both the
     * edited value is the last one set on copyObj.
     */
    public static void copyObjAttribute(Obj obj, Obj copyObj) {
        obj.getAttributeValues().forEach(copyObj::setValueAndEditedValue);
        obj.getEditedValues().forEach(copyObj::setValueAndEditedValue);
    }

    /**
     * Only stored values of each group record are copied, placed at the record's group id and
     * serial number; a null AttributeValue is written as a null value.
     */
    public static void copyGroupRecords(Obj obj, Obj copyObj) {
        for (GroupRecord gr: obj.getAllGroupRecords()) {
            for (Map.Entry<Long, AttributeValue> values : gr.getAttributeValues().entrySet()) {
                Object value = values.getValue() != null ? values.getValue().getValue() : null;
                copyObj.setValue(values.getKey(), gr.getGroupID(), gr.getSerialNum(), value);
            }
        }
    }

    /**
     * Successive calls return -1, -2, -3 and so on; a non-negative counter is first reset, so
     * after serial is set to 5 the next call returns -1.
     */
    public static long getSerial() {
        if(serial > -1){
            serial = -1;
        }
        return serial--;
    }

}
