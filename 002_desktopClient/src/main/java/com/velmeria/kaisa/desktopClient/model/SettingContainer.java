/*
 * Holds one entry that is either an add-panel placeholder, a single attribute, a group of
 * attributes or a relation block, with one constructor for each. The no-argument constructor is
 * the only one that sets newPanel; the others leave it false. toString checks these fields in a
 * fixed order, so if several are set, only the first match decides the label.
 */
package com.velmeria.kaisa.desktopClient.model;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;

import java.io.Serializable;
import java.util.List;

public class SettingContainer implements Serializable {

    public SettingContainer() {
        newPanel = true;
    }

    public SettingContainer(Attribute attribute) {
        this.attribute = attribute;
    }

    public SettingContainer(List<Attribute> attributes) {
        this.attributeList = attributes;
    }

    public SettingContainer(Block block) {
        this.relationBlock = block;
    }

    private Attribute attribute;

    private List<Attribute> attributeList;

    private boolean newPanel;

    private Block relationBlock;

    public Attribute getAttribute() {
        return attribute;
    }

    public void setAttribute(Attribute attribute) {
        this.attribute = attribute;
    }

    public List<Attribute> getAttributeList() {
        return attributeList;
    }

    public void setAttributeList(List<Attribute> attributeList) {
        this.attributeList = attributeList;
    }

    public boolean isNewPanel() {
        return newPanel;
    }

    public void setNewPanel(boolean newPanel) {
        this.newPanel = newPanel;
    }

    public Block getRelationBlock() {
        return relationBlock;
    }

    public void setRelationBlock(Block relationBlock) {
        this.relationBlock = relationBlock;
    }

    @Override
    public String toString() {
        // Precedence is newPanel, then relationBlock, then attribute, then attributeList. With
        // nothing set and newPanel false, the fixed fallback label is returned.
        if (newPanel) {
            return "Добавить панель";
        } else if (relationBlock != null) {
            return relationBlock.toString();
        } else if (attribute != null) {
            return attribute.toString();
        } else if (attributeList != null) {
            // The group label comes from the first attribute's group alone, so a group entry needs
            // a non-empty list whose first attribute has a group.
            return "Группа: " + attributeList.get(0).getGroup().toString();
        } else {
            return "Атрибуты удалены";
        }
    }
}
