package com.velmeria.kaisa.desktopClient.model;

import java.security.KeyStore;

import lombok.Data;

/**
 * Хранилище ключей (из keystoredatas.xml)
 */
@Data
public class KeyStoreData {

    private String name;            // отображаемое название
    private String type;            // тип хранилища
    private String provider;        // провайдер
    private boolean needPassword;   // нужен ли пароль
    /**
     * Filled only after the store has been opened; null until then.
     */
    private KeyStore ks;            // открытое хранилище
}
