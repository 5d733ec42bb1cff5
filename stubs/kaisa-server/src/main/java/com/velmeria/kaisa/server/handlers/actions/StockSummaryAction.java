// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.util.List;

/**
 * Сводка по фонду (диалог INFO, команда 3): описи фонда, их дела, листы, особо ценные дела
 */
public class StockSummaryAction implements ServerAction {

    @Override
    public String name() {
        return "stockSummary";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        ObjType stocks = stored.type("STOCKS");
        Obj stock = stored.require(request.number("objectId"), stocks);
        ObjType inventories = stored.type("INVENTORIES");
        ObjType documents = stored.type("DOCUMENTS");
        Attribute sheets = StoredObjects.attribute(documents, "SHEETS");
        Attribute ocd = StoredObjects.attribute(documents, "OCD");
        List<Obj> stockInventories = stored.list(inventories, "STOCK", stock.getId());
        long cases = 0;
        long sheetCount = 0;
        long valuable = 0;
        for (Obj inv : stockInventories) {
            for (Obj doc : stored.list(documents, "OPISNUM", inv.getId())) {
                cases++;
                sheetCount += StoredObjects.number(doc, sheets);
                if ("да".equals(stored.name(StoredObjects.dictionaryId(doc, ocd)))) {
                    valuable++;
                }
            }
        }
        return Actions.message(false, "Сводка по фонду",
                "Фонд № " + StoredObjects.value(stock, StoredObjects.attribute(stocks, "FUNDNUMB")) + " «" + stored.name(stock) + "»"
                        + "\nОписей: " + stockInventories.size() + "\nДел: " + cases + "\nЛистов: " + sheetCount
                        + "\nОсобо ценных дел: " + valuable);
    }
}
