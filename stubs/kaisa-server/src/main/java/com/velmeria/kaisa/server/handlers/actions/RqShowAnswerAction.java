// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import java.util.Map;

/**
 * Изменение ответа на запрос
 */
public class RqShowAnswerAction extends RequestDialogAction {

    @Override
    public String name() {
        return "rqShowAnswer";
    }

    @Override
    protected String dialog() {
        return "request";
    }

    @Override
    protected Map<String, String> value() {
        return Map.of("type", "showAnswer");
    }
}
