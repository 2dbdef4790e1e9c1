/*
 * Routes standard-output text into logs at level INFO, code 2, under the STDOUT context. Under a
 * LogLevelAwareLogSampler with threshold 3 these logs would be dropped, while STDERR ones at code
 * 4 are kept.
 */
package com.melravo.trace.log.stream;

import com.melravo.trace.log.LogSupport;
import com.melravo.trace.log.model.Log;

import java.io.PrintStream;

public class LogAwareStdoutStream extends BaseLogAwareStream {
    private final PrintStream stdOut;

    public LogAwareStdoutStream() {
        super(new PrintStream(new NoOpOutputStream()));
        // out holds the new PrintStream handed to super, so the getter returns that wrapper rather
        // than any stream passed in.
        this.stdOut = (PrintStream) out;
    }

    public LogAwareStdoutStream(PrintStream stdOut) {
        super(new PrintStream(stdOut));
        this.stdOut = (PrintStream) out;
    }

    public PrintStream getStdOut() {
        return stdOut;
    }

    @Override
    protected Log createLog(String message) {
        return LogSupport.builder()
                .withLogMessage(message)
                .withLogLevel("INFO")
                .withLogLevelCode(2)
                .withLogTimestamp(System.currentTimeMillis())
                .withLogContextName("STDOUT")
                .build();

    }

    /**
     * When System.out is one of these streams, the message is printed on the wrapped stream and
     * bypasses logging.
     */
    public static void directPrintln(String message) {
        PrintStream stdOut = System.out;

        if (stdOut instanceof LogAwareStdoutStream) {
            stdOut = ((LogAwareStdoutStream) stdOut).getStdOut();
        }

        //Directly print message on outStream
        stdOut.println(message);
    }
}
