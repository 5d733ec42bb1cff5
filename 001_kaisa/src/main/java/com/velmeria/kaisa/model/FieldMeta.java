package com.velmeria.kaisa.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

import lombok.Data;

/**
 * Поле диалога
 */
@Data
public class FieldMeta implements Serializable {
    // 1 метка, 2 текст, 3 многострочный текст, 4 переключатели, 5 флажок, 6 выпадающий список,
    // 7 скрытое, 8 дата, 9 файл, 10 число, 11 изображение
    private int type;
    private String systemName;
    private String title;
    private String value;
    private LinkedHashMap<String, String> values;   // варианты значения: ключ - значение, значение - подпись
    private LinkedHashMap<String, String> params;
    private String groupName;
    private String mask;
    private String maskText;
    private Long objectTypeId;
    private boolean required;
}
