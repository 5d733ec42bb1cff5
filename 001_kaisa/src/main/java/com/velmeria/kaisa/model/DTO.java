/*
 * Tree node that pairs one Obj with a list of child DTO nodes, so a whole hierarchy can be
 * serialized as nested nodes. childrenList stays null until it is set.
 */
package com.velmeria.kaisa.model;

import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;

@Data
public class DTO implements Serializable {
    private Obj obj;
    private ArrayList<DTO> childrenList;

    public Obj getObj() {
        return obj;
    }

    public ArrayList<DTO> getChildrenList() {
        return childrenList;
    }

    public void setObj(Obj obj) {
        this.obj = obj;
    }

    public void setChildrenList(ArrayList<DTO> childrenList) {
        this.childrenList = childrenList;
    }
}
