// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.util.List;

/**
 * Выгрузка файлов запроса в папку: диалог сервера (команда 3) с папкой на компьютере пользователя;
 * кнопка «Выгрузить» вызывает rqDownloadFilesSave
 */
public class RqDownloadFilesAction implements ServerAction {

    @Override
    public String name() {
        return "rqDownloadFiles";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        ObjType type = stored.type("RQ");
        Obj rq = Requests.saved(stored, type, request);
        if (rq == null) {
            return Requests.notSaved("Выгрузка вложений");
        }
        int count = RequestFiles.of(context, type, rq).size();
        if (count == 0) {
            return Actions.message(false, "Выгрузка вложений", "К запросу № " + stored.name(rq) + " не приложены файлы");
        }
        return Actions.ok(Actions.dialog(Actions.paramDialog("Выгрузка вложений запроса № " + stored.name(rq), 560, 220,
                List.of(Actions.field(7, "objectId", "", rq.getId().toString(), false),
                        Actions.field(1, "count", "Файлов: " + count, "", false),
                        Actions.field(2, "directory", "Папка на компьютере", "", true)),
                Actions.button("Выгрузить", "rqDownloadFilesSave", true, true),
                Actions.button("Отмена", null, false, true))));
    }
}
