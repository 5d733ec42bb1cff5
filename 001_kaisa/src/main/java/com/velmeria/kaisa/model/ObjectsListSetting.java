package com.velmeria.kaisa.model;

import java.io.Serializable;

/**
 * Настройка списка объектов типа (клиент использует только как тип значений KaisaData.objectListSettings)
 */
public class ObjectsListSetting implements Serializable {
}
