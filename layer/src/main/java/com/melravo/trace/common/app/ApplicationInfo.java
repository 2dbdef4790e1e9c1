/*
 * Holds the ten values that describe the monitored application: ids, names, version, stage,
 * runtime and tags. It is filled all at once by the full constructor, as
 * PropertyAwareApplicationInfoProvider does, or piece by piece through setters and chaining
 * with-methods. BaseStandardApplicationAwareMonitoringData copies each value from it into the
 * monitoring data it builds.
 */
package com.melravo.trace.common.app;

import java.util.Map;

/**
 * Describes the application that the monitoring data belongs to.
 */
public class ApplicationInfo {

    private String applicationId;
    /**
     * PropertyAwareApplicationInfoProvider fills this with a UUID made once for the provider class
     * when no property names one.
     */
    private String applicationInstanceId;
    private String applicationDomainName;
    private String applicationClassName;
    private String applicationName;
    private String applicationVersion;
    private String applicationStage;
    /**
     * That provider defaults this to java, and the runtime version to the java.version system
     * property.
     */
    private String applicationRuntime;
    private String applicationRuntimeVersion;
    /**
     * The map is kept by reference, not copied, so changes to the caller's map show here and in
     * any monitoring data built from it.
     */
    private Map<String, Object> applicationTags;

    /**
     * Leaves every field null until the setters or with-methods fill them in.
     */
    public ApplicationInfo() {
    }

    /**
     * Every parameter but the last is a String, so callers must keep this order exactly, because
     * swapped arguments still compile.
     */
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

    /**
     * Returns the stored map itself, which is null when the no-argument constructor was used and
     * no tags were set.
     */
    public Map<String, Object> getApplicationTags() {
        return applicationTags;
    }

    /**
     * Has the same effect as the matching with-method, but without the return value for chaining.
     */
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Each with-method changes this object and returns it rather than a copy, so chained calls all
     * act on one instance.
     */
    public ApplicationInfo withApplicationId(String applicationId) {
        this.applicationId = applicationId;
        return this;
    }

    public ApplicationInfo withApplicationInstanceId(String applicationInstanceId) {
        this.applicationInstanceId = applicationInstanceId;
        return this;
    }

    public void setApplicationDomainName(String applicationDomainName) {
        this.applicationDomainName = applicationDomainName;
    }

    public ApplicationInfo withApplicationDomainName(String applicationDomainName) {
        this.applicationDomainName = applicationDomainName;
        return this;
    }

    public void setApplicationClassName(String applicationClassName) {
        this.applicationClassName = applicationClassName;
    }

    public ApplicationInfo withApplicationClassName(String applicationClassName) {
        this.applicationClassName = applicationClassName;
        return this;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public ApplicationInfo withApplicationName(String applicationName) {
        this.applicationName = applicationName;
        return this;
    }

    public ApplicationInfo withApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
        return this;
    }

    public ApplicationInfo withApplicationStage(String applicationStage) {
        this.applicationStage = applicationStage;
        return this;
    }

    public ApplicationInfo withApplicationRuntime(String applicationRuntime) {
        this.applicationRuntime = applicationRuntime;
        return this;
    }

    public ApplicationInfo withApplicationRuntimeVersion(String applicationRuntimeVersion) {
        this.applicationRuntimeVersion = applicationRuntimeVersion;
        return this;
    }
}
