package com.melravo.trace.common.report.impl;

import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.serde.MonitoringDataSerDe;
import com.melravo.trace.common.serde.impl.JsonWrappedMonitoringDataSerDe;

/**
 * <p>
 * An implementation of {@link MonitoringDataReporter} that writes the serialized monitoring data to the standard output
 * instead of sending any payload to a remote server.
 * </p>
 * 
 * @param <M> the type of monitor data to be managed by this instance
 * 
 */
public class ConsoleMonitoringDataReporter<M extends MonitoringData> extends AbstractMonitoringDataReporter<M> {

	/**
	 * Constructs the reporter.
	 * 
	 */
	public ConsoleMonitoringDataReporter() {
		// By default the wrapped JSON serializer is used here, unlike the plain JSON default of
		// the parent class.
		super(new JsonWrappedMonitoringDataSerDe());
	}

	/**
	 * Constructs the reporter.
	 * 
	 */
	public ConsoleMonitoringDataReporter(MonitoringDataSerDe monitorDataSerDe) {
		super(monitorDataSerDe);
	}

	@Override
	protected void doReport(String serializedMonitorData) {
		// One line per item; PrintStream does not throw on write errors, so this never fails.
		System.out.println(serializedMonitorData);
	}
}
