/*
 * Holds link data for an object type and attribute, with Lombok generating the accessors. toString
 * prefers the resolved objType and falls back to its system name.
 */
package com.velmeria.kaisa.desktopClient.model;

import com.velmeria.kaisa.model.ObjType;

import lombok.Data;

@Data
public class SiteLinkData {

    private String objectTypeSystemName;
    private String link;
    private String attributeSystemName;
    private ObjType objType;
    private String suffix;

    @Override
    public String toString() {
        return objType != null ? objType.toString() : objectTypeSystemName;
    }
}
