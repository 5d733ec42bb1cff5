// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Распознанные персоны (NERPERSON с контекстом NERCONTEXT в группе): окно nerSettings переносит их в указатели.
 * Указатели - типы INDEXPERSONS, INDEXGEO, INDEXORG (название NAME), ссылки на них - атрибуты групп объекта
 * INDEXPERSON, INDEXGEO, INDEXORG; в окно попадают указатели, ссылки на которые есть у вида объекта
 */
public class NerSettingsAction implements ServerAction {

    /** Указатели: префикс параметра окна, тип указателя, атрибут-ссылка объекта */
    private static final String[][] INDEXES = {
            {"person", "INDEXPERSONS", "INDEXPERSON"},
            {"geo", "INDEXGEO", "INDEXGEO"},
            {"org", "INDEXORG", "INDEXORG"}};

    private final String name;
    private final String entityAttribute;

    public NerSettingsAction() {
        this("nerPersons", "NERPERSON");
    }

    protected NerSettingsAction(String name, String entityAttribute) {
        this.name = name;
        this.entityAttribute = entityAttribute;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        Obj obj = ArchiveCards.object(stored, request);
        ObjType type = stored.getObjects().type(obj.getObjTypeId());
        Map<String, String> value = new HashMap<>();
        value.put("nerEntityAttr", entityAttribute);
        for (String[] index : INDEXES) {
            if (ArchiveCards.groupAttribute(type, index[2]) != null) {
                value.put(index[0] + "IndexObjType", index[1]);
                value.put(index[0] + "IndexNameAttr", "NAME");
                value.put(index[0] + "IndexObjAttr", index[2]);
            }
        }
        return Actions.ok(ArchiveCards.dialog(stored, request, "nerSettings", obj, value));
    }
}
