package com.melravo.trace.common.app;

import java.util.Map;

/**
 * Describes the application that the monitoring data belongs to.
 */
public class ApplicationInfo {

    private final String applicationId;
    private final String applicationInstanceId;
    private final String applicationDomainName;
    private final String applicationClassName;
    private final String applicationName;
    private final String applicationVersion;
    private final String applicationStage;
    private final String applicationRuntime;
    private final String applicationRuntimeVersion;
    private final Map<String, Object> applicationTags;

    public ApplicationInfo(String applicationId, String applicationInstanceId, String applicationDomainName,
                           String applicationClassName, String applicationName, String applicationVersion,
                           String applicationStage, String applicationRuntime, String applicationRuntimeVersion,
                           Map<String, Object> applicationTags) {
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

    public String getApplicationId() {
        return applicationId;
    }

    public String getApplicationInstanceId() {
        return applicationInstanceId;
    }

    public String getApplicationDomainName() {
        return applicationDomainName;
    }

    public String getApplicationClassName() {
        return applicationClassName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public String getApplicationStage() {
        return applicationStage;
    }

    public String getApplicationRuntime() {
        return applicationRuntime;
    }

    public String getApplicationRuntimeVersion() {
        return applicationRuntimeVersion;
    }

    public Map<String, Object> getApplicationTags() {
        return applicationTags;
    }
}
