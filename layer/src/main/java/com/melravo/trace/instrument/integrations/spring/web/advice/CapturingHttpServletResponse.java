/*
 * Wraps a response so every byte written, through the output stream or the writer, still reaches
 * the client while a copy is kept in memory up to maxSize bytes. The writer sits on the same
 * capturing stream, so both paths feed one buffer. Once a write would pass the limit, the copy is
 * discarded and capture stops for good. From then on getCapturedResponse returns null rather than
 * a partial body.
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

  private final int maxSize;
  private final FastByteArrayOutputStream capturedContent;
  /**
   * Created lazily and then reused, so repeated getOutputStream calls share one capture stream.
   */
  private ServletOutputStream outputStream;
  private PrintWriter writer;
  private boolean overflowed = false;

  public CapturingHttpServletResponse(HttpServletResponse response, int maxSize) {
    super(response);
    this.maxSize = maxSize;
    this.capturedContent = new FastByteArrayOutputStream(maxSize);
  }

  @Override
  public ServletOutputStream getOutputStream() throws IOException {
    if (this.outputStream == null) {
      this.outputStream = new ResponseServletOutputStream(this.getResponse().getOutputStream());
    }
    return outputStream;
  }

  @Override
  public PrintWriter getWriter() throws IOException {
    if (this.writer == null) {
      ServletOutputStream sos = this.getOutputStream();
      String characterEncoding = this.getCharacterEncoding();
      // Falls back to ISO-8859-1 when the response declares no character encoding.
      this.writer =
          characterEncoding != null
              ? new ResponsePrintWriter(sos, characterEncoding)
              : new ResponsePrintWriter(sos, "ISO-8859-1");
    }
    return this.writer;
  }

  public boolean isOverflowed() {
    return overflowed;
  }

  public byte[] getCapturedResponse() {
    if (overflowed) {
      return null;
    }
    return this.capturedContent.toByteArray();
  }

  public class ResponseServletOutputStream extends ServletOutputStream {

    private final ServletOutputStream os;

    public ResponseServletOutputStream(ServletOutputStream os) {
      this.os = os;
    }

    /**
     * With maxSize 10 and 8 bytes held, a 3-byte write gives 11 > 10 and counts as overflow, while
     * a 2-byte write fits exactly.
     */
    private boolean willOverflow(int count) {
      return capturedContent.size() + count > maxSize;
    }

    @Override
    public void write(int b) throws IOException {
      // The real stream is written first, so the client gets the byte whatever happens to the
      // copy.
      os.write(b);
      if (!overflowed) {
        // Resetting frees the partial copy; the flag keeps later writes from capturing again.
        if (willOverflow(1)) {
          overflowed = true;
          capturedContent.reset();
          return;
        }
        try {
          capturedContent.write(b);
        } catch (IndexOutOfBoundsException ioobe) {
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
        } catch (IndexOutOfBoundsException ioobe) {
          overflowed = true;
          capturedContent.reset();
        }
      }
    }

    @Override
    public void flush() throws IOException {
      this.os.flush();
    }

    @Override
    public void close() throws IOException {
      this.os.close();
    }

    @Override
    public boolean isReady() {
      return this.os.isReady();
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
      this.os.setWriteListener(writeListener);
    }
  }

  /** Inner class to intercept a response to GetWriter */
  public class ResponsePrintWriter extends PrintWriter {
    public ResponsePrintWriter(ServletOutputStream servletOutputStream, String characterEncoding)
        throws UnsupportedEncodingException {
      super(new OutputStreamWriter(servletOutputStream, characterEncoding));
    }

    @Override
    public void write(char[] buf, int off, int len) {
      // Flushing after each write pushes the encoded characters into the capturing stream at once.
      // Without it they could sit in the OutputStreamWriter's buffer and be missing from the
      // captured copy.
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
