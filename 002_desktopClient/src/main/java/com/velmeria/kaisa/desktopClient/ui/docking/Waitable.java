package com.velmeria.kaisa.desktopClient.ui.docking;

/**
 * интерфейс для объектов, показывающих индикатор ожидания.
 */
public interface Waitable {

    /**
     * показать индикатор ожидания
     */
    void showWait();

    /**
     * скрыть индикатор ожидания
     */
    void hideWait();
}
