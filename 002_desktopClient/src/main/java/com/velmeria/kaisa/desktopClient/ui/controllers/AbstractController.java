package com.velmeria.kaisa.desktopClient.ui.controllers;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.stage.Stage;

/**
 * Базовый контроллер окна
 */
public abstract class AbstractController {

    /**
     * Установка текстов окна из книги сообщений
     */
    public abstract void setText();

    /**
     * Закрытие окна, в котором находится источник события
     */
    public void close(ActionEvent actionEvent) {
        Node source = (Node) actionEvent.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    /**
     * Отмена: закрытие окна
     */
    public void doCancel(ActionEvent actionEvent) {
        close(actionEvent);
    }
}
