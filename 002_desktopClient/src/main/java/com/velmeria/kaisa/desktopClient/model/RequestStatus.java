package com.velmeria.kaisa.desktopClient.model;

import com.velmeria.kaisa.model.Dictionary;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Статус запроса (объект типа ORDERSTATE)
 */
@Data
@AllArgsConstructor
public class RequestStatus {

    private Long id;
    private String name;
    private String systemname;

    /**
     * Значение справочника для записи статуса в объект
     */
    public Dictionary toDictionary() {
        return new Dictionary(id, name);
    }
}
