package com.melravo.trace.common.io;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melravo.trace.common.util.ClassUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes objects as JSON, optionally typed: a typed object carries its class name in the
 * {@value #TYPE_FIELD_NAME} field, which plain reads ignore.
 */
public class TypeAwareJsonMapper {

    public static final String TYPE_FIELD_NAME = "@class";

    /**
     * Unknown fields, the class field among them, are ignored on reads instead of failing them.
     */
    private final ObjectMapper objectMapper =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Reads the class named by a typed JSON object. The stream is read from a mark and reset to it, so it can be read
     * again.
     *
     * @param inputStream the stream of the JSON object, which must support marks
     * @return the class of the object, or null if the object is not typed
     */
    public Class<?> extractClass(InputStream inputStream) throws IOException, ClassNotFoundException {
        // The limit is the largest possible, so the mark stays valid however far the parser reads
        // ahead.
        inputStream.mark(Integer.MAX_VALUE);
        try {
            // Only a top-level field is looked up; for a JSON array or scalar, get gives null, so
            // the result is null.
            JsonNode typeNode = objectMapper.readTree(inputStream).get(TYPE_FIELD_NAME);
            return typeNode != null ? ClassUtils.getClassWithException(typeNode.asText()) : null;
        } finally {
            // The reset runs on failure too, so the caller can still read the stream again from
            // the mark.
            inputStream.reset();
        }
    }

    public <T> T readObject(InputStream inputStream, Class<T> clazz) throws IOException {
        return objectMapper.readValue(inputStream, clazz);
    }

    public void writeObject(OutputStream outputStream, Object object) throws IOException {
        objectMapper.writeValue(outputStream, object);
    }

    /**
     * Writes the object as a JSON object that carries its class name.
     */
    public void writeTypedObject(OutputStream outputStream, Object object) throws IOException {
        // The class field is put first so that it leads the written object.
        ObjectNode typedObject = objectMapper.createObjectNode().put(TYPE_FIELD_NAME, object.getClass().getName());
        // The cast requires the object to serialize as a JSON object; a field of the object named
        // like the class field would overwrite it.
        typedObject.setAll((ObjectNode) objectMapper.valueToTree(object));
        objectMapper.writeValue(outputStream, typedObject);
    }
}
