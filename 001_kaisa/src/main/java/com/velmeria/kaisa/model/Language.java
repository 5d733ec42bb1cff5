/*
 * Serializable language record: id, own name and English name, with Lombok accessors and both
 * constructors.
 */
package com.velmeria.kaisa.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Language implements Serializable {
    private Long id;
    private String name;            // название языка
    private String englishName;     // название языка на английском

    @Override
    public String toString() {
        // Shows the own name, or null if it is unset.
        return name;
    }
}
