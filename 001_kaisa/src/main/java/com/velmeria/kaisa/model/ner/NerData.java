/*
 * Lombok-generated data holder pairing a named entity and its context with a language id.
 */
package com.velmeria.kaisa.model.ner;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class NerData {
    private Long languageId;
    private String namedEntity;
    private String context;
}
