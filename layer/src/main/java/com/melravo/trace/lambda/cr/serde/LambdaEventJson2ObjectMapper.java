package com.melravo.trace.lambda.cr.serde;

import com.amazonaws.services.lambda.runtime.serialization.PojoSerializer;
import com.amazonaws.services.lambda.runtime.serialization.events.LambdaEventSerializers;
import com.amazonaws.services.lambda.runtime.serialization.factories.JacksonFactory;
import com.melravo.trace.lambda.core.serde.impl.Json2ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Adapts the Lambda runtime's event serializer to Json2ObjectMapper; one serializer is resolved
 * per type at construction and reused for reading.
 */
public class LambdaEventJson2ObjectMapper<T> implements Json2ObjectMapper<T> {
    private final PojoSerializer serializer;
    public LambdaEventJson2ObjectMapper(Class<T> type){
        serializer = LambdaEventSerializers.serializerFor(type, LambdaEventJson2ObjectMapper.class.getClassLoader());
    }

    public T readObject(InputStream is) throws IOException {
        // Unchecked cast; a mismatch with T surfaces only where the caller uses the result.
        return (T) serializer.fromJson(is);
    }

    /**
     * Written untyped, with Lambda's own mapper, as a response need not be of the request's type.
     */
    public void writeObject(OutputStream os, Object obj) throws IOException {
        JacksonFactory.getInstance().getMapper().writeValue(os, obj);
    }

}
