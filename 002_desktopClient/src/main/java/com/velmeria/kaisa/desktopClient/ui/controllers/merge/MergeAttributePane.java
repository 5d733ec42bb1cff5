/*
 * A row for one attribute of an object type. It resolves the attribute from the row's data id,
 * builds the row's controls, and labels the row with the attribute's display text.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.merge;

import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import javafx.scene.Node;

public abstract class MergeAttributePane<T extends Node> extends MergeDataPane<T>
{

    protected Attribute attribute;

    /**
     * Конструктор
     *
     * @param objType тип объекта
     * @param oldObj старая карточка объекта
     * @param newObj основная карточка объекта
     */
    public MergeAttributePane(ObjType objType, Long dataId, Obj oldObj, Obj newObj)
    {
        super(objType, dataId, oldObj, newObj);
        // The attribute is resolved before createGUI because the subclasses' createLabel and
        // createField read it. The superclass constructor does not build the GUI, so this order
        // holds.
        attribute = ObjTypeUtil.getAttributeById(objType, dataId);
        createGUI();
    }

    @Override
    public Node createLabel()
    {
        return ComponentUtil.createLabel(attribute.toString() + ":", 200.0);
    }
}
