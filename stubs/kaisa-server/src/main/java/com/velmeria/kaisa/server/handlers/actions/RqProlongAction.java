// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.time.LocalDate;
import java.util.List;

/**
 * Продление срока исполнения запроса: диалог сервера (команда 3) с новой датой (срок + 30 дней) и основанием;
 * кнопка «Продлить» вызывает действие rqProlongSave
 */
public class RqProlongAction implements ServerAction {

    @Override
    public String name() {
        return "rqProlong";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        ObjType type = stored.type("RQ");
        Obj rq = Requests.saved(stored, type, request);
        if (rq == null) {
            return Requests.notSaved("Продление срока");
        }
        LocalDate due = Requests.dueDate(type, rq);
        if (due == null) {
            return Actions.message(true, "Продление срока", "У запроса не указан срок исполнения");
        }
        return Actions.ok(Actions.dialog(Actions.paramDialog("Продление срока исполнения запроса № " + stored.name(rq), 560, 300,
                List.of(Actions.field(7, "objectId", "", rq.getId().toString(), false),
                        Actions.field(1, "due", "Срок исполнения: " + Requests.format(due), "", false),
                        Actions.field(8, "RENEWALDATE", "Продлить до", Requests.format(Requests.planEnd(due)), true),
                        Actions.field(3, "REASON", "Основание продления", "", true)),
                Actions.button("Продлить", "rqProlongSave", true, true),
                Actions.button("Отмена", null, false, true))));
    }
}
