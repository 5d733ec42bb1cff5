// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.util.Map;

/**
 * Новый запрос: окно request с новым объектом (даты регистрации и поступления - сегодня, срок - через 30 дней)
 */
public class RqNewAction implements ServerAction {

    @Override
    public String name() {
        return "rqNew";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        return Actions.ok(Actions.advanceDialog("request", Requests.newRequest(stored, request.languageId()), Map.of()));
    }
}
