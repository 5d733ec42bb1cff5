/*
 * Converts between attributes and their display names for JavaFX controls, handing both directions
 * to ObjTypeUtil. The object type bounds the reverse lookup, and numberField is passed through to
 * both calls.
 */
package com.velmeria.kaisa.desktopClient.converter;

import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.ObjType;

import javafx.util.StringConverter;

public class AttributeStringConverter extends StringConverter<Attribute> {

    private ObjType objType;
    private String numberField;

    public AttributeStringConverter(ObjType objType, String numberField) {
        this.objType = objType;
        this.numberField = numberField;
    }

    @Override
    public String toString(Attribute attr) {
        return ObjTypeUtil.getAttributeName(attr, numberField);
    }

    @Override
    public Attribute fromString(String s) {
        // Looks the attribute up by name inside the current objType; changing objType or
        // numberField through the setters changes what later calls return.
        return ObjTypeUtil.getAttributeByName(objType, s, numberField);
    }

    public ObjType getObjType() {
        return objType;
    }

    public void setObjType(ObjType objType) {
        this.objType = objType;
    }

    public String getNumberField() {
        return numberField;
    }

    public void setNumberField(String numberField) {
        this.numberField = numberField;
    }
}
