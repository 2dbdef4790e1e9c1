package com.melravo.trace.common.model;

/**
 * Monitoring data that can still be changed after it is built.
 */
public interface MutableMonitoringData extends MonitoringData {
}
