/*
 * Receives WebSocket traffic from the server and routes it. Binary fragments are collected into
 * one buffer per message and deserialized, zipped or plain, into a RequestContent. Replies
 * carrying a server id are unwrapped, and a changed id starts a background cache reset and version
 * check. Broadcast cache-clear and message notices are handled once per id. Any other reply is
 * copied into the request that callers registered with addRequest under the same request id. Text
 * frames only count down the session latch.
 */
package com.velmeria.kaisa.desktopClient.endpoint;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.service.SessionService;
import com.velmeria.kaisa.desktopClient.service.ViewService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.UpdateController;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.model.RequestContent;
import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.model.User;
import com.velmeria.kaisa.util.Converter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.concurrent.Task;

import javax.websocket.ClientEndpoint;
import javax.websocket.MessageHandler;
import javax.websocket.OnError;
import javax.websocket.OnOpen;
import javax.websocket.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ClientEndpoint
public class KaisaClientEndpoint {

    private static Logger log = LogManager.getLogger(KaisaClientEndpoint.class);
    /**
     * Requests waiting for replies, keyed by request id; the reply's data and message are written
     * into the stored object.
     */
    private static ConcurrentHashMap<Long, RequestContent> requestMap = new ConcurrentHashMap<>();
    /**
     * Ids of CLEARCACHE and MESSAGE broadcasts already handled, so a repeated id is ignored.
     */
    private static Set<Long> messages = Collections.synchronizedSet(new HashSet<>());
    /**
     * Last server id seen; it starts null, and a different id later triggers the cache reset task.
     */
    private static String SERVER_ID = null;
    private static String version;

    @OnOpen
    public void onOpen(Session userSession) {
        // Sets Tomcat's client binary buffer to 256 * 1024 = 262144 bytes.
        userSession.getUserProperties().put("org.apache.tomcat.websocket.binaryBufferSize", 256 * 1024);
        userSession.addMessageHandler(new MessageHandler.Partial<ByteBuffer>() {
            // Holds the fragments of one binary message until the last one arrives; it is reset to
            // null after each complete message.
            byte[] tmpBuffer;

            @Override
            public void onMessage(ByteBuffer message, boolean last) {
                // While a file download is running, each fragment reports the length of its
                // backing array as progress on the FX thread.
                if (Loader.getDownloadFile()) {
                    UpdateController updateController = Loader.getUpdateController();
                    if (updateController != null) {
                        Platform.runLater(() -> {
                            updateController.getUpdater().updateProgress(Long.valueOf(Integer.toUnsignedLong(message.array().length)));
                        });
                    }
                }
                if (tmpBuffer == null) {
                    tmpBuffer = new byte[message.remaining()];
                    message.get(tmpBuffer);
                } else {
                    // Grows the buffer by copying: fragments of 100 and then 50 bytes give a
                    // 100-byte array, then a 150-byte array with the new bytes written from offset
                    // 100.
                    byte[] newBuffer = new byte[tmpBuffer.length + message.remaining()];
                    System.arraycopy(tmpBuffer, 0, newBuffer, 0, tmpBuffer.length);
                    message.get(newBuffer, tmpBuffer.length, message.remaining());
                    tmpBuffer = newBuffer;
                }
                if (last) {
                    RequestContent requestContent;
                    // Picks the zipped or plain decoder from the session setting.
                    if (SessionService.isZipData()) {
                        requestContent = (RequestContent) Converter.convertByteBufferToObjectZIP(ByteBuffer.wrap(tmpBuffer));
                    } else {
                        requestContent = (RequestContent) Converter.convertByteBufferToObject(ByteBuffer.wrap(tmpBuffer));
                    }
                    if (requestContent != null) {
                        // The first id seen is stored, and the response data is replaced by
                        // element 1 of the list, the payload.
                        if (SERVER_ID == null) {
                            Optional<String> serverIDFromRequest = getServerIdFromRequest(requestContent);
                            serverIDFromRequest.ifPresent((t) -> {
                                SERVER_ID = t;
                                requestContent.setResponseData(((List) requestContent.getResponseData()).get(1));
                            });
                        } else {
                            Optional<String> serverIDFromRequest = getServerIdFromRequest(requestContent);
                            if (serverIDFromRequest.isPresent()) {
                                // A different id stores the new value and runs the reset on a
                                // background task, so the socket thread is not blocked.
                                if (!SERVER_ID.equals(serverIDFromRequest.get())) {

                                    SERVER_ID = serverIDFromRequest.get();
                                    Task<Void> checkCache = new Task<Void>() {
                                        @Override
                                        protected void succeeded() {
                                            super.succeeded();
                                            
                                        }
                                        
                                        @Override
                                        protected Void call() throws Exception {
                                            // Re-checks the login, then drops cached reports,
                                            // metadata, view data and view settings before
                                            // comparing versions.
                                            KaisaServer.checkLogin(Loader.serverParam, this);
                                            KaisaData.reportList = null;
                                            KaisaServer.allMetaData = null;
                                            ObjTypeUtil.clearCache();
                                            ViewService.clearCache();
                                            KaisaServer.clearViewSettingMaps();
                                            version = KaisaServer.getServerVersionFromUpdateDescription();
                                            // If the server version differs from the client's, the
                                            // user is told to restart; otherwise the metadata is
                                            // reloaded and a warning asks the user to reload or
                                            // reopen tabs.
                                            if (!version.equals(Loader.version)) {
                                                Platform.runLater(()
                                                        -> Dialogs.showRestartApp(MessageUtil.getMessage("errorMessages", "title"),
                                                                MessageUtil.getMessage("errorMessages", "serverUpdatedNeetToRestartApp"))
                                                );
                                            } else {
                                                KaisaServer.getAllMetaData();
                                                Platform.runLater(()
                                                        -> Dialogs.showWarning("Обновление кэша", "Кэш на сервере был обновлен, необходимо перезагрузить приложение либо переоткрыть все вкладки!")
                                                );
                                            }
                                            return null;
                                        }
                                    };
                                    Loader.execute(checkCache);
                                }
                                // Unwraps the payload whether or not the id changed.
                                requestContent.setResponseData(((List) requestContent.getResponseData()).get(1));
                            }
                        }

                        log.debug("Получен ответ от сервера: " + requestContent.getResponseData());
                        // Broadcasts carry a Long id as response data; only the first arrival of
                        // each id is acted on.
                        if (requestContent.getRequestType().equals(RequestType.CLEARCACHE) && !messages.contains((Long) requestContent.getResponseData())) {
                            messages.add((Long) requestContent.getResponseData());
                            User user = (User) requestContent.getRequestData();
                            // Null request data means the clear applies to every user; otherwise
                            // it applies only to the logged-in user with the same id.
                            if (user == null || user.getId().equals(Loader.getUser().getId())) {
                                KaisaData.reportList = null;
                                KaisaServer.allMetaData = null;
                                ObjTypeUtil.clearCache();
                                ViewService.clearCache();
                                KaisaServer.clearViewSettingMaps();
                                Platform.runLater(()
                                        -> Dialogs.showWarning("Обновление кэша", "Кэш на сервере был обновлен, необходимо перезагрузить приложение либо переоткрыть все вкладки!")
                                );
                            }
                        } else if (requestContent.getRequestType().equals(RequestType.MESSAGE) && !messages.contains((Long) requestContent.getResponseData())) {
                            messages.add((Long) requestContent.getResponseData());
                            Platform.runLater(()
                                    -> Dialogs.showInfo("Сообщение", requestContent.getMessage())
                            );
                        } else {
                            // Ordinary replies fill in the registered request; replies whose id
                            // was never registered, or was already deleted, are dropped.
                            RequestContent request = requestMap.get(requestContent.getRequestID());
                            if (request != null) {
                                request.setResponseData(requestContent.getResponseData());
                                request.setMessage(requestContent.getMessage());
                            }
                        }
                    }
                    // Clears the buffer after every complete message, even when deserialization
                    // gave null.
                    tmpBuffer = null;
                }
            }

            // A response carrying the server id is a list: the id first, the actual payload second
            private Optional<String> getServerIdFromRequest(final RequestContent requestContent) {
                if (requestContent.getResponseData() instanceof List
                        && !((List) requestContent.getResponseData()).isEmpty()
                        && ((List) requestContent.getResponseData()).get(0) instanceof String) {
                    final String firstElement = (String) ((List) requestContent.getResponseData()).get(0);
                    if (StringUtils.startsWith(firstElement, "UNIQUE SSID = ")) {
                        return Optional.of(firstElement);
                    }
                }
                return Optional.empty();
            }
        });
        
        // Text frames are only logged, and each fragment counts down the session's latch.
        userSession.addMessageHandler(new MessageHandler.Partial<String>() {
            @Override
            public void onMessage(String message, boolean last) {
                log.debug("Получен текстовый ответ от сервера: " + message);
                SessionService.messageLatch.countDown();
            }
        });

        log.debug("Connected to server: " + userSession.getBasicRemote() + ", session ID: " + userSession.getId());
        try {
            log.debug("Sending message to server: " + Loader.version);
            // Sends the client version as the first text message after connecting; a send failure
            // is only logged.
            userSession.getBasicRemote().sendText(Loader.version);
        } catch (IOException ex) {
            log.error(ex.getMessage());
        }
    }

    @OnError
    public void processError(Throwable t) {
        log.error(t.getMessage());
        // Shows error dialog 6 on the FX thread, because this callback runs off it.
        Platform.runLater(()
                -> Dialogs.showError(6, t)
        );
    }

    /**
     * A request must be added before it is sent, so that its reply finds it in the map.
     */
    public static void addRequest(RequestContent requestContent) {
        requestMap.put(requestContent.getRequestID(), requestContent);
    }

    /**
     * Removes the entry once the caller has its reply, so the map does not keep finished requests.
     */
    public static void deleteRequest(Long requestID) {
        requestMap.remove(requestID);
    }

    public static RequestContent getRequest(Long requestID) {
        return requestMap.get(requestID);
    }
}
