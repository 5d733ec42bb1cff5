// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Language;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SearchResult;
import com.velmeria.kaisa.server.HandlerModule;
import com.velmeria.kaisa.server.RequestDispatcher;
import com.velmeria.kaisa.server.ServerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Поиск: GETSEARCHRESULTLIST (в типе или по всем типам по общим атрибутам), GETSEARCHRESULTLISTADVCOMBO,
 * GETADVANCECOMBOSEARCHPARAMS.
 * <p>
 * Зависимый выбор значения справочника (Attribute.advanceCombo): параметр атрибута "advanceComboSearch" -
 * условия через ";" вида "атрибут типа справочника:условие:атрибут редактируемого объекта"; значение условия -
 * значение этого атрибута редактируемого объекта (у атрибута группы - из строки serial).
 */
public class SearchHandlers implements HandlerModule {

    private ObjectStore objects;

    @Override
    public void register(RequestDispatcher dispatcher, ServerContext context) {
        objects = ObjectStore.of(context.getStore());

        dispatcher.register(RequestType.GETSEARCHRESULTLIST, request ->
                search(request.param(1, ObjType.class), request.param(3, SearchParamCollection.class), request.param(2, Language.class)));
        // [User, ObjType, Language, SPC, режим списка, редактируемый объект, номер строки, id атрибута]
        dispatcher.register(RequestType.GETSEARCHRESULTLISTADVCOMBO, request -> {
            Language language = request.param(2, Language.class);
            List<SearchParam> advanceParams = advanceParams(objects, request.param(5, Obj.class), request.number(6),
                    request.number(7), language);
            return search(request.param(1, ObjType.class), withParams(request.param(3, SearchParamCollection.class), advanceParams), language);
        });
        // [User, Language, редактируемый объект, номер строки, id атрибута]
        dispatcher.register(RequestType.GETADVANCECOMBOSEARCHPARAMS, request -> advanceParams(objects,
                request.param(2, Obj.class), request.number(3), request.number(4), request.param(1, Language.class)));
    }

    /**
     * Число найденных объектов: по типу (один результат, в т.ч. 0) или, без типа, по каждому типу, к которому
     * применимы все условия и где что-то найдено
     */
    private ArrayList<SearchResult> search(ObjType objType, SearchParamCollection params, Language language) throws Exception {
        Long languageId = language != null ? language.getId() : null;
        ArrayList<SearchResult> results = new ArrayList<>();
        if (objType != null) {
            ObjType type = objects.type(objType.getId());
            long count = objects.applicable(type, params) ? objects.select(type, params, null, languageId).size() : 0;
            results.add(new SearchResult(type.getId(), count));
        } else {
            for (List<ObjType> types : objects.getStore().getObjTypes().values()) {
                for (ObjType type : types) {
                    if (objects.applicable(type, params)) {
                        long count = objects.select(type, params, null, languageId).size();
                        if (count > 0) {
                            results.add(new SearchResult(type.getId(), count));
                        }
                    }
                }
            }
        }
        return results;
    }

    /**
     * Условия поиска и дополнительные условия вместе (новая коллекция)
     */
    static SearchParamCollection withParams(SearchParamCollection params, List<SearchParam> more) {
        if (more == null || more.isEmpty()) {
            return params;
        }
        SearchParamCollection all = new SearchParamCollection();
        if (params != null && params.getSearchParams() != null) {
            params.getSearchParams().forEach(all::addSearchParam);
        }
        more.forEach(all::addSearchParam);
        return all;
    }

    /**
     * Условия зависимого выбора значения атрибута attributeId по значениям редактируемого объекта
     */
    static ArrayList<SearchParam> advanceParams(ObjectStore objects, Obj obj, Long serial, Long attributeId, Language language) {
        ArrayList<SearchParam> params = new ArrayList<>();
        Attribute attribute = attributeId != null ? objects.attribute(attributeId) : null;
        String spec = attribute != null && attribute.getParams() != null ? attribute.getParams().get("advanceComboSearch") : null;
        if (spec == null || obj == null) {
            return params;
        }
        for (String condition : spec.split(";")) {
            String[] parts = condition.trim().split(":");
            Long targetId = Long.valueOf(parts[0]);
            Long conditionId = Long.valueOf(parts[1]);
            Long sourceId = Long.valueOf(parts[2]);
            Attribute source = objects.attribute(sourceId);
            AttributeValue value = null;
            if (source != null && source.getGroup() != null) {
                Map<Long, GroupRecord> rows = obj.getGroupRecordValues().get(source.getGroup().getId());
                GroupRecord row = rows != null && serial != null ? rows.get(serial) : null;
                value = row != null ? row.getAttributeValues().get(sourceId) : null;
            } else if (source != null) {
                value = obj.getAttributeValues().get(sourceId);
            }
            if (value == null || value.getValue() == null) {
                continue;
            }
            params.add(new SearchParam(null, targetId, conditionId, language != null ? language.getId() : null,
                    ObjectStore.text(value), value.getDictionary() != null ? value.getDictionary().getId() : null));
        }
        return params;
    }
}
