/*
 * Runs the list, search, dictionary choice, navigation and relation calls of KaisaServer against
 * the documents, departments and employees on the test server. Helpers save new objects from
 * attribute-id/value pairs, wrap search params in a collection, and count matches by summing
 * result quantities for one type. Tests that search for their own data create it first. The search
 * test puts a random UUID in its text, so rows left by earlier runs do not change its counts.
 * Other tests rely on existing data, such as department 4002 and at least three letters of object
 * 2002.
 */
package com.velmeria.kaisa.desktopClient.ui.table;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.ServerTestBase;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.service.ViewService;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RelationHeader;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SearchResult;
import com.velmeria.kaisa.model.SortParam;
import com.velmeria.kaisa.model.ViewSetting;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Списки, поиск и выбор значений (работы 11, 12, 14, 20, 21) теми вызовами, что делают ObjectsListPane, SearchPane,
 * DictionaryPopup, ObjControlUtil.navigateObject и RelationBlockPane
 */
public class ObjectListJobsTest extends ServerTestBase {
    private static final long DEPARTMENT = 4L;
    private static final long EMPLOYEE = 5L;
    private static final long DOCUMENT = 3L;

    /**
     * values alternates a Long attribute id and its value, e.g. create(EMPLOYEE, 501L, "x"). An
     * int id throws ClassCastException. Returns the new object's id.
     */
    private static Long create(long typeId, Object... values) throws Exception {
        Obj obj = new Obj(null, null, KaisaData.language.getId(), typeId, true);
        for (int i = 0; i < values.length; i += 2) {
            obj.setValue((Long) values[i], values[i + 1]);
        }
        return KaisaServer.saveObject(obj).getResult();
    }

    private static SearchParamCollection params(SearchParam... params) {
        SearchParamCollection collection = new SearchParamCollection();
        Arrays.stream(params).forEach(collection::addSearchParam);
        return collection;
    }

    /**
     * getSearchResults can return rows for several types, as the common search below shows. Only
     * rows of the given type are summed, and an empty collection counts every object of the type.
     */
    private static long count(ObjType type, SearchParamCollection params) throws Exception {
        return KaisaServer.getSearchResults(type, params, null).stream()
                .filter(r -> r.getObjTypeId().equals(type.getId())).mapToLong(SearchResult::getQty).sum();
    }

    @Test
    public void typeListPagesAndSorting() throws Exception {
        ObjType type = KaisaServer.getObjType(DOCUMENT);
        ViewService viewService = new ViewService(type, true);
        Map<Long, ViewSetting> views = KaisaServer.getViewSettings(DOCUMENT, true);
        ViewSetting view = views.values().stream().filter(ViewSetting::isDefaultView).findFirst().get();
        int pageSize = viewService.getDefaultPageSize();
        // The documents' default list view must page by 5.
        assertEquals(5, pageSize);
        List<Long> attributeIds = viewService.getAttributeList(view);
        assertTrue(attributeIds.containsAll(Arrays.asList(301L, 303L, 305L, 306L)));

        // total is the full count of documents; the page assertions and the unlimited list below
        // are checked against it.
        long total = count(type, new SearchParamCollection());
        List<Obj> first = KaisaServer.getObjectsList(type, 1, pageSize, null, null, null, attributeIds);
        List<Obj> second = KaisaServer.getObjectsList(type, 2, pageSize, null, null, null, attributeIds);
        assertEquals(pageSize, first.size());
        // Page 2 holds what is left after page 1, capped at the page size: total 7 gives 2, total
        // 12 gives 5. Page 1 must be full, so at least 5 documents must exist.
        assertEquals(Math.min(pageSize, total - pageSize), second.size());
        // Attribute 304 is not loaded on the returned objects when the list is fetched with the
        // view's attribute ids.
        assertFalse(first.get(0).getAttributeValues().containsKey(304L));

        // сортировка по умолчанию - по заголовку, по столбцу - по дате от новых к старым
        assertEquals(Long.valueOf(301L), KaisaServer.getSortOrder(DOCUMENT, null).get(0).getAttributeID());
        List<String> titles = first.stream().map(Obj::getName).collect(Collectors.toList());
        // Without a sort parameter, page 1 must already be in case-insensitive name order,
        // matching the default sort on 301.
        assertEquals(titles.stream().sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.toList()), titles);
        ArrayList<SortParam> byDate = new ArrayList<>(Arrays.asList(new SortParam(303L, KaisaData.language.getId(), "DESC")));
        // Integer.MAX_VALUE as the page size returns every document on one page, so its size must
        // equal total.
        List<Obj> all = KaisaServer.getObjectsList(type, 1, Integer.MAX_VALUE, null, byDate, null, attributeIds);
        assertEquals(total, all.size());
        // 303 holds LocalDate values, as the cast shows. Each date must not be after the one
        // before it, so equal dates pass the descending check.
        for (int i = 1; i < all.size(); i++) {
            assertFalse(((LocalDate) all.get(i).getValue(303L)).isAfter((LocalDate) all.get(i - 1).getValue(303L)));
        }
    }

    @Test
    public void searchFindsOnlyMatchingObjects() throws Exception {
        // The UUID makes the position unique to this run.
        String position = "Должность " + UUID.randomUUID();
        // Both employees get the same position; only the second also has it in the name, which the
        // common search below relies on.
        create(EMPLOYEE, 501L, "Поиск Первый", 502L, position, 505L, LocalDate.of(2001, 1, 1));
        create(EMPLOYEE, 501L, "Поиск Второй " + position, 502L, position, 505L, LocalDate.of(2020, 1, 1));
        ObjType type = KaisaServer.getObjType(EMPLOYEE);

        // substring(12) drops the 10-character prefix and the first two UUID characters, so a
        // fragment of the position must still match both employees.
        SearchParamCollection byPosition = params(new SearchParam(502L, 12L, position.substring(12)));
        assertEquals(2, count(type, byPosition));
        // Adding the 31.12.2010 date condition on 505 leaves one employee. The assertion below
        // shows it is the one dated 2020.
        byPosition.addSearchParam(new SearchParam(505L, 32L, "31.12.2010"));
        assertEquals(1, count(type, byPosition));
        List<Obj> found = KaisaServer.getObjectsList(type, 1, 100, byPosition, null);
        assertEquals("Поиск Второй " + position, found.get(0).getName());

        // общий поиск по общему атрибуту "Наименование" (id 1): только тип, где есть совпадение
        List<SearchResult> common = KaisaServer.getSearchResults(null, params(new SearchParam(1L, 12L, position)), null);
        assertEquals(1, common.size());
        assertEquals(Long.valueOf(EMPLOYEE), common.get(0).getObjTypeId());
        assertEquals(Long.valueOf(1), common.get(0).getQty());
    }

    @Test
    public void dictionaryValueChoice() throws Exception {
        ObjType departments = KaisaServer.getObjType(DEPARTMENT);
        // Every name in the combo list must contain "отдел" in lower case.
        List<Obj> combo = KaisaServer.getObjectsListCombo(departments, 1, 10, params(new SearchParam(401L, 12L, "отдел")), null, "SIMPLE");
        assertFalse(combo.isEmpty());
        assertTrue(combo.stream().allMatch(obj -> obj.getName().toLowerCase().contains("отдел")));

        // зависимый выбор: руководитель (504) - только из подразделения редактируемого сотрудника
        Obj edited = new Obj(null, null, KaisaData.language.getId(), EMPLOYEE, true);
        // The unsaved employee holds department 4002 only as an edited value. The advance params
        // for attribute 504 must turn it into a single search param on that dictionary id.
        edited.setEditedValue(503L, new Dictionary(4002L, "Отдел кадров"));
        List<SearchParam> advance = KaisaServer.getAdvanceComboSearchParams(edited, null, 504L);
        assertEquals(1, advance.size());
        assertEquals(Long.valueOf(4002L), advance.get(0).getDictionaryId());
        ObjType employees = KaisaServer.getObjType(EMPLOYEE);
        // The advance combo must return the same ids, in the same order, as a plain list of
        // employees whose 503 equals 4002.
        List<Long> managers = KaisaServer.getObjectsListAdvanceCombo(employees, 1, 100, new SearchParamCollection(), null, "SIMPLE", edited, null, 504L)
                .stream().map(Obj::getId).collect(Collectors.toList());
        List<Long> ofDepartment = KaisaServer.getObjectsList(employees, 1, 100, params(new SearchParam(null, 503L, 10L, null, null, 4002L)), null)
                .stream().map(Obj::getId).collect(Collectors.toList());
        assertFalse(managers.isEmpty());
        assertEquals(ofDepartment, managers);
    }

    @Test
    public void previousAndNextObject() throws Exception {
        ObjType type = KaisaServer.getObjType(DOCUMENT);
        // Letters are the documents whose 305 refers to 2002; they are sorted by ascending date,
        // and the same params and sort are passed to navigateObject.
        SearchParamCollection letters = params(new SearchParam(null, 305L, 10L, null, "Письмо", 2002L));
        ArrayList<SortParam> byDate = new ArrayList<>(Arrays.asList(new SortParam(303L, KaisaData.language.getId(), "ASC")));
        List<Obj> list = KaisaServer.getObjectsList(type, 1, 100, letters, byDate);
        assertTrue(list.size() >= 3);
        // navigateObject returns neighbour ids as strings under "prev" and "next"; the first
        // object of the list has no "prev" key.
        Map<String, String> neighbours = KaisaServer.navigateObject(list.get(1).getId(), letters, byDate);
        assertEquals(list.get(0).getId().toString(), neighbours.get("prev"));
        assertEquals(list.get(2).getId().toString(), neighbours.get("next"));
        assertFalse(KaisaServer.navigateObject(list.get(0).getId(), letters, byDate).containsKey("prev"));
    }

    @Test
    public void relationListOfObject() throws Exception {
        Long department = create(DEPARTMENT, 401L, "Отдел связей", 402L, "ОС");
        Dictionary link = new Dictionary(department, "Отдел связей");
        Long first = create(EMPLOYEE, 501L, "Связь Первая", 503L, link);
        Long second = create(EMPLOYEE, 501L, "Связь Вторая", 503L, link);

        // The new department must have exactly one relation header: the two employees linked to it
        // through 503.
        List<RelationHeader> headers = KaisaServer.getRelationHeaderList(department, null, null);
        assertEquals(1, headers.size());
        RelationHeader header = headers.get(0);
        assertEquals(Long.valueOf(2), header.getCount());
        assertEquals(Long.valueOf(EMPLOYEE), KaisaServer.getObjType(null, header.getRelationId()).getId());
        // Both linked employees come back on one page, the one created later first.
        List<Long> related = KaisaServer.getRelationObjectsList(department, header.getRelationId(), 1, 10, null, null)
                .stream().map(Obj::getId).collect(Collectors.toList());
        assertEquals(Arrays.asList(second, first), related);

        // поиск связанных объектов (ObjectsListPane.showRelationSearch): атрибут связи = родитель
        SearchParamCollection relationSearch = params(new SearchParam(1L, header.getSearchAttributeId(), 10L,
                KaisaData.language.getId(), "Отдел связей", department));
        // Searching employees on the header's search attribute with the department as dictionary
        // value must find both linked employees.
        assertEquals(2, count(KaisaServer.getObjType(EMPLOYEE), relationSearch));
    }
}
