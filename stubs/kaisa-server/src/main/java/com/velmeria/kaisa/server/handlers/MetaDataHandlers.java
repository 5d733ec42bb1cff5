// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.server.HandlerModule;
import com.velmeria.kaisa.server.RequestDispatcher;
import com.velmeria.kaisa.server.ServerContext;

/**
 * Метаданные: GETALLMETADATA (виды и типы объектов, условия поиска, языки, атрибуты поиска, общие атрибуты)
 */
public class MetaDataHandlers implements HandlerModule {

    @Override
    public void register(RequestDispatcher dispatcher, ServerContext context) {
        dispatcher.register(RequestType.GETALLMETADATA, request -> context.getStore().getAllMetaData());
    }
}
