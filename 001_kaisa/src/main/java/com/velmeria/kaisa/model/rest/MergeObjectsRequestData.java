/*
 * Groups a list of old object ids, an Obj and a Boolean flag into one mutable request bean. Equals
 * and hashCode compare only these three fields and leave out inherited ones.
 */
package com.velmeria.kaisa.model.rest;

import com.velmeria.kaisa.model.Obj;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode(callSuper = false)
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class MergeObjectsRequestData extends BaseRequestData {

    private List<Long> oldObjectIDs;
    private Obj obj;
    /**
     * Boxed, so it can be null as well as true or false.
     */
    private Boolean delete;

    public List<Long> getOldObjectIDs() {
        return oldObjectIDs;
    }

    public Obj getObj() {
        return obj;
    }

    public Boolean getDelete() {
        return delete;
    }

    public void setOldObjectIDs(List<Long> oldObjectIDs) {
        this.oldObjectIDs = oldObjectIDs;
    }

    public void setObj(Obj obj) {
        this.obj = obj;
    }

    public void setDelete(Boolean delete) {
        this.delete = delete;
    }
}
