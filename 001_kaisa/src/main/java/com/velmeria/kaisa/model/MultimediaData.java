/*
 * Serializable locator of one multimedia page: the object, attribute, record serial and storage
 * that hold the file, plus its extension, pdf page number and description.
 */
package com.velmeria.kaisa.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Страница мультимедиа: файл атрибута объекта
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MultimediaData implements Serializable {
    private Long objectId;
    private Long attributeId;
    private Long serial;
    private Long storageId;
    private String ext;             // расширение файла
    private int page;               // страница pdf
    private String description;
}
