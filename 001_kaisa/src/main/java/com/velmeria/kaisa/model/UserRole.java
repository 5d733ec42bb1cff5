/*
 * Holds a role with its parent id, system name and titles keyed by language id, and its text form
 * is the title for the current application language.
 */
package com.velmeria.kaisa.model;

import com.velmeria.kaisa.data.KaisaData;

import java.io.Serializable;
import java.util.HashMap;

public class UserRole implements Serializable {

    private Long id;
    private Long parentID;
    private String systemName;
    private HashMap<Long, String> langValues;

    public UserRole(Long id, Long parentID, String systemName, HashMap<Long, String> langValues) {
        this.id = id;
        this.parentID = parentID;
        this.systemName = systemName;
        this.langValues = langValues;
    }

    public Long getId() {
        return id;
    }

    public Long getParentID() {
        return parentID;
    }

    public String getSystemName() {
        return systemName;
    }

    public HashMap<Long, String> getLangValues() {
        return langValues;
    }

    @Override
    public String toString() {
        // Falls back to systemName when there are no titles, no current language, or the title for
        // that language is missing or empty; for example, titles {1: "Admin"} with current
        // language 2 give the system name.
        if (langValues != null && KaisaData.language != null) {
            String title = langValues.get(KaisaData.language.getId());

            if (title != null && !title.isEmpty()) {
                return title;
            }
        }

        return systemName;
    }
}
