package com.melravo.trace.log.stream;

import java.io.OutputStream;

/**
 * An output stream that drops everything written to it.
 */
public class NoOpOutputStream extends OutputStream {

    @Override
    public void write(int b) {
    }

    /**
     * Overridden so array writes return at once instead of looping over write(int) for each byte.
     */
    @Override
    public void write(byte[] b, int off, int len) {
    }
}
