package com.velmeria.kaisa.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Панель полей диалога
 */
@Data
@NoArgsConstructor
public class PanelMeta implements Serializable {
    private String title;
    private List<FieldMeta> fields;
}
