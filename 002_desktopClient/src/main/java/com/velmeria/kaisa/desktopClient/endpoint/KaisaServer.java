/*
 * Sends typed requests from the desktop client to the server over WebSocket sessions, blocks the
 * caller until the matching reply appears, and turns the reply into model objects, cache entries
 * or user-facing warnings. Most server calls follow the same path. createRequestContent packs
 * positional arguments. createRequest assigns the next sequential ID, registers the request with
 * KaisaClientEndpoint and sends it serialized. getRequestResult then polls that registry every 10
 * ms until response data or an error message is filled in, and removes the entry. Depending on the
 * method, a server error message is thrown as an exception, shown as a warning on the JavaFX
 * thread, or only logged. Static caches hold metadata, relation object types, view settings, user
 * and role settings and one server value, shared by every caller in the process. File uploads,
 * some downloads and the zip-mode update use a separate file or update session instead of waiting
 * through getRequestResult.
 */
package com.velmeria.kaisa.desktopClient.endpoint;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.model.AttributeAction;
import com.velmeria.kaisa.desktopClient.model.DownloadData;
import com.velmeria.kaisa.desktopClient.model.ServerParam;
import com.velmeria.kaisa.desktopClient.service.CommandService;
import com.velmeria.kaisa.desktopClient.service.SessionService;
import com.velmeria.kaisa.desktopClient.task.GetFileTask;
import com.velmeria.kaisa.desktopClient.task.GetZipTask;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.update.Updater;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.AllMetaData;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Favorite;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.GroupRights;
import com.velmeria.kaisa.model.KaisaInfo;
import com.velmeria.kaisa.model.Language;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ObjTypeKind;
import com.velmeria.kaisa.model.PublicAttributeGroup;
import com.velmeria.kaisa.model.RelationHeader;
import com.velmeria.kaisa.model.ReportInfo;
import com.velmeria.kaisa.model.RequestContent;
import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.SearchCondition;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SearchResult;
import com.velmeria.kaisa.model.Setting;
import com.velmeria.kaisa.model.SortParam;
import com.velmeria.kaisa.model.User;
import com.velmeria.kaisa.model.UserRole;
import com.velmeria.kaisa.model.ViewSetting;
import com.velmeria.kaisa.model.ocr.OCRHighlightData;
import com.velmeria.kaisa.model.ocr.OCRResultData;
import com.velmeria.kaisa.util.Converter;
import com.velmeria.kaisa.util.FileUtil;
import com.velmeria.kaisa.util.StringUtils;
import com.velmeria.kaisa.util.XMLWorker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.websocket.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * All members are static, so every window and background job in the client shares one request
 * counter, one pending-request registry on KaisaClientEndpoint and the same caches. Public methods
 * block their caller until a reply arrives or a limit is hit. In most of them, warnings go through
 * Platform.runLater, so they reach the JavaFX thread from whatever thread made the call.
 */
public class KaisaServer {
    public static Logger log = LogManager.getLogger(KaisaServer.class);

    /**
     * Lazily loaded metadata that most lookup methods below read. It is assigned only inside
     * getAllMetaData under allMetaDataLock, and it stays null after a fetch that returns no
     * content, so the next call tries again.
     */
    static AllMetaData allMetaData;

    /**
     * Object types resolved through a relation, keyed by relation ID. getObjType stores only
     * instances it found in the cached metadata, so each entry is the same object the metadata
     * holds.
     */
    private static Map<Long, ObjType> relationObjectTypes = new HashMap<>();

    /**
     * Form view-setting cache, mapping objTypeId to (view-setting ID to setting);
     * listViewSettingMap has the same layout for list views. The boolean list argument on each
     * method chooses between the two. A key mapped to null counts as not loaded.
     */
    private static Map<Long, Map<Long, ViewSetting>> viewSettingMap = new HashMap<>();
    private static Map<Long, Map<Long, ViewSetting>> listViewSettingMap = new HashMap<>();
    /**
     * User settings keyed by getSettingKey output such as "filter_15" or "filter_null", each
     * holding settings by ID in the order the server sent them.
     */
    private static Map<String, Map<Long, Setting>> userSettingMap = new HashMap<>();
    /**
     * Same layout as userSettingMap with one more level in front, keyed by role ID. getRoleMap
     * creates the inner map the first time a role is used.
     */
    private static Map<Long, Map<String, Map<Long, Setting>>> rolesSettingMap = new HashMap<>();

    /**
     * Server-provided value cached by getYes after the first reply that carries data. Null means
     * it has not been fetched yet, or the fetch brought nothing.
     */
    private static Long yes;
    /**
     * Next request ID. It starts at 1 and is advanced only inside the synchronized createRequest,
     * so IDs handed out there are unique within the process. createReportRequest also reads it to
     * send as a parameter.
     */
    private static Long requestCount = 1L;

    /**
     * Stop-sending flag read and written only through the two accessors at the end of the class;
     * saveFile does not consult it.
     */
    private static boolean isSendFileStopped;

    /**
     * Packs the arguments into a mutable list in call order. The server reads them by position, so
     * each call site must keep the order its request type expects. A call with no arguments gives
     * an empty list. The request ID is assigned later by createRequest.
     */
    private static RequestContent createRequestContent(final RequestType requestType, final Object... params) {
        return new RequestContent(requestType, new ArrayList<>(Arrays.asList(params)), null);
    }

    /**
     * The short overloads default to no explicit session and no forced session creation. Like the
     * full version, each is static synchronized, so they all share the class lock.
     */
    private synchronized static Long createRequest(final RequestContent requestContent) {
        return createRequest(requestContent, null);
    }

    private synchronized static Long createRequest(final RequestContent requestContent, final Session session) {
        return createRequest(requestContent, session, false);
    }

    private synchronized static Long createRequest(final RequestContent requestContent, final boolean forceSessionCreation) {
        return createRequest(requestContent, null, forceSessionCreation);
    }

    /**
     * Registers and sends one request and returns its ID without waiting for the reply. The
     * request is added to KaisaClientEndpoint before sending, so a reply that comes back quickly
     * already finds an entry to fill. Because this method is static synchronized, it shares the
     * class lock with the other synchronized static methods; while one of those waits for its
     * reply, other threads calling here block.
     */
    private synchronized static Long createRequest(final RequestContent requestContent, Session session,
            boolean forceSessionCreation) {
        // The counter value is captured as the ID and set on the request. The counter itself
        // advances only at the end, so the returned number is the ID stored in the request.
        Long number = requestCount;
        requestContent.setRequestID(number);
        KaisaClientEndpoint.addRequest(requestContent);
        // Keep-alive pings, session-activity refreshes and login requests leave the user-activity
        // flag alone. Every other request type marks the user session active before it is sent.
        if (!requestContent.getRequestType().equals(RequestType.PING)
                && !requestContent.getRequestType().equals(RequestType.UPDATESESSIONACTIVITY)
                && !requestContent.getRequestType().equals(RequestType.AUTH)) {
            Loader.setUserSessionActive(true);
        }
        // A ping first clears the connection-error flag. The outer IOException handler sets it
        // again if sending fails, so the flag reflects the outcome of the latest ping.
        if (requestContent.getRequestType().equals(RequestType.PING)) {
            SessionService.setCheckConnectionError(false);
        }
        try {
            // Ordinary requests go out as one binary message, compressed when SessionService
            // reports zip mode. SAVEFILE requests take the else branch and are split into
            // uncompressed fragments.
            if (!requestContent.getRequestType().equals(RequestType.SAVEFILE)) {
                // When no session is passed in, one is obtained from SessionService using the
                // current counter, and forceSessionCreation is passed through to it.
                if (session == null)
                    session = SessionService.getServerSession(requestCount, forceSessionCreation);
                // If opening the session failed, a DELETESESSIONACTIVITY request returns -1 before
                // anything is sent and without advancing the counter; deleteUserActiveSession
                // checks for that negative value. All other request types still try to send.
                if (SessionService.isSessionOpenConnectionError()
                        && requestContent.getRequestType().equals(RequestType.DELETESESSIONACTIVITY)) {
                    return -1L;
                }
                session.getBasicRemote().sendBinary(SessionService.isZipData() ? Converter.convertObjectToByteBufferZIP(requestContent) : Converter.convertObjectToByteBuffer(requestContent));
            } else {
                if (session == null) {
                    session = SessionService.getServerSession(requestCount, forceSessionCreation);
                }
                // A SAVEFILE payload is sent as one partial binary message in 256 KiB pieces, and
                // the last flag is true only when the stream has no bytes left. For example, a 600
                // KiB payload goes out as 256, 256 and 88 KiB pieces, and only the third is marked
                // last.
                byte tmp[] = new byte[256 * 1024];
                try (ByteArrayInputStream bis = new ByteArrayInputStream(Converter.convertObjectToByteBuffer(requestContent).array())) {
                    int count;
                    while ((count = bis.read(tmp)) != -1) {
                        // Each piece is copied into an array of exactly count bytes, so a short
                        // final read does not send leftover bytes from the larger buffer.
                        byte toSend[] = new byte[count];
                        System.arraycopy(tmp, 0, toSend, 0, count);
                        session.getBasicRemote().sendBinary(ByteBuffer.wrap(toSend), bis.available() == 0);
                    }
                } catch (IOException e) {
                    log.error(e.getMessage());
                    Platform.runLater(() -> Dialogs.showError(6, e));
                }
            }
        } catch (IOException e) {
            // A send failure is logged and shown as error dialog 6 on the JavaFX thread. The ID is
            // still returned afterwards, so the caller goes on to wait for a reply in
            // getRequestResult.
            if (requestContent.getRequestType().equals(RequestType.PING)) {
                SessionService.setCheckConnectionError(true);
            }
            log.error("Error", e);
            Platform.runLater(() -> Dialogs.showError(6, e));
        }
        // The counter advances after every attempt that reaches this point, whether or not the
        // send succeeded.
        requestCount++;
        return number;
    }

    /**
     * The short overloads wait without cancellation (null task) and with no poll limit (null
     * time).
     */
    private static RequestContent getRequestResult(final Long requestID) {
        return getRequestResult(requestID, null);
    }

    private static RequestContent getRequestResult(final Long requestID, final Task task) {
        return getRequestResult(requestID, task, null);
    }

    /**
     * Polls the pending entry every 10 ms until one of these happens: it holds response data or an
     * error message, the task is cancelled, the poll count reaches time, or the entry is gone.
     * time counts polls, not milliseconds, so 50 means at least 500 ms of sleeping. The returned
     * content may carry neither data nor message when the wait ended early.
     */
    private static RequestContent getRequestResult(final Long requestID, final Task task, final Long time) {
        RequestContent content = KaisaClientEndpoint.getRequest(requestID);
        Long i = 0L;
        while (content != null
                && content.getResponseData() == null
                && content.getMessage() == null
                && (task == null || !task.isCancelled())
                && (time == null || i < time)) {
            content = KaisaClientEndpoint.getRequest(requestID);
            i++;
            Loader.sleep(10);
        }
        // The entry is removed on every exit path, whether a reply arrived, the task was cancelled
        // or the limit was hit.
        deleteRequest(requestID);
        return content;
    }

    private static void deleteRequest(final Long requestID) {
        KaisaClientEndpoint.deleteRequest(requestID);
    }

    /**
     * Guards the lazy load of allMetaData, so concurrent first callers trigger one GETALLMETADATA
     * request instead of several.
     */
    private static final Object allMetaDataLock = new Object();

    /**
     * Returns the cached metadata, fetching it once with the current user.
     */
    public static AllMetaData getAllMetaData() {
        synchronized (allMetaDataLock) {
            if (allMetaData == null) {
                RequestContent content = new RequestContent(RequestType.GETALLMETADATA, Loader.getUser(), null);
                Long requestID = createRequest(content);
                content = getRequestResult(requestID);
                if (content != null) {
                    // A server message is shown as a warning, but whatever data came back is still
                    // stored. Only reply content of null leaves the cache empty for a retry.
                    if (content.getMessage() != null) {
                        RequestContent finalContent = content;
                        Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
                    }
                    allMetaData = (AllMetaData) content.getResponseData();
                }
            }
            return allMetaData;
        }
    }

    /**
     * Sends a text to all sessions and returns at once; any reply is not awaited.
     */
    public static void sendMessageToAll(String text) {
        createRequest(new RequestContent(RequestType.MESSAGE, text, null));
    }

    /**
     * Returns the metadata's own map when present, otherwise a new empty map, so callers never
     * receive null.
     */
    public static HashMap<Integer, PublicAttributeGroup> getPublicAttributesGroups() {
        AllMetaData data = getAllMetaData();
        if (data != null && data.getPublicAttributeGroups() != null) {
            return data.getPublicAttributeGroups();
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Same null-safe pattern as getPublicAttributesGroups, applied to the language map.
     */
    public static HashMap<Long, Language> getLanguages() {
        AllMetaData data = getAllMetaData();
        if (data != null && data.getLanguages() != null) {
            return data.getLanguages();
        } else {
            return new HashMap<>();
        }
    }

    /**
     * The list comes straight from the cached metadata; the task argument plays no part in the
     * result.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<ObjTypeKind> getObjTypeKinds(Task task) throws Exception {
        AllMetaData data = getAllMetaData();
        if (data != null) {
            return getAllMetaData().getObjTypeKinds();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * A null or empty filter means no filtering. Otherwise only kinds whose ID is in filter are
     * kept, in metadata order, in a new list. Example: filter [3, 9] over kinds with IDs 1, 3 and
     * 5 returns only kind 3.
     */
    @SuppressWarnings("unchecked")
    public static List<ObjTypeKind> getObjTypeKinds(Task task, ArrayList<Long> filter) throws Exception {
        AllMetaData data = getAllMetaData();
        if (data != null) {
            if (filter != null && !filter.isEmpty()) {
                return getAllMetaData().getObjTypeKinds().stream()
                   .filter(objTypeKind -> filter.contains(objTypeKind.getId()))
                   .collect(Collectors.toList());
            }
            return getObjTypeKinds(task);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Object types are grouped in the metadata by kind ID. A kind with no entry, or missing
     * metadata, yields a new empty list.
     */
    public static ArrayList<ObjType> getObjTypes(ObjTypeKind objTypeKind, Task task) throws Exception {
        AllMetaData data = getAllMetaData();
        if (data != null && data.getObjTypes() != null && data.getObjTypes().get(objTypeKind.getId()) != null) {
            return data.getObjTypes().get(objTypeKind.getId());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Same ID filter as the kind overload: an empty or null filter returns the full list for the
     * kind, otherwise a new list holding only the listed type IDs.
     */
    public static List<ObjType> getObjTypes(ObjTypeKind objTypeKind, Task task, ArrayList<Long> filter) throws Exception {
        AllMetaData data = getAllMetaData();
        if (data != null && data.getObjTypes() != null && data.getObjTypes().get(objTypeKind.getId()) != null) {
            if (filter != null && !filter.isEmpty()) {
                return data.getObjTypes().get(objTypeKind.getId()).stream()
                        .filter(objType -> filter.contains(objType.getId()))
                        .collect(Collectors.toList());
            }
            return getObjTypes(objTypeKind, task);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Scans every kind in metadata order and returns the first whose type list contains objTypeID,
     * or null when no kind lists it.
     */
    public static ObjTypeKind getObjTypeKindByObjType(Long objTypeID) throws Exception {
        ArrayList<ObjTypeKind> objTypeKinds = getObjTypeKinds(null);
        for (ObjTypeKind kind : objTypeKinds) {
            ArrayList<ObjType> objTypes = getObjTypes(kind, null);
            for (ObjType objType : objTypes) {
                if (objType.getId().equals(objTypeID))
                    return kind;
            }
        }
        return null;
    }

    /**
     * Convenience form for plain lookups. Any exception is logged and shown as a warning on the
     * JavaFX thread, and null is returned.
     */
    public static ObjType getObjType(Long objTypeID) {
        try {
            return getObjType(objTypeID, null);
        } catch (Exception e) {
            log.error("Error", e);
            Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), e.getMessage()));
        }
        return null;
    }

    /**
     * Without relationID the type comes from metadata; with one, it comes from
     * relationObjectTypes. On a miss the server is asked. For a relation, the server answer only
     * supplies an ID, which is looked up again in metadata; that metadata instance is cached under
     * relationID, and the result is null if metadata lacks it. For a plain lookup the server
     * object is returned as received and is not cached. Server messages are only logged.
     */
    public static ObjType getObjType(Long objTypeID, Long relationID) throws Exception {
        ObjType objType;
        if (relationID == null) {
            objType = getObjTypeById(objTypeID);
        } else {
            objType = relationObjectTypes.get(relationID);
        }
        if (objType == null) {
            RequestContent content = createRequestContent(RequestType.GETOBJECTTYPE, objTypeID, Loader.getUser(), relationID);
            Long requestID = createRequest(content);
            content = getRequestResult(requestID);
            if (content != null) {
                if (content.getMessage() != null) {
                    log.error(content.getMessage());
                }
                objType = (ObjType) content.getResponseData();
            }
            if (relationID != null) {
                if (objType != null) {
                    // Replacing the server copy with the metadata instance keeps every cached
                    // relation type identical to the object other lookups return.
                    objType = getObjTypeById(objType.getId());
                    if (objType != null) {
                        relationObjectTypes.put(relationID, objType);
                    }
                }
            }
        }
        return objType;
    }

    /**
     * Case-insensitive match on system name, scanning kinds and types in metadata order and
     * returning the first hit. Any exception is logged and shown, and null is returned; this
     * includes a NullPointerException from a type whose system name is null.
     */
    public static ObjType getObjectTypeBySystemName(String systemname) {
        try {
            List<ObjTypeKind> objTypeKindsList = getObjTypeKinds(null);
            for (ObjTypeKind otk : objTypeKindsList) {
                List<ObjType> objTypes = getObjTypes(otk, null);
                for (ObjType ot : objTypes) {
                    if (ot.getSystemName().equalsIgnoreCase(systemname)) {
                        return ot;
                    }
                }
            }
        } catch (Exception e) {
            log.error("Ошибка получения объектного типа: " + systemname, e);
            Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), e.getMessage()));
        }
        return null;
    }

    /**
     * Returns -1 when no reply content arrives; a server message is thrown as an exception.
     */
    public static Long getObjectTypeByObjectId(Long objectId) throws Exception {
        Long objTypeId = -1L;
        RequestContent content = createRequestContent(RequestType.GETOBJECTTYPEBYOBJECT, Loader.getUser(), objectId);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            objTypeId = (Long) content.getResponseData();
        }
        return objTypeId;
    }

    /**
     * Linear scan over all kinds' type lists in the cached metadata. Returns null when the ID is
     * absent or the metadata is missing.
     */
    private static ObjType getObjTypeById(Long objTypeID) {
        AllMetaData data = getAllMetaData();
        if (data != null && data.getObjTypes() != null) {
            for (ArrayList<ObjType> objTypes : data.getObjTypes().values()) {
                if (objTypes != null) {
                    for (ObjType cacheObjType : objTypes) {
                        if (cacheObjType.getId().equals(objTypeID)) {
                            return cacheObjType;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first type, in metadata order, whose object attributes or list attributes
     * contain attrId. getObjIdListByMultiDictAttr relies on this to choose the type it searches.
     */
    public static ObjType getObjTypeByAttributeId(Long attrId) {
        AllMetaData data = getAllMetaData();
        if (data != null && data.getObjTypes() != null) {
            for (ArrayList<ObjType> objTypes : data.getObjTypes().values()) {
                if (objTypes != null) {
                    for (ObjType cacheObjType : objTypes) {
                        if (cacheObjType.getObjectAttributeById(attrId) != null
                                || cacheObjType.getListAttributeById(attrId) != null) {
                            return cacheObjType;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Search attributes are cached in metadata per object type ID; a type with no entry gives a
     * new empty list.
     */
    public static ArrayList<Attribute> getSearchAttributes(ObjType objType, Task task) throws Exception {
        AllMetaData data = getAllMetaData();
        if (data != null && data.getSearchAttributeMap() != null && data.getSearchAttributeMap().get(objType.getId()) != null) {
            return data.getSearchAttributeMap().get(objType.getId());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Search conditions are grouped by attribute type. This scans every group and returns the
     * first condition with a matching ID, or null for a null ID or no match.
     */
    public static SearchCondition getSearchCondition(Long id) {
        if (id != null) {
            AllMetaData data = getAllMetaData();
            if (data != null && data.getSearchConditions() != null) {
                for (HashMap<Long, SearchCondition> searchConditionMap : data.getSearchConditions().values()) {
                    for (SearchCondition searchCondition : searchConditionMap.values()) {
                        if (searchCondition.getId().equals(id)) {
                            return searchCondition;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Direct lookup when the attribute type is known; returns null if either the group or the ID
     * is missing.
     */
    public static SearchCondition getSearchCondition(int attributeType, Long id) {
        AllMetaData data = getAllMetaData();
        if (data != null && data.getSearchConditions() != null && data.getSearchConditions().get(attributeType) != null) {
            return data.getSearchConditions().get(attributeType).get(id);
        }
        return null;
    }

    /**
     * Returns -1 when no reply arrives or when the server sends a message, which is shown as a
     * warning. Being synchronized, it holds the class lock for the whole wait, so createRequest
     * calls from other threads wait as well.
     */
    public synchronized static Long getTotalActiveSessions(Task task) {
        Long count = -1L;
        RequestContent content = createRequestContent(RequestType.GETTOTALACTIVESESSIONCOUNT);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID, task);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            } else {
                count = (Long) content.getResponseData();
            }
        }
        return count;
    }

    /**
     * Same contract as getTotalActiveSessions, but the count covers the current user's sessions
     * only.
     */
    public synchronized static Long getUserActiveSessions(Task task) {
        Long count = -1L;
        RequestContent content = createRequestContent(RequestType.GETUSERACTIVESESSIONCOUNT, Loader.getUser());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID, task);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            } else {
                count = (Long) content.getResponseData();
            }
        }
        return count;
    }

    /**
     * Returns the new session ID from the server, or the sentinel "CODE_INVALID" when no reply
     * arrives or the server sends a message.
     */
    public synchronized static String addUserActiveSession(Task task) {
        String newSessionId = "CODE_INVALID";
        RequestContent content = createRequestContent(RequestType.ADDACTIVESESSION, Loader.getUser());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID, task);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            } else {
                newSessionId = (String) content.getResponseData();
            }
        }
        return newSessionId;
    }

    /**
     * Returns null on success and a localized error text otherwise. A negative ID from
     * createRequest means the session could not be opened: the flag is reset and the
     * connection-closed text returned without waiting. A server message produces the generic text
     * after the warning is shown.
     */
    public synchronized static String deleteUserActiveSession() {
        RequestContent content = createRequestContent(RequestType.DELETESESSIONACTIVITY, Loader.getUser(), Loader.getUserSessionIdCode());
        Long requestID = createRequest(content);
        if (requestID < 0 && SessionService.isSessionOpenConnectionError()) {
            SessionService.setSessionOpenConnectionError(false);
            return MessageUtil.getMessage("errorMessages", "deleteUserActiveSessionErrorConnectionClosed");
        }
        content = getRequestResult(requestID);
        if (content != null
                && content.getMessage() != null) {
            RequestContent finalContent = content;
            Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            return MessageUtil.getMessage("errorMessages", "deleteUserActiveSessionErrorOther");
        }
        return null;
    }

    /**
     * Sends with forced session creation. If the session still could not be opened, returns false
     * at once instead of polling. Otherwise returns the server's Boolean, or false when no reply
     * arrives or a message comes back.
     */
    public synchronized static boolean checkUserSessionPresence(String userSessionId) {
        boolean sessionPresent = false;
        RequestContent content = createRequestContent(RequestType.CHECKUSERSESSIONPRESENCE, Loader.getUser(), userSessionId);
        Long requestID = createRequest(content, true);
        if (SessionService.isSessionOpenConnectionError()) {
            return false;
        }
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            } else {
                sessionPresent = (Boolean) content.getResponseData();
            }
        }
        return sessionPresent;
    }

    /**
     * Same flow as checkUserSessionPresence. This request type is one that createRequest leaves
     * out of the user-activity marking.
     */
    public synchronized static boolean updateUserSessionActivity(String userSessionId) {
        boolean sessionPresent = false;
        RequestContent content = createRequestContent(RequestType.UPDATESESSIONACTIVITY, Loader.getUser(), userSessionId);
        Long requestID = createRequest(content, true);
        if (SessionService.isSessionOpenConnectionError()) {
            return false;
        }
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            } else {
                sessionPresent = (Boolean) content.getResponseData();
            }
        }
        return sessionPresent;
    }

    /**
     * Three-valued result: true or false from the server, false when no reply or no data comes
     * back, and null when the server sends a message.
     */
    public synchronized static Boolean checkIfPublicTableIsPresent(String tableName) {
        Boolean tablePresent = false;
        RequestContent content = createRequestContent(RequestType.CHECKIFPUBLICTABLEXISTS, tableName);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID, null);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
                tablePresent = null;
            } else {
                if (content.getResponseData() != null) {
                    tablePresent = (Boolean) content.getResponseData();
                }
            }
        }
        return tablePresent;
    }

    /**
     * Unlike checkIfPublicTableIsPresent, a server message gives false rather than null, so a
     * caller sees the same value for an error as for a missing function.
     */
    public synchronized static Boolean checkIfFunctionIsPresent(String packageName, String functionName) {
        Boolean tablePresent = false;
        RequestContent content = createRequestContent(RequestType.CHECKIFFUNCTIONEXISTS, packageName, functionName);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID, null);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
                tablePresent = false;
            } else {
                if (content.getResponseData() != null) {
                    tablePresent = (Boolean) content.getResponseData();
                }
            }
        }
        return tablePresent;
    }

    /**
     * Three-valued like checkIfPublicTableIsPresent: null after a server message, false when
     * nothing comes back.
     */
    public synchronized static Boolean checkIfLicenseDateExpired() {
        Boolean licenseExpired = false;
        RequestContent content = createRequestContent(RequestType.CHECKIFLICENSEEXPIRED);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID, null);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
                licenseExpired = null;
            } else {
                if (content.getResponseData() != null) {
                    licenseExpired = (Boolean) content.getResponseData();
                }
            }
        }
        return licenseExpired;
    }

    /**
     * Fetches conditions from the server rather than from the metadata copy. The warning is shown
     * on the calling thread instead of through Platform.runLater, and the response data is
     * returned even when a message came with it.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<Integer, HashMap<Long, SearchCondition>> getSearchConditions() {
        RequestContent content = new RequestContent(RequestType.GETSEARCHCONDITION, null, null);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), content.getMessage());
            }
            return (HashMap<Integer, HashMap<Long, SearchCondition>>) content.getResponseData();
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Shorthand with no list mode and no attribute subset; both are sent as null.
     */
    public static ArrayList<Obj> getObjectsList(ObjType objType, Integer pageNum, Integer pageSize,
                                                SearchParamCollection searchParamCollection, ArrayList<SortParam> sortParams)
            throws Exception {
        return getObjectsList(objType, pageNum, pageSize, searchParamCollection, sortParams, null, null);
    }

    /**
     * Returns a string map for one page of matching objects, with keys and values as the server
     * builds them. Server messages are thrown; no reply gives an empty map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getObjectsIdList(ObjType objType, Integer pageNum, Integer pageSize,
                                                SearchParamCollection searchParamCollection, ArrayList<SortParam> sortParams)
            throws Exception {
        RequestContent content = createRequestContent(RequestType.GETOOBJECTIDLIST, Loader.getUser(),
                objType, KaisaData.language, pageNum, pageSize, searchParamCollection, sortParams);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            return (HashMap<String, String>) content.getResponseData();
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Requests one page of objects for objType with the current user and language. listMode and
     * attributeIds are passed through to the server, with null meaning none. Messages become
     * exceptions; no reply yields an empty list.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Obj> getObjectsList(ObjType objType, Integer pageNum, Integer pageSize,
                                                SearchParamCollection searchParamCollection, ArrayList<SortParam> sortParams,
                                                String listMode, List<Long> attributeIds)
            throws Exception {
        RequestContent content = createRequestContent(RequestType.GETOOBJECTLIST, Loader.getUser(),
                objType, KaisaData.language, pageNum, pageSize, searchParamCollection, sortParams, listMode, attributeIds);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            return (ArrayList<Obj>) content.getResponseData();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Same request shape as getObjectsList without the attribute subset, under the combo request
     * type.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Obj> getObjectsListCombo(ObjType objType, Integer pageNum, Integer pageSize,
                                                SearchParamCollection searchParamCollection, ArrayList<SortParam> sortParams, String listMode)
            throws Exception {
        RequestContent content = createRequestContent(RequestType.GETOOBJECTLISTCOMBO, Loader.getUser(),
                objType, KaisaData.language, pageNum, pageSize, searchParamCollection, sortParams, listMode);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            return (ArrayList<Obj>) content.getResponseData();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Sends a detached copy of obj built by processObject, so the server sees the object's edited
     * values and group records merged in, together with serial and attributeId.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Obj> getObjectsListAdvanceCombo(ObjType objType, Integer pageNum, Integer pageSize,
                                                SearchParamCollection searchParamCollection, ArrayList<SortParam> sortParams, String listMode,
                                                Obj obj, Long serial, Long attributeId)
            throws Exception {

        Obj sendObj = processObject(obj);

        RequestContent content = createRequestContent(RequestType.GETOOBJECTLISTADVCOMBO, Loader.getUser(),
                objType, KaisaData.language, pageNum, pageSize, searchParamCollection, sortParams, listMode,
                sendObj, serial, attributeId);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            return (ArrayList<Obj>) content.getResponseData();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns one page of objects linked to objId through relationId, limited to the listed
     * attributes and sorted as given.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Obj> getRelationObjectsList(Long objId, Long relationId, Integer pageNum,
                                                        Integer pageSize, List<Long> attributes, List<SortParam> sortParams)
            throws Exception {
        RequestContent content = createRequestContent(RequestType.GETRELATIONS, Loader.getUser(),
                KaisaData.language, objId, relationId, pageNum, pageSize, attributes, sortParams);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            return (ArrayList<Obj>) content.getResponseData();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * An objId of -1 returns an empty list without contacting the server. The explicit language
     * lets a caller read records in a language other than the current one; the overload below uses
     * KaisaData.language.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<GroupRecord> getGroupRecordList(Long objId, Long objecttypeId, Long blockId,
                                                        Long groupId, Integer pageNum, Integer pageSize, Language language) throws Exception {
        if (objId.equals(-1L))
            return new ArrayList<>();
        RequestContent content = createRequestContent(RequestType.GETBLOCKGROUPRECORDS, Loader.getUser(),
                language, objId, objecttypeId, blockId, groupId, pageNum, pageSize);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            return (ArrayList<GroupRecord>) content.getResponseData();
        } else {
            return new ArrayList<>();
        }
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<GroupRecord> getGroupRecordList(Long objId, Long objecttypeId, Long blockId,
                                                        Long groupId, Integer pageNum, Integer pageSize) throws Exception {
        return getGroupRecordList(objId, objecttypeId, blockId, groupId, pageNum, pageSize, KaisaData.language);
    }

    /**
     * Returns the server count even after showing a message, with the warning on the calling
     * thread. Returns 0 only when no reply content arrives.
     */
    @SuppressWarnings("unchecked")
    public static Long getGroupRecordListSize(Long objId, Long groupId) {
        RequestContent content = createRequestContent(RequestType.GETBLOCKGROUPRECORDSIZE, objId, groupId);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), content.getMessage());
            }
            return (Long) content.getResponseData();
        } else {
            return 0L;
        }
    }

    /**
     * Reads from the cache when possible, without forcing a reload.
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, ViewSetting> getViewSettings(Long objTypeId, boolean list) throws Exception {
        return getViewSettings(objTypeId, list, false);
    }

    /**
     * Reads the form or list cache by objTypeId; clearCache true ignores the cached entry and
     * refetches, overwriting it. The reply list becomes a LinkedHashMap so server order is kept,
     * and two settings with the same ID throw IllegalStateException. With no reply content an
     * empty map is returned and nothing is cached, so the next call asks again.
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, ViewSetting> getViewSettings(Long objTypeId, boolean list, boolean clearCache) throws Exception {
        Map<Long, Map<Long, ViewSetting>> map = list ? listViewSettingMap : viewSettingMap;
        Map<Long, ViewSetting> viewSettings = map.get(objTypeId);
        if (clearCache) {
            viewSettings = null;
        }
        if (viewSettings == null) {
            RequestContent content = createRequestContent(RequestType.GETVIEWSETTINGLIST, Loader.getUser(), objTypeId, list);
            Long requestID = createRequest(content);
            content = getRequestResult(requestID);
            if (content != null) {
                if (content.getMessage() != null) {
                    throw new Exception(content.getMessage());
                }
                List<ViewSetting> listViewSettings = (List<ViewSetting>) content.getResponseData();
                viewSettings = listViewSettings.stream()
                        .collect(Collectors.toMap(ViewSetting::getId, vs -> vs,
                                (u, v) -> {
                                    throw new IllegalStateException(String.format("Duplicate key %s", u));
                                },
                                LinkedHashMap::new));
                map.put(objTypeId, viewSettings);
            } else {
                viewSettings = new HashMap<>();
            }
        }
        return viewSettings;
    }

    /**
     * Settings in the list reply may lack their value. The value is fetched on first use and
     * stored on the cached instance, so later calls return it without a request. An unknown ID
     * gives null.
     */
    @SuppressWarnings("unchecked")
    public static ViewSetting getViewSetting(Long objTypeId, Long viewSettingId, boolean list) throws Exception {
        Map<Long, ViewSetting> viewSettings = getViewSettings(objTypeId, list);
        ViewSetting viewSetting = viewSettings.get(viewSettingId);
        if (viewSetting != null && viewSetting.getValue() == null) {
            RequestContent content = createRequestContent(RequestType.GETVIEWSETTING, Loader.getUser(), viewSettingId);
            Long requestID = createRequest(content);
            content = getRequestResult(requestID);
            if (content != null) {
                if (content.getMessage() != null) {
                    throw new Exception(content.getMessage());
                }
                viewSetting.setValue(((ViewSetting) content.getResponseData()).getValue());
            }
        }
        return viewSetting;
    }

    /**
     * The setting returned by the server is put into the cache for its object type, in the map
     * chosen by the caller's list flag. If it is the default view, every other cached setting for
     * that type and its own list flag has its default mark cleared.
     */
    @SuppressWarnings("unchecked")
    public static ViewSetting saveViewSetting(ViewSetting viewSetting) throws Exception {
        Map<Long, Map<Long, ViewSetting>> map = viewSetting.isList() ? listViewSettingMap : viewSettingMap;
        RequestContent content = createRequestContent(RequestType.SAVEVIEWSETTING, Loader.getUser(), viewSetting);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            viewSetting = (ViewSetting) content.getResponseData();
            if (viewSetting != null && viewSetting.getId() != null) {
                Map<Long, ViewSetting> viewSettings = map.computeIfAbsent(viewSetting.getObjectTypeId(), k -> new HashMap<>());
                viewSettings.put(viewSetting.getId(), viewSetting);
                if (viewSetting.isDefaultView()) {
                    ViewSetting finalViewSetting = viewSetting;
                    getViewSettings(viewSetting.getObjectTypeId(), viewSetting.isList()).values().stream()
                            .filter(vs -> !vs.getId().equals(finalViewSetting.getId()))
                            .forEach(vs -> vs.setDefaultView(false));
                }
            }
        }
        return viewSetting;
    }

    /**
     * After a successful delete of the default view, the cache entry is set to null.
     * getViewSettings treats that as not loaded, so the call below refetches the list before the
     * deleted ID is removed from it.
     */
    @SuppressWarnings("unchecked")
    public static boolean deleteViewSetting(Long objTypeId, Long viewSettingId, boolean defaultView, boolean list) throws Exception {
        boolean result = false;
        RequestContent content = createRequestContent(RequestType.DELETEVIEWSETTING, Loader.getUser(), viewSettingId);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            result = (boolean) content.getResponseData();
            if (result) {
                if (defaultView) {
                    Map<Long, Map<Long, ViewSetting>> map = list ? listViewSettingMap : viewSettingMap;
                    map.put(objTypeId, null);
                }
                Map<Long, ViewSetting> viewSettings = getViewSettings(objTypeId, list);
                viewSettings.remove(viewSettingId);
            }
        }
        return result;
    }

    /**
     * Overload chain: a missing language defaults to KaisaData.language and a missing attribute
     * list to null, which the server receives as null.
     */
    public static Obj getObject(Long objectID, Long objTypeViewId) throws Exception {
        return getObject(objectID, objTypeViewId, null);
    }

    public static Obj getObject(Long objectID, Long objTypeViewId, List<Long> attributeIds) throws Exception {
        return getObjectByLanguage(objectID, KaisaData.language, objTypeViewId, attributeIds);
    }

    public static Obj getObjectByLanguage(Long objectID, Language language, Long objTypeViewId) throws Exception {
        return getObjectByLanguage(objectID, language, objTypeViewId, null);
    }

    /**
     * Fetches one object in the given language and view. Messages are thrown, and null is returned
     * when no reply arrives.
     */
    public static Obj getObjectByLanguage(Long objectID, Language language, Long objTypeViewId, List<Long> attributeIds)
            throws Exception {
        RequestContent content = createRequestContent(RequestType.GETOBJECT, Loader.getUser(), objectID, language,
                objTypeViewId, attributeIds);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            return (Obj) content.getResponseData();
        } else {
            return null;
        }
    }

    /**
     * The navigation result comes back as a string map; a server message is shown but the data is
     * still returned. Here the language is sent as its ID, while several other requests send the
     * Language object.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> navigateObject(Long objectId, SearchParamCollection searchParamCollection,
                                                     List<SortParam> sortParams) {
        RequestContent content = createRequestContent(RequestType.NAVIGATEOBJECT, Loader.getUser(), objectId,
                searchParamCollection, sortParams, KaisaData.language.getId());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            }
            return (Map<String, String>) content.getResponseData();
        } else {
            return null;
        }
    }

    /**
     * Returns the text value of one attribute occurrence, identified by object, attribute and
     * serial, in the current language. A warning does not stop the data from being returned.
     */
    public static String getTextAttributeValue(Long objId, Long attributeId, Long serial) {
        RequestContent content = createRequestContent(RequestType.GETTEXTVALUE, Loader.getUser(), objId, attributeId,
                serial, KaisaData.language.getId());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            }
            return (String) content.getResponseData();
        } else {
            return null;
        }
    }

    /**
     * Same request shape and error handling as getTextAttributeValue, under the full-text request
     * type.
     */
    @SuppressWarnings("unchecked")
    public static String getFullTextAttributeValue(Long objId, Long attributeId, Long serial) {
        RequestContent content = createRequestContent(RequestType.GETFULLTEXTVALUE, Loader.getUser(), objId, attributeId,
                serial, KaisaData.language.getId());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            }
            return (String) content.getResponseData();
        } else {
            return null;
        }
    }

    /**
     * The calculate methods share one shape. They send IDs with the user and, in most cases, the
     * language ID; any message is shown as a warning; the server's string map is returned, or null
     * when no reply arrives.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> calculate(Long stockId, List<Long> ids) {
        RequestContent content = createRequestContent(RequestType.CALCULATE, Loader.getUser(), stockId,
                KaisaData.language.getId(), ids);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            }
            return (Map<String, String>) content.getResponseData();
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> calculateAct(Long inventoryId) {
        RequestContent content = createRequestContent(RequestType.CALCULATEACT, Loader.getUser(), inventoryId,
                KaisaData.language.getId());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            }
            return (Map<String, String>) content.getResponseData();
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> calculateActStock(Long stockId) {
        RequestContent content = createRequestContent(RequestType.CALCULATEACTSTOCK, Loader.getUser(), stockId,
                KaisaData.language.getId());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            }
            return (Map<String, String>) content.getResponseData();
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> calculatePassport(Long archId) {
        RequestContent content = createRequestContent(RequestType.CALCULATEARCHPASSPORT, Loader.getUser(), archId,
                KaisaData.language.getId());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            }
            return (Map<String, String>) content.getResponseData();
        } else {
            return null;
        }
    }

    /**
     * This calculation sends no language ID. Its parameters go in the order archive, object,
     * activity type, indicators, passport, year.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> calculateActivity(Long archiveId, Long objectId, Long typeActivityId,
                                                        Long mainIndicatorsId, Long newPassportId, Long year) {
        RequestContent content = createRequestContent(RequestType.CALCULATEACTIVITY, Loader.getUser(), archiveId,
                objectId, typeActivityId, mainIndicatorsId, newPassportId, year);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            }
            return (Map<String, String>) content.getResponseData();
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> calculateAF5Condition(Long objectId) {
        RequestContent content = createRequestContent(RequestType.CALCULATEAF5CONDITION, Loader.getUser(), objectId,
                KaisaData.language.getId());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            }
            return (Map<String, String>) content.getResponseData();
        } else {
            return null;
        }
    }

    /**
     * Shorthand for a new object in the current language, with no property, view or text.
     */
    public static Obj getNewObject(Long objectTypeId) throws Exception {
        return getNewObjectByLanguage(objectTypeId, KaisaData.language, null, null);
    }

    public static Obj getNewObjectByLanguage(Long objectTypeId, Language language, String property, Long objTypeViewId)
            throws Exception {
        return getNewObjectByLanguageText(objectTypeId, language, property, objTypeViewId, null);
    }

    /**
     * Asks the server for a new, unsaved object. Each attribute value in the reply is also copied
     * into the edited values, so the defaults are held as edited values as well as stored values.
     * Messages are thrown; no reply gives null.
     */
    public static Obj getNewObjectByLanguageText(Long objectTypeId, Language language, String property,
            Long objTypeViewId, String text) throws Exception {
        RequestContent content = createRequestContent(RequestType.GETNEWOBJECT, Loader.getUser(), objectTypeId,
                language, property, objTypeViewId, text);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }

            Obj obj = (Obj) content.getResponseData();
            if (obj != null) {
                obj.getAttributeValues().forEach(obj::setEditedValue);
            }

            return obj;
        } else {
            return null;
        }
    }

    /**
     * Returns the server count directly. There is no message check, and no reply gives 0.
     */
    public static long getObjectsListItems(ObjType objType) {
        RequestContent content = new RequestContent(RequestType.GETOOBJECTLISTSIZE, objType, null);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            return (Long) content.getResponseData();
        } else {
            return 0;
        }
    }

    /**
     * Sends the login, password hash and server URL; AUTH requests do not mark the session active.
     * The task allows cancellation while waiting, and -1 comes back when no reply content arrives.
     */
    public static Long checkLogin(ServerParam serverParam, Task task) {
        RequestContent content = createRequestContent(RequestType.AUTH, serverParam.getLogin(), serverParam.getPasswordHash(),
                serverParam.getUrl());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID, task);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            }
            return (Long) content.getResponseData();
        } else {
            return -1L;
        }
    }

    /**
     * Marked deprecated. Returns the server's Boolean, or false when no reply arrives.
     */
    @Deprecated
    public static boolean changePassword(String password, String passwordHash, Task task) {
        RequestContent content = createRequestContent(RequestType.CHANGEPASSWORD, Loader.getUser(),
                KaisaData.language, password, passwordHash);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID, task);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            }
            return (Boolean) content.getResponseData();
        } else {
            return false;
        }
    }

    /**
     * Identifies the account by login rather than by Loader.getUser(). With no reply it returns
     * the default failure Result.
     */
    public static Result updatePassword(String login, String password, String passwordHash, Task task) {
        RequestContent content = createRequestContent(RequestType.UPDATEPASSWORD, KaisaData.language,
                login, password, passwordHash);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID, task);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            }
            return (Result) content.getResponseData();
        } else {
            // Fallback Result whose first argument is false. saveObject, the favorite methods and
            // other Result methods return the same shape when no reply arrives.
            return new Result(false, 1, new HashMap<>(), -1L, new HashMap<>());
        }
    }

    /**
     * Waits at most 50 polls, about half a second, and falls back to a User holding only the ID
     * when nothing useful returns. The warning is shown only when data also came back, since the
     * message check sits inside the data test.
     */
    public static User getUser(Long userId, Task task) {
        RequestContent content = createRequestContent(RequestType.GETUSER, userId);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID, task, 50L);
        if (content != null && content.getResponseData() != null) {
            if (content.getMessage() != null) {
                Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), content.getMessage());
            }
            return (User) content.getResponseData();
        } else {
            return new User(userId);
        }
    }

    /**
     * Sends the client version and JRE version as a two-element array. Returns the server's string
     * array, or null with no reply.
     */
    @SuppressWarnings("unchecked")
    public static String[] checkUpdate(String version, String versionJRE) {
        String[] request = new String[2];
        request[0] = version;
        request[1] = versionJRE;
        RequestContent content = new RequestContent(RequestType.CHECKUPDATE, request, null);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), content.getMessage());
            }
            return (String[]) content.getResponseData();
        } else {
            return null;
        }
    }

    /**
     * Two download paths. In zip mode the update runs through SessionService.startUpdateProcess,
     * and this thread polls KaisaUpdateClientEndpoint every 10 ms until it reports completion,
     * then returns its result. Otherwise the file bytes arrive as an ordinary reply and are
     * written to filename, relative to the working directory. In both paths Loader's download flag
     * is set for the duration.
     */
    public static boolean update(String filename, String filepath) {
        if (SessionService.isZipData()) {
            // The updater learns the target path before the transfer starts, since the update
            // endpoint receives the data.
            Updater.setUpdateFileName(filepath);
            RequestContent content = new RequestContent(RequestType.UPDATE, filename, null);
            Loader.setDownloadFile(true);
            try {
                SessionService.startUpdateProcess(content);
                while (!KaisaUpdateClientEndpoint.getComplete()) {
                    Loader.sleep(10);
                }
            } catch (IOException e) {
                Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), content.getMessage()));
            }
            // Runs after the wait or after an IOException alike, before the download flag is
            // cleared.
            SessionService.deleteReconnectHandlerProperty();
            Loader.setDownloadFile(false);
            return KaisaUpdateClientEndpoint.getResult();
        } else {
            RequestContent content = new RequestContent(RequestType.UPDATE, filename, null);
            Long requestID = createRequest(content);
            Loader.setDownloadFile(true);
            content = getRequestResult(requestID);
            Loader.setDownloadFile(false);
            if (content != null) {
                if (content.getMessage() != null) {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), content.getMessage());
                }
                // On a write failure, the partly written file is deleted and false is returned.
                // Error 22 is shown on the calling thread.
                byte[] data = (byte[]) content.getResponseData();
                File file = new File(filename);
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(data);
                    return true;
                } catch (IOException e) {
                    log.error("Error", e);
                    Dialogs.showError(22, e);
                    if (!file.delete()) {
                        log.error("Не удалось удалить файл: " + file.getAbsolutePath());
                    }
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the update description text, which getServerVersionFromUpdateDescription parses.
     */
    public static String getUpdateDescription(){
        RequestContent content = new RequestContent(RequestType.UPDATEDESCRIPTION,null,null);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null){
            if (content.getMessage() != null) {
                Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), content.getMessage());
            }
            return (String) content.getResponseData();
        } else {
            return null;
        }
    }

    /**
     * Saves the object with the current user. A server message is thrown; otherwise the Result
     * passes through CommandService.processResult before it is returned.
     */
    public static Result saveObject(Obj obj) throws Exception {
        RequestContent content = createRequestContent(RequestType.SAVEOBJECT, obj, Loader.getUser());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            return CommandService.getInstance().processResult((Result) content.getResponseData());
        }
        return new Result(false, 1, new HashMap<>(), -1L, new HashMap<>());
    }

    /**
     * Returns true on success. It throws when the reply has a message or when the processed Result
     * is unsuccessful; the error text then gets the localized error-code label and the code
     * appended.
     */
    public static boolean deleteObject(Obj obj) throws Exception {
        RequestContent content = createRequestContent(RequestType.DELETEOBJECT, Loader.getUser(), obj.getId());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            } else {
                Result result = CommandService.getInstance().processResult((Result) content.getResponseData());
                if (!result.isSuccess()) {
                    throw new Exception(result.getErrorMessage() + ".\n" + MessageUtil.getMessage("errorMessages", "errorCode")
                            + result.getErrorCode());
                } else {
                    return result.isSuccess();
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Serves report lists from KaisaData.reportList, keyed by report type and then language ID,
     * and asks the server only when the cache yields nothing for the request. Server replies are
     * appended to the cached list for that type and language, and the caller always receives a new
     * ArrayList.
     */
    public static ArrayList<ReportInfo> getReportList(User user, Long languageID, Long objTypeID, int reportType) {
        // Creates the shared cache on first use; the computeIfAbsent calls then make sure the
        // inner map and list exist.
        if (KaisaData.reportList == null) {
            KaisaData.reportList = new HashMap<>();
        }
        Map<Long, List<ReportInfo>> map = KaisaData.reportList.computeIfAbsent(reportType, k -> new HashMap<>());
        // Filter rules. A request for type 2 takes cached types 2 and 12 for any object type. Type
        // 1 takes cached types 1 and 11 whose object type ID equals objTypeID, with two nulls
        // counting as equal. Type 0 takes types 0, 1, 10 and 11 under the same object type match.
        // Any other requested type matches nothing and always goes to the server. Results are
        // sorted by getNum. Example: type 1 for object type 5 keeps (11, 5) and drops (1, 7) and
        // (2, 5).
        List<ReportInfo> reportInfos = map.computeIfAbsent(languageID, k -> new ArrayList<>());
        // Отбираем из кэша отчеты подходящих типов для данного ОТ
        List<ReportInfo> reportList = reportInfos.stream()
                .filter(reportInfo -> (reportType == 2 && (reportInfo.getReportType() == 2
                                || reportInfo.getReportType() == 12))
                        || (reportType == 1 && (reportInfo.getReportType() == 1)
                                && ((objTypeID == null
                                        && reportInfo.getObjTypeID() == null)
                                || (objTypeID != null
                                        && objTypeID.equals(reportInfo.getObjTypeID()))))
                        || (reportType == 1 && (reportInfo.getReportType() == 11)
                                && ((objTypeID == null
                                        && reportInfo.getObjTypeID() == null)
                                || (objTypeID != null
                                        && objTypeID.equals(reportInfo.getObjTypeID()))))
                        || (reportType == 0
                                && (reportInfo.getReportType() == 1
                                        || reportInfo.getReportType() == 11
                                        || reportInfo.getReportType() == 10
                                        || reportInfo.getReportType() == 0)
                                && ((objTypeID == null
                                        && reportInfo.getObjTypeID() == null)
                                || (objTypeID != null
                                        && objTypeID.equals(reportInfo.getObjTypeID())))))
                .sorted(Comparator.comparingInt(ReportInfo::getNum))
                .collect(Collectors.toList());
        // An empty match, including one left by an earlier empty server reply, sends a new request
        // on every call.
        if (reportList == null || reportList.isEmpty()) {
            RequestContent content = createRequestContent(RequestType.GETREPORTLIST, user, languageID, objTypeID, reportType);
            Long requestID = createRequest(content);
            content = getRequestResult(requestID);
            if (content != null) {
                if (content.getMessage() != null) {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), content.getMessage());
                }
                reportList = (ArrayList<ReportInfo>) content.getResponseData();
                if (reportList != null) {
                    reportInfos.addAll(reportList);
                }
            }
        }
        if (reportList != null) {
            return new ArrayList<>(reportList);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Writes the returned bytes to a temp file whose name starts with report and the ID and ends
     * in .js, and returns it. Returns null when there is no data or when file error 7 or 9 occurs.
     * A server message shows a fixed report-service warning, but any data that came back is still
     * written.
     */
    public static File getReportParametrs(Long reportID, String reportFilename, String userLogin) {
        RequestContent content = createRequestContent(RequestType.GETREPORTPARAMETRS, reportID, reportFilename, userLogin);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                Dialogs.showWarning("Подключение к сервису отчетов", "Не удалось подключиться к сервису отчетов");
            }
        }
        if (content != null && content.getResponseData() != null) {
            byte[] data = (byte[]) content.getResponseData();
            File tmpFile;
            try {
                tmpFile = File.createTempFile("report" + reportID.toString(), ".js");
            } catch (IOException e) {
                log.error("Error", e);
                Dialogs.showError(7, e);
                return null;
            }
            try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                fos.write(data);
            } catch (IOException e) {
                log.error("Error", e);
                Dialogs.showError(9, e);
                return null;
            }
            return tmpFile;
        } else {
            return null;
        }
    }

    /**
     * Starts report generation without waiting and returns the request ID, to be passed to
     * getReport(requestID, task, reportID). The current requestCount value is also sent as a
     * request parameter.
     */
    public static Long createReportRequest(Long reportID, String reportFilename, HashMap<String, Object> reportParams) {
        Loader.setUserSessionActive(true);
        RequestContent content = createRequestContent(RequestType.GETREPORT, reportID, reportFilename, reportParams,
                requestCount);
        // A session is fetched first and passed in, so createRequest uses it instead of obtaining
        // one from the counter.
        Session session = SessionService.getServerSession(null);
        return createRequest(content, session);
    }

    /**
     * Waits, with cancellation, for the reply to createReportRequest; task must not be null. If it
     * is cancelled, stopGeneratingReport asks the server to stop. The reply maps an extension to
     * file bytes, and the first key becomes the temp file suffix verbatim. For example, key ".pdf"
     * for report 42 gives a file named report42, some random digits, then .pdf.
     */
    @SuppressWarnings("unchecked")
    public static Optional<File> getReport(Long requestID, Task task, Long reportID) {
        HashMap<String, byte[]> result;
        RequestContent content = getRequestResult(requestID, task);
        if (content != null && content.getResponseData() != null && !task.isCancelled()) {
            result = (HashMap<String, byte[]>) content.getResponseData();
        } else {
            if (task.isCancelled()) {
                stopGeneratingReport(requestID);
            }
            return Optional.empty();
        }
        // An empty map means nothing was produced, so no file is created.
        if (result.isEmpty() || result.keySet().isEmpty()) {
            return Optional.empty();
        }
        String ext = result.keySet().iterator().next();
        File tmpFile;
        try {
            tmpFile = File.createTempFile("report" + reportID.toString(), ext);
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(7, e);
            return Optional.empty();
        }
        try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
            fos.write(result.get(ext));
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(9, e);
            return Optional.empty();
        }
        return Optional.of(tmpFile);
    }

    /**
     * Shows a confirmation on the calling thread and returns the server's flag. Returns false when
     * there is no reply or a message came back.
     */
    public static boolean stopGeneratingReport(Long reportRequestId) {
        RequestContent content = createRequestContent(RequestType.STOP_GENERATE_REPORT, reportRequestId);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null && content.getMessage() == null) {
            Dialogs.showWarning("Отмена генерации отчета", "Генерация отчета остановлена");
            return (boolean) content.getResponseData();
        }
        return false;
    }

    /**
     * Synchronous variant that sends and waits in one call. The wait itself ignores the task, so
     * cancellation is checked only after the reply. A STOPTASK request then names the job as the
     * session ID followed by the request ID; for example, session "a1" and ID 37 give "a137".
     * Returns null rather than an empty Optional.
     */
    @SuppressWarnings("unchecked")
    public static File getReport(Long reportID, String reportFilename, HashMap<String, Object> reportParam, Task task) {
        RequestContent content = createRequestContent(RequestType.GETREPORT, reportID, reportFilename, reportParam);
        Session session = SessionService.getServerSession(null);
        Long requestID = createRequest(content, session);
        content = getRequestResult(requestID);
        HashMap<String, byte[]> result;
        if (content != null && content.getResponseData() != null && !task.isCancelled()) {
            result = (HashMap<String, byte[]>) content.getResponseData();
        } else {
            if (task.isCancelled()) {
                stopTask(session.getId() + requestID);
            }
            return null;
        }
        if (result.isEmpty() || result.keySet().isEmpty()) {
            return null;
        }
        String ext = result.keySet().iterator().next();
        File tmpFile;
        try {
            tmpFile = File.createTempFile("report" + reportID.toString(), ext);
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(7, e);
            return null;
        }
        try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
            fos.write(result.get(ext));
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(9, e);
            return null;
        }
        return tmpFile;
    }

    /**
     * Sent without waiting; the request is registered and sent, but its reply is not read here.
     */
    public static void stopTask(String taskName) {
        RequestContent content = new RequestContent(RequestType.STOPTASK, taskName, null);
        createRequest(content);
    }

    /**
     * Shorthand with no list mode.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<SearchResult> getSearchResults(ObjType objType,
                                                           SearchParamCollection searchParamCollection, Task task) throws Exception {
        return getSearchResults(objType, searchParamCollection, null, task);
    }

    /**
     * Runs a search that can be cancelled through the task. Messages are thrown; no reply gives an
     * empty list.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<SearchResult> getSearchResults(ObjType objType,
                                                           SearchParamCollection searchParamCollection, String listMode, Task task) throws Exception {
        RequestContent content = createRequestContent(RequestType.GETSEARCHRESULTLIST, Loader.getUser(), objType,
                KaisaData.language, searchParamCollection, listMode);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID, task);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            return (ArrayList<SearchResult>) content.getResponseData();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Builds a detached object for the server. For a group record, the fields come from its parent
     * object. Attribute values are copied first and edited values after, so an edited value
     * replaces the stored one for the same key. processGroupRecords then gets the original record
     * so it can be placed in the group map. A null obj is sent as an empty object in the current
     * language.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<SearchResult> getSearchResultsCombo(ObjType objType,
                                                                SearchParamCollection searchParamCollection, String listMode,
                                                                Obj obj, Long serial, Long attributeId, Task task)
            throws Exception {
        Obj sendObj;
        if (obj != null) {
            Obj objOriginal = obj;
            if (obj instanceof GroupRecord) {
                obj = ((GroupRecord) obj).getObj();
            }
            sendObj = new Obj(obj.getId(), obj.getParentId(), obj.getLanguageId(), obj.getObjTypeId(), true);
            obj.getAttributeValues().forEach(sendObj::setValue);
            obj.getEditedValues().forEach(sendObj::setValue);
            sendObj.setGroupRecordValues(obj.getGroupRecordValues());
            sendObj = processGroupRecords(objOriginal, sendObj);
        } else {
            sendObj = new Obj(null, null, KaisaData.language.getId(), null, true);
        }

        RequestContent content = createRequestContent(RequestType.GETSEARCHRESULTLISTADVCOMBO, Loader.getUser(),
                objType, KaisaData.language, searchParamCollection, listMode, sendObj, serial, attributeId);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID, task);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            return (ArrayList<SearchResult>) content.getResponseData();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Same object copy as getSearchResultsCombo, except that a group record is not unwrapped to
     * its parent, so its own fields are used. A server message gives an empty list after the
     * warning.
     */
    @SuppressWarnings("unchecked")
    public static List<SearchParam> getAdvanceComboSearchParams(Obj obj, Long serial, Long attributeId) {
        Obj sendObj;
        if (obj != null) {
            sendObj = new Obj(obj.getId(), obj.getParentId(), obj.getLanguageId(), obj.getObjTypeId(), true);
            obj.getAttributeValues().forEach(sendObj::setValue);
            obj.getEditedValues().forEach(sendObj::setValue);
            sendObj.setGroupRecordValues(obj.getGroupRecordValues());
            sendObj = processGroupRecords(obj, sendObj);
        } else {
            sendObj = new Obj(null, null, KaisaData.language.getId(), null, true);
        }

        RequestContent content = createRequestContent(RequestType.GETADVANCECOMBOSEARCHPARAMS, Loader.getUser(),
                KaisaData.language, sendObj, serial, attributeId);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
                return new ArrayList<>();
            }
            return (ArrayList<SearchParam>) content.getResponseData();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns relation headers for objId in the given view, limited to the listed relations.
     * Messages are thrown; no reply gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<RelationHeader> getRelationHeaderList(Long objId, Long otViewId, List<Long> relations)
            throws Exception {
        RequestContent content = createRequestContent(RequestType.GETRELATIONHEADERS, Loader.getUser(),
                KaisaData.language, objId, otViewId, relations);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            return (ArrayList<RelationHeader>) content.getResponseData();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Reads a named Properties bundle stored on the server for the current user; an empty
     * Properties stands in for a missing reply.
     */
    public static Properties getUserData(String propertyName) {
        RequestContent content = createRequestContent(RequestType.GETUSERPROPERTIES, Loader.getUser(), propertyName);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            }
            return (Properties) content.getResponseData();
        } else {
            return new Properties();
        }
    }

    /**
     * Stores the bundle under propertyName. Returns the server's Boolean, or false without a
     * reply.
     */
    public static boolean saveUserData(String propertyName, Properties properties) {
        RequestContent content = createRequestContent(RequestType.SAVEUSERPPROPERTIES, Loader.getUser(), propertyName,
                properties);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            }
            return (Boolean) content.getResponseData();
        } else {
            return false;
        }
    }

    /**
     * Reads default attribute values saved under "object_attribute_value". The language-specific
     * key is processed first and the plain object type key second, so for the same attribute the
     * plain value wins. Example: object type 12 and language 3 read "12:3" and then "12"; a null
     * language reads "12:null".
     */
    public static HashMap<Long, String> getDefaultValues(Long objTypeId, Long languageId) {
        HashMap<Long, String> hashMap = new HashMap<>();
        if (objTypeId != null) {
            Properties properties = SettingsUtil.getUserData("object_attribute_value");
            processProperty(properties.get(objTypeId.toString() + ":" + languageId), hashMap);
            processProperty(properties.get(objTypeId.toString()), hashMap);
        }
        return hashMap;
    }

    /**
     * Same two-key order as getDefaultValues, building a map from group ID to serial to attribute
     * ID to value.
     */
    public static HashMap<Long, HashMap<Integer, HashMap<Long, String>>> getDefaultGroupValues(Long objTypeId, Long languageId) {
        HashMap<Long, HashMap<Integer, HashMap<Long, String>>> hashMap = new HashMap<>();
        if (objTypeId != null) {
            Properties properties = SettingsUtil.getUserData("object_attribute_value");
            processGroupProperty(properties.get(objTypeId.toString() + ":" + languageId), hashMap);
            processGroupProperty(properties.get(objTypeId.toString()), hashMap);
        }
        return hashMap;
    }

    /**
     * Expects XML with attribute elements that carry id and value. Empty text, or text for which
     * XMLWorker returns no document, leaves the map unchanged.
     */
    private static void processProperty(Object property, Map<Long, String> hashMap) {
        if (property != null && !((String) property).isEmpty()) {
            Document doc = XMLWorker.getDocumentFromString((String) property);
            if (doc != null) {
                NodeList attributeList = doc.getElementsByTagName("attribute");
                processDictionaryProperty(attributeList, hashMap);
            }
        }
    }

    /**
     * Walks group elements, then serial elements inside each, then grattribute elements, using
     * computeIfAbsent so that both property keys add to the same group and serial maps. An id
     * attribute that is not numeric throws NumberFormatException.
     */
    private static void processGroupProperty(Object property, Map<Long, HashMap<Integer, HashMap<Long, String>>> hashMap) {
        if (property != null && !((String) property).isEmpty()) {
            Document doc = XMLWorker.getDocumentFromString((String) property);
            if (doc != null) {
                NodeList groupList = doc.getElementsByTagName("group");
                if (groupList != null) {
                    for (int i = 0; i < groupList.getLength(); i++) {
                        Element group = (Element) groupList.item(i);
                        Long groupId = Long.parseLong(group.getAttribute("id"));
                        HashMap<Integer, HashMap<Long, String>> serialMap = hashMap.computeIfAbsent(groupId, k -> new HashMap<>());
                        // getElementsByTagName searches all descendants, not only direct children,
                        // so serial elements nested deeper are found as well.
                        NodeList serialList = group.getElementsByTagName("serial");
                        if (serialList != null) {
                            for (int j = 0; j < serialList.getLength(); j++) {
                                Element serial = (Element) serialList.item(j);
                                Integer serialId = Integer.parseInt(serial.getAttribute("id"));
                                HashMap<Long, String> valueMap = serialMap.computeIfAbsent(serialId, k -> new HashMap<>());
                                NodeList attributeList = serial.getElementsByTagName("grattribute");
                                processDictionaryProperty(attributeList, valueMap);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A later element with the same id overwrites an earlier one. A missing value attribute yields
     * the empty string, as the DOM returns for absent attributes.
     */
    private static void processDictionaryProperty(NodeList attributeList, Map<Long, String> valueMap) {
        if (attributeList != null) {
            for (int g = 0; g < attributeList.getLength(); g++) {
                Element attribute = (Element) attributeList.item(g);
                Long id = Long.parseLong(attribute.getAttribute("id"));
                String value = attribute.getAttribute("value");
                valueMap.put(id, value);
            }
        }
    }

    //Сохраняем файл на сервер
    public static boolean saveFile(Long objID, Long attributeID, Long serialNumber, Long storageID, File file,
            Long objTypeID, Integer pNumber, String fileName) throws Exception {
        // Uploads a file over the file session and blocks until the file endpoint stops listing
        // it. A missing file returns false. An empty file shows a warning and returns false before
        // any upload state is registered.
        if (file.exists()) {

            if (file.length() == 0) {
                Platform.runLater(
                        () -> Dialogs.showWarning("Ошибка!", "Невозможно загрузить пустой файл!"));
                return false;
            }

            // Key for this upload in the file endpoint's sets, built as object_attribute_serial,
            // for example "101_7_2". It is placed in both the load set and the not-done set before
            // anything is sent.
            String filemeta = objID + "_" + attributeID + "_" + serialNumber;
            KaisaFileClientEndpoint.addLoadFileSet(filemeta);
            String filePath = file.getAbsolutePath();
            KaisaFileClientEndpoint.addNotDoneFileSet(filemeta, filePath);
            RequestContent content = createRequestContent(RequestType.SAVEFILE, objID, attributeID, serialNumber,
                    Loader.getUser(), file.getName(), storageID, objTypeID, filePath, file.lastModified(), pNumber, fileName);
            try {
                Loader.setUserSessionActive(true);
                // The request header opens a partial binary message (last is false), and the file
                // chunks below continue that same message. A failure here returns false with the
                // sets left as registered.
                SessionService.getFileSession().getBasicRemote().sendBinary(Converter.convertObjectToByteBuffer(content), false);
            } catch (IOException e) {
                //При ошибке передачи информации на сервер - выходим
                log.error(e.getMessage());
                return false;
            }

            long downloadSize = 0;
            // The progress denominator is the size plus a fifth, so sending alone tops out near 83
            // percent and the bar reaches 1 only once the server finishes. For 10,000,000 bytes
            // the size is 12,000,000, and the last chunk shows 0.833.
            long size = file.length() + file.length() / 5;
            DownloadData data = new DownloadData(file.getName(), filePath, file.length(), DownloadData.UPLOAD);
            Platform.runLater(() -> Loader.addDownloadData(data));
            byte tmp[] = new byte[1024 * 1024];
            try (FileInputStream fis = new FileInputStream(file)) {
                int count;
                // Reads 1 MiB at a time; a chunk is marked last when available reports no bytes
                // left. Each chunk refreshes user activity, so the session stays marked active
                // during a long upload.
                while ((count = fis.read(tmp)) != -1) {
                    Loader.setUserSessionActive(true);
                    byte toSend[] = new byte[count];
                    System.arraycopy(tmp, 0, toSend, 0, count);
                    SessionService.getFileSession().getBasicRemote().sendBinary(ByteBuffer.wrap(toSend), fis.available() == 0);
                    downloadSize += count;
                    long finalDowloadSize = downloadSize;
                    Platform.runLater(() -> data.setProgress((double) finalDowloadSize / size));
                }
                //Ждем окончания передачи данных
                while (KaisaFileClientEndpoint.isLoadFileSetContain(filemeta)) {
                    Loader.setUserSessionActive(true);
                    Loader.sleep(500);
                }
                // Reached once the file endpoint no longer lists filemeta, which is checked every
                // 500 ms. Success means the upload is absent from the not-done set.
                Platform.runLater(() -> data.setProgress(1));
                return !KaisaFileClientEndpoint.fileIsNotDone(filemeta, filePath);
            } catch (IOException e) {
                log.error(e.getMessage());
                // An I/O failure puts the upload back into the not-done set, so later checks see
                // it as failed.
                KaisaFileClientEndpoint.addNotDoneFileSet(filemeta, filePath);
                return false;
            }
        }
        return false;
    }

    /**
     * Asks the server over the file session, as a text message, to stop the upload with the given
     * ID. Failures are only logged.
     */
    public static void stopSendFile(String uploadFileID) {
        Loader.setUserSessionActive(true);
        try {
            SessionService.getFileSession().getBasicRemote().sendText("stop send file-" + uploadFileID);
        } catch (IOException e) {
            //При ошибке передачи информации на сервер - выходим
            log.error(e.getMessage());
        }
    }

    //Получаем файл с сервера
    public static void getFile(Long objId, Long attributeId, long serialNumber, String filename, String ext,
            boolean open) throws Exception {
        // Sent without waiting over the file session; the reply is handled outside this method.
        RequestContent content = createRequestContent(RequestType.GETFILE, objId, attributeId, serialNumber, filename,
                ext, open);
        SessionService.getFileSession().getBasicRemote().sendBinary(Converter.convertObjectToByteBuffer(content));
    }

    //Получаем файл с сервера по HTTP
    public static void getFileByHttp(Long objId, Long attributeId, Long serialNumber, File newFile,
            String ext, boolean open) throws Exception {

        // The HTTP variants hand the work to GetFileTask on Loader's executor and return
        // immediately.
        Task<String> task = new GetFileTask(objId, attributeId, serialNumber, newFile, ext, open);

        Loader.execute(task);
    }

    public static void getPreviewFileByHttp(Long objId, Long attributeId, Long serialNumber, File newFile,
                                     String ext, String previewFileSize) throws Exception {

        Task<String> task = new GetFileTask(objId, attributeId, serialNumber, newFile, ext, previewFileSize);

        Loader.execute(task);
    }

    public static void getFileWithStampByHttp(Long objId, Long attrId, Long serial, File newFile,
                                                     String ext, Map<String, String> certInfo) {

        // Same GetFileTask with open false, an extra true flag and the certificate details passed
        // through.
        Task<String> task = new GetFileTask(objId, attrId, serial, newFile, ext, false, true, certInfo);

        Loader.execute(task);
    }

    //Получаем Zip архив с сервера
    public static void getZip(Long objId, Long attributeId, String filename) throws Exception {
        // Sent on the file session without waiting, like getFile.
        RequestContent content = createRequestContent(RequestType.GETZIP, Loader.getUser(), objId, attributeId, filename);
        SessionService.getFileSession().getBasicRemote().sendBinary(Converter.convertObjectToByteBuffer(content));
    }

    public static void getZipByHttp(Long objId, Long attributeId, File file) throws Exception {
        Task<String> task = new GetZipTask(objId, attributeId, file);
        Loader.execute(task);
    }

    //Получаем изображение с сервера
    public static byte[] getImage(Long objId, Long attributeId, Long serialNumber, String ext) throws Exception {
        // Returns image bytes. A server message is logged unless the extension is a video type.
        // ext may be a bare extension or a name containing dots, and only the part after the last
        // dot is tested, so "clip.mp4" is checked as "mp4". Data is returned even when a message
        // came with it.
        RequestContent content = createRequestContent(RequestType.GETIMAGE, objId, attributeId, serialNumber, ext);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                String message = content.getMessage();
                //Для видеофайлов ошибку не логируем
                if (!FileUtil.isVideoFile(ext.contains(".") ? ext.substring(ext.lastIndexOf(".") + 1) : ext)) {
                    log.error(message);
                }
            }
            return (byte[]) content.getResponseData();
        } else {
            return null;
        }
    }

    public static byte[] convertImage(Long objId, Long attributeId, long serialNumber, String ext) throws Exception {
        // Same request shape as getImage without the video exemption; messages are always logged.
        RequestContent content = createRequestContent(RequestType.СONVERTIMAGE, objId, attributeId, serialNumber, ext);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                log.error(content.getMessage());
            }
            return (byte[]) content.getResponseData();
        } else {
            return null;
        }
    }

    //Получаем количество страниц PDF
    public static Integer getPDFPageCount(Long objId, Long attributeId, Long serialNumber, Long storageId) throws Exception {
        // Returns 0 only when there is no reply; a message is shown, but the server count is still
        // returned.
        RequestContent content = createRequestContent(RequestType.GETPDFPAGECOUNT, objId, attributeId, serialNumber,
                storageId);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            }
            return (Integer) content.getResponseData();
        } else {
            return 0;
        }
    }

    /**
     * Tells the server to clear its cache without waiting, and clears only the local view-setting
     * caches. Metadata, relation types, settings, cached reports and the getYes value stay as they
     * are.
     */
    public static void clearCache(User user) {
        RequestContent content = new RequestContent(RequestType.CLEARCACHE, user, null);
        createRequest(content);
        clearViewSettingMaps();
    }

    public static void clearViewSettingMaps() {
        listViewSettingMap.clear();
        viewSettingMap.clear();
    }

    /**
     * Messages are only logged here, as in getKaisaInfo and getAllProperties; no reply gives null.
     */
    public static UserRole getDefaultRole(Long userID) {
        RequestContent content = new RequestContent(RequestType.GETDEFAULTROLE, userID, null);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                log.error(content.getMessage());
            }
            return (UserRole) content.getResponseData();
        } else {
            return null;
        }
    }

    public static KaisaInfo getKaisaInfo(Long userID) {
        RequestContent content = new RequestContent(RequestType.GETKAISAINFO, userID, null);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                log.error(content.getMessage());
            }
            return (KaisaInfo) content.getResponseData();
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getAllProperties() {
        RequestContent content = createRequestContent(RequestType.GETALLPROPERTIES, Loader.getUser());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                log.error(content.getMessage());
            }
            return (Map<String, String>) content.getResponseData();
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Success depends on a blank error message in the processed Result, not on isSuccess as in
     * deleteObject. A non-blank message is thrown together with the error code.
     */
    public static boolean replaceLinks(List<Long> oldObjectIDs, Obj newObject, Boolean delete) throws Exception {
        RequestContent content = createRequestContent(RequestType.REPLACELINKS, Loader.getUser(), oldObjectIDs,
                newObject, delete);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            } else {
                Result result = CommandService.getInstance().processResult((Result) content.getResponseData());
                if (result.getErrorMessage() != null && !result.getErrorMessage().trim().isEmpty()) {
                    throw new Exception(result.getErrorMessage() + ".\n" + MessageUtil.getMessage("errorMessages", "errorCode")
                            + result.getErrorCode());
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies obj's values to the selected IDs. The overload taking a SearchParamCollection sends
     * the search instead, under the BULKEDIT request type.
     */
    public static boolean bulkEdit(Obj obj, List<Long> selectedItemIds) throws Exception {
        RequestContent content = createRequestContent(RequestType.BULKEDIT_SELECTED, Loader.getUser(),
                KaisaData.language.getId(), obj, selectedItemIds);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            } else {
                Result result = CommandService.getInstance().processResult((Result) content.getResponseData());
                if (result.getErrorMessage() != null && !result.getErrorMessage().trim().isEmpty()) {
                    throw new Exception(result.getErrorMessage() + ".\n" + MessageUtil.getMessage("errorMessages", "errorCode")
                            + result.getErrorCode());
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean bulkEdit(Obj obj, SearchParamCollection searchParamCollection) throws Exception {
        RequestContent content = createRequestContent(RequestType.BULKEDIT, Loader.getUser(),
                KaisaData.language.getId(), obj, searchParamCollection);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            } else {
                Result result = CommandService.getInstance().processResult((Result) content.getResponseData());
                if (result.getErrorMessage() != null && !result.getErrorMessage().trim().isEmpty()) {
                    throw new Exception(result.getErrorMessage() + ".\n" + MessageUtil.getMessage("errorMessages", "errorCode")
                            + result.getErrorCode());
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends only the type ID, the language ID and a null third argument; idOTView is not part of
     * the request.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<SortParam> getSortOrder(Long objectTypeID, Long idOTView) {
        RequestContent content = createRequestContent(RequestType.GETSORTORDER, objectTypeID,
                KaisaData.language.getId(), null);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), content.getMessage());
            }
            return (ArrayList<SortParam>) content.getResponseData();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * The favorite getters show a message on the calling thread and still return the data; no
     * reply gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<ObjType> getFavoriteOTList(boolean common) {
        RequestContent content = createRequestContent(RequestType.FAVORITEGETOTLIST, Loader.getUser(),
                KaisaData.language, common);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), content.getMessage());
            }
            return (ArrayList<ObjType>) content.getResponseData();
        } else {
            return new ArrayList<>();
        }
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<Favorite> getFavoriteList(Long objectTypeID, boolean common) {
        RequestContent content = createRequestContent(RequestType.FAVORITEGETLIST, Loader.getUser(), objectTypeID,
                KaisaData.language, common);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), content.getMessage());
            }
            return (ArrayList<Favorite>) content.getResponseData();
        } else {
            return new ArrayList<>();
        }
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<Obj> getFavoriteObjList(Long favoriteID, ArrayList<SortParam> sortParams, Long otView,
            Integer page, Integer size) {
        RequestContent content = createRequestContent(RequestType.FAVORITEGETOBJECTLIST, Loader.getUser(),
                KaisaData.language, favoriteID, sortParams, otView, page, size);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), content.getMessage());
            }
            return (ArrayList<Obj>) content.getResponseData();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * The favorite mutations share one pattern. A message is thrown; otherwise the Result goes
     * through CommandService.processResult; no reply gives the default failure Result. The
     * argument order differs from one request type to the next.
     */
    public static Result updateFavorite(Favorite favorite) throws Exception {
        RequestContent content = createRequestContent(RequestType.FAVORITEUPDATE, favorite, Loader.getUser());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            } else {
                return CommandService.getInstance().processResult((Result) content.getResponseData());
            }
        }
        return new Result(false, 1, new HashMap<>(), -1L, new HashMap<>());
    }

    public static Result deleteFavorite(Long favoriteID) throws Exception {
        RequestContent content = createRequestContent(RequestType.FAVORITEDELETE, favoriteID, Loader.getUser());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            } else {
                return CommandService.getInstance().processResult((Result) content.getResponseData());
            }
        }
        return new Result(false, 1, new HashMap<>(), -1L, new HashMap<>());
    }

    public static Result copyFavorite(Long favoriteID) throws Exception {
        RequestContent content = createRequestContent(RequestType.FAVORITECOPY, favoriteID, Loader.getUser());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            } else {
                return CommandService.getInstance().processResult((Result) content.getResponseData());
            }
        }
        return new Result(false, 1, new HashMap<>(), -1L, new HashMap<>());
    }

    public static Result addObjectToFavorite(Long objID, Long favoriteID, Long serial) throws Exception {
        RequestContent content = createRequestContent(RequestType.FAVORITEADDOBJECT, favoriteID, objID, serial,
                Loader.getUser());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            } else {
                return CommandService.getInstance().processResult((Result) content.getResponseData());
            }
        }
        return new Result(false, 1, new HashMap<>(), -1L, new HashMap<>());
    }

    public static Result addObjectListToFavorite(Long favoriteID, SearchParamCollection searchParamCollection,
            ArrayList<SortParam> sortParams) throws Exception {
        RequestContent content = createRequestContent(RequestType.FAVORITEADDOBJECTLIST, favoriteID,
                searchParamCollection, sortParams, Loader.getUser());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            } else {
                return CommandService.getInstance().processResult((Result) content.getResponseData());
            }
        }
        return new Result(false, 1, new HashMap<>(), -1L, new HashMap<>());
    }

    /**
     * The hash and signature setters return the raw Result without CommandService processing.
     */
    public static Result setHash(Long objId, Long attributeId, Long serial, String hash) throws Exception {
        RequestContent content = createRequestContent(RequestType.SETHASH, Loader.getUser(), objId, attributeId, serial,
                hash);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            } else {
                return (Result) content.getResponseData();
            }
        }
        return new Result(false, 1, new HashMap<>(), -1L, new HashMap<>());
    }

    public static String getHash(Long objId, Long attributeId, Long serial) throws Exception {
        RequestContent content = createRequestContent(RequestType.GETHASH, Loader.getUser(), objId, attributeId, serial);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            } else {
                return (String) content.getResponseData();
            }
        }
        return null;
    }

    public static Result setSignature(Long objId, Long attributeId, Long serial, String signature) throws Exception {
        RequestContent content = createRequestContent(RequestType.SETSIGNATURE, Loader.getUser(), objId, attributeId,
                serial, signature);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            } else {
                return (Result) content.getResponseData();
            }
        }
        return new Result(false, 1, new HashMap<>(), -1L, new HashMap<>());
    }

    /**
     * Unlike getHash, a server message gives null instead of an exception, and an empty signature
     * string also maps to null.
     */
    public static String getSignature(Long objId, Long attributeId, Long serial) throws Exception {
        RequestContent content = createRequestContent(RequestType.GETSIGNATURE, Loader.getUser(), objId, attributeId,
                serial);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                return null;
            } else {
                String sign = (String) content.getResponseData();
                return sign.equals("") ? null : sign;
            }
        }
        return null;
    }

    /**
     * Returns the group rights for objId. A message is shown and the data is still returned; no
     * reply gives null.
     */
    public static GroupRights getGroupRights(Long objId) throws Exception {
        RequestContent content = createRequestContent(RequestType.GETGROUPRIGHTS, Loader.getUser(), objId);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            }
            return (GroupRights) content.getResponseData();
        } else {
            return null;
        }
    }

    public static Result deleteObjectFromFavorite(Long objID, Long favoriteID) throws Exception {
        RequestContent content = createRequestContent(RequestType.FAVORITEDELETEOBJECT, favoriteID, objID,
                Loader.getUser());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            } else {
                return CommandService.getInstance().processResult((Result) content.getResponseData());
            }
        }
        return new Result(false, 1, new HashMap<>(), -1L, new HashMap<>());
    }

    public static Result deleteAllObjectFromFavorite(Long favoriteID) throws Exception {
        RequestContent content = createRequestContent(RequestType.FAVORITEDELETEALLOBJECT, favoriteID, Loader.getUser());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            } else {
                return CommandService.getInstance().processResult((Result) content.getResponseData());
            }
        }
        return new Result(false, 1, new HashMap<>(), -1L, new HashMap<>());
    }

    /**
     * Overload chain: complete defaults to true and attributeAction to null.
     */
    public static Result processAction(String actionName, LinkedHashMap<String, String> values, WaitPane pane)
            throws Exception {
        return processAction(actionName, values, pane, true);
    }

    public static Result processAction(String actionName, LinkedHashMap<String, String> values, WaitPane pane,
            boolean complete) throws Exception {
        return processAction(actionName, values, pane, complete, null);
    }

    /**
     * If values holds the key "usingSearchList" and the pane is an ObjectsListPane, the action
     * targets the pane's current search and sort order; otherwise only the action name and values
     * are sent. With complete true, CommandService gets the pane and attribute action before it
     * processes the Result. With false, both are reset to null and the raw Result is returned.
     * CommandService is a shared instance, so these settings stay in effect for later
     * processResult calls.
     */
    public static Result processAction(String actionName, LinkedHashMap<String, String> values, WaitPane pane,
            boolean complete, AttributeAction attributeAction) throws Exception {
        RequestContent content;
        if (values.containsKey("usingSearchList") && (pane instanceof ObjectsListPane)) {
            SearchParamCollection searchParamCollection = ((ObjectsListPane) pane).getSearchParamCollection();
            List<SortParam> sortParams = ((ObjectsListPane) pane).getSortParams();
            content = createRequestContent(RequestType.PROCESSSEARCHLISTACTION, Loader.getUser(),
                    KaisaData.language, actionName, values, searchParamCollection, sortParams);
        } else {
            content = createRequestContent(RequestType.PROCESSACTION, Loader.getUser(), KaisaData.language,
                    actionName, values);
        }
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            } else {
                if (complete) {
                    return CommandService.getInstance().setPane(pane).setAttributeAction(attributeAction)
                            .processResult((Result) content.getResponseData());
                } else {
                    CommandService.getInstance().setPane(null).setAttributeAction(null);
                    return (Result) content.getResponseData();
                }
            }
        }
        return new Result(false, 1, new HashMap<>(), -1L, new HashMap<>());
    }

    /**
     * Only the pane is set on CommandService, so an attribute action left by an earlier
     * processAction call stays in place.
     */
    public static Result processBarcode(String text, Long objTypeId, WaitPane pane) throws Exception {
        RequestContent content = createRequestContent(RequestType.PROCESSBARCODE, Loader.getUser(), objTypeId,
                KaisaData.language, text);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            } else {
                return CommandService.getInstance().setPane(pane).processResult((Result) content.getResponseData());
            }
        } else {
            return new Result(false, 1, new HashMap<>(), -1L, new HashMap<>());
        }
    }

    /**
     * Failures are only logged: an unsuccessful Result and a server message each produce their own
     * log line.
     */
    public static void sendStatistics(String statistics) {
        RequestContent content = createRequestContent(RequestType.SENDSTATISTICS, Loader.getUser(), statistics);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getResponseData() != null && !((Result) content.getResponseData()).isSuccess()) {
                log.error("Ошибка отправки статистики: " + ((Result) content.getResponseData()).getErrorMessage());
            }
            if (content.getMessage() != null) {
                log.error("Ошибка отправки статистики: " + content.getMessage());
            }
        }
    }

    /**
     * Fetched once and kept in yes; if the fetch yields null, later calls ask again.
     */
    public static Long getYes() {
        if (yes == null) {
            RequestContent content = createRequestContent(RequestType.GETYES, Loader.getUser());
            Long requestID = createRequest(content);
            content = getRequestResult(requestID);
            if (content != null) {
                if (content.getMessage() != null) {
                    RequestContent finalContent = content;
                    Platform.runLater(
                            () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"),
                                    finalContent.getMessage()));
                }
                yes = (Long) content.getResponseData();
            }
        }
        return yes;
    }

    public static Long getObjectBySystemname(String objectTypeSystemname, String systemname) {
        RequestContent content = createRequestContent(RequestType.GETOBJECTBYSYSTEMNAME, Loader.getUser(),
                objectTypeSystemname, systemname);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            }
            return (Long) content.getResponseData();
        } else {
            return null;
        }
    }

    //Получаем текст необходимой страницы
    public static String getPDFPageText(Long objId, Long attributeId, Long serialNumber, Long storageId, int page, int getFullText,
                                        boolean callOcr) throws Exception {
        // Returns the text of one page of a stored file; getFullText and callOcr are passed
        // through unchanged. A message is shown and the data is still returned.
        RequestContent content = createRequestContent(RequestType.GETPDFPAGETEXT, objId, attributeId, serialNumber,
                storageId, page, getFullText, callOcr);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            }
            return (String) content.getResponseData();
        } else {
            return null;
        }
    }

    /**
     * Returns the text for the page range from startPage to endPage as sent; the int flags are
     * passed through as given.
     */
    public static String getPDFTomeText(Long objId, Long attributeId, Long serialNumber, Long storageId, int startPage, int endPage,
                                        int getFullText, int usePdfTextUtil) throws Exception {
        RequestContent content = createRequestContent(RequestType.GETPDFTOMETEXT, objId, attributeId, serialNumber,
                storageId, startPage, endPage, getFullText, usePdfTextUtil);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            }
            return (String) content.getResponseData();
        } else {
            return null;
        }
    }

    /**
     * Returns the outline of a stored PDF as a Swing tree node, built by the server.
     */
    public static DefaultMutableTreeNode getPDFContent(Long objId, Long attributeId, Long serialNumber, Long storageId) throws Exception {
        RequestContent content = createRequestContent(RequestType.GETPDFCONTENT, objId, attributeId, serialNumber, storageId);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage())
                );
            }
            return (DefaultMutableTreeNode) content.getResponseData();
        } else {
            return null;
        }
    }

    /**
     * Saves the full PDF text of the object in the given language. A message is thrown; otherwise
     * the Result is processed by CommandService.
     */
    public static Result saveFullPDFText(Long objId, Language language) throws Exception {
        RequestContent content = createRequestContent(RequestType.SAVEFULLPDFTEXT, objId, Loader.getUser(), language);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            } else {
                return CommandService.getInstance().processResult((Result) content.getResponseData());
            }
        }
        return new Result(false, 1, new HashMap<>(), -1L, new HashMap<>());
    }

    /**
     * Passes the service URL and info string to the server and returns the recognized text, or
     * null without a reply.
     */
    public static String getTesseractImageText(String tesseractServiceUrl, String infoList) throws Exception {
        RequestContent content = createRequestContent(RequestType.GETTESSERACTTEXT, tesseractServiceUrl, infoList);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage())
                );
            }
            return (String) content.getResponseData();
        } else {
            return null;
        }
    }

    /**
     * Builds the settings cache key. For example, ("filter", 15) gives "filter_15", and a null
     * type ID gives "filter_null".
     */
    private static String getSettingKey(String settingType, Long objTypeId) {
        return settingType + "_" + (objTypeId != null ? objTypeId.toString() : "null");
    }

    private static Map<String,Map<Long,Setting>> getRoleMap(final UserRole role) {
        return rolesSettingMap.computeIfAbsent(role.getId(), k -> new HashMap<>());
    }

    /**
     * Role settings and user settings live in separate caches; a non-null role selects both the
     * role cache and the role request type. A miss asks the server, keeps server order in a
     * LinkedHashMap, and throws IllegalStateException on duplicate IDs. No reply gives an uncached
     * empty map. saveSetting and other callers modify the returned map directly, and that changes
     * the cache.
     */
    public static Map<Long, Setting> getSettings(Long objTypeId, String settingType, final UserRole role) throws Exception {
        Map<String,Map<Long,Setting>> map = role != null ? getRoleMap(role) : userSettingMap;
        String typeKey = getSettingKey(settingType, objTypeId);
        Map<Long, Setting> otSettings = map.get(typeKey);
        if (otSettings == null) {
            RequestContent content = role != null
                    ? createRequestContent(RequestType.GETROLESETTINGSLIST, Loader.getUser(), role, settingType, objTypeId)
                    : createRequestContent(RequestType.GETUSERSETTINGSLIST, Loader.getUser(), settingType, objTypeId);
            Long requestID = createRequest(content);
            content = getRequestResult(requestID);
            if (content != null) {
                if (content.getMessage() != null) {
                    throw new Exception(content.getMessage());
                }
                @SuppressWarnings("unchecked")
                List<Setting> listSettings = (List<Setting>) content.getResponseData();
                otSettings = listSettings.stream()
                        .collect(Collectors.toMap(Setting::getId, settingVal -> settingVal,
                                (u, v) -> {
                                    throw new IllegalStateException(String.format("Duplicate key %s", u));
                                },
                                LinkedHashMap::new));
                map.put(typeKey, otSettings);
            } else {
                otSettings = new HashMap<>();
            }
        }
        return otSettings;
    }

    public static boolean deleteSetting(Long settingId) throws Exception {
        RequestContent content = createRequestContent(RequestType.DELETESETTING, Loader.getUser(), settingId);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            Result result = CommandService.getInstance().processResult((Result) content.getResponseData());
            if (!result.isSuccess()) {
                throw new Exception(result.getErrorMessage() + ".\n" + MessageUtil.getMessage("errorMessages", "errorCode")
                        + result.getErrorCode());
            }
            // After a successful delete, the ID is removed from every cached map, user and role
            // alike, because the same setting can appear in several.
            userSettingMap.forEach((key, typeSettings) -> {
                Setting setting = typeSettings.remove(settingId);
            });
            rolesSettingMap.forEach((roleId, roleSetings) -> roleSetings.forEach((key, typeSettings) -> {
                Setting setting = typeSettings.remove(settingId);
            }));
            return result.isSuccess();
        }
        return false;
    }

    /**
     * The server returns the setting's ID, which is set on it. The setting is then put in the user
     * cache, which is loaded first if needed, and also in the role cache when a role is given.
     */
    public static Setting saveSetting(Setting setting, final UserRole role) throws Exception {
        String type = setting.getSettingType();
        Long objectTypeId = setting.getObjectTypeId();

        RequestContent content = createRequestContent(RequestType.SAVESETTINGVALUES, Loader.getUser(), setting);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            Long settingId = (Long) content.getResponseData();
            setting.setId(settingId);
            getSettings(objectTypeId, type, null).put(setting.getId(), setting);
            if (role != null) {
                getSettings(objectTypeId, type, role).put(setting.getId(), setting);
            }
        }
        return setting;
    }

    /**
     * After the server accepts, the setting is marked as default and every other setting in the
     * same cache for its type and object type loses the mark.
     */
    public static boolean setSettingAsDefault(Setting setting, final UserRole role) throws Exception {
        RequestContent content = role != null
                ? createRequestContent(RequestType.SETSETTINGDEFAULTFORROLE, Loader.getUser(), role, setting.getId())
                : createRequestContent(RequestType.SETSETTINGDEFAULTFORUSER, Loader.getUser(), setting.getId());
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            Result result = CommandService.getInstance().processResult((Result) content.getResponseData());
            if (!result.isSuccess()) {
                throw new Exception(result.getErrorMessage() + ".\n" + MessageUtil.getMessage("errorMessages", "errorCode")
                        + result.getErrorCode());
            }
            setting.setDefaultSetting(true);
            getSettings(setting.getObjectTypeId(), setting.getSettingType(), role).values().stream()
                    .filter(settingVal -> !settingVal.getId().equals(setting.getId()))
                    .forEach(settingVal -> settingVal.setDefaultSetting(false));
            return result.isSuccess();
        }
        return false;
    }

    /**
     * Changing your own rights returns grant without any request. On success, a grant also marks
     * the setting as editable locally; a revoke leaves the flag unchanged.
     */
    public static boolean updateUserRights(Setting setting, User user, boolean grant) throws Exception {
        if (Objects.equals(Loader.getUser().getId(), user.getId())) {
            return grant;
        }
        RequestContent content = createRequestContent(RequestType.UPDATERIGHTS, Loader.getUser(), user, setting.getId(),
                grant);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            Result result = CommandService.getInstance().processResult((Result) content.getResponseData());
            if (!result.isSuccess()) {
                throw new Exception(result.getErrorMessage() + ".\n" + MessageUtil.getMessage("errorMessages", "errorCode")
                        + result.getErrorCode());
            }
            if (grant) {
                setting.setEditable(true);
            }
            return result.isSuccess();
        }
        return false;
    }

    /**
     * The current user is sent twice, as two positional parameters. On success, a grant removes
     * the setting from the role's cached map, and a revoke puts it back if it is absent.
     */
    public static boolean updateRoleRights(Setting setting, final UserRole role, boolean grant) throws Exception {
        RequestContent content = createRequestContent(RequestType.UPDATEROLE, Loader.getUser(), Loader.getUser(), role,
                setting.getId(), grant);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            Result result = CommandService.getInstance().processResult((Result) content.getResponseData());
            if (!result.isSuccess()) {
                throw new Exception(result.getErrorMessage() + ".\n" + MessageUtil.getMessage("errorMessages", "errorCode")
                        + result.getErrorCode());
            }
            String type = setting.getSettingType();
            Long objectTypeId = setting.getObjectTypeId();
            if (grant) {
                getSettings(objectTypeId, type, role).remove(setting.getId());
            } else {
                getSettings(objectTypeId, type, role).putIfAbsent(setting.getId(), setting);
            }
            return result.isSuccess();
        }
        return false;

    }

    /**
     * Debug and ping requests go out on the given session and are not awaited. A ping also sets or
     * clears the connection-error flag inside createRequest.
     */
    public static void sendDebugDB(String name, Session session) {
        RequestContent content = new RequestContent(RequestType.DBDEBUG, name, null);
        createRequest(content, session);
    }

    public static void ping(Session session) {
        RequestContent content = new RequestContent(RequestType.PING, null, null);
        createRequest(content, session);
    }

    /**
     * Returns false only when no reply arrives; a server message is thrown.
     */
    public static Boolean isOCRProcessed(Long objId, Long attrId, Long serialNum) throws Exception {
        Boolean isOCR = false;
        RequestContent content = createRequestContent(RequestType.ISOCRPROCESSED, objId, attrId, serialNum);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            isOCR = (Boolean) content.getResponseData();
        }
        return isOCR;
    }

    /**
     * The outcome is only logged: success at info level, otherwise the server message at error
     * level.
     */
    public static void rotateImage(Long objId, Long attrId, Long serialNum, Long storageId, String degree) {
        RequestContent content = createRequestContent(RequestType.ROTATEIMAGEPREVIEW, objId, attrId, serialNum, storageId, degree);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        Boolean success = (Boolean) content.getResponseData();
        if (success) {
            log.info("Превью успешно повернуто");
        } else {
            log.error(content.getMessage());
        }
    }

    /**
     * Returns the server log bytes as received.
     */
    public static byte[] getLogsFromServer() {
        RequestContent content = createRequestContent(RequestType.GETLOG);
        Long requestId = createRequest(content);
        content = getRequestResult(requestId);
        return (byte[]) content.getResponseData();
    }

    /**
     * Returns the OCR page data matching the search terms. Messages are thrown; no reply gives an
     * empty list.
     */
    public static List<OCRResultData> getOCRPages(Long objId, Long attributeId, Long serialNumber, List<String> ocrToSearch) throws Exception {
        List<OCRResultData> result = new ArrayList<>();
        RequestContent content = createRequestContent(RequestType.GETOCROBJECTPAGES, objId, attributeId, serialNumber, ocrToSearch);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            result = (List<OCRResultData>) content.getResponseData();
        }
        return result;
    }

    /**
     * Returns highlight data for the listed pages and search text. Messages are thrown; no reply
     * gives an empty list.
     */
    public static List<OCRHighlightData> getOCRHighlight(Long objId, Long attributeId, Long serialNumber,
        Long storageId, List<Integer> pageNumbers, String ocrHighlightSearch) throws Exception {
        List<OCRHighlightData> result = new ArrayList<>();
        RequestContent content = createRequestContent(RequestType.GETOCRHIGHLIGHT, objId, attributeId, serialNumber, storageId, pageNumbers,
                ocrHighlightSearch);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            result = (List<OCRHighlightData>) content.getResponseData();
        }
        return result;
    }

    /**
     * Returns the storage ID the server reports for one attribute occurrence.
     */
    public static Long getStorageId(Long objId, Long attrId, Long serialNum) {
        RequestContent content = createRequestContent(RequestType.GETSTORAGEID, objId, attrId, serialNum);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        Long id = (Long) content.getResponseData();
        return id;
    }

    /**
     * Records a login attempt with the user ID, login, IP, system parameters and status, and logs
     * the server message when it reports failure.
     */
    public static void logLogin(Long userId, ServerParam serverParam, String IP, List<String> systemParams,
                    String loginStatus, boolean loginSuccess) {

        RequestContent content = createRequestContent(RequestType.LOGAUTH, userId, serverParam.getLogin(), IP, systemParams,
                loginStatus, loginSuccess);
        Long requestID = createRequest(content);
        getRequestResult(requestID);
        Boolean success = (Boolean) content.getResponseData();
        if (!success) {
            log.error(content.getMessage());
        }
    }

    /**
     * Same shape as getOCRHighlight, with lists of conditions and search values sent in place of
     * one search string.
     */
    public static List<OCRHighlightData> getIndexHighlight(Long pageObjId, Long pageAttributeId, Long pageSerial,
                Long pageStorageId, List<Integer> pageNums, List<String> conditions, List<String> searchValues)  throws Exception {
        List<OCRHighlightData> result = new ArrayList<>();
        RequestContent content = createRequestContent(RequestType.GETINDEXHIGHLIGHT, pageObjId, pageAttributeId, pageSerial, pageStorageId,
                pageNums, conditions, searchValues);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            result = (List<OCRHighlightData>) content.getResponseData();
        }
        return result;
    }

    /**
     * timeLimit counts 10 ms polls, so 300 means at least 3 seconds, and null waits without limit.
     * A null or empty reply returns propertyDefault, which is also sent to the server.
     */
    public static String addMainServerProperty(Task task, String propertyKey, String propertyDefault) throws Exception {
        return addMainServerProperty(task, propertyKey, propertyDefault, null);
    }

    public static String addMainServerProperty(Task task, String propertyKey, String propertyDefault, Long timeLimit) throws Exception {
        String result = null;
        RequestContent content = createRequestContent(RequestType.GETMAINSERVERPROPERTY, propertyKey, propertyDefault);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID, task, timeLimit);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            if (content.getResponseData() != null) {
                result = (String) content.getResponseData();
            }
        }
        return StringUtils.isNotEmpty(result) ? result : propertyDefault;
    }

    /**
     * Same contract as addMainServerProperty, under the connection-server request type.
     */
    public static String addConnectionServerProperty(Task task, String propertyKey, String propertyDefault) throws Exception {
        return addConnectionServerProperty(task, propertyKey, propertyDefault, null);
    }

    public static String addConnectionServerProperty(Task task, String propertyKey, String propertyDefault,
                                                     Long timeLimit) throws Exception {
        String result = null;
        RequestContent content = createRequestContent(RequestType.GETCONNSERVERPROPERTY, propertyKey, propertyDefault);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID, task, timeLimit);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }
            if (content.getResponseData() != null) {
                result = (String) content.getResponseData();
            }
        }
        return StringUtils.isNotEmpty(result) ? result : propertyDefault;
    }

    /**
     * Sends page 1 with size Integer.MAX_VALUE, so all matching objects arrive in one page,
     * together with the explicit ID list and the search.
     */
    public static String getObjectsJsonExport(User user, Language language, List<Long> objIds, ObjType objType,
                                              SearchParamCollection searchParamCollection) throws Exception {
        RequestContent content = createRequestContent(RequestType.EXPORTOBJECTSTOJSON, user, language, objIds, objType,
                1, Integer.MAX_VALUE, searchParamCollection);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                RequestContent finalContent = content;
                Platform.runLater(
                        () -> Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), finalContent.getMessage()));
            }
            return (String) content.getResponseData();
        } else {
            return null;
        }
    }

    /**
     * Returns true on success and throws on a server message or an unsuccessful processed Result,
     * with the error code appended.
     */
    public static boolean makeObjectsJsonImport(User user, Language language, String jsonString) throws Exception {
        RequestContent content = createRequestContent(RequestType.IMPORTOBJECTSFROMJSON, user, language, jsonString);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            } else {
                Result result = CommandService.getInstance().processResult((Result) content.getResponseData());
                if (!result.isSuccess()) {
                    throw new Exception(result.getErrorMessage() + ".\n" + MessageUtil.getMessage("errorMessages", "errorCode")
                            + result.getErrorCode());
                } else {
                    return result.isSuccess();
                }
            }
        }
        return false;
    }

    /**
     * Reads the size of desktop.zip in the working directory; returns 0 when the file cannot be
     * opened.
     */
    public static long getDownloadedUpdateFileSize() {
        try (RandomAccessFile reader = new RandomAccessFile("desktop.zip", "r")) {
            return reader.length();
        } catch (IOException e) {
            log.error("Не удалось узнать размер файла", e);
            return 0;
        }
    }

    public static String getServerVersionFromUpdateDescription() {
        String text = getUpdateDescription();
        if (StringUtils.isNotEmpty(text)) {
            int versionBegin = text.indexOf("4.");
            return text.substring(versionBegin, versionBegin + 9);
        } else {
            return "";
        }
    }

    /**
     * Puts a group record into sendObj's group map under its group ID and serial, replacing any
     * earlier record with that serial. It then copies every record's edited values into its
     * attribute values. The records are changed in place, so any object sharing them sees the
     * merged values.
     */
    private static Obj processGroupRecords(Obj obj, Obj sendObj) {
        if (obj instanceof GroupRecord) {
            Long newSerialNum = ((GroupRecord) obj).getSerialNum();
            Long groupIdOfNem = ((GroupRecord) obj).getGroupID();

            // getOrDefault returns a fresh map for a group not seen yet, and the put below stores
            // it.
            LinkedHashMap<Long, GroupRecord> currentRecords = sendObj.getGroupRecordValues()
                    .getOrDefault(groupIdOfNem, new LinkedHashMap());

            currentRecords.put(newSerialNum, (GroupRecord) obj);
            sendObj.getGroupRecordValues().put(groupIdOfNem, currentRecords);
        }

        sendObj.getGroupRecordValues().forEach((key, value) -> value.forEach((key1, groupRecord) -> {
            for (Map.Entry<Long, AttributeValue> editedValueEntry : groupRecord.getEditedValues().entrySet()) {
                groupRecord.getAttributeValues().put(editedValueEntry.getKey(), editedValueEntry.getValue());
            }
        }));
        return sendObj;
    }

    /**
     * Searches on the multiDictAttrId attribute for multiDictValueId as text, passing condition ID
     * 3133 as is, with the page size fixed at 100. The object type searched is the first one that
     * owns the attribute. Errors are logged and give an empty map.
     */
    public static Map<String, String> getObjIdListByMultiDictAttr(Long multiDictAttrId, Long multiDictValueId, int pageNum) {

        SearchParamCollection sp = new SearchParamCollection();
        SearchParam searchParam = new SearchParam(multiDictAttrId, 3133L, multiDictValueId.toString());
        sp.addSearchParam(searchParam);

        ObjType objectType = getObjTypeByAttributeId(multiDictAttrId);
        try {
            return getObjectsIdList(objectType, pageNum, 100, sp, new ArrayList<>());
        } catch (Exception e) {
            log.error("Ошибка получения списка id объектов для multidict связи", e);
            return new HashMap<>();
        }

    }

    /**
     * Shared copy routine for the combo and process action requests. It unwraps a group record to
     * its parent for fields, overlays edited values on stored values, attaches group records, and
     * merges the original record through processGroupRecords. A null obj, or a record without a
     * parent, gives an empty object in the current language.
     */
    private static Obj processObject(Obj obj) {
        Obj tmpObj = obj instanceof GroupRecord ? ((GroupRecord) obj).getObj() : obj;
        Obj sendObj;
        if (tmpObj != null) {
            sendObj = new Obj(tmpObj.getId(), tmpObj.getParentId(), tmpObj.getLanguageId(), tmpObj.getObjTypeId(), true);
            tmpObj.getAttributeValues().forEach(sendObj::setValue);
            tmpObj.getEditedValues().forEach(sendObj::setValue);
            sendObj.setGroupRecordValues(tmpObj.getGroupRecordValues());
            sendObj = processGroupRecords(obj, sendObj);
        } else {
            sendObj = new Obj(null, null, KaisaData.language.getId(), null, true);
        }
        return sendObj;
    }

    /**
     * Sends the prepared copy with serial and attribute ID and returns the object the server sends
     * back; process58Action has the same shape.
     */
    public static Obj process56Action(Obj obj, Long serial, Long attributeId) throws Exception {
        Obj sendObj = processObject(obj);

        RequestContent content = createRequestContent(RequestType.PROCESS56ACTION, Loader.getUser(),
                KaisaData.language,
                sendObj, serial, attributeId);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }

            return (Obj) content.getResponseData();
        }
        return null;
    }

    public static Obj process58Action(Obj obj, Long serial, Long attributeId) throws Exception {
        Obj sendObj = processObject(obj);

        RequestContent content = createRequestContent(RequestType.PROCESS58ACTION, Loader.getUser(),
                KaisaData.language,
                sendObj, serial, attributeId);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }

            return (Obj) content.getResponseData();
        }
        return null;
    }

    /**
     * Same request as process56Action, but the reply is a string map, and an empty map is returned
     * when no reply arrives.
     */
    public static Map<String, String> process57Action(Obj obj, Long serial, Long attributeId) throws Exception {
        Obj sendObj = processObject(obj);

        RequestContent content = createRequestContent(RequestType.PROCESS57ACTION, Loader.getUser(),
                KaisaData.language,
                sendObj, serial, attributeId);
        Long requestID = createRequest(content);
        content = getRequestResult(requestID);
        if (content != null) {
            if (content.getMessage() != null) {
                throw new Exception(content.getMessage());
            }

            return (Map<String, String>) content.getResponseData();
        }
        return new HashMap<>();
    }

    /**
     * Sets the flag read by isSendFileStopped.
     */
    public static void setIsSendFileStopped(boolean isSendFileStopped) {
        KaisaServer.isSendFileStopped = isSendFileStopped;
    }

    public static boolean isSendFileStopped() {
        return isSendFileStopped;
    }
}
