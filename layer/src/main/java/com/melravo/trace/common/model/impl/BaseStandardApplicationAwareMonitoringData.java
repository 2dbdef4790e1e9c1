/*
 * Stores the id, two version markers and ten application values that standard application aware
 * monitoring data carries, for subclasses to build on. Subclasses pass the values through one of
 * the protected constructors, either one by one or taken from an ApplicationInfo, and can later
 * replace the application values from other monitoring data. The public setters match those of
 * MutableApplicationAwareMonitoringData, so a subclass declaring that interface inherits them. The
 * agent version is the jar manifest's implementation version and is null when the class does not
 * come from a jar that declares one.
 */
package com.melravo.trace.common.model.impl;

import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.common.model.ApplicationAwareMonitoringData;
import com.melravo.trace.common.serde.impl.JsonWrappedMonitoringDataSerDe;

import java.util.Map;

/**
 * Base of the standard application aware monitoring data: holds the id and the application information.
 */
public abstract class BaseStandardApplicationAwareMonitoringData implements ApplicationAwareMonitoringData {

    /**
     * Set only through the constructors, since no setter here changes it.
     */
    protected String id;
    /**
     * Field initializers run before either constructor's body, and no constructor sets this or
     * agentVersion, so each instance starts with the serde's data model version.
     */
    protected String dataModelVersion = JsonWrappedMonitoringDataSerDe.DATA_MODEL_VERSION;
    /**
     * The version of the agent's jar, when it is run from one.
     */
    protected String agentVersion = BaseStandardApplicationAwareMonitoringData.class.getPackage().getImplementationVersion();
    protected String applicationId;
    protected String applicationInstanceId;
    protected String applicationDomainName;
    protected String applicationClassName;
    protected String applicationName;
    protected String applicationVersion;
    protected String applicationStage;
    protected String applicationRuntime;
    protected String applicationRuntimeVersion;
    /**
     * Held by reference like its source, so one map may be shared by many pieces of data.
     */
    protected Map<String, Object> applicationTags;

    /**
     * The parameters after id follow the same order as the ApplicationInfo constructor, and all
     * are Strings except the tags.
     */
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

    /**
     * Copies each value of the given info once, so later changes to its fields do not reach this
     * data but changes inside its tags map do. A null info throws NullPointerException.
     */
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
        // Overwrites all ten application values and leaves id and both versions unchanged;
        // afterwards the tags map is the same object as the source's.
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

    /**
     * Returns whatever id the subclass passed in, which may be null.
     */
    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getApplicationId() {
        return applicationId;
    }

    /**
     * Plain setters, one per application value, with no checks, so null is stored as given.
     */
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public String getApplicationInstanceId() {
        return applicationInstanceId;
    }

    public void setApplicationInstanceId(String applicationInstanceId) {
        this.applicationInstanceId = applicationInstanceId;
    }

    @Override
    public String getApplicationDomainName() {
        return applicationDomainName;
    }

    public void setApplicationDomainName(String applicationDomainName) {
        this.applicationDomainName = applicationDomainName;
    }

    @Override
    public String getApplicationClassName() {
        return applicationClassName;
    }

    public void setApplicationClassName(String applicationClassName) {
        this.applicationClassName = applicationClassName;
    }

    @Override
    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    @Override
    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    @Override
    public String getApplicationStage() {
        return applicationStage;
    }

    public void setApplicationStage(String applicationStage) {
        this.applicationStage = applicationStage;
    }

    @Override
    public String getApplicationRuntime() {
        return applicationRuntime;
    }

    public void setApplicationRuntime(String applicationRuntime) {
        this.applicationRuntime = applicationRuntime;
    }

    @Override
    public String getApplicationRuntimeVersion() {
        return applicationRuntimeVersion;
    }

    public void setApplicationRuntimeVersion(String applicationRuntimeVersion) {
        this.applicationRuntimeVersion = applicationRuntimeVersion;
    }

    @Override
    public Map<String, Object> getApplicationTags() {
        return applicationTags;
    }

    public void setApplicationTags(Map<String, Object> applicationTags) {
        this.applicationTags = applicationTags;
    }

    /**
     * Not part of ApplicationAwareMonitoringData, so only code that knows this class can reach it.
     */
    public String getDataModelVersion() {
        return dataModelVersion;
    }

    public void setDataModelVersion(String dataModelVersion) {
        this.dataModelVersion = dataModelVersion;
    }

    /**
     * Null when the manifest gives no implementation version.
     */
    public String getAgentVersion() {
        return agentVersion;
    }

    /**
     * Overrides the value read from the manifest for this instance only.
     */
    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }
}
