package com.melravo.trace.utils.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Response of an HTTP request sent by an {@link HttpClient}.
 */
public class Response implements Closeable {

    private final HttpURLConnection connection;
    private final int code;

    Response(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        // Reading the code waits for the server's answer, so network failures surface here as
        // IOException.
        this.code = connection.getResponseCode();
    }

    /**
     * @return the HTTP status code
     */
    public int code() {
        return code;
    }

    /**
     * Reads what is left of the body, so the connection can be used again, and closes it.
     */
    @Override
    public void close() {
        // Error statuses have their body on the error stream, which may be null, since
        // getInputStream throws for them. Failures while draining are ignored, so close never
        // throws.
        try (InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            while (body != null && body.read() != -1) {
                // Drain the body
            }
        } catch (IOException ignore) {
        }
    }
}
