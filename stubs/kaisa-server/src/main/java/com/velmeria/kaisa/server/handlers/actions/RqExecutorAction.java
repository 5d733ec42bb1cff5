// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import java.util.Map;

/**
 * Выбор исполнителя запроса (окно executeRequest, кнопка «На исполнение»)
 */
public class RqExecutorAction extends RequestDialogAction {

    @Override
    public String name() {
        return "rqExecutor";
    }

    @Override
    protected String dialog() {
        return "executeRequest";
    }

    @Override
    protected Map<String, String> value() {
        return Map.of();
    }
}
