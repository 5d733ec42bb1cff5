// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server;

import com.velmeria.kaisa.model.RequestContent;
import com.velmeria.kaisa.model.RequestType;

import java.util.EnumMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Разбор запросов основного websocket по типу: реестр Map&lt;RequestType, RequestHandler&gt;.
 * <p>
 * <b>Как устроена заглушка и как добавить свою часть.</b>
 * <ul>
 * <li>Обработчики. Каждая тема - свой класс в пакете {@code com.velmeria.kaisa.server.handlers},
 * реализующий {@link HandlerModule} (открытый, с конструктором без параметров); при запуске
 * {@link KaisaServerMain} находит такие классы сам, править чужие файлы не нужно. В
 * {@link HandlerModule#register} класс регистрирует свои типы:
 * {@code dispatcher.register(RequestType.GETOBJECT, request -> ...)}. Обработчик получает
 * {@link Request}: позиционные параметры ArrayList requestData - {@code request.param(i, Тип.class)},
 * {@code request.number(i)}, {@code request.string(i)}, {@code request.user(i)}; запрос с одним объектом -
 * {@code request.data(Тип.class)}. Возвращает responseData (не null: клиент ждёт ответ, пока
 * responseData и message оба null) или бросает исключение - его текст уходит в message.
 * Повторная регистрация типа - ошибка запуска. На тип без обработчика сервер отвечает message с его именем.</li>
 * <li>Сервлеты и другие websocket-точки на том же порту (/file, /update, /getFile ...) - в
 * {@link HandlerModule#addEndpoints} того же класса.</li>
 * <li>Данные. Все файлы {@code src/main/resources/data/*.json} читаются при запуске по алфавиту и
 * сливаются в один JSON (массивы дописываются, объекты сливаются по ключам), см. {@link DataStore}.
 * Своя часть кладёт рядом свой файл: дописывает элементы общих ключей (например "objects", "objTypes")
 * или заводит свои ключи и читает их через {@code store.read("ключ", тип)}.
 * Общие данные (пользователи, языки, типы объектов, условия поиска, объекты ...) после загрузки
 * связаны и лежат в {@link DataStore} (get-методы) - изменения в них видят все части.</li>
 * <li>Общее: {@link ServerContext} (настройки, данные, открытые сессии и рассылка {@link MainSessions#broadcast}).</li>
 * </ul>
 */
public class RequestDispatcher {
    private static final Logger log = LogManager.getLogger(RequestDispatcher.class);

    /** Свойство сессии: имя отладки БД (DBDEBUG) - запросы сессии пишутся в журнал */
    public static final String DB_DEBUG = "dbDebug";

    private final Map<RequestType, RequestHandler> handlers = new EnumMap<>(RequestType.class);

    public synchronized void register(RequestType type, RequestHandler handler) {
        if (handlers.putIfAbsent(type, handler) != null) {
            throw new IllegalStateException("Обработчик " + type + " уже зарегистрирован");
        }
    }

    /**
     * Ответ на запрос: тот же requestID и requestType, responseData или message
     */
    public RequestContent dispatch(Request request) {
        RequestContent content = request.getContent();
        Object debug = request.getSession().getUserProperties().get(DB_DEBUG);
        if (debug != null) {
            log.info("Отладка БД " + debug + ": " + content.getRequestType() + " №" + content.getRequestID() + " " + content.getRequestData());
        }
        RequestContent response = new RequestContent(content.getRequestType(), null, null);
        response.setRequestID(content.getRequestID());
        RequestHandler handler = handlers.get(content.getRequestType());
        if (handler == null) {
            response.setMessage("Запрос " + content.getRequestType() + " заглушка сервера Kaisa не обрабатывает");
            log.warn(response.getMessage());
            return response;
        }
        try {
            Object data = handler.handle(request);
            if (data == null) {
                response.setMessage("Нет данных в ответ на " + content.getRequestType());
            } else {
                response.setResponseData(data);
            }
        } catch (Exception e) {
            log.error("Ошибка обработки " + content.getRequestType() + " (запрос " + content.getRequestID() + ")", e);
            response.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return response;
    }
}
