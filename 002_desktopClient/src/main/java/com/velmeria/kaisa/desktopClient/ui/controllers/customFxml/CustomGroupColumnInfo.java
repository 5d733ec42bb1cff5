package com.velmeria.kaisa.desktopClient.ui.controllers.customFxml;

import javafx.scene.control.TableColumn;

import lombok.Data;

/**
 * Колонка таблицы группы в пользовательском (FXML) представлении объекта
 */
@Data
public class CustomGroupColumnInfo {

    private String text;            // заголовок колонки
    private String systemName;      // системное имя атрибута (id колонки)
    private TableColumn column;
}
