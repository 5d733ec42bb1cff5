// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server;

import lombok.Getter;
import lombok.Setter;

/**
 * Учётная запись пользователя на сервере (ключ "users" в data/*.json)
 */
@Getter
@Setter
public class Account {
    private Long id;
    private String login;
    private String passwordHash;            // SHA-1 (login + пароль), hex строчными, как Loader.createHash
    private boolean mustChangePassword;     // AUTH отвечает -2, пока пароль не сменён (UPDATEPASSWORD)
    private Long roleId;                    // роль по умолчанию (ключ "roles")
    private int autologoff;                 // время бездействия до выхода, сек; 0 - не выходить
}
