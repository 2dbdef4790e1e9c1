package com.melravo.trace.common.report.impl;

import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.report.MonitoringDataReportException;
import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.common.serde.MonitoringDataSerDe;
import com.melravo.trace.common.serde.impl.JsonMonitoringDataSerDe;

/**
 * <p>
 * The abstract contract of reporting captured monitoring data.
 * </p>
 * <p>
 * Subclass of this interface that extends from this class should implement the connectivity to a remote server side
 * system for the further processing on monitoring data, such as persisting, aggregation, aggregation, metrics creation,
 * alert triggering, etc.
 * </p>
 * 
 * @param <M> the type of monitoring data
 */
public abstract class AbstractMonitoringDataReporter<M extends MonitoringData> implements MonitoringDataReporter<M> {
	/**
	 * The {@link MonitoringData} serializer and deserializer.
	 */
	protected MonitoringDataSerDe monitoringDataSerDe;

	/**
	 * Constructs the instance.
	 * 
	 */
	public AbstractMonitoringDataReporter() {
		// With no serializer given, data is serialized as JSON.
		this.monitoringDataSerDe = new JsonMonitoringDataSerDe();
	}

	/**
	 * Constructs the instance.
	 * 
	 */
	public AbstractMonitoringDataReporter(MonitoringDataSerDe monitoringDataSerDe) {
		// Not checked for null; a null serializer fails at the first report, wrapped in
		// MonitoringDataReportException.
		this.monitoringDataSerDe = monitoringDataSerDe;
	}

	@Override
	public void report(M monitoringData) {
		try {
			String serializedMonitorData = monitoringDataSerDe.serialize(monitoringData);
			doReport(serializedMonitorData);
		} catch (MonitoringDataReportException e) {
			throw e;
		} catch (Throwable t) {
			throw new MonitoringDataReportException(t);
		}
	}

	protected abstract void doReport(String serializedMonitorData) throws Exception;
}
