// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Общее для всех частей сервера: настройки, данные в памяти, открытые сессии основного websocket
 */
@Getter
@AllArgsConstructor
public class ServerContext {
    private final Settings settings;
    private final DataStore store;
    private final MainSessions sessions;
}
