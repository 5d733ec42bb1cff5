/*
 * Attribute group of repeating object records with a name per language id; getLangValue looks up a
 * given language and toString the current KaisaData.language, both falling back to systemName.
 */
package com.velmeria.kaisa.model;

import com.velmeria.kaisa.data.KaisaData;

import java.io.Serializable;
import java.util.HashMap;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Группа атрибутов (повторяющиеся записи объекта)
 */
@Getter
@Setter
@NoArgsConstructor
public class Group implements Serializable {
    private Long id;
    private String systemName;
    private HashMap<Long, String> langValues;       // названия по языкам, key - id языка, value - название
    private int padding;                            // кол-во записей на странице, 0 - без постраничного вывода

    /**
     * Falls back to systemName when langValues is null or lacks the id, but an empty stored title
     * is returned as is.
     */
    public String getLangValue(Long idLanguage) {
        String langValue = langValues != null ? langValues.get(idLanguage) : null;
        if (langValue == null) {
            langValue = systemName;
        }
        return langValue;
    }

    @Override
    public String toString() {
        // Unlike getLangValue, an empty title also falls back to systemName, and a null current
        // language skips the lookup.
        if (langValues != null && KaisaData.language != null) {
            String title = langValues.get(KaisaData.language.getId());
            if (title != null && !title.isEmpty()) {
                return title;
            }
        }
        return systemName;
    }
}
