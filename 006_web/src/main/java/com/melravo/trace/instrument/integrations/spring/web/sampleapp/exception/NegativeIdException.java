/*
 * Unchecked exception carrying a message; its annotation makes Spring MVC answer 400 Bad Request
 * when it escapes a handler.
 */
package com.melravo.trace.instrument.integrations.spring.web.sampleapp.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.BAD_REQUEST)
public class NegativeIdException extends RuntimeException {
    public NegativeIdException(String message) {
        super(message);
    }
}
