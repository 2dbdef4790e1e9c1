package com.melravo.trace.common.model.impl;

import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.common.model.ApplicationAwareMonitoringData;
import com.melravo.trace.common.model.ApplicationAwareMonitoringDataBuilder;

import java.util.UUID;

/**
 * Base of the standard builders: holds the id of the data to build, a new one for each builder, and the application
 * information given to the builder.
 */
public abstract class BaseStandardApplicationAwareMonitoringDataBuilder<M extends ApplicationAwareMonitoringData,
        B extends ApplicationAwareMonitoringDataBuilder<M, B>> implements ApplicationAwareMonitoringDataBuilder<M, B> {

    /**
     * Generated once per builder, not once per build.
     */
    protected String id = UUID.randomUUID().toString();

    /**
     * Null unless given, in which case the built data takes the global application information.
     */
    protected ApplicationInfo applicationInfo;

    @Override
    @SuppressWarnings("unchecked")
    public B withApplicationInfo(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
        // Unchecked cast: B must be the concrete builder's own type, or the chained call fails
        // with ClassCastException.
        return (B) this;
    }

    @Override
    public B withApplicationInfoFrom(ApplicationAwareMonitoringData monitoringData) {
        // The values are read now, so later setter calls on monitoringData do not reach this
        // builder.
        return withApplicationInfo(new ApplicationInfo(monitoringData.getApplicationId(),
                monitoringData.getApplicationInstanceId(), monitoringData.getApplicationDomainName(),
                monitoringData.getApplicationClassName(), monitoringData.getApplicationName(),
                monitoringData.getApplicationVersion(), monitoringData.getApplicationStage(),
                monitoringData.getApplicationRuntime(), monitoringData.getApplicationRuntimeVersion(),
                monitoringData.getApplicationTags()));
    }
}
