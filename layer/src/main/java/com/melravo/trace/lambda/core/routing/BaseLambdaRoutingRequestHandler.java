/*
 * Resolves a buffered request to a routed handler and calls it. The default route key of this
 * origin is tried first, then the request's type name in this origin, then the type name in the
 * DIRECT origin. Request handlers get a deserialized object, while stream handlers get the bytes,
 * and their output is returned as a byte array. Any failure is rethrown unchanged through
 * sneakyThrow.
 */
package com.melravo.trace.lambda.core.routing;

import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaHandler;
import com.melravo.trace.lambda.core.handler.request.LambdaRequestHandler;
import com.melravo.trace.lambda.core.handler.requeststream.LambdaRequestStreamHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Main routing related logic is done here
 *
 */
// @formatter:off
@SuppressWarnings({
		"javadoc"
})
// @formatter:on
public abstract class BaseLambdaRoutingRequestHandler extends BaseLambdaRoutingHandler {

	public BaseLambdaRoutingRequestHandler(RouteOrigin routeOrigin) {
		super(routeOrigin);
	}

	protected Object requestDataToRequestObject(ByteArrayInputStream requestStream, Class<?> requestType) throws IOException, ClassNotFoundException {
		return typeAwareJsonMapper.readObject(requestStream, requestType);
	}

	// By default returns the raw bytes written by the stream handler.
	protected Object responseStreamToResponseObject(ByteArrayOutputStream responseStream) throws IOException, ClassNotFoundException {
		return responseStream.toByteArray();
	}

	protected Object invokeRoutedHandler(String defaultRouteKey, byte[] requestData, LambdaContext context) {
		ByteArrayInputStream requestStream = new ByteArrayInputStream(requestData);
		return invokeRoutedHandler(defaultRouteKey, requestStream, context);
	}

	protected Object invokeLambdaRequestHandler(LambdaRequestHandler lambdaRequestHandler, Object request, LambdaContext context) throws IOException {
		return lambdaRequestHandler.handleRequest(request, context);
	}

	// The handler's output is buffered in memory and converted only after the handler returns.
	protected Object invokeLambdaRequestStreamHandler(LambdaRequestStreamHandler lambdaRequestStreamHandler, ByteArrayInputStream requestStream, LambdaContext context) throws IOException, ClassNotFoundException {
		ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
		lambdaRequestStreamHandler.handleRequest(requestStream, responseStream, context);
		return responseStreamToResponseObject(responseStream);
	}

	// For request handlers, a detected type must be assignable to the type the handler declares.
	// For example, ArrayList passes for a handler declaring List but fails for one declaring
	// String. With no detected type, the handler's declared class is used for deserialization.
	protected Object invokeLambdaHandler(LambdaHandler lambdaHandler, ByteArrayInputStream requestStream, LambdaContext context, Class<?> requestType) throws IOException, ClassNotFoundException {

		if (lambdaHandler instanceof LambdaRequestHandler) {
			Class<?> handlerRequestType = lambdaHandler.getRequestClass();
			if (requestType == null) {
				requestType = handlerRequestType;
			} else if (handlerRequestType != null && !handlerRequestType.isAssignableFrom(requestType)) {
				throw new IllegalArgumentException("Request type " + requestType.getName() + " is not supported by handler " + lambdaHandler.getClass().getName());
			}

			Object request = requestDataToRequestObject(requestStream, requestType);
			return invokeLambdaRequestHandler((LambdaRequestHandler) lambdaHandler, request, context);

		} else if (lambdaHandler instanceof LambdaRequestStreamHandler) {
			return invokeLambdaRequestStreamHandler((LambdaRequestStreamHandler) lambdaHandler, requestStream, context);
		}

		throw new IllegalArgumentException("Only 'LambdaRequestHandler' and 'LambdaRequestStreamHandler' typed handlers are supported!");

	}

	protected Object invokeRoutedHandler(String defaultRouteKey, ByteArrayInputStream requestStream, LambdaContext context) {

		try {

			// extract the request type if the route item of the default route key is type aware
			Class<?> requestType = getRequestType(requestStream, this.routeInfo, defaultRouteKey);

			String routeKey = defaultRouteKey;
			// Looked up again from the manager for the current origin, and can be replaced by the
			// DIRECT route further down.
			LambdaRoutingHandlerManager.RouteInfo routeInfo = getRouteInfo(routeOrigin);

			// first try the default route key
			LambdaHandler lambdaHandler = getRootingAwareLambdaHandler(routeInfo, routeKey);
			if (lambdaHandler != null) {
				return invokeLambdaHandler(lambdaHandler, requestStream, context, requestType);
			}

			// Without a type there is no key for the fallback lookups.
			if (requestType == null) {
				throw new IllegalArgumentException("Couldn't find request type!");
			}

			// then use the request type name as route key
			routeKey = requestType.getName();
			lambdaHandler = getRootingAwareLambdaHandler(routeInfo, routeKey);

			if (lambdaHandler == null) {
				// fall back to the DIRECT route
				routeInfo = getRouteInfo(RouteOrigin.DIRECT);
				lambdaHandler = getRootingAwareLambdaHandler(routeInfo, routeKey);
			}

			if (lambdaHandler == null) {
				throw new IllegalArgumentException("No routed handler found for route key " + routeKey);
			}

			// After the route has been matched invoke the lambda handler
			return invokeLambdaHandler(lambdaHandler, requestStream, context, requestType);

		} catch (Throwable t) {
			// Rethrows the original throwable without wrapping it, even when it is checked. The
			// return only satisfies the method signature.
			return ExceptionUtils.sneakyThrow(t);
		}

	}

	// Invocation and request stats share one timestamp. They must be updated before
	// handleWarmupRequest, which reads the invocation count and latest request time.
	protected void updateStat() {
		long start = System.currentTimeMillis();
		updateStatOnInvocation(start);
		updateStatOnRequest(start);
	}

}
