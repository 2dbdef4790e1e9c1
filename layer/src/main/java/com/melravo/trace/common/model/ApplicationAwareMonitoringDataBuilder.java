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

    /**
     * Sets the information of the application that the given monitoring data belongs to.
     *
     * @param monitoringData the monitoring data to take the application information from
     * @return this builder
     */
    B withApplicationInfoFrom(ApplicationAwareMonitoringData monitoringData);

    /**
     * Builds the monitoring data from the values given to this builder.
     */
    M build();

    /**
     * Builds the monitoring data as the given subtype of it.
     *
     * @param clazz the subtype that the built data is
     * @return the built data
     */
    default <T extends M> T buildAs(Class<T> clazz) {
        // Throws ClassCastException when the built data is not of the given subtype; a null result
        // is passed through as null.
        return clazz.cast(build());
    }
}
