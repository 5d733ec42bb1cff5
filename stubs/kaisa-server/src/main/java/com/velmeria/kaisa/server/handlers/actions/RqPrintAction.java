// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ReportInfo;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

/**
 * Печать карточки запроса: команда 5 с отчётом из свойства приложения rqReportID (тот же, что кнопка «Печать» окна запроса)
 * и его свойствами из данных (ключ "reportProperties": {id отчёта: {свойство: значение}}, autoPrint=true - сразу на принтер)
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
        Obj rq = Requests.saved(stored, type, request);
        if (rq == null) {
            return Requests.notSaved("Печать запроса");
        }
        Long reportId = Long.valueOf(context.getStore().getApplicationProperties().get("rqReportID"));
        List<ReportInfo> reports = context.getStore().read("reports", new TypeToken<ArrayList<ReportInfo>>() {}.getType());
        ReportInfo report = reports.stream().filter(r -> r.getReportID().equals(reportId)).findFirst().get();
        Command command = new Command(Command.PRINT_REPORT);
        command.setReportInfo(report);
        command.setObj(StoredObjects.reference(rq));
        command.setObjTypeId(type.getId());
        Map<Long, HashMap<String, String>> properties = context.getStore().read("reportProperties", new TypeToken<HashMap<Long, HashMap<String, String>>>() {}.getType());
        command.setValue(properties.getOrDefault(reportId, new HashMap<>()));
        return Actions.ok(command);
    }
}
