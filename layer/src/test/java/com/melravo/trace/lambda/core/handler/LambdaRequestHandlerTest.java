/*
 * Runs request handlers through invokeRequestHandler and checks each answer and its report.
 * verifyHandler expects the response to echo the request id. It also expects the reported function
 * name tag to equal the handler's simple class name, because invokeRequestHandler names the
 * TestContext after that class.
 */
package com.melravo.trace.lambda.core.handler;

import com.melravo.trace.lambda.core.BaseLambdaTest;
import com.melravo.trace.lambda.core.TestContext;
import com.melravo.trace.lambda.core.handler.request.LambdaRequestHandler;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Request handlers answer through the full lifecycle and each invocation is reported. Subclasses run the handlers
 * in other ways.
 */
public class LambdaRequestHandlerTest extends BaseLambdaTest {

    /**
     * Raw types force the unchecked call. expectedResponseClass is unused here and is kept for
     * subclasses that have to convert the raw response.
     */
    @SuppressWarnings("unchecked")
    protected Object invokeRequestHandler(LambdaRequestHandler requestHandler, Object request,
                                          Class<? extends HasId> expectedResponseClass) {
        return requestHandler.handleRequest(request, new TestContext(requestHandler.getClass().getSimpleName()));
    }

    @Test
    public void handlersImplementingOrExtendingTheFrameworkAnswerAndAreReported() throws Exception {
        verifyHandler(new FooLambdaRequestHandler(), new FooLambdaRequestHandler.FooRequest().setId("1"),
                FooLambdaRequestHandler.FooResponse.class, "1");
        verifyHandler(new BarLambdaRequestHandler(), new BarLambdaRequestHandler.BarRequest().setId("2"),
                BarLambdaRequestHandler.BarResponse.class, "2");
    }

    /**
     * The cast to HasId holds because both response classes passed in implement it.
     */
    private void verifyHandler(LambdaRequestHandler handler, Object request, Class<? extends HasId> responseClass,
                               String expectedId) throws InterruptedException {
        HasId response = (HasId) invokeRequestHandler(handler, request, responseClass);
        assertEquals(expectedId, response.getId());
        JSONObject invocation = nextReportedInvocation();
        assertEquals(handler.getClass().getSimpleName(), invocation.getJSONObject("tags").getString("aws.lambda.name"));
    }
}
