package com.melravo.trace.common.model.impl;

import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.common.model.ApplicationAwareMonitoringData;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitoring data of one application that carries several others, sent together.
 */
public class StandardCompositeMonitoringData extends BaseStandardApplicationAwareMonitoringData {

    private final List<ApplicationAwareMonitoringData> allMonitoringData = new ArrayList<>();

    public StandardCompositeMonitoringData(String id, ApplicationInfo applicationInfo) {
        super(id, applicationInfo);
    }

    @Override
    public String getType() {
        // A fixed type name, which sets the composite apart from the data it carries.
        return "Composite";
    }

    public List<ApplicationAwareMonitoringData> getAllMonitoringData() {
        // Returns the list itself, not a copy, so changes made through it change this data.
        return allMonitoringData;
    }

    public void addMonitoringData(ApplicationAwareMonitoringData monitoringData) {
        // Nulls and duplicates are accepted, and the order of adding is kept.
        allMonitoringData.add(monitoringData);
    }
}
