/*
 * Tests the server calls behind bulk editing, merging with link replacement, and JSON export and
 * import, each against objects the test creates itself. The create helper builds and saves an
 * object from id/value pairs, and every check then reads objects back through getObject so it sees
 * what the server stored. Failure cases wrap the call in try/catch. fail() throws AssertionError,
 * which catch (Exception) does not catch, so a call that wrongly succeeds still fails the test.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.ServerTestBase;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Массовое изменение, слияние и замена ссылок, выгрузка и загрузка JSON (работы 34, 35, 36) вызовами
 * BulkEditController, ReplaceLinksController и ObjectsListPane
 */
public class BulkJobsTest extends ServerTestBase {
    private static final long DEPARTMENT = 4L;
    private static final long EMPLOYEE = 5L;
    private static final long EDUCATION = 2L;

    /**
     * Values alternate attribute id (cast to Long) and value. create(EMPLOYEE, 501L, "a", 502L,
     * "b") sets two attributes. An odd count throws at values[i + 1], and a non-Long id throws
     * ClassCastException. The result is the id the save returns.
     */
    private static Long create(long typeId, Object... values) throws Exception {
        Obj obj = new Obj(null, null, KaisaData.language.getId(), typeId, true);
        for (int i = 0; i < values.length; i += 2) {
            obj.setValue((Long) values[i], values[i + 1]);
        }
        return KaisaServer.saveObject(obj).getResult();
    }

    @Test
    public void bulkEditSelectedAndFound() throws Exception {
        // A random marker puts a unique text in both names, so the later search by marker reaches
        // only objects from this run, not leftovers from earlier runs.
        String marker = UUID.randomUUID().toString();
        Long first = create(EMPLOYEE, 501L, "Массовый Первый " + marker, 502L, "Стажёр");
        Long second = create(EMPLOYEE, 501L, "Массовый Второй " + marker, 502L, "Стажёр");

        // BulkEditController.doSave: значения, строка группы с номером -1
        Obj values = new Obj(null, null, KaisaData.language.getId(), EMPLOYEE, true);
        values.setValue(502L, "Архивист");
        // The five-argument setValue writes into group EDUCATION, and the loop below expects
        // exactly one record of that group on each edited object.
        values.setValue(506L, EDUCATION, -1L, "Школа архивистов");
        assertTrue(KaisaServer.bulkEdit(values, Arrays.asList(first, second)));
        // Both objects are read back, since one bulk call must change every id in the list.
        for (Long id : Arrays.asList(first, second)) {
            Obj obj = KaisaServer.getObject(id, null);
            assertEquals("Архивист", obj.getValue(502L));
            assertEquals(Long.valueOf(1), obj.getGroupRecordCount(EDUCATION));
        }

        // вся выборка поиска; значение null стирает
        SearchParamCollection found = new SearchParamCollection();
        // Both created names contain the marker, so this single condition on attribute 501 selects
        // both objects.
        found.addSearchParam(new SearchParam(501L, 12L, marker));
        Obj date = new Obj(null, null, KaisaData.language.getId(), EMPLOYEE, true);
        date.setValue(505L, LocalDate.of(2024, 9, 2));
        // Setting an attribute to null is part of the edit, so the server clears attribute 502 on
        // every found object while also writing the date.
        date.setValue(502L, null);
        // This overload takes the search instead of an id list.
        assertTrue(KaisaServer.bulkEdit(date, found));
        assertEquals(LocalDate.of(2024, 9, 2), KaisaServer.getObject(second, null).getValue(505L));
        assertEquals(null, KaisaServer.getObject(second, null).getValue(502L));

        // обязательный атрибут стереть нельзя: не меняется ни один объект
        Obj clear = new Obj(null, null, KaisaData.language.getId(), EMPLOYEE, true);
        // Only attribute 501 is cleared. The server must reject it with a message naming the
        // attribute's caption.
        clear.setValue(501L, null);
        try {
            KaisaServer.bulkEdit(clear, Arrays.asList(first, second));
            fail("стёрт обязательный атрибут");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ФИО"));
        }
        // The name still starts with its old text, which shows the rejected call left the first
        // object unchanged.
        assertTrue(KaisaServer.getObject(first, null).getName().startsWith("Массовый Первый"));
    }

    @Test
    public void mergeAndReplaceLinks() throws Exception {
        // The duplicate and an employee linked to it through attribute 503 are set up, so the
        // merge has a reference to move.
        Long kept = create(DEPARTMENT, 401L, "Канцелярия", 402L, "КАН");
        Long duplicate = create(DEPARTMENT, 401L, "Канцелярия (дубль)", 402L, "КАН2");
        Long employee = create(EMPLOYEE, 501L, "Ссылка На Дубль", 503L, new Dictionary(duplicate, "Канцелярия (дубль)"));

        // ReplaceLinksController.doMerge: выбранные значения слияния, затем замена ссылок с удалением старого
        Obj merged = new Obj(kept, null, KaisaData.language.getId(), DEPARTMENT, true);
        merged.setValue(402L, "КАН2");
        assertTrue(KaisaServer.replaceLinks(Collections.singletonList(duplicate), merged, true));

        assertEquals("КАН2", KaisaServer.getObject(kept, null).getValue(402L));
        // The link must now hold the kept id with the kept object's own caption, not the
        // duplicate's.
        assertEquals(new Dictionary(kept, "Канцелярия"), KaisaServer.getObject(employee, null).getValue(503L));
        try {
            KaisaServer.getObject(duplicate, null);
            fail("старый объект не удалён");
        } catch (Exception e) {
            // Reading a deleted id throws, with a message containing "удалён".
            assertTrue(e.getMessage().contains("удалён"));
        }

        // замена без удаления (режим замены ссылок: новый объект без значений)
        Long other = create(DEPARTMENT, 401L, "Экспедиция");
        // The replacement is passed as an object with no values, and false keeps the old object,
        // so only links move.
        assertTrue(KaisaServer.replaceLinks(Collections.singletonList(kept), new Obj(other, -1L, 1L, DEPARTMENT, true), false));
        // Only the id is compared here, so the caption carried by the link does not matter.
        assertEquals(other, ((Dictionary) KaisaServer.getObject(employee, null).getValue(503L)).getId());
        assertEquals("Канцелярия", KaisaServer.getObject(kept, null).getName());
    }

    @Test
    public void jsonExportThenImportGivesSameObjects() throws Exception {
        // The object mixes a plain text, a link, a date and two group values, so the round trip
        // covers each kind.
        Obj obj = new Obj(null, null, KaisaData.language.getId(), EMPLOYEE, true);
        obj.setValue(501L, "Выгрузка Json Тест");
        obj.setValue(503L, new Dictionary(4001L, "Архивный отдел"));
        obj.setValue(505L, LocalDate.of(2019, 4, 1));
        obj.setValue(506L, EDUCATION, -1L, "Историко-архивный институт");
        obj.setValue(507L, EDUCATION, -1L, new BigDecimal(2005));
        Long id = KaisaServer.saveObject(obj).getResult();

        String json = KaisaServer.getObjectsJsonExport(Loader.getUser(), KaisaData.language, Collections.singletonList(id),
                KaisaServer.getObjType(EMPLOYEE), new SearchParamCollection());
        assertTrue(json.contains("Историко-архивный институт"));
        Obj exported = KaisaServer.getObject(id, null);
        // The object is deleted before import, so the import must recreate it under the same id
        // that getObject then reads.
        assertTrue(KaisaServer.deleteObject(exported));

        assertTrue(KaisaServer.makeObjectsJsonImport(Loader.getUser(), KaisaData.language, json));
        Obj imported = KaisaServer.getObject(id, null);
        // Key sets are compared first, so an attribute lost or added by the import fails even when
        // every shared value matches.
        assertEquals(exported.getAttributeValues().keySet(), imported.getAttributeValues().keySet());
        for (Long attributeId : exported.getAttributeValues().keySet()) {
            assertEquals(exported.getValue(attributeId), imported.getValue(attributeId));
        }
        // Group values are checked separately, through the first record returned by
        // getGroupRecords.
        assertEquals(new BigDecimal(2005), imported.getGroupRecords(EDUCATION).values().iterator().next().getValue(507L));
        // Exporting again must give exactly the same text, which shows that import then export is
        // stable.
        assertEquals(json, KaisaServer.getObjectsJsonExport(Loader.getUser(), KaisaData.language, Collections.singletonList(id),
                KaisaServer.getObjType(EMPLOYEE), new SearchParamCollection()));
        try {
            // Swapping the type code for an unknown one must make the import fail and name that
            // code.
            KaisaServer.makeObjectsJsonImport(Loader.getUser(), KaisaData.language, json.replace("EMPLOYEE", "NO_SUCH_TYPE"));
            fail("загружен объект неизвестного типа");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("NO_SUCH_TYPE"));
        }
    }
}
