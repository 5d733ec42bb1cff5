package com.velmeria.kaisa.desktopClient.ui.controllers.request;

import com.velmeria.kaisa.model.Obj;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Класс промежуточного хранения данных по исполнителю для формы выбора исполнителя
 */
@Data
@AllArgsConstructor
public class ExecutorPaneData {
    /**
     * Идентификатор выделенного объекта из списка
     */
    private Long selectedObjectId;
    /**
     * Коллекция объектов
     */
    private List<Obj> objs;
}
