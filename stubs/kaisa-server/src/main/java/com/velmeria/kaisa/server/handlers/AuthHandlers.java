// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.model.User;
import com.velmeria.kaisa.model.UserRole;
import com.velmeria.kaisa.server.Account;
import com.velmeria.kaisa.server.DataStore;
import com.velmeria.kaisa.server.HandlerModule;
import com.velmeria.kaisa.server.Request;
import com.velmeria.kaisa.server.RequestDispatcher;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.server.handlers.actions.Actions;
import com.velmeria.kaisa.util.LicenseUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Вход и пользователь: AUTH, GETUSER, GETDEFAULTROLE, GETKAISAINFO, LOGAUTH, UPDATEPASSWORD;
 * активные сессии (учёт в памяти) и проверка лицензии
 */
public class AuthHandlers implements HandlerModule {
    private static final Logger log = LogManager.getLogger(AuthHandlers.class);

    private DataStore store;
    // активные сессии: id сессии -> id пользователя
    private final Map<String, Long> activeSessions = new ConcurrentHashMap<>();

    @Override
    public void register(RequestDispatcher dispatcher, ServerContext context) {
        store = context.getStore();
        dispatcher.register(RequestType.AUTH, this::auth);
        dispatcher.register(RequestType.GETUSER, request -> user(store.account(request.number(0))));
        dispatcher.register(RequestType.GETDEFAULTROLE, request -> role(store.account(request.data(Long.class))));
        dispatcher.register(RequestType.GETKAISAINFO, request -> store.getKaisaInfo());
        dispatcher.register(RequestType.LOGAUTH, request -> {
            log.info("Вход: пользователь " + request.number(0) + " (" + request.string(1) + "), ip " + request.string(2)
                    + ", " + request.string(4) + ", успешно: " + request.param(5, Boolean.class)
                    + ", " + request.param(3, Object.class));
            return Boolean.TRUE;
        });
        dispatcher.register(RequestType.UPDATEPASSWORD, this::updatePassword);

        dispatcher.register(RequestType.ADDACTIVESESSION, this::addActiveSession);
        dispatcher.register(RequestType.GETTOTALACTIVESESSIONCOUNT, request -> (long) activeSessions.size());
        dispatcher.register(RequestType.GETUSERACTIVESESSIONCOUNT, request -> userSessionCount(request.userId(0)));
        // сессия есть и принадлежит пользователю
        dispatcher.register(RequestType.CHECKUSERSESSIONPRESENCE, request ->
                request.userId(0).equals(activeSessions.get(request.string(1))));
        dispatcher.register(RequestType.UPDATESESSIONACTIVITY, request ->
                request.userId(0).equals(activeSessions.get(request.string(1))));
        dispatcher.register(RequestType.DELETESESSIONACTIVITY, request ->
                activeSessions.remove(request.string(1)) != null);
        // сервер лицензий у заглушки всегда отказывает
        dispatcher.register(RequestType.CHECKIFLICENSEEXPIRED, request -> Boolean.TRUE);
    }

    /**
     * AUTH [login, passwordHash, url]: id пользователя, -1 - неверный логин или пароль, -2 - нужно сменить пароль
     */
    private Object auth(Request request) {
        String login = request.string(0);
        Account account = store.account(login);
        Long result;
        if (account == null || !account.getPasswordHash().equals(request.string(1))) {
            result = -1L;
        } else if (account.isMustChangePassword()) {
            result = -2L;
        } else {
            result = account.getId();
        }
        log.info("AUTH " + login + " (" + request.string(2) + "): " + result);
        return result;
    }

    /**
     * UPDATEPASSWORD [Language, login, password, passwordHash]: Result, текст отказа в langValues (1 - рус., 2 - англ.)
     */
    private Object updatePassword(Request request) {
        String login = request.string(1);
        String hash = request.string(3);
        Account account = store.account(login);
        if (hash.equals(account.getPasswordHash())) {
            return Actions.refusal("Новый пароль совпадает со старым", "The new password is the same as the old one");
        }
        account.setPasswordHash(hash);
        account.setMustChangePassword(false);
        log.info("Пароль пользователя " + login + " изменён");
        return Actions.ok(account.getId());
    }

    /**
     * ADDACTIVESESSION [User]: id новой сессии; "CODE_INVALID" - превышено число сессий (свойства сервера)
     */
    private Object addActiveSession(Request request) throws Exception {
        Long userId = request.userId(0);
        long total = Long.parseLong(store.serverProperty("activesessions.num.total.sessions", "20"));
        long perUser = Long.parseLong(store.serverProperty("activesessions.num.user.sessions", "5"));
        if ((total > 0 && activeSessions.size() >= total) || (perUser > 0 && userSessionCount(userId) >= perUser)) {
            return LicenseUtil.invalidUserSessionId;
        }
        String sessionId = LicenseUtil.generateActiveSessionId();
        activeSessions.put(sessionId, userId);
        return sessionId;
    }

    private long userSessionCount(Long userId) {
        return activeSessions.values().stream().filter(userId::equals).count();
    }

    private User user(Account account) {
        User user = new User(account.getId());
        user.setLogin(account.getLogin());
        user.setUserRole(role(account));
        user.setAutologoff(account.getAutologoff());
        return user;
    }

    private UserRole role(Account account) {
        return store.getRoles().get(account.getRoleId());
    }
}
