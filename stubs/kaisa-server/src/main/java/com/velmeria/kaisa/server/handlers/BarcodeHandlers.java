// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.HandlerModule;
import com.velmeria.kaisa.server.RequestDispatcher;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.server.handlers.actions.Actions;
import com.velmeria.kaisa.server.handlers.actions.StoredObjects;

import java.util.Collection;
import java.util.List;

/**
 * PROCESSBARCODE [User, id типа (null - любой), Language, текст штрихкода]: объект по штрихкоду, как его печатает
 * клиент (BarcodeService): значение атрибута BARCODE, у типа без него - id объекта. Найден - команда 10 (карточка
 * объекта), нет - Result без успеха (клиент пишет, что объект не найден).
 */
public class BarcodeHandlers implements HandlerModule {

    @Override
    public void register(RequestDispatcher dispatcher, ServerContext context) {
        StoredObjects stored = new StoredObjects(context);
        dispatcher.register(RequestType.PROCESSBARCODE, request -> {
            Long typeId = request.number(1);
            String text = request.string(3) != null ? request.string(3).trim() : "";
            Collection<ObjType> types = typeId != null ? List.of(stored.getObjects().type(typeId))
                    : context.getStore().getObjTypesById().values();
            for (ObjType type : types) {
                Obj found = find(stored, type, text);
                if (found != null) {
                    Command command = new Command(Command.SHOW_OBJECT);
                    command.setObj(StoredObjects.reference(found));
                    return Actions.ok(found.getId(), command);
                }
            }
            return Actions.refusal("Объект со штрихкодом " + text + " не найден", "No object with barcode " + text);
        });
    }

    private static Obj find(StoredObjects stored, ObjType type, String text) {
        Attribute barcode = type.getAttributeBySystemName("BARCODE");
        if (barcode != null) {
            return stored.list(type).stream()
                    .filter(obj -> StoredObjects.value(obj, barcode) != null && text.equals(StoredObjects.value(obj, barcode).toString()))
                    .findFirst().orElse(null);
        }
        Obj obj = text.matches("\\d{1,18}") ? stored.getStore().getObjects().get(Long.valueOf(text)) : null;
        return obj != null && obj.getObjTypeId().equals(type.getId()) ? obj : null;
    }
}
