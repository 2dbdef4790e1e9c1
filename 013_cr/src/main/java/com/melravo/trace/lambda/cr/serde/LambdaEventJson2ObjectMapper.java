/*
 * Turns JSON streams into objects of type T and back for a Lambda handler. Reads use the event
 * serializer picked for T's class, while writes use the Jackson mapper from JacksonFactory, so the
 * two directions can follow different rules.
 */
package com.melravo.trace.lambda.cr.serde;

import com.melravo.trace.lambda.core.serde.impl.Json2ObjectMapper;
import com.melravo.trace.lambda.thirdparty.lambdainternal.events.EventConfiguration;
import com.melravo.trace.lambda.thirdparty.lambdainternal.serializerfactories.JacksonFactory;
import com.melravo.trace.lambda.thirdparty.lambdainternal.serializerfactories.PojoSerializerFactory;
import com.melravo.trace.thirdparty.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LambdaEventJson2ObjectMapper<T> implements Json2ObjectMapper<T> {

  private final PojoSerializerFactory.PojoSerializer serializer;
  private final ObjectMapper objectMapper;

  public LambdaEventJson2ObjectMapper(Class<T> clazz) {
    // Looked up once here and reused by every readObject call.
    serializer = EventConfiguration.getEventSerializerFor(clazz);
    objectMapper = JacksonFactory.getInstance().getMapper();
  }

  @Override
  public T readObject(InputStream is) throws IOException {
    return (T) serializer.fromJson(is);
  }

  @Override
  public void writeObject(OutputStream os, Object obj) throws IOException {
    // Accepts any object, not just T, and ignores the event serializer.
    objectMapper.writeValue(os, obj);
  }
}
