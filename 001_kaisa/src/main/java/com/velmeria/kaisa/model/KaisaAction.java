/*
 * Describes an action by type code, system name, per-language titles, target object type and
 * object ids, and search parameters. Lombok supplies the accessors, equality over all fields and a
 * no-arg constructor.
 */
package com.velmeria.kaisa.model;

import com.velmeria.kaisa.data.KaisaData;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.HashMap;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
public class KaisaAction implements Serializable {
    private Long id;
    private int type;
    private String systemName;
    private HashMap<Long,String> langValues;
    private Long objTypeID;
    private Long objID;
    private SearchParamCollection searchParams;


    public KaisaAction(Long id, int type, String systemName, HashMap<Long,String> langValues, Long objTypeID, Long objID, SearchParamCollection searchParams) {
        this.id = id;
        this.type = type;
        this.systemName = systemName;
        this.langValues = langValues;
        this.objTypeID = objTypeID;
        this.objID = objID;
        this.searchParams = searchParams;
    }


    /**
     * Returns the title for the current KaisaData.language. It falls back to systemName when there
     * is no title map, no current language, or the title is missing or empty. For example, with
     * language id 2 and langValues {1: "Open"}, the result is systemName.
     */
    @Override
    public String toString()
    {
        if(langValues != null && KaisaData.language != null){
            String title = langValues.get(KaisaData.language.getId());
            if(title!=null && !title.isEmpty())
                return title;
        }
        return systemName;
    }


}
