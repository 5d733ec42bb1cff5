// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

/**
 * Обновить справочники у всех пользователей: команда 8 без пользователя - клиент просит сервер разослать CLEARCACHE
 * всем открытым сессиям, они сбрасывают кэш типов и справочников
 */
public class ClearCacheAction implements ServerAction {

    @Override
    public String name() {
        return "clearCache";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        Result result = Actions.message(false, "Справочники", "Кэш справочников будет сброшен у всех пользователей");
        result.getCommands().add(0, new Command(Command.CLEAR_CACHE));
        return result;
    }
}
