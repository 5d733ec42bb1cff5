package com.velmeria.kaisa.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Представление (настройка отображения) типа объекта: значение - xml настроек
 */
@Getter
@Setter
@NoArgsConstructor
public class ViewSetting implements Serializable {
    private Long id;
    private String name;
    private Long objectTypeId;
    private String value;           // xml настроек
    private String newValue;        // изменённый, ещё не сохранённый xml настроек
    private Long roleId;            // роль, для которой задано представление; null или -1 - не задана
    private Long userId;            // пользователь, для которого задано представление
    private boolean defaultView;    // представление по умолчанию
    private boolean list;           // true - представление списка, false - карточки объекта

    @Override
    public String toString() {
        return name;
    }
}
