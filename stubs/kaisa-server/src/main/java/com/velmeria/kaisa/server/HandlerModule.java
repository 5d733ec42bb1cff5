// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server;

import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;

import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Часть сервера по одной теме (вход и сессии, объекты, избранное, файлы ...).
 * Классы из пакета com.velmeria.kaisa.server.handlers, реализующие этот интерфейс
 * (открытые, с конструктором без параметров), находятся и подключаются при запуске сами.
 */
public interface HandlerModule {

    /**
     * Регистрация обработчиков запросов основного websocket (/mainZip, /main)
     */
    void register(RequestDispatcher dispatcher, ServerContext context);

    /**
     * Свои сервлеты (HTTP) и websocket-точки (/file, /update ...) на том же порту
     */
    default void addEndpoints(ServletContextHandler servletContext, ServerContainer container, ServerContext context) throws DeploymentException {
    }
}
