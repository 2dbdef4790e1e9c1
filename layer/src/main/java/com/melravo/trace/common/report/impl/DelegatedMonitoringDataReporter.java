package com.melravo.trace.common.report.impl;

import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.report.MonitoringDataReportException;
import com.melravo.trace.common.report.MonitoringDataReporter;

import java.util.Collection;

/**
 * <p>
 * This class will just delegate every method call to the underneath {@link MonitoringDataReporter} instance.
 * </p>
 * @param <M> the type of monitoring data to request a reporter to report
 * 
 */
public class DelegatedMonitoringDataReporter<M extends MonitoringData> implements MonitoringDataReporter<M> {
	/**
	 * Volatile so a reporter set from one thread is seen by others without locking.
	 */
	private volatile MonitoringDataReporter<M> delegatedMonitoringDataReporter;
	
	public DelegatedMonitoringDataReporter(MonitoringDataReporter<M> delegatedMonitoringDataReporter) {
		super();
		this.delegatedMonitoringDataReporter = delegatedMonitoringDataReporter;
	}

	/**
	 * @return the delegatedMonitoringDataReporter
	 */
	public MonitoringDataReporter<M> getDelegatedMonitoringDataReporter() {
		return delegatedMonitoringDataReporter;
	}


	/**
	 * @param delegatedMonitoringDataReporter the delegatedMonitoringDataReporter to set
	 */
	public void setDelegatedMonitoringDataReporter(MonitoringDataReporter<M> delegatedMonitoringDataReporter) {
		this.delegatedMonitoringDataReporter = delegatedMonitoringDataReporter;
	}


	@Override
	public void report(M monitoringData) throws MonitoringDataReportException {
		// Read once into a local so the null check and the call use the same reporter even if the
		// setter runs meanwhile.
		MonitoringDataReporter<M> monitoringDataReporter = this.delegatedMonitoringDataReporter;
		// With no reporter set, data is dropped without error.
		if (monitoringDataReporter != null) {
			monitoringDataReporter.report(monitoringData);
		}
	}

	@Override
	public void report(Collection<M> monitoringDataCollection) throws MonitoringDataReportException {
		MonitoringDataReporter<M> monitoringDataReporter = this.delegatedMonitoringDataReporter;
		if (monitoringDataReporter != null) {
			// Forwarded whole, so the wrapped reporter's own batch handling is used rather than
			// the default one item at a time.
			monitoringDataReporter.report(monitoringDataCollection);
		}
	}

	
	@Override
	public void flush() throws MonitoringDataReportException {
		MonitoringDataReporter<M> monitoringDataReporter = this.delegatedMonitoringDataReporter;
		if (monitoringDataReporter != null) {
			monitoringDataReporter.flush();
		}
	}


	@Override
	public void close() {
		MonitoringDataReporter<M> monitoringDataReporter = this.delegatedMonitoringDataReporter;
		if (monitoringDataReporter != null) {
			monitoringDataReporter.close();
		}
	}

	@Override
	public <T extends MonitoringDataReporter<M>> T unwrap(Class<T> clazz) {
		MonitoringDataReporter<M> monitoringDataReporter = this.delegatedMonitoringDataReporter;
		if (monitoringDataReporter != null) {
			// With a reporter set, the wrapped reporter is asked first, and this wrapper's own
			// type is checked when it answers null.
			T unwrapped = monitoringDataReporter.unwrap(clazz);
			if (unwrapped != null) {
				return unwrapped;
			}
		}
		
		return MonitoringDataReporter.super.unwrap(clazz);
	}

}
