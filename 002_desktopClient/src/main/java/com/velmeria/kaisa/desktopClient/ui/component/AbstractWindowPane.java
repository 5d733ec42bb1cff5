package com.velmeria.kaisa.desktopClient.ui.component;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * Базовая панель окна, построенного без FXML
 */
public abstract class AbstractWindowPane extends StackPane {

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
