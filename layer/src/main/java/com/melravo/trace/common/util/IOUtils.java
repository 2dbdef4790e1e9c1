package com.melravo.trace.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utilities for I/O.
 */
public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Reads the given stream to its end. The stream is not closed.
     *
     * @param inputStream the stream to read
     * @return all the bytes read
     */
    public static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // The loop ends only when read returns -1. An empty stream gives an empty array, and a
        // stream that never reaches its end keeps this call blocked.
        while ((read = inputStream.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }

    /**
     * @param classLoader the class loader to look the resource up in
     * @param path        the path of the resource
     * @return the stream of the resource, or null if the class loader has no such resource
     */
    public static InputStream getResourceAsStream(ClassLoader classLoader, String path) {
        return classLoader.getResourceAsStream(path);
    }

    /**
     * Tells whether the collector refused the monitoring data: any status other than 2xx.
     *
     * @param responseCode the HTTP status code of the collector's response
     * @return true if the response means an error
     */
    public static boolean isCollectorResponseErroneous(int responseCode) {
        // For example, 200 and 299 count as success, while 199, 300 and 404 count as errors.
        return responseCode < 200 || responseCode >= 300;
    }
}
