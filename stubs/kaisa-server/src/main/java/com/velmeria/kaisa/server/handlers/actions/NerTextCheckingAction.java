// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.util.Map;

/**
 * Проверка разметки персон: окно nerTextChecking показывает текст страницы (TEXTPAGE) с выделенными
 * распознанными персонами (NERPERSON в группе)
 */
public class NerTextCheckingAction implements ServerAction {

    private static final String TEXT = "TEXTPAGE";

    @Override
    public String name() {
        return "nerTextChecking";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        Obj obj = ArchiveCards.object(stored, request);
        ObjType type = stored.getObjects().type(obj.getObjTypeId());
        if (StoredObjects.value(obj, type.getAttributeBySystemName(TEXT)) == null) {
            return Actions.message(true, "Проверка разметки", "У объекта нет текста " + TEXT);
        }
        return Actions.ok(ArchiveCards.dialog(stored, request, "nerTextChecking", obj, Map.of("textAttribute", TEXT)));
    }
}
