/*
 * Builds the data the client needs to show or create one object, and keeps some client-side state
 * about objects. getObjectData finds the object type, then loads reports and view settings. It
 * then loads either a new object with its default values or the stored object with its relation
 * headers. Each failure is logged, shown as a dialog on the JavaFX thread and returned as null.
 * createObjectPane runs that load in a Task and opens a dock tab, and setDefaultValue copies the
 * loaded defaults onto an object.
 */
package com.velmeria.kaisa.desktopClient.service;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.docking.DockManager;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.Waitable;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectService {

    public static Logger log = LogManager.getLogger(ObjectService.class);

    /**
     * Object lists keyed by object type id, filled lazily by getCachedObjs and never cleared in
     * this class; a null list from the server is stored but reads as a miss, so it is fetched
     * again.
     */
    private Map<Long, List<Obj>> cachedMap;
    /**
     * Ids added by showObject, oldest first; duplicates are kept.
     */
    private List<Long> showObjects;

    private AppEngine appEngine;

    public ObjectService() {
        this.cachedMap = new HashMap<>();
        this.showObjects = new ArrayList<>();
        appEngine = AppEngine.getInstance();
    }

    public ObjData getObjectData(Long objectId, Long objectTypeId, Long parentObjectId) {
        return getObjectData(objectId, objectTypeId, parentObjectId, null);
    }

    public ObjData getObjectData(Long objectId, Long objectTypeId, Long parentObjectId, Obj obj) {
        return getObjectData(objectId, objectTypeId, parentObjectId, obj, null);
    }

    /**
     * A null objectId selects the create branch and a non-null one the update branch; the result
     * is null after any reported failure, or an ObjData without a type when no type can be
     * resolved.
     */
    public ObjData getObjectData(Long objectId, Long objectTypeId, Long parentObjectId, Obj obj, String text) {
        try {
            ObjData objData = new ObjData();
            // A supplied obj overrides the passed ids with its own, so an obj without an id still
            // takes the create branch but is kept as the object.
            if (obj != null) {
                objData.setObj(obj);
                objectId = obj.getId();
                objectTypeId = obj.getObjTypeId();
            }
            //Получаем типы объекта, если они предоставлены или получаем по новому айдишнику дообавляемого элемента
            try {
                // The server lookup runs only when the type is unknown and the id is known; with
                // both null the type stays null.
                if (objectTypeId == null && objectId != null) {
                    objectTypeId = KaisaServer.getObjectTypeByObjectId(objectId);
                }
            } catch (Exception e) {
                log.error("Ошибка получения данных объекта: ", e);
                // The dialog is posted with Platform.runLater because this method also runs inside
                // createObjectPane's Task.
                Platform.runLater(() -> Dialogs.showError(49, e));
                return null;
            }

            try {
                // -1 is handled like a missing type, so nothing is loaded for it.
                if (objectTypeId != null && objectTypeId != -1) {
                    objData.setObjType(KaisaServer.getObjType(objectTypeId));
                    objData.setViewSettingMap((KaisaServer.getViewSettings(objectTypeId, false)));
                }
            } catch (Exception e) {
                log.error("Ошибка получения данных объекта: ", e);
                Platform.runLater(() -> Dialogs.showError(46, e));
                return null;
            }

            // Everything below needs the object type, so without it the caller gets at most the
            // passed obj.
            if (objData.getObjType() == null) {
                return objData;
            }

            //Получаем репорты каждого объекта
            objData.setReports(KaisaServer.getReportList(Loader.getUser(), KaisaData.language.getId(), objData.getObjType().getId(), 1));//TODO поправить константу

            ViewService viewService = new ViewService(objData.getObjType());
            //Ветка добавления объекта
            if (objectId == null) {
                if (objectTypeId != null) {
                    if (objData.getObj() == null) {
                        objData.setObj(KaisaServer.getNewObjectByLanguageText(objectTypeId, KaisaData.language,
                                (parentObjectId != null ? parentObjectId.toString() : null), null, text));
                    }
                    if (objData.getObjType() != null && objData.getObjType().getObjectBlocks() != null) {
                        try {
                            objData.setRelationHeaders(KaisaServer.getRelationHeaderList(-1L,
                                    objData.getObjType().getOtViewObjectDefault(), null));
                        } catch (Exception e) {
                            // On failure the headers become an empty list and the object type of
                            // each block with a relation id is requested, with each failure only
                            // logged.
                            objData.setRelationHeaders(new ArrayList<>());
                            objData.getObjType().getObjectBlocks().stream()
                                    .filter(block -> block.getRelationId() != null)
                                    .forEach(block -> {
                                        try {
                                            KaisaServer.getObjType(null, block.getRelationId());
                                        } catch (Exception ex) {
                                            log.error("Ошибка получения объектного типа: ", ex);
                                        }
                                    });
                        }
                    }
                    // Defaults come as attribute id to string, and group defaults as group id to
                    // serial to attribute id to string; setDefaultValue turns them into typed
                    // values.
                    objData.setDefaultValues(KaisaServer.getDefaultValues(objectTypeId,
                            KaisaData.language.getId()));
                    objData.setGroupDefaultValues(KaisaServer.getDefaultGroupValues(objectTypeId,
                            KaisaData.language.getId()));
                }
            } else { //Ветка обновления
                if (objData.getObj() == null) {
                    objData.setObj(KaisaServer.getObject(objectId, null, viewService.getDefaultAttributeList()));
                }
                try {
                    // If the server returned no object, relation headers are skipped and obj stays
                    // null.
                    if (objData.getObj() != null) {
                        objData.setRelationHeaders(KaisaServer.getRelationHeaderList(objectId,
                                objData.getObjType().getOtViewObjectDefault(), viewService.getDefaultRelationHeaderList()));
                    }
                } catch (Exception e) {
                    log.error("Ошибка получения данных объекта: ", e);
                    Platform.runLater(() -> Dialogs.showError(45, e));
                    return null;
                }
            }
            return objData;
        } catch (Exception e) {
            log.error("Ошибка получения данных объекта: ", e);
            Platform.runLater(() -> Dialogs.showError(48, e));
            return null;
        }
    }

    public void createObjectPane(Long id, ObjType objType, Waitable waitable, boolean showWindownsInsteadTab, boolean isDialog) {
        Task<ObjData> task = new Task<ObjData>() {
            @Override
            protected void succeeded() {
                // succeeded runs on the JavaFX application thread; a null result means
                // getObjectData already showed an error, so no tab opens.
                super.succeeded();
                waitable.hideWait();
                if (getValue() != null) {
                    DockTab dockTab = new DockTab("OBJECT");
                    dockTab.setObjType(objType);
                    dockTab.setObjData(getValue());
                    dockTab.setCreateMenuItem(true);
                    DockManager.addTab(dockTab.build(), null, showWindownsInsteadTab, isDialog);
                }
            }

            @Override
            protected ObjData call() throws Exception {
                return AppEngine.getInstance().getObjectService().getObjectData(id, null, null);
            }
        };

        // When openObjectTab returns true, the task never starts and no wait indicator is shown.
        boolean notShow = DockManager.openObjectTab(id);

        if (!notShow) {
            Loader.execute(task);
            waitable.showWait();
        }
    }

    /**
     * Writes each non-empty default as both value and edited value: attribute type 3 is parsed as
     * a date, types 8, 6 and 9 become a Dictionary from "id:name" (such as "12:Red" to id 12, name
     * Red), and other types stay strings.
     */
    public void setDefaultValue(ObjType objType, Obj obj, ObjData objData) {
        HashMap<Long, String> valueHashMap = objData.getDefaultValues();
        Long grId = obj instanceof GroupRecord ? ((GroupRecord)obj).getGroupID() : null;
        for (Map.Entry<Long, String> entry : valueHashMap.entrySet()) {
            Attribute attr = objType.getObjectAttributeById(entry.getKey());
            // An attribute applies when it has no group and obj is not a group record, or when its
            // group id equals the record's group id.
            if (attr != null && ((attr.getGroup() == null && grId == null) || (attr.getGroup() != null && attr.getGroup().getId().equals(grId)))) {
                String value = entry.getValue();
                if (attr.getAttributeType() == 3) {
                    if (value != null && !value.isEmpty()) {
                        obj.setValueAndEditedValue(entry.getKey(), LocalDate.parse(value, Loader.dateTimeFormatter));
                    }
                } else if (attr.getAttributeType() == 8 || attr.getAttributeType() == 6 || attr.getAttributeType() == 9) {
                    // dictionary values are stored as "id:name"
                    if (value != null && !value.isEmpty()) {
                        String[] values = value.split(":");
                        obj.setValueAndEditedValue(entry.getKey(),
                                new Dictionary(Long.parseLong(values[0]), values[1]));
                    }
                } else {
                    if (value != null && !value.isEmpty()) {
                        obj.setValueAndEditedValue(entry.getKey(), value);
                    }
                }
            }
        }

        HashMap<Long,  HashMap<Integer, HashMap<Long, String>>> groupHashMap = objData.getGroupDefaultValues();
        groupHashMap.forEach((groupId, serialMap) -> {
            if (serialMap != null) {
                // new group records get negative serials: -1, -2, ...
                final long[] i = {-1};
                serialMap.forEach((serial, valueMap) -> {
                    valueMap.forEach((attributeId, value1) -> {
                        Attribute attr = objType.getObjectAttributeById(attributeId);
                        if (attr != null) {
                            Object objValue = null;

                            if (attr.getAttributeType() == 3) {
                                if (value1 != null && !value1.isEmpty()) {
                                    objValue = LocalDate.parse(value1, Loader.dateTimeFormatter);
                                }
                            } else if (attr.getAttributeType() == 8 || attr.getAttributeType() == 6 || attr.getAttributeType() == 9) {
                                if (value1 != null && !value1.isEmpty()) {
                                    String[] values1 = value1.split(":");
                                    objValue = new Dictionary(Long.parseLong(values1[0]), values1[1]);
                                }
                            } else {
                                if (value1 != null && !value1.isEmpty()) {
                                    objValue = value1;
                                }
                            }

                            if (objValue != null) {
                                // Values go under the group id and a negative serial, so the
                                // second serial entry visited gets -2 whatever its key.
                                obj.setValueAndEditedValue(attributeId, groupId, Long.valueOf(i[0]), objValue);
                            }
                        }
                    });
                    i[0]--;
                });
            }
        });
    }

    /**
     * Loads every object of the type once, as page 1 with Integer.MAX_VALUE as its size in SIMPLE
     * mode, then returns the cached list; server exceptions propagate uncached.
     */
    public List<Obj> getCachedObjs(ObjType objType) throws Exception{
        List<Obj> objs = cachedMap.get(objType.getId());
        if (objs == null) {
            objs = KaisaServer.getObjectsListCombo(objType, 1, Integer.MAX_VALUE,
                    null, null, "SIMPLE");
            cachedMap.put(objType.getId(), objs);
        }
        return objs;

    }

    public boolean isObjectShow(Long id) {
        return showObjects.contains(id);
    }
    public void showObject(Long id) {
        // Removes the oldest id only above 1000 entries, so the list holds at most 1001: at 1001,
        // one is removed and one added.
        if (showObjects.size() > 1000) {
            showObjects.remove(0);
        }
        showObjects.add(id);
    }

    public List<Long> getShowObjects() {
        return showObjects;
    }

    public void setShowObjects(List<Long> showObjects) {
        this.showObjects = showObjects;
    }

    public Dictionary objectToDictionary(Obj obj) {
        return new Dictionary(obj.getId(), obj.getName());
    }
}
