/*
 * Checked exception carrying an integer code with its message and cause; the no-argument
 * constructor leaves the code at 0 and the message null.
 */
package com.alnomex.evgenie.backend.exception;

public final class ApiException extends Exception {
    private int code;
    private String message;

    public ApiException() {
    }

    public ApiException(int code, String message, Throwable exception) {
        super(message, exception);
        this.code = code;
        this.message = message;
    }

    public final int getCode() {
        return this.code;
    }
}
