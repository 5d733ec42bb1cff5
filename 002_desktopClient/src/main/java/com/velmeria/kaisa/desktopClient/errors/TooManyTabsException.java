/*
 * Unchecked exception with an optional message; callers need not declare or catch it.
 */
package com.velmeria.kaisa.desktopClient.errors;

public class TooManyTabsException extends RuntimeException {

    public TooManyTabsException() {
    }

    public TooManyTabsException(String message) {
        super(message);
    }
}
