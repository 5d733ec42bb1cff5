// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.server.handlers.ObjectStore;

/**
 * Дела описи: список типа DOCUMENTS с условием «Опись = эта опись» (команда 2)
 */
public class ShowInventoryDocumentsAction implements ServerAction {

    @Override
    public String name() {
        return "showInventoryDocuments";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        Long inventory = stored.require(request.number("objectId"), stored.type("INVENTORIES")).getId();
        ObjType documents = stored.type("DOCUMENTS");
        return Actions.ok(Actions.list(documents, new SearchParam(null, StoredObjects.attribute(documents, "OPISNUM").getId(),
                ObjectStore.DICTIONARY_EQUAL, request.languageId(), stored.name(inventory), inventory)));
    }
}
