/*
 * An Obj that also records its place in a group. The constructor copies id, language, type and
 * editable flag from the source Obj, passes null as the second super argument, and keeps the
 * source itself out of JSON. canDelete starts as true.
 */
package com.velmeria.kaisa.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@NoArgsConstructor
public class GroupRecord extends Obj implements Serializable {
    @JsonIgnore
    private Obj obj;
    private Long groupID;
    private Long serialNum;
    private boolean canDelete = true;

    public GroupRecord(Obj obj, Long groupID, Long serialNum) {
        super(obj.getId(), null, obj.getLanguageId(), obj.getObjTypeId(), obj.isEditable());
        this.obj = obj;
        this.groupID = groupID;
        this.serialNum = serialNum;
    }
}
