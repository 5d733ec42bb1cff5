// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.util.List;

/**
 * Действие над списком поиска запросов (PROCESSSEARCHLISTACTION): у каждого запроса списка атрибут
 * «Состояние» (LASTORDERSTATE) приводится к последнему состоянию из группы состояний; список обновляется (команда 7)
 */
public class RqUpdateStatesAction implements ServerAction {

    @Override
    public String name() {
        return "rqUpdateStates";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        ObjType type = stored.type("RQ");
        List<Obj> requests = stored.getObjects().select(type, request.getSearchParams(), request.getSortParams(), request.languageId());
        int changed = 0;
        for (Obj rq : requests) {
            Result result = Requests.updateState(stored, type, rq);
            if (result != null) {
                if (!result.isSuccess()) {
                    return Actions.message(true, "Состояние запросов", "Запрос № " + stored.name(rq) + ": " + result.getLangValues().get(1L));
                }
                changed++;
            }
        }
        Result result = Actions.message(false, "Состояние запросов",
                "Запросов в списке: " + requests.size() + ", состояние обновлено у " + changed);
        result.getCommands().add(0, new Command(Command.REFRESH));
        return result;
    }
}
