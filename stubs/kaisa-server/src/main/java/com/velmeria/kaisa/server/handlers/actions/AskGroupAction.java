// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Map;

/**
 * Несколько требований (выдача дел) сразу: окно groupAsk с новым требованием. Дата подачи - сегодня, требуемая
 * дата выдачи - следующий рабочий день; вызванное у запроса (objectId - запрос RQ) - исследователь - заявитель запроса
 */
public class AskGroupAction implements ServerAction {

    @Override
    public String name() {
        return "askGroup";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        ObjType type = stored.type("ASK");
        Obj ask = new Obj(null, null, request.languageId(), type.getId(), true);
        LocalDate today = LocalDate.now();
        LocalDate issue = today.plusDays(1);
        while (issue.getDayOfWeek() == DayOfWeek.SATURDAY || issue.getDayOfWeek() == DayOfWeek.SUNDAY) {
            issue = issue.plusDays(1);
        }
        ask.setValue(StoredObjects.attribute(type, "DATET").getId(), today);
        ask.setValue(StoredObjects.attribute(type, "ASKDATE").getId(), issue);
        Long researcher = Requests.researcher(stored, stored.type("RQ"), request);
        if (researcher != null) {
            ask.setValue(StoredObjects.attribute(type, "FAMILY").getId(), stored.dictionary(researcher));
        }
        return Actions.ok(Actions.advanceDialog("groupAsk", ask, Map.of()));
    }
}
