/*
 * Unchecked exception carrying a message; it declares no HTTP status mapping.
 */
package com.melravo.trace.instrument.integrations.spring.web.sampleapp.exception;

public class ZeroIdException extends RuntimeException {
    public ZeroIdException(String message) {
        super(message);
    }
}
