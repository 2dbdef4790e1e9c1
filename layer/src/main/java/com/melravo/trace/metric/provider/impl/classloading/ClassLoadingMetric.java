package com.melravo.trace.metric.provider.impl.classloading;

import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.metric.model.impl.StandardMetric;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A metric model of Java class loading metrics.
 * 
 * @see StandardMetric
 */
public class ClassLoadingMetric extends StandardMetric {
	/**
	 * Used both as the metric name and as the prefix of toString output.
	 */
	public static final String METRIC_NAME = "ClassLoadingMetric";

	/**
	 * The current loaded class count.
	 */
	private int loadedClassCount;

	/**
	 * The total loaded class count.
	 */
	private long totalLoadedClassCount;

	/**
	 * The total unloaded class count.
	 */
	private long totalUnloadedClassCount;

	// Constructors

	/**
	 * Creates a new instance of a metric and sets the metric timestamp field to the
	 * current time.
	 *
	 * @param snapshotId      The snapshot-id.
	 * @param applicationInfo The application info to use.
	 */
	public ClassLoadingMetric(String snapshotId, ApplicationInfo applicationInfo) {
		super(snapshotId, applicationInfo);

		setMetricName(METRIC_NAME);
		// The timestamp is taken at construction, so it marks when the object was created, not
		// when the counts were set.
		setMetricTimestamp(System.currentTimeMillis());
	}

	/**
	 * Creates a new instance of a metric.
	 *
	 * @param snapshotId      The snapshot-id.
	 * @param applicationInfo The application info to use.
	 * @param metricTimestamp The timestamp the metric measurement occurred as
	 *                        milliseconds since midnight, January 1, 1970 UTC
	 */
	public ClassLoadingMetric(String snapshotId, ApplicationInfo applicationInfo,
			long metricTimestamp) {
		super(snapshotId, applicationInfo);

		setMetricName(METRIC_NAME);
		setMetricTimestamp(metricTimestamp);
	}

	// Properties

	/**
	 * Obtains the current loaded class count.
	 * 
	 * @return The current loaded class count.
	 */
	@JsonIgnore
	public int getLoadedClassCount() {
		return loadedClassCount;
	}

	/**
	 * Sets the current loaded class count.
	 * 
	 * @param loadedClassCount The current loaded class count.
	 */
	ClassLoadingMetric setLoadedClassCount(int loadedClassCount) {
		this.loadedClassCount = loadedClassCount;
		// Each setter writes both the typed field and the generic metrics map under a fixed key,
		// keeping getMetrics in step with the getters, which are excluded from JSON; bypassing a
		// setter would leave the two out of sync.
		setMetric("loadedClassCount", loadedClassCount);
		return this;
	}

	/**
	 * Obtains the total loaded class count.
	 * 
	 * @return The total loaded class count.
	 */
	@JsonIgnore
	public long getTotalLoadedClassCount() {
		return totalLoadedClassCount;
	}

	/**
	 * Sets the total loaded class count.
	 * 
	 * @param totalLoadedClassCount The total loaded class count.
	 */
	ClassLoadingMetric setTotalLoadedClassCount(long totalLoadedClassCount) {
		this.totalLoadedClassCount = totalLoadedClassCount;
		// Stored as long, unlike the current loaded count, because it counts every class loaded
		// over the JVM's lifetime and can exceed the int range.
		setMetric("totalLoadedClassCount", totalLoadedClassCount);
		return this;
	}

	/**
	 * Obtains the total unloaded class count.
	 * 
	 * @return The total unloaded class count.
	 */
	@JsonIgnore
	public long getTotalUnloadedClassCount() {
		return totalUnloadedClassCount;
	}

	/**
	 * Sets the total unloaded class count.
	 * 
	 * @param totalUnloadedClassCount The total unloaded class count.
	 */
	ClassLoadingMetric setTotalUnloadedClassCount(long totalUnloadedClassCount) {
		this.totalUnloadedClassCount = totalUnloadedClassCount;
		setMetric("totalUnloadedClassCount", totalUnloadedClassCount);
		return this;
	}

	// Generic override

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ClassLoadingMetric{");
		sb.append("loadedClassCount=").append(loadedClassCount);
		sb.append(", totalLoadedClassCount=").append(totalLoadedClassCount);
		sb.append(", totalUnloadedClassCount=").append(totalUnloadedClassCount);
		sb.append('}');
		return sb.toString();
	}
}
