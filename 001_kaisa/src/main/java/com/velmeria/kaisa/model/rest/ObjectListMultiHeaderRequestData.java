/*
 * Request data for a list that spans several object types: each key has a type value in
 * objectTypes and its own search parameters, and getDatasAsList joins the two maps by key.
 */
package com.velmeria.kaisa.model.rest;

import com.velmeria.kaisa.model.MultiSearchData;
import com.velmeria.kaisa.model.SearchParam;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class ObjectListMultiHeaderRequestData extends BaseRequestData {

    private LinkedHashMap<String, String> objectTypes;

    private LinkedHashMap<String, List<SearchParam>> searchParamsByTypeInstances;

    private String listMode = "SIMPLE";

    private Long serial = 1L;
    
    public List<MultiSearchData> getDatasAsList(){

        List<MultiSearchData> result = new ArrayList<>();

        // If either map is null or empty, the result is an empty list, never null.
        if(this.objectTypes != null && this.searchParamsByTypeInstances != null && !this.objectTypes.isEmpty() && !this.searchParamsByTypeInstances.isEmpty()){
            
            // Copying the keys keeps the LinkedHashMap insertion order, so the output follows the
            // order of objectTypes.
            List<String> ids = new ArrayList<>(this.objectTypes.keySet());
            
            for(String id : ids){
                
                // Only keys present in both maps are emitted. For example, objectTypes {a:X, b:Y}
                // with search params {b:[p], c:[q]} yields one entry (b, Y, [p]).
                if(this.searchParamsByTypeInstances.containsKey(id)){
                
                    result.add(new MultiSearchData(id, this.objectTypes.get(id), this.searchParamsByTypeInstances.get(id)));
                
                }
            
            }
        
        }
        
        return result;

    }

}
