package com.melravo.trace.lambda.core.serde.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads objects of one type from JSON, and writes objects as JSON.
 *
 * @param <T> the type of the objects read
 */
public interface Json2ObjectMapper<T> {

    T readObject(InputStream inputStream) throws IOException;

    /**
     * Takes Object, not T, so JsonSerDe can write responses of a type other than the request's.
     */
    void writeObject(OutputStream outputStream, Object object) throws IOException;
}
