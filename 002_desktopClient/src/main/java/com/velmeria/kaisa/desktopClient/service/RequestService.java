/*
 * Client-side service for request records that talks to the server through KaisaServer and keeps
 * lazily loaded caches shared by its synchronized getters. Status lookups go through getStatusMap,
 * which builds a system-name-to-status map from the status object type and feeds
 * addStatusIfNotExist. Executor lookup and register-number checking both find the current user's
 * employee record by login and read its archive value. getAddr reads one object's address group
 * records into RQAddress rows. A failed status load is not cached, so a later call retries it.
 */
package com.velmeria.kaisa.desktopClient.service;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.RQAddress;
import com.velmeria.kaisa.desktopClient.model.RequestStatus;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.request.ExecutorPaneData;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.util.ObjUtil;
import com.velmeria.kaisa.util.StringUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RequestService {
    private static Logger log = LogManager.getLogger(RequestService.class);

    private ObjType statusObjType;
    private ObjType requestObjType;
    /**
     * Stays null until the first successful load; each failed load leaves it null.
     */
    private Map<String, RequestStatus> statusMap;

    /**
     * Returns null for an unknown name, and for every name when the status load failed, because an
     * empty map is returned then.
     */
    public RequestStatus getStatusBySystemName(String systemname) {
        return getStatusMap().get(systemname);
    }

    /**
     * Fetches all status objects in one query, asking only for the SYSTEMNAME attribute, and keys
     * them by that value after dropping empty names. Collectors.toMap throws on two statuses with
     * the same system name; the catch then returns an empty map without storing it. Being
     * synchronized, two threads cannot both run the load.
     */
    public synchronized Map<String, RequestStatus> getStatusMap() {
        if (statusMap == null) {
            try {
                Attribute attribute = getStatusObjType().getAttributeBySystemName("SYSTEMNAME");
                List<Obj> objs = KaisaServer.getObjectsList(getStatusObjType(), 1, Integer.MAX_VALUE, null, null, null, Collections.singletonList(attribute.getId()));
                statusMap = objs.stream().map(obj -> new RequestStatus(obj.getId(), obj.getName(), obj.getStringValue(attribute.getId()))).filter(status -> StringUtils.isNotEmpty(status.getSystemname())).collect(Collectors.toMap(RequestStatus::getSystemname, status -> status));
            } catch (Exception e) {
                log.error("Ошибка получения статусов запросов", e);
                return Collections.emptyMap();
            }
        }
        return statusMap;
    }

    /**
     * If the server returns null, the field stays null and the next call queries again.
     */
    public synchronized ObjType getStatusObjType() {
        if (statusObjType == null) {
            statusObjType = KaisaServer.getObjectTypeBySystemName("ORDERSTATE");
        }
        return statusObjType;
    }

    public synchronized ObjType getRequestObjType() {
        if (requestObjType == null) {
            requestObjType = KaisaServer.getObjectTypeBySystemName("RQ");
        }
        return requestObjType;
    }

    /**
     * Reads existing statuses from oldObj but writes only into newObj. It does nothing when
     * statusName matches no loaded status.
     */
    public void addStatusIfNotExist(Obj newObj, Obj oldObj, String statusName) {
        RequestStatus requestStatus = getStatusBySystemName(statusName);
        if (requestStatus == null) {
            return;
        }
        Attribute attribute = getRequestObjType().getAttributeBySystemName("ORDERSTATE");
        //если группы нет или в ней нет записи с заданным статусом - записываем статус
        Map<Long, GroupRecord> map = oldObj.getGroupRecords(attribute.getGroup().getId());
        // A null map means the request has no status group yet, and noneMatch on an empty map is
        // true. Either way the status is added. If any record already holds a Dictionary with the
        // same id, nothing is written.
        if (map == null || map.values().stream().noneMatch(groupRecord -> {
            Dictionary value = (Dictionary) groupRecord.getValue(attribute.getId());
            return value != null && value.getId().equals(requestStatus.getId());
        })) {
            // A fresh serial from ObjUtil makes this a new group record instead of overwriting an
            // existing one.
            newObj.setValue(attribute.getId(), attribute.getGroup().getId(), ObjUtil.getSerial(), requestStatus.toDictionary());
        }
    }

    /**
     * Returns null when the employee type or its USERLOGIN attribute is missing, when the login
     * matches zero or several employees, or when that employee has no archive. Errors are logged,
     * and a dialog is shown.
     */
    public ExecutorPaneData preparedExecutorPaneData() {
        boolean usingCombo = false;//Параметр, который определяет, как используется панель: как комбокс выбора исполнителя или просто ФИО пользователя системы.
        try {
            final String login = Loader.getUser().getLogin();

            ObjType otEmploee = KaisaServer.getObjectTypeBySystemName("EMPLOEE");
            if (otEmploee == null)
                return null;

            Attribute attribute = otEmploee.getAttributeBySystemName("ARCHIVE");
            Attribute loginAttribute = otEmploee.getAttributeBySystemName("USERLOGIN");
            if (loginAttribute == null) {
                return null;
            }

            // With an ARCHIVE attribute, the candidates are employees sharing the current user's
            // archive; without it, all employees are listed.
            if (attribute != null) {
                SearchParamCollection spc = new SearchParamCollection();
                spc.addSearchParam(new SearchParam(loginAttribute.getId(), 3413L, login));
                // Only the ARCHIVE value is requested for the matched employee.
                List<Obj> emploees = KaisaServer.getObjectsList(otEmploee, 1, Integer.MAX_VALUE, spc, null, null, Collections.singletonList(otEmploee.getAttributeBySystemName("ARCHIVE").getId()));

                if (emploees == null || emploees.size() != 1)
                    return null;

                Dictionary val = (Dictionary) emploees.get(0).getValue(attribute.getId());

                if (val != null) {
                    //Сотрудники того же архива, что и текущий пользователь
                    spc = new SearchParamCollection();
                    // Filters employees by the archive id, passed as a string under search code
                    // 10.
                    spc.addSearchParam(new SearchParam(attribute.getId(), 10L, val.getId().toString()));
                    usingCombo = true;
                    // The first argument is the current user's own employee id; the list holds all
                    // employees of the same archive.
                    return new ExecutorPaneData(emploees.get(0).getId(), KaisaServer.getObjectsList(otEmploee, 1, Integer.MAX_VALUE, spc, null, null, new ArrayList<>()));
                } else {
                    return null;
                }
            } else {
                usingCombo = true;
                List<Obj> emploees = KaisaServer.getObjectsList(otEmploee, 1, Integer.MAX_VALUE, null, null, null, new ArrayList<>());
                if (emploees == null || emploees.isEmpty()) {
                    return null;
                } else {
                    // Without an archive attribute, the first employee returned becomes the id
                    // passed to the pane.
                    return new ExecutorPaneData(emploees.get(0).getId(), emploees);
                }
            }
        } catch (Exception e) {
            log.error("Ошибка открытия окна исполнителя: ", e);
            // Copied into a final variable so the lambda can capture it; it picks dialog code 41
            // when set and 40 otherwise.
            final boolean finalUsingCombo = usingCombo;
            // Runs the dialog later on the JavaFX application thread through Platform.runLater.
            Platform.runLater(() -> Dialogs.showError(finalUsingCombo ? 41 :40, e));
            return null;
        }
    }


    /**
     * Returns true when the register number is empty or no other request uses it in the same year,
     * and within the user's archive when requests have a SENTARCHIVE attribute. Example: obj has
     * id 5; the search returns [5] → true, [7] → false, [5, 9] → false.
     */
    public boolean checkRegisterNumber(Obj obj) throws Exception {
        final String login = Loader.getUser().getLogin();
        Attribute registerNumberAttribute = getRequestObjType().getAttributeBySystemName("INTERNALNUMB");
        Attribute registerDateAttribute = getRequestObjType().getAttributeBySystemName("DAT");
        Attribute archiveAttribute = getRequestObjType().getAttributeBySystemName("SENTARCHIVE");
        String number = obj.getStringValue(registerNumberAttribute.getId());
        LocalDate date = (LocalDate) obj.getValue(registerDateAttribute.getId());

        if (number == null || number.isEmpty())
            return true;

        Long archiveId = null;

        if (archiveAttribute != null) {
            final ObjType otEmploee = KaisaServer.getObjectTypeBySystemName("EMPLOEE");

            if (otEmploee != null) {
                final Attribute attribute = otEmploee.getAttributeBySystemName("ARCHIVE");
                final Attribute loginAttribute = otEmploee.getAttributeBySystemName("USERLOGIN");

                if (attribute != null && loginAttribute != null) {
                    SearchParamCollection spc = new SearchParamCollection();
                    spc.addSearchParam(new SearchParam(loginAttribute.getId(), 3413L, login));
                    List<Obj> emploees = KaisaServer.getObjectsList(otEmploee, 1, Integer.MAX_VALUE, spc, null, null, Collections.singletonList(otEmploee.getAttributeBySystemName("ARCHIVE").getId()));
                    if (emploees != null && emploees.size() == 1) {
                        final Dictionary val = (Dictionary) emploees.get(0).getValue(attribute.getId());
                        if (val != null) {
                            archiveId = val.getId();
                        }
                    }
                }
            }
        }

        // When the request type tracks an archive but the user's archive cannot be found, the
        // number is treated as not unique.
        if (archiveAttribute != null && archiveId == null) {
            return false;
        }

        SearchParamCollection spc = new SearchParamCollection();
        if (archiveAttribute != null) {
            spc.addSearchParam(new SearchParam(archiveAttribute.getId(), 10L, archiveId.toString()));
        }
        spc.addSearchParam(new SearchParam(registerNumberAttribute.getId(), 3413L, number));
        // These two conditions bound the search to the register date's year: for year Y they are
        // 01.01.Y (code 14) and 31.12.Y (code 16).
        spc.addSearchParam(new SearchParam(registerDateAttribute.getId(), 14L, "01.01." + date.getYear()));
        spc.addSearchParam(new SearchParam(registerDateAttribute.getId(), 16L, "31.12." + date.getYear()));
        // A page size of 2 is enough: one hit may be obj itself, and a second proves a duplicate.
        List<Obj> requests = KaisaServer.getObjectsList(getRequestObjType(), 1, 2, spc, null, null, new ArrayList<>());
        // An unsaved obj has a null id, so any single hit counts as a conflict.
        if (!requests.isEmpty() && !(requests.size() == 1 && obj.getId() != null && requests.get(0).getId().equals(obj.getId())))
            return false;

        return true;
    }


    /**
     * Returns null when newValue is null or 0, or when loading fails. Otherwise it returns one
     * RQAddress per record of the ADDRESS attribute's group, with the record's serial as the key.
     */
    public ArrayList<RQAddress> getAddr(ObjType orgOT, Long newValue) {
        ArrayList<RQAddress> adr = null;
        if (newValue != null && !newValue.equals(0L)) {
            try {
                Obj o = KaisaServer.getObject(newValue, null);
                HashMap<Long, GroupRecord> r = o.getGroupRecords(orgOT.getAttributeBySystemName("ADDRESS").getGroup().getId());
                adr = new ArrayList<>();
                for (Map.Entry<Long, GroupRecord> set : r.entrySet()) {
                    RQAddress next = new RQAddress();
                    next.setSerial(set.getKey());
                    // Index and address attributes are looked up by system name inside group
                    // 444475035. A missing value becomes null rather than the string "null".
                    Object ind = set.getValue().getValue(orgOT.getAttributeBySystemNameAndGroup("PINDEX", 444475035L).getId());
                    Object addr = set.getValue().getValue(orgOT.getAttributeBySystemNameAndGroup("ADDRESS", 444475035L).getId());
                    next.setIndex(ind != null ? ind.toString() : null);
                    next.setAddr(addr != null ? addr.toString() : null);
                    adr.add(next);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return adr;
    }
}
