/*
 * Checks the object card workflow against the server stub: loading card data through
 * ObjectService, creating and editing an employee with group rows, the server refusing a missing
 * mandatory name, deletion, an unknown id, paged group rows and group rights. toSave rebuilds the
 * save request from edited values and changed group rows only, so each save carries exactly what
 * the test edited. New rows use negative temporary serials, which the server answers with real
 * serials in getNewGroupMap.
 */
package com.velmeria.kaisa.desktopClient.service;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.ServerTestBase;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.GroupRights;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RelationHeader;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.util.ObjUtil;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Карточка объекта (работы 10, 15-19, 22, 23) через ObjectService и вызовы ObjControlUtil против заглушки сервера.
 * Тип "Сотрудники" (5): ФИО 501 - обязательный, должность 502, подразделение 503, дата приёма 505 (по умолчанию -
 * сегодня), группа "Образование" 2 (506, 507; по 2 строки на странице).
 */
public class ObjectCardJobsTest extends ServerTestBase {
    private static final long EMPLOYEE = 5L;
    private static final long EDUCATION = 2L;

    private static ObjData newEmployee() {
        // Card data for a new object: the id is null and the type is given, so defaults such as
        // the hire date arrive as edited values.
        return AppEngine.getInstance().getObjectService().getObjectData(null, EMPLOYEE, null);
    }

    /**
     * Объект для SAVEOBJECT, как его собирает ObjControlUtil.saveObject: изменённые значения и строки групп
     */
    private static Obj toSave(Obj obj) {
        // Copies only the identity fields; values are added below, so unchanged values stay out of
        // the request.
        Obj saveObj = new Obj(obj.getId(), obj.getParentId(), obj.getLanguageId(), obj.getObjTypeId(), true);
        obj.getEditedValues().forEach(saveObj::setValue);
        // Each edited value of each changed group row is set with that row's group and serial, so
        // a negative serial of a new row reaches the server unchanged.
        obj.getAllGroupRecords().stream().filter(Obj::isChanged).forEach(row -> row.getEditedValues()
                .forEach((attributeId, value) -> saveObj.setValue(attributeId, row.getGroupID(), row.getSerialNum(), value)));
        return saveObj;
    }

    @Test
    public void openCard() {
        // An existing object: the id is given and the type is null, so the type comes back
        // resolved from the object.
        ObjData data = AppEngine.getInstance().getObjectService().getObjectData(3001L, null, null);
        assertEquals("О проведении инвентаризации", data.getObj().getName());
        assertEquals(Long.valueOf(3), data.getObjType().getId());
        // At least one view setting must be a default view that is not a list view.
        assertTrue(data.getViewSettingMap().values().stream().anyMatch(vs -> vs.isDefaultView() && !vs.isList()));
        assertEquals(new Dictionary(2001L, "Приказ"), data.getObj().getValue(305L));
        // ссылка на дату рождения автора вычисляется сервером
        assertEquals("12.03.1950", ((Dictionary) data.getObj().getValue(307L)).getName());
        // The row count reported for group 1 must match the number of rows delivered with the
        // card.
        Long rows = data.getObj().getGroupRecordCount(1L);
        assertEquals(rows.intValue(), data.getObj().getGroupRecords(1L).size());

        ObjData department = AppEngine.getInstance().getObjectService().getObjectData(4003L, null, null);
        // The first relation header of the department lists linked employees, so its count is at
        // least one.
        RelationHeader employees = department.getRelationHeaders().get(0);
        assertEquals(Long.valueOf(EMPLOYEE), employees.getObjectTypeId());
        assertTrue(employees.getCount() >= 1);
    }

    @Test
    public void createSaveAndReopen() throws Exception {
        ObjData data = newEmployee();
        Obj obj = data.getObj();
        // The hire date default is an edited value, so toSave sends it along with the values set
        // below.
        assertEquals(LocalDate.now(), obj.getEditedValue(505L));
        obj.setEditedValue(501L, "Зайцев Олег Ильич");
        obj.setEditedValue(503L, new Dictionary(4003L, "Бухгалтерия"));
        // Two new rows get the temporary serials -1 and -2; the server maps each to a real serial
        // in getNewGroupMap, keyed by group and then by temporary serial.
        obj.setValueAndEditedValue(506L, EDUCATION, -1L, "Финансовый университет");
        obj.setValueAndEditedValue(507L, EDUCATION, -1L, new BigDecimal(2012));
        obj.setValueAndEditedValue(506L, EDUCATION, -2L, "Курсы 1С");

        Result result = KaisaServer.saveObject(toSave(obj));
        assertTrue(result.isSuccess());
        Map<Long, Long> serials = result.getNewGroupMap().get(EDUCATION);
        assertEquals(2, serials.size());
        // Real serials are positive and keep the order of the temporary ones: -2 was added after
        // -1 and gets the larger serial.
        assertTrue(serials.get(-1L) > 0 && serials.get(-2L) > serials.get(-1L));

        Obj saved = AppEngine.getInstance().getObjectService().getObjectData(result.getResult(), null, null).getObj();
        assertEquals("Зайцев Олег Ильич", saved.getName());
        assertEquals("Бухгалтерия", ((Dictionary) saved.getValue(503L)).getName());
        assertEquals(LocalDate.now(), saved.getValue(505L));
        assertEquals("Курсы 1С", saved.getValue(506L, EDUCATION, serials.get(-2L)));

        // изменение: новая должность, строка -1 удалена (значения стёрты)
        saved.setEditedValue(502L, "Бухгалтер");
        // getGroupRecords is keyed by serial, so the row saved from -1 is fetched by its new
        // serial.
        GroupRecord first = saved.getGroupRecords(EDUCATION).get(serials.get(-1L));
        // Setting every value of the row to null marks it changed with no values; after the save
        // one row remains, so the cleared row is gone.
        first.getAttributeValues().keySet().forEach(attributeId -> first.setEditedValue(attributeId, null));
        assertTrue(KaisaServer.saveObject(toSave(saved)).isSuccess());
        Obj reopened = KaisaServer.getObject(saved.getId(), null);
        assertEquals("Бухгалтер", reopened.getValue(502L));
        assertEquals(Long.valueOf(1), reopened.getGroupRecordCount(EDUCATION));
    }

    @Test
    public void emptyMandatoryAttributeRefused() throws Exception {
        ObjData data = newEmployee();
        Obj obj = data.getObj();
        // Only the position is set, leaving the mandatory name empty.
        obj.setEditedValue(502L, "Без фамилии");
        Map<Long, Obj> objMap = new HashMap<>();
        // checkRequired takes one object per language, keyed by language id; its message must name
        // the missing attribute.
        objMap.put(KaisaData.language.getId(), obj);
        assertTrue(ObjUtil.checkRequired(data.getObjType(), objMap, "Обязательно: ", "").contains("ФИО"));

        // без проверки клиента (правка в списке) отказывает сервер
        Result refused = KaisaServer.saveObject(toSave(obj));
        // A refused save reports success false, the result -1 and an error message naming the
        // attribute.
        assertFalse(refused.isSuccess());
        assertEquals(-1L, refused.getResult().longValue());
        assertTrue(refused.getErrorMessage().contains("ФИО"));

        Obj existing = KaisaServer.getObject(5006L, null);
        // A request for an existing object that only clears the name; the (Object) cast selects
        // the setValue overload that takes a value, and the save must be refused with the stored
        // name unchanged.
        Obj clear = new Obj(5006L, null, KaisaData.language.getId(), EMPLOYEE, true);
        clear.setValue(501L, (Object) null);
        assertFalse(KaisaServer.saveObject(clear).isSuccess());
        assertEquals(existing.getName(), KaisaServer.getObject(5006L, null).getName());
    }

    @Test
    public void deleteObject() throws Exception {
        Obj obj = newEmployee().getObj();
        obj.setEditedValue(501L, "Удаляемый Сотрудник");
        Long id = KaisaServer.saveObject(toSave(obj)).getResult();
        // The new id is put on the same object, because deleteObject takes the object rather than
        // an id.
        obj.setId(id);
        assertTrue(KaisaServer.deleteObject(obj));
        // Asking for the type of the deleted object's id returns -1.
        assertEquals(Long.valueOf(-1), KaisaServer.getObjectTypeByObjectId(id));
    }

    @Test
    public void openObjectByMissingId() {
        // окно "Открыть объект по ID": объекта нет - ни объекта, ни типа (сообщение stageOpenObjectByIDObjectNotFound)
        ObjData data = AppEngine.getInstance().getObjectService().getObjectData(999999999L, null, null);
        // A missing id yields data with nothing in it instead of an exception.
        assertNull(data.getObj());
        assertNull(data.getObjType());
    }

    @Test
    public void groupRecordPages() throws Exception {
        ObjType type = KaisaServer.getObjType(EMPLOYEE);
        Obj obj = KaisaServer.getObject(5001L, null);
        long rows = obj.getGroupRecordCount(EDUCATION);
        // Object 5001 must have more than two education rows, or there would be no second page to
        // fetch.
        assertTrue(rows > 2);
        // в карточке - первая страница (Group.padding = 2), остальные - GETBLOCKGROUPRECORDS
        assertEquals(2, obj.getGroupRecords(EDUCATION).size());
        Long blockId = type.getObjectBlockByGroupId(EDUCATION).getId();
        // Arguments are page and then page size, counted from 1: page 2 of size 2 holds rows 3 and
        // 4, or only row 3 when there are three rows, which is what min(2, rows - 2) expects.
        List<GroupRecord> second = KaisaServer.getGroupRecordList(5001L, EMPLOYEE, blockId, EDUCATION, 2, 2);
        assertEquals(Math.min(2, rows - 2), second.size());
        // The second page must not repeat rows already delivered with the card.
        assertFalse(obj.getGroupRecords(EDUCATION).containsKey(second.get(0).getSerialNum()));
        // Page 1 with Integer.MAX_VALUE as the size returns every row.
        assertEquals(rows, KaisaServer.getGroupRecordList(5001L, EMPLOYEE, blockId, EDUCATION, 1, Integer.MAX_VALUE).size());
    }

    @Test
    public void groupRightsOfObject() throws Exception {
        // Rights are fetched per object; the write list holds group names.
        GroupRights rights = KaisaServer.getGroupRights(5001L);
        assertNotNull(rights);
        assertTrue(rights.getWrite().contains("Отдел кадров"));
    }
}
