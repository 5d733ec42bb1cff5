// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

/**
 * Карточка заявителя запроса (команда 10 - объект открывается для просмотра)
 */
public class RqOpenResearcherAction implements ServerAction {

    @Override
    public String name() {
        return "rqOpenResearcher";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        Long researcher = Requests.researcher(stored, stored.type("RQ"), request);
        if (researcher == null) {
            return Actions.message(true, "Заявитель", "У сохранённого запроса не указан заявитель - физ. лицо");
        }
        Command command = new Command(Command.SHOW_OBJECT);
        command.setObj(StoredObjects.reference(stored.require(researcher)));
        return Actions.ok(command);
    }
}
