/*
 * Round-trips a test item through the plain JSON serde and through the wrapped serde. The wrapper
 * adds type, apiKey, dataModelVersion and a compressed flag, and records the data class so that
 * deserialize can find it without being told. Compression can be set in a base config and
 * overridden on each call. A wrapper that names no class, an unknown class or an unrelated class
 * must be refused with IOException.
 */
package com.melravo.trace.common.serde;

import com.melravo.trace.common.TestMonitoringData;
import com.melravo.trace.common.serde.impl.JsonMonitoringDataSerDe;
import com.melravo.trace.common.serde.impl.JsonWrappedMonitoringDataSerDe;
import com.melravo.trace.common.serde.impl.SimpleMonitoringDataSerDeConfig;
import com.melravo.trace.common.util.StringUtils;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MonitoringDataSerDeTest {

    private final TestMonitoringData data = new TestMonitoringData("Span", "s1");

    @Test
    public void jsonSerDeRoundTrip() throws IOException {
        JsonMonitoringDataSerDe serDe = new JsonMonitoringDataSerDe(false);
        String json = serDe.serialize(data);
        // The output is expected to be exactly this compact string, with the type field first and
        // then name.
        assertEquals("{\"type\":\"Span\",\"name\":\"s1\"}", json);
        assertEquals("s1", serDe.deserialize(TestMonitoringData.class, json).getName());
    }

    @Test
    public void wrappedSerDeRoundTripResolvesTheClassFromTheWrapper() throws IOException {
        JsonWrappedMonitoringDataSerDe serDe = new JsonWrappedMonitoringDataSerDe("key-1");
        JSONObject wrapped = new JSONObject(serDe.serialize(data));
        assertEquals("Span", wrapped.getString("type"));
        assertEquals("key-1", wrapped.getString("apiKey"));
        assertEquals("2.0", wrapped.getString("dataModelVersion"));
        // No config is given, so the compressed flag is false.
        assertFalse(wrapped.getBoolean("compressed"));

        // No target class is passed here. The serde resolves it from the wrapper's class field.
        TestMonitoringData read = serDe.deserialize(wrapped.toString());
        assertEquals("s1", read.getName());
    }

    @Test
    public void wrappedSerDeReadsCompressedData() throws IOException {
        // The inner JSON is compressed and encoded, then placed in quotes so that it becomes a
        // JSON string value. Passing true to wrap marks it as compressed, so the reader decodes it
        // before parsing.
        String compressed = "\"" + StringUtils.compressAndEncode("{\"type\":\"Span\",\"name\":\"s2\"}") + "\"";
        String wrapped = JsonWrappedMonitoringDataSerDe.wrap(compressed, "Span", TestMonitoringData.class, null, true);

        // The cast picks the constructor that takes an API key. A bare null would be ambiguous
        // with the constructor that takes a config.
        TestMonitoringData read = new JsonWrappedMonitoringDataSerDe((String) null).deserialize(wrapped);
        assertEquals("s2", read.getName());
    }

    @Test
    public void wrappedSerDeTakesTheCompressedFlagFromItsConfigs() throws IOException {
        MonitoringDataSerDeConfig base = SimpleMonitoringDataSerDeConfig.builder()
                .withConfig(BuiltInSerDeConfigNames.COMPRESSED, true).build();
        JsonWrappedMonitoringDataSerDe serDe = new JsonWrappedMonitoringDataSerDe("key-1", base);

        assertTrue(new JSONObject(serDe.serialize(data)).getBoolean("compressed"));
        // The compressed form made by the base config is read back to the same name.
        assertEquals("s1", serDe.<TestMonitoringData>deserialize(serDe.serialize(data)).getName());
        MonitoringDataSerDeConfig override = SimpleMonitoringDataSerDeConfig.builder()
                .withConfig(BuiltInSerDeConfigNames.COMPRESSED, false).build();
        // A config passed to the call overrides the base config for that call only.
        assertFalse(new JSONObject(serDe.serialize(data, override)).getBoolean("compressed"));
    }

    @Test
    public void wrappedSerDeRefusesUnknownOrForeignClasses() {
        JsonWrappedMonitoringDataSerDe serDe = new JsonWrappedMonitoringDataSerDe((String) null);
        // The three cases are: no class field, a class that cannot be found, and a real class
        // (String) that is not a monitoring data type. Each one must throw IOException.
        for (String wrapped : new String[] {
                "{\"type\":\"Span\",\"data\":{}}",
                "{\"type\":\"Span\",\"class\":\"no.such.Data\",\"data\":{}}",
                "{\"type\":\"Span\",\"class\":\"java.lang.String\",\"data\":{}}"}) {
            try {
                serDe.deserialize(wrapped);
                fail("Should not deserialize " + wrapped);
            } catch (IOException expected) {
            }
        }
    }
}
