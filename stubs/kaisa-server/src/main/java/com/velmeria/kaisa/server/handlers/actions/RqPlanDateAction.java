// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.time.LocalDate;
import java.util.HashMap;

/**
 * Кнопка атрибута «Срок исполнения»: срок - 30 дней от даты регистрации сохранённого запроса (у нового - от сегодня);
 * команда 9 записывает значение в атрибут открытой карточки
 */
public class RqPlanDateAction implements ServerAction {

    @Override
    public String name() {
        return "rqPlanDate";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        ObjType type = stored.type("RQ");
        Obj rq = Requests.saved(stored, type, request);
        Object registered = rq != null ? StoredObjects.value(rq, StoredObjects.attribute(type, "DAT")) : null;
        Command command = new Command(Command.UPDATE_ATTRIBUTES);
        command.setValue(new HashMap<>());
        command.getValue().put("date", Requests.format(Requests.planEnd(registered instanceof LocalDate ? (LocalDate) registered : null)));
        return Actions.ok(command);
    }
}
