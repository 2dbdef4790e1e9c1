package com.melravo.trace.lambda.core.serde.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melravo.trace.common.instance.InstanceDiscovery;
import com.melravo.trace.lambda.core.serde.SerDe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * {@link SerDe} of JSON requests and responses. A request type that a discovered {@link Json2ObjectMapperProvider}
 * has a mapper for, such as a Lambda event, goes through that mapper; any other is read with Jackson, ignoring the
 * properties its class does not have.
 *
 * @param <Req> Lambda request object type
 * @param <Res> Lambda response object type
 */
public class JsonSerDe<Req, Res> implements SerDe<Req, Res> {

    private static final ObjectMapper OBJECT_MAPPER =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Discovered once, when the class loads, and shared by every instance.
     */
    private static final List<Json2ObjectMapperProvider> JSON_2_OBJECT_MAPPER_PROVIDERS =
            InstanceDiscovery.instancesOf(Json2ObjectMapperProvider.class);

    private final Class<Req> requestClass;
    private final Json2ObjectMapper<Req> json2ObjectMapper;

    public JsonSerDe(Class<Req> requestClass) {
        this.requestClass = requestClass;
        Json2ObjectMapper<Req> mapper = null;
        // The first provider in discovery order with a non-null mapper wins; later providers are
        // not asked.
        for (int i = 0; mapper == null && i < JSON_2_OBJECT_MAPPER_PROVIDERS.size(); i++) {
            mapper = JSON_2_OBJECT_MAPPER_PROVIDERS.get(i).getJson2ObjectMapperFor(requestClass);
        }
        this.json2ObjectMapper = mapper;
    }

    @Override
    public Req readRequest(InputStream requestStream) throws IOException {
        // Without a provider mapper, Jackson reads the request and ignores properties the class
        // lacks.
        return json2ObjectMapper != null ? json2ObjectMapper.readObject(requestStream)
                : OBJECT_MAPPER.readValue(requestStream, requestClass);
    }

    @Override
    public void writeResponse(Res response, OutputStream responseStream) throws IOException {
        if (json2ObjectMapper != null) {
            // The mapper chosen for the request type also writes responses.
            json2ObjectMapper.writeObject(responseStream, response);
        } else {
            OBJECT_MAPPER.writeValue(responseStream, response);
        }
    }
}
