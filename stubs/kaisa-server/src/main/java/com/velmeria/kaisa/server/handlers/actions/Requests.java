// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

/**
 * Запросы (тип RQ): запрос действия, срок исполнения, состояния
 */
public class Requests {

    /**
     * Сохранённый запрос действия (objectId); null, если запрос ещё не сохранён (кнопка атрибута новой карточки)
     */
    public static Obj saved(StoredObjects stored, ObjType type, ActionRequest request) throws Exception {
        Long id = request.number("objectId");
        return id != null ? stored.require(id, type) : null;
    }

    public static Result notSaved(String title) {
        return Actions.message(true, title, "Сначала сохраните запрос");
    }

    /**
     * Заявитель - физ. лицо (RESEARCHER) сохранённого запроса действия; null, если запрос не сохранён или заявителя нет
     */
    public static Long researcher(StoredObjects stored, ObjType type, ActionRequest request) throws Exception {
        Obj rq = saved(stored, type, request);
        return rq != null ? StoredObjects.dictionaryId(rq, StoredObjects.attribute(type, "RESEARCHER")) : null;
    }

    /** Срок рассмотрения запроса со дня регистрации, дней */
    public static final int TERM_DAYS = 30;

    /**
     * Планируемый срок исполнения по дате регистрации
     */
    public static LocalDate planEnd(LocalDate registered) {
        return (registered != null ? registered : LocalDate.now()).plusDays(TERM_DAYS);
    }

    public static String format(LocalDate date) {
        return date != null ? date.format(KaisaData.dateTimeFormatter) : "";
    }

    /**
     * Новый запрос: даты регистрации и поступления - сегодня, срок исполнения по дате регистрации
     */
    public static Obj newRequest(StoredObjects stored, Long languageId) throws Exception {
        ObjType type = stored.type("RQ");
        Obj obj = new Obj(null, null, languageId, type.getId(), true);
        LocalDate today = LocalDate.now();
        obj.setValue(StoredObjects.attribute(type, "DAT").getId(), today);
        obj.setValue(StoredObjects.attribute(type, "RQDAT").getId(), today);
        obj.setValue(StoredObjects.attribute(type, "ENDDATE").getId(), planEnd(today));
        return obj;
    }

    /**
     * Системное имя последнего состояния запроса (последняя строка группы ORDERSTATE); null, если состояний нет
     */
    public static String lastState(StoredObjects stored, ObjType type, Obj request) throws Exception {
        Attribute state = StoredObjects.attribute(type, "ORDERSTATE");
        List<GroupRecord> rows = StoredObjects.rows(request, state);
        for (int i = rows.size() - 1; i >= 0; i--) {
            Long id = StoredObjects.dictionaryId(rows.get(i), state);
            if (id != null) {
                return stored.text(id, "SYSTEMNAME");
            }
        }
        return null;
    }

    /**
     * Атрибут «Состояние» (LASTORDERSTATE) - название последнего состояния из группы состояний
     * (действие «Обновить состояние запросов» и сохранение запроса)
     *
     * @return результат сохранения; null, если состояние не изменилось
     */
    public static Result updateState(StoredObjects stored, ObjType type, Obj request) throws Exception {
        Attribute last = StoredObjects.attribute(type, "LASTORDERSTATE");
        String code = lastState(stored, type, request);
        Obj state = code != null ? stored.byCode(stored.type("ORDERSTATE"), "SYSTEMNAME", code) : null;
        String name = state != null ? stored.name(state) : null;
        if (Objects.equals(name, StoredObjects.value(request, last))) {
            return null;
        }
        Obj data = new Obj(request.getId(), null, request.getLanguageId(), type.getId(), true);
        data.setValue(last.getId(), name);
        return stored.getObjects().save(data);
    }

    /**
     * Срок исполнения с учётом продления
     */
    public static LocalDate dueDate(ObjType type, Obj request) throws Exception {
        Object renewal = StoredObjects.value(request, StoredObjects.attribute(type, "RENEWALDATE"));
        Object end = StoredObjects.value(request, StoredObjects.attribute(type, "ENDDATE"));
        return renewal instanceof LocalDate ? (LocalDate) renewal : end instanceof LocalDate ? (LocalDate) end : null;
    }
}
