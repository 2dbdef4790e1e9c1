package com.melravo.trace.lambda.core.routing.cloudwatch;

import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.routing.BaseLambdaRoutingRequestHandler;
import com.melravo.trace.lambda.core.routing.RouteOrigin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Routes CloudWatch Logs events (<code>logGroup</code>, <code>logStream</code>, <code>logEvents</code>) to the
 * handler registered for their log group under {@link RouteOrigin#CLOUDWATCH}. The handler gets the whole event.
 */
public class LambdaCloudWatchRoutingRequestHandler extends BaseLambdaRoutingRequestHandler {

    public LambdaCloudWatchRoutingRequestHandler() {
        super(RouteOrigin.CLOUDWATCH);
    }

    /**
     * The event is written back to JSON so the routed handler reads it like any request. logGroup
     * is the route key and must be a String, or the cast fails.
     */
    public Object handleRequest(Map<String, Object> logsEvent, LambdaContext context) throws IOException {
        updateStat();
        ByteArrayOutputStream requestData = new ByteArrayOutputStream();
        typeAwareJsonMapper.writeObject(requestData, logsEvent);
        return invokeRoutedHandler((String) logsEvent.get("logGroup"), requestData.toByteArray(), context);
    }
}
