/*
 * Checks that LambdaRoutingRequestStreamHandler reads a request written with
 * TypeAwareJsonMapper.writeTypedObject and passes it to the handler that serves that request type,
 * for both plain request handlers and stream handlers. verifyRoutedHandler writes the request to
 * bytes, feeds them to the router as an input stream, reads the captured output back as the
 * expected response class and compares the echoed id. A separate test builds a router for the SNS
 * origin and checks that it uses that origin's routes.
 */
package com.melravo.trace.lambda.core.routing;

import com.melravo.trace.common.io.TypeAwareJsonMapper;
import com.melravo.trace.lambda.core.BaseLambdaTest;
import com.melravo.trace.lambda.core.TestContext;
import com.melravo.trace.lambda.core.handler.BarLambdaRequestHandler;
import com.melravo.trace.lambda.core.handler.BarLambdaRequestStreamHandler;
import com.melravo.trace.lambda.core.handler.FooLambdaRequestHandler;
import com.melravo.trace.lambda.core.handler.FooLambdaRequestStreamHandler;
import com.melravo.trace.lambda.core.handler.HasId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class RoutingAwareLambdaHandlerTest extends BaseLambdaTest {

    private final TypeAwareJsonMapper typeAwareJsonMapper;
    /**
     * JUnit 4 creates a new test instance for each test method, so every test gets its own mapper
     * and router.
     */
    private final LambdaRoutingRequestStreamHandler routingRequestStreamHandler;

    public RoutingAwareLambdaHandlerTest() {
        typeAwareJsonMapper = new TypeAwareJsonMapper();
        routingRequestStreamHandler = new LambdaRoutingRequestStreamHandler();

    }

    @Test
    public void routingHandlerShouldBeAbleToDelegateToRequestHandlers() throws IOException, ClassNotFoundException {
        // Foo and Bar requests go through the same router, and each must come back as its own
        // response type with its own id (1 and 2). A router that sent both to one handler would
        // fail one of the two checks.
        verifyRoutedHandler(routingRequestStreamHandler, new FooLambdaRequestHandler.FooRequest().setId("1"), FooLambdaRequestHandler.FooResponse.class, "1");
        verifyRoutedHandler(routingRequestStreamHandler, new BarLambdaRequestHandler.BarRequest().setId("2"), BarLambdaRequestHandler.BarResponse.class, "2");
    }

    @Test
    public void routingHandlerShouldBeAbleToDelegateToRequestStreamHandlers() throws IOException, ClassNotFoundException {
        verifyRoutedHandler(routingRequestStreamHandler, new FooLambdaRequestStreamHandler.FooRequest().setId("3"), FooLambdaRequestStreamHandler.FooResponse.class, "3");
        verifyRoutedHandler(routingRequestStreamHandler, new BarLambdaRequestStreamHandler.BarRequest().setId("4"), BarLambdaRequestStreamHandler.BarResponse.class, "4");
    }

    @Test
    public void routingHandlerOfAnotherOriginRoutesByTheRoutesOfThatOrigin() throws IOException {
        Map<String, String> request = new HashMap<>();
        request.put("order", "7");
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        typeAwareJsonMapper.writeTypedObject(os, request);
        ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
        // The SNS router receives a plain map with no request class of the handlers above and must
        // answer with the JSON string "handled", which only a route registered for that origin
        // produces.
        new LambdaRoutingRequestStreamHandler(RouteOrigin.SNS).handleRequest(new ByteArrayInputStream(os.toByteArray()),
                responseStream, new TestContext("sns"));
        Assert.assertEquals("\"handled\"", responseStream.toString("UTF-8"));
    }

    /**
     * A response from the wrong handler would not read back as expectedResponseClass with
     * expectedId, so one helper covers both dispatch and the response round trip.
     */
    private void verifyRoutedHandler(LambdaRoutingRequestStreamHandler routingRequestStreamHandler, Object request, Class<? extends HasId> expectedResponseClass, String expectedId) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        typeAwareJsonMapper.writeTypedObject(os, request);
        ByteArrayInputStream requestStream = new ByteArrayInputStream(os.toByteArray());
        ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
        routingRequestStreamHandler.handleRequest(requestStream, responseStream, new TestContext(routingRequestStreamHandler.getClass().getSimpleName()));

        HasId response = typeAwareJsonMapper.readObject(new ByteArrayInputStream(responseStream.toByteArray()), expectedResponseClass);
        Assert.assertEquals(expectedId, response.getId());
    }
}
