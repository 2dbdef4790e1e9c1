package com.melravo.trace.lambda.core.report;

import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.lambda.core.handler.LambdaContext;

/**
 * {@link MonitoringDataReporter} that should receive invocation lifecycle informations.
 *
 * @param <M> The class of the monitoring data to be handled
 * @see MonitoringDataReporter
 */
public interface InvocationAwareMonitoringDataReporter<M extends MonitoringData> extends MonitoringDataReporter<M> {

    /**
     * Invoked when a new invocation of the current lambda has started.
     *
     * @param lambdaContext The lambda context.
     */
    default void onInvocationStart(LambdaContext lambdaContext) {

    }

    /**
     * Invoked when an invocation of the current lambda has ended.
     *
     * @param lambdaContext The lambda context
     */
    default void onInvocationEnd(LambdaContext lambdaContext) {

    }
}
