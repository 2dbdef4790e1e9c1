/*
 * Forwards every report, batch report, flush and unwrap call to a delegate reporter that can be
 * swapped at runtime through the setter. While the delegate is null, reports and flushes do
 * nothing.
 */
package com.melravo.trace.common.report.impl;

import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.report.MonitoringDataReportException;
import com.melravo.trace.common.report.MonitoringDataReporter;

import java.util.Collection;

/**
 * Decorate {@link MonitoringDataReporter} allowing to delegate {@link #report(MonitoringData)}
 * to another {@link MonitoringDataReporter}.
 *
 * Delegated report can be currently configured and reconfigured in runtime.
 */
public class DelegatedMonitoringDataReporter<M extends MonitoringData> implements MonitoringDataReporter<M> {

    /**
     * Volatile so that a delegate set on one thread is seen by reporting threads without further
     * locking.
     */
    private volatile MonitoringDataReporter<M> delegatedMonitoringDataReporter;

    public DelegatedMonitoringDataReporter(MonitoringDataReporter<M> delegatedMonitoringDataReporter) {
        this.delegatedMonitoringDataReporter = delegatedMonitoringDataReporter;
    }

    public MonitoringDataReporter<M> getDelegatedMonitoringDataReporter() {
        return delegatedMonitoringDataReporter;
    }

    /**
     * Passing null makes this reporter drop all data until a delegate is set again.
     */
    public void setDelegatedMonitoringDataReporter(MonitoringDataReporter<M> delegatedMonitoringDataReporter) {
        this.delegatedMonitoringDataReporter = delegatedMonitoringDataReporter;
    }

    @Override
    public void report(M monitoringData) throws MonitoringDataReportException {

        // Reads the field once into a local, so a concurrent setter can't null it between the
        // check and the call.
        MonitoringDataReporter monitoringDataReporter = delegatedMonitoringDataReporter;
        if(monitoringDataReporter != null)
            monitoringDataReporter.report(monitoringData);
    }

    /**
     * Overridden to hand the whole collection to the delegate, so the delegate's own batch
     * handling applies instead of the interface's per-item default loop.
     */
    @Override
    public void report(Collection<M> monitoringDataCollection) throws MonitoringDataReportException {

        MonitoringDataReporter monitoringDataReporter = delegatedMonitoringDataReporter;
        if(monitoringDataReporter != null)
            monitoringDataReporter.report(monitoringDataCollection);
    }

    @Override
    public void flush() throws MonitoringDataReportException {

        // Uses the same single read of the field as report, for the same reason.
        MonitoringDataReporter monitoringDataReporter = delegatedMonitoringDataReporter;
        if(monitoringDataReporter != null)
            monitoringDataReporter.flush();
    }

    @Override
    public <T extends MonitoringDataReporter<M>> T unwrap(Class<T> clazz) {
        MonitoringDataReporter<M> monitoringDataReporter = delegatedMonitoringDataReporter;
        // Looks through to the delegate's type first; when there is no delegate, or it answers
        // null, it checks this wrapper's own type.
        T unwrapped = monitoringDataReporter != null ? monitoringDataReporter.unwrap(clazz) : null;
        return unwrapped != null ? unwrapped : MonitoringDataReporter.super.unwrap(clazz);
    }
}
