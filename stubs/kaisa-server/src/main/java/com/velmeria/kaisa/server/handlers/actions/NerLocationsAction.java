// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

/**
 * Распознанные места (NERLOCATION): окно nerSettings
 */
public class NerLocationsAction extends NerSettingsAction {

    public NerLocationsAction() {
        super("nerLocations", "NERLOCATION");
    }
}
