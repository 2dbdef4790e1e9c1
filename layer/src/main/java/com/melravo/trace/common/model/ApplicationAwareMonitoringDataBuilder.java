package com.melravo.trace.common.model;

import com.melravo.trace.common.app.ApplicationInfo;

/**
 * Builds application aware monitoring data.
 *
 * @param <M> the type of the built monitoring data
 * @param <B> the type of the builder itself, for chaining
 */
public interface ApplicationAwareMonitoringDataBuilder<M extends ApplicationAwareMonitoringData,
        B extends ApplicationAwareMonitoringDataBuilder<M, B>> {

    /**
     * Sets the information of the application that the built data belongs to, instead of the global one.
     *
     * @param applicationInfo the application information
     * @return this builder
     */
    B withApplicationInfo(ApplicationInfo applicationInfo);

    M build();
}
