/*
 * Exposes editability as an observable JavaFX flag that callers can bind to or listen on.
 */
package com.velmeria.kaisa.desktopClient.model.data;

import javafx.beans.property.BooleanProperty;

public interface Editable {

    public BooleanProperty editableProperty();
}
