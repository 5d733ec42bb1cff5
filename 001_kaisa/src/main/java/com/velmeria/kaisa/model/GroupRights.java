package com.velmeria.kaisa.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Права групп пользователей на объект
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class GroupRights implements Serializable {
    private String read;    // группы с правом чтения
    private String write;   // группы с правом записи
}
