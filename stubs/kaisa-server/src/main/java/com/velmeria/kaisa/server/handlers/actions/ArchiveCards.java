// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import java.util.Map;

/**
 * Окна обработки объекта электронного архива (тома, страницы, дела): объект действия из запроса и команда 6 с ним
 */
public class ArchiveCards {

    /**
     * Сохранённый объект действия (objectId); null, если объект ещё не сохранён
     */
    public static Obj object(StoredObjects stored, ActionRequest request) throws Exception {
        Long id = request.number("objectId");
        return id != null ? stored.require(id) : null;
    }

    /**
     * Атрибут группы (группа у атрибута есть) или null
     */
    public static Attribute groupAttribute(ObjType type, String systemName) {
        Attribute attribute = type.getAttributeBySystemName(systemName);
        return attribute != null && attribute.getGroup() != null ? attribute : null;
    }

    /**
     * Команда 6: окно dialog с объектом (значения и первые страницы строк групп, как карточка) и его типом
     */
    public static Command dialog(StoredObjects stored, ActionRequest request, String dialog, Obj obj, Map<String, String> value) {
        Command command = Actions.advanceDialog(dialog, stored.getObjects().view(obj, request.languageId(), null), value);
        command.setObjTypeId(obj.getObjTypeId());
        return command;
    }
}
