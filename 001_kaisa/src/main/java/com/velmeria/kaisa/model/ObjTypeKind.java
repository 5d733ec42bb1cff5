/*
 * Serializable kind (section) of object types with names per language id; toString picks the name
 * for the current KaisaData.language.
 */
package com.velmeria.kaisa.model;

import com.velmeria.kaisa.data.KaisaData;

import java.io.Serializable;
import java.util.HashMap;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Вид (раздел) типов объектов
 */
@Getter
@Setter
@NoArgsConstructor
public class ObjTypeKind implements Serializable {
    private Long id;
    private String systemName;
    private HashMap<Long, String> langValues;       // названия по языкам, key - id языка, value - название

    @Override
    public String toString() {
        // Falls back to systemName when there are no names, no current language, or the stored
        // name is null or empty; a map holding only id 2 shows systemName while id 1 is current.
        if (langValues != null && KaisaData.language != null) {
            String title = langValues.get(KaisaData.language.getId());
            if (title != null && !title.isEmpty()) {
                return title;
            }
        }
        return systemName;
    }
}
