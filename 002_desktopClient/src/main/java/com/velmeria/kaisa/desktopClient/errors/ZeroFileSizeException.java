/*
 * Checked exception that wraps either a cause or a message; overriding fillInStackTrace skips
 * capturing this exception's own stack trace.
 */
package com.velmeria.kaisa.desktopClient.errors;

public class ZeroFileSizeException extends Exception {

    public ZeroFileSizeException(Exception e) {
        super(e);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    public ZeroFileSizeException(String message) {
        super(message);
    }
}
