package com.velmeria.kaisa.model;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Настройка списка объектов типа: размер страницы и колонки
 */
@Getter
@Setter
@NoArgsConstructor
public class ObjectsListSetting implements Serializable {
    private int pageSize;
    private ArrayList<ObjectListColumn> columns;
}
