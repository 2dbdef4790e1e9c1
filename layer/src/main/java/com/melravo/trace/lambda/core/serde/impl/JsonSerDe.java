package com.melravo.trace.lambda.core.serde.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melravo.trace.lambda.core.serde.SerDe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link SerDe} of JSON requests and responses. Properties of the request that its class does not have are
 * ignored.
 *
 * @param <Req> Lambda request object type
 * @param <Res> Lambda response object type
 */
public class JsonSerDe<Req, Res> implements SerDe<Req, Res> {

    private static final ObjectMapper OBJECT_MAPPER =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Class<Req> requestClass;

    public JsonSerDe(Class<Req> requestClass) {
        this.requestClass = requestClass;
    }

    @Override
    public Req readRequest(InputStream requestStream) throws IOException {
        return OBJECT_MAPPER.readValue(requestStream, requestClass);
    }

    @Override
    public void writeResponse(Res response, OutputStream responseStream) throws IOException {
        OBJECT_MAPPER.writeValue(responseStream, response);
    }
}
