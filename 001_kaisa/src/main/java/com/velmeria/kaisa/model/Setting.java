/*
 * Serializable object-type setting record with Lombok accessors; the boolean flags stay false
 * until set.
 */
package com.velmeria.kaisa.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Настройка типа объекта для роли/пользователя
 */
@Getter
@Setter
@NoArgsConstructor
public class Setting implements Serializable {
    private Long id;
    private Long objectTypeId;
    private String settingType;
    private boolean defaultSetting;
    private boolean editable;
}
