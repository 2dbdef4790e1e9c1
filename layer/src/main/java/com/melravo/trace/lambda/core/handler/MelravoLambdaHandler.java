/*
 * Picks the user's handler from an environment variable once, at construction, and turns it into a
 * single stream handler that every invocation is passed to. The constructor loads and instantiates
 * the class and lets each discovered init listener see the new object. It then chooses a path. A
 * RequestHandler, or a named method with a return value, is wrapped so the request is read as JSON
 * and the result written as JSON. A RequestStreamHandler, or a void method, gets the raw streams
 * through ProxyLambdaRequestStreamHandler. handleRequest only delegates to the handler chosen
 * here.
 */
package com.melravo.trace.lambda.core.handler;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.RequestStreamHandler;
import com.melravo.trace.common.instance.InstanceDiscovery;
import com.melravo.trace.common.util.ClassUtils;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.lambda.core.LambdaInitListener;
import com.melravo.trace.lambda.core.handler.request.LambdaRequestHandler;
import com.melravo.trace.lambda.core.handler.requeststream.LambdaRequestStreamHandler;
import com.melravo.trace.lambda.core.serde.SerDe;
import com.melravo.trace.lambda.core.serde.impl.JsonSerDe;
import com.melravo.trace.lambda.core.util.LambdaUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The handler that runs the user's handler, named by <code>MELRAVO_LAMBDA_HANDLER</code> as <code>class</code> or
 * <code>class::method</code>, through the framework's lifecycle: a request handler is read and written as JSON, a
 * stream handler is given the streams. The agent puts this handler in the place of the user's.
 */
public class MelravoLambdaHandler implements RequestStreamHandler {

    /**
     * The value is either a class name, or a class name and a public method name joined by two
     * colons.
     */
    private static final String HANDLER_ENV_VAR_NAME = "MELRAVO_LAMBDA_HANDLER";

    static {
        // Runs once, when the class is initialized, before the first constructor call reads the
        // environment.
        Initializer.init();
    }

    /**
     * Set once in the constructor, and every invocation goes through it, whichever kind of user
     * handler was found.
     */
    private final RequestStreamHandler handler;

    /**
     * Throws in several cases: the variable is unset, the class cannot be loaded or instantiated,
     * the named method is missing, or the class implements neither interface and no method is
     * named. The class needs a no-argument constructor that newInstance can call.
     */
    @SuppressWarnings("unchecked")
    public MelravoLambdaHandler() throws Exception {
        String handlerName = System.getenv(HANDLER_ENV_VAR_NAME);
        if (handlerName == null) {
            throw new IllegalStateException("No handler is given in " + HANDLER_ENV_VAR_NAME);
        }
        // For "Handler::handle" the index is 7, so the class part is "Handler" and the method part
        // is "handle". An index of -1 or 0 makes the whole value the class name.
        int methodIdx = handlerName.indexOf("::");
        Class<?> handlerClass = ClassUtils.getClassWithException(methodIdx > 0 ? handlerName.substring(0, methodIdx) : handlerName);
        Object userHandler = handlerClass.newInstance();
        // Listeners see the bare user object before it is wrapped, so anything they set up is in
        // place for the first request.
        for (LambdaInitListener initListener : InstanceDiscovery.instancesOf(LambdaInitListener.class)) {
            initListener.onInit(userHandler);
        }
        // Interfaces win over a named method. A class that implements RequestHandler or
        // RequestStreamHandler is used through that interface even when the value names a method,
        // and RequestHandler is checked first when both are implemented.
        if (userHandler instanceof RequestHandler) {
            handler = requestHandler(userHandler, null, LambdaUtils.getRequestClass(handlerClass));
        } else if (userHandler instanceof RequestStreamHandler) {
            // A framework stream handler is used as it is, and only plain stream handlers are
            // wrapped.
            handler = userHandler instanceof LambdaRequestStreamHandler
                    ? (RequestStreamHandler) userHandler : new ProxyLambdaRequestStreamHandler(userHandler, null);
        } else if (methodIdx > 0) {
            // A method with a return value is run like a RequestHandler, with its first parameter
            // type as the JSON request type. A void method is run as one that writes to the output
            // stream.
            Method handlerMethod = findMethod(handlerClass, handlerName.substring(methodIdx + 2));
            handler = handlerMethod.getReturnType() != void.class
                    ? requestHandler(userHandler, handlerMethod, handlerMethod.getParameterTypes()[0])
                    : new ProxyLambdaRequestStreamHandler(userHandler, handlerMethod);
        } else {
            throw new IllegalArgumentException(String.format("Handler class must be sub-type of one of the '%s' and '%s' interfaces",
                    RequestHandler.class.getName(), RequestStreamHandler.class.getName()));
        }
    }

    /**
     * Takes the first public method, inherited ones included, whose name matches. Overloads are
     * not told apart, and getMethods returns methods in no fixed order.
     */
    private static Method findMethod(Class<?> handlerClass, String methodName) {
        for (Method method : handlerClass.getMethods()) {
            if (method.getName().equals(methodName)) {
                return method;
            }
        }
        throw new IllegalArgumentException("No public method " + methodName + " in " + handlerClass.getName());
    }

    /**
     * Reads the request of the type as JSON, runs the handler, a {@link LambdaRequestHandler} or one wrapped into
     * one, and writes its response as JSON.
     */
    @SuppressWarnings("unchecked")
    private static RequestStreamHandler requestHandler(Object userHandler, Method handlerMethod, Class<?> requestType) {
        // The count decides the reflective call below: 1 passes only the request, and any other
        // value passes the request and the context. With no method, the user object is called as a
        // RequestHandler instead.
        int parameterCount = LambdaUtils.checkRequestHandlerMethod(handlerMethod);
        LambdaRequestHandler<Object, Object> lambdaRequestHandler = userHandler instanceof LambdaRequestHandler
                ? (LambdaRequestHandler<Object, Object>) userHandler
                : (request, context) -> {
                    if (handlerMethod == null) {
                        return ((RequestHandler<Object, Object>) userHandler).handleRequest(request, context);
                    }
                    return invoke(userHandler, handlerMethod, parameterCount == 1 ? new Object[] {request}
                            : new Object[] {request, context});
                };
        // Built once per handler, so the provider lookup in JsonSerDe is not repeated for each
        // request.
        SerDe<Object, Object> serDe = new JsonSerDe<>((Class<Object>) requestType);
        // Each call reads the request before the user code runs. It writes a response only if the
        // handler returns normally.
        return (requestStream, responseStream, context) -> serDe.writeResponse(
                lambdaRequestHandler.handleRequest(serDe.readRequest(requestStream), context), responseStream);
    }

    /**
     * Unwraps the reflection wrapper, so the caller sees the exception the handler method threw,
     * checked ones included, rather than an InvocationTargetException. Other reflection errors
     * pass through as they are.
     */
    private static Object invoke(Object handler, Method handlerMethod, Object[] arguments) throws Exception {
        try {
            return handlerMethod.invoke(handler, arguments);
        } catch (InvocationTargetException e) {
            return ExceptionUtils.sneakyThrow(e.getCause());
        }
    }

    /**
     * Only delegates, since the choice of handler was made in the constructor.
     */
    @Override
    public void handleRequest(InputStream requestStream, OutputStream responseStream, Context context) throws IOException {
        handler.handleRequest(requestStream, responseStream, context);
    }

    /**
     * Runs a stream handler, or a method taking the streams (and the context), through the framework's lifecycle:
     * the request is the input stream and the response the bytes the handler writes.
     */
    public static class ProxyLambdaRequestStreamHandler implements LambdaRequestStreamHandler<InputStream, byte[]> {

        private final Object handler;
        private final Method handlerMethod;

        /**
         * @param handler       the stream handler, or the object whose method handles the streams
         * @param handlerMethod the method handling the streams, or null to call the handler as a stream handler
         */
        public ProxyLambdaRequestStreamHandler(Object handler, Method handlerMethod) {
            this.handler = handler;
            this.handlerMethod = handlerMethod;
        }

        @Override
        public SerDe<InputStream, byte[]> getSerDe() {
            // The request is handed over unread and the response bytes are written as they are,
            // with no JSON step on either side.
            return new SerDe<InputStream, byte[]>() {
                @Override
                public InputStream readRequest(InputStream requestStream) {
                    return requestStream;
                }

                @Override
                public void writeResponse(byte[] response, OutputStream responseStream) throws IOException {
                    responseStream.write(response);
                }
            };
        }

        @Override
        public byte[] doHandleRequest(InputStream request, Context context) throws Exception {
            // Output is gathered in memory, and the bytes are handed back as the result only after
            // the handler returns.
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            if (handlerMethod == null) {
                ((RequestStreamHandler) handler).handleRequest(request, response, context);
            } else {
                // A method with exactly two parameters gets the input and output streams. Any
                // other count also gets the context as a third argument.
                invoke(handler, handlerMethod, handlerMethod.getParameterCount() == 2 ? new Object[] {request, response}
                        : new Object[] {request, response, context});
            }
            return response.toByteArray();
        }
    }
}
