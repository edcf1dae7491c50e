/*
 * Exception carrying a numeric error code, which Result copies as its own error code.
 */
package ru.obvonex.drivers10.service;

public class DriverException extends Exception {
    private final int code;

    public DriverException(int code, String description) {
        super(description);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
