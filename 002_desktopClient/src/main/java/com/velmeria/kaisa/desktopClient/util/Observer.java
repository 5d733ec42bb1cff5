package com.velmeria.kaisa.desktopClient.util;

/**
 * Interface for simple observer pattern implementation.
 */
public interface Observer<T> {
    /**
     * Receives whatever value the notifying side passes each time it notifies.
     */
    void update(T data);
}
