/*
 * Finds the handler for an API Gateway request by reading the path from its JSON, then passes the
 * request stream on to that handler. The stream is parsed once to find the route, then rewound so
 * the routed handler reads the whole request again from the start. Any failure, including an
 * unknown path, is rethrown to the caller.
 */
package com.melravo.trace.lambda.core.routing.apigateway;

import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaHandler;
import com.melravo.trace.lambda.core.handler.RepeatableInputStream;
import com.melravo.trace.lambda.core.routing.LambdaRoutingRequestStreamHandler;
import com.melravo.trace.lambda.core.routing.RouteOrigin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Routes API Gateway requests (<code>method</code>, <code>path</code>, <code>headers</code>, <code>body</code>,
 * ...) to the handler registered for their path under {@link RouteOrigin#APIGATEWAY}. The handler gets the whole
 * request.
 */
public class LambdaApiGatewayRoutingRequestStreamHandler extends LambdaRoutingRequestStreamHandler {

    public LambdaApiGatewayRoutingRequestStreamHandler() {
        super(RouteOrigin.APIGATEWAY);
    }

    @Override
    protected void invokeRoutedHandler(RepeatableInputStream requestStream, OutputStream responseStream,
                                       LambdaContext context) throws IOException {
        try {
            // Marking before parsing lets reset bring the stream back to its first byte, because
            // RepeatableInputStream keeps every byte the parser consumed.
            requestStream.mark();
            String path = (String) typeAwareJsonMapper.readObject(requestStream, Map.class).get("path");
            requestStream.reset();
            LambdaHandler lambdaHandler = getRootingAwareLambdaHandler(getRouteInfo(), path);
            if (lambdaHandler == null) {
                throw new IllegalArgumentException("No routed handler found for path " + path);
            }
            invokeLambdaHandler(lambdaHandler, requestStream, responseStream, context, null);
        } catch (Throwable t) {
            ExceptionUtils.sneakyThrow(t);
        }
    }
}
