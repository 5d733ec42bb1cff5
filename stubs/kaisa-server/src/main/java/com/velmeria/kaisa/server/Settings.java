// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server;

import java.io.File;

import lombok.Getter;

/**
 * Настройки заглушки сервера: системные свойства JVM (-Dkaisa.port=... и т.д.)
 */
@Getter
public class Settings {
    /** Версия клиента, собранная в Loader.version; сервер по умолчанию считает её текущей */
    public static final String CLIENT_VERSION = "4.10.0419";

    private final int port;         // порт на localhost: websocket и HTTP
    private final File home;        // папка сервера (как папка Tomcat): logs/, kaisa_error/, kaisa_update/ ...
    private final String version;   // версия сервера: с ней сравнивается версия клиента в CHECKUPDATE

    public Settings() {
        port = Integer.parseInt(System.getProperty("kaisa.port", "8080"));
        home = new File(System.getProperty("kaisa.home", ".")).toPath().toAbsolutePath().normalize().toFile();
        version = System.getProperty("kaisa.version", CLIENT_VERSION);
    }

    /** Файл журнала сервера (тот же путь, что в log4j2.xml) */
    public File getLogFile() {
        return new File(home, "logs/kaisa-server.log");
    }
}
