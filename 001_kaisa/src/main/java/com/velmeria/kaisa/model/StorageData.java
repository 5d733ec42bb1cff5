/*
 * Describes a storage location by id and web path, with a flag marking the default one, and @Data
 * generates its accessors, isDefaultStorage included.
 */
package com.velmeria.kaisa.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@ToString
public class StorageData {
    
    private Long id;
    private String webpath;
    private boolean defaultStorage;

    public StorageData(Long id, String webpath, boolean defaultStorage) {
        this.id = id;
        this.webpath = webpath;
        this.defaultStorage = defaultStorage;
    }
}
