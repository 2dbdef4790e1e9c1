package com.melravo.trace.common.model;

/**
 * Application aware monitoring data that can still be changed after it is built.
 */
public interface MutableApplicationAwareMonitoringData extends ApplicationAwareMonitoringData, MutableMonitoringData {

    /**
     * Takes the application information of the given monitoring data.
     *
     * @param monitoringData the monitoring data to take the application information from
     */
    void setApplicationInfoFrom(ApplicationAwareMonitoringData monitoringData);
}
