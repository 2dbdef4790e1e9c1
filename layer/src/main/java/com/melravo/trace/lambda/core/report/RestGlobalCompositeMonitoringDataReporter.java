package com.melravo.trace.lambda.core.report;

import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.barrier.InvocationCompletionBarrier;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Composite {@link InvocationAwareMonitoringDataReporter} that send composite monitoring data JSON structures to the
 * Melravo Data Collection Endpoint when an invocation is completed.
 *
 * @see RestGlobalMonitoringDataReporter
 * @see InvocationAwareMonitoringDataReporter
 */
public class RestGlobalCompositeMonitoringDataReporter extends BaseRestCompositeMonitoringDataReporter<MonitoringData>
    implements MonitoringDataReporter<MonitoringData> {

    /**
     * Plain HashMap, so every access must stay inside the synchronized getOrCreateSharedInstance.
     */
    private static final Map<String, RestGlobalCompositeMonitoringDataReporter> sharedInstances = new HashMap<String, RestGlobalCompositeMonitoringDataReporter>();

    private final String id = UUID.randomUUID().toString();

    private RestGlobalCompositeMonitoringDataReporter() {
        super("composite-monitoring-data");
    }

    private RestGlobalCompositeMonitoringDataReporter(String baseUrl) {
        super(baseUrl, "composite-monitoring-data");
    }

    @Override
    public void onInvocationStart(LambdaContext lambdaContext) {
        // The key holds the class name and this instance's id, so each shared reporter registers
        // only one completion future per invocation even when start is called again.
        final Object oldValue =
            lambdaContext.addTempPropertyIfAbsent(getClass().getSimpleName() + '@' + id, true);
        if (oldValue == null) {
            super.onInvocationStart(lambdaContext);
            InvocationCompletionBarrier.addBarrier(new CompositeMonitoringDataSendFuture(id, lambdaContext));
        }
    }

    /**
     * The send future registered in onInvocationStart does the sending, and sending here too would
     * duplicate it.
     */
    @Override
    public void onInvocationEnd(LambdaContext lambdaContext) {
        // Do nothing, composite data are sent by the send future
    }

    /**
     * Returns the {@link RestGlobalCompositeMonitoringDataReporter} registered at the default base url.
     *
     * @return The {@link RestGlobalCompositeMonitoringDataReporter}.
     */
    public static RestGlobalCompositeMonitoringDataReporter getOrCreateSharedInstance() {
        // Reuses the per-URL registry, so every caller gets the same instance for the default URL.
        return getOrCreateSharedInstance(DEFAULT_BASE_URL);
    }

    /**
     * Returns the {@link RestGlobalCompositeMonitoringDataReporter} registered at the specified base url. If it is not
     * registered, creates one and registers it before returning it
     *
     * @param baseUrl The rest service base url.
     * @return The {@link RestGlobalCompositeMonitoringDataReporter}.
     */
    public synchronized static RestGlobalCompositeMonitoringDataReporter getOrCreateSharedInstance(String baseUrl) {
        RestGlobalCompositeMonitoringDataReporter monitoringDataReporter = sharedInstances.get(baseUrl);
        if (monitoringDataReporter == null) {
            monitoringDataReporter = new RestGlobalCompositeMonitoringDataReporter(baseUrl);
            sharedInstances.put(baseUrl, monitoringDataReporter);
        }

        return monitoringDataReporter;
    }

}
