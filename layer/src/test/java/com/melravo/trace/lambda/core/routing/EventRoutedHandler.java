/*
 * Serves as the single target of every route in the routing tests. The annotation binds it to an
 * SNS topic, a Kinesis stream, an S3 bucket, a CloudWatch log group, an API Gateway path and,
 * under SNS, the HashMap type name. doHandleRequest records the map it receives and answers
 * "handled".
 */
package com.melravo.trace.lambda.core.routing;

import com.amazonaws.services.lambda.runtime.Context;
import com.melravo.trace.lambda.core.handler.request.LambdaRequestHandler;
import com.melravo.trace.lambda.core.routing.RoutingAwareLambdaHandlerConfig.RouteConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Keeps the events routed to it from each event source, and the maps routed by their type under SNS, for the tests.
 */
@RoutingAwareLambdaHandlerConfig(routeConfigs = {
        @RouteConfig(routeOrigin = RouteOrigin.SNS, routeKey = "orders-topic"),
        @RouteConfig(routeOrigin = RouteOrigin.SNS, routeKey = "java.util.HashMap"),
        @RouteConfig(routeOrigin = RouteOrigin.KINESIS, routeKey = "orders-stream"),
        @RouteConfig(routeOrigin = RouteOrigin.S3, routeKey = "orders-bucket"),
        @RouteConfig(routeOrigin = RouteOrigin.CLOUDWATCH, routeKey = "/aws/lambda/orders"),
        @RouteConfig(routeOrigin = RouteOrigin.APIGATEWAY, routeKey = "/orders")})
public class EventRoutedHandler implements LambdaRequestHandler<Map<String, Object>, String>,
        RoutingAwareLambdaHandler<Map<String, Object>, String> {

    // Static, so the test can read what reached whichever instance the router used. The routing
    // test clears it before each case.
    static final List<Map<String, Object>> received = Collections.synchronizedList(new ArrayList<>());

    @Override
    public String doHandleRequest(Map<String, Object> request, Context context) {
        received.add(request);
        return "handled";
    }
}
