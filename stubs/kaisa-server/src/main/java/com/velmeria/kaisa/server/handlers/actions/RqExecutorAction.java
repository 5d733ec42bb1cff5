// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import java.util.Map;

/**
 * Выбор исполнителя запроса (окно executeRequest, кнопка «На исполнение»)
 */
public class RqExecutorAction extends RequestDialogAction {

    public RqExecutorAction() {
        super("rqExecutor", "executeRequest", Map.of());
    }
}
