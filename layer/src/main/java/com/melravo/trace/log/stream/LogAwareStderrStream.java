/*
 * Routes standard-error output into logs at level ERROR, code 4, under the STDERR context, while
 * still printing to a wrapped stream. The getter exposes that stream so directPrintln can bypass
 * logging.
 */
package com.melravo.trace.log.stream;

import com.melravo.trace.log.LogSupport;
import com.melravo.trace.log.model.Log;

import java.io.PrintStream;

public class LogAwareStderrStream extends BaseLogAwareStream {
    private final PrintStream stdErr;

    public LogAwareStderrStream() {
        // The field reads back the PrintStream passed to super, which is a new wrapper (here
        // around a NoOpOutputStream), not the caller's stream itself.
        super(new PrintStream(new NoOpOutputStream()));
        stdErr = (PrintStream) out;
    }

    public LogAwareStderrStream(PrintStream stdErr) {
        super(new PrintStream(stdErr));
        this.stdErr = (PrintStream) out;
    }

    public PrintStream getStdErr() {
        return stdErr;
    }

    @Override
    protected Log createLog(String message) {
        return LogSupport.builder()
                .withLogMessage(message)
                .withLogLevel("ERROR")
                .withLogLevelCode(4)
                .withLogTimestamp(System.currentTimeMillis())
                .withLogContextName("STDERR")
                .build();
    }

    /**
     * When System.err is one of these streams, the message goes to the wrapped stream and is never
     * turned into a log.
     */
    public static void directPrintln(String message) {
        PrintStream stdErr = System.err;

        if (stdErr instanceof LogAwareStderrStream) {
            stdErr = ((LogAwareStderrStream) stdErr).getStdErr();
        }

        //Directly print message on errStream
        stdErr.println(message);
    }
}
