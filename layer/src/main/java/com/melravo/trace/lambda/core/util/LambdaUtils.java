package com.melravo.trace.lambda.core.util;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.melravo.trace.lambda.core.handler.LambdaHandler;
import com.melravo.trace.lambda.core.handler.RepeatableInputStream;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Helpers for the Lambda environment: its variables, the parts of the invoked function's ARN
 * (<code>arn:aws:lambda:region:account:function:name[:qualifier]</code>) and the handler classes.
 */
public final class LambdaUtils {

    /**
     * The id of this container when the log stream, unique to each container, is not known.
     */
    private static final String INSTANCE_ID = UUID.randomUUID().toString();

    private LambdaUtils() {
    }

    public static String getRegion() {
        return System.getenv("AWS_REGION");
    }

    public static String getFunctionName() {
        return System.getenv("AWS_LAMBDA_FUNCTION_NAME");
    }

    public static String getFunctionVersion() {
        return System.getenv("AWS_LAMBDA_FUNCTION_VERSION");
    }

    public static String getFunctionVersion(Context context) {
        return context.getFunctionVersion();
    }

    public static String getInvokedFunctionArn(Context context) {
        return context.getInvokedFunctionArn();
    }

    public static String getAccountId(Context context) {
        // Index 4 of the ':'-split ARN: "arn:aws:lambda:us-east-1:123456789012:function:f:prod"
        // gives "123456789012", and index 7 gives "prod".
        return getArnPart(context, 4);
    }

    /**
     * @return the qualifier of the invoked function's ARN when it names an alias, not a version
     */
    public static String getAlias(Context context) {
        String qualifier = getArnPart(context, 7);
        // Null when the ARN has no qualifier, when it is "$LATEST", or when it is all digits,
        // which is a version number.
        if (qualifier == null || "$LATEST".equals(qualifier) || qualifier.chars().allMatch(Character::isDigit)) {
            return null;
        }
        return qualifier;
    }

    private static String getArnPart(Context context, int index) {
        String arn = context.getInvokedFunctionArn();
        if (arn == null) {
            return null;
        }
        String[] parts = arn.split(":");
        // A shorter ARN gives null instead of an index error.
        return parts.length > index ? parts[index] : null;
    }

    /**
     * @return the id of this container: the name of its log stream
     */
    public static String getInstanceId() {
        String logStreamName = System.getenv("AWS_LAMBDA_LOG_STREAM_NAME");
        // Falls back to the random id made when this class loaded, so the value stays the same for
        // the life of the JVM.
        return logStreamName != null ? logStreamName : INSTANCE_ID;
    }

    public static String getInstanceId(Context context) {
        String logStreamName = context.getLogStreamName();
        // Order: the context's log stream, then the environment's, then the random id.
        return logStreamName != null ? logStreamName : getInstanceId();
    }

    public static boolean isAWSSAMLocal() {
        // Only "true" in any case gives true; an unset variable gives false.
        return Boolean.parseBoolean(System.getenv("AWS_SAM_LOCAL"));
    }

    public static String getXRayTraceIdFromEnvironmentVariable() {
        return getXRayTraceHeaderPart("Root=");
    }

    public static String getXRaySegmentIdFromEnvironmentVariable() {
        return getXRayTraceHeaderPart("Parent=");
    }

    /**
     * "Root=r1;Parent=p1;Sampled=1" gives "r1" for "Root=" and "p1" for "Parent=". Parts are
     * trimmed and the first match wins. An unset variable gives null.
     */
    private static String getXRayTraceHeaderPart(String prefix) {
        String traceHeader = System.getenv("_X_AMZN_TRACE_ID");
        if (traceHeader != null) {
            for (String part : traceHeader.split(";")) {
                if (part.trim().startsWith(prefix)) {
                    return part.trim().substring(prefix.length());
                }
            }
        }
        return null;
    }

    /**
     * @return the stack traces of all threads, as text
     */
    public static String generateThreadDump() {
        StringBuilder threadDump = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            threadDump.append('"').append(thread.getName()).append("\" ").append(thread.getState()).append('\n');
            for (StackTraceElement element : entry.getValue()) {
                threadDump.append("\tat ").append(element).append('\n');
            }
            threadDump.append('\n');
        }
        return threadDump.toString();
    }

    /**
     * Takes the request out of the envelope it was wrapped in. No envelope format is defined for the requests, so the
     * stream is left where it is, at the start of the request.
     */
    public static void checkAndHandleWrappedRequest(RepeatableInputStream requestStream) {
    }

    /**
     * @return the request type that the handler class gives to {@link LambdaHandler} or {@link RequestHandler}, or
     *         Object when it gives none
     */
    public static Class<?> getRequestClass(Class<?> handlerClass) {
        // A parameterized request type gives its raw class. A type variable left unbound gives
        // Object.
        Type requestType = findRequestType(handlerClass, new HashMap<>());
        if (requestType instanceof Class) {
            return (Class<?>) requestType;
        }
        if (requestType instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) requestType).getRawType();
        }
        return Object.class;
    }

    /**
     * Walks interfaces, then the superclass, and carries type arguments along. With H extends
     * Base<Foo> and Base<T> implements RequestHandler<T, R>, T resolves to Foo.
     */
    private static Type findRequestType(Type type, Map<TypeVariable<?>, Type> typeArguments) {
        Class<?> rawType;
        Map<TypeVariable<?>, Type> ownTypeArguments = new HashMap<>();
        if (type instanceof ParameterizedType) {
            rawType = (Class<?>) ((ParameterizedType) type).getRawType();
            Type[] actualTypeArguments = ((ParameterizedType) type).getActualTypeArguments();
            TypeVariable<?>[] typeParameters = rawType.getTypeParameters();
            for (int i = 0; i < typeParameters.length; i++) {
                Type actualTypeArgument = actualTypeArguments[i];
                // An argument that is itself a variable of the subtype is replaced by what the
                // subtype bound it to.
                ownTypeArguments.put(typeParameters[i], typeArguments.getOrDefault(actualTypeArgument, actualTypeArgument));
            }
        } else if (type instanceof Class) {
            rawType = (Class<?>) type;
        } else {
            return null;
        }
        if (rawType == LambdaHandler.class || rawType == RequestHandler.class) {
            // The first type parameter of both interfaces is the request type.
            return ownTypeArguments.get(rawType.getTypeParameters()[0]);
        }
        // Interfaces are searched before the superclass, and the first match found wins.
        for (Type interfaceType : rawType.getGenericInterfaces()) {
            Type requestType = findRequestType(interfaceType, ownTypeArguments);
            if (requestType != null) {
                return requestType;
            }
        }
        return rawType.getGenericSuperclass() != null ? findRequestType(rawType.getGenericSuperclass(), ownTypeArguments) : null;
    }

    /**
     * Checks that a handler method takes the request, and the context as its second parameter if it has one.
     *
     * @param handlerMethod the method, or null when the handler is called through its interface
     * @return the number of parameters of the method, 2 when there is no method
     * @throws IllegalArgumentException if the method cannot handle requests
     */
    public static int checkRequestHandlerMethod(Method handlerMethod) {
        // No method means the interface's handleRequest(request, context), so two parameters.
        if (handlerMethod == null) {
            return 2;
        }
        Class<?>[] parameterTypes = handlerMethod.getParameterTypes();
        // A second parameter must accept a Context; a third parameter is never allowed.
        if (parameterTypes.length == 1 || (parameterTypes.length == 2 && Context.class.isAssignableFrom(parameterTypes[1]))) {
            return parameterTypes.length;
        }
        throw new IllegalArgumentException("Handler method " + handlerMethod + " must take the request and optionally the "
                + Context.class.getName());
    }
}
