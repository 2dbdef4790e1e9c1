package com.melravo.trace.common.model;

/**
 * Base contract of every piece of monitoring data that is reported (spans, invocations, logs, metrics, ...).
 */
public interface MonitoringData {

    /**
     * Gets the type of the monitoring data, by which reporters and the collector tell the kinds apart.
     *
     * @return the type of the monitoring data
     */
    String getType();
}
