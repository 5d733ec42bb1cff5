package com.velmeria.kaisa.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Действие, настроенное на сервере (кнопка/пункт меню).
 * Строка действия: "текст:путь к иконке:имя действия", действия в списке разделяются запятой.
 */
@Getter
public class ActionMeta implements Serializable {
    private String text;            // подпись
    private String url;             // путь к иконке
    private String actionName;      // имя действия на сервере

    public ActionMeta(String action) {
        String[] parts = action.split(":", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Неверный формат действия \"" + action + "\", ожидается \"текст:иконка:действие\"");
        }
        text = parts[0].trim();
        url = parts[1].trim();
        actionName = parts[2].trim();
        if (actionName.isEmpty()) {
            throw new IllegalArgumentException("Не указано имя действия в \"" + action + "\"");
        }
    }

    /**
     * Разбор списка действий
     *
     * @param actions строка действий через запятую
     * @return список действий
     */
    public static List<ActionMeta> generateActionList(String actions) {
        List<ActionMeta> result = new ArrayList<>();
        for (String action : actions.split(",")) {
            if (!action.trim().isEmpty()) {
                result.add(new ActionMeta(action));
            }
        }
        return result;
    }
}
