/*
 * Reporter that accepts each monitoring data item and discards it: report has an empty body, so it
 * never sends anything and never throws.
 */
package com.melravo.trace.common.report.impl;

import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.report.MonitoringDataReportException;
import com.melravo.trace.common.report.MonitoringDataReporter;

public class NoOpMonitoringDataReporter implements MonitoringDataReporter {

    @Override
    public void report(MonitoringData monitoringData) throws MonitoringDataReportException {
    }

}
