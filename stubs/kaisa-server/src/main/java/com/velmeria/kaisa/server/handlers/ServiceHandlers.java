// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.model.User;
import com.velmeria.kaisa.server.DataStore;
import com.velmeria.kaisa.server.HandlerModule;
import com.velmeria.kaisa.server.Request;
import com.velmeria.kaisa.server.RequestDispatcher;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.server.Settings;
import com.velmeria.kaisa.server.handlers.actions.Actions;
import com.velmeria.kaisa.util.PropertyHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Свойства сервера, приложения и пользователя, проверки функций и таблиц, статистика, журнал, PING, DBDEBUG,
 * проверка обновлений и рассылки (MESSAGE, CLEARCACHE)
 */
public class ServiceHandlers implements HandlerModule {
    private static final Logger log = LogManager.getLogger(ServiceHandlers.class);

    private DataStore store;
    private Settings settings;
    // свойства пользователей: id пользователя -> имя набора свойств -> свойства
    private final Map<Long, Map<String, Properties>> userProperties = new ConcurrentHashMap<>();
    // номер запуска сервера (ответ на PING)
    private final String ssid = "UNIQUE SSID = " + UUID.randomUUID();

    @Override
    public void register(RequestDispatcher dispatcher, ServerContext context) {
        store = context.getStore();
        settings = context.getSettings();

        dispatcher.register(RequestType.GETMAINSERVERPROPERTY, request -> store.serverProperty(request.string(0), request.string(1)));
        dispatcher.register(RequestType.CHECKIFPUBLICTABLEXISTS, request ->
                store.getPublicTables().stream().anyMatch(table -> table.equalsIgnoreCase(request.string(0))));
        dispatcher.register(RequestType.CHECKIFFUNCTIONEXISTS, request ->
                store.getFunctions().getOrDefault(request.string(0), Collections.emptyList()).contains(request.string(1)));
        dispatcher.register(RequestType.GETALLPROPERTIES, request -> new HashMap<>(store.getApplicationProperties()));

        // набора свойств ещё нет - пустой (клиент ждёт не null)
        dispatcher.register(RequestType.GETUSERPROPERTIES, request ->
                userProperties(request).getOrDefault(request.string(1), new Properties()));
        dispatcher.register(RequestType.SAVEUSERPPROPERTIES, request -> {
            userProperties(request).put(request.string(1), request.param(2, Properties.class));
            return Boolean.TRUE;
        });

        dispatcher.register(RequestType.SENDSTATISTICS, request -> {
            Long userId = request.userId(0);
            log.info("Статистика клиента пользователя " + userId + ": " + request.string(1).length() + " символов");
            log.debug(request.string(1));
            return Actions.ok(userId);
        });
        // PING: ответ с номером запуска сервера ("UNIQUE SSID = ...", затем данные): по его смене клиент
        // входит снова и сбрасывает кэш (KaisaClientEndpoint)
        dispatcher.register(RequestType.PING, request -> new ArrayList<>(Arrays.asList(ssid, Boolean.TRUE)));
        // DBDEBUG имя (вход_сервер) или null: запросы сессии пишутся в журнал (RequestDispatcher) или перестают
        dispatcher.register(RequestType.DBDEBUG, request -> {
            String name = request.data(String.class);
            if (name != null) {
                request.getSession().getUserProperties().put(RequestDispatcher.DB_DEBUG, name);
            } else {
                request.getSession().getUserProperties().remove(RequestDispatcher.DB_DEBUG);
            }
            log.info("Отладка БД сессии " + request.getSession().getId() + (name != null ? " включена: " + name : " выключена"));
            return Boolean.TRUE;
        });
        dispatcher.register(RequestType.GETLOG, request -> Files.readAllBytes(settings.getLogFile().toPath()));

        dispatcher.register(RequestType.CHECKUPDATE, this::checkUpdate);
        dispatcher.register(RequestType.UPDATEDESCRIPTION, request ->
                "<p>Версия сервера Kaisa: <b>" + UpdateHandlers.packageVersion(settings) + "</b></p>");

        dispatcher.register(RequestType.MESSAGE, request ->
                context.getSessions().broadcast(RequestType.MESSAGE, null, request.data(String.class)));
        dispatcher.register(RequestType.CLEARCACHE, request ->
                context.getSessions().broadcast(RequestType.CLEARCACHE, request.data(User.class), null));
    }

    /**
     * CHECKUPDATE String[]{версия:desktop:ос, версия JRE}: {"OK"}, если клиент не старше пакета обновления
     * (UpdateHandlers.packageVersion: версия клиента в desktop.zip, без пакета - версия сервера),
     * иначе {"UPDATE CLIENT", размер пакета desktop.zip из папки обновлений}
     */
    private Object checkUpdate(Request request) throws Exception {
        String clientVersion = request.data(String[].class)[0].split(":")[0];
        String updateVersion = UpdateHandlers.packageVersion(settings);
        if (versionNumber(clientVersion) >= versionNumber(updateVersion)) {
            return new String[]{"OK"};
        }
        File updateFile = new File(PropertyHelper.getUpdateFolder(), UpdateHandlers.CLIENT_PACKAGE);
        if (!updateFile.isFile()) {
            throw new Exception("Клиент версии " + clientVersion + " устарел (версия сервера " + updateVersion
                    + "), а пакета обновления " + updateFile + " нет");
        }
        return new String[]{"UPDATE CLIENT", String.valueOf(updateFile.length())};
    }

    /**
     * Версия числом, как у клиента (SessionService.startUpdateProcess): 4.10.0419 -> 4100419
     */
    private static long versionNumber(String version) {
        return Long.parseLong(version.replaceAll("\\.", ""));
    }

    private Map<String, Properties> userProperties(Request request) throws Exception {
        return userProperties.computeIfAbsent(request.userId(0), id -> new ConcurrentHashMap<>());
    }
}
