// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ReportInfo;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.google.gson.reflect.TypeToken;

/**
 * Печать карточки запроса: команда 5 с отчётом из свойства приложения rqReportID (тот же, что кнопка «Печать» окна запроса)
 */
public class RqPrintAction implements ServerAction {

    @Override
    public String name() {
        return "rqPrint";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        ObjType type = stored.type("RQ");
        Long id = request.number("objectId");
        if (id == null) {
            return Actions.message(true, "Печать запроса", "Сначала сохраните запрос");
        }
        Long reportId = Long.valueOf(context.getStore().getApplicationProperties().get("rqReportID"));
        List<ReportInfo> reports = context.getStore().read("reports", new TypeToken<ArrayList<ReportInfo>>() {}.getType());
        ReportInfo report = reports.stream().filter(r -> r.getReportID().equals(reportId)).findFirst()
                .orElseThrow(() -> new Exception("Отчёт " + reportId + " на сервере не найден"));
        Command command = new Command(Command.PRINT_REPORT);
        command.setReportInfo(report);
        command.setObj(StoredObjects.reference(stored.require(id, type)));
        command.setObjTypeId(type.getId());
        command.setValue(new HashMap<>());
        return Actions.ok(command);
    }
}
