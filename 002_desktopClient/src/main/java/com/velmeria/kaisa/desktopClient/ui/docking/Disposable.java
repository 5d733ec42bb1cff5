package com.velmeria.kaisa.desktopClient.ui.docking;

/**
 * Interface for objects that need to be disposed of.
 */
public interface Disposable {
    /**
     * Implementers release what they hold; this interface sets no further rules.
     */
    public void dispose();
}
