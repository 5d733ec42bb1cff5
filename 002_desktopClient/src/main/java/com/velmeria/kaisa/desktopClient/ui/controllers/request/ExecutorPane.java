/*
 * Shows a combo box of candidate executors taken from ExecutorPaneData and works in one of two
 * modes, chosen by whether an object is passed in. Without an object, the choose button stores the
 * selected entry for the caller to read through getRes, then closes the window. With an object,
 * the execute button runs a WaitPaneTask that saves that object with the chosen executor and two
 * status entries. After a clean save it closes the window and refreshes the pane that
 * CommandService reports. In both modes, cancel closes the window without setting a result.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.request;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.service.CommandService;
import com.velmeria.kaisa.desktopClient.service.ObjectService;
import com.velmeria.kaisa.desktopClient.service.RequestService;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.util.StringUtils;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Форма выбора исполнителя
 */
public class ExecutorPane extends WaitPane {
    private static Logger log = LogManager.getLogger(ExecutorPane.class);

    /**
     * Set only by choose, so it stays null in execute mode and after cancel.
     */
    private Obj res;
    private ComboBox<Obj> comboBox;
    /**
     * The object being sent to execution; when it is null the pane runs in choose mode.
     */
    private Obj obj;

    /**
     * Выбрать исполнителя
     */
    private EventHandler<ActionEvent> btnChooseEvent;

    /**
     * Перейти на исполнение
     */
    private EventHandler<ActionEvent> btnExecuteEvent;

    /**
     * Отмена
     */
    private EventHandler<ActionEvent> btnCancelEvent;

    public ExecutorPane(ExecutorPaneData data) {
        this(data, null);
    }

    public ExecutorPane(ExecutorPaneData data, Obj obj) {
        this.obj = obj;
        //Панель
        final BorderPane bpMain = new BorderPane();
        bpMain.setPadding(new Insets(15));
        
        //HBox для компонентов
        HBox hBox = ComponentUtil.createHBox();

        //Комбо-бокс
        comboBox = new ComboBox();
        comboBox.setConverter(new StringConverter<Obj>() {
            @Override
            public String toString(Obj object) {
                // Items are displayed by their name.
                return object.getName();
            }

            @Override
            public Obj fromString(String string) {
                // Typed text maps back to the first item whose name matches, ignoring case. For
                // example, "abc" finds an item named "ABC". With no match the value becomes null.
                for (Obj obj : data.getObjs()) {
                    if (obj.getName().equalsIgnoreCase(string)) {
                        return obj;
                    }
                }
                return null;
            }
        });
        comboBox.setItems(FXCollections.observableArrayList(data.getObjs()));
        //Выбираем
        for (Obj listObj : data.getObjs()) {
            // Preselects the item whose id equals selectedObjectId. With a null selected id
            // nothing is selected, and if several items share the id, the last one stays selected.
            if (listObj.getId().equals(data.getSelectedObjectId())) {
                comboBox.getSelectionModel().select(listObj);
            }
        }
        //Собираем
        hBox.getChildren().addAll(ComponentUtil.createLabel("Исполнитель:", 100), (ComponentUtil.createColumnVBox(comboBox)));
        bpMain.setCenter(hBox);

        //HBox с кнопками
        HBox hbButton = new HBox(10);
        hbButton.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(hbButton, Priority.ALWAYS);
        hbButton.setPadding(new Insets(10, 0, 0, 0));

        //Выбрать или перейти на исполнение
        if (obj == null) {
            //Кнопка выбора исполнителя
            Button btnChoose = new Button("Выбрать");
            ComponentUtil.setNodeWidth(btnChoose, 140);
            // Only one of btnChooseEvent and btnExecuteEvent is assigned, matching the mode. The
            // field holds a strong reference because the button keeps the handler only through a
            // WeakEventHandler.
            btnChooseEvent = event -> {
                choose(event);
            };
            btnChoose.setOnAction(new WeakEventHandler<>(btnChooseEvent));
            hbButton.getChildren().add(btnChoose);
            btnChoose.setDefaultButton(true);

        }
        else {
            //Кнопка перехода на исполнение
            Button btnExecute = new Button("На исполнение");
            ComponentUtil.setNodeWidth(btnExecute, 140);
            btnExecuteEvent = event -> {
                execute(event);
            };
            btnExecute.setOnAction(new WeakEventHandler<>(btnExecuteEvent));
            hbButton.getChildren().add(btnExecute);
            btnExecute.setDefaultButton(true);
        }

        //Кнопка отменить
        Button btnCancel = new Button("Отменить");
        ComponentUtil.setNodeWidth(btnCancel, 140);
        btnCancelEvent = event -> {
            close(event);
        };
        btnCancel.setOnAction(new WeakEventHandler<>(btnCancelEvent));
        hbButton.getChildren().add(btnCancel);
        bpMain.setBottom(hbButton);

        //Добавляем на лист
        getChildren().add(bpMain);
    }

    /**
     * Перейти на исполнение
     * @param event событие
     */
    private void execute(ActionEvent event) {
        // The services and the object type are fetched here, on the event thread, before the task
        // starts. The type, looked up by system name "RQ", supplies the id and the "EMPLOEE"
        // attribute used in call.
        AppEngine appEngine = AppEngine.getInstance();
        //Сервис по объектам
        ObjectService objectService = appEngine.getObjectService();
        //Сервис по заявкам
        RequestService requestService = appEngine.getRequestService();
        //Получаем тип заявки
        ObjType objType = KaisaServer.getObjectTypeBySystemName("RQ");
        //Задача на сохранение
        Task<Void> task = new WaitPaneTask<Void>(this) {
            @Override
            protected void succeeded() {
                // This runs on the JavaFX application thread. A non-empty message means the server
                // returned an error, so the warning is shown and the window stays open. Otherwise
                // the window closes and the current pane is refreshed to show the new executor.
                super.succeeded();
                //Заполнено сообщение
                if (StringUtils.isNotEmpty(getMessage())) {
                    Dialogs.showWarning("", getMessage());
                }
                else {
                    //Закрываем окно
                    close(event);
                    //Обновим содержимое окна, в котором изменили исполнителя
                    WaitPane pane = CommandService.getInstance().getPane();
                    // Only ObjectsListPane and ObjectPane are refreshed; no pane, or any other
                    // pane type, is left unchanged.
                    if (pane != null) {
                        if (pane instanceof ObjectsListPane) {
                            ((ObjectsListPane) pane).refresh();
                        }
                        else if (pane instanceof ObjectPane) {
                            ((ObjectPane) pane).refresh();
                        }
                    }
                }
            }

            @Override
            protected Void call() throws Exception {
                //Собираем объект сохранения
                Obj saveObj = new Obj(obj.getId(), null, KaisaData.language.getId(), objType.getId(), true);
                saveObj.setValue(objType.getAttributeBySystemName("EMPLOEE").getId(), objectService.objectToDictionary(comboBox.getValue()));
                //Статусы
                requestService.addStatusIfNotExist(saveObj, obj, "JUSTCREATED");
                // Both status system names go to requestService, in this order, together with the
                // new and the original object.
                requestService.addStatusIfNotExist(saveObj, obj, "PROCESSSTARTED");

                //Сохраняем заявку
                try {
                    Result result = KaisaServer.saveObject(saveObj);
                    // A null or blank error message counts as success. A non-blank one becomes the
                    // task message that succeeded shows.
                    if (result.getErrorMessage() != null
                            && !result.getErrorMessage().trim().isEmpty()) {
                        updateMessage(result.getErrorMessage());
                    }
                } catch (Exception e) {
                    log.error("Ошибка сохранения объекта:", e);
                    // The exception is logged, and the error dialog is scheduled on the JavaFX
                    // thread. The task message stays empty, so succeeded still closes the window
                    // and refreshes the pane.
                    Platform.runLater(() -> Dialogs.showError(32, e));
                }
                //Задание выполнено
                return null;
            }
        };
        //Запускаем задачу
        Loader.execute(task);
    }

    /**
     * Выбор исполнителя
     *
     * @param event событие
     */
    private void choose(ActionEvent event) {
        // This may be null when nothing is selected. The caller reads it through getRes after the
        // window closes.
        res = comboBox.getValue();
        close(event);
    }

    /**
     * Закрытие формы
     *
     * @param event события
     */
    private void close(ActionEvent event) {
        // Closes the window that holds the clicked button, so the pane must be shown inside a
        // Stage.
        Node source = (Node) event.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    public Obj getRes() {
        return res;
    }
}
