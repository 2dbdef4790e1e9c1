package com.melravo.trace.lambda.core.serde.impl;

/**
 * Provides the {@link Json2ObjectMapper} of the types that need their own, such as the Lambda events. Providers are
 * listed for discovery; {@link JsonSerDe} asks them before reading a type its own way.
 */
public interface Json2ObjectMapperProvider {

    /**
     * @return the mapper of the type, or null if this provider has none for it
     */
    <T> Json2ObjectMapper<T> getJson2ObjectMapperFor(Class<T> type);
}
