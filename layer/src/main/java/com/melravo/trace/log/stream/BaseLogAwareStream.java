/*
 * Mirrors everything printed to the wrapped stream and turns it into log records, one per
 * completed line. Partial output from print and single-byte write calls builds up in a per-thread
 * StringBuilder. A println, println(), flush, a write of just the line separator, or a multi-byte
 * write that follows buffered text then emits that text through flushBuffer. Each emitted message
 * loses a leading ANSI escape, becomes a Log through the subclass's createLog, is tied to the
 * current trace when mutable, and is filtered by LogSupport's sampler before being reported. Two
 * per-thread flags stop bytes that super.print and super.println pass back through the write
 * overrides from being buffered or logged twice.
 */
package com.melravo.trace.log.stream;

import com.melravo.trace.common.sample.Sampler;
import com.melravo.trace.log.LogSupport;
import com.melravo.trace.log.model.Log;
import com.melravo.trace.log.model.MutableLog;

import java.io.PrintStream;
import java.util.Objects;

public abstract class BaseLogAwareStream extends PrintStream {

    /**
     * Platform line separator encoded with the default charset. isNewLine compares raw written
     * bytes against it, so a write whose bytes match it exactly ends the buffered message.
     */
    private static final byte[] LINE_SEPARATOR = System.lineSeparator().getBytes();
    private static final String ANSI_ESCAPE_PREFIX = "\u001b[";
    private static final char ANSI_ESCAPE_SUFFIX = 'm';
    private static final String ANSI_ESCAPE_END = "\u001b" + "[m";
    /**
     * normalizeMessage strips a leading escape only when its first 'm' is at index 2 through 9, so
     * an 'm' found later in the text never causes content to be cut.
     */
    private static final int ANSI_ESCAPE_MIN_IDX = 2;
    private static final int ANSI_ESCAPE_MAX_IDX = 10;

    /**
     * Pending text is kept per thread, so prints interleaved from different threads build separate
     * messages; flushBuffer installs a fresh builder after each emit.
     */
    private final ThreadLocal<StringBuilder> threadLocalMessageBuffer = new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
            return new StringBuilder();
        }
    };
    /**
     * Non-null while a print or println override runs on this thread. The write overrides then
     * skip buffering and logging, because the calling print method already accounts for the value.
     */
    private final ThreadLocal<Boolean> threadLocalPrintInProgress = new ThreadLocal<>();
    /**
     * Set only inside println when nothing is buffered, so print overrides reached from
     * super.println skip the buffer and doPrint logs the value once instead.
     */
    private final ThreadLocal<Boolean> threadLocalBufferingDisabled = new ThreadLocal<>();

    /**
     * The given stream receives every super print and write call, so output still reaches it
     * unchanged before any log is built.
     */
    public BaseLogAwareStream(PrintStream stream) {
        super(stream);
    }

    //Subclasses need to override this to build the log instance
    protected abstract Log createLog(String message);

    /**
     * For a message of ESC, "[31mfailed", ESC, "[m", the first 'm' is at index 4, so substring(5)
     * leaves "failed" followed by the end sequence, which is then cut to give "failed". A trailing
     * end sequence is removed only when the message also started with an escape.
     */
    private String normalizeMessage(String message) {
        //Look for ANSI escape sequence, remove if they exist
        if (message.startsWith(ANSI_ESCAPE_PREFIX)) {
            int suffixIdx = message.indexOf(ANSI_ESCAPE_SUFFIX);

            // If no 'm' falls in that window, because indexOf returns -1 or a far index, the
            // prefix is kept; the end-sequence check below still runs.
            if (suffixIdx >= ANSI_ESCAPE_MIN_IDX && suffixIdx < ANSI_ESCAPE_MAX_IDX) {
                message = message.substring(suffixIdx + 1);
            }

            //This is to also remove ANSI escape sequence suffix at the end of the input, if it exist
            if (message.endsWith(ANSI_ESCAPE_END)) {
                message = message.substring(0, message.length() - ANSI_ESCAPE_END.length());
            }
        }

        return message;
    }

    /**
     * Builds, tags, samples and reports one log for a finished message; every path that emits a
     * log passes through here.
     */
    private void doPrint(String message) {
        // Empty input produces no log, for example println("") with nothing buffered.
        if (message.length() == 0) {
            return;
        }

        message = normalizeMessage(message);

        Log log = createLog(message);
        // Trace association happens before sampling, so a sampler such as TraceAwareLogSampler can
        // compare the log's trace and transaction ids; a Log that is not mutable is sampled
        // exactly as createLog built it.
        if (log instanceof MutableLog) {
            LogSupport.associateWithTraceIfAvailable((MutableLog) log);
        }

        boolean report = true;
        Sampler<Log> sampler = LogSupport.getLogSampler();
        // Without a configured sampler, every non-empty message is reported.
        if (sampler != null) {
            report = sampler.isSampled(log);
        }

        if (report) {
            LogSupport.reportLog(log);
        }
    }

    /**
     * True when earlier print or write(int) calls on this thread left text that no line end has
     * emitted yet. The println and write(byte[]) paths use it to choose between joining that text
     * and logging a value on its own.
     */
    private boolean hasBuffered() {
        StringBuilder sb = threadLocalMessageBuffer.get();
        return sb != null && sb.length() > 0;
    }

    private void addToBuffer(boolean b) {
        StringBuilder sb = threadLocalMessageBuffer.get();
        sb.append(b);
    }

    private void addToBuffer(char c) {
        StringBuilder sb = threadLocalMessageBuffer.get();
        sb.append(c);
    }

    private void addToBuffer(int i) {
        StringBuilder sb = threadLocalMessageBuffer.get();
        sb.append(i);
    }

    private void addToBuffer(long l) {
        StringBuilder sb = threadLocalMessageBuffer.get();
        sb.append(l);
    }

    private void addToBuffer(float f) {
        StringBuilder sb = threadLocalMessageBuffer.get();
        sb.append(f);
    }

    private void addToBuffer(double d) {
        StringBuilder sb = threadLocalMessageBuffer.get();
        sb.append(d);
    }

    private void addToBuffer(char[] s) {
        StringBuilder sb = threadLocalMessageBuffer.get();
        sb.append(s);
    }

    private void addToBuffer(CharSequence cs) {
        StringBuilder sb = threadLocalMessageBuffer.get();
        sb.append(cs);
    }

    private void addToBuffer(String s) {
        StringBuilder sb = threadLocalMessageBuffer.get();
        sb.append(s);
    }

    /**
     * Results in a log being emitted with the accumulated contents of the
     * message buffer
     */
    public void flushBuffer() {
        StringBuilder sb = threadLocalMessageBuffer.get();

        try {
            // An empty buffer emits nothing, so repeated flush or println() calls do not create
            // blank logs.
            if (sb.length() > 0) {
                doPrint(sb.toString());
            }
        } finally {
            // The reset is in finally, so if building or reporting the log throws, the text is
            // still dropped rather than repeated in the next message.
            threadLocalMessageBuffer.set(new StringBuilder());
        }
    }

    @Override
    public void print(boolean b) {
        // Read before setting the flag. When this print runs inside a println, that outer method
        // owns the flag; clearing it here would let the rest of that println's bytes reach the
        // write overrides as user writes.
        boolean alreadyInProgress = threadLocalPrintInProgress.get() != null;
        threadLocalPrintInProgress.set(true);

        try {
            // The value goes to the wrapped stream first, so console output comes before any
            // buffering.
            super.print(b);

            // Skipped when println has chosen to log the value directly; otherwise the same text
            // would stay in the buffer and be emitted again at the next line end.
            if (threadLocalBufferingDisabled.get() == null) {
                addToBuffer(b);
            }
        } finally {
            if (!alreadyInProgress) {
                threadLocalPrintInProgress.remove();
            }
        }
    }

    @Override
    public void print(char c) {
        boolean alreadyInProgress = threadLocalPrintInProgress.get() != null;
        threadLocalPrintInProgress.set(true);

        try {
            super.print(c);

            if (threadLocalBufferingDisabled.get() == null) {
                addToBuffer(c);
            }
        } finally {
            if (!alreadyInProgress) {
                threadLocalPrintInProgress.remove();
            }
        }
    }

    @Override
    public void print(int i) {
        boolean alreadyInProgress = threadLocalPrintInProgress.get() != null;
        threadLocalPrintInProgress.set(true);

        try {
            super.print(i);

            if (threadLocalBufferingDisabled.get() == null) {
                addToBuffer(i);
            }
        } finally {
            if (!alreadyInProgress) {
                threadLocalPrintInProgress.remove();
            }
        }
    }

    @Override
    public void print(long l) {
        boolean alreadyInProgress = threadLocalPrintInProgress.get() != null;
        threadLocalPrintInProgress.set(true);

        try {
            super.print(l);

            if (threadLocalBufferingDisabled.get() == null) {
                addToBuffer(l);
            }
        } finally {
            if (!alreadyInProgress) {
                threadLocalPrintInProgress.remove();
            }
        }
    }

    @Override
    public void print(float f) {
        boolean alreadyInProgress = threadLocalPrintInProgress.get() != null;
        threadLocalPrintInProgress.set(true);

        try {
            super.print(f);

            if (threadLocalBufferingDisabled.get() == null) {
                addToBuffer(f);
            }
        } finally {
            if (!alreadyInProgress) {
                threadLocalPrintInProgress.remove();
            }
        }
    }

    @Override
    public void print(double d) {
        boolean alreadyInProgress = threadLocalPrintInProgress.get() != null;
        threadLocalPrintInProgress.set(true);

        try {
            super.print(d);

            if (threadLocalBufferingDisabled.get() == null) {
                addToBuffer(d);
            }
        } finally {
            if (!alreadyInProgress) {
                threadLocalPrintInProgress.remove();
            }
        }
    }

    /**
     * A null array fails inside super.print before anything is buffered.
     */
    @Override
    public void print(char[] s) {
        boolean alreadyInProgress = threadLocalPrintInProgress.get() != null;
        threadLocalPrintInProgress.set(true);

        try {
            super.print(s);

            if (threadLocalBufferingDisabled.get() == null) {
                addToBuffer(s);
            }
        } finally {
            if (!alreadyInProgress) {
                threadLocalPrintInProgress.remove();
            }
        }
    }

    @Override
    public void print(String s) {
        boolean alreadyInProgress = threadLocalPrintInProgress.get() != null;
        threadLocalPrintInProgress.set(true);

        try {
            super.print(s);

            if (threadLocalBufferingDisabled.get() == null) {
                addToBuffer(s);
            }
        } finally {
            if (!alreadyInProgress) {
                threadLocalPrintInProgress.remove();
            }
        }
    }

    @Override
    public void print(Object obj) {
        boolean alreadyInProgress = threadLocalPrintInProgress.get() != null;
        threadLocalPrintInProgress.set(true);

        try {
            super.print(obj);

            if (threadLocalBufferingDisabled.get() == null) {
                // Objects.toString turns a null object into "null", matching what super.print
                // writes, so buffered text and console text agree.
                addToBuffer(Objects.toString(obj));
            }
        } finally {
            if (!alreadyInProgress) {
                threadLocalPrintInProgress.remove();
            }
        }
    }

    @Override
    public void println(boolean b) {
        // println sets and clears the flag without checking it first, so any print override
        // reached from super.println finds it already set and leaves its removal to this method.
        threadLocalPrintInProgress.set(true);

        try {
            boolean hasBuffered = hasBuffered();

            // With text pending, this value completes that line. Buffering stays enabled, so a
            // print override reached from super.println can append the value, and flushBuffer then
            // emits pending text and value as one log: print("a=") followed by println(5) gives
            // "a=5".
            if (hasBuffered) {
                super.println(b);

                flushBuffer();
            } else {
                // With nothing pending, the value alone is the message, so buffering is turned off
                // while super.println runs and doPrint logs String.valueOf(b) directly.
                threadLocalBufferingDisabled.set(true);
                try {
                    super.println(b);

                    //Build log using 'b'
                    doPrint(String.valueOf(b));
                } finally {
                    // Removed in finally so a failure while logging cannot leave buffering
                    // switched off for later prints on this thread.
                    threadLocalBufferingDisabled.remove();
                }
            }
        } finally {
            threadLocalPrintInProgress.remove();
        }
    }

    @Override
    public void println(char c) {
        threadLocalPrintInProgress.set(true);

        try {
            boolean hasBuffered = hasBuffered();

            if (hasBuffered) {
                super.println(c);

                flushBuffer();
            } else {
                threadLocalBufferingDisabled.set(true);
                try {
                    super.println(c);

                    //Build log using 'c'
                    doPrint(String.valueOf(c));
                } finally {
                    threadLocalBufferingDisabled.remove();
                }
            }
        } finally {
            threadLocalPrintInProgress.remove();
        }
    }

    @Override
    public void println(int i) {
        threadLocalPrintInProgress.set(true);

        try {
            boolean hasBuffered = hasBuffered();

            if (hasBuffered) {
                super.println(i);

                flushBuffer();
            } else {
                threadLocalBufferingDisabled.set(true);
                try {
                    super.println(i);

                    //Build log using 'i'
                    doPrint(String.valueOf(i));
                } finally {
                    threadLocalBufferingDisabled.remove();
                }
            }
        } finally {
            threadLocalPrintInProgress.remove();
        }
    }

    @Override
    public void println(long l) {
        threadLocalPrintInProgress.set(true);

        try {
            boolean hasBuffered = hasBuffered();

            if (hasBuffered) {
                super.println(l);

                flushBuffer();
            } else {
                threadLocalBufferingDisabled.set(true);
                try {
                    super.println(l);

                    //Build log using 'l'
                    doPrint(String.valueOf(l));
                } finally {
                    threadLocalBufferingDisabled.remove();
                }
            }
        } finally {
            threadLocalPrintInProgress.remove();
        }
    }

    @Override
    public void println(float f) {
        threadLocalPrintInProgress.set(true);

        try {
            boolean hasBuffered = hasBuffered();

            if (hasBuffered) {
                super.println(f);

                flushBuffer();
            } else {
                threadLocalBufferingDisabled.set(true);
                try {
                    super.println(f);

                    //Build log using 'f'
                    doPrint(String.valueOf(f));
                } finally {
                    threadLocalBufferingDisabled.remove();
                }
            }
        } finally {
            threadLocalPrintInProgress.remove();
        }
    }

    @Override
    public void println(double d) {
        threadLocalPrintInProgress.set(true);

        try {
            boolean hasBuffered = hasBuffered();

            if (hasBuffered) {
                super.println(d);

                flushBuffer();
            } else {
                threadLocalBufferingDisabled.set(true);
                try {
                    super.println(d);

                    //Build log using 'd'
                    doPrint(String.valueOf(d));
                } finally {
                    threadLocalBufferingDisabled.remove();
                }
            }
        } finally {
            threadLocalPrintInProgress.remove();
        }
    }

    @Override
    public void println(char[] x) {
        threadLocalPrintInProgress.set(true);

        try {
            boolean hasBuffered = hasBuffered();

            if (hasBuffered) {
                super.println(x);

                flushBuffer();
            } else {
                threadLocalBufferingDisabled.set(true);
                try {
                    super.println(x);

                    //Build log using 'x'
                    doPrint(String.valueOf(x));
                } finally {
                    threadLocalBufferingDisabled.remove();
                }
            }
        } finally {
            threadLocalPrintInProgress.remove();
        }
    }

    /**
     * A null string is logged as "null" through String.valueOf.
     */
    @Override
    public void println(String x) {
        threadLocalPrintInProgress.set(true);

        try {
            boolean hasBuffered = hasBuffered();

            if (hasBuffered) {
                super.println(x);

                flushBuffer();
            } else {
                threadLocalBufferingDisabled.set(true);
                try {
                    super.println(x);

                    //Build log using 'x'
                    doPrint(String.valueOf(x));
                } finally {
                    threadLocalBufferingDisabled.remove();
                }
            }
        } finally {
            threadLocalPrintInProgress.remove();
        }
    }

    /**
     * String.valueOf logs a null object as "null", as print(Object) does when buffering.
     */
    @Override
    public void println(Object x) {
        threadLocalPrintInProgress.set(true);

        try {
            boolean hasBuffered = hasBuffered();
            if (hasBuffered) {
                super.println(x);

                flushBuffer();
            } else {
                threadLocalBufferingDisabled.set(true);
                try {
                    super.println(x);

                    //Build log using 'x'
                    doPrint(String.valueOf(x));
                } finally {
                    threadLocalBufferingDisabled.remove();
                }
            }
        } finally {
            threadLocalPrintInProgress.remove();
        }
    }

    @Override
    public void println() {
        threadLocalPrintInProgress.set(true);

        try {
            super.println();

            flushBuffer();
        } finally {
            threadLocalPrintInProgress.remove();
        }
    }

    @Override
    public void write(int b) {
        // Bytes reach the wrapped stream whether or not they are then buffered.
        super.write(b);

        // Outside a print call, the byte is appended as one char by a direct cast. It stays in the
        // buffer until a later line end, a flush, or a multi-byte write emits it.
        if (Boolean.TRUE.equals(threadLocalPrintInProgress.get())) {
            return; //No-op as it is taken care of during 'print'
        }

        //Add to buffer if invoked explicitly by user
        addToBuffer((char) b);
    }

    /**
     * With a separator of "\r\n" (two bytes), a write of len 2 whose bytes match is a newline,
     * while len 3 or a lone "\n" is not.
     */
    private boolean isNewLine(byte[] buf, int off, int len) {
        if (len > 0 && len == LINE_SEPARATOR.length) {
            boolean newLine = true;

            for (int i = 0; i < len; i++) {
                byte b1 = buf[off + i];
                byte b2 = LINE_SEPARATOR[i];

                if (b1 != b2) {
                    newLine = false;
                    break;
                }
            }

            return newLine;
        }

        return false;
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);

        if (Boolean.TRUE.equals(threadLocalPrintInProgress.get())) {
            return; //No-op as it is taken care of during 'print'
        }

        if (isNewLine(buf, off, len)) {
            //Line separator alone ends the buffered message
            flushBuffer();
        } else {
            // Decoded with the platform default charset, the same charset used to encode
            // LINE_SEPARATOR.
            String str = new String(buf, off, len);
            boolean hasBuffered = hasBuffered();

            // If write(int) calls left "ab" and this write carries "cd", a single log "abcd" is
            // emitted.
            if (hasBuffered) {
                //Add to buffer if invoked explicitly by user
                addToBuffer(str);

                flushBuffer();
            } else {
                // With nothing pending the chunk becomes its own log, so each such write produces
                // a separate log.
                doPrint(str);
            }
        }
    }

    @Override
    public void flush() {
        // Flushing forces out partial text even without a line end, so a print followed by flush()
        // becomes a log.
        super.flush();

        //Flush buffer
        flushBuffer();
    }
}
