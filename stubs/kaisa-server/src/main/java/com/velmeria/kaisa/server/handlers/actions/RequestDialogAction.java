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

    private final String name;
    /** Имя окна /fxml/advancepane/&lt;имя&gt;.fxml */
    private final String dialog;
    /** Параметры окна (Command.value) */
    private final Map<String, String> value;

    protected RequestDialogAction(String name, String dialog, Map<String, String> value) {
        this.name = name;
        this.dialog = dialog;
        this.value = value;
    }

    @Override
    public String name() {
        return name;
    }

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
        Obj rq = Requests.saved(stored, type, request);
        if (rq == null) {
            return Requests.notSaved("Запрос");
        }
        String refusal = check(stored, type, rq);
        if (refusal != null) {
            return Actions.message(true, "Запрос № " + stored.name(rq), refusal);
        }
        Obj obj = stored.getObjects().view(rq, request.languageId(), null);
        return Actions.ok(Actions.advanceDialog(dialog, obj, value));
    }
}
