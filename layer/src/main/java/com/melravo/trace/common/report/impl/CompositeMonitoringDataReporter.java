package com.melravo.trace.common.report.impl;

import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.report.MonitoringDataReportException;
import com.melravo.trace.common.report.MonitoringDataReporter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * <p>
 * This composite class is a {@link MonitoringDataReporter} implementation that delegate the report action to multiple
 * {@link MonitoringDataReporter} instances in order.
 * </p>
 * <p>
 * Each reporter will be called to report the monitoring data, but the actual situations of whether to stop delegating
 * depends on the treatment of exceptions when reporting. the class gives two possible treatments controlled by
 * {@link #stopReportingOnFail}:
 * <li><strong>true</strong>: will stop the delegation after the first failed reporting</li>
 * <li><strong>false</strong>: will ignore any failed reporting demand and continue to delegate until all the
 * {@link MonitoringDataReporter} completes their job whatever they succeeded or failed to report</li>.
 * 
 */
public class CompositeMonitoringDataReporter<M extends MonitoringData> implements MonitoringDataReporter<M> {
	private final boolean stopReportingOnFail;
	/**
	 * Reporters are called in this collection's iteration order. Collections go item by item
	 * through report(M), and flush and close are passed on to every reporter.
	 */
	private final Collection<MonitoringDataReporter<M>> reporters;

	/**
	 * Constructs the instance with the default treatment that will ignore any failed reporting demand and continue to
	 * delegate until all the {@link MonitoringDataReporter} completes their job whatever they succeeded or failed to
	 * report.
	 * 
	 * @param reporters the {@link MonitoringDataReporter}(s) to delegate to report.
	 */
	@SuppressWarnings("unchecked")
	public CompositeMonitoringDataReporter(MonitoringDataReporter<M>... reporters) {
		this(false, reporters);
	}

	/**
	 * Constructs the instance with two possible treatments that controlled by {@link #stopReportingOnFail}:
	 * <li><strong>true</strong>: will stop the delegation after the first failed reporting</li>
	 * <li><strong>false</strong>: will ignore any failed reporting demand and continue to delegate until all the
	 * {@link MonitoringDataReporter} completes their job whatever they succeeded or failed to report</li>.
	 * 
	 * @param stopReportingOnFail the stopping around with non-fatal failed reporting.
	 * @param reporters           the {@link MonitoringDataReporter}(s) to delegate to report.
	 */
	@SuppressWarnings("unchecked")
	public CompositeMonitoringDataReporter(boolean stopReportingOnFail, MonitoringDataReporter<M>... reporters) {
		this.stopReportingOnFail = stopReportingOnFail;
		// The varargs are copied, so later changes to the caller's array do not change the
		// reporters used.
		this.reporters = new ArrayList<>(reporters.length);
		for (int i = 0; i < reporters.length; i++) {
			this.reporters.add(reporters[i]);
		}
	}

	/**
	 * Constructs the instance with the default treatment that will ignore any failed reporting demand and continue to
	 * delegate until all the {@link MonitoringDataReporter} completes their job whatever they succeeded or failed to
	 * report.
	 * 
	 * @param reporters the collection of {@link MonitoringDataReporter}(s) to delegate to report.
	 */
	public CompositeMonitoringDataReporter(Collection<MonitoringDataReporter<M>> reporters) {
		this(false, reporters);
	}

	/**
	 * Constructs the instance with two possible treatments that controlled by {@link #stopReportingOnFail}:
	 * <li><strong>true</strong>: will stop the delegation after the first failed reporting</li>
	 * <li><strong>false</strong>: will ignore any failed reporting demand and continue to delegate until all the
	 * {@link MonitoringDataReporter} completes their job whatever they succeeded or failed to report</li>.
	 * 
	 * @param stopReportingOnFail the stopping around with non-fatal failed reporting.
	 * @param reporters           the collection of {@link MonitoringDataReporter}(s) to delegate to report.
	 */
	public CompositeMonitoringDataReporter(boolean stopReportingOnFail, Collection<MonitoringDataReporter<M>> reporters) {
		this.stopReportingOnFail = stopReportingOnFail;
		// Kept by reference, so later changes to the given collection change which reporters are
		// called.
		this.reporters = reporters;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public void report(M monitoringData) {
		MonitoringDataReportException exception = null;
		for (MonitoringDataReporter<M> reporter : reporters) {
			try {
				reporter.report(monitoringData);
			} catch (Throwable t) {
				if (stopReportingOnFail) {
					// Stops at the first failure; the remaining reporters are not called. An
					// existing MonitoringDataReportException is rethrown without wrapping again.
					throw (t instanceof MonitoringDataReportException) ? (MonitoringDataReportException) t
							: new MonitoringDataReportException(t);
				} else {
					// Created on the first failure. Every failure, Errors included, is attached as
					// suppressed, so none is lost, and the single exception is thrown after all
					// reporters have run.
					if (exception == null) exception = new MonitoringDataReportException();
					exception.addSuppressed(
							(t instanceof MonitoringDataReportException) ? t : new MonitoringDataReportException(t));
				}
			}
		}

		if (exception != null) {
			throw exception;
		}
	}

	@Override
	public void flush() {
		for (MonitoringDataReporter<M> reporter : reporters) {
			reporter.flush();
		}
	}

	@Override
	public void close() {
		for (MonitoringDataReporter<M> reporter : reporters) {
			reporter.close();
		}
	}
}
