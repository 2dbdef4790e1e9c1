/*
 * Checks that the stdout and stderr wrapper streams copy text unchanged to the stream they wrap,
 * while reporting each finished line as a Log through the reporter installed in LogSupport. The
 * first test covers how lines are assembled, the context name, the removal of colour codes and the
 * trace ID taken from an active span. The second shows that the sampler set in LogSupport decides
 * which lines reach the reporter. Both tests wrap one shared in-memory buffer, so the printed text
 * can be compared as a whole.
 */
package com.melravo.trace.log;

import com.melravo.trace.common.report.RecordingReporter;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.log.model.Log;
import com.melravo.trace.log.sample.impl.LogLevelAwareLogSampler;
import com.melravo.trace.log.sample.impl.TraceAwareLogSampler;
import com.melravo.trace.log.stream.LogAwareStderrStream;
import com.melravo.trace.log.stream.LogAwareStdoutStream;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LogAwareStreamsTest {

    /**
     * A fresh reporter exists for each test, as JUnit builds a new instance per test method, and
     * setUp installs it so no reports carry over between tests.
     */
    private final RecordingReporter reported = new RecordingReporter();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        LogSupport.setLogReporter(reported);
    }

    private Log log(int index) {
        return (Log) reported.reported.get(index);
    }

    @Test
    public void linesWrittenToTheStreamsAreReportedAsLogs() {
        PrintStream stdout = new LogAwareStdoutStream(new PrintStream(printed, true));
        PrintStream stderr = new LogAwareStderrStream(new PrintStream(printed, true));
        // Text without a line end is held back and joined with the next println, so these two
        // calls yield a single log whose message is "partial line".
        stdout.print("partial ");
        stdout.println("line");
        stderr.println("failure");
        try (MelravoScope scope = TraceSupport.getTracer().buildSpan("span").startActive(true)) {
            // The escape codes stay in the printed text, but the reported message is just
            // "traced", and it carries the trace ID of this span.
            stdout.println("\u001b[32mtraced\u001b[m");
        }

        assertEquals("partial line" + System.lineSeparator() + "failure" + System.lineSeparator()
                + "\u001b[32mtraced\u001b[m" + System.lineSeparator(), printed.toString());
        assertEquals(3, reported.reported.size());
        assertEquals("partial line", log(0).getLogMessage());
        assertEquals("STDOUT", log(0).getLogContextName());
        assertNull(log(0).getTraceId());
        assertEquals("STDERR", log(1).getLogContextName());
        assertEquals("traced", log(2).getLogMessage());
        assertEquals(TraceSupport.getTracer().spanRecorder().get().iterator().next().getTraceId(), log(2).getTraceId());
    }

    @Test
    public void samplersFilterTheLogsOfTheStreams() {
        PrintStream stdout = new LogAwareStdoutStream(new PrintStream(printed, true));
        PrintStream stderr = new LogAwareStderrStream(new PrintStream(printed, true));
        LogSupport.setLogSampler(new LogLevelAwareLogSampler(3));
        stdout.println("info");
        stderr.println("error");
        assertEquals(1, reported.reported.size());
        assertEquals("error", log(0).getLogMessage());

        MelravoScope scope = TraceSupport.getTracer().buildSpan("span").startActive(true);
        LogSupport.setLogSampler(new TraceAwareLogSampler(scope.span().getTraceId(), null, false));
        stdout.println("traced");
        scope.close();
        stdout.println("untraced");
        assertEquals(2, reported.reported.size());
        assertEquals("traced", log(1).getLogMessage());
    }
}
