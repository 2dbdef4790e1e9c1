package com.melravo.trace.metric.provider;

/**
 * A {@link MetricProvider} that measures over a window, from a mark to the next unmark.
 */
public interface MarkableMetricProvider extends MetricProvider {

	/**
	 * Whether this provider measures over a mark-to-unmark window.
	 */
	boolean isMarkingEnabled();

	/**
	 * Starts a measurement window.
	 */
	void mark();

	/**
	 * Ends the measurement window.
	 */
	void unmark();
}
