package com.melravo.trace.common.model.impl;

import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.common.model.ApplicationAwareMonitoringData;

import java.util.Map;

/**
 * Base of the standard application aware monitoring data: holds the id and the application information.
 */
public abstract class BaseStandardApplicationAwareMonitoringData implements ApplicationAwareMonitoringData {

    protected String id;
    protected String applicationId;
    protected String applicationInstanceId;
    protected String applicationDomainName;
    protected String applicationClassName;
    protected String applicationName;
    protected String applicationVersion;
    protected String applicationStage;
    protected String applicationRuntime;
    protected String applicationRuntimeVersion;
    protected Map<String, Object> applicationTags;

    protected BaseStandardApplicationAwareMonitoringData(String id, String applicationId, String applicationInstanceId,
                                                         String applicationDomainName, String applicationClassName,
                                                         String applicationName, String applicationVersion,
                                                         String applicationStage, String applicationRuntime,
                                                         String applicationRuntimeVersion,
                                                         Map<String, Object> applicationTags) {
        this.id = id;
        this.applicationId = applicationId;
        this.applicationInstanceId = applicationInstanceId;
        this.applicationDomainName = applicationDomainName;
        this.applicationClassName = applicationClassName;
        this.applicationName = applicationName;
        this.applicationVersion = applicationVersion;
        this.applicationStage = applicationStage;
        this.applicationRuntime = applicationRuntime;
        this.applicationRuntimeVersion = applicationRuntimeVersion;
        this.applicationTags = applicationTags;
    }

    protected BaseStandardApplicationAwareMonitoringData(String id, ApplicationInfo applicationInfo) {
        this(id, applicationInfo.getApplicationId(), applicationInfo.getApplicationInstanceId(),
                applicationInfo.getApplicationDomainName(), applicationInfo.getApplicationClassName(),
                applicationInfo.getApplicationName(), applicationInfo.getApplicationVersion(),
                applicationInfo.getApplicationStage(), applicationInfo.getApplicationRuntime(),
                applicationInfo.getApplicationRuntimeVersion(), applicationInfo.getApplicationTags());
    }

    /**
     * Takes the application information of the given monitoring data.
     *
     * @param monitoringData the monitoring data to take the application information from
     */
    public void setApplicationInfoFrom(ApplicationAwareMonitoringData monitoringData) {
        this.applicationId = monitoringData.getApplicationId();
        this.applicationInstanceId = monitoringData.getApplicationInstanceId();
        this.applicationDomainName = monitoringData.getApplicationDomainName();
        this.applicationClassName = monitoringData.getApplicationClassName();
        this.applicationName = monitoringData.getApplicationName();
        this.applicationVersion = monitoringData.getApplicationVersion();
        this.applicationStage = monitoringData.getApplicationStage();
        this.applicationRuntime = monitoringData.getApplicationRuntime();
        this.applicationRuntimeVersion = monitoringData.getApplicationRuntimeVersion();
        this.applicationTags = monitoringData.getApplicationTags();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String getApplicationInstanceId() {
        return applicationInstanceId;
    }

    @Override
    public String getApplicationDomainName() {
        return applicationDomainName;
    }

    @Override
    public String getApplicationClassName() {
        return applicationClassName;
    }

    @Override
    public String getApplicationName() {
        return applicationName;
    }

    @Override
    public String getApplicationVersion() {
        return applicationVersion;
    }

    @Override
    public String getApplicationStage() {
        return applicationStage;
    }

    @Override
    public String getApplicationRuntime() {
        return applicationRuntime;
    }

    @Override
    public String getApplicationRuntimeVersion() {
        return applicationRuntimeVersion;
    }

    @Override
    public Map<String, Object> getApplicationTags() {
        return applicationTags;
    }
}
