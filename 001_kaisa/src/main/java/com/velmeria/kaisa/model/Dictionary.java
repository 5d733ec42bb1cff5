/*
 * Serializable value of a reference attribute: the referenced object's id and its name, with
 * equality over both fields.
 */
package com.velmeria.kaisa.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Значение атрибута-справочника: id объекта и его название
 */
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class Dictionary implements Serializable {
    private Long id;
    private String name;

    @Override
    public String toString() {
        // Returns the bare name, so lists show it; null when no name is set.
        return name;
    }
}
