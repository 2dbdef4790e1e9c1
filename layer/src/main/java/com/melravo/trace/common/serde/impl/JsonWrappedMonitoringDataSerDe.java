package com.melravo.trace.common.serde.impl;

import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.serde.BuiltInSerDeConfigNames;
import com.melravo.trace.common.serde.MonitoringDataSerDe;
import com.melravo.trace.common.serde.MonitoringDataSerDeConfig;
import com.melravo.trace.common.util.ClassUtils;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.common.util.StringUtils;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Represents a wrapped JSON SerDe class for monitoring data which is only responsible
 * for wrapping the data and forwards the actual serialization and deserialization
 * logic to another MonitoringDataSerDe implementation. The format of the wrapped monitoring
 * data is:
 * {
 *      "type": "monitoring data type",
 *      "class": "monitoring data class name",
 *      "data": {...actual data...}
 * }
 * if the data is not compressed, otherwise,
 * {
 *      "type": "monitoring data type",
 *      "class": "monitoring data class name",
 *      "data": "encodedCompressedData"
 * }
 */
public class JsonWrappedMonitoringDataSerDe implements MonitoringDataSerDe
{
    /**
     * The field name for unique identifier for monitoring data type.
     */
    public static final String TYPE_FIELD_NAME = "type";

    /**
     * The field name for monitoring data's class full name.
     */
    public static final String CLASS_FIELD_NAME = "class";

    /**
     * The field name for actual monitoring data.
     */
    public static final String DATA_FIELD_NAME = "data";

    /**
     * The field name for data model version of the monitoring data.
     */
    public static final String DATA_MODEL_VERSION_FIELD_NAME = "dataModelVersion";

    /**
     * The field name for boolean value indicating compressed data
     * or not.
     */
    public static final String COMPRESSED_FIELD_NAME = "compressed";

    /**
     * The field name for the API key value.
     */
    public static final String API_KEY_FIELD_NAME = "apiKey";

    /**
     * The version of the monitoring data's data model.
     */
    public static final String DATA_MODEL_VERSION = "2.0";

    /**
     * Written into every wrapper as "apiKey", and a null value omits the field. Constructors
     * without an apiKey argument read it from PropertyUtils.getApiKey() at construction.
     */
    protected final String apiKey;

    protected final MonitoringDataSerDe monitoringDataSerDe;

    /**
     * Fallback for configs missing from the per-call config. Null means there is no fallback.
     */
    protected final MonitoringDataSerDeConfig baseSerDeConfig;

    /**
     * Constructs a wrapped monitoring data SerDe object.
     */
    public JsonWrappedMonitoringDataSerDe()
    {
        this.apiKey = PropertyUtils.getApiKey();
        // The default inner SerDe writes indented JSON, which is embedded unchanged as "data".
        this.monitoringDataSerDe = new JsonMonitoringDataSerDe();
        this.baseSerDeConfig = null;
    }

    /**
     * Constructs a wrapped monitoring data SerDe object.
     * @param baseSerDeConfig the base SerDe config.
     */
    public JsonWrappedMonitoringDataSerDe(MonitoringDataSerDeConfig baseSerDeConfig)
    {
        this.apiKey = PropertyUtils.getApiKey();
        this.monitoringDataSerDe = new JsonMonitoringDataSerDe();
        this.baseSerDeConfig = baseSerDeConfig;
    }

    /**
     * Constructs a wrapped monitoring data SerDe object.
     * @param apiKey the API key value.
     */
    public JsonWrappedMonitoringDataSerDe(String apiKey)
    {
        this.apiKey = apiKey;
        this.monitoringDataSerDe = new JsonMonitoringDataSerDe();
        this.baseSerDeConfig = null;
    }

    /**
     * Constructs a wrapped monitoring data SerDe object.
     * @param apiKey the API key value.
     * @param baseSerDeConfig the base SerDe config.
     */
    public JsonWrappedMonitoringDataSerDe(String apiKey, MonitoringDataSerDeConfig baseSerDeConfig)
    {
        this.apiKey = apiKey;
        this.monitoringDataSerDe = new JsonMonitoringDataSerDe();
        this.baseSerDeConfig = baseSerDeConfig;
    }

    /**
     * Constructs a wrapped monitoring data SerDe object.
     * @param monitoringDataSerDe the MonitoringDataSerDe which actually handles the
     *                            serialization and deserialization logic.
     */
    public JsonWrappedMonitoringDataSerDe(MonitoringDataSerDe monitoringDataSerDe)
    {
        this.apiKey = PropertyUtils.getApiKey();
        this.monitoringDataSerDe = monitoringDataSerDe;
        this.baseSerDeConfig = null;
    }

    /**
     * Constructs a wrapped monitoring data SerDe object.
     * @param monitoringDataSerDe the MonitoringDataSerDe which actually handles the
     *                            serialization and deserialization logic.
     * @param baseSerDeConfig the base SerDe config.
     */
    public JsonWrappedMonitoringDataSerDe(MonitoringDataSerDe monitoringDataSerDe,
                                          MonitoringDataSerDeConfig baseSerDeConfig)
    {
        this.apiKey = PropertyUtils.getApiKey();
        this.monitoringDataSerDe = monitoringDataSerDe;
        this.baseSerDeConfig = baseSerDeConfig;
    }

    /**
     * Constructs a wrapped monitoring data SerDe object.
     * @param apiKey the API key value.
     * @param monitoringDataSerDe the MonitoringDataSerDe which actually handles the
     *                            serialization and deserialization logic.
     */
    public JsonWrappedMonitoringDataSerDe(String apiKey, MonitoringDataSerDe monitoringDataSerDe)
    {
        this.apiKey = apiKey;
        this.monitoringDataSerDe = monitoringDataSerDe;
        this.baseSerDeConfig = null;
    }

    /**
     * Constructs a wrapped monitoring data SerDe object.
     * @param apiKey the API key value.
     * @param monitoringDataSerDe the MonitoringDataSerDe which actually handles the
     *                            serialization and deserialization logic.
     * @param baseSerDeConfig the base SerDe config.
     */
    public JsonWrappedMonitoringDataSerDe(String apiKey, MonitoringDataSerDe monitoringDataSerDe,
                                          MonitoringDataSerDeConfig baseSerDeConfig)
    {
        this.apiKey = apiKey;
        this.monitoringDataSerDe = monitoringDataSerDe;
        this.baseSerDeConfig = baseSerDeConfig;
    }

    /**
     * Wrap the serialized monitoring data with its type, class, data model
     * version and API key information.
     * @param monitoringData the serialized monitoring data.
     * @param monitoringDataType the type of the monitoring data.
     * @param monitoringDataClass the class of the monitoring data.
     * @param apiKey the API key value.
     * @return the wrapped serialized monitoring data without compressed.
     * @throws IOException if an error happened during the monitoring data
     * wrapping.
     */
    public static String wrap(String monitoringData, String monitoringDataType,
                       Class<? extends MonitoringData> monitoringDataClass, String apiKey) throws IOException
    {
        // Always writes "compressed":false.
        return wrap(monitoringData, monitoringDataType, monitoringDataClass, apiKey, false);
    }

    /**
     * Wrap the serialized monitoring data with its type, class, data model
     * version and API key information.
     * @param monitoringData the serialized monitoring data.
     * @param monitoringDataType the type of the monitoring data.
     * @param monitoringDataClass the class of the monitoring data.
     * @param apiKey the API key value.
     * @param compressed true if the original 'monitoringData' is already compressed
     *                   ({@link Boolean#TRUE}; false otherwise.
     * @return the wrapped serialized monitoring data.
     * @throws IOException if an error happened during the monitoring data
     * wrapping.
     */
    public static String wrap(String monitoringData, String monitoringDataType,
                       Class<? extends MonitoringData> monitoringDataClass, String apiKey, boolean compressed) throws IOException
    {
        // Example: wrap("{\"a\":1}", "span", null, null) gives
        // {"type":"span","dataModelVersion":"2.0","data":{"a":1},"compressed":false}. Type and
        // class strings are inserted verbatim between quotes.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"").append(TYPE_FIELD_NAME).append("\":").append("\"").append(monitoringDataType).append("\"");

        // Without a "class" field, deserialize works only when the caller passes the class.
        if(monitoringDataClass != null)
        {
            sb.append(",\"").append(CLASS_FIELD_NAME).append("\":").append("\"").append(monitoringDataClass.getName()).append("\"");
        }

        // The data appended next must be valid JSON text. Uncompressed data must be an object and
        // compressed data a quoted string, because deserialize reads them with getJSONObject and
        // getString.
        sb.append(",\"").append(DATA_MODEL_VERSION_FIELD_NAME).append("\":").append("\"").append(DATA_MODEL_VERSION).append("\"");

        //The serialized monitoring data is embedded as-is, without surrounding quotation marks.
        sb.append(",\"").append(DATA_FIELD_NAME).append("\":").append(monitoringData);

        if(apiKey != null)
        {
            sb.append(",\"").append(API_KEY_FIELD_NAME).append("\":").append("\"").append(apiKey).append("\"");
        }

        // Written as a bare JSON boolean, which deserialize reads with getBoolean.
        sb.append(",\"").append(COMPRESSED_FIELD_NAME).append("\":").append(compressed);

        sb.append("}");
        return sb.toString();
    }

    /**
     * Serialize the monitoring data.
     * @param monitoringData the monitoring data.
     * @return the serialized monitoring data.
     * @throws IOException if an error happens during the serialization.
     */
    protected String serializeMonitoringData(MonitoringData monitoringData) throws IOException
    {
        return this.monitoringDataSerDe.serialize(monitoringData);
    }

    /**
     * Wrap the serialized monitoring data.
     * @param monitoringData the serialized monitoring data.
     * @param monitoredDataType the monitored data type.
     * @param monitoringDataClass the monitoring data class.
     * @param apiKey the API key value.
     * @param compressed true if the original 'monitoringData' is already compressed
     *                   ({@link Boolean#TRUE}; false otherwise.
     * @return the wrapped serialized monitoring data.
     * @throws IOException if an error happens during the serialization.
     */
    protected String wrapSerializedMonitoringData(String monitoringData, String monitoredDataType,
                                                  Class<? extends MonitoringData> monitoringDataClass,
                                                  String apiKey, boolean compressed) throws IOException
    {
        return wrap(monitoringData, monitoredDataType, monitoringDataClass, apiKey, compressed);
    }

    protected <C> C getSerDeConfig(MonitoringDataSerDeConfig serDeConfig, String configName)
    {
        // The static type of baseSerDeConfig selects the base-fallback overload. A null
        // serDeConfig throws NullPointerException here.
        return serDeConfig.getConfig(configName, this.baseSerDeConfig);
    }

    @Override
    public String serialize(MonitoringData monitoringData,
                            MonitoringDataSerDeConfig serDeConfig) throws IOException
    {
        String serializedMonitoringData = serializeMonitoringData(monitoringData);
        // Boolean.TRUE.equals counts null, or a non-Boolean value such as the string "true", as
        // not compressed. Compressed data is encoded and quoted, so it embeds as a JSON string.
        boolean compressed = Boolean.TRUE.equals(getSerDeConfig(serDeConfig, BuiltInSerDeConfigNames.COMPRESSED));
        if(compressed)
        {
            serializedMonitoringData = "\"" + StringUtils.compressAndEncode(serializedMonitoringData) + "\"";
        }
        // The runtime class is recorded, so deserialize without a class argument rebuilds the same
        // concrete type.
        return wrapSerializedMonitoringData(serializedMonitoringData,
                monitoringData.getType(), monitoringData.getClass(), this.apiKey, compressed);
    }

    @Override
    public <M extends MonitoringData> M deserialize(Class<M> monitoringDataClass,
                                                  String serializedWrappedMonitoringData,
                                                  MonitoringDataSerDeConfig serDeConfig) throws IOException
    {
        // Malformed input throws org.json's JSONException, which is a runtime exception, not an
        // IOException.
        JSONObject serializedWrappedMonitoringDataJsonObj = new JSONObject(serializedWrappedMonitoringData);

        // An explicit class wins; the "class" field is read only when no class is given.
        if(monitoringDataClass == null)
        {
            if(!serializedWrappedMonitoringDataJsonObj.has(CLASS_FIELD_NAME))
            {
                throw new IOException("Since '"+ CLASS_FIELD_NAME +
                        "' field is not exist, type cannot be resolved and unable to deserialize monitoring data: " +
                        serializedWrappedMonitoringDataJsonObj);
            }
            String monitoringDataClassName = serializedWrappedMonitoringDataJsonObj.getString(CLASS_FIELD_NAME);
            Class<?> resolvedClass;
            try
            {
                resolvedClass = ClassUtils.getClassWithException(monitoringDataClassName);
            }
            catch (ClassNotFoundException e)
            {
                throw new IOException("Unable to deserialize monitoring data: " + monitoringDataClassName, e);
            }
            // Checked before the cast so that a null result, or a class that is not a
            // MonitoringData type, fails here with IOException.
            if(resolvedClass == null || !MonitoringData.class.isAssignableFrom(resolvedClass))
            {
                throw new IOException("Unable to deserialize monitoring data, class is not a monitoring data type: " +
                        monitoringDataClassName);
            }
            // Unchecked cast: if the caller expects a different subtype, the failure is a
            // ClassCastException at the caller's assignment.
            monitoringDataClass = (Class<M>) resolvedClass;
        }

        // A missing "compressed" field means plain data. A value org.json cannot read as a boolean
        // throws JSONException.
        boolean compressed = serializedWrappedMonitoringDataJsonObj.has(COMPRESSED_FIELD_NAME) &&
                serializedWrappedMonitoringDataJsonObj.getBoolean(COMPRESSED_FIELD_NAME);

        String serializedMonitoringData;
        if(compressed)
        {
            // Compressed data must be a JSON string holding the encoded form.
            String compressedSerializedMonitoringData = serializedWrappedMonitoringDataJsonObj.getString(DATA_FIELD_NAME);
            serializedMonitoringData = StringUtils.decodeAndDecompress(compressedSerializedMonitoringData);
        }
        else
        {
            // Uncompressed data must be a JSON object; an array or string here throws
            // JSONException.
            JSONObject serializedMonitoringDataJsonObj = serializedWrappedMonitoringDataJsonObj.getJSONObject(DATA_FIELD_NAME);
            // Re-serialized by org.json, so key order and whitespace can differ from the input.
            serializedMonitoringData = serializedMonitoringDataJsonObj.toString();
        }
        // The two-argument form hands NO_CONFIG to the inner SerDe.
        return this.monitoringDataSerDe.deserialize(monitoringDataClass, serializedMonitoringData);
    }

    /**
     * Deserialize a string to a monitoring data. It cannot work for 'data' with
     * schemes.
     * @param serializedMonitoredData the monitoring data serialized to the string.
     * @param <M> the type of monitoring data
     * @return the monitoring data whose type is of <code>M</code>
     * @throws IOException if an error happens during the deserialization.
     */
    public <M extends MonitoringData> M deserialize(String serializedMonitoredData) throws IOException
    {
        // A null class forces resolution from the "class" field, so wrappers written with a null
        // class cannot be read this way.
        return this.deserialize(null, serializedMonitoredData);
    }
}
