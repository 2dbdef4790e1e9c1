package com.melravo.trace.log;

import com.melravo.trace.common.MonitoringSupport;
import com.melravo.trace.common.instance.InstanceScope;
import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.common.report.impl.DelegatedMonitoringDataReporter;
import com.melravo.trace.common.sample.Sampler;
import com.melravo.trace.common.sample.impl.DelegatedSampler;
import com.melravo.trace.common.util.ClassUtils;
import com.melravo.trace.common.util.InstanceUtils;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.log.model.Log;
import com.melravo.trace.log.model.LogBuilder;
import com.melravo.trace.log.model.MutableLog;
import com.melravo.trace.log.model.impl.StandardLogBuilder;
import com.melravo.trace.log.sample.LogSampler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * This class acts as the global access point for retrieving configured
 * components and resources related to Melravo Log Services: for instance log
 * sampling and reporting logs.
 * 
 * It also contains log utilities methods.
 */
public final class LogSupport {

	/**
	 * Class logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(LogSupport.class);

	/**
	 * Maximum log message size, anything above this value will be discarded by
	 * the SDK.
	 */
	private static final int MAX_LOG_MESSAGE_SIZE = 250000;

	/**
	 * The delegated log reporter, used for reporting logs.
	 */
	private static final DelegatedMonitoringDataReporter delegatedLogReporter = new DelegatedMonitoringDataReporter(
			(MonitoringDataReporter) InstanceUtils.getInstanceFromProperties("melravo.log.report.reporter.factory",
					"melravo.log.report.reporter", InstanceScope.GLOBAL,
					MonitoringSupport.getMonitoringDataReporter()));

	/**
	 * The delegated sampler, used for sampling logs.
	 */
	private static final DelegatedSampler delegatedLogSampler = new DelegatedSampler(getDefaultLogSampler());

	/**
	 * True if the trace support is enabled.
	 */
	private static final boolean traceSupportEnabled;

	/**
	 * Monotonic log counter, to maintain correct log ordering.
	 */
	private static final AtomicLong logCounter = new AtomicLong(0);

	/**
	 * True if the log support has been initialized.
	 */
	private static boolean initialized = false;

	static {
		// Probes for the tracing classes at class-load time, so the trace-id accessors below never
		// touch TraceSupport when it is absent from the classpath and cannot raise
		// NoClassDefFoundError there.
		boolean enabled = false;
		try {
			ClassUtils.getClassWithException(TraceSupport.class.getName());
			enabled = true;
		} catch (ClassNotFoundException | NoClassDefFoundError ignored) {

		}
		// Assigned once, after the probe; a missing class leaves it false and every trace lookup
		// in this class then yields null or does nothing.
		traceSupportEnabled = enabled;
	}

	/**
	 * Private constructor, pass.
	 */
	private LogSupport() {}

	/**
	 * Ensures the log support has been run (once).
	 */
	public synchronized static void ensureInitialized() {
		// The method is synchronized, so concurrent callers run doInitialize at most once; the
		// flag is set only after doInitialize returns, so an exception thrown there leaves it
		// false and the next call retries.
		if (!initialized) {
			doInitialize();
			initialized = true;
		}
	}

	/**
	 * Runs the log support initialization.
	 */
	private static void doInitialize() {
	}

	/**
	 * @return an instance of the log sampler class loaded from the system
	 *         properties configuration (@see ConfigurationProperties)
	 */
	private static LogSampler getDefaultLogSampler() {
		// Same property names used at startup, so resetLogSampler restores the configured sampler
		// rather than the last one set.
		return InstanceUtils.getInstanceFromProperties("melravo.log.sample.samplerfactory",
				"melravo.log.sample.sampler", InstanceScope.GLOBAL);
	}

	/**
	 * @return the log sampler
	 */
	public static Sampler getLogSampler() {
		return delegatedLogSampler;
	}

	/**
	 * Sets a new log sampler.
	 * 
	 * @param sampler
	 *            the new log sampler
	 */
	public static void setLogSampler(Sampler sampler) {
		// Replaces only the delegate; callers that kept the object from getLogSampler keep working
		// and see the new sampler.
		delegatedLogSampler.setDelegatedSampler(sampler);
	}

	/**
	 * Resets the configured log sampler to its value at application startup.
	 */
	public static void resetLogSampler() {
		delegatedLogSampler.setDelegatedSampler(getDefaultLogSampler());
	}

	/**
	 * @return the log reporter, used for reporting logs.
	 */
	public static MonitoringDataReporter getLogReporter() {
		return delegatedLogReporter;
	}

	/**
	 * Sets the log reporter, for reporting logs.
	 * 
	 * @param logReporter
	 *            the new log reporter
	 */
	public static void setLogReporter(MonitoringDataReporter logReporter) {
		// Swaps the delegate inside the shared wrapper, so the null fallback in reportLog and
		// reportLogs also follows the new reporter.
		delegatedLogReporter.setDelegatedMonitoringDataReporter(logReporter);
	}

	/**
	 * @return the log builder
	 */
	public static LogBuilder builder() {
		// Every builder shares the one static counter, so logs built without an explicit order get
		// increasing values across threads: the first gets 1, the next 2.
		return new StandardLogBuilder(logCounter);
	}

	/**
	 * @return the active trace id, if tracing is active and there's an active
	 *         trace
	 */
	public static String getActiveTraceId() {
		return traceSupportEnabled ? TraceSupport.getActiveTraceId() : null;
	}

	/**
	 * @return the active transaction id, if tracing is active and there's an
	 *         active transaction, span or trace
	 */
	public static String getActiveTransactionId() {
		return traceSupportEnabled ? TraceSupport.getActiveTransactionId() : null;
	}

	/**
	 * @return the active span id, if tracing is active and there's an active
	 *         span
	 */
	public static String getActiveSpanId() {
		return traceSupportEnabled ? TraceSupport.getActiveSpanId() : null;
	}

	/**
	 * Associates a log with the current trace (span) if available.
	 * 
	 * @param log
	 *            the log
	 * @return the log
	 */
	public static MutableLog associateWithTraceIfAvailable(MutableLog log) {
		// Without tracing on the classpath, or with no active span, the log is returned unchanged.
		if (traceSupportEnabled) {
			MelravoSpan span = TraceSupport.getActiveSpan();
			if (span != null) {
				// Application info, trace, transaction and span ids all come from the same span,
				// so the four stay consistent with each other.
				log.setApplicationInfoFrom(span);
				log.setTraceId(span.getTraceId());
				log.setTransactionId(span.getTransactionId());
				log.setSpanId(span.getId());
			}
		}

		return log;
	}

	/**
	 * Checks a log for reporting.
	 * 
	 * @param log
	 *            the log
	 * @return true if the log must be kept
	 */
	private static boolean checkLog(Log log) {
		// A null message is kept; only a message longer than 250000 characters is dropped, so one
		// of exactly 250000 passes.
		if (log.getLogMessage() != null && log.getLogMessage().length() > MAX_LOG_MESSAGE_SIZE) {
			LOGGER.debug("Dropping log message as its size ({}) is bigger than limit ({}): {}",
					log.getLogMessage().length(), MAX_LOG_MESSAGE_SIZE, log.getLogMessage());
			return false;
		}

		return true;
	}

	/**
	 * Filters dropped logs.
	 * 
	 * @param logs
	 *            the logs
	 * @return a collection containing only the logs that must be kept, a new
	 *         collection is generated in any case
	 */
	public static Collection<Log> filterLogs(Collection<Log> logs) {
		// Always a new list, sized for the worst case where nothing is dropped; the input is never
		// modified. A null input fails here.
		Collection<Log> filteredLogs = new ArrayList<>(logs.size());
		for (Log log : logs) {
			boolean keep = checkLog(log);
			if (keep) {
				filteredLogs.add(log);
			}
		}

		return filteredLogs;
	}

	/**
	 * Reports a log using the configured (static) MonitoringDataReporter.
	 * 
	 * @param log
	 *            the log to report
	 */
	public static void reportLog(Log log) {
		reportLog(delegatedLogReporter, log);
	}

	/**
	 * Reports a log using the given MonitoringDataReporter.
	 * 
	 * @param logReporter
	 *            the reporter to use for reporting the log, if null
	 *            the (static) log reporter is used
	 * @param log
	 *            the log to report
	 */
	public static void reportLog(MonitoringDataReporter logReporter, Log log) {
		// Oversized logs are dropped silently before any reporter is chosen, so nothing is
		// reported for them.
		if (!checkLog(log)) {
			return;
		}

		if (logReporter == null) {
			logReporter = delegatedLogReporter;
		}
		logReporter.report(log);
	}

	/**
	 * Reports a collection of logs using the configured (static)
	 * log reporter, with a single call to report multiple logs at once.
	 * 
	 * @param logs the logs
	 */
	public static void reportLogs(Collection<Log> logs) {
		reportLogs(delegatedLogReporter, logs);
	}

	/**
	 * Reports a collection of logs using the given log reporter, with a
	 * single call to report multiple logs at once.
	 * 
	 * @param logReporter
	 *            the log reporter to use for reporting the
	 *            logs, if null the (static) log reporter is used
	 * @param logs the logs
	 */
	public static void reportLogs(MonitoringDataReporter logReporter, Collection<Log> logs) {
		// Filtering runs first, so a batch where every log is oversized reaches no reporter at
		// all.
		logs = filterLogs(logs);
		// An empty batch is never passed on to the reporter.
		if (logs == null || logs.isEmpty()) {
			return;
		}

		if (logReporter == null) {
			logReporter = delegatedLogReporter;
		}

		// One call for the whole filtered batch, not one per log.
		logReporter.report(logs);
	}
}
