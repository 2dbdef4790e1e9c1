/*
 * Wraps a servlet response so everything written to it is passed on to the real response and also
 * copied into an in-memory buffer, up to a byte limit. Both getOutputStream and getWriter route
 * through one lazily created capturing stream, so byte and character output are counted together.
 * Once a write would exceed the limit, capture stops for good, the buffer is cleared and
 * getCapturedResponse returns null.
 */
package com.melravo.trace.instrument.integrations.spring.web.advice;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.springframework.util.FastByteArrayOutputStream;

public class CapturingHttpServletResponse extends HttpServletResponseWrapper {

  /**
   * Byte cap on captured content. It also sets the buffer's initial capacity.
   */
  private final int maxSize;
  private final FastByteArrayOutputStream capturedContent;
  private ServletOutputStream outputStream;
  private PrintWriter writer;
  /**
   * Once set, this is never cleared, and the buffer stays empty for the rest of the response.
   */
  private boolean overflowed = false;


  public CapturingHttpServletResponse(HttpServletResponse response, int maxSize) {
    super(response);
    this.maxSize = maxSize;
    this.capturedContent = new FastByteArrayOutputStream(maxSize);
  }

  @Override
  public ServletOutputStream getOutputStream() throws IOException {
    // Created once and reused, so every caller writes through the same capturing wrapper and the
    // size count stays shared.
    if (this.outputStream == null) {
      this.outputStream = new ResponseServletOutputStream(getResponse().getOutputStream());
    }
    return this.outputStream;
  }

  @Override
  public PrintWriter getWriter() throws IOException {
    if (this.writer == null) {
      ServletOutputStream sos = getOutputStream();
      String characterEncoding = getCharacterEncoding();
      // The writer encodes into the capturing stream, so characters are captured as encoded bytes.
      // When no encoding is set, it uses ISO-8859-1.
      this.writer = (characterEncoding != null ? new ResponsePrintWriter(sos, characterEncoding) :
          new ResponsePrintWriter(sos, "ISO-8859-1"));
    }
    return this.writer;
  }

  public boolean isOverflowed() {
    return overflowed;
  }

  /**
   * Returns null, not a partial body, after an overflow, so callers must null-check.
   */
  public byte[] getCapturedResponse() {
    if (overflowed) {
      return null;
    }

    return capturedContent.toByteArray();
  }

  private class ResponseServletOutputStream extends ServletOutputStream {

    private final ServletOutputStream os;

    public ResponseServletOutputStream(ServletOutputStream os) {
      this.os = os;
    }

    /**
     * The check is strict: content of exactly maxSize still fits. For example, with maxSize 10240
     * and 10200 bytes held, a 50-byte write gives 10250 > 10240 and overflows, while a 40-byte
     * write fits.
     */
    private boolean willOverflow(int count) {
      return capturedContent.size() + count > maxSize;
    }


    @Override
    public void write(int b) throws IOException {
      // The real response is written first and unconditionally, so the client output never depends
      // on capture.
      os.write(b);
      if (!overflowed) {
        if (willOverflow(1)) {
          overflowed = true;
          // Overflow discards everything captured so far, not only the bytes that did not fit.
          capturedContent.reset();
          return;
        }

        try {
          capturedContent.write(b);
        } catch (IndexOutOfBoundsException e) {
          overflowed = true;
          capturedContent.reset();
        }
      }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      os.write(b, off, len);

      if (!overflowed) {
        if (willOverflow(len)) {
          overflowed = true;
          capturedContent.reset();
          return;
        }

        try {
          capturedContent.write(b, off, len);
        } catch (IndexOutOfBoundsException e) {
          overflowed = true;
          capturedContent.reset();
        }
      }
    }

    @Override
    public void flush() throws IOException {
      os.flush();
    }

    @Override
    public void close() throws IOException {
      os.close();
    }

    @Override
    public boolean isReady() {
      return os.isReady();
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
      os.setWriteListener(writeListener);
    }
  }

  private class ResponsePrintWriter extends PrintWriter {

    public ResponsePrintWriter(ServletOutputStream servletOutputStream, String characterEncoding)
        throws UnsupportedEncodingException {
      super(new OutputStreamWriter(servletOutputStream, characterEncoding));
    }

    @Override
    public void write(char[] buf, int off, int len) {
      // Flushing after every write pushes encoded bytes through to the capturing stream right
      // away. Without it, the OutputStreamWriter's buffer would hold text back, and the captured
      // content would lag behind what was written.
      super.write(buf, off, len);
      super.flush();
    }

    @Override
    public void write(String s, int off, int len) {
      super.write(s, off, len);
      super.flush();
    }

    @Override
    public void write(int c) {
      super.write(c);
      super.flush();
    }
  }
}
