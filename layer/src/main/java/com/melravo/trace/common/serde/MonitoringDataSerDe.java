package com.melravo.trace.common.serde;

import com.melravo.trace.common.model.MonitoringData;

import java.io.IOException;

/**
 * Represents a serialization/deserialization class that serialize
 * monitoring data to string and deserialize string to monitoring
 * data.
 */
public interface MonitoringDataSerDe
{
    /**
     * Serialize a monitoring data to string.
     * @param monitoringData the monitoring data.
     * @return the monitoring data serialized to string.
     * @throws IOException if an error happens during the serialization.
     */
    default String serialize(MonitoringData monitoringData) throws IOException
    {
        // NO_CONFIG answers null for every name, so implementations see every config as unset.
        return serialize(monitoringData, MonitoringDataSerDeConfig.NO_CONFIG);
    }

    /**
     * Serialize a monitoring data to string with serde config.
     * @param monitoringData the monitoring data.
     * @param serDeConfig the SerDe config.
     * @return the monitoring data serialized to string.
     * @throws IOException if an error happens during the serialization.
     */
    String serialize(MonitoringData monitoringData, MonitoringDataSerDeConfig serDeConfig) throws IOException;

    /**
     * Deserialize a string to a monitoring data. It does not work
     * for monitoring data that has a inheritance tree.
     * @param monitoringDataClass the monitoring data class.
     * @param serializedMonitoredData the monitoring data serialized to the string.
     * @param <M> the type of monitoring data
     * @return the monitoring data whose type is of <code>M</code>
     * @throws IOException if an error happens during the deserialization.
     */
    default <M extends MonitoringData> M deserialize(Class<M> monitoringDataClass, String serializedMonitoredData) throws IOException
    {
        // A null class is passed through unchanged. JsonWrappedMonitoringDataSerDe then resolves
        // the class from the wrapper's "class" field.
        return deserialize(monitoringDataClass, serializedMonitoredData, MonitoringDataSerDeConfig.NO_CONFIG);
    }

    /**
     * Deserialize a string to a monitoring data.
     * @param monitoringDataClass the monitoring data class.
     * @param serializedMonitoredData the monitoring data serialized to the string.
     * @param serDeConfig the SerDe config.
     * @param <M> the type of monitoring data
     * @return the monitoring data whose type is of <code>M</code>
     * @throws IOException if an error happens during the deserialization.
     */
    <M extends MonitoringData> M deserialize(Class<M> monitoringDataClass, String serializedMonitoredData, MonitoringDataSerDeConfig serDeConfig) throws IOException;
}
