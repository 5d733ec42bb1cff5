// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server;

import com.velmeria.kaisa.model.RequestContent;
import com.velmeria.kaisa.model.User;

import java.util.List;

import javax.websocket.Session;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Запрос клиента: конверт RequestContent и сессия, из которой он пришёл.
 * Обычно requestData - ArrayList позиционных параметров (KaisaServer.createRequestContent),
 * у части запросов - один объект.
 */
@Getter
@AllArgsConstructor
public class Request {
    private final RequestContent content;
    private final Session session;

    /**
     * requestData целиком (для запросов с одним объектом)
     */
    public <T> T data(Class<T> type) {
        return type.cast(content.getRequestData());
    }

    /**
     * Позиционный параметр; null, если его нет
     */
    public <T> T param(int index, Class<T> type) {
        List<?> params = (List<?>) content.getRequestData();
        return params != null && index < params.size() ? type.cast(params.get(index)) : null;
    }

    public String string(int index) {
        return param(index, String.class);
    }

    public Long number(int index) {
        return param(index, Long.class);
    }

    public User user(int index) {
        return param(index, User.class);
    }

    /**
     * id пользователя из параметра User; исключение, если его нет
     */
    public Long userId(int index) throws Exception {
        User user = user(index);
        if (user == null || user.getId() == null) {
            throw new Exception("Пользователь не указан");
        }
        return user.getId();
    }
}
