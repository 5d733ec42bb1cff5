package com.velmeria.kaisa.model;

import java.util.List;

/**
 * Сообщения сервера о временных ошибках, после которых операцию можно повторить
 * (Dialogs.showWarning показывает для них кнопку повтора)
 */
public class ErrorMessages {
    public static final String DEADLOCK = "Конфликт одновременного изменения данных. Повторите операцию.";

    public static final List<String> ERROR_MESSAGES = List.of(DEADLOCK);
}
