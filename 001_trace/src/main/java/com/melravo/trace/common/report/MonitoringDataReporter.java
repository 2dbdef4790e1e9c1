/*
 * Defines how monitoring data is reported: implementations supply the single-item report, and the
 * default batch report calls it for each item in turn. A failing item does not stop the loop; its
 * message is collected, and one combined exception is thrown after all items were tried.
 */
package com.melravo.trace.common.report;

import com.melravo.trace.common.model.MonitoringData;

import java.util.Collection;

/**
 * <code>MonitoringDataReporter</code> provides an interface for
 * reporting monitoring data.
 */
public interface MonitoringDataReporter<M extends MonitoringData> {

    void report(M monitoringData) throws MonitoringDataReportException;

    default void report(Collection<M> monitoringDataCollection) throws MonitoringDataReportException {

        StringBuilder errorMsgBuilder = null;

        for(M monitoringData : monitoringDataCollection) {
            try {

                report(monitoringData);

            } catch (Throwable t) {

                // The builder is created only on the first failure, so a batch with no failures
                // throws nothing; any Throwable, errors included, is collected the same way.
                if(errorMsgBuilder == null)
                    errorMsgBuilder = new StringBuilder("MonitoringData report errors:\n");

                errorMsgBuilder.append("\t - ")
                            .append("Error occurred while reporting monitoring data ")
                            .append(monitoringData)
                            .append(": " + t.getMessage())
                            .append("\n");
            }
        }

        if(errorMsgBuilder != null)
            throw new MonitoringDataReportException(errorMsgBuilder.toString());
    }

    default void flush() throws MonitoringDataReportException {}

    default <T extends MonitoringDataReporter<M>> T unwrap(Class<T> clazz) {
        // Returns null when this reporter's class is not assignable to the requested type.
        return clazz.isAssignableFrom(getClass()) ? clazz.cast(this) : null;
    }
}
