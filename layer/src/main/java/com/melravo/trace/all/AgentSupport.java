/*
 * Sets up default monitoring once per process. It picks a reporter by whether an API key is
 * configured, stops the tracer's span recorder, registers the invocation span listener and
 * initializes invocation support. It then adds periodic metric providers and log-aware standard
 * streams, unless flags read once at class load turn them off.
 */
package com.melravo.trace.all;

import com.melravo.trace.common.MonitoringSupport;
import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.common.report.impl.HttpMonitoringDataReporter;
import com.melravo.trace.common.report.impl.NoOpMonitoringDataReporter;
import com.melravo.trace.common.report.impl.PollingMonitoringDataReporter;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.invocation.InvocationSupport;
import com.melravo.trace.invocation.trace.InvocationManagingMelravoSpanListener;
import com.melravo.trace.log.stream.LogAwareStderrStream;
import com.melravo.trace.log.stream.LogAwareStdoutStream;
import com.melravo.trace.metric.MetricSupport;
import org.slf4j.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Initializes default monitoring support (data reporter, span listener,
 * periodic metrics and log-aware output streams) once per process.
 */
public final class AgentSupport {


    private static final Logger LOGGER = LoggerFactory.getLogger(AgentSupport.class);

    static final boolean METRIC_DISABLED = PropertyUtils.getBooleanProperty(
            "melravo.metric.disable",
            false);

    /**
     * Defaults to true, so the log-aware streams are installed only when this property is set to
     * false.
     */
    static final boolean LOG_DISABLED = PropertyUtils.getBooleanProperty(
            "melravo.log.disable",
            true);

    /**
     * Guarded by the lock of the synchronized ensureInitialized, which is the only method that
     * reads or writes it.
     */
    private static boolean initialized = false;


    public static synchronized void ensureInitialized() {
        if (!initialized) {
            doInitialize();
            // Set only after doInitialize returns, so if setup throws, the flag stays false and
            // the next call tries again.
            initialized = true;
        }
    }

    private static void doInitialize(){
        String apiKey = PropertyUtils.getApiKey();
        boolean hasApiKey = StringUtils.hasValue(apiKey);
        if (!hasApiKey)
            LOGGER.warn("API key is not set, so no monitoring data will be reported");

        // With a key, HTTP reporting is wrapped in a polling reporter; without one, a no-op
        // reporter takes all data.
        MonitoringDataReporter monitoringDataReporter = 
                                    hasApiKey ? new PollingMonitoringDataReporter<>(new HttpMonitoringDataReporter())
                                              : new NoOpMonitoringDataReporter();
        MonitoringSupport.setMonitoringDataReporter(monitoringDataReporter);
        TraceSupport.getTracer()
                    .spanRecorder()
                    .stopRecording();
        TraceSupport.registerSpanListener(new InvocationManagingMelravoSpanListener());
        InvocationSupport.ensureInitialized();
        // metric 
        if (!METRIC_DISABLED) {
            // Registers the metric providers found on the classpath with a period of one minute,
            // which is 60000 milliseconds.
            MetricSupport.registerPeriodicMetricProvidersFromClasspath(TimeUnit.MINUTES.toMillis(1));
        }

        // Log support 
        if(!LOG_DISABLED)
        {
            // The new streams are built around the current System.out and System.err.
            System.setOut(new LogAwareStdoutStream(System.out));
            System.setErr(new LogAwareStderrStream(System.err));
        }
    }
}
