// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Language;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.server.HandlerModule;
import com.velmeria.kaisa.server.Request;
import com.velmeria.kaisa.server.RequestDispatcher;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.server.handlers.actions.Documents;
import com.velmeria.kaisa.server.handlers.actions.Requests;
import com.velmeria.kaisa.server.handlers.actions.StoredObjects;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Действия атрибутов карточки ([User, Language, Obj с изменёнными значениями, номер строки группы, id атрибута]):
 * <ul>
 * <li>PROCESS56ACTION - изменение значения (параметр атрибута onChangeMethod56), ответ - Obj со значениями для карточки;</li>
 * <li>PROCESS58ACTION - уход с изменённого поля (onChangeMethod58), ответ - Obj со значениями для карточки;</li>
 * <li>PROCESS57ACTION - уход с изменённого поля (onChangeMethod57), ответ - {id атрибута: "ev" показать и изменять,
 * "v" только показать, "e" изменять скрытым, "" скрыть}.</li>
 * </ul>
 * Функция выбирается по «ТИП.АТРИБУТ» (системные имена); у атрибута без функции ответ пустой.
 */
public class AttributeActionHandlers implements HandlerModule {

    private StoredObjects stored;

    @Override
    public void register(RequestDispatcher dispatcher, ServerContext context) {
        stored = new StoredObjects(context);
        dispatcher.register(RequestType.PROCESS56ACTION, request -> {
            Obj obj = request.param(2, Obj.class);
            Obj result = answer(obj, request);
            if (name(request).equals("RQ.DAT")) {
                planEnd(obj, result);
            }
            return result;
        });
        dispatcher.register(RequestType.PROCESS58ACTION, request -> {
            Obj obj = request.param(2, Obj.class);
            Obj result = answer(obj, request);
            if (name(request).equals("DOCUMENTS.UNITNUM")) {
                cipher(obj, result);
            }
            return result;
        });
        dispatcher.register(RequestType.PROCESS57ACTION, request -> {
            Obj obj = request.param(2, Obj.class);
            HashMap<String, String> result = new HashMap<>();
            switch (name(request)) {
                case "RQ.AGENT":
                    shown(obj, "AGENT", List.of("CUSTOMERPROXY"), result);
                    break;
                case "RQ.PAIDRQ":
                    shown(obj, "PAIDRQ", List.of("MONEY", "PREPAYMENT", "PAYMENTD", "PRIVILEGEATTRIBUTE"), result);
                    break;
                default:
                    break;
            }
            return result;
        });
    }

    /**
     * «ТИП.АТРИБУТ» атрибута запроса
     */
    private String name(Request request) throws Exception {
        Attribute attribute = stored.getObjects().attribute(request.number(4));
        return stored.getObjects().type(attribute.getObjTypeId()).getSystemName() + "." + attribute.getSystemName();
    }

    private Obj answer(Obj obj, Request request) {
        Language language = request.param(1, Language.class);
        return new Obj(obj.getId(), obj.getParentId(), language != null ? language.getId() : obj.getLanguageId(), obj.getObjTypeId(), true);
    }

    private static Object value(Obj obj, ObjType type, String systemName) throws Exception {
        return obj.getValue(StoredObjects.attribute(type, systemName).getId());
    }

    /**
     * Дата регистрации запроса изменена: планируемый срок исполнения - через 30 дней
     */
    private void planEnd(Obj obj, Obj result) throws Exception {
        ObjType type = stored.type("RQ");
        Object registered = value(obj, type, "DAT");
        if (registered instanceof LocalDate) {
            result.setValue(StoredObjects.attribute(type, "ENDDATE").getId(), Requests.planEnd((LocalDate) registered));
        }
    }

    /**
     * Номер дела изменён: шифр дела по описи и номеру
     */
    private void cipher(Obj obj, Obj result) throws Exception {
        ObjType type = stored.type("DOCUMENTS");
        Object inventory = value(obj, type, "OPISNUM");
        Object unit = value(obj, type, "UNITNUM");
        String cipher = Documents.cipher(inventory instanceof Dictionary ? ((Dictionary) inventory).getName() : null,
                unit != null ? unit.toString() : null);
        if (cipher != null) {
            result.setValue(StoredObjects.attribute(type, "CODEE").getId(), cipher);
        }
    }

    /**
     * Флажок «да» показывает зависящие от него атрибуты, «нет» или пусто - скрывает
     */
    private void shown(Obj obj, String flag, List<String> dependent, Map<String, String> result) throws Exception {
        ObjType type = stored.type("RQ");
        Object value = value(obj, type, flag);
        boolean yes = value instanceof Dictionary && "да".equalsIgnoreCase(((Dictionary) value).getName());
        for (String systemName : dependent) {
            result.put(StoredObjects.attribute(type, systemName).getId().toString(), yes ? "ev" : "");
        }
    }
}
