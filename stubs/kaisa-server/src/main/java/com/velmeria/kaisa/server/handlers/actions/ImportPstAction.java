// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.util.Map;

/**
 * Импорт писем из файла Outlook PST: окно importPST. Письма станут объектами SHEETS, корреспонденты - PERSONS
 * (роли PERSONROLES, способ воспроизведения REPRMEANS), папки писем относят к делам DOCUMENTS
 */
public class ImportPstAction implements ServerAction {

    @Override
    public String name() {
        return "importPst";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        return Actions.ok(Actions.advanceDialog("importPST", Map.of()));
    }
}
