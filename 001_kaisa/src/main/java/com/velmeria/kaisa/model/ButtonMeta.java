package com.velmeria.kaisa.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

import lombok.Data;

/**
 * Кнопка диалога
 */
@Data
public class ButtonMeta implements Serializable {
    private String text;
    private String actionName;      // действие на сервере
    private LinkedHashMap<String, String> params;
    private boolean main;           // кнопка по умолчанию
    private boolean close;          // закрыть диалог
    private boolean clear;          // очистить поля
}
