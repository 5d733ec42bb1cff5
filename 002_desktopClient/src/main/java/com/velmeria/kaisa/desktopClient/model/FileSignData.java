/*
 * Lombok generates the getters, setters, equals, hashCode, toString, both constructors and a
 * builder for these file fields.
 */
package com.velmeria.kaisa.desktopClient.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FileSignData {

    private Long objId;
    private Long attributeId;
    /**
     * When built through the builder, serial defaults to 1 if it is left unset.
     */
    @Builder.Default
    private Long serial = 1L;
    private String ext;
    private String fileName;
    private Long storageId;
    private Long objTypeId;

}
