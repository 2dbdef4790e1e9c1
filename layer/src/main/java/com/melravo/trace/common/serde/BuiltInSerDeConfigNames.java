package com.melravo.trace.common.serde;

/**
 * Represents the built-in config names that can be used with one or
 * more MonitoringDataSerDe implementations available through the SDK.
 * Note that no MonitoringDataSerDe implementation is forced to support
 * these configs, though these should be supported consistently across
 * MonitoringDataSerDe implementations that are part of the SDK.
 */
public interface BuiltInSerDeConfigNames
{
    /**
     * The value to be interpreted as boolean. If true, serialized data
     * should be a compressed and encoded string.
     */
    String COMPRESSED = "compressed";
}
