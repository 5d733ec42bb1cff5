package com.velmeria.kaisa.desktopClient.ui.controllers.request;

import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.RequestService;
import com.velmeria.kaisa.desktopClient.ui.controllers.AbstractController;
import com.velmeria.kaisa.desktopClient.ui.controllers.AdvancePaneController;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.model.Command;

/**
 * Контроллер формы передачи заявки на исполнение
 */
public class ExecuteRequestPaneController extends AbstractController implements AdvancePaneController {
    //Основной компонент
    public WaitPane wpMain;

    /**
     * Системный класс приложения для работы с базовой логикой
     */
    private AppEngine appEngine;
    /**
     * сервис по заявкам
     */
    private RequestService requestService;

    
    /**
     * wpMain must be injected before init runs. Passing the command's object puts ExecutorPane in
     * execute mode; a null object would put it in choose mode.
     */
    @Override
    public void init(WindowData window, Command command, double height, double width, Object... params) {
        //Инитим системный класс
        appEngine = AppEngine.getInstance();
        //Сервис по заявкам
        requestService = appEngine.getRequestService();
        //Компонент выбора исполнителя заявки
        wpMain.getChildren().add(new ExecutorPane(requestService.preparedExecutorPaneData(), command.getObj()));
    }

    @Override
    public void showWait() {
        
    }

    @Override
    public void hideWait() {
        
    }

    @Override
    public void setText() {
        
    }
}
