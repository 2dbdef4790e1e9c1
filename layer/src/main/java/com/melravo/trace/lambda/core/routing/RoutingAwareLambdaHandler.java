/*
 * Marker type that discovery searches for to find routable handlers.
 */
package com.melravo.trace.lambda.core.routing;

import com.melravo.trace.lambda.core.handler.LambdaHandler;

public interface RoutingAwareLambdaHandler<Req, Res> extends LambdaHandler<Req, Res> {
}
