/*
 * Handles each raw stream invocation in a fixed order. Warmup requests are answered first, on the
 * unwrapped stream. The stream is then made repeatable and marked, control requests are handled,
 * and the stream is reset to the start. After that, any wrapped request is unpacked and request
 * stats are recorded. Routing then detects the request type, uses its class name as the key under
 * this handler's origin, and fetches the handler from LambdaRoutingHandlerManager. A
 * LambdaRequestHandler gets the request deserialized with typeAwareJsonMapper and its response
 * serialized back, while a LambdaRequestStreamHandler receives the streams directly.
 */
package com.melravo.trace.lambda.core.routing;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestStreamHandler;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaHandler;
import com.melravo.trace.lambda.core.handler.RepeatableInputStream;
import com.melravo.trace.lambda.core.handler.request.LambdaRequestHandler;
import com.melravo.trace.lambda.core.handler.requeststream.LambdaRequestStreamHandler;
import com.melravo.trace.lambda.core.util.LambdaUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream entry point that routes invocations by the request's type name to the handler registered
 * for it under its route origin (DIRECT by default).
 */
public class LambdaRoutingRequestStreamHandler extends BaseLambdaRoutingHandler implements LambdaHandler, RequestStreamHandler {
    
    /**
     * DIRECT is the origin under which the manager registers handlers that carry no route
     * annotation.
     */
    public LambdaRoutingRequestStreamHandler() {
        super(RouteOrigin.DIRECT);
    }
    
    public LambdaRoutingRequestStreamHandler(RouteOrigin routeOrigin){
        super(routeOrigin);
    }

    /**
     * The detected request type is forwarded only to request handlers. Any other LambdaHandler
     * subtype is rejected with IllegalArgumentException.
     */
    protected void invokeLambdaHandler(LambdaHandler lambdaHandler, InputStream requestStream, OutputStream responseStream, LambdaContext context, Class<?> requestType) throws IOException, ClassNotFoundException {
        // unchecked cast is safe
        if (lambdaHandler instanceof LambdaRequestHandler) {
            invokeLambdaRequestHandler((LambdaRequestHandler) lambdaHandler, requestStream, responseStream, context, requestType);
        } else if (lambdaHandler instanceof LambdaRequestStreamHandler) {
            invokeLambdaRequestStreamHandler((LambdaRequestStreamHandler) lambdaHandler, requestStream, responseStream, context);
        } else {
            throw new IllegalArgumentException("Only 'LambdaRequestHandler' and 'LambdaRequestStreamHandler' typed handlers are supported!");
        }
    }

    /**
     * Runs discovery ahead of the first invocation. Repeat calls do nothing once initialization
     * has succeeded.
     */
    public static void init() {
        LambdaRoutingHandlerManager.ensureInitialized();
    }
    
    /**
     * Overridable hooks for converting between the stream and request and response objects.
     */
    protected Object requestStreamToRequestObject(InputStream requestStream, Class<?> requestType) throws IOException, ClassNotFoundException {
        return typeAwareJsonMapper.readObject(requestStream, requestType);
    }
    
    protected void responseObjectToResponseStream(OutputStream responseStream, Object response) throws IOException {
        typeAwareJsonMapper.writeObject(responseStream, response);
    }

    protected void invokeLambdaRequestHandler(LambdaRequestHandler lambdaRequestHandler, InputStream requestStream, OutputStream responseStream, LambdaContext context, Class<?> requestType) throws IOException, ClassNotFoundException {
        // invokeRoutedHandler never passes null, so this fallback serves subclasses or other
        // callers that do.
        if (requestType == null) {
            requestType = lambdaRequestHandler.getRequestClass();
        }

        Object request;

        // for typeless handlers use the 'request class' of the handler
        // for type aware handlers use the derived request type from the json data
        request = requestStreamToRequestObject(requestStream, requestType);

        Object response = lambdaRequestHandler.handleRequest(request, context);

        responseObjectToResponseStream(responseStream, response);
    }

    @SuppressWarnings("unchecked")
    protected void invokeLambdaRequestStreamHandler(LambdaRequestStreamHandler lambdaRequestStreamHandler, InputStream requestStream, OutputStream responseStream, LambdaContext context) throws IOException {
        lambdaRequestStreamHandler.handleRequest(requestStream, responseStream, context);
    }

    /**
     * Handlers are looked up under this handler's route origin, keyed by the full class name of
     * the detected request type.
     */
    protected void invokeRoutedHandler(RepeatableInputStream requestStream, OutputStream responseStream, LambdaContext context) throws IOException {
        try {
            // Throwing on a null type gives a clear message instead of a NullPointerException from
            // getName.
            Class<?> requestType = getRequestType(requestStream);

            if (requestType == null) {
                throw new IllegalArgumentException("Couldn't find request type!");
            }

            // The full binary class name, for example "com.x.Order" or "com.x.Outer$Inner",
            // matches the keys the manager derives from getRequestClass().getName().
            String routeKey = requestType.getName();
            LambdaRoutingHandlerManager.RouteInfo routeInfo = getRouteInfo();
            LambdaHandler lambdaHandler = getRootingAwareLambdaHandler(routeInfo, routeKey);

            if (lambdaHandler == null) {
                throw new IllegalArgumentException("No routed handler found for route key " + routeKey);
            }

            invokeLambdaHandler(lambdaHandler, requestStream, responseStream, context, requestType);
        } catch (Throwable t){
            ExceptionUtils.sneakyThrow(t);
        }
    }

    @Override
    public void handleRequest(InputStream requestStream, OutputStream responseStream, Context context) throws IOException {
        // The same start time feeds both the invocation stat and the request stat.
        long start = System.currentTimeMillis();
        LambdaContext lambdaContext = createLambdaContext(context);

        try {
            updateStatOnInvocation(start);
            
            // Warmup is checked on the raw stream, before any wrapping or marking.
            if (isWarmupRequest(requestStream, responseStream, lambdaContext)) {
                doHandleWarmupRequest(requestStream, responseStream, lambdaContext);
                return;
            }

            // Wrapping only when needed avoids nesting a RepeatableInputStream inside another.
            if (!(requestStream instanceof RepeatableInputStream)) {
                requestStream = new RepeatableInputStream(requestStream);                
            }

            // A mark limit of Integer.MAX_VALUE keeps reset valid however many bytes the control
            // check reads.
            requestStream.mark(Integer.MAX_VALUE);

            if (isControlRequest((RepeatableInputStream)requestStream, responseStream, lambdaContext)) {
                handleControlRequest((RepeatableInputStream)requestStream, responseStream, lambdaContext);
                return;
            }

            // Without this reset, unwrapping and type detection would start reading after the
            // bytes the control check consumed.
            requestStream.reset();

            LambdaUtils.checkAndHandleWrappedRequest((RepeatableInputStream)requestStream);
            
            // Reached only for requests that are neither warmup nor control.
            updateStatOnRequest(start);

            invokeRoutedHandler((RepeatableInputStream)requestStream, responseStream, lambdaContext);
        } catch (Throwable error) {
            // The error is reported first and then rethrown, so the invocation still fails.
            onError(lambdaContext, error);
            ExceptionUtils.sneakyThrow(error);
        }
    }
    
    
}
