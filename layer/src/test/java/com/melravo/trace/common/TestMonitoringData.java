/*
 * Minimal monitoring data for tests: a type returned by getType and a name, with toString giving
 * type:name, for example Span:handle.
 */
package com.melravo.trace.common;

import com.melravo.trace.common.model.MonitoringData;

/**
 * Monitoring data of a given type, for the tests.
 */
public class TestMonitoringData implements MonitoringData {

    private String type;
    private String name;

    /**
     * Leaves both fields null, so toString then gives null:null.
     */
    public TestMonitoringData() {
    }

    public TestMonitoringData(String type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return type + ":" + name;
    }
}
