// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.server.handlers.ObjectStore;

import java.time.LocalDate;

/**
 * Счётчик стартовой страницы (welcomeList типа RQ): запросы, у которых планируемый срок исполнения раньше сегодняшнего
 * дня; по щелчку - их список (команда 2 с тем же условием)
 */
public class RqCounterOverdueAction implements ServerAction {

    @Override
    public String name() {
        return "rqCounterOverdue";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        ObjType type = stored.type("RQ");
        Attribute end = StoredObjects.attribute(type, "ENDDATE");
        LocalDate today = LocalDate.now();
        long count = stored.list(type).stream()
                .filter(rq -> StoredObjects.value(rq, end) instanceof LocalDate && ((LocalDate) StoredObjects.value(rq, end)).isBefore(today))
                .count();
        return RqCounterMineAction.counter("Срок исполнения истёк: " + count, "Due date passed: " + count,
                Actions.list(type, new SearchParam(end.getId(), ObjectStore.DATE_BEFORE, Requests.format(today))));
    }
}
