package com.melravo.trace.common.model;

import java.util.Map;

/**
 * Monitoring data that belongs to an application and carries its information.
 */
public interface ApplicationAwareMonitoringData extends MonitoringData {

    /**
     * @return the unique id of the monitoring data
     */
    String getId();

    /**
     * These fields match those of ApplicationInfo; the builders copy them to and from it one by
     * one.
     */
    String getApplicationId();

    String getApplicationInstanceId();

    String getApplicationDomainName();

    String getApplicationClassName();

    String getApplicationName();

    String getApplicationVersion();

    String getApplicationStage();

    String getApplicationRuntime();

    String getApplicationRuntimeVersion();

    Map<String, Object> getApplicationTags();
}
