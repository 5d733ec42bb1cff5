/*
 * Builds a form that reads values from registered input components, creates an object of the
 * pane's object type on the server and keeps the saved copy for the caller. The constructor lays
 * out a centre VBox and a bottom row with the create and cancel buttons. save checks the required
 * inputs, builds an Obj from the controls and hands a WaitPaneTask to Loader. Only after a
 * successful save is the reloaded object stored through setRes and the window closed, so getRes
 * stays null on cancel or failure.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.request;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Создание нового объекта
 */
public class CreatePane extends WaitPane {
    private static Logger log = LogManager.getLogger(CreatePane.class);
    /**
     * Тип создаваемого объекта
     */
    protected ObjType objType;
    /**
     * VBox с компонентами ввода
     */
    protected VBox vbMain;
    /**
     * Коллекция компонентов ввода
     */
    private List<Node> controls = new ArrayList<>();

    /**
     * Добавить объект
     */
    private EventHandler<ActionEvent> btnAddEvent;

    /**
     * Отменить
     */
    private EventHandler<ActionEvent> btnCancelEvent;

    /**
     * Результат
     */
    private Obj res;

    /**
     * Конструктор формы
     */
    public CreatePane() {
        //Панель
        BorderPane bpMain = new BorderPane();
        bpMain.setPadding(new Insets(10));

        //VBox с компонентами ввода
        vbMain = new VBox(3);
        bpMain.setCenter(vbMain);

        //Добавим к компоновщику
        getChildren().add(bpMain);

        //HBox с кнопками
        HBox hbButton = new HBox(10);
        hbButton.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(hbButton, Priority.ALWAYS);
        hbButton.setPadding(new Insets(10, 0, 0, 0));

        //Кнопка добавить
        Button btnAdd = new Button("Создать");
        ComponentUtil.setNodeWidth(btnAdd, 120);
        // The handlers are kept in fields because the buttons hold them only through
        // WeakEventHandler wrappers; the field keeps each lambda reachable for as long as the pane
        // lives, so the buttons keep reacting.
        btnAddEvent = event -> {
            save(event);
        };
        btnAdd.setOnAction(new WeakEventHandler<>(btnAddEvent));
        hbButton.getChildren().add(btnAdd);
        // As the default button, pressing Enter in the form also runs save.
        btnAdd.setDefaultButton(true);

        //Кнопка отменить
        Button btnCancel = new Button("Отменить");
        ComponentUtil.setNodeWidth(btnCancel, 120);
        btnCancelEvent = event -> {
            close(event);
        };
        btnCancel.setOnAction(new WeakEventHandler<>(btnCancelEvent));
        hbButton.getChildren().add(btnCancel);
        bpMain.setBottom(hbButton);
    }

    /**
     * Сохранить объект
     *
     * @param event событие
     */
    private void save(ActionEvent event) {
        //Список незаполненных обязательных полей
        String emptyRequiredFields = controls.stream().
                filter(component -> {
                    // A component counts as required when its properties map has a "required" key,
                    // whose value is the field label. It counts as empty when no attribute value
                    // can be read from it.
                    return component.getProperties().containsKey("required")
                            && ComponentUtil.getAttributeValueFromComponent(component) == null;
                })
                .map(component -> {
                    return (String) component.getProperties().get("required");
                })
                .collect(Collectors.joining(", "));

        //Есть пустые обязательные поля
        if (StringUtils.isNotEmpty(emptyRequiredFields)) {
            // Example: if required fields labelled A and B are both empty, the joined string is
            // "A, B", the warning lists them and nothing is sent. If no required field is empty,
            // the string is empty and the save branch runs.
            Dialogs.showWarning("Не заполнены обязательные поля", "Не заполнены следующие обязательные поля: " + emptyRequiredFields + ".");
        } else {
            //Соберём новый объект
            Obj obj = new Obj(null, null, KaisaData.language.getId(), objType.getId(), true);
            controls.forEach(component -> {
                // Only components that carry an Attribute as user data add a value, keyed by that
                // attribute's id; other nodes in the list are skipped.
                if (component.getUserData() != null) {
                    obj.setValue(((Attribute) component.getUserData()).getId(), ComponentUtil.getAttributeValueFromComponent(component));
                }
            });
            //Задание на сохранение
            Task<Obj> task = new WaitPaneTask<Obj>(this) {
                @Override
                protected void succeeded() {
                    // succeeded runs on the JavaFX application thread, so showing dialogs and
                    // closing the stage is allowed here. A non-empty message means call reported a
                    // failure, and the window stays open for another attempt.
                    super.succeeded();
                    if (StringUtils.isNotEmpty(getMessage())) {
                        Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                    } else {
                        //Сохраняем результат
                        setRes(getValue());
                        //Закрываем окно
                        close(event);
                    }
                }

                @Override
                protected Obj call() throws Exception {
                    // Every failure path sets the task message and falls through to return null,
                    // so the outcome reaches succeeded through the message and not through a
                    // failed task.
                    try {
                        //Сохраняем объект
                        Result result = KaisaServer.saveObject(obj);
                        //Возвращаем результат
                        if (result.getErrorMessage() != null
                                && !result.getErrorMessage().trim().isEmpty()) {
                            updateMessage(result.getErrorMessage());
                        }
                        else {
                            // A result id of null, -1 or 0 is treated as no object saved.
                            if (result.getResult() == null || result.getResult() == -1 || result.getResult() == 0) {
                                updateMessage("Ошибка сохранения объекта!");
                            }
                            else {
                                // The saved object is reloaded by its returned id, so the caller
                                // gets the server's version and not the locally built one.
                                Obj res = KaisaServer.getObject(result.getResult(), null, new ArrayList<>());
                                if (res == null) {
                                    updateMessage("Получения объекта!");
                                }
                                else {
                                    return res;
                                }
                            }
                        }
                    } catch (Exception e) {
                        //Ошибка сохранения объекта
                        log.error("Ошибка сохранения объекта: ", e);
                        updateMessage("Ошибка сохранения объекта!");
                    }
                    return null;
                }
            };
            //Запускаем задание
            Loader.execute(task);
        }
    }

    /**
     * Закрытие формы
     *
     * @param event события
     */
    private void close(ActionEvent event) {
        // The event source is the clicked button, and its scene's window is cast to Stage, so the
        // pane must be shown inside a Stage.
        Node source = (Node) event.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    /**
     * Null until a save succeeds.
     */
    public Obj getRes() {
        return res;
    }

    public void setRes(Obj res) {
        this.res = res;
    }

    /**
     * Returns the live list that save reads; an input component is validated and saved only if it
     * has been added here.
     */
    public List<Node> getControls() {
        return controls;
    }
}
