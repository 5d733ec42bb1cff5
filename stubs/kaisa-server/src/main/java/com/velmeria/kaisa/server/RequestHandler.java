// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server;

/**
 * Обработчик одного типа запроса (RequestType)
 */
@FunctionalInterface
public interface RequestHandler {

    /**
     * @param request запрос клиента
     * @return responseData ответа (не null); текст исключения уходит клиенту в message
     */
    Object handle(Request request) throws Exception;
}
