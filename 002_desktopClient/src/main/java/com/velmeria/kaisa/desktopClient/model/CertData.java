package com.velmeria.kaisa.desktopClient.model;

import lombok.Data;

/**
 * Сертификат хранилища ключей
 */
@Data
public class CertData {

    private String alias;       // псевдоним в хранилище
    private String title;       // отображаемое название
    private String password;    // пароль ключа (для сертификата по умолчанию)
}
