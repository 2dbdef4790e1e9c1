/*
 * Runs stream handlers by serializing each request with Jackson, reading the written bytes back
 * into the expected response type, and checking the id echo and the reported function name.
 * invokeRequestStreamHandler is the hook that subclasses override, and verifyHandler works only
 * through it.
 */
package com.melravo.trace.lambda.core.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melravo.trace.lambda.core.BaseLambdaTest;
import com.melravo.trace.lambda.core.TestContext;
import com.melravo.trace.lambda.core.handler.requeststream.LambdaRequestStreamHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Stream handlers read their JSON request and write their JSON response through the full lifecycle, and each
 * invocation is reported. Subclasses run the handlers in other ways.
 */
public class LambdaRequestStreamHandlerTest extends BaseLambdaTest {

    /**
     * A single mapper serves both directions. It writes request beans as JSON and binds the
     * handler's output to the response class.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    protected Object invokeRequestStreamHandler(LambdaRequestStreamHandler requestStreamHandler, Object request,
                                                Class<? extends HasId> expectedResponseClass) throws IOException {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        requestStreamHandler.handleRequest(new ByteArrayInputStream(MAPPER.writeValueAsBytes(request)), response,
                new TestContext(requestStreamHandler.getClass().getSimpleName()));
        // Empty output, as a warmup would give, becomes null instead of a parse error.
        // verifyHandler would then fail on getId.
        return response.size() > 0 ? MAPPER.readValue(response.toByteArray(), expectedResponseClass) : null;
    }

    @Test
    public void handlersImplementingOrExtendingTheFrameworkAnswerAndAreReported() throws Exception {
        verifyHandler(new FooLambdaRequestStreamHandler(), new FooLambdaRequestStreamHandler.FooRequest().setId("3"),
                FooLambdaRequestStreamHandler.FooResponse.class, "3");
        verifyHandler(new BarLambdaRequestStreamHandler(), new BarLambdaRequestStreamHandler.BarRequest().setId("4"),
                BarLambdaRequestStreamHandler.BarResponse.class, "4");
    }

    private void verifyHandler(LambdaRequestStreamHandler handler, Object request,
                               Class<? extends HasId> responseClass, String expectedId) throws Exception {
        // The request id travels through JSON both ways, so a mismatch shows a serialization
        // problem as well as a handler one.
        HasId response = (HasId) invokeRequestStreamHandler(handler, request, responseClass);
        assertEquals(expectedId, response.getId());
        JSONObject invocation = nextReportedInvocation();
        assertEquals(handler.getClass().getSimpleName(), invocation.getJSONObject("tags").getString("aws.lambda.name"));
    }
}
