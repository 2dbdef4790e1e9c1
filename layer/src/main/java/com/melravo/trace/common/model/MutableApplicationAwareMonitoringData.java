package com.melravo.trace.common.model;

import java.util.Map;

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

    /**
     * The two version setters allow these values to be replaced once the data is built.
     */
    void setDataModelVersion(String dataModelVersion);

    void setAgentVersion(String agentVersion);

    /**
     * The application fields can be set one by one; setApplicationInfoFrom replaces all of them at
     * once.
     */
    void setApplicationId(String applicationId);

    void setApplicationInstanceId(String applicationInstanceId);

    void setApplicationDomainName(String applicationDomainName);

    void setApplicationClassName(String applicationClassName);

    void setApplicationName(String applicationName);

    void setApplicationVersion(String applicationVersion);

    void setApplicationStage(String applicationStage);

    void setApplicationRuntime(String applicationRuntime);

    void setApplicationRuntimeVersion(String applicationRuntimeVersion);

    void setApplicationTags(Map<String, Object> applicationTags);
}
