/*
 * Builds an archive, a fund, an inventory and two cases on the server, then checks the server's
 * AF5 calculations over them stage by stage. Helpers look up types and attributes by system name
 * and build unsaved Obj instances from name/value pairs. Each stage saves form rows that the next
 * stage's calculation reads. Inventory results come from its cases, fund results from the saved
 * inventory form, and the passport and activity from the saved fund form. The order of saves and
 * calls in the test must therefore be kept.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.ServerTestBase;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Формы АФ5 карточки (работа 61): расчёты сервера CALCULATE*, которые вызывают AF5, AF5NewPassport, AF5Activity
 * и AF5Condition, по фонду, описи и делам, созданным тестом
 */
public class Af5JobsTest extends ServerTestBase {

    private static ObjType type(String systemName) {
        return KaisaServer.getObjectTypeBySystemName(systemName);
    }

    /**
     * Throws NullPointerException if the type has no attribute with this system name.
     */
    private static Long attr(ObjType type, String systemName) {
        return type.getAttributeBySystemName(systemName).getId();
    }

    /**
     * Returns the id of the group the named attribute belongs to; the four-argument setValue calls
     * below take this id.
     */
    private static Long group(ObjType type, String systemName) {
        return type.getAttributeBySystemName(systemName).getGroup().getId();
    }

    /**
     * values alternates system name and value, e.g. obj(type, "NAME", "x") sets one value. An odd
     * count makes values[i + 1] throw ArrayIndexOutOfBoundsException, and a non-String name throws
     * ClassCastException. The null id makes this a new object.
     */
    private static Obj obj(ObjType type, Object... values) {
        Obj obj = new Obj(null, null, KaisaData.language.getId(), type.getId(), true);
        for (int i = 0; i < values.length; i += 2) {
            obj.setValue(attr(type, (String) values[i]), values[i + 1]);
        }
        return obj;
    }

    /**
     * Returns the id that the server puts in the save result.
     */
    private static Long save(Obj obj) throws Exception {
        return KaisaServer.saveObject(obj).getResult();
    }

    /** id вида или класса документов по системному имени, как AF5.getCodeId */
    private static Dictionary code(String typeSystemName, String codeAttribute, String code) throws Exception {
        // Fetches a one-row page of objects whose codeAttribute matches code; get(0) throws if
        // nothing matches, and only the first match is used.
        ObjType type = type(typeSystemName);
        SearchParamCollection params = new SearchParamCollection();
        params.addSearchParam(new SearchParam(attr(type, codeAttribute), 10L, code));
        Obj found = KaisaServer.getObjectsListCombo(type, 1, 1, params, null, "list").get(0);
        return new Dictionary(found.getId(), found.getName());
    }

    @Test
    public void af5FormsCalculated() throws Exception {
        ObjType stocks = type("STOCKS");
        ObjType inventories = type("INVENTORIES");
        ObjType documents = type("DOCUMENTS");
        // kind and fondClass share the code UDOCPAPER but come from different dictionaries; result
        // keys below are prefixed with that code.
        Dictionary kind = code("DOCTYPES", "SYSTEMNAME", "UDOCPAPER");
        Dictionary fondClass = code("TYPEFOND", "SYSNAME", "UDOCPAPER");
        // Only the first ten LOGICAL objects are searched for the one named "да"; it becomes the
        // OCD value of case 1.
        Obj yes = KaisaServer.getObjectsList(type("LOGICAL"), 1, 10, null, null).stream().filter(o -> o.getName().equals("да")).findFirst().get();
        Dictionary conditionA = code("CONDITIONUNITS", "SYSNAME", "A");

        Long archive = save(obj(type("ARCHIVES"), "NAME", "Архив расчётов АФ5"));
        Obj stockData = obj(stocks, "NAME", "Фонд АФ5", "ARCHIVE", new Dictionary(archive, "Архив расчётов АФ5"));
        // Puts kind into the TYPEDOCTYPES group of the fund, using the attribute's group id and
        // -1L.
        stockData.setValue(attr(stocks, "TYPEDOCTYPES"), group(stocks, "TYPEDOCTYPES"), -1L, kind);
        Long stock = save(stockData);
        Long inventory = save(obj(inventories, "NAME", "Опись АФ5", "STOCK", new Dictionary(stock, "Фонд АФ5")));
        // A second Obj carrying the saved inventory's id adds the TYPEDOC group row to that
        // existing inventory.
        Obj inventoryKind = new Obj(inventory, null, KaisaData.language.getId(), inventories.getId(), true);
        inventoryKind.setValue(attr(inventories, "TYPEDOC"), group(inventories, "TYPEDOC"), -1L, kind);
        save(inventoryKind);
        Dictionary inventoryLink = new Dictionary(inventory, "Опись АФ5");
        // Case 1 has 100 sheets and OCD "да"; case 2 has 50 sheets and no OCD; both are in
        // condition A. This gives the expected 2 cases, 1 OCD and 150 sheets below.
        save(obj(documents, "UNITNUM", "1", "OPISNUM", inventoryLink, "DOCTYPE", kind, "SHEETS", 100,
                "OCD", new Dictionary(yes.getId(), "да"), "CONDITION", conditionA));
        save(obj(documents, "UNITNUM", "2", "OPISNUM", inventoryLink, "DOCTYPE", kind, "SHEETS", 50, "CONDITION", conditionA));

        // опись: по её делам (AF5.refreshData), по актам (calculateAct), состояние (AF5Condition)
        Map<String, String> byCases = KaisaServer.calculate(inventory, List.of(kind.getId()));
        assertEquals("2", byCases.get("UDOCPAPER_totaldocument"));
        assertEquals("1", byCases.get("UDOCPAPER_ocd"));
        assertEquals(Map.of("UDOCPAPER", "2"), KaisaServer.calculateAct(inventory));
        assertEquals("2", KaisaServer.calculateAF5Condition(inventory).get("A"));

        // сохранённые формы описи (строки VOLDOC и OCONDITION, как AF5.preSave) - источник расчётов фонда
        Long volume = group(inventories, "VIEWDOCUMENT");
        // The inventory form rows are written directly into the VIEWDOCUMENT group. The fund
        // calculation then reads TOTALINVENT 2 and HAVESF 1 from this saved form.
        Obj inventoryForm = new Obj(inventory, null, KaisaData.language.getId(), inventories.getId(), true);
        inventoryForm.setValue(attr(inventories, "VIEWDOCUMENT"), volume, -1L, fondClass);
        // inGroup picks the copy of TOTALINVENT and HAVESF that lies inside the volume group.
        inventoryForm.setValue(inGroup(inventories, "TOTALINVENT", volume), volume, -1L, new BigDecimal(2));
        inventoryForm.setValue(inGroup(inventories, "HAVESF", volume), volume, -1L, BigDecimal.ONE);
        Long condition = group(inventories, "NUMBCONDITION");
        inventoryForm.setValue(attr(inventories, "CONDITION"), condition, -1L, conditionA);
        inventoryForm.setValue(attr(inventories, "NUMBCONDITION"), condition, -1L, new BigDecimal(2));
        save(inventoryForm);
        // The fund results come from the one saved inventory form: 2 documents and 1 with HAVESF.
        Map<String, String> byInventories = KaisaServer.calculate(stock, List.of(fondClass.getId()));
        assertEquals("2", byInventories.get("UDOCPAPER_totaldocument"));
        assertEquals("1", byInventories.get("UDOCPAPER_havesf"));
        assertEquals("2", KaisaServer.calculateActStock(stock).get("UDOCPAPER_totaldocument"));
        assertEquals("2", KaisaServer.calculateAF5Condition(stock).get("A"));

        // паспорт архива (AF5NewPassport) и показатели деятельности (AF5Activity) - по сохранённой форме фонда
        Long stockVolume = group(stocks, "ALLUNITS");
        // Same pattern for the fund: the ALLUNITS group rows are saved on the existing fund and
        // feed the passport and the activity.
        Obj stockForm = new Obj(stock, null, KaisaData.language.getId(), stocks.getId(), true);
        stockForm.setValue(inGroup(stocks, "TYPEDOC", stockVolume), stockVolume, -1L, fondClass);
        stockForm.setValue(attr(stocks, "ALLUNITS"), stockVolume, -1L, new BigDecimal(2));
        stockForm.setValue(inGroup(stocks, "HAVESF", stockVolume), stockVolume, -1L, BigDecimal.ONE);
        save(stockForm);
        // The passport must show one fund, one inventory, 2 documents and 1 SF unit for this
        // archive.
        Map<String, String> passport = KaisaServer.calculatePassport(archive);
        assertEquals("1", passport.get("UDOCPAPER_NUMBFUND"));
        assertEquals("1", passport.get("UDOCPAPER_INVENTFULL"));
        assertEquals("2", passport.get("UDOCPAPER_NUMBERDOC"));
        assertEquals("1", passport.get("UDOCPAPER_SFUNITS"));
        // The activity is asked for the current year. The expected 150 sheets equals the 100 and
        // 50 sheets of the two cases.
        Map<String, String> activity = KaisaServer.calculateActivity(archive, null, null, null, null, (long) LocalDate.now().getYear());
        assertEquals("2", activity.get("101_VALUE"));
        assertEquals("150", activity.get("101_SHEETS"));
        assertEquals("1", activity.get("102_VALUE"));
        assertEquals("1", activity.get("103_VALUE"));
    }

    /** Атрибут группы по системному имени (у описи и фонда есть одноимённые атрибуты вне групп) */
    private static Long inGroup(ObjType type, String systemName, Long groupId) {
        // Throws NullPointerException if the group has no attribute with this system name.
        return type.getAttributeBySystemNameAndGroup(systemName, groupId).getId();
    }
}
