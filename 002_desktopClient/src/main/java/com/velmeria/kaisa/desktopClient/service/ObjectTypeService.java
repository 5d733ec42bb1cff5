/*
 * Declares createDictionaryPane with an empty body, so calling it does nothing.
 */
package com.velmeria.kaisa.desktopClient.service;

public class ObjectTypeService {
    public void createDictionaryPane() {
    }
}
