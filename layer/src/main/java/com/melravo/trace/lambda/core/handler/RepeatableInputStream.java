package com.melravo.trace.lambda.core.handler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An input stream that keeps every byte it reads from its source, so that {@link #reset()} goes back to the mark
 * however far the stream was read.
 */
public class RepeatableInputStream extends InputStream {

    private static final int CHUNK_SIZE = 8192;

    private final InputStream source;
    /**
     * Starts at 1024 bytes and grows as needed. Nothing is ever discarded, so memory grows with
     * everything read from the source.
     */
    private byte[] buffer = new byte[1024];
    /**
     * The number of bytes read from the source so far, all kept in the buffer.
     */
    private int count;
    private int position;
    private int markPosition;

    public RepeatableInputStream(InputStream source) {
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        // Fills only once every buffered byte has been handed out. After reset, buffered bytes are
        // replayed before the source is read again.
        if (position == count && !fill(CHUNK_SIZE)) {
            return -1;
        }
        // Masks to 0..255 so a byte of -1 is not taken for end of stream.
        return buffer[position++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        // Asks the source for at least len bytes, so one large read does not need several small
        // fills.
        if (position == count && !fill(Math.max(len, CHUNK_SIZE))) {
            return -1;
        }
        int read = Math.min(len, count - position);
        System.arraycopy(buffer, position, b, off, read);
        position += read;
        return read;
    }

    /**
     * Reads up to the given number of bytes from the source into the buffer.
     *
     * @return false if the source has nothing more
     */
    private boolean fill(int len) throws IOException {
        if (buffer.length - count < len) {
            // Example: a 1024-byte buffer holding 1000 bytes that needs 8192 more grows to
            // max(2048, 9192) = 9192.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, count + len));
        }
        int read = source.read(buffer, count, len);
        // A read of zero bytes is also treated as the end of the source.
        if (read <= 0) {
            return false;
        }
        count += read;
        return true;
    }

    @Override
    public int available() throws IOException {
        return count - position + source.available();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * Marks the current position; the read limit is ignored, as every read byte is kept.
     */
    @Override
    public synchronized void mark(int readLimit) {
        markPosition = position;
    }

    public void mark() {
        mark(Integer.MAX_VALUE);
    }

    @Override
    public synchronized void reset() {
        position = markPosition;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
