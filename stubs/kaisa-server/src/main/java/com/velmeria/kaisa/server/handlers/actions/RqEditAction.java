// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import java.util.Map;

/**
 * Открыть запрос для изменения (кнопки «Сохранить запрос», «На исполнение», «Подготовить ответ»)
 */
public class RqEditAction extends RequestDialogAction {

    public RqEditAction() {
        super("rqEdit", "request", Map.of());
    }
}
