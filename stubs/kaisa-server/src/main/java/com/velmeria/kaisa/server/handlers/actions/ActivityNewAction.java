// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Новые показатели деятельности архива (форма AF5ACTIVITY): объект с архивом сотрудника пользователя, текущим годом,
 * видом «факт», последним паспортом архива и строками показателей всех разделов (код строки CODESTR - ссылка на строку
 * справочника TYPEWORK, по её названию форма находит строку); открывается на изменение (команда 1)
 */
public class ActivityNewAction implements ServerAction {

    /** Разделы формы (группы) и коды их строк, как в AF5Activity */
    private static final Map<String, List<String>> ROWS = new LinkedHashMap<>();

    static {
        ROWS.put("STORAGEDOC", List.of("101", "102", "103"));
        ROWS.put("FORMATION", List.of("201", "202", "203"));
        ROWS.put("CREATEBD", List.of("301", "302", "303"));
        ROWS.put("INFOSERVICES", List.of("401", "4011", "4012"));
        ROWS.put("MATERIALBD", List.of("501", "5011", "5012"));
    }

    @Override
    public String name() {
        return "activityNew";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        ObjType type = stored.type("ACTIVITY");
        Obj employee = stored.employee(request.getUser());
        Attribute employeeArchive = StoredObjects.attribute(stored.type("EMPLOEE"), "ARCHIVE");
        Long archive = employee != null ? StoredObjects.dictionaryId(employee, employeeArchive) : null;
        if (archive == null) {
            return Actions.message(true, "Показатели деятельности", "Пользователь не сотрудник архива: архив не определить");
        }
        int year = LocalDate.now().getYear();
        Obj obj = new Obj(null, null, request.languageId(), type.getId(), true);
        obj.setValue(StoredObjects.attribute(type, "NAME").getId(), "Показатели деятельности за " + year + " год (факт)");
        obj.setValue(StoredObjects.attribute(type, "ARCHIVE").getId(), stored.dictionary(archive));
        obj.setValue(StoredObjects.attribute(type, "PKAZYEAR").getId(), year);
        Obj fact = stored.list(stored.type("TYPEACTIVITY")).stream().filter(o -> "факт".equals(stored.name(o))).findFirst().orElse(null);
        if (fact != null) {
            obj.setValue(StoredObjects.attribute(type, "TYPEACTIVITY").getId(), stored.dictionary(fact.getId()));
        }
        ObjType passports = stored.type("PASSPORTS");
        Attribute passportYear = StoredObjects.attribute(passports, "PASSYEAR");
        stored.list(passports, "ARCHIVE", archive).stream()
                .max(Comparator.comparingLong(p -> StoredObjects.number(p, passportYear)))
                .ifPresent(p -> obj.setValue(type.getAttributeBySystemName("PASSPORT").getId(), stored.dictionary(p.getId())));
        List<Obj> indicators = stored.list(stored.type("MAININDICATORS"));
        if (indicators.size() == 1) {
            obj.setValue(StoredObjects.attribute(type, "OSNPOKAZ").getId(), stored.dictionary(indicators.get(0).getId()));
        }
        // код строки (CODESTR) - ссылка на строку показателей (тип TYPEWORK), по её коду форма находит строку
        ObjType works = stored.type("TYPEWORK");
        long serial = -1;
        for (Map.Entry<String, List<String>> section : ROWS.entrySet()) {
            Attribute code = type.getAllAttributes().stream()
                    .filter(a -> a.getGroup() != null && a.getGroup().getSystemName().equals(section.getKey())
                            && a.getSystemName().equals("CODESTR"))
                    .findFirst().get();
            for (String row : section.getValue()) {
                obj.setValue(code.getId(), code.getGroup().getId(), serial--, stored.dictionary(stored.byCode(works, "CODESTR", row).getId()));
            }
        }
        Result result = stored.getObjects().save(obj);
        if (!result.isSuccess()) {
            return Actions.message(true, "Показатели деятельности", result.getLangValues().get(1L));
        }
        Command command = new Command(Command.EDIT_OBJECT);
        command.setObj(new Obj(result.getResult(), null, request.languageId(), type.getId(), true));
        return Actions.ok(result.getResult(), command);
    }
}
