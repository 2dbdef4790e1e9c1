package com.melravo.trace.common.serde.impl;

import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.serde.MonitoringDataSerDe;
import com.melravo.trace.common.serde.MonitoringDataSerDeConfig;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

/**
 * Represents a naive JSON serde class for monitoring data which
 * is using Jackson's ObjectMapper class.
 */
public class JsonMonitoringDataSerDe implements MonitoringDataSerDe
{
    protected final ObjectMapper objectMapper;

    /**
     * Constructs an object mapper with indented output.
     */
    public JsonMonitoringDataSerDe()
    {
        // Output is indented by default. JsonWrappedMonitoringDataSerDe's default inner SerDe uses
        // this setting, so its "data" spans several lines.
        this(true);
    }

    /**
     * Constructs an object mapper which is configured to
     * provide indented output as desired.
     * @param indent true for indented output; false otherwise.
     */
    public JsonMonitoringDataSerDe(boolean indent)
    {
        // With FAIL_ON_EMPTY_BEANS off, objects with no serializable properties are written as {}
        // instead of throwing. NON_NULL omits null fields, so a field that was null and one that
        // was absent read back the same.
        this.objectMapper = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                            .setSerializationInclusion(JsonInclude.Include.NON_NULL);
        if(indent)
        {
            this.objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        }
    }

    /**
     * Constructs an object mapper.
     * @param objectMapper the object mapper.
     */
    public JsonMonitoringDataSerDe(ObjectMapper objectMapper)
    {
        // The given mapper is used as is, without the settings applied by the other constructors.
        this.objectMapper = objectMapper;
    }

    /**
     * Get the object mapper.
     * @return the object mapper.
     */
    public ObjectMapper getObjectMapper()
    {
        // Returns the live instance, so configuring it changes this SerDe.
        return this.objectMapper;
    }

    @Override
    public String serialize(MonitoringData monitoringData,
                            MonitoringDataSerDeConfig serDeConfig)
            throws IOException
    {
        // serDeConfig is ignored; the output depends only on the mapper.
        return this.objectMapper.writeValueAsString(monitoringData);
    }

    @Override
    public <M extends MonitoringData> M deserialize(Class<M> monitoredDataClass,
                                                    String serializedMonitoringData,
                                                    MonitoringDataSerDeConfig serDeConfig)
            throws IOException
    {
        // Jackson's parsing and mapping errors are IOException subtypes, matching the declared
        // throws clause.
        return this.objectMapper.readValue(serializedMonitoringData, monitoredDataClass);
    }
}
