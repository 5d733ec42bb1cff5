package com.velmeria.kaisa.desktopClient.model.window;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Данные об окне.
 *
 */
@NoArgsConstructor
@Data
public class WindowData {

    /**
     * Панель окна.
     */
    private Parent pane;

    /**
     * FXMLLoader для чтения FXML и получения контроллера.
     */
    private FXMLLoader fxmlLoader;

    /**
     * Окно.
     */
    private Stage stage;

    /**
     * Сцена.
     */
    private Scene scene;

    /**
     * Получить контроллер
     *
     * @param <T> контроллер
     * @return данный
     */
    public <T> T getController() {
        // T is inferred at the call site, so a wrong target type fails with ClassCastException
        // there, not here. fxmlLoader must be set first.
        return fxmlLoader.getController();
    }

    /**
     * Получить панель
     *
     * @param <T> FXML объект
     * @return данный
     */
    @SuppressWarnings("unchecked")
    public <T> T getStagePane() {
        // Unchecked cast: the real type check happens where the caller assigns the result.
        return (T) pane;
    }

    /**
     * Отобразить окно и подождать пока оно не закроется.
     */
    public void showAndWait() {
        // Blocks until the stage closes, so code after it sees the final state of the window.
        stage.showAndWait();
    }

    /**
     * Отобразить окно.
     */
    public void show() {
        stage.show();
    }
}
