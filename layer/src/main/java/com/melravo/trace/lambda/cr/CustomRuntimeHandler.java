/*
 * Bootstraps a custom runtime for a Lambda function and serves its invocations over the runtime
 * HTTP API. Class loading reads the log level and environment and turns the _HANDLER setting into
 * one HandlerInvoker; any failure there is posted to the init error endpoint. main then loops
 * forever: it fetches the next invocation, publishes its trace id as an environment variable, and
 * passes the raw event bytes through the invoker. It posts the bytes that come back as the
 * response, or the error as JSON. RequestHandlerInvoker maps JSON to objects around the handler,
 * while RequestStreamHandlerInvoker hands it the raw streams.
 */
package com.melravo.trace.lambda.cr;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.RequestStreamHandler;
import com.melravo.trace.common.instance.InstanceDiscovery;
import com.melravo.trace.common.util.ClassUtils;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.common.util.IOUtils;
import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.lambda.core.LambdaInitListener;
import com.melravo.trace.lambda.core.LambdaSupport;
import com.melravo.trace.lambda.core.handler.MelravoLambdaHandler;
import com.melravo.trace.lambda.core.handler.request.LambdaRequestHandler;
import com.melravo.trace.lambda.core.handler.requeststream.LambdaRequestStreamHandler;
import com.melravo.trace.lambda.core.serde.impl.Json2ObjectMapper;
import com.melravo.trace.lambda.core.util.LambdaUtils;
import com.melravo.trace.lambda.cr.serde.LambdaEventJson2ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomRuntimeHandler {

    /**
     * Host and port of the runtime API, taken from the environment; every endpoint URL below is
     * built on it.
     */
    private static final String AWS_LAMBDA_RUNTIME_API = System.getenv("AWS_LAMBDA_RUNTIME_API");

    private static final String INIT_ERROR_URL = "http://" + AWS_LAMBDA_RUNTIME_API + "/2018-06-01/runtime/init/error";
    private static final String NEXT_INVOCATION_URL = "http://" + AWS_LAMBDA_RUNTIME_API + "/2018-06-01/runtime/invocation/next";
    /**
     * $INVOCATION_ID is a placeholder that main replaces with the request id of each invocation,
     * here and in the error URL.
     */
    private static final String INVOCATION_RESPONSE_URL = "http://" + AWS_LAMBDA_RUNTIME_API + "/2018-06-01/runtime/invocation/$INVOCATION_ID/response";
    private static final String INVOCATION_ERROR_URL = "http://" + AWS_LAMBDA_RUNTIME_API + "/2018-06-01/runtime/invocation/$INVOCATION_ID/error";

    private static final String AWS_LAMBDA_FUNCTION_NAME = System.getenv("AWS_LAMBDA_FUNCTION_NAME");
    /**
     * Uses getFunctionVersion, which falls back to the log stream name when the version variable
     * is absent.
     */
    private static final String AWS_LAMBDA_FUNCTION_VERSION = getFunctionVersion();

    private static final int AWS_LAMBDA_FUNCTION_MEMORY_SIZE = Integer.parseInt(System.getenv("AWS_LAMBDA_FUNCTION_MEMORY_SIZE"));
    private static final String AWS_LAMBDA_LOG_GROUP_NAME = System.getenv("AWS_LAMBDA_LOG_GROUP_NAME");
    private static final String AWS_LAMBDA_LOG_STREAM_NAME = System.getenv("AWS_LAMBDA_LOG_STREAM_NAME");

    /**
     * Container start time in epoch milliseconds; main compares it with the end of the first
     * request to report startup delay.
     */
    private static final long AWS_LAMBDA_INIT_TIME = Long.parseLong(System.getenv("AWS_LAMBDA_INIT_TIME"));

    /**
     * One formatter shared by every log call and by the startup message.
     */
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

    /**
     * Built once by init during class loading; main sends every invocation through it.
     */
    private static final HandlerInvoker handlerInvoker;

    /**
     * Threshold for the log helpers: 0 DEBUG, 1 INFO, 2 WARN, 3 ERROR. A message prints only when
     * its level number is at least this value.
     */
    private static final int logLevel;

    static {
        try {
            String logLevelName = System.getenv("MELRAVO_LAMBDA_CR_LOG_LEVEL");
            // Integer.MAX_VALUE is the default when the variable is unset or unknown, so no helper
            // prints. With INFO, logLvl is 1: debug (0) is dropped while info, warn and error
            // print.
            int logLvl = Integer.MAX_VALUE;
            if (StringUtils.hasValue(logLevelName)) {
                if ("DEBUG".equalsIgnoreCase(logLevelName)) {
                    logLvl = 0;
                } else if ("INFO".equalsIgnoreCase(logLevelName)) {
                    logLvl = 1;
                } else if ("WARN".equalsIgnoreCase(logLevelName)) {
                    logLvl = 2;
                } else if ("ERROR".equalsIgnoreCase(logLevelName)) {
                    logLvl = 3;
                } else {
                    System.err.println("[ERROR] Unknown log level: " + logLevelName);
                }
            }
            // logLevel must be assigned before the first log call and before init, because both of
            // them log.
            logLevel = logLvl;
            logInfo("Environment started @ " + formatTime(AWS_LAMBDA_INIT_TIME));
            // init runs last so that the logging fields are ready; its exception is wrapped below
            // and fails class loading, so main never starts.
            handlerInvoker = init();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static String formatTime(long timestamp) {
        return TIME_FORMAT.format(new Date(timestamp));
    }

    /**
     * Debug and info go to standard output, warn and error to standard error, each prefixed with
     * its level and the current time.
     */
    private static void logDebug(String message) {
        if (logLevel <= 0) {
            System.out.println("[DEBUG] " + formatTime(System.currentTimeMillis()) + " " + message);
        }
    }

    private static void logInfo(String message) {
        if (logLevel <= 1) {
            System.out.println("[INFO] " + formatTime(System.currentTimeMillis()) + " " + message);
        }
    }

    private static void logWarn(String message) {
        if (logLevel <= 2) {
            System.err.println("[WARN] " + formatTime(System.currentTimeMillis()) + " " + message);
        }
    }

    private static void logError(String message) {
        if (logLevel <= 3) {
            System.err.println("[ERROR] " + formatTime(System.currentTimeMillis()) + " " + message);
        }
    }

    /**
     * Prints the message, then the full trace as rendered by ExceptionUtils.toString.
     */
    private static void logError(Throwable error) {
        if (logLevel <= 3) {
            System.err.println("[ERROR] " + formatTime(System.currentTimeMillis()) + " " + error.getMessage());
            System.err.println(ExceptionUtils.toString(error));
        }
    }

    /**
     * Changes the environment of this JVM for later System.getenv calls. The map that
     * System.getenv returns is read-only, so this opens the private field m of its class and
     * writes to the map held there.
     */
    private static void setEnv(String key, String value) {
        try {
            Map<String, String> env = System.getenv();
            Field field = env.getClass().getDeclaredField("m");
            field.setAccessible(true);
            ((Map<String, String>) field.get(env)).put(key, value);
            field.setAccessible(false);
        } catch (Exception e) {
            ExceptionUtils.sneakyThrow(e);
        }
    }

    /**
     * Same reflective access as setEnv, but drops the key so later lookups return null.
     */
    private static void removeEnv(String key) {
        try {
            Map<String, String> env = System.getenv();
            Field field = env.getClass().getDeclaredField("m");
            field.setAccessible(true);
            ((Map<String, String>) field.get(env)).remove(key);
            field.setAccessible(false);
        } catch (Exception e) {
            ExceptionUtils.sneakyThrow(e);
        }
    }

    /**
     * Holds a fully read response body and one value per header name.
     */
    private static class HttpResponse {

        private final byte[] response;
        private final Map<String, String> headers;

        private HttpResponse(byte[] response, Map<String, String> headers) {
            this.response = response;
            this.headers = headers;
        }

    }

    /**
     * Opens one connection per call and always disconnects it in finally. With doOutput set and a
     * null request, the output stream is still opened, so an empty body is sent.
     */
    private static HttpResponse sendHttpRequest(
            String path, Map<String, String> requestHeaders, String requestMethod, boolean doInput, boolean doOutput, byte[] request) throws IOException {
        URL url = new URL(path);
        HttpURLConnection connection = ((HttpURLConnection) url.openConnection());
        try {
            connection.setRequestMethod(requestMethod);
            connection.setDoInput(doInput);
            connection.setDoOutput(doOutput);
            if (requestHeaders != null) {
                requestHeaders.entrySet().stream().forEach(e -> connection.setRequestProperty(e.getKey(), e.getValue()));
            }
            if (doOutput) {
                OutputStream os = connection.getOutputStream();
                if (request != null) {
                    os.write(request);
                    os.flush();
                }
            }
            // The whole body is read into memory before any header is looked at; an HTTP error
            // status makes getInputStream throw an IOException to the caller.
            InputStream is = connection.getInputStream();
            byte[] response = IOUtils.readAll(is);
            Map<String, String> responseHeaders = new HashMap<>();
            connection.getHeaderFields().entrySet().stream().forEach(e -> {
                String headerName = e.getKey();
                List<String> headerValues = e.getValue();
                // Only the last value of a repeated header is kept. The status line comes back
                // under a null key, which HashMap accepts.
                responseHeaders.put(headerName, headerValues.get(headerValues.size() - 1));
            });
            return new HttpResponse(response, responseHeaders);
        } finally {
            connection.disconnect();
        }
    }

    private static HttpResponse sendGetRequest(String path, Map<String, String> requestHeaders, byte[] request) throws IOException {
        return sendHttpRequest(path, requestHeaders, "GET", true, false, request);
    }

    private static HttpResponse sendPostRequest(String path, Map<String, String> requestHeaders, byte[] request) throws IOException {
        return sendHttpRequest(path, requestHeaders, "POST", true, true, request);
    }

    /**
     * Turns _HANDLER into an invoker. For example, "pkg.Foo::handle" gives class pkg.Foo and
     * method handle, while a plain "pkg.Foo" must implement RequestHandler or
     * RequestStreamHandler. An unset _HANDLER throws a NullPointerException that the catch reports
     * like any other init failure.
     */
    @SuppressWarnings("unchecked")
    private static HandlerInvoker init() throws Exception {
        try {
            String handlerName = System.getenv("_HANDLER");
            int methodIdx = handlerName.indexOf("::");
            String handlerClassName, handlerMethodName;
            // A "::" at index 0 is not taken as a separator, so the whole string is treated as the
            // class name.
            if (methodIdx > 0) {
                handlerClassName = handlerName.substring(0, methodIdx);
                handlerMethodName = handlerName.substring(methodIdx + 2);
            } else {
                handlerClassName = handlerName;
                handlerMethodName = null;
            }
            // Classes under the com.melravo.trace.lambda. package are used as they are; for any
            // other class LambdaSupport is initialized and the handler is wrapped.
            boolean managedHandler = handlerClassName.startsWith("com.melravo.trace.lambda.");
            if (!managedHandler) {
                LambdaSupport.initialize();
            }
            Class handlerClass = ClassUtils.getClassWithException(handlerClassName);
            // Interfaces are checked before any method name, and RequestHandler is checked first,
            // so a class implementing both is driven as a RequestHandler.
            if (RequestHandler.class.isAssignableFrom(handlerClass)) {
                return new RequestHandlerInvoker(handlerClass, null, managedHandler);
            } else if (RequestStreamHandler.class.isAssignableFrom(handlerClass)) {
                return new RequestStreamHandlerInvoker(handlerClass, null, managedHandler);
            } else if (methodIdx > 0) {
                List<Method> handlerMethods = new ArrayList<>();
                // Every public method with the name is a candidate; the first one an invoker accepts
                // is used.
                for (Method method : handlerClass.getMethods()) {
                    if (method.getName().equals(handlerMethodName)) {
                        handlerMethods.add(method);
                    }
                }
                StringBuilder errorBuilder = new StringBuilder();
                for (Method handlerMethod : handlerMethods) {
                    try {
                        // The return type picks the invoker: non-void means object in and object
                        // out, void means stream style. The first candidate whose invoker builds
                        // without throwing is returned, and the rest are not tried.
                        boolean hasReturn = !handlerMethod.getReturnType().equals(void.class);
                        if (hasReturn) {
                            return new RequestHandlerInvoker(handlerClass, handlerMethod, managedHandler);
                        } else {
                            return new RequestStreamHandlerInvoker(handlerClass, handlerMethod, managedHandler);
                        }
                    } catch (Throwable t) {
                        // A rejected candidate only adds its reason to the final error message.
                        errorBuilder.append("- ").append(t.getMessage()).append("\n");
                    }
                }
                throw new IllegalArgumentException("No suitable handler method could be found\n" + errorBuilder.toString());
            } else {
                throw new IllegalArgumentException(
                        String.format("Handler class must be sub-type of on of the '%s' and '%s' interfaces", RequestHandler.class.getName(), RequestStreamHandler.class.getName()));
            }
        } catch (Exception e) {
            // The error is logged, posted to the init error endpoint as JSON, and then rethrown.
            // If the post itself fails, its IOException is the one that propagates.
            logError(e);
            logDebug("Sending init error to " + INIT_ERROR_URL + " ...");
            String errorResponse = errorToJson(e);
            sendPostRequest(INIT_ERROR_URL, new HashMap<String, String>() {{
                put("Content-Type", "application/vnd.aws.lambda.error+json");
            }}, errorResponse.getBytes());
            logDebug("Sent init error");
            throw e;
        }
    }

    /**
     * Counts finished invocations, successful or failed; only its zero state is read, to detect
     * the first request.
     */
    private static long requestCount = 0;

    public static void main(String[] args) throws IOException {
        // Each pass handles exactly one invocation; the GET below blocks until the runtime API has
        // one to deliver.
        while (true) {
            logDebug("Starting loop ...");
            logDebug("Waiting next request ...");
            HttpResponse httpResponse = sendGetRequest(NEXT_INVOCATION_URL, null, null);
            logDebug("Received next request ...");
            long requestStartTime = System.currentTimeMillis();

            // The invocation's metadata comes only from these response headers; the body is the
            // raw event.
            String functionArn = httpResponse.headers.get("Lambda-Runtime-Invoked-Function-Arn");
            String invocationId = httpResponse.headers.get("Lambda-Runtime-Aws-Request-Id");
            long invocationDeadline = Long.parseLong(httpResponse.headers.get("Lambda-Runtime-Deadline-Ms"));
            String traceId = httpResponse.headers.get("Lambda-Runtime-Trace-Id");

            logInfo("Received request with id=" + invocationId +
                    ", invocationDeadline=" + invocationDeadline + (traceId != null ? ", traceId=" + traceId : "") +
                    " to function with arn=" + functionArn);

            try {
                // The variable is removed when no trace id arrives, so the previous invocation's
                // id is not seen by this one.
                if (traceId != null) {
                    setEnv("_X_AMZN_TRACE_ID", traceId);
                } else {
                    removeEnv("_X_AMZN_TRACE_ID");
                }

                logDebug("Received request: " + new String(httpResponse.response));
                // Any exception from the handler, its serialization or the response post is caught
                // below and turned into an invocation error.
                byte[] response = invokeHandler(httpResponse.response, functionArn, invocationId, invocationDeadline);
                logDebug("Received response: " + new String(response));
                // For id abc, the response goes to .../runtime/invocation/abc/response.
                String responseUrl = INVOCATION_RESPONSE_URL.replace("$INVOCATION_ID", invocationId);
                logDebug("Sending response to " + responseUrl + " ...");
                sendPostRequest(responseUrl, null, response);
                logDebug("Sent response");

                long requestEndTime = System.currentTimeMillis();
                logInfo("Request handled in " + (requestEndTime - requestStartTime) + " milliseconds");
                // requestCount is incremented in finally, so this startup message appears only
                // when the very first invocation succeeds.
                if (requestCount == 0) {
                    logInfo("This is the very first request to the container and " + (requestEndTime - AWS_LAMBDA_INIT_TIME) + " milliseconds have passed since the container start.");
                }
            } catch (Exception e) {
                // The error is posted to the invocation error endpoint; an IOException raised by
                // that post leaves main and ends the loop.
                logError(e);
                String invocationErrorUrl = INVOCATION_ERROR_URL.replace("$INVOCATION_ID", invocationId);
                logDebug("Sending invocation error to " + invocationErrorUrl + " ...");
                String errorResponse = errorToJson(e);
                sendPostRequest(invocationErrorUrl, new HashMap<String, String>() {{
                    put("Content-Type", "application/vnd.aws.lambda.error+json");
                }}, errorResponse.getBytes());
                logDebug("Sent invocation error");
            } finally {
                requestCount++;
            }
            logDebug("Finished loop");
        }
    }

    /**
     * Builds the error document the runtime API expects, with errorMessage, errorType and
     * stackTrace, from the given throwable only; its causes are not included.
     */
    private static String errorToJson(Throwable t) {
        JSONObject errorObj = new JSONObject();
        // A null message is sent as an empty string, so the key is always present.
        errorObj.put("errorMessage", t.getMessage() != null ? t.getMessage() : "");
        errorObj.put("errorType", t.getClass().getName());
        {
            JSONArray stackTraceErrorObj = new JSONArray();
            for (StackTraceElement ste : t.getStackTrace()) {
                StringBuilder sb = new StringBuilder();
                sb.append(ste.getClassName()).append(".").append(ste.getMethodName());
                if (ste.isNativeMethod()) {
                    sb.append("(Native Method)");
                } else {
                    // Frames read like Foo.bar(Foo.java:42), then Foo.bar(Foo.java) when the line
                    // is unknown, then Foo.bar(Unknown Source) without a file name.
                    String fileName = ste.getFileName(); int lineNumber = ste.getLineNumber();
                    if (fileName != null && lineNumber >= 0) {
                        sb.append("(").append(fileName).append(":").append(lineNumber).append(")");
                    } else if (fileName != null) {
                        sb.append("(").append(fileName).append(")");
                    } else {
                        sb.append("(Unknown Source)");
                    }
                }
                stackTraceErrorObj.put(sb.toString());
            }
            errorObj.put("stackTrace", stackTraceErrorObj);
        }
        return errorObj.toString();
    }

    private static String getFunctionVersion() {
        // When the version variable is not set, take the version from the brackets in the log stream name,
        // e.g. 2020/02/24/[$LATEST]8bb1fcdeaad240dbb5d947ad62188c7c
        String functionVersion = System.getenv("AWS_LAMBDA_FUNCTION_VERSION");
        if (functionVersion == null) {
            String logStreamName = System.getenv("AWS_LAMBDA_LOG_STREAM_NAME");
            if (logStreamName != null) {
                // For "abc/[7]xyz", '[' is at 4 and ']' at 6, so substring(5, 6) gives "7". With
                // no '[' the start is -1, the check below fails and the version stays null.
                int versionStart = logStreamName.indexOf("[");
                int versionEnd = logStreamName.indexOf("]", versionStart);
                // A '[' at index 0 also fails this check, so no version is taken from it.
                if (versionStart > 0 && versionEnd > 0) {
                    functionVersion = logStreamName.substring(versionStart + 1, versionEnd);
                }
            }
        }
        return functionVersion;
    }

    /**
     * Builds a new context for each invocation; only the deadline, request id and ARN vary, and
     * the rest comes from the static environment fields.
     */
    private static Context createContext(String functionArn, String invocationId, long invocationDeadline) {
        return new LambdaContext(invocationDeadline, AWS_LAMBDA_FUNCTION_MEMORY_SIZE, invocationId, AWS_LAMBDA_LOG_GROUP_NAME,
                AWS_LAMBDA_LOG_STREAM_NAME, AWS_LAMBDA_FUNCTION_NAME, AWS_LAMBDA_FUNCTION_VERSION, functionArn);
    }

    private static byte[] invokeHandler(byte[] request, String functionArn, String invocationId, long invocationDeadline) throws IOException {
        return handlerInvoker.invokeHandler(request, functionArn, invocationId, invocationDeadline);
    }

    /**
     * Needs a no-argument constructor reachable through newInstance. Each LambdaInitListener that
     * InstanceDiscovery returns is called with the new instance before it handles any request.
     */
    private static Object createHandler(Class handlerClass) throws Exception {
        Object handler = handlerClass.newInstance();
        for (LambdaInitListener initListener : InstanceDiscovery.instancesOf(LambdaInitListener.class)) {
            initListener.onInit(handler);
        }
        return handler;
    }

    /**
     * Turns the raw event bytes of one invocation into the raw response bytes posted by main.
     */
    private interface HandlerInvoker {

        byte[] invokeHandler(byte[] request, String functionArn, String invocationId, long invocationDeadline) throws IOException;

    }

    /**
     * Drives handlers that return an object, converting the JSON event to the request type and the
     * result back to JSON.
     */
    private static class RequestHandlerInvoker implements HandlerInvoker {

        private final RequestHandler requestHandler;
        /**
         * One mapper both reads requests and writes responses, typed by the request class chosen
         * in the constructor.
         */
        private final Json2ObjectMapper objectMapper;

        /**
         * Throws for a class that is neither a RequestHandler nor given a method, or when any step
         * below fails; init uses the throw to reject a candidate method.
         */
        @SuppressWarnings("unchecked")
        private RequestHandlerInvoker(Class handlerClass, Method handlerMethod, boolean managedHandler) throws Exception {
            if (handlerMethod == null && !RequestHandler.class.isAssignableFrom(handlerClass)) {
                throw new IllegalArgumentException("When no handler method is specified, handler must be a sub-type of " + RequestHandler.class.getName());
            }
            // The count it returns later decides whether the method is called with the input alone
            // or with the input and the context; any exception it raises rejects this candidate.
            int parameterCount = LambdaUtils.checkRequestHandlerMethod(handlerMethod);
            // With a method, the request type is its first parameter type; otherwise LambdaUtils
            // derives it from the handler class.
            Class<?> requestType = handlerMethod != null ? handlerMethod.getParameterTypes()[0] : LambdaUtils.getRequestClass(handlerClass);
            objectMapper = new LambdaEventJson2ObjectMapper<>(requestType);
            // Managed handlers are cast and used directly; all others are wrapped, so the
            // wrapper's LambdaRequestHandler behaviour applies around them.
            requestHandler = managedHandler ? (RequestHandler) createHandler(handlerClass) :
                    wrapRequestHandlerWith(createHandler(handlerClass), handlerMethod, parameterCount);
        }

        private static RequestHandler wrapRequestHandlerWith(Object requestHandler, Method handlerMethod, int parameterCount) {
            // A handler that is already a LambdaRequestHandler needs no adapter.
            if (requestHandler instanceof LambdaRequestHandler) {
                return (LambdaRequestHandler) requestHandler;
            }
            return new LambdaRequestHandler() {

                @Override
                public Object doHandleRequest(Object input, Context context) throws Exception {
                    if (handlerMethod == null) {
                        return ((RequestHandler) requestHandler).handleRequest(input, context);
                    } else {
                        // A count of 1 means the method takes only the input; any other count
                        // passes the context as the second argument.
                        if (parameterCount == 1) {
                            return handlerMethod.invoke(requestHandler, input);
                        } else {
                            return handlerMethod.invoke(requestHandler, input, context);
                        }
                    }
                }

            };
        }

        /**
         * A new context and new buffers are made on every call. Exceptions thrown by the handler
         * are not caught here and reach main.
         */
        @Override
        public byte[] invokeHandler(byte[] request, String functionArn, String invocationId, long invocationDeadline) {
            Context lambdaContext = createContext(functionArn, invocationId, invocationDeadline);
            try {
                Object requestObj = objectMapper.readObject(new ByteArrayInputStream(request));
                Object responseObj = requestHandler.handleRequest(requestObj, lambdaContext);
                ByteArrayOutputStream responseOutputStream = new ByteArrayOutputStream();
                objectMapper.writeObject(responseOutputStream, responseObj);
                return responseOutputStream.toByteArray();
            } catch (IOException e) {
                ExceptionUtils.sneakyThrow(e);
                return null;
            }
        }

    }

    /**
     * Drives handlers that read the event and write the response as byte streams.
     */
    private static class RequestStreamHandlerInvoker implements HandlerInvoker {

        private final RequestStreamHandler requestStreamHandler;

        @SuppressWarnings("unchecked")
        private RequestStreamHandlerInvoker(Class handlerClass, Method handlerMethod, boolean managedHandler) throws Exception {
            // The handler is built once here; each invocation reuses the same instance.
            requestStreamHandler = managedHandler ? (RequestStreamHandler) createHandler(handlerClass) :
                    wrapRequestStreamHandler(createHandler(handlerClass), handlerMethod);
        }

        /**
         * Handlers that already are LambdaRequestStreamHandler or MelravoLambdaHandler are used
         * as they are; anything else is proxied through handlerMethod.
         */
        private static RequestStreamHandler wrapRequestStreamHandler(Object requestStreamHandler, Method handlerMethod) {
            if (requestStreamHandler instanceof LambdaRequestStreamHandler) {
                return (LambdaRequestStreamHandler) requestStreamHandler;
            }
            if (requestStreamHandler instanceof MelravoLambdaHandler) {
                return (MelravoLambdaHandler) requestStreamHandler;
            }
            return new MelravoLambdaHandler.ProxyLambdaRequestStreamHandler(requestStreamHandler, handlerMethod);
        }

        @Override
        public byte[] invokeHandler(byte[] request, String functionArn, String invocationId, long invocationDeadline) throws IOException {
            Context lambdaContext = createContext(functionArn, invocationId, invocationDeadline);
            ByteArrayInputStream requestInputStream = new ByteArrayInputStream(request);
            ByteArrayOutputStream responseOutputStream = new ByteArrayOutputStream();
            // The handler writes into an in-memory buffer, so the whole response is held before
            // main posts it.
            requestStreamHandler.handleRequest(requestInputStream, responseOutputStream, lambdaContext);
            return responseOutputStream.toByteArray();
        }

    }

}
