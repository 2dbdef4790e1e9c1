/*
 * Buffers monitoring data through the base composite reporter and writes composite JSON to the
 * Lambda log, or to standard output when there is no context. One shared instance is used. On the
 * first onInvocationStart for a given context, it registers a CompositeMonitoringDataSendFuture
 * with InvocationCompletionBarrier, and sending is left to that future. A temp property keyed by
 * class name and instance id keeps later start calls in the same context from registering again.
 */
package com.melravo.trace.lambda.core.report;

import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.barrier.InvocationCompletionBarrier;

import java.io.IOException;
import java.util.UUID;

/**
 * Composite {@link InvocationAwareMonitoringDataReporter} that sends composite monitoring data JSON structures to the
 * lambda context log when an invocation is completed.
 *
 * @param <M> The class of the monitoring data to be handled
 * @see InvocationAwareMonitoringDataReporter
 */
public class LambdaContextGlobalCompositeMonitoringDataReporter<M extends MonitoringData>
    extends BaseCompositeMonitoringDataReporter<M> {

    /**
     * Passed to the base class as its batch size. It is read once at class load and falls back to
     * 100 when the property is not set.
     */
    private static final int DEFAULT_MONITORING_DATA_BATCH_SIZE = PropertyUtils.getIntegerProperty(
        "melravo.lambda.report.cloudwatch.composite.batchsize", 100);

    /**
     * Random per instance. It forms the temp property key and identifies the send future
     * registered for this reporter.
     */
    private final String id = UUID.randomUUID().toString();

    private LambdaContextGlobalCompositeMonitoringDataReporter() {
        super(new DataSizeAwareJsonWrappedMonitoringDataSerDe(), DEFAULT_MONITORING_DATA_BATCH_SIZE);
    }

    /**
     * Static initializers run in textual order, and the constructor reads
     * DEFAULT_MONITORING_DATA_BATCH_SIZE, which is not a compile-time constant. Moving this field
     * above it would pass 0 as the batch size.
     */
    private static final LambdaContextGlobalCompositeMonitoringDataReporter sharedInstance =
        new LambdaContextGlobalCompositeMonitoringDataReporter();

    @Override
    protected String serializeMonitoringData(MonitoringData monitoringData) throws IOException {
        return monitoringDataSerDe.serialize(monitoringData);
    }

    @Override
    protected void sendCompositeMonitoringData(LambdaContext lambdaContext, String compositeMonitoringData)
        throws IOException {
        if (lambdaContext != null) {
            lambdaContext.getLogger().log(compositeMonitoringData + "\n");
        } else {
            // Matches both LF and CRLF, so a payload such as "a\r\nb" prints as "a b" on a single
            // output line.
            System.out.println(compositeMonitoringData.replaceAll("[\\r]?\\n", " "));
        }
    }

    @Override
    public void onInvocationStart(LambdaContext lambdaContext) {
        // The code treats a null result as meaning the key was not yet set in this context, which
        // makes the branch below run once per context.
        final Object oldValue =
            lambdaContext.addTempPropertyIfAbsent(getClass().getSimpleName() + '@' + id, true);
        if (oldValue == null) {
            super.onInvocationStart(lambdaContext);
            InvocationCompletionBarrier.addBarrier(new CompositeMonitoringDataSendFuture(id, lambdaContext));
        }
    }

    @Override
    public void onInvocationEnd(LambdaContext lambdaContext) {
        // Do nothing, composite data are sent by the send future
    }

    public static LambdaContextGlobalCompositeMonitoringDataReporter getSharedInstance() {
        return sharedInstance;
    }
}
