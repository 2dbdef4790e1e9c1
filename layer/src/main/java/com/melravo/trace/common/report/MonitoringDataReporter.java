package com.melravo.trace.common.report;

import com.melravo.trace.common.model.MonitoringData;

import java.io.Closeable;
import java.util.Collection;

/**
 * <p>
 * The contract for reporting captured monitoring data.
 * </p>
 * <p>
 * Implementation of this interface should implement the connectivity to a remote server-side side system for the
 * further processing on monitoring data, such as persisting, aggregation, aggregation, metrics creation, alert
 * triggering, etc.
 * </p>
 * 
 */
public interface MonitoringDataReporter<M extends MonitoringData> extends Closeable {

	/**
	 * Called to report a monitoring data.
	 * 
	 * @param monitoringData the monitoring data
	 */
	void report(M monitoringData) throws MonitoringDataReportException;

	/**
	 * Called to report a collection of monitoring data.
	 * 
	 * @param monitoringDataCollection the monitoring data collection
	 */
	default void report(Collection<M> monitoringDataCollection) throws MonitoringDataReportException {
		// Created only on the first failure, so a run with no failures allocates nothing.
		StringBuilder errorMsgBuilder = null;
		for (M monitoringData : monitoringDataCollection) {
			try {
				// Each item is reported on its own, so one failing item does not stop the rest.
				this.report(monitoringData);
			} catch (Throwable t) {
				if (errorMsgBuilder == null) errorMsgBuilder = new StringBuilder("MonitoringData report errors:\n");
				errorMsgBuilder.append("\t - ").append("Error occurred while reporting monitoring data ")
						.append(monitoringData).append(": " + t.getMessage()).append("\n");
			}
		}
		
		if (errorMsgBuilder != null) {
			// Only the messages are kept; the original throwables are not attached as cause or
			// suppressed.
			throw new MonitoringDataReportException(errorMsgBuilder.toString());
		}
	}

	/**
	 * Called to ensure all reported monitoring data are reported or processed correctly.
	 */
	default void flush() throws MonitoringDataReportException {
	}

	@Override
	default void close() {
	}

	/**
	 * Returns this reporter as the required type if it can. otherwise, returns null.
	 * 
	 * @param clazz the class of required type
	 * 
	 * @return this reporter as the required type if it can. otherwise, returns null.
	 */
	default <T extends MonitoringDataReporter<M>> T unwrap(Class<T> clazz) {
		// Checks the runtime class of this instance. A type that does not match yields null rather
		// than an exception.
		if (clazz.isAssignableFrom(getClass())) {
			return clazz.cast(this);
		}
		
		return null;
	}
	
}
