// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

/**
 * Распознанные организации (NERORGANIZATION): окно nerSettings
 */
public class NerOrganizationsAction extends NerSettingsAction {

    public NerOrganizationsAction() {
        super("nerOrganizations", "NERORGANIZATION");
    }
}
