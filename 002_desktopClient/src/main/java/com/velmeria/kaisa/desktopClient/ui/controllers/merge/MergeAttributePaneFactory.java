package com.velmeria.kaisa.desktopClient.ui.controllers.merge;

import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import javafx.scene.Node;

public class MergeAttributePaneFactory
{

    /**
     * Picks the merge row for an attribute from its type code. Code 2 gives MergeNumberPane, 4
     * gives MergeTextAreaPane, 3 gives MergeDatePane, 8 or 6 gives MergeDictionaryPane, and 10 or
     * 5 gives MergeFilePane. Any other code falls back to MergeTextFieldPane. For example, an
     * attribute with code 6 skips the first three checks and gets a dictionary combo row.
     */
    public static Node createAttributePane(ObjType objType, Long attributeId, Obj oldObj, Obj newObj)
    {
        // The attribute must exist in objType, because its type code is read right away. Each pane
        // then resolves the same attribute again from attributeId.
        Attribute attribute = ObjTypeUtil.getAttributeById(objType, attributeId);
        Node attributePane;

        if(attribute.getAttributeType() == 2)
        {
            attributePane = new MergeNumberPane(objType, attributeId, oldObj, newObj);
        }
        else
        {
            if(attribute.getAttributeType() == 4)
            {
                attributePane = new MergeTextAreaPane(objType, attributeId, oldObj, newObj);
            }
            else
            {
                if(attribute.getAttributeType() == 3)
                {
                    attributePane = new MergeDatePane(objType, attributeId, oldObj, newObj);
                }
                else
                {
                    if(attribute.getAttributeType() == 8
                            || attribute.getAttributeType() == 6)
                    {
                        attributePane = new MergeDictionaryPane(objType, attributeId, oldObj, newObj);
                    }
                    else
                    {
                        if(attribute.getAttributeType() == 10 || attribute.getAttributeType() == 5)
                        {
                            attributePane = new MergeFilePane(objType, attributeId, oldObj, newObj);
                        }
                        else
                        {
                            attributePane = new MergeTextFieldPane(objType, attributeId, oldObj, newObj);
                        }
                    }
                }
            }
        }
        return attributePane;
    }

    /**
     * The group id goes into the same dataId slot that attribute panes use for attribute ids.
     */
    public static Node createGroupPane(ObjType objType, Long groupId, Obj oldObj, Obj newObj)
    {
        return new MergeGroupPane(objType, groupId, oldObj, newObj);
    }
}
