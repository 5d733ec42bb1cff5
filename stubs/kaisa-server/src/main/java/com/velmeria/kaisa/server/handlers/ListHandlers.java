// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Language;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RelationHeader;
import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SortParam;
import com.velmeria.kaisa.server.HandlerModule;
import com.velmeria.kaisa.server.Request;
import com.velmeria.kaisa.server.RequestDispatcher;
import com.velmeria.kaisa.server.ServerContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Списки и страницы: GETOOBJECTLIST, GETOOBJECTIDLIST, GETOOBJECTLISTCOMBO, GETOOBJECTLISTADVCOMBO, NAVIGATEOBJECT,
 * GETRELATIONHEADERS, GETRELATIONS, GETBLOCKGROUPRECORDS. Страницы с 1, Integer.MAX_VALUE - всё.
 */
public class ListHandlers implements HandlerModule {

    private ObjectStore objects;

    @Override
    public void register(RequestDispatcher dispatcher, ServerContext context) {
        objects = ObjectStore.of(context.getStore());

        dispatcher.register(RequestType.GETOOBJECTLIST, request -> getObjectList(request, null, request.param(8, List.class)));
        dispatcher.register(RequestType.GETOOBJECTIDLIST, this::getObjectIdList);
        dispatcher.register(RequestType.GETOOBJECTLISTCOMBO, request -> getObjectList(request, null, mainAttribute(request)));
        dispatcher.register(RequestType.GETOOBJECTLISTADVCOMBO, request -> getObjectList(request,
                SearchHandlers.advanceParams(objects, request.param(8, Obj.class), request.number(9), request.number(10),
                        request.param(2, Language.class)), mainAttribute(request)));
        dispatcher.register(RequestType.NAVIGATEOBJECT, this::navigate);
        dispatcher.register(RequestType.GETRELATIONHEADERS, this::getRelationHeaders);
        dispatcher.register(RequestType.GETRELATIONS, this::getRelations);
        dispatcher.register(RequestType.GETBLOCKGROUPRECORDS, this::getGroupRecords);
    }

    private static Long languageId(Language language) {
        return language != null ? language.getId() : null;
    }

    /**
     * GETOOBJECTLIST [User, ObjType, Language, страница, размер, SPC, сортировка, режим списка, id атрибутов (null - все)],
     * GETOOBJECTLISTCOMBO (то же без id атрибутов: объекты с названием и главным атрибутом) и GETOOBJECTLISTADVCOMBO
     * (то же с условиями зависимого выбора)
     */
    private Object getObjectList(Request request, List<SearchParam> advanceParams, List<Long> attributeIds) throws Exception {
        Long languageId = languageId(request.param(2, Language.class));
        return ObjectStore.page(select(request, languageId, advanceParams), request.param(3, Integer.class), request.param(4, Integer.class))
                .stream().map(obj -> objects.view(obj, languageId, attributeIds)).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Объекты типа из запроса (ObjType в 1, SPC в 5, сортировка в 6) и дополнительных условий
     */
    @SuppressWarnings("unchecked")
    private List<Obj> select(Request request, Long languageId, List<SearchParam> advanceParams) throws Exception {
        ObjType type = objects.type(request.param(1, ObjType.class).getId());
        return objects.select(type, SearchHandlers.withParams(request.param(5, SearchParamCollection.class), advanceParams),
                request.param(6, List.class), languageId);
    }

    /**
     * Главный атрибут типа из запроса (списки выбора значения)
     */
    private List<Long> mainAttribute(Request request) throws Exception {
        Attribute main = objects.type(request.param(1, ObjType.class).getId()).getMainListAttribute();
        return main != null ? Collections.singletonList(main.getId()) : Collections.emptyList();
    }

    /**
     * GETOOBJECTIDLIST [User, ObjType, Language, страница, размер, SPC, сортировка]: {id: название} страницы
     */
    private Object getObjectIdList(Request request) throws Exception {
        Long languageId = languageId(request.param(2, Language.class));
        HashMap<String, String> ids = new HashMap<>();
        for (Obj obj : ObjectStore.page(select(request, languageId, null), request.param(3, Integer.class), request.param(4, Integer.class))) {
            ids.put(obj.getId().toString(), objects.name(obj, languageId));
        }
        return ids;
    }

    /**
     * NAVIGATEOBJECT [User, id объекта, SPC, сортировка, id языка]: {"prev": id, "next": id} соседей в списке
     */
    @SuppressWarnings("unchecked")
    private Object navigate(Request request) throws Exception {
        Obj obj = objects.require(request.number(1));
        Long languageId = request.number(4);
        List<Obj> list = objects.select(objects.type(obj.getObjTypeId()), request.param(2, SearchParamCollection.class),
                request.param(3, List.class), languageId);
        HashMap<String, String> result = new HashMap<>();
        int index = list.stream().map(Obj::getId).collect(Collectors.toList()).indexOf(obj.getId());
        if (index > 0) {
            result.put("prev", list.get(index - 1).getId().toString());
        }
        if (index >= 0 && index < list.size() - 1) {
            result.put("next", list.get(index + 1).getId().toString());
        }
        return result;
    }

    /**
     * GETRELATIONHEADERS [User, Language, id объекта (-1 - новый), id представления, id связей (null - все)]:
     * заголовки блоков-связей типа объекта с числом связанных объектов
     */
    @SuppressWarnings("unchecked")
    private Object getRelationHeaders(Request request) throws Exception {
        Long languageId = languageId(request.param(1, Language.class));
        Long objId = request.number(2);
        List<Long> relations = request.param(4, List.class);
        List<Block> blocks;
        if (objId == null || objId == -1L) {
            blocks = objects.relationBlocks();
        } else {
            ObjType type = objects.type(objects.require(objId).getObjTypeId());
            blocks = objects.relationBlocks().stream().filter(block -> block.getObjTypeId().equals(type.getId())).collect(Collectors.toList());
        }
        ArrayList<RelationHeader> headers = new ArrayList<>();
        for (Block block : blocks) {
            if (relations != null && !relations.contains(block.getRelationId())) {
                continue;
            }
            long count = objId == null || objId == -1L ? 0 : related(block, objId, null, languageId).size();
            String name = block.getLangValues() != null ? block.getLangValues().get(languageId) : null;
            RelationHeader header = new RelationHeader(block.getRelationId(), block.getSystemName(),
                    name != null ? name : block.getSystemName(), block.getRelationObjectTypeId(), count);
            header.setSearchAttributeId(block.getRelationAttributeId());
            headers.add(header);
        }
        return headers;
    }

    /**
     * Объекты связи: объекты типа связи, у которых атрибут связи ссылается на объект
     */
    private List<Obj> related(Block block, Long objId, List<SortParam> sortParams, Long languageId) throws Exception {
        SearchParamCollection params = new SearchParamCollection();
        params.addSearchParam(new SearchParam(block.getRelationAttributeId(), ObjectStore.MULTIDICT, objId.toString()));
        return objects.select(objects.type(block.getRelationObjectTypeId()), params, sortParams, languageId);
    }

    /**
     * GETRELATIONS [User, Language, id объекта, id связи, страница, размер, id атрибутов, сортировка]
     */
    @SuppressWarnings("unchecked")
    private Object getRelations(Request request) throws Exception {
        Long languageId = languageId(request.param(1, Language.class));
        Block block = objects.relationBlock(request.number(3));
        List<Obj> list = related(block, request.number(2), request.param(7, List.class), languageId);
        List<Long> attributeIds = request.param(6, List.class);
        return ObjectStore.page(list, request.param(4, Integer.class), request.param(5, Integer.class)).stream()
                .map(obj -> objects.view(obj, languageId, attributeIds))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * GETBLOCKGROUPRECORDS [User, Language, id объекта, id типа, id блока, id группы, страница, размер]: строки группы
     */
    private Object getGroupRecords(Request request) throws Exception {
        Obj obj = objects.require(request.number(2));
        Long groupId = request.number(5);
        Language language = request.param(1, Language.class);
        Obj owner = new Obj(obj.getId(), obj.getParentId(), language != null ? language.getId() : obj.getLanguageId(),
                obj.getObjTypeId(), obj.isEditable());
        synchronized (objects.lock()) {
            return objects.rows(obj, groupId, request.param(6, Integer.class), request.param(7, Integer.class)).stream()
                    .map(row -> objects.row(owner, row))
                    .collect(Collectors.toCollection(ArrayList<GroupRecord>::new));
        }
    }
}
