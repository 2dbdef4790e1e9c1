/*
 * Custom handler creation used instead of a no-arg constructor; each class is created at most
 * once.
 */
package com.melravo.trace.lambda.core.routing;

public interface RoutingAwareLambdaHandlerFactory {

    <H extends RoutingAwareLambdaHandler> H create(Class<H> routingAwareLambdaHandlerClass) throws Exception;

}
