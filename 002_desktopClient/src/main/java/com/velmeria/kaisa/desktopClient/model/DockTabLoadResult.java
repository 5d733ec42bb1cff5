/*
 * Mutable boolean holder that is false until set; its package-private field can also be written
 * directly within this package.
 */
package com.velmeria.kaisa.desktopClient.model;

public class DockTabLoadResult {
    boolean result;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }
}
