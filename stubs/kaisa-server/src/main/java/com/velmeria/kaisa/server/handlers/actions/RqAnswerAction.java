// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import java.util.Map;

/**
 * Подготовка ответа на запрос (окно request, режим answer): только у запроса с исполнителем, ещё не исполненного
 */
public class RqAnswerAction extends RequestDialogAction {

    public RqAnswerAction() {
        super("rqAnswer", "request", Map.of("type", "answer"));
    }

    @Override
    protected String check(StoredObjects stored, ObjType type, Obj request) throws Exception {
        if (StoredObjects.value(request, StoredObjects.attribute(type, "EMPLOEE")) == null) {
            return "Запросу не назначен исполнитель. Назначьте исполнителя, затем готовьте ответ.";
        }
        if ("EXECUTED".equals(Requests.lastState(stored, type, request))) {
            return "Запрос уже исполнен. Изменить ответ можно действием «Изменить ответ».";
        }
        return null;
    }
}
