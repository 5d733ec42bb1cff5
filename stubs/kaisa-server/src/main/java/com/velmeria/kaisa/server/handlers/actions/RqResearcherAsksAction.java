// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.server.handlers.ObjectStore;

/**
 * Требования (выдача дел) заявителя запроса: список типа ASK с условием «Исследователь = заявитель» (команда 2)
 */
public class RqResearcherAsksAction implements ServerAction {

    @Override
    public String name() {
        return "rqResearcherAsks";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        Long researcher = Requests.researcher(stored, stored.type("RQ"), request);
        if (researcher == null) {
            return Actions.message(true, "Требования заявителя", "У сохранённого запроса не указан заявитель - физ. лицо");
        }
        ObjType ask = stored.type("ASK");
        return Actions.ok(Actions.list(ask, new SearchParam(null, StoredObjects.attribute(ask, "FAMILY").getId(), ObjectStore.DICTIONARY_EQUAL,
                request.languageId(), stored.name(researcher), researcher)));
    }
}
