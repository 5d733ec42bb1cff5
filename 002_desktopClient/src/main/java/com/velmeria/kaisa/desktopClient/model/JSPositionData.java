package com.velmeria.kaisa.desktopClient.model;

import lombok.Data;

/**
 * Вставка ({image:...}, {file:...}, {link:...}) в текущей позиции курсора HTML-редактора
 */
@Data
public class JSPositionData {

    private String nodeValue;   // текст текущей ноды
    private String value;       // найденная вставка в позиции курсора
    private String newValue;    // новое значение вставки
    private int position;       // позиция курсора
    private int start;          // начало вставки
    private int end;            // конец вставки
}
