// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.util.Map;

/**
 * Копия объекта: новый объект с теми же значениями и строками групп (кроме файлов - они остаются у исходного),
 * открывается на изменение (команда 1)
 */
public class CopyObjectAction implements ServerAction {

    @Override
    public String name() {
        return "copyObject";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        Obj source = stored.require(request.number("objectId"));
        ObjType type = stored.getObjects().type(source.getObjTypeId());
        Obj copy = new Obj(null, source.getParentId(), source.getLanguageId(), type.getId(), true);
        for (Map.Entry<Long, AttributeValue> entry : source.getAttributeValues().entrySet()) {
            if (copied(type.getAttributeById(entry.getKey())) && entry.getValue() != null) {
                copy.setValue(entry.getKey(), entry.getValue().getValue());
            }
        }
        // строки групп - с временными (отрицательными) номерами, сервер даёт им новые
        long serial = -1;
        for (GroupRecord row : source.getAllGroupRecords()) {
            for (Map.Entry<Long, AttributeValue> entry : row.getAttributeValues().entrySet()) {
                if (copied(type.getAttributeById(entry.getKey())) && entry.getValue() != null) {
                    copy.setValue(entry.getKey(), row.getGroupID(), serial, entry.getValue().getValue());
                }
            }
            serial--;
        }
        Result result = stored.getObjects().save(copy);
        if (!result.isSuccess()) {
            return Actions.message(true, "Копия объекта", result.getLangValues().get(1L));
        }
        Command command = new Command(Command.EDIT_OBJECT);
        command.setObj(new Obj(result.getResult(), source.getParentId(), source.getLanguageId(), type.getId(), true));
        return Actions.ok(result.getResult(), command);
    }

    private static boolean copied(Attribute attribute) {
        return attribute != null && attribute.getAttributeType() != Attribute.TYPE_FILE;
    }
}
