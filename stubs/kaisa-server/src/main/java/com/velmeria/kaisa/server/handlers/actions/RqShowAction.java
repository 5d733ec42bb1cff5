// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import java.util.Map;

/**
 * Просмотр запроса и ответа без изменения
 */
public class RqShowAction extends RequestDialogAction {

    public RqShowAction() {
        super("rqShow", "request", Map.of("type", "show"));
    }
}
