/*
 * Pairs an object type id with the number of objects of that type that a search found.
 */
package com.velmeria.kaisa.model;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/*
 * Выходной класс результата поиска
 */
@Data
@NoArgsConstructor
public class SearchResult implements Serializable {
    
    private Long objTypeId; //ид типа объекта
    private Long qty;   //количество найденных объектов данного типа

    public SearchResult(Long objTypeId, Long qty) {
        this.objTypeId = objTypeId;
        this.qty = qty;
    }    

    public Long getObjTypeId(){
        return objTypeId;
    }
    
    public Long getQty(){
        return qty;
    }    
    
    public void setObjTypeId(Long objTypeId){
        this.objTypeId = objTypeId;
    }
    
    public void setQty(Long qty){
        this.qty = qty;
    }    
}
