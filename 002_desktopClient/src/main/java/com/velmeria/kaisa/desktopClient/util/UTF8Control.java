package com.velmeria.kaisa.desktopClient.util;

import java.util.ResourceBundle;

/**
 * Загрузка книг сообщений (.properties) в кодировке UTF-8: с Java 9 PropertyResourceBundle
 * читает UTF-8 и без переопределения newBundle
 */
public class UTF8Control extends ResourceBundle.Control {
}
