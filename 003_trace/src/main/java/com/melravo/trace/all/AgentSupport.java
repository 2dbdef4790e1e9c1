/*
 * Performs one-time agent setup: ensureInitialized runs doInitialize under the class lock and
 * records completion afterward, so later calls do nothing. Setup installs a monitoring data
 * reporter chosen by whether an API key is present. It then stops the tracer's default span
 * recording and registers the invocation span listener. Unless system properties disable them, it
 * also starts periodic metric providers and wraps the standard output and error streams.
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
import com.melravo.trace.invocation.trace.InvocationManagingMelravoSpanListener;
import com.melravo.trace.log.stream.LogAwareStderrStream;
import com.melravo.trace.log.stream.LogAwareStdoutStream;
import com.melravo.trace.metric.MetricSupport;
import com.melravo.trace.thirdparty.org.slf4j.Logger;

import java.util.concurrent.TimeUnit;

/**
 * The Class AgentSupport.
 */
public final class AgentSupport {

  private static final Logger LOGGER = LoggerFactory.getLogger(AgentSupport.class);

  // system properties related to metric
  static final boolean METRIC_DISABLED = PropertyUtils.getBooleanProperty("melravo.metric.disable", true);
  // system properties related to log
  static final boolean LOG_DISABLED = PropertyUtils.getBooleanProperty("melravo.log.disable", true);

  /**
   * Read and written only inside the synchronized ensureInitialized, which guards it with the
   * class lock.
   */
  private static boolean initialized = false;

  /**
   * Ensure initialized.
   */
  public static synchronized void ensureInitialized() {
    if (!initialized) {
      doInitialize();
      // Set only after doInitialize returns, so if setup throws, the flag stays false and the next
      // call runs setup again.
      initialized = true;
    }
  }

  /**
   * Do initialize.
   */
  private static void doInitialize() {

    // init monitoring data report
    String apiKey = PropertyUtils.getApiKey();
    boolean hasApiKey = StringUtils.hasValue(apiKey);
    if (!hasApiKey) {
      LOGGER.warn("API key is not set, so no monitoring data will be reported");
    }

    // Without a key, a no-op reporter is installed so MonitoringSupport still holds a reporter
    // object; with a key, the HTTP reporter is wrapped in the polling reporter.
    MonitoringDataReporter monitoringDataReporter = hasApiKey
        ? new PollingMonitoringDataReporter<>(new HttpMonitoringDataReporter())
        : new NoOpMonitoringDataReporter();
    MonitoringSupport.setMonitoringDataReporter(monitoringDataReporter);


    // stop the default recording behavior of the tracer
    TraceSupport.getTracer().spanRecorder().stopRecording();

    // add invocation support
    TraceSupport.registerSpanListener(new InvocationManagingMelravoSpanListener());


    // enable metric support
    if (!METRIC_DISABLED) {
      // The period is one minute, which converts to 60000 milliseconds. Metrics start only when
      // melravo.metric.disable is false, because the property is read with true as its default.
      MetricSupport.registerPeriodicMetricProvidersFromClasspath(TimeUnit.MINUTES.toMillis(1));
    }


    // enable log support
    if (!LOG_DISABLED) {
      // Each wrapper receives the stream it replaces, and stderr is replaced after stdout; like
      // metrics, this needs melravo.log.disable to be false.
      System.setOut(new LogAwareStdoutStream(System.out));
      System.setErr(new LogAwareStderrStream(System.err));
    }
  }
}
