package com.melravo.trace.common.report;

import com.melravo.trace.common.model.MonitoringData;

/**
 * <p>
 * This contract represents a new reporter decorator that can wraps any specified {@link MonitoringDataReporter} to
 * provide monitoring data buffering capability.
 * </p>
 * <p>
 * the buffering reporter will buffer the monitoring data submitted by {@link #report(MonitoringData)} in a local buffer
 * before the size of the buffer reaches the defined maximum buffer size ({@link #getMaxBufferSize()}).
 * </p>
 * <p>
 * The buffered monitoring data will be reported when: <li>the size of the local buffer reaches to defined maximum
 * <li>explicit invocation of {@link #flush()}</li> <li>system shutdown</li>.
 * </p>
 * 
 */
public interface BufferingMonitoringDataReporter<M extends MonitoringData> extends MonitoringDataReporter<M> {

	/**
	 * Gets the current buffer size.
	 * 
	 * @return the current buffer size
	 */
	int getCurrentBufferSize();

	/**
	 * Gets the maximum size of the buffer.
	 * 
	 * @return the maximum size of the buffer.
	 */
	int getMaxBufferSize();
}
