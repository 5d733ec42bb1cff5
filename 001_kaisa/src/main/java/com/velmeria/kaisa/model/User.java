/*
 * Serializable user account with login, password hash, role and inactivity logout seconds;
 * toString shows the login.
 */
package com.velmeria.kaisa.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class User implements Serializable {
    private Long id;
    private String login;
    private String password;        // хэш пароля
    private UserRole userRole;
    private int autologoff;         // время бездействия до выхода, сек; 0 - не выходить

    /**
     * Creates a user known only by id; login stays null, so toString returns null until it is set.
     */
    public User(Long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return login;
    }
}
