// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.time.LocalDate;

/**
 * Кнопка «Продлить» диалога продления: дата «Продлен до» и основание в примечании запроса; карточка обновляется (команда 7)
 */
public class RqProlongSaveAction implements ServerAction {

    @Override
    public String name() {
        return "rqProlongSave";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        ObjType type = stored.type("RQ");
        Obj rq = stored.require(request.number("objectId"), type);
        LocalDate renewal = LocalDate.parse(request.value("RENEWALDATE"), KaisaData.dateTimeFormatter);
        LocalDate due = Requests.dueDate(type, rq);
        if (due != null && !renewal.isAfter(due)) {
            return Actions.refusal("Новый срок должен быть позже текущего срока исполнения (" + Requests.format(due) + ")",
                    "The new date must be later than the current due date (" + Requests.format(due) + ")");
        }
        Attribute note = StoredObjects.attribute(type, "NOTEICE");
        Object old = StoredObjects.value(rq, note);
        String line = "Срок продлён до " + Requests.format(renewal) + ": " + request.value("REASON");
        Obj data = new Obj(rq.getId(), null, rq.getLanguageId(), type.getId(), true);
        data.setValue(StoredObjects.attribute(type, "RENEWALDATE").getId(), renewal);
        data.setValue(note.getId(), old != null && !old.toString().isEmpty() ? old + "\n" + line : line);
        Result result = stored.getObjects().save(data);
        if (!result.isSuccess()) {
            return result;
        }
        return Actions.ok(rq.getId(), new Command(Command.REFRESH));
    }
}
