/*
 * Chooses one delegate reporter at construction, based on the API key and three boolean
 * properties, and forwards report() to it. The lifecycle callbacks are forwarded only when the
 * chosen delegate implements InvocationAwareMonitoringDataReporter. Otherwise they are silently
 * skipped.
 */
package com.melravo.trace.lambda.core.report;

import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.common.report.impl.NoOpMonitoringDataReporter;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.lambda.core.LambdaSupport;
import com.melravo.trace.lambda.core.handler.LambdaContext;

public class StandardMonitoringDataReporter<M extends MonitoringData> implements MonitoringDataReporter<M>,
        InvocationAwareMonitoringDataReporter<M> {
    /**
     * These flags may be null when unset. Each is checked with Boolean.TRUE.equals, so null counts
     * as false.
     */
    public static final Boolean REPORT_VIA_REST = PropertyUtils.getBooleanProperty(
            "melravo.lambda.report.rest.enable");

    public static final Boolean REST_REPORT_COMPOSITE_ENABLE = PropertyUtils.getBooleanProperty(
            "melravo.lambda.report.rest.composite.enable");
    public static final Boolean CLOUDWATCH_REPORT_COMPOSITE_ENABLE = PropertyUtils.getBooleanProperty(
            "melravo.lambda.report.cloudwatch.composite.enable");

    /**
     * Raw type, because the shared REST and composite instances are typed on MonitoringData rather
     * than on M.
     */
    protected final MonitoringDataReporter monitoringDataReporter;

    @SuppressWarnings("unchecked")
    public StandardMonitoringDataReporter() {
        // Order of precedence: a missing API key always gives the no-op reporter, and REST is
        // checked before the CloudWatch composite flag. For example, with REST enabled and both
        // composite flags true, the REST composite reporter is chosen and the CloudWatch flag is
        // ignored.
        if (LambdaSupport.getApiKey() == null) {
            // No API key, nothing is reported
            monitoringDataReporter = new NoOpMonitoringDataReporter();
        } else if (Boolean.TRUE.equals(REPORT_VIA_REST)) {
            if (Boolean.TRUE.equals(REST_REPORT_COMPOSITE_ENABLE)) {
                monitoringDataReporter = RestGlobalCompositeMonitoringDataReporter.getOrCreateSharedInstance();
            } else {
                monitoringDataReporter = RestGlobalMonitoringDataReporter.getOrCreateSharedInstance();
            }
        } else if (Boolean.TRUE.equals(CLOUDWATCH_REPORT_COMPOSITE_ENABLE)) {
            monitoringDataReporter = LambdaContextGlobalCompositeMonitoringDataReporter.getSharedInstance();
        } else {
            // This branch is the only one that creates a fresh instance per
            // StandardMonitoringDataReporter. Each of the other non-no-op branches returns a
            // shared instance.
            monitoringDataReporter = new LambdaContextMonitoringDataReporter<M>();
        }
    }

    @Override
    public void report(M data) {
        monitoringDataReporter.report(data);
    }

    @Override
    public void onInvocationStart(LambdaContext lambdaContext) {
        if (monitoringDataReporter instanceof InvocationAwareMonitoringDataReporter) {
            ((InvocationAwareMonitoringDataReporter) monitoringDataReporter).onInvocationStart(lambdaContext);
        }
    }

    @Override
    public void onInvocationEnd(LambdaContext lambdaContext) {
        if (monitoringDataReporter instanceof InvocationAwareMonitoringDataReporter) {
            ((InvocationAwareMonitoringDataReporter) monitoringDataReporter).onInvocationEnd(lambdaContext);
        }
    }
}
