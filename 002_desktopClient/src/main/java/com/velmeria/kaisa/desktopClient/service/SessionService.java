/*
 * Opens and keeps the client's WebSocket sessions to the server through one shared Tyrus
 * ClientManager held in static fields: a main session, a file session and an update session, each
 * reopened on demand when missing or closed. The server address and an optional proxy both come
 * from Loader.serverParam's url, split at the first ";". The http scheme is rewritten to ws and
 * endpoint paths are appended, with zip and "/srv" variants tried as fallbacks. While the main
 * session is open, a scheduler pings it every minute, and another scheduler can check user-session
 * activity. For updates, a reconnect handler on the shared client resumes a broken download from
 * the bytes already received.
 */
package com.velmeria.kaisa.desktopClient.service;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaClientEndpoint;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaFileClientEndpoint;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaUpdateClientEndpoint;
import com.velmeria.kaisa.desktopClient.model.ProxyData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.RequestContent;
import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.util.Converter;
import com.velmeria.kaisa.util.LicenseUtil;
import com.velmeria.kaisa.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.concurrent.Task;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.websocket.CloseReason;
import javax.websocket.Session;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.SslContextConfigurator;
import org.glassfish.tyrus.client.SslEngineConfigurator;
import org.glassfish.tyrus.client.ThreadPoolConfig;

public class SessionService {
    /**
     * Registered under Loader's class, so entries follow that logger's name and configuration.
     */
    public static Logger log = LogManager.getLogger(Loader.class);
    /**
     * Has a count of one and is shared by every connect path. Nothing here counts it down, so each
     * await blocks its caller for up to 100 seconds unless it was counted down elsewhere; once it
     * reaches zero, later awaits return at once.
     */
    public final static CountDownLatch messageLatch = new CountDownLatch(1);
    /**
     * Main session, reopened by getServerSession whenever it is null or closed.
     */
    private static Session session;
    private static Boolean sessionOpenConnectionError = false;
    /**
     * Set only by connectionCheck; read and reset through the accessors below.
     */
    private static Boolean checkConnectionError = false;
    private static Session fileSession;
    private static Session updateSession;
    /**
     * Created once, by getServerSession or initClient, whichever runs first. Its property map
     * (SSL, thread pools, proxy, redirect, reconnect handler) is applied to every later
     * connectToServer call.
     */
    private static ClientManager client;
    /**
     * Replaced each time the main session is reopened, after the old one has been shut down.
     */
    private static ScheduledExecutorService pingScheduler;
    private static ScheduledExecutorService userActivityScheduler;
    /**
     * When set, it is sent to each newly opened main session.
     */
    private static String debugName;
    /**
     * Becomes true once a zip endpoint connects and is never reset. After that, failures rethrow
     * instead of falling back to the plain endpoints.
     */
    private static boolean zipData = false;

    /**
     * Compared with the server version after its dots are removed. Only servers at or above this
     * value get resumed downloads.
     */
    private static final long RETRY_UPDATE_CLIENT_VERSION = 4100298;
    /**
     * Read from settings at each update start, defaulting to 10.
     */
    private static int reconnectAttempts;

    public static Session getServerSession(Long requestID) {
        return getServerSession(requestID, false);
    }

    /**
     * Returns the open main session if there is one; forceSessionCreation is not read. Otherwise
     * it tries uriZip, then uriZipSrv, and only when neither zip path works and no earlier call
     * set zipData, uri and then uriSrv. On total failure the field keeps its previous null or
     * closed value, the error flag is set, and error dialog 4 is shown on the FX thread.
     */
    public static Session getServerSession(Long requestID, boolean forceSessionCreation) {
        // Reset at every call, so the flag reflects only this attempt.
        sessionOpenConnectionError = false;
        // Proxy and SSL properties have to be in the map before the first connect, because this
        // block never runs again for the same client.
        if (client == null) {
            client = ClientManager.createClient();
            String proxy = getServerProxy();
            setProxyProperties(proxy);

            // Any url containing "https" gets a Tyrus SSL configurator with host verification off.
            // disableSslSecurity also changes process-wide HttpsURLConnection defaults.
            if (getServerUrl().contains("https")) {
                SslEngineConfigurator sslEngineConfigurator = new SslEngineConfigurator(new SslContextConfigurator());
                sslEngineConfigurator.setHostVerificationEnabled(false);
                client.getProperties().put("org.glassfish.tyrus.client.sslEngineConfigurator", sslEngineConfigurator);

                //disable SSL certificate and host name checks
                disableSslSecurity();
            }
            client.getProperties().put("org.glassfish.tyrus.client.grizzly.selectorThreadPoolConfig", ThreadPoolConfig.defaultConfig().setMaxPoolSize(3));
            client.getProperties().put("org.glassfish.tyrus.client.grizzly.workerThreadPoolConfig", ThreadPoolConfig.defaultConfig().setMaxPoolSize(10));
            client.getProperties().put("org.glassfish.tyrus.client.http.redirect", true);

            // A random long stored as a decimal string, set once per client, so every session this
            // client opens carries the same value.
            Random r = new SecureRandom();
            client.getProperties().put("GUID", "" + r.nextLong());
        }
        if (session == null || !session.isOpen()) {
            // Stops the old ping schedule so only one scheduler pings the current session.
            if (pingScheduler != null) {
                pingScheduler.shutdown();
            }
            String uri = getServerUrl() != null ? getServerUrl().replaceAll("http", "ws") + "/main" : null;
            String uriZip = getServerUrl() != null ? getServerUrl().replaceAll("http", "ws") + "/mainZip" : null;
            String uriSrv = getServerUrl() != null ? getServerUrl().replaceAll("http", "ws") + "/srv/main" : null;
            String uriZipSrv = getServerUrl() != null ? getServerUrl().replaceAll("http", "ws") + "/srv/mainZip" : null;
            log.debug("Connecting to " + uriZip);
            try {
                // Both values come from the same getServerUrl result, so they are null together
                // only when there is no server configuration.
                if (uriZip != null && uriZipSrv != null) {
                    try {
                        try {
                            session = client.connectToServer(KaisaClientEndpoint.class, URI.create(uriZip));
                            zipData = true;
                        } catch (Exception e) {
                            // Reached only when the direct zip path failed. On success, "/srv" is
                            // appended to the stored url, so later getServerUrl results include
                            // it.
                            session = client.connectToServer(KaisaClientEndpoint.class, URI.create(uriZipSrv));
                            zipData = true;
                            Loader.serverParam.setUrl(Loader.serverParam.getUrl().concat("/srv"));
                        }
                    } catch (Exception e) {
                        // zipData can be true here only from an earlier call, since it is assigned
                        // only after a successful connect. The plain endpoints are not tried once
                        // zip has worked.
                        if (zipData) {
                            throw e;
                        }
                        try {
                            session = client.connectToServer(KaisaClientEndpoint.class, URI.create(uri));
                        } catch (Exception e1) {
                            session = client.connectToServer(KaisaClientEndpoint.class, URI.create(uriSrv));
                        }
                    }
                    // A non-positive idle timeout means the WebSocket container never closes the
                    // session for inactivity.
                    session.setMaxIdleTimeout(0L);
                    // The await result is ignored, so connecting goes on after the 100-second
                    // timeout either way.
                    messageLatch.await(100, TimeUnit.SECONDS);
                    // The debug setting is per session, so it is sent again to each new main
                    // session.
                    if (debugName != null) {
                        KaisaServer.sendDebugDB(debugName, session);
                    }
                    pingScheduler = Executors.newSingleThreadScheduledExecutor();

                    // First ping after one minute, then one every minute. The lambda reads the
                    // static field at each run.
                    pingScheduler.scheduleAtFixedRate(() -> ping(session), 1, 1, TimeUnit.MINUTES);

                }
            } catch (Exception e) {
                log.error("Error", e);
                sessionOpenConnectionError = true;
                Platform.runLater(() -> {
                    Dialogs.showError(4, e);
                });
            }
        }
        return session;
    }

    /**
     * Installs, as process-wide HttpsURLConnection defaults, a trust manager whose checks accept
     * any certificate chain and a hostname verifier that returns true. This affects every
     * HttpsURLConnection created afterwards. If the SSL context cannot be built, it only logs.
     */
    public static void disableSslSecurity() {
        try {
            final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }};
            SSLContext sc = SSLContext.getInstance("SSL");
            // A null key manager array means no client certificate is offered.
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            HostnameVerifier allHostsValid = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            log.error("Ошибка выключения проверки корневого сертификата SSL", e);
        }
    }

    /**
     * Reuses an open file session; otherwise it makes sure the client exists and tries "/file",
     * then "/srv/file", with no zip variant and no zipData check.
     */
    public static Session getFileSession() {
        if (fileSession == null || !fileSession.isOpen()) {
            initClient();
            String uri = getServerUrl() != null ? getServerUrl().replaceAll("http", "ws") + "/file" : null;
            String uriSrv = getServerUrl() != null ? getServerUrl().replaceAll("http", "ws") + "/srv/file" : null;
            log.debug("Connecting to " + uri);
            try {
                if (uri != null) {
                    try {
                        fileSession = client.connectToServer(KaisaFileClientEndpoint.class, URI.create(uri));
                        messageLatch.await(100, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        fileSession = client.connectToServer(KaisaFileClientEndpoint.class, URI.create(uriSrv));
                        messageLatch.await(100, TimeUnit.SECONDS);
                    }
                }
            } catch (Exception e) {
                // While KaisaServer reports file sending as stopped, connect failures are not
                // logged or shown.
                if (!KaisaServer.isSendFileStopped()) {
                    log.error("Error", e);
                    Platform.runLater(() -> {
                        Dialogs.showError(4, e);
                    });
                }
            }
        }
        return fileSession;
    }

    /**
     * Does not create the client. It relies on one already made by getServerSession,
     * getFileSession or startUpdateProcess, and tries "/update", then "/srv/update".
     */
    public static Session getUpdateSession() {
        if (updateSession == null || !updateSession.isOpen()) {
            String uri = getServerUrl() != null ? getServerUrl().replaceAll("http", "ws") + "/update" : null;
            String uriSrv = getServerUrl() != null ? getServerUrl().replaceAll("http", "ws") + "/srv/update" : null;
            log.debug("Connecting to " + uri);
            try {
                if (uri != null) {
                    try {
                        updateSession = client.connectToServer(KaisaUpdateClientEndpoint.class, URI.create(uri));
                        messageLatch.await(100, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        updateSession = client.connectToServer(KaisaUpdateClientEndpoint.class, URI.create(uriSrv));
                        messageLatch.await(100, TimeUnit.SECONDS);
                    }
                }
            } catch (Exception e) {
                log.error("Error", e);
                Platform.runLater(() -> {
                    Dialogs.showError(4, e);
                });
            }
        }
        return updateSession;
    }

    /**
     * Sets only proxy and redirect, with no SSL configurator, thread pools or GUID. If it runs
     * before getServerSession, getServerSession skips its own setup and the client keeps this
     * reduced configuration.
     */
    private static void initClient() {
        if (client == null) {
            client = ClientManager.createClient();
            String proxy = getServerProxy();
            setProxyProperties(proxy);
            client.getProperties().put("org.glassfish.tyrus.client.http.redirect", true);
        }
    }

    /**
     * Does nothing for a closed session. Otherwise the ping runs as a JavaFX Task through
     * Loader.execute, so the scheduler thread does not wait on the network.
     */
    public static void ping(Session session) {
        if (session.isOpen()) {
            Task<Void> task = new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    KaisaServer.ping(session);
                    return null;
                }
            };
            Loader.execute(task);
        }
    }

    public static void shutdownUserActivityScheduler() {
        if (userActivityScheduler != null) {
            userActivityScheduler.shutdown();
        }
    }

    /**
     * Delay and interval are in minutes, read from server properties with defaults 0 and 1; a
     * non-numeric value makes parseLong throw. The field is overwritten, so a previous scheduler
     * stops only if shutdownUserActivityScheduler ran first.
     */
    public static void startUserActivityScheduler() {
        userActivityScheduler = Executors.newSingleThreadScheduledExecutor();

        userActivityScheduler.scheduleAtFixedRate(() -> {
                    // Reads the static main session at each run.
                    updateSessionActivity(session);
                },
                Long.parseLong(Loader.getServerProperty("activesessions.update.time.delay", "0")),
                Long.parseLong(Loader.getServerProperty("activesessions.update.time.interval", "1")),
                TimeUnit.MINUTES);
    }

    /**
     * Skipped while the emergency exit window is showing, or when the session is closed or the
     * user session id is empty or invalid. The background task first checks that the id is still
     * present on the server and triggers an emergency exit if it is gone. If the user was active
     * since the last run, it clears the flag and reports activity; a failed report also exits.
     */
    public static void updateSessionActivity(Session session) {
        if (Dialogs.isShowingEmergencyExitWindow()) {
            return;
        }
        if (session.isOpen()) {
            if (StringUtils.isNotEmpty(Loader.getUserSessionIdCode()) && !LicenseUtil.sessionIdIsInvalid(Loader.getUserSessionIdCode())) {
                Task<Void> task = new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        boolean sessionPresent = KaisaServer.checkUserSessionPresence(Loader.getUserSessionIdCode());
                        if (!sessionPresent) {
                            Loader.setUserSessionActive(false);
                            Loader.performEmergencyActivityExit();
                            return null;
                        }
                        if (Loader.getUserSessionActive()) {
                            // Cleared before the report, so activity during the call sets the flag
                            // again for the next run.
                            Loader.setUserSessionActive(false);
                            sessionPresent = KaisaServer.updateUserSessionActivity(Loader.getUserSessionIdCode());
                            if (!sessionPresent) {
                                Loader.performEmergencyActivityExit();
                                return null;
                            }
                        }
                        return null;
                    }
                };
                Loader.execute(task);
            }
        }
    }

    /**
     * The field is nulled only after a successful close; on IOException it keeps the session and
     * the dialog is shown on the calling thread.
     */
    public static synchronized void closeFileSession() {
        try {
            if (fileSession != null) {
                fileSession.close();
                fileSession = null;
            }
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(5, e);
        }
    }

    /**
     * Nulls the field even when close throws, so the next getServerSession always reconnects.
     */
    public static void clearSession() {
        if (session != null) {
            if (session.isOpen()) {
                try {
                    session.close();
                } catch (IOException e) {
                    log.error(e);
                    Dialogs.showError(5, e);
                }
            }
            session = null;
        }
    }

    public static String getServerUrl() {
        String serverUrl = Loader.serverParam != null ? Loader.serverParam.getUrl().contains(";") ?
                Loader.serverParam.getUrl().substring(0, Loader.serverParam.getUrl().indexOf(";")) :
                Loader.serverParam.getUrl() : null;
        return serverUrl != null && serverUrl.endsWith("/") ?
                serverUrl.substring(0, serverUrl.length() - 1) :
                serverUrl;
    }

    /**
     * The text after the first ";", for example "proxy:3128" in the example above, or null when
     * there is none.
     */
    public static String getServerProxy() {
        return Loader.serverParam != null && Loader.serverParam.getUrl().contains(";") ?
                Loader.serverParam.getUrl().substring(Loader.serverParam.getUrl().indexOf(";") + 1) : null;
    }

    /**
     * Closes the main and file sessions but keeps the references, so the next getter sees a closed
     * session and reconnects. The update session is not touched.
     */
    public static void closeSession() throws IOException {
        if (session != null && session.isOpen()) {
            session.close();
        }
        if (fileSession != null && fileSession.isOpen()) {
            fileSession.close();
        }
    }

    public static boolean isZipData() {
        return zipData;
    }

    public static boolean isSessionOpenConnectionError() {
        return sessionOpenConnectionError;
    }

    public static void setSessionOpenConnectionError(boolean sessionOpenConnectionError) {
        SessionService.sessionOpenConnectionError = sessionOpenConnectionError;
    }

    public static boolean isCheckConnectionError() {
        return checkConnectionError;
    }

    public static void setCheckConnectionError(boolean checkConnectionError) {
        SessionService.checkConnectionError = checkConnectionError;
    }

    public static void debugDB(boolean isDebug) {
        // Builds the login and the server title joined by "_", or null to turn it off. The value
        // is sent to the current session and kept for sessions opened later.
        debugName = isDebug ? Loader.getUser().getLogin() + "_" + Loader.serverParam.getTitle() : null;
        KaisaServer.sendDebugDB(debugName, session);
    }

    /**
     * Builds an Apache HttpClient whose trust strategy accepts any certificate and whose hostname
     * verifier allows any host, registered for "https" on a single port.
     */
    public static CloseableHttpClient getTrustAllCertHttpClient(String url) throws Exception {
        int port = 443;
        Matcher matcher = Pattern.compile(".*?:(\\d+).*?").matcher(url);
        if (matcher.matches()) {
            port = Integer.parseInt(matcher.group(1));
        }
        TrustStrategy acceptingTrustStrategy = (cert, authType) -> true;
        SSLSocketFactory sf = new SSLSocketFactory(acceptingTrustStrategy, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("https", port, sf));
        ClientConnectionManager ccm = new PoolingClientConnectionManager(registry);
        CloseableHttpClient httpClient = new DefaultHttpClient(ccm);

        return httpClient;
    }

    /**
     * Prepares the client, removes a stale desktop.zip from the working directory, installs the
     * reconnect handler and then sends the update request on the update session.
     */
    public static void startUpdateProcess(RequestContent content) throws IOException {
        initClient();

        File desktopFile = new File("desktop.zip");
        if (desktopFile.exists()) {
            log.info("Файл обновления уже существует..Удаление файла");
            // The delete result is ignored.
            desktopFile.delete();
        }

        CountDownLatch onDisconnectLatch = new CountDownLatch(1);
        String filename = (String) content.getRequestData();
        String serverVersion = KaisaServer.getServerVersionFromUpdateDescription();
        // The dots are stripped and the rest parsed as a number, so "1.2.3" gives 123. An empty
        // version gives 0, which is below the constant and turns off resuming; any other non-digit
        // character makes parseLong throw.
        long version = StringUtils.isNotEmpty(serverVersion) ? Long.parseLong(serverVersion.replaceAll("\\.", "")) : 0;

        reconnectAttempts = Integer.parseInt(SettingsUtil.getApplicationProperty("reconnect.attempts", "10"));
        // Each disconnect increments the counter. While the count is within reconnectAttempts and
        // the server is new enough, it sends a new UPDATE request with the file name and the
        // number of bytes already downloaded as the resume offset, then returns true so Tyrus
        // reconnects. Otherwise it counts down the local latch and returns false.
        ClientManager.ReconnectHandler reconnectHandler = new ClientManager.ReconnectHandler() {
            private final AtomicInteger counter = new AtomicInteger(0);
            @Override
            public boolean onDisconnect(CloseReason closeReason) {
                int i = counter.incrementAndGet();
                log.error("Связь потеряна. " + closeReason.getReasonPhrase());
                if (i <= reconnectAttempts && version >= RETRY_UPDATE_CLIENT_VERSION) {
                    log.info("Переподключение..Попытка номер " + i);
                    Platform.runLater(() -> Loader.getUpdateController().getUpdater().setNewMessage(MessageUtil.getMessage("updateMessages", "downloadReconnect")));

                    long downloadedFilePosition = KaisaServer.getDownloadedUpdateFileSize();
                    Object requestData = new String[]{filename, Long.toString(downloadedFilePosition)};
                    RequestContent reconnectContent = new RequestContent(RequestType.UPDATE, requestData, null);
                    // The update session has just dropped, so getUpdateSession opens a fresh one
                    // for this resend.
                    getUpdateSession().getAsyncRemote().sendBinary(Converter.convertObjectToByteBufferZIP(reconnectContent));

                    Platform.runLater(() -> Loader.getUpdateController().getUpdater().setNewMessage(MessageUtil.getMessage("updateMessages", "downloadUpdateData") + " " + MessageUtil.getMessage("updateMessages", "clientApplication") + "..."));
                    return true;
                } else {
                    onDisconnectLatch.countDown();
                    return false;
                }
            }
            @Override
            public long getDelay() {
                return 0L;
            }
        };

        // Stays in the shared property map until deleteReconnectHandlerProperty removes it, so it
        // is present for any connect this client makes meanwhile.
        client.getProperties().put("org.glassfish.tyrus.client.ClientManager.ReconnectHandler", reconnectHandler);
        // The first request is sent with the blocking remote; the resend in the handler uses the
        // async one.
        getUpdateSession().getBasicRemote().sendBinary(Converter.convertObjectToByteBufferZIP(content));
    }

    public static void deleteReconnectHandlerProperty() {
        if (client != null) {
            client.getProperties().remove("org.glassfish.tyrus.client.ClientManager.ReconnectHandler");
        }
    }

    /**
     * Probes reachability with the same endpoint order and zipData rule as getServerSession,
     * closing each opened session at once. On failure it sets both error flags, shows dialog 4 and
     * returns false.
     */
    private static boolean connectionCheck() {
        checkConnectionError = false;
        Session checkConnectionErrorSession = null;
        String uri = getServerUrl() != null ? getServerUrl().replaceAll("http", "ws") + "/main" : null;
        String uriZip = getServerUrl() != null ? getServerUrl().replaceAll("http", "ws") + "/mainZip" : null;
        String uriSrv = getServerUrl() != null ? getServerUrl().replaceAll("http", "ws") + "/srv/main" : null;
        String uriZipSrv = getServerUrl() != null ? getServerUrl().replaceAll("http", "ws") + "/srv/mainZip" : null;
        log.debug("Connecting to " + uriZip);
        try {
            if (uriZip != null && uriZipSrv != null) {
                try {
                    try {
                        checkConnectionErrorSession = client.connectToServer(KaisaClientEndpoint.class, URI.create(uriZip));
                        if (checkConnectionErrorSession != null) checkConnectionErrorSession.close();
                    } catch (Exception e) {
                        checkConnectionErrorSession = client.connectToServer(KaisaClientEndpoint.class, URI.create(uriZipSrv));
                        if (checkConnectionErrorSession != null) checkConnectionErrorSession.close();
                    }
                } catch (Exception e) {
                    if (zipData) {
                        throw e;
                    }
                    try {
                        checkConnectionErrorSession = client.connectToServer(KaisaClientEndpoint.class, URI.create(uri));
                        if (checkConnectionErrorSession != null) checkConnectionErrorSession.close();
                    } catch (Exception e1) {
                        checkConnectionErrorSession = client.connectToServer(KaisaClientEndpoint.class, URI.create(uriSrv));
                        if (checkConnectionErrorSession != null) checkConnectionErrorSession.close();
                    }
                }
                if (checkConnectionErrorSession != null) checkConnectionErrorSession.close();
            }
        } catch (Exception e) {
            log.error("Error", e);
            sessionOpenConnectionError = true;
            checkConnectionError = true;
            Platform.runLater(() -> {
                Dialogs.showError(4, e);
            });
            return false;
        }
        System.out.println("connectionCheck() - true");
        return true;
    }

    /**
     * Tests TCP reachability with a socket connect, not ICMP, with a 1000 ms timeout. A string
     * without a scheme makes new URL throw, which returns false.
     */
    private static boolean pingHost(String host) {
        if (StringUtils.isEmpty(host)) return false;
        int timeout = 1000;
        int port = 443;

        try (Socket socket = new Socket()) {
            int newPort = new URL(host).getPort();
            if (newPort > 0) {
                port = newPort;
                host = host.replaceAll(":" + String.valueOf(newPort), "");
            }
            if(host.contains("localhost") || host.contains("127.0.0.1")) {
                host = "localhost";
            }
            host = host.replaceAll("://", "_PROTOCOL_SLASH_");
            if (host.contains("/")) {
                host = host.substring(0, host.indexOf("/"));
            }
            host = host.replaceAll("_PROTOCOL_SLASH_", "://");
            host = host.replaceAll("http://", "https://");
            host = host.replaceAll("https://", "");

            socket.connect(new InetSocketAddress(host, port), timeout);
            return true;
        } catch (IOException e) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing for a null or empty proxy. It writes into the client's properties, so the
     * client has to exist first.
     */
    private static void setProxyProperties(String proxy) {
        if (proxy != null && !proxy.isEmpty()) {
            // A "@" marks credentials: ProxyData's auth string is UTF-8 encoded, Base64 encoded
            // and sent as a Basic Proxy-Authorization header. The full proxy string is still
            // passed as the proxy property.
            if (proxy.contains("@")) {
                ProxyData proxyData = ProxyData.parseProxyUrl(proxy);
                HashMap<String, String> authHeaders = new HashMap<>();
                authHeaders.put("Proxy-Authorization", "Basic "
                        + Base64.getEncoder().encodeToString(proxyData.getAuthHeader().getBytes(StandardCharsets.UTF_8)));
                client.getProperties().put("org.glassfish.tyrus.client.proxy.headers", authHeaders);
                client.getProperties().put("org.glassfish.tyrus.client.proxy", proxy);
            } else {
                client.getProperties().put("org.glassfish.tyrus.client.proxy", proxy);
            }
        }
    }
}
