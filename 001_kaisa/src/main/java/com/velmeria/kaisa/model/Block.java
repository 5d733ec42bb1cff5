/*
 * A serializable form block with an id, ordering number, system name, titles per language,
 * attributes and relation ids. toString shows the title for the language set in KaisaData.
 */
package com.velmeria.kaisa.model;

import com.velmeria.kaisa.data.KaisaData;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

@Data
@NoArgsConstructor
public class Block implements Serializable {
    private Long id;
    private int serialNum;
    private String systemName;
    private HashMap<Long, String> langValues;
    private ArrayList<Attribute> attributes;
    private Long relationId;
    private Long objTypeId;
    private String formSystemName;
    private Long relationObjectTypeId;
    private Long relationAttributeId;

    /**
     * This constructor starts the attribute list empty, while the no-arg constructor leaves it
     * null.
     */
    public Block(Long id, int serialNum, String systemName, HashMap<Long, String> langValues, Long relationId) {
        this.id = id;
        this.serialNum = serialNum;
        this.systemName = systemName;
        this.langValues = langValues;
        this.relationId = relationId;
        this.attributes = new ArrayList<>();
    }

    @Override
    public String toString() {
        // Falls back to systemName when the map or the language is unset, or when the title is
        // missing or empty.
        if (langValues != null && KaisaData.language != null) {
            String title = langValues.get(KaisaData.language.getId());
            if (title != null && !title.isEmpty()) {
                return title;
            }
        }
        return systemName;
    }
}
