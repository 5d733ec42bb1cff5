package com.velmeria.kaisa.desktopClient.model;

import java.io.Serializable;

/**
 * Действие главного меню, передаваемое в MainController.init
 */
public class KaisaMenuAction implements Serializable {
}
