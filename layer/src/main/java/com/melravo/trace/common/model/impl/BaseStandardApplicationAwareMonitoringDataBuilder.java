package com.melravo.trace.common.model.impl;

import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.common.model.ApplicationAwareMonitoringData;
import com.melravo.trace.common.model.ApplicationAwareMonitoringDataBuilder;

/**
 * Base of the standard builders: holds the application information given to the builder.
 */
public abstract class BaseStandardApplicationAwareMonitoringDataBuilder<M extends ApplicationAwareMonitoringData,
        B extends ApplicationAwareMonitoringDataBuilder<M, B>> implements ApplicationAwareMonitoringDataBuilder<M, B> {

    /**
     * Null unless given, in which case the built data takes the global application information.
     */
    protected ApplicationInfo applicationInfo;

    @Override
    @SuppressWarnings("unchecked")
    public B withApplicationInfo(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
        return (B) this;
    }
}
