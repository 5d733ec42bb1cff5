// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.server.handlers.ObjectStore;

/**
 * Описи фонда: список типа INVENTORIES с условием «Фонд = этот фонд» (команда 2)
 */
public class ShowStockInventoriesAction implements ServerAction {

    @Override
    public String name() {
        return "showStockInventories";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        Long stock = stored.require(request.number("objectId"), stored.type("STOCKS")).getId();
        ObjType inventories = stored.type("INVENTORIES");
        return Actions.ok(Actions.list(inventories, new SearchParam(null, StoredObjects.attribute(inventories, "STOCK").getId(),
                ObjectStore.DICTIONARY_EQUAL, request.languageId(), stored.name(stock), stock)));
    }
}
