// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.server.handlers.ObjectStore;

/**
 * Счётчик стартовой страницы (welcomeList типа RQ): запросы, где исполнитель - сотрудник пользователя;
 * по щелчку - их список (команда 2)
 */
public class RqCounterMineAction implements ServerAction {

    @Override
    public String name() {
        return "rqCounterMine";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        ObjType type = stored.type("RQ");
        Obj employee = stored.employee(request.getUser());
        if (employee == null) {
            return counter("Вы не сотрудник архива: своих запросов нет", "You are not archive staff: no requests", null);
        }
        Attribute executor = StoredObjects.attribute(type, "EMPLOEE");
        long count = stored.list(type, "EMPLOEE", employee.getId()).size();
        return counter("Мои запросы (я исполнитель): " + count, "My requests (I am the executor): " + count,
                Actions.list(type, new SearchParam(null, executor.getId(), ObjectStore.DICTIONARY_EQUAL, request.languageId(),
                        stored.name(employee), employee.getId())));
    }

    /**
     * Счётчик: текст на языках (Result.langValues) и команды по щелчку
     */
    static Result counter(String russian, String english, Command command) {
        Result result = command != null ? Actions.ok(command) : Actions.ok();
        result.getLangValues().put(1L, russian);
        result.getLangValues().put(2L, english);
        return result;
    }
}
