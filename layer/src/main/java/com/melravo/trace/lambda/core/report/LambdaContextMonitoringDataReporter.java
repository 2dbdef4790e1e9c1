package com.melravo.trace.lambda.core.report;

import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.report.impl.AbstractMonitoringDataReporter;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaContextProvider;

import java.io.IOException;

/**
 * Basic {@link MonitoringDataReporter} that sends JSON monitoring data structures to the lambda context log.
 *
 * @param <M> The class of the monitoring data to be handled
 * @see MonitoringDataReporter
 */
public class LambdaContextMonitoringDataReporter<M extends MonitoringData> extends AbstractMonitoringDataReporter<M> {
    public LambdaContextMonitoringDataReporter() {
        super(new DataSizeAwareJsonWrappedMonitoringDataSerDe());
    }

    /**
     * Looks up the current context at report time rather than keeping one, since each invocation
     * has its own context.
     */
    protected void doReport(String serializedMonitoringData) throws IOException {
        LambdaContext lambdaContext = LambdaContextProvider.getCurrentContext();
        if (lambdaContext != null) {
            lambdaContext.getLogger().log(serializedMonitoringData + "\n");
        } else {
            System.out.println(serializedMonitoringData.replaceAll("[\\r]?\\n", " "));
        }
    }
}
