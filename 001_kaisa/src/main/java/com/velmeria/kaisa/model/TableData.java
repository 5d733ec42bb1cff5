package com.velmeria.kaisa.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Строка редактируемой таблицы: id записи (null - новая) и признак изменения
 */
@Getter
@Setter
public class TableData {
    private Long id;
    private boolean changed;

    public TableData(Long id) {
        this.id = id;
    }

    /**
     * Изменения сохранены
     */
    public void commit() {
        changed = false;
    }

    /**
     * Изменения отменены
     */
    public void cancel() {
        changed = false;
    }
}
