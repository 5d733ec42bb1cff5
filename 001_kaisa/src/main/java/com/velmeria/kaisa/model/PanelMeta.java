/*
 * One dialog panel: a title and its fields, with Lombok-generated accessors, equals and hashCode.
 */
package com.velmeria.kaisa.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Панель полей диалога
 */
@Data
public class PanelMeta implements Serializable {
    private String title;
    private List<FieldMeta> fields;
}
