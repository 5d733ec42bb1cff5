/*
 * Describes sorting found objects by one attribute in one language, with the sort mode kept as a
 * plain string and not checked.
 */
package com.velmeria.kaisa.model;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/*
 * Класс использующийся при сортировке найденных атрибутов объектов поиска по списку
 */
@Data
@NoArgsConstructor
public class SortParam implements Serializable {
    
    private Long attributeID;
    private Long languageID;
    private String sortMode;

    public SortParam(Long attributeID, Long languageID, String sortMode) {
        this.attributeID = attributeID;
        this.languageID = languageID;
        this.sortMode = sortMode;
    }
   
    public Long getAttributeID(){
        return attributeID;
    }
    
    public Long getLanguageID(){
        return languageID;
    }
    
    public String getSortMode(){
        return sortMode;
    }
    
    public void setAttributeID(Long attributeID){
        this.attributeID = attributeID;
    }
    
    public void setLanguageID(Long languageID){
        this.languageID = languageID;
    }
    
    public void setSortMode(String sortMode){
        this.sortMode = sortMode;
    }
}
