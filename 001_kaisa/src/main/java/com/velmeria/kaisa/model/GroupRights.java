package com.velmeria.kaisa.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Права групп пользователей на объект
 */
@Getter
@Setter
public class GroupRights implements Serializable {
    private String read;    // группы с правом чтения
    private String write;   // группы с правом записи
}
