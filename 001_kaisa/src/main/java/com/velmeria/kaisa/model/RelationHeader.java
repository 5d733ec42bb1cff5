package com.velmeria.kaisa.model;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The type Relation header.
 */
@NoArgsConstructor
@Data
public class RelationHeader implements Serializable {
    
    private Long relationId;
    private String systemName;
    private String name;
    private Long objectTypeId;
    private Long count;
    private Long searchAttributeId;

    /**
     * Instantiates a new Relation header.
     *
     * @param relationId   the relation id
     * @param systemName   the system name
     * @param name         the name
     * @param objectTypeId the object type id
     * @param count        the count
     */
    public RelationHeader(Long relationId, String systemName, String name, Long objectTypeId, Long count) {
        this.relationId = relationId;
        this.systemName = systemName;
        this.name = name;
        this.objectTypeId = objectTypeId;
        this.count = count;
    }

}
