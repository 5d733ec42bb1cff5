// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.util.Map;

/**
 * Импорт запроса ПФР из XML: окно importRequestFromPFR с новым запросом, в который попадут текст и вложения файла
 */
public class RqImportPfrAction implements ServerAction {

    @Override
    public String name() {
        return "rqImportPFR";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        return Actions.ok(Actions.advanceDialog("importRequestFromPFR", Requests.newRequest(stored, request.languageId()), Map.of()));
    }
}
