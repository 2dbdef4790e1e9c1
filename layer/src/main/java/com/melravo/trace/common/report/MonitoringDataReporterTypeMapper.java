package com.melravo.trace.common.report;

import com.melravo.trace.common.model.MonitoringData;

import java.util.Map;

/**
 * <p>
 * This contract defines the mapping between the type of monitoring data and its matched reporter.
 * </p>
 * 
 */
public interface MonitoringDataReporterTypeMapper {

	/**
	 * Gets the mappings. The key of each entry is the type of monitoring data, the value is the reporter instance that
	 * can report the monitoring data matched with the key.
	 * 
	 * @return the mappings.
	 */
	Map<Class<? extends MonitoringData>, MonitoringDataReporter> getMappings();

}
