package com.velmeria.kaisa.desktopClient.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Параметры подключения к серверу Кайса (сохраняются сериализацией в connection.dat)
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServerParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private int num;                // порядковый номер в списке
    private String title;           // название сервера
    private String url;             // адрес сервера
    private String login;           // логин
    private String passwordHash;    // хеш пароля (SHA-1 от логина и пароля)
    private boolean saveLogin;      // запомнить логин и пароль

    /**
     * Название сервера для списка выбора
     */
    @Override
    public String toString() {
        return title;
    }
}
