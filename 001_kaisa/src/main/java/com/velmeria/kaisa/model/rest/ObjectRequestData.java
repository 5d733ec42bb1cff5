/*
 * Request body naming one object by id, plus optional attribute ids to display.
 */
package com.velmeria.kaisa.model.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Setters and the objectId constructor throw NullPointerException on a null objectId.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@RequiredArgsConstructor
@AllArgsConstructor
public class ObjectRequestData extends BaseRequestData {
    //хранит id объекта
    @NonNull
    private Long objectId;
    //массив хранит атрибуты для отображения
    private List<Long> attributes;

   
}
