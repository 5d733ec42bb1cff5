/*
 * Serializable favorites-list record with Lombok accessors; the five-argument constructor fills
 * id, name, object type, comment and type, leaving count, language, serial and user to setters.
 */
package com.velmeria.kaisa.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Список избранного
 */
@Getter
@Setter
@NoArgsConstructor
public class Favorite implements Serializable {
    private Long id;
    private String name;
    private Long objTypeId;
    private String comment;
    private long type;
    private long count;             // кол-во объектов в списке
    private Long languageID;
    private Long serial;
    private Long userID;

    /**
     * The primitive count stays 0 and the boxed ids stay null until their setters run.
     */
    public Favorite(Long id, String name, Long objTypeId, String comment, long type) {
        this.id = id;
        this.name = name;
        this.objTypeId = objTypeId;
        this.comment = comment;
        this.type = type;
    }
}
