package com.velmeria.kaisa.desktopClient.model;

import java.io.Serializable;

/**
 * Действие главного меню, передаваемое в MainController.init
 */
public class KaisaMenuAction implements Serializable {

    private static final long serialVersionUID = 1L;
}
