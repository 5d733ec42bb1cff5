// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Список избранного на сервере (ключ "favorites" данных): свойства Favorite и id объектов списка.
 * type 1 - общий список (виден другим пользователям как "общие"), 0 - личный.
 */
@Getter
@Setter
public class FavoriteList {
    private Long id;
    private String name;
    private Long objTypeId;
    private String comment;
    private long type;
    private Long userID;
    private Long languageID;
    private Long serial;
    private List<Long> objectIds = new ArrayList<>();
}
