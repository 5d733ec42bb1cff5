// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.model.Language;
import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SortParam;
import com.velmeria.kaisa.server.ClasspathFolder;
import com.velmeria.kaisa.server.HandlerModule;
import com.velmeria.kaisa.server.Request;
import com.velmeria.kaisa.server.RequestDispatcher;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.server.handlers.actions.ActionRequest;
import com.velmeria.kaisa.server.handlers.actions.ServerAction;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Действия сервера: PROCESSACTION (пользователь, язык, имя действия, значения) и PROCESSSEARCHLISTACTION
 * (то же, условия поиска и сортировка списка). Действия - классы пакета handlers.actions, реализующие
 * {@link ServerAction} (см. его описание), находятся при запуске.
 */
public class ActionHandlers implements HandlerModule {
    private static final Logger log = LogManager.getLogger(ActionHandlers.class);

    private final Map<String, ServerAction> actions = new TreeMap<>();

    @Override
    public void register(RequestDispatcher dispatcher, ServerContext context) {
        findActions();
        dispatcher.register(RequestType.PROCESSACTION, request -> run(request, context, null, null));
        dispatcher.register(RequestType.PROCESSSEARCHLISTACTION, request -> run(request, context,
                request.param(4, SearchParamCollection.class), request.param(5, List.class)));
    }

    @SuppressWarnings("unchecked")
    private Object run(Request request, ServerContext context, SearchParamCollection searchParams, List<?> sortParams) throws Exception {
        String name = request.string(2);
        ServerAction action = actions.get(name);
        if (action == null) {
            throw new Exception("Действие \"" + name + "\" на сервере не найдено");
        }
        ActionRequest actionRequest = new ActionRequest(request.user(0), request.param(1, Language.class),
                request.param(3, LinkedHashMap.class), searchParams, (List<SortParam>) sortParams);
        log.info("Действие " + name + " " + actionRequest.getValues());
        return action.run(actionRequest, context);
    }

    /**
     * Действия: классы пакета handlers.actions, реализующие ServerAction
     */
    private void findActions() {
        try {
            for (ServerAction action : ClasspathFolder.instances(ServerAction.class.getPackage().getName(), ServerAction.class)) {
                if (actions.putIfAbsent(action.name(), action) != null) {
                    throw new IllegalStateException("Действие " + action.name() + " уже есть (" + action.getClass().getName() + ")");
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Действия сервера не загружены", e);
        }
        log.info("Действия сервера: " + actions.keySet());
    }
}
