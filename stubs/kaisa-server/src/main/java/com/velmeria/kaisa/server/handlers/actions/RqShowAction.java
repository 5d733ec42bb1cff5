// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import java.util.Map;

/**
 * Просмотр запроса и ответа без изменения
 */
public class RqShowAction extends RequestDialogAction {

    @Override
    public String name() {
        return "rqShow";
    }

    @Override
    protected String dialog() {
        return "request";
    }

    @Override
    protected Map<String, String> value() {
        return Map.of("type", "show");
    }
}
