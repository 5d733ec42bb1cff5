// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import java.util.Map;

/**
 * Изменение ответа на запрос
 */
public class RqShowAnswerAction extends RequestDialogAction {

    public RqShowAnswerAction() {
        super("rqShowAnswer", "request", Map.of("type", "showAnswer"));
    }
}
