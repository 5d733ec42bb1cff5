// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

/**
 * Действие карточки дела: шифр дела по описи и номеру сохранённого дела; команда 9 с объектом записывает его
 * в атрибут «Шифр дела» открытой карточки
 */
public class DocumentCipherAction implements ServerAction {

    @Override
    public String name() {
        return "documentCipher";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        ObjType type = stored.type("DOCUMENTS");
        Obj doc = stored.require(request.number("objectId"), type);
        Object unit = StoredObjects.value(doc, StoredObjects.attribute(type, "UNITNUM"));
        String cipher = Documents.cipher(stored.name(StoredObjects.dictionaryId(doc, StoredObjects.attribute(type, "OPISNUM"))),
                unit != null ? unit.toString() : null);
        if (cipher == null) {
            return Actions.message(true, "Шифр дела", "У дела не указан номер");
        }
        Obj values = new Obj(doc.getId(), null, doc.getLanguageId(), type.getId(), true);
        values.setValue(StoredObjects.attribute(type, "CODEE").getId(), cipher);
        Command command = new Command(Command.UPDATE_ATTRIBUTES);
        command.setObj(values);
        return Actions.ok(command);
    }
}
