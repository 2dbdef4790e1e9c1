package com.melravo.trace.metric;

import com.melravo.trace.common.MonitoringSupport;
import com.melravo.trace.common.instance.InstanceDiscovery;
import com.melravo.trace.common.instance.InstanceScope;
import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.common.report.impl.DelegatedMonitoringDataReporter;
import com.melravo.trace.common.sample.Sampler;
import com.melravo.trace.common.sample.impl.DelegatedSampler;
import com.melravo.trace.common.util.ClassUtils;
import com.melravo.trace.common.util.ExecutorUtils;
import com.melravo.trace.common.util.InstanceUtils;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.metric.model.Metric;
import com.melravo.trace.metric.model.MetricBuilder;
import com.melravo.trace.metric.model.MutableMetric;
import com.melravo.trace.metric.model.impl.StandardMetricBuilder;
import com.melravo.trace.metric.provider.MarkableMetricProvider;
import com.melravo.trace.metric.provider.MetricProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Support-class for the metric API.
 */
public final class MetricSupport {
	private static final Logger LOGGER = LoggerFactory.getLogger(MetricSupport.class);

	/**
	 * The reporter comes from system properties if configured, otherwise from the shared
	 * monitoring reporter; callers always receive this wrapper, so replacing the delegate takes
	 * effect everywhere without handing out a new reference.
	 */
	private static final DelegatedMonitoringDataReporter delegatedMetricReporter = new DelegatedMonitoringDataReporter(
			InstanceUtils.getInstanceFromProperties("melravo.metric.report.reporter.factory",
					"melravo.metric.report.reporter", InstanceScope.GLOBAL,
					MonitoringSupport.getMonitoringDataReporter()));

	/**
	 * Same delegation scheme as the reporter: getMetricSampler returns this wrapper, and
	 * setMetricSampler swaps only what it forwards to.
	 */
	private static final DelegatedSampler delegatedMetricSampler = new DelegatedSampler(InstanceUtils
			.getInstanceFromProperties("melravo.metric.sample.samplerfactory",
					"melravo.metric.sample.sampler", InstanceScope.GLOBAL));

	/**
	 * Copy-on-write so that mark, unmark and collection can iterate while other threads register
	 * or deregister providers, without locking and without ConcurrentModificationException.
	 */
	private static final List<MetricProvider> metricProviders = new CopyOnWriteArrayList<MetricProvider>();

	private static final ScheduledExecutorService periodicMetricProviderExecutorService = ExecutorUtils
			.newScheduledExecutorService("metric-provider");

	/**
	 * Keyed by provider, so registering the same provider twice as periodic replaces the map entry
	 * and cancels the earlier scheduled task.
	 */
	private static final Map<MetricProvider, ScheduledFuture> periodicMetricProviderScheduledFutureMap = new ConcurrentHashMap<MetricProvider, ScheduledFuture>();

	/**
	 * Indicates whether the trace library is present on the classpath.
	 */
	private static final boolean traceSupportEnabled;

	static {
		// Probing for the trace classes once here lets the trace-related methods below skip
		// TraceSupport entirely when it is absent, instead of failing with NoClassDefFoundError on
		// each call.
		boolean traceSupportAvailable = false;
		try {
			ClassUtils.getClassWithException(TraceSupport.class.getName());
			traceSupportAvailable = true;
		}
		catch (ClassNotFoundException | NoClassDefFoundError e) {
		}
		// Assigned exactly once from the local, because a static final field cannot be set inside
		// the try block and again on the failure path.
		traceSupportEnabled = traceSupportAvailable;
	}

	// State-related

	/**
	 * Indicates whether {@link #ensureInitialized()} has been invoked already.
	 */
	private static boolean initialized = false;

	private MetricSupport() {
	}

	/**
	 * Ensures the metric support has been initialized.
	 * <p>
	 * This method has no effects if {@link #ensureInitialized()} has been invoked
	 * earlier.
	 */
	public static synchronized void ensureInitialized() {
		// The flag is set only after doInitialize returns, so if it throws, a later call retries
		// initialization; the method's synchronization keeps concurrent callers from running it
		// twice.
		if (!initialized) {
			doInitialize();
			initialized = true;
		}
	}

	/**
	 * Initialization hook of the metric support; currently does nothing.
	 */
	private static void doInitialize() {

	}

	/**
	 * Obtains the current metric sampler.
	 *
	 * @return The current metric sampler. Never <code>null</code>.
	 * @see #setMetricSampler(Sampler)
	 */
	public static Sampler getMetricSampler() {
		return delegatedMetricSampler;
	}

	/**
	 * Replaces the current metric sampler with the given instance.
	 *
	 * @param sampler The new sampler.
	 * @see #getMetricSampler()
	 */
	public static void setMetricSampler(Sampler sampler) {
		delegatedMetricSampler.setDelegatedSampler(sampler);
	}

	/**
	 * Obtains the current metric reporter.
	 *
	 * @return The current metric reporter. Never <code>null</code>.
	 * @see #setMetricReporter(MonitoringDataReporter)
	 */
	public static MonitoringDataReporter getMetricReporter() {
		return delegatedMetricReporter;
	}

	/**
	 * Replaces the current metric reporter with the given instance.
	 *
	 * @param metricReporter The new metric reporter.
	 * @see #getMetricReporter()
	 */
	public static void setMetricReporter(MonitoringDataReporter metricReporter) {
		delegatedMetricReporter.setDelegatedMonitoringDataReporter(metricReporter);
	}

	/**
	 * Creates a new instance of a metric builder.
	 *
	 * @return A new metric builder instance. Never <code>null</code>.
	 * @see MetricBuilder
	 */
	public static MetricBuilder builder() {
		return new StandardMetricBuilder();
	}

	/**
	 * Obtains a (read-only) collection of all current metric providers.
	 *
	 * @return A (read-only) collection of all current metric providers. Never
	 *         <code>null</code>.
	 * @see #registerMetricProvider(MetricProvider)
	 * @see #deregisterMetricProvider(MetricProvider)
	 * @see #clearMetricProviders()
	 */
	public static Collection<MetricProvider> getMetricProviders() {
		// A read-only view, not a copy: later registrations show up in the returned collection.
		return Collections.unmodifiableList(metricProviders);
	}

	/**
	 * Registers the given metric provider.
	 * 
	 * @param metricProvider The metric provider to register.
	 * @see #deregisterMetricProvider(MetricProvider)
	 */
	public static void registerMetricProvider(MetricProvider metricProvider) {
		// Duplicates are not rejected; a provider added twice is collected and reported twice, and
		// one deregister call removes only one of the entries.
		metricProviders.add(metricProvider);
	}

	/**
	 * De-registers a previously registered metric provider.
	 * 
	 * @param metricProvider The metric provider to de-register.
	 * @see #registerMetricProvider(MetricProvider)
	 */
	public static void deregisterMetricProvider(MetricProvider metricProvider) {
		metricProviders.remove(metricProvider);
	}

	/**
	 * Discovers all metric providers on the classpath and registers them.
	 * 
	 * @see #registerMetricProvider(MetricProvider)
	 */
	public static void registerMetricProvidersFromClasspath() {
		for (MetricProvider metricProvider : InstanceDiscovery.instancesOf(MetricProvider.class)) {
			registerMetricProvider(metricProvider);
		}
	}

	/**
	 * De-registers all metric providers.
	 * <p>
	 * Remarks:
	 * <ul>
	 * <li>Metric providers that have been registered using
	 * {@link #registerPeriodicMetricProvider(MetricProvider, long)} are not
	 * de-registered by this method.</li>
	 * <li>{@link #clearPeriodicMetricProviders()} can be used to unregister
	 * metric providers registered using
	 * {@link #registerPeriodicMetricProvider(MetricProvider, long)}.</li>
	 * </ul>
	 * 
	 * @see #registerMetricProvider(MetricProvider)
	 * @see #deregisterMetricProvider(MetricProvider)
	 */
	public static void clearMetricProviders() {
		metricProviders.clear();
	}

	/**
	 * Obtains a (read-only) collection of current periodic metric providers.
	 *
	 * @return A (read-only) collection of all current periodic metric providers.
	 *         Never <code>null</code>.
	 * @see #registerPeriodicMetricProvider(MetricProvider, long)
	 * @see #registerPeriodicMetricProvidersFromClasspath(long)
	 * @see #deregisterPeriodicMetricProvider(MetricProvider)
	 * @see #clearPeriodicMetricProviders()
	 */
	public static Collection<MetricProvider> getPeriodicMetricProviders() {
		// Live read-only view of the map keys, so it reflects providers that are registered or
		// cancelled afterwards.
		return Collections.unmodifiableSet(periodicMetricProviderScheduledFutureMap.keySet());
	}

	/**
	 * Registers a new metric provider that periodically provides metrics.
	 *
	 * @param metricProvider The periodic metric provider to register.
	 * @param periodInMillis The period in milliseconds between obtaining metrics of
	 *                       the registered metric provider.
	 * @see #deregisterPeriodicMetricProvider(MetricProvider)
	 */
	public static void registerPeriodicMetricProvider(MetricProvider metricProvider, long periodInMillis) {
		// Initial delay 0, so the first collection runs immediately. The period must be positive,
		// or scheduleAtFixedRate throws IllegalArgumentException and nothing is registered.
		ScheduledFuture scheduledFuture = periodicMetricProviderExecutorService.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {
				// Errors are logged and not rethrown, because a scheduled task that throws is never run
				// again and the provider would stop reporting.
				try {
					// Runs on the scheduler thread, so the trace association below sees that thread's
					// active span, if any, not the registering caller's.
					Metric metric = metricProvider.getMetric();
					if (metric != null) {
						// Extend information by linking to active span
						if (metric instanceof MutableMetric) {
							associateWithTraceIfAvailable((MutableMetric) metric);
						}
						delegatedMetricReporter.report(metric);

						// Unmark and re-mark markable providers so the next period starts a new
						// measurement
						if (metricProvider instanceof MarkableMetricProvider) {
							// Unmark and mark happen only after a non-null metric was reported; a null
							// metric leaves the current mark in place and extends the measurement into
							// the next period.
							MarkableMetricProvider markableMetricProvider = (MarkableMetricProvider) metricProvider;
							if (markableMetricProvider.isMarkingEnabled()) {
								markableMetricProvider.unmark();
								markableMetricProvider.mark();
							}
						}
					}
				} catch (Throwable t) {
					LOGGER.error("Unable to report the metric of periodic metric provider " + metricProvider, t);
				}
			}
		}, 0, periodInMillis, TimeUnit.MILLISECONDS);
		// The task is stored only after it has been scheduled, so it may already have run once
		// before it appears in getPeriodicMetricProviders. A provider registered again keeps only
		// its latest task.
		ScheduledFuture previousScheduledFuture = periodicMetricProviderScheduledFutureMap.put(metricProvider, scheduledFuture);
		if (previousScheduledFuture != null) {
			previousScheduledFuture.cancel(false);
		}
	}

	/**
	 * Deregisters a previously registered periodic metric provider.
	 *
	 * @param metricProvider The metric provider to unregister.
	 * @see #registerPeriodicMetricProvider(MetricProvider, long)
	 */
	public static void deregisterPeriodicMetricProvider(MetricProvider metricProvider) {
		ScheduledFuture scheduledFuture = periodicMetricProviderScheduledFutureMap.remove(metricProvider);
		if (scheduledFuture != null) {
			// Cancelling with interruption stops a run that is in progress as well as future runs.
			// A provider that was never registered is ignored.
			scheduledFuture.cancel(true);
		}
	}

	/**
	 * Discovers all metric providers on the classpath and registers them as
	 * periodic metric providers using the given period.
	 *
	 * @param periodInMillis The period in milliseconds between obtaining metrics of
	 *                       the registered metric provider.
	 * @see #registerPeriodicMetricProvider(MetricProvider, long)
	 * @see #deregisterPeriodicMetricProvider(MetricProvider)
	 */
	public static void registerPeriodicMetricProvidersFromClasspath(long periodInMillis) {
		for (MetricProvider metricProvider : InstanceDiscovery.instancesOf(MetricProvider.class)) {
			registerPeriodicMetricProvider(metricProvider, periodInMillis);
		}
	}

	/**
	 * De-registers all metric providers that have been registered by means of
	 * {@link #registerPeriodicMetricProvider(MetricProvider, long)}.
	 * 
	 * @see #registerPeriodicMetricProvider(MetricProvider, long)
	 * @see #deregisterPeriodicMetricProvider(MetricProvider)
	 */
	public static void clearPeriodicMetricProviders() {
		// Removing each entry before cancelling its future keeps the iteration valid, and
		// providers registered concurrently are either cancelled here or left fully registered.
		Iterator<Map.Entry<MetricProvider, ScheduledFuture>> iter = periodicMetricProviderScheduledFutureMap.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<MetricProvider, ScheduledFuture> entry = iter.next();
			iter.remove();
			ScheduledFuture future = entry.getValue();
			if (future != null) {
				future.cancel(true);
			}
		}
	}

	/**
	 * Obtains the active trace-id from a potentially active span if tracing is
	 * supported by the environment.
	 * 
	 * @return The currently active trace-id or <code>null</code> if tracing is not
	 *         supported by the environment.
	 * @see TraceSupport#getActiveTraceId()
	 */
	public static String getActiveTraceId() {
		if (traceSupportEnabled) {
			return TraceSupport.getActiveTraceId();
		}
		return null;
	}

	/**
	 * Obtains the active transaction-id from a potentially active span if tracing
	 * is supported by the environment.
	 * 
	 * @return The currently active transaction-id or <code>null</code> if tracing
	 *         is not supported by the environment.
	 * @see TraceSupport#getActiveTransactionId()
	 */
	public static String getActiveTransactionId() {
		if (traceSupportEnabled) {
			return TraceSupport.getActiveTransactionId();
		}
		return null;
	}

	/**
	 * Obtains the active span-id from a potentially active span if tracing is
	 * supported by the environment.
	 * 
	 * @return The currently active span-id or <code>null</code> if tracing is not
	 *         supported by the environment.
	 * @see TraceSupport#getActiveSpanId()
	 */
	public static String getActiveSpanId() {
		if (traceSupportEnabled) {
			return TraceSupport.getActiveSpanId();
		}
		return null;
	}

	/**
	 * Associates the given metric with the currently active trace, if tracing is
	 * supported by the environment and a span is currently active.
	 * 
	 * @param metric A mutable metric instance to associate with the currently
	 *               active trace.
	 * @return The given mutable metric.
	 */
	public static MutableMetric associateWithTraceIfAvailable(MutableMetric metric) {
		if (traceSupportEnabled) {
			// A null span means no trace is active on this thread, and the metric is returned
			// unchanged.
			MelravoSpan activeSpan = TraceSupport.getActiveSpan();
			if (activeSpan != null) {
				// Both the application info and all three ids come from the same span object, so
				// they stay consistent with each other.
				metric.setApplicationInfoFrom(activeSpan);
				metric.setTraceId(activeSpan.getTraceId());
				metric.setTransactionId(activeSpan.getTransactionId());
				metric.setSpanId(activeSpan.getId());
			}
		}

		return metric;
	}

	/**
	 * Marks all current metric providers that have enabled marking.
	 * 
	 * @see MarkableMetricProvider#mark()
	 * @see #unmark()
	 */
	public static void mark() {
		// Only providers in the plain registry are covered; providers registered as periodic are
		// marked by their own task after each report.
		for (MetricProvider metricProvider : metricProviders) {
			if (metricProvider instanceof MarkableMetricProvider) {
				MarkableMetricProvider markableMetricProvider = (MarkableMetricProvider) metricProvider;
				if (markableMetricProvider.isMarkingEnabled()) {
					markableMetricProvider.mark();
				}
			}
		}
	}

	/**
	 * Unmarks all current metric providers that have enabled marking.
	 * 
	 * @see MarkableMetricProvider#unmark()
	 * @see #mark()
	 */
	public static void unmark() {
		for (MetricProvider metricProvider : metricProviders) {
			if (metricProvider instanceof MarkableMetricProvider) {
				MarkableMetricProvider markableMetricProvider = (MarkableMetricProvider) metricProvider;
				if (markableMetricProvider.isMarkingEnabled()) {
					markableMetricProvider.unmark();
				}
			}
		}
	}

	/**
	 * Collects the metrics from all current metric providers.
	 *
	 * @return The collected metrics.
	 */
	public static Collection<Metric> collectProvidedMetrics() {
		return collectProvidedMetrics(metricProviders);
	}

	/**
	 * Collects the metrics of the given metric providers.
	 *
	 * @param metricProviders The metric providers to collect metrics from.
	 * @return The collected metrics from the given metric providers.
	 */
	public static Collection<Metric> collectProvidedMetrics(Collection<MetricProvider> metricProviders) {
		// Capacity is sized to the number of providers; null metrics are skipped, so the result
		// can hold fewer entries. An empty provider collection yields an empty list.
		List<Metric> metrics = new ArrayList<Metric>(metricProviders.size());
		for (MetricProvider metricProvider : metricProviders) {
			Metric metric = metricProvider.getMetric();
			if (metric != null) {
				// Extend information by linking to active span
				if (metric instanceof MutableMetric) {
					associateWithTraceIfAvailable((MutableMetric) metric);
				}
				metrics.add(metric);
			}
		}

		return metrics;
	}

	/**
	 * Reports the metrics from all current metric providers through the current
	 * {@link #getMetricReporter() metric reporter}.
	 */
	public static void reportProvidedMetrics() {
		reportProvidedMetrics(delegatedMetricReporter, metricProviders);
	}

	/**
	 * Reports the metrics from the given metric providers through the current
	 * {@link #getMetricReporter() metric reporter}.
	 *
	 * @param metricProviders The list of metric providers to collect and report
	 *                        metrics from.
	 */
	public static void reportProvidedMetrics(Collection<MetricProvider> metricProviders) {
		reportProvidedMetrics(delegatedMetricReporter, metricProviders);
	}

	/**
	 * Reports the metrics from all current metric providers through the given
	 * metric reporter.
	 *
	 * @param metricReporter The metric reporter to report collected metrics to.
	 * @see #getMetricReporter()
	 */
	public static void reportProvidedMetrics(MonitoringDataReporter metricReporter) {
		reportProvidedMetrics(metricReporter, metricProviders);
	}

	/**
	 * Reports the metrics from the given metric providers through the given metric
	 * reporter.
	 *
	 * @param metricReporter  The metric reporter to report collected metrics to.
	 * @param metricProviders The list of metric providers to collect and report
	 *                        metrics from.
	 * @see #getMetricReporter()
	 */
	public static void reportProvidedMetrics(MonitoringDataReporter metricReporter,
			Collection<MetricProvider> metricProviders) {
		// Collection finishes before anything is reported, so all metrics in one call are gathered
		// first and handed to the reporter as a single batch.
		Collection<Metric> metrics = collectProvidedMetrics(metricProviders);
		reportMetrics(metricReporter, metrics);
	}

	/**
	 * Reports a single metric through the current {@link #getMetricReporter()
	 * metric reporter}.
	 *
	 * @param metric The metric which should be reported;
	 */
	public static void reportMetric(Metric metric) {
		reportMetric(delegatedMetricReporter, metric);
	}

	/**
	 * Reports a single metric through the given metric reporter.
	 *
	 * @param metricReporter The metric reporter to report collected metrics to.
	 * @param metric         The metric which should be reported;
	 * @see #getMetricReporter()
	 */
	public static void reportMetric(MonitoringDataReporter metricReporter, Metric metric) {
		// A null reporter falls back to the current delegated reporter rather than failing.
		if (metricReporter == null) {
			metricReporter = delegatedMetricReporter;
		}
		metricReporter.report(metric);
	}

	/**
	 * Reports multiple metrics through the current {@link #getMetricReporter()
	 * metric reporter}.
	 *
	 * @param metrics The metrics to be reported.
	 */
	public static void reportMetrics(Collection<Metric> metrics) {
		reportMetrics(delegatedMetricReporter, metrics);
	}

	/**
	 * Reports multiple metrics through the given metric reporter.
	 *
	 * @param metricReporter The metric reporter to report collected metrics to.
	 * @param metrics        The metrics to be reported.
	 * @see #getMetricReporter()
	 */
	public static void reportMetrics(MonitoringDataReporter metricReporter, Collection<Metric> metrics) {
		// As with single metrics, a null reporter falls back to the current delegated reporter.
		if (metricReporter == null) {
			metricReporter = delegatedMetricReporter;
		}
		metricReporter.report(metrics);
	}
}
