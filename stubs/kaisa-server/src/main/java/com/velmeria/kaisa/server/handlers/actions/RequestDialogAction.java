// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.util.Map;

/**
 * Окно запроса (команда 6) для запроса objectId: сам запрос со всеми строками групп и режим окна
 */
public abstract class RequestDialogAction implements ServerAction {

    /**
     * Имя окна /fxml/advancepane/&lt;имя&gt;.fxml
     */
    protected abstract String dialog();

    /**
     * Параметры окна (Command.value)
     */
    protected abstract Map<String, String> value();

    /**
     * Проверка запроса перед открытием окна: текст отказа или null
     */
    protected String check(StoredObjects stored, ObjType type, Obj request) throws Exception {
        return null;
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        ObjType type = stored.type("RQ");
        Long id = request.number("objectId");
        if (id == null) {
            return Actions.message(true, "Запрос", "Сначала сохраните запрос");
        }
        Obj rq = stored.require(id, type);
        String refusal = check(stored, type, rq);
        if (refusal != null) {
            return Actions.message(true, "Запрос № " + stored.name(rq), refusal);
        }
        Obj obj = stored.getObjects().view(rq, request.languageId(), null);
        return Actions.ok(Actions.advanceDialog(dialog(), obj, value()));
    }
}
