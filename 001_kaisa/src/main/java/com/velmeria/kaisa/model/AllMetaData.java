/*
 * Serializable holder for loaded metadata: object type kinds, object types grouped by a long key,
 * search conditions, languages, search attributes and public attribute groups. It adds one check
 * on whether an attribute can offer a dictionary.
 */
package com.velmeria.kaisa.model;

import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Data
public class AllMetaData implements Serializable {
    private ArrayList<ObjTypeKind> objTypeKinds;
    private HashMap<Long, ArrayList<ObjType>> objTypes;
    private HashMap<Integer, HashMap<Long, SearchCondition>> searchConditions;
    private HashMap<Long, Language> languages;
    private HashMap<Long, ArrayList<Attribute>> searchAttributeMap;
    private HashMap<Integer, PublicAttributeGroup> publicAttributeGroups;

    public boolean isDictionaryAvailable(Attribute attribute) {
        // Type 3133 counts as available without looking at object types. Otherwise the attribute's
        // connected object type must appear in one of the lists, so objTypes must already be set.
        // A null connected type gives false.
        if (attribute.getAttributeType() == 3133) {
            return true;
        }
        boolean isAvailable = false;
        for (List<ObjType> ot : objTypes.values()) {
            if (attribute.getConnectedObjType() != null && ot.contains(attribute.getConnectedObjType())) {
                isAvailable = true;
                break;
            }
        }
        return isAvailable;
    }
}
