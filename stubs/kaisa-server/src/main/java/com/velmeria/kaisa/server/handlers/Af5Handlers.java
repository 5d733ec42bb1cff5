// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.server.HandlerModule;
import com.velmeria.kaisa.server.RequestDispatcher;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.server.handlers.actions.Requests;
import com.velmeria.kaisa.server.handlers.actions.StoredObjects;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Расчёты форм АФ5 карточки (ответ - Map&lt;String, String&gt;, значения - целые числа строкой) по хранимым объектам:
 * фонды (STOCKS), их описи (INVENTORIES, атрибут STOCK), дела описей (DOCUMENTS, атрибут OPISNUM), архив фонда (ARCHIVE).
 * <ul>
 * <li>CALCULATE [User, id фонда или описи, id языка, id видов документов]: у описи - по её делам каждого вида
 * документации (id - объекты DOCTYPES), у фонда - сумма строк объёма (группа VOLDOC) его описей по классу документов
 * (id - объекты TYPEFOND); ключи «КОД_totaldocument», «КОД_totalunit», «КОД_introduced», «КОД_introducedunit»,
 * «КОД_ocd», «КОД_uniquedoc», «КОД_havesf», «КОД_havefp», «КОД_undetected», «КОД_secret», «КОД_cataloged»,
 * у фонда ещё «undesdocum», «personalorigin», «undescheets» (сохранённые значения фонда);</li>
 * <li>CALCULATEACT [User, id описи, id языка]: дел описи её вида документации - {КОД: число} или {"ERROR": текст};</li>
 * <li>CALCULATEACTSTOCK [User, id фонда, id языка]: ед. хр. по описям фонда - «КОД_totaldocument», «КОД_notopis»;</li>
 * <li>CALCULATEARCHPASSPORT [User, id архива, id языка]: по фондам архива - «КОД_NUMBFUND», «КОД_INVENTFULL»,
 * «КОД_NUMBERDOC», «КОД_SFUNITS», «КОД_FPUNITS», «КОД_CATUNITS», «КОД_OCDUNITS»;</li>
 * <li>CALCULATEACTIVITY [User, id архива, id объекта, id вида (план/факт), id основных показателей, id паспорта, год]:
 * «101_VALUE» (ед. хр.), «101_SHEETS», «102_VALUE» (фондов), «103_VALUE» (описей), «103_CADRES» (ед. хр. по л/с),
 * «201_VALUE» (поступило ед. хр.), «401_VALUE» (запросов за год), «4011_VALUE» (исполнено), «4012_VALUE» (требований);</li>
 * <li>CALCULATEAF5CONDITION [User, id фонда или описи, id языка]: {код состояния A-L: количество}: у описи - дел
 * в состоянии, у фонда - сумма строк состояния (группа OCONDITION) его описей.</li>
 * </ul>
 */
public class Af5Handlers implements HandlerModule {

    /** Ключи CALCULATE и атрибуты строки объёма описи (VOLDOC), которые суммирует фонд */
    private static final String[][] STOCK_SUMS = {{"totaldocument", "TOTALINVENT"}, {"totalunit", "REGISTRUNIT"},
            {"introduced", "INTRODUCED"}, {"introducedunit", "INTRODUCEDUNIT"}, {"ocd", "OCD"}, {"uniquedoc", "UNIQUEDOC"},
            {"havesf", "HAVESF"}, {"havefp", "HAVEFP"}, {"undetected", "UNDETECTED"}, {"secret", "SECRET"},
            {"cataloged", "CATALOGED"}};
    /** Ключи CALCULATE описи и флажки («да») дела, которые она считает */
    private static final String[][] INVENTORY_FLAGS = {{"ocd", "OCD"}, {"uniquedoc", "UNIQUE"}, {"havesf", "HAVESF"},
            {"havefp", "HAVEFP"}, {"cataloged", "CATALOGED"}};
    /** Поля паспорта и атрибуты строки объёма фонда, которые они суммируют */
    private static final String[][] PASSPORT_SUMS = {{"NUMBERDOC", "ALLUNITS"}, {"SFUNITS", "HAVESF"}, {"FPUNITS", "HAVEFP"},
            {"CATUNITS", "CATALOGED"}, {"OCDUNITS", "OCD"}};

    private StoredObjects stored;

    @Override
    public void register(RequestDispatcher dispatcher, ServerContext context) {
        stored = new StoredObjects(context);
        dispatcher.register(RequestType.CALCULATE, request -> calculate(request.number(1), request.param(3, List.class)));
        dispatcher.register(RequestType.CALCULATEACT, request -> calculateAct(request.number(1)));
        dispatcher.register(RequestType.CALCULATEACTSTOCK, request -> calculateActStock(request.number(1)));
        dispatcher.register(RequestType.CALCULATEARCHPASSPORT, request -> calculatePassport(request.number(1)));
        dispatcher.register(RequestType.CALCULATEACTIVITY, request -> calculateActivity(request.number(1), request.number(6)));
        dispatcher.register(RequestType.CALCULATEAF5CONDITION, request -> calculateCondition(request.number(1)));
    }

    private LinkedHashMap<String, String> calculate(Long objectId, List<?> ids) throws Exception {
        Obj obj = stored.require(objectId);
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (isStock(obj)) {
            ObjType stocks = stored.type("STOCKS");
            ObjType inventories = stored.type("INVENTORIES");
            Attribute type = StoredObjects.attribute(inventories, "VIEWDOCUMENT");
            for (Object id : ids) {
                String code = stored.text((Long) id, "SYSNAME");
                long[] sums = new long[STOCK_SUMS.length];
                for (GroupRecord row : volumeRows(inventoryRows(obj), type, (Long) id)) {
                    for (int i = 0; i < STOCK_SUMS.length; i++) {
                        sums[i] += StoredObjects.number(row, StoredObjects.attribute(inventories, STOCK_SUMS[i][1], type));
                    }
                }
                for (int i = 0; i < STOCK_SUMS.length; i++) {
                    map.put(code + "_" + STOCK_SUMS[i][0], String.valueOf(sums[i]));
                }
            }
            map.put("undesdocum", String.valueOf(StoredObjects.number(obj, StoredObjects.attribute(stocks, "UNDESCDOCUM"))));
            map.put("personalorigin", String.valueOf(StoredObjects.number(obj, StoredObjects.attribute(stocks, "PERSONALORIGIN"))));
            map.put("undescheets", String.valueOf(StoredObjects.number(obj, StoredObjects.attribute(stocks, "UNDESCSHEETS"))));
        } else {
            ObjType documents = stored.type("DOCUMENTS");
            Attribute docType = StoredObjects.attribute(documents, "DOCTYPE");
            List<Obj> docs = stored.list(documents, "OPISNUM", obj.getId());
            for (Object id : ids) {
                String code = stored.text((Long) id, "SYSTEMNAME");
                List<Obj> ofType = new ArrayList<>();
                docs.stream().filter(doc -> id.equals(StoredObjects.dictionaryId(doc, docType))).forEach(ofType::add);
                map.put(code + "_totaldocument", String.valueOf(ofType.size()));
                for (String[] flag : INVENTORY_FLAGS) {
                    map.put(code + "_" + flag[0], String.valueOf(count(ofType, StoredObjects.attribute(documents, flag[1]))));
                }
                map.put(code + "_undetected", "0");
            }
        }
        return map;
    }

    private LinkedHashMap<String, String> calculateAct(Long inventoryId) throws Exception {
        ObjType inventories = stored.type("INVENTORIES");
        Obj inventory = stored.require(inventoryId, inventories);
        Attribute kind = StoredObjects.attribute(inventories, "TYPEDOC");
        List<Long> kinds = new ArrayList<>();
        StoredObjects.rows(inventory, kind).forEach(row -> {
            Long id = StoredObjects.dictionaryId(row, kind);
            if (id != null && !kinds.contains(id)) {
                kinds.add(id);
            }
        });
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (kinds.size() != 1) {
            map.put("ERROR", "По актам рассчитывается опись одного вида документации, у описи «" + stored.name(inventory)
                    + "» видов: " + kinds.size());
            return map;
        }
        ObjType documents = stored.type("DOCUMENTS");
        Attribute docType = StoredObjects.attribute(documents, "DOCTYPE");
        long count = stored.list(documents, "OPISNUM", inventory.getId()).stream()
                .filter(doc -> kinds.get(0).equals(StoredObjects.dictionaryId(doc, docType))).count();
        map.put(stored.text(kinds.get(0), "SYSTEMNAME"), String.valueOf(count));
        return map;
    }

    private LinkedHashMap<String, String> calculateActStock(Long stockId) throws Exception {
        ObjType stocks = stored.type("STOCKS");
        Obj stock = stored.require(stockId, stocks);
        ObjType inventories = stored.type("INVENTORIES");
        Attribute type = StoredObjects.attribute(inventories, "VIEWDOCUMENT");
        Attribute total = StoredObjects.attribute(inventories, "TOTALINVENT", type);
        Attribute stockType = StoredObjects.attribute(stocks, "TYPEDOC");
        Attribute notopis = StoredObjects.attribute(stocks, "NOTOPIS", stockType);
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        List<GroupRecord> rows = inventoryRows(stock);
        if (rows.isEmpty()) {
            map.put("ERROR", "У фонда «" + stored.name(stock) + "» нет описей с рассчитанным объёмом");
            return map;
        }
        Map<Long, Long> totals = new LinkedHashMap<>();
        for (GroupRecord row : rows) {
            Long id = StoredObjects.dictionaryId(row, type);
            if (id != null) {
                totals.merge(id, StoredObjects.number(row, total), Long::sum);
            }
        }
        for (Map.Entry<Long, Long> entry : totals.entrySet()) {
            String code = stored.text(entry.getKey(), "SYSNAME");
            long unlisted = volumeRows(StoredObjects.rows(stock, stockType), stockType, entry.getKey()).stream()
                    .mapToLong(row -> StoredObjects.number(row, notopis)).sum();
            map.put(code + "_totaldocument", String.valueOf(entry.getValue()));
            map.put(code + "_notopis", String.valueOf(unlisted));
        }
        return map;
    }

    private LinkedHashMap<String, String> calculatePassport(Long archiveId) throws Exception {
        ObjType stocks = stored.type("STOCKS");
        ObjType inventories = stored.type("INVENTORIES");
        Attribute stockType = StoredObjects.attribute(stocks, "TYPEDOC");
        Attribute units = StoredObjects.attribute(stocks, "ALLUNITS", stockType);
        Attribute inventoryType = StoredObjects.attribute(inventories, "VIEWDOCUMENT");
        Attribute inventoryTotal = StoredObjects.attribute(inventories, "TOTALINVENT", inventoryType);
        Map<String, long[]> values = new LinkedHashMap<>();
        for (Obj stock : stored.list(stocks, "ARCHIVE", archiveId)) {
            for (GroupRecord row : StoredObjects.rows(stock, stockType)) {
                String code = stored.text(StoredObjects.dictionaryId(row, stockType), "SYSNAME");
                if (code == null || StoredObjects.number(row, units) == 0) {
                    continue;
                }
                long[] sums = values.computeIfAbsent(code, k -> new long[PASSPORT_SUMS.length + 2]);
                sums[0]++;
                for (int i = 0; i < PASSPORT_SUMS.length; i++) {
                    sums[i + 2] += StoredObjects.number(row, StoredObjects.attribute(stocks, PASSPORT_SUMS[i][1], stockType));
                }
            }
            for (GroupRecord row : inventoryRows(stock)) {
                String code = stored.text(StoredObjects.dictionaryId(row, inventoryType), "SYSNAME");
                if (code != null && StoredObjects.number(row, inventoryTotal) > 0) {
                    values.computeIfAbsent(code, k -> new long[PASSPORT_SUMS.length + 2])[1]++;
                }
            }
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        values.forEach((code, sums) -> {
            map.put(code + "_NUMBFUND", String.valueOf(sums[0]));
            map.put(code + "_INVENTFULL", String.valueOf(sums[1]));
            for (int i = 0; i < PASSPORT_SUMS.length; i++) {
                map.put(code + "_" + PASSPORT_SUMS[i][0], String.valueOf(sums[i + 2]));
            }
        });
        return map;
    }

    private LinkedHashMap<String, String> calculateActivity(Long archiveId, Long year) throws Exception {
        ObjType stocks = stored.type("STOCKS");
        ObjType inventories = stored.type("INVENTORIES");
        ObjType documents = stored.type("DOCUMENTS");
        Attribute stockType = StoredObjects.attribute(stocks, "TYPEDOC");
        Attribute units = StoredObjects.attribute(stocks, "ALLUNITS", stockType);
        Attribute introduced = StoredObjects.attribute(stocks, "INTRODUCED", stockType);
        Attribute sheets = StoredObjects.attribute(documents, "SHEETS");
        List<Obj> archiveStocks = stored.list(stocks, "ARCHIVE", archiveId);
        List<Long> cases = new ArrayList<>();
        long inventoryCount = 0;
        long sheetCount = 0;
        long unitCount = 0;
        long personnel = 0;
        long received = 0;
        for (Obj stock : archiveStocks) {
            for (GroupRecord row : StoredObjects.rows(stock, stockType)) {
                String code = stored.text(StoredObjects.dictionaryId(row, stockType), "SYSNAME");
                if (code == null || code.startsWith("TOTAL")) {
                    continue;
                }
                unitCount += StoredObjects.number(row, units);
                received += StoredObjects.number(row, introduced);
                if (code.equals("LSDOCPAPER")) {
                    personnel += StoredObjects.number(row, units);
                }
            }
            for (Obj inventory : stored.list(inventories, "STOCK", stock.getId())) {
                inventoryCount++;
                for (Obj doc : stored.list(documents, "OPISNUM", inventory.getId())) {
                    cases.add(doc.getId());
                    sheetCount += StoredObjects.number(doc, sheets);
                }
            }
        }
        // запросы исполнителей архива и требования на дела архива за год
        ObjType employees = stored.type("EMPLOEE");
        List<Long> staff = new ArrayList<>();
        stored.list(employees, "ARCHIVE", archiveId).forEach(e -> staff.add(e.getId()));
        ObjType rq = stored.type("RQ");
        Attribute executor = StoredObjects.attribute(rq, "EMPLOEE");
        Attribute registered = StoredObjects.attribute(rq, "DAT");
        long requests = 0;
        long executed = 0;
        for (Obj request : stored.list(rq)) {
            if (staff.contains(StoredObjects.dictionaryId(request, executor)) && inYear(StoredObjects.value(request, registered), year)) {
                requests++;
                if ("EXECUTED".equals(Requests.lastState(stored, rq, request))) {
                    executed++;
                }
            }
        }
        ObjType ask = stored.type("ASK");
        Attribute asked = StoredObjects.attribute(ask, "DATET");
        Attribute askCase = StoredObjects.attribute(ask, "CIPHERCASE");
        long demands = stored.list(ask).stream()
                .filter(a -> inYear(StoredObjects.value(a, asked), year))
                .filter(a -> StoredObjects.rows(a, askCase).stream().anyMatch(row -> cases.contains(StoredObjects.dictionaryId(row, askCase))))
                .count();
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("101_VALUE", String.valueOf(unitCount));
        map.put("101_SHEETS", String.valueOf(sheetCount));
        map.put("102_VALUE", String.valueOf(archiveStocks.size()));
        map.put("103_VALUE", String.valueOf(inventoryCount));
        map.put("103_CADRES", String.valueOf(personnel));
        map.put("201_VALUE", String.valueOf(received));
        map.put("401_VALUE", String.valueOf(requests));
        map.put("4011_VALUE", String.valueOf(executed));
        map.put("4012_VALUE", String.valueOf(demands));
        return map;
    }

    private LinkedHashMap<String, String> calculateCondition(Long objectId) throws Exception {
        Obj obj = stored.require(objectId);
        ObjType conditions = stored.type("CONDITIONUNITS");
        Map<String, Long> counts = new LinkedHashMap<>();
        for (Obj condition : stored.list(conditions)) {
            counts.put(stored.text(condition.getId(), "SYSNAME"), 0L);
        }
        if (isStock(obj)) {
            ObjType inventories = stored.type("INVENTORIES");
            Attribute code = StoredObjects.attribute(inventories, "CONDITION");
            Attribute amount = StoredObjects.attribute(inventories, "NUMBCONDITION", code);
            for (Obj inventory : stored.list(inventories, "STOCK", obj.getId())) {
                for (GroupRecord row : StoredObjects.rows(inventory, code)) {
                    String sysname = stored.text(StoredObjects.dictionaryId(row, code), "SYSNAME");
                    if (sysname != null) {
                        counts.merge(sysname, StoredObjects.number(row, amount), Long::sum);
                    }
                }
            }
        } else {
            ObjType documents = stored.type("DOCUMENTS");
            Attribute condition = StoredObjects.attribute(documents, "CONDITION");
            for (Obj doc : stored.list(documents, "OPISNUM", obj.getId())) {
                String sysname = stored.text(StoredObjects.dictionaryId(doc, condition), "SYSNAME");
                if (sysname != null) {
                    counts.merge(sysname, 1L, Long::sum);
                }
            }
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        counts.forEach((code, count) -> map.put(code, String.valueOf(count)));
        return map;
    }

    /**
     * Объект расчёта - фонд (иначе опись)
     */
    private boolean isStock(Obj obj) throws Exception {
        return obj.getObjTypeId().equals(stored.type("STOCKS").getId());
    }

    /**
     * Строки объёма (VOLDOC) всех описей фонда
     */
    private List<GroupRecord> inventoryRows(Obj stock) throws Exception {
        ObjType inventories = stored.type("INVENTORIES");
        Attribute type = StoredObjects.attribute(inventories, "VIEWDOCUMENT");
        List<GroupRecord> rows = new ArrayList<>();
        for (Obj inventory : stored.list(inventories, "STOCK", stock.getId())) {
            rows.addAll(StoredObjects.rows(inventory, type));
        }
        return rows;
    }

    /**
     * Строки объёма класса документов id
     */
    private static List<GroupRecord> volumeRows(List<GroupRecord> rows, Attribute type, Long id) {
        List<GroupRecord> result = new ArrayList<>();
        rows.stream().filter(row -> id.equals(StoredObjects.dictionaryId(row, type))).forEach(result::add);
        return result;
    }

    private long count(List<Obj> docs, Attribute flag) {
        return docs.stream().filter(doc -> "да".equals(stored.name(StoredObjects.dictionaryId(doc, flag)))).count();
    }

    private static boolean inYear(Object date, Long year) {
        return date instanceof LocalDate && year != null && ((LocalDate) date).getYear() == year;
    }
}
