/*
 * Routes each piece of monitoring data to the reporter registered in a map under the data's type
 * string. Single items go straight to their reporter, and that reporter's exceptions reach the
 * caller unchanged. Batches are grouped by type, each group is sent once, and failures are
 * collected so one failing group does not stop the rest. Data whose type has no reporter is logged
 * as an error and dropped rather than thrown. flush visits every registered reporter the same way,
 * and both batch paths turn collected failures into one exception through mergeErrors.
 */
package com.melravo.trace.common.report.impl;

import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.report.MonitoringDataReportException;
import com.melravo.trace.common.report.MonitoringDataReporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Represents a type aware monitoring data reporter which holds the implementations
 * of <code>MonitoringDataReporter</code> for each monitoring data type. The actual
 * monitoring data is reported by the monitoring data reporter registered for the
 * corresponding monitoring data type.
 */
public class TypeAwareMonitoringDataReporter implements MonitoringDataReporter<MonitoringData>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(TypeAwareMonitoringDataReporter.class);

    private final Map<String, MonitoringDataReporter> monitoringDataTypeReporterMap;

    /**
     * The given map is stored as is, not copied, so later changes to it change the routing here.
     */
    public TypeAwareMonitoringDataReporter(Map<String, MonitoringDataReporter> monitoringDataTypeReporterMap)
    {
        this.monitoringDataTypeReporterMap = monitoringDataTypeReporterMap;
    }

    @Override
    public void report(MonitoringData monitoringData) throws MonitoringDataReportException
    {
        String monitoringDataType = monitoringData.getType();
        MonitoringDataReporter monitoringDataReporter = this.monitoringDataTypeReporterMap.get(monitoringDataType);
        if(monitoringDataReporter != null)
        {
            monitoringDataReporter.report(monitoringData);
        }
        else
        {
            // A missing reporter is not an error for the caller: the item is skipped and the
            // method returns normally.
            LOGGER.error("No monitoring data reporter is registered for the type {}", monitoringDataType);
        }
    }

    /**
     * Callers only reach this with at least one error. With one error, its message and cause are
     * kept. With more, each is attached as suppressed; for example, two failing groups out of
     * three give one exception with two suppressed errors.
     */
    private MonitoringDataReportException mergeErrors(List<Throwable> errors)
    {
        MonitoringDataReportException monitoringDataReportException;

        if(errors.size() == 1)
        {
            Throwable e = errors.get(0);
            monitoringDataReportException = new MonitoringDataReportException(e.getMessage(), e);
        }
        else
        {
            monitoringDataReportException = new MonitoringDataReportException("Unable to send monitoring data in batch");
            errors.forEach(e -> monitoringDataReportException.addSuppressed(e));
        }
        return monitoringDataReportException;
    }

    @Override
    public void report(Collection<MonitoringData> monitoringDataCollection) throws MonitoringDataReportException
    {
        List<Throwable> errors = new ArrayList<>();
        // Items are grouped by type, and each group is reported as one collection through
        // report(m) of the reporter registered for that type.
        monitoringDataCollection.stream()
                .collect(Collectors.groupingBy(MonitoringData::getType))
                .forEach((t, m) ->
                         {
                             MonitoringDataReporter monitoringDataReporter = this.monitoringDataTypeReporterMap.get(t);
                             if (monitoringDataReporter != null)
                             {
                                 try
                                 {
                                     monitoringDataReporter.report(m);
                                 }
                                 catch (Throwable error)
                                 {
                                     // Catching Throwable, including Errors, lets the remaining
                                     // type groups still be reported before anything is thrown.
                                     errors.add(error);
                                 }
                             }
                             else
                             {
                                 // Items of this type are dropped without adding to errors, so a
                                 // batch holding only unknown types completes without an
                                 // exception.
                                 LOGGER.error("No monitoring data reporter is registered for the type {}", t);
                             }
                         });
        if(!errors.isEmpty())
        {
            throw mergeErrors(errors);
        }
    }

    @Override
    public void flush() throws MonitoringDataReportException
    {
        List<Throwable> errors = new ArrayList<>();
        this.monitoringDataTypeReporterMap.values().forEach(r -> {
            try
            {
                r.flush();
            }
            catch (Throwable error)
            {
               // A reporter that fails to flush does not stop the others from flushing.
               errors.add(error);
            }
        });
        if (!errors.isEmpty())
        {
            throw mergeErrors(errors);
        }
    }
}
