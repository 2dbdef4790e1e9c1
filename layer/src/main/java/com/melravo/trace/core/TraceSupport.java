package com.melravo.trace.core;

import com.melravo.trace.common.MonitoringSupport;
import com.melravo.trace.common.instance.InstanceDiscovery;
import com.melravo.trace.common.instance.InstanceScope;
import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.common.report.impl.DelegatedMonitoringDataReporter;
import com.melravo.trace.common.sample.Sampler;
import com.melravo.trace.common.sample.impl.DelegatedSampler;
import com.melravo.trace.common.util.ClassUtils;
import com.melravo.trace.common.util.IOUtils;
import com.melravo.trace.common.util.InstanceUtils;
import com.melravo.trace.common.util.JsonUtils;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.core.codec.MelravoSpanContextCodec;
import com.melravo.trace.core.scope.impl.ThreadLocalMelravoScopeManager;
import com.melravo.trace.core.span.MelravoFormat;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanListener;
import com.melravo.trace.core.span.impl.StandardMelravoSpanRecorder;
import com.melravo.trace.core.span.impl.StandardMelravoTracer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;

/**
 * The Class TraceSupport.
 */
@SuppressWarnings("rawtypes")
public final class TraceSupport {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(TraceSupport.class);

	/** The tracer. */
	private static volatile MelravoTracer tracer;

	/** The initialized. */
	private static boolean initialized = false;

	static {
		// Built at class load, so every static delegate below can assume a tracer exists. Only
		// setTracer can later make the field null, and the delegates would then throw
		// NullPointerException.
		tracer = createDefaultMelravoTracer();	
	}

	/**
	 * Instantiates a new trace support.
	 */
	private TraceSupport() {

	}

	/**
	 * Ensure initialized.
	 */
	public synchronized static void ensureInitialized() {
		// The flag is read and written only inside this synchronized method, so it needs no
		// volatile. It is set after doInitialize returns, so a throwing initialization is retried
		// on the next call.
		if (!initialized) {
			doInitialize();
			initialized = true;
		}
	}

	/**
	 * Do initialize.
	 */
	private static void doInitialize() {
	}

	/**
	 * Creates the default melravo tracer.
	 *
	 * @return the melravo tracer
	 */
	private static MelravoTracer createDefaultMelravoTracer() {
		// Instantiate delegated reporter
		@SuppressWarnings("unchecked")
		DelegatedMonitoringDataReporter delegatedTraceReporter = new DelegatedMonitoringDataReporter(
				(MonitoringDataReporter) InstanceUtils.getInstanceFromProperties("melravo.trace.report.reporter.factory",
						"melravo.trace.report.reporter", InstanceScope.GLOBAL, MonitoringSupport.getMonitoringDataReporter()));

		// Instantiate delegated sampler
		@SuppressWarnings("unchecked")
		DelegatedSampler delegatedTraceSampler = new DelegatedSampler((Sampler) InstanceUtils
				.getInstanceFromProperties("melravo.trace.sample.samplerfactory", "melravo.trace.sample.sampler", InstanceScope.GLOBAL));

		// Discover span listeners
		Collection<MelravoSpanListener> spanListeners = discoverSpanListeners();

		// Discover span context codecs
		Map<MelravoFormat, MelravoSpanContextCodec> spanContextCodecs = discoverSpanContextCodecsFromClasspath();

		// Build tracer
		return new StandardMelravoTracer(delegatedTraceReporter, new ThreadLocalMelravoScopeManager(), new StandardMelravoSpanRecorder(),
				delegatedTraceSampler, spanListeners, spanContextCodecs);
	}

	/**
	 * Get trace sampler.
	 *
	 * @return the trace sampler
	 */
	public static Sampler getTraceSampler() {
		// Sampler and reporter settings go to whichever tracer is current. A later setTracer does
		// not carry them over to the new tracer.
		return tracer.getSampler();
	}

	/**
	 * Set trace sampler.
	 *
	 * @param sampler the sampler
	 */
	public static void setTraceSampler(Sampler sampler) {
		tracer.setSampler(sampler);
	}

	/**
	 * Get trace reporter.
	 *
	 * @return the trace reporter
	 */
	public static MonitoringDataReporter getTraceReporter() {
		return tracer.getReporter();
	}

	/**
	 * Set trace reporter.
	 *
	 * @param traceReporter the trace reporter
	 */
	public static void setTraceReporter(MonitoringDataReporter traceReporter) {
		tracer.setReporter(traceReporter);
	}

	/**
	 * Get tracer.
	 *
	 * @return the tracer
	 */
	public static MelravoTracer getTracer() {
		return tracer;
	}

	/**
	 * Set tracer.
	 *
	 * @param tracer the tracer
	 */
	public static void setTracer(MelravoTracer tracer) {
		// The field is volatile, so other threads see the new tracer without locking. Each
		// delegate reads the field again, so two calls in a row may reach different tracers.
		TraceSupport.tracer = tracer;
	}

	/**
	 * Discover Span Listeners
	 * 
	 * @return the sorted span listeners from classpath and configurations
	 */
	@SuppressWarnings("unchecked")
	public static Collection<MelravoSpanListener> discoverSpanListeners() {
		// Classpath listeners are added before configured ones. Collections.sort is stable, so
		// listeners with equal order() keep that classpath-then-config sequence.
		List<MelravoSpanListener> spanListeners = new ArrayList<MelravoSpanListener>();

		// From classpath
		spanListeners.addAll(discoverSpanListenersFromClasspath());

		// From configuration
		spanListeners.addAll(discoverSpanListenersFromConfigurations());

		// Sort Span Listeners
		sortSpanListeners(spanListeners);

		return spanListeners;
	}

	/**
	 * Discover span listeners from the classpath.
	 *
	 * @return the collection
	 */
	public static Collection<MelravoSpanListener> discoverSpanListenersFromClasspath() {
		List<MelravoSpanListener> spanListeners = new ArrayList<MelravoSpanListener>();

		// From Classpath
		for (MelravoSpanListener spanListener : InstanceDiscovery.instancesOf(MelravoSpanListener.class)) {
			spanListeners.add(spanListener);
		}

		// Sort Span Listeners
		sortSpanListeners(spanListeners);

		return spanListeners;
	}

	/**
	 * Discover span listeners from the configurations.
	 *
	 * @return the collection
	 */
	@SuppressWarnings("unchecked")
	public static Collection<MelravoSpanListener> discoverSpanListenersFromConfigurations() {
		List<MelravoSpanListener> spanListeners = new ArrayList<MelravoSpanListener>();

		// From Configurations
		String propName, propValue;
		// Every key with this prefix yields one listener, so suffixed keys such as
		// "melravo.trace.span.listenerconfig.2" can declare several. Map iteration order only
		// matters for listeners whose order() values are equal.
		for (Map.Entry<String, String> e : PropertyUtils.getProperties().entrySet()) {
			propName = e.getKey();
			propValue = e.getValue().trim();

			if (propName.startsWith("melravo.trace.span.listenerconfig")) {
				// Each entry has its own try, so a bad entry is logged and skipped without
				// stopping the others. This also covers reflection and cast failures.
				try {
					// Value could reference a file or classpath location
					propValue = getSpanListenerConfigValue(propValue);
					
					// After resolution, any value not starting with '{' is taken as Base64 of gzip
					// data. Resolved file content is not trimmed, so it must begin with '{'
					// itself. An empty value throws here and is caught below.
					if(propValue.charAt(0) != '{') {
						// GZip & Base64 decode the value
						try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(propValue)))) {
							// Decoded with the platform default charset.
							propValue = new String(IOUtils.readAll(gis));
						}
					}

					// Parse the serialized JSON
					Map<String, Object> spanListenerConfig = JsonUtils.jsonToMap(propValue);

					// Extract the type
					String listenerType = (String) spanListenerConfig.get("type");
					// Both "type" and "config" are required. A "config" that is not a JSON object
					// fails the Map cast and is caught below.
					if (listenerType == null) {
						throw new IllegalArgumentException("'type' property is mandatory in " + propName + " configuration");
					}

					// Extract the config
					Map<String, Object> listenerConfig = (Map<String, Object>) spanListenerConfig.get("config");
					if (listenerConfig == null) {
						throw new IllegalArgumentException("'config' property is mandatory in " + propName + " configuration");
					}

					// Instantiate a Span Listener using reflection
					Class<? extends MelravoSpanListener> spanListenerClass = null;

					// Try to instantiate from our implementation package first
					try {
						// A short name is tried first inside the implementation package, so
						// "FooListener" resolves to
						// com.melravo.trace.core.span.impl.FooListener. Either way, the class
						// needs a public constructor taking a single Map.
						spanListenerClass = ClassUtils
								.getClassWithException("com.melravo.trace.core.span.impl." + listenerType);
						// CHECKSTYLE IGNORE EmptyBlock FOR NEXT 1 LINE
					} catch (ClassNotFoundException ex) {
						// Ignore...
					}
					if (spanListenerClass == null) {
						// Reached only when the short-name lookup found nothing, so the value is
						// taken as a fully qualified name. A ClassNotFoundException here goes to
						// the outer catch.
						spanListenerClass = ClassUtils
								.getClassWithException(listenerType);
					}

					// Instantiate a new instance
					MelravoSpanListener spanListener = spanListenerClass.getConstructor(Map.class).newInstance(listenerConfig);

					// Report it
					spanListeners.add(spanListener);

				} catch (Throwable t) {
					// propValue may already hold the resolved or decoded text rather than the raw
					// property value.
					LOGGER.error(
							String.format("Error occurred while registering span listener from config '%s'='%s'", propName, propValue),
							t);
				}
			}
		}

		// Sort Span Listeners
		sortSpanListeners(spanListeners);

		return spanListeners;
	}

	/**
	 * Given an span listener configuration value read from some X configuration
	 * entry, this method returns the entry value taking into consideration if the
	 * configuration value refers to somewhere else (like a file location, classpath
	 * location, etc.).
	 *
	 * @param spanListenerConfigValue the span listener config value
	 * @return the span listener config value
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static String getSpanListenerConfigValue(String spanListenerConfigValue) throws IOException {
		// Prefixes are case-sensitive. Any other value is returned unchanged, to be used as inline
		// JSON or Base64.
		if (spanListenerConfigValue.startsWith("classpath:")) {
			String filePath = spanListenerConfigValue.substring("classpath:".length()).trim();

			// Resolved through TraceSupport's own class loader.
			InputStream fileStream = IOUtils.getResourceAsStream(TraceSupport.class.getClassLoader(), filePath);

			if (fileStream == null) {
				throw new IOException(String.format("Couldn't find file '%s' in classpath to read configuration", filePath));
			}

			try {
				byte[] content = IOUtils.readAll(fileStream);
				spanListenerConfigValue = new String(content);
			} catch (IOException ex) {
				throw new IOException(String.format("Error occurred while reading configuration from file '%s' in classpath: %s",
						filePath, ex.getMessage()), ex);
			} finally {
				// Closed in finally, so the stream is released even when the read fails.
				fileStream.close();
			}
		} else if (spanListenerConfigValue.startsWith("file:")) {
			String filePath = spanListenerConfigValue.substring("file:".length()).trim();

			File file = new File(filePath);

			// This check only gives a clearer message for missing paths. Directories and
			// unreadable files fail when the stream opens, and that error is wrapped by the catch
			// below.
			if (!file.exists()) {
				throw new IOException(String.format("Couldn't find file '%s' to read configuration", filePath));
			}

			try (FileInputStream fileStream = new FileInputStream(file);) {
				byte[] content = IOUtils.readAll(fileStream);
				spanListenerConfigValue = new String(content);
			} catch (IOException ex) {
				throw new IOException(
						String.format("Error occurred while reading configuration from file '%s': %s", filePath, ex.getMessage()), ex);
			}
		}

		return spanListenerConfigValue;
	}

	/**
	 * Sort span listeners.
	 *
	 * @param spanListeners the span listeners
	 */
	private static void sortSpanListeners(List<MelravoSpanListener> spanListeners) {
		Collections.sort(spanListeners, new Comparator<MelravoSpanListener>() {

			@Override
			public int compare(MelravoSpanListener l1, MelravoSpanListener l2) {
				// Ascending, so lower order() values come first. Integer.compare avoids
				// subtraction overflow; for example, MIN_VALUE - 1 would wrap to a positive
				// result.
				return Integer.compare(l1.order(), l2.order());
			}

		});
	}

	/**
	 * Get the span listeners.
	 *
	 * @return the span listeners
	 */
	public static Collection<MelravoSpanListener> getSpanListeners() {
		return tracer.getSpanListeners();
	}

	/**
	 * Register the span listener.
	 *
	 * @param spanListener the span listener
	 */
	public static void registerSpanListener(MelravoSpanListener spanListener) {
		tracer.registerSpanListener(spanListener);
	}

	/**
	 * Deregister span listener.
	 *
	 * @param spanListener the span listener
	 */
	public static void deregisterSpanListener(MelravoSpanListener spanListener) {
		tracer.deregisterSpanListener(spanListener);
	}

	/**
	 * Clear all span listeners.
	 */
	public static void clearSpanListeners() {
		tracer.clearSpanListeners();
	}

	/**
	 * Discover span context codecs.
	 * 
	 * @return the span context codecs keyed by their format
	 */
	public static Map<MelravoFormat, MelravoSpanContextCodec> discoverSpanContextCodecsFromClasspath() {
		Map<MelravoFormat, MelravoSpanContextCodec> spanContextCodecs = new HashMap<MelravoFormat, MelravoSpanContextCodec>();

		// From Classpath
		for (MelravoSpanContextCodec spanContextCodec : InstanceDiscovery.instancesOf(MelravoSpanContextCodec.class)) {
			// Keyed by getFormat(), so when two discovered codecs have equal formats the later one
			// replaces the earlier.
			spanContextCodecs.put(spanContextCodec.getFormat(), spanContextCodec);
		}

		return spanContextCodecs;
	}

	/**
	 * Get the span context codecs.
	 * 
	 * @return the span context codecs
	 */
	public static Collection<MelravoSpanContextCodec> getSpanContextCodecs() {
		return tracer.getSpanContextCodecs();
	}

	/**
	 * Register the span context codec.
	 *
	 * @param spanContextCodec the span context codec
	 */
	public static void registerSpanContextCodec(MelravoSpanContextCodec spanContextCodec) {
		tracer.registerSpanContextCodec(spanContextCodec);
	}

	/**
	 * Deregister span context codec.
	 *
	 * @param spanContextCodec the span context codec
	 */
	public static void deregisterSpanContextCodec(MelravoSpanContextCodec spanContextCodec) {
		tracer.deregisterSpanContextCodec(spanContextCodec);
	}

	/**
	 * Clear all span context codecs.
	 */
	public static void clearSpanContextCodecs() {
		tracer.clearSpanContextCodecs();
	}

	/**
	 * Get the active span.
	 *
	 * @return the active span
	 */
	public static MelravoSpan getActiveSpan() {
		return tracer.activeSpan();
	}

	/**
	 * Get the active trace id.
	 *
	 * @return the active trace id
	 */
	public static String getActiveTraceId() {
		// The active span is read once, so the null check and the getter use the same span.
		// Without an active span the result is null.
		MelravoSpan span = tracer.activeSpan();
		if (span != null) {
			return span.getTraceId();
		}
		return null;
	}

	/**
	 * Get the active transaction id.
	 *
	 * @return the active transaction id
	 */
	public static String getActiveTransactionId() {
		MelravoSpan span = tracer.activeSpan();
		if (span != null) {
			return span.getTransactionId();
		}
		return null;
	}

	/**
	 * Get the active span id.
	 *
	 * @return the active span id
	 */
	public static String getActiveSpanId() {
		MelravoSpan span = tracer.activeSpan();
		if (span != null) {
			return span.getId();
		}
		return null;
	}

	/**
	 * Add a trace link.
	 * 
	 * @param traceLink the trace link to add to the active span
	 */
	public static void addTraceLink(String traceLink) {
		// With no active span the link is dropped silently.
		MelravoSpan span = tracer.activeSpan();
		if (span != null) {
			// Assumes any existing "trace.links" tag is a List. A tag of another type throws
			// ClassCastException.
			List<String> traceLinks = span.getTag("trace.links");
			if (traceLinks == null) {
				traceLinks = new ArrayList<String>(1);
				// The list is stored on the span before the first add, so this and later links
				// mutate the stored list in place.
				span.setTag("trace.links", traceLinks);
			}
			traceLinks.add(traceLink);
		}
	}

	/**
	 * Report span.
	 * 
	 */
	public static void reportSpan(MelravoSpan span) {
		tracer.reportSpan(span);
	}
	
	/**
	 * Report spans.
	 * 
	 */
	public static void reportSpans(Collection<MelravoSpan> spans) {
		tracer.reportSpans(spans);
	}
}
