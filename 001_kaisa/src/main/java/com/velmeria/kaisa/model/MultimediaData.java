package com.velmeria.kaisa.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Страница мультимедиа: файл атрибута объекта
 */
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class MultimediaData implements Serializable {
    private Long objectId;
    private Long attributeId;
    private Long serial;
    private Long storageId;
    private String ext;             // расширение файла
    private int page;               // страница pdf
    private String description;
}
