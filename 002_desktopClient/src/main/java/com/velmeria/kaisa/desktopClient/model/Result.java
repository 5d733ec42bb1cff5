package com.velmeria.kaisa.desktopClient.model;

import lombok.Builder;
import lombok.Getter;

/**
 * Результат запроса: признак успеха, значение или текст ошибки
 */
@Getter
@Builder
public class Result<T> {

    private final boolean success;
    private final T value;
    private final String errorText;
}
