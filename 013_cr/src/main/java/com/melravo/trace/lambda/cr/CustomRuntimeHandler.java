/*
 * Runs a custom AWS Lambda runtime loop: it reads the function's handler and environment once at
 * class load, then repeatedly long-polls the Lambda Runtime API for the next invocation, passes
 * the payload bytes to a handler invoker, and posts the resulting bytes or a JSON error back. The
 * static initializer sets the log level and builds the single HandlerInvoker; init chooses between
 * a typed request invoker and a stream invoker by the handler's interfaces or its method's return
 * type. Each invocation builds a fresh Context from the response headers and the environment
 * values cached here, and sets the trace id into the process environment before the handler runs.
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
import com.melravo.trace.lambda.core.util.LambdaUtils;
import com.melravo.trace.lambda.thirdparty.lambdainternal.events.EventConfiguration;
import com.melravo.trace.lambda.thirdparty.lambdainternal.serializerfactories.JacksonFactory;
import com.melravo.trace.lambda.thirdparty.lambdainternal.serializerfactories.PojoSerializerFactory;
import com.melravo.trace.thirdparty.com.fasterxml.jackson.databind.ObjectMapper;
import com.melravo.trace.thirdparty.org.json.JSONArray;
import com.melravo.trace.thirdparty.org.json.JSONObject;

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

public class CustomRuntimeHandler {
    /**
     * Host and port of the Runtime API, taken from the environment; every endpoint URL below is
     * built from it once, at class load.
     */
    private static final String AWS_LAMBDA_RUNTIME_API = System.getenv("AWS_LAMBDA_RUNTIME_API");
    private static final String INIT_ERROR_URL = "http://" + AWS_LAMBDA_RUNTIME_API + "/2018-06-01/runtime/init/error";
    private static final String NEXT_INVOCATION_URL = "http://" + AWS_LAMBDA_RUNTIME_API + "/2018-06-01/runtime/invocation/next";
    /**
     * The $INVOCATION_ID placeholder is replaced with the request id of each invocation before
     * posting; this constant itself is never changed.
     */
    private static final String INVOCATION_RESPONSE_URL = "http://" + AWS_LAMBDA_RUNTIME_API + "/2018-06-01/runtime/invocation/$INVOCATION_ID/response";
    private static final String INVOCATION_ERROR_URL = "http://" + AWS_LAMBDA_RUNTIME_API + "/2018-06-01/runtime/invocation/$INVOCATION_ID/error";

    private static final String AWS_LAMBDA_FUNCTION_NAME = System.getenv("AWS_LAMBDA_FUNCTION_NAME");
    /**
     * Falls back to parsing the version out of the log stream name when the version variable is
     * unset; see getFunctionVersion.
     */
    private static final String AWS_LAMBDA_FUNCTION_VERSION = getFunctionVersion();
    /**
     * Parsed while the class loads, before the static block's try runs; a missing or non-numeric
     * value makes class initialization fail.
     */
    private static final int AWS_LAMBDA_FUNCTION_MEMORY_SIZE = Integer.parseInt(System.getenv("AWS_LAMBDA_FUNCTION_MEMORY_SIZE"));
    private static final String AWS_LAMBDA_LOG_GROUP_NAME = System.getenv("AWS_LAMBDA_LOG_GROUP_NAME");
    private static final String AWS_LAMBDA_LOG_STREAM_NAME = System.getenv("AWS_LAMBDA_LOG_STREAM_NAME");
    /**
     * Container start time in epoch milliseconds; used for the start log line and for the
     * time-since-start figure on the first request.
     */
    private static final long AWS_LAMBDA_INIT_TIME = Long.parseLong(System.getenv("AWS_LAMBDA_INIT_TIME"));

    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

    /**
     * Built once by init in the static block and shared by every iteration of main.
     */
    private static final HandlerInvoker handlerInvoker;
    /**
     * 0 means DEBUG, 1 INFO, 2 WARN, 3 ERROR; a message is printed when logLevel is at or below
     * its own level.
     */
    private static final int logLevel;
    /**
     * Counts invocations handled so far, successful or failed; it is read only to spot the first
     * request.
     */
    private static long requestCount = 0;

    static {
        try {
            String logLevelName = System.getenv("MELRAVO_LAMBDA_CR_LOG_LEVEL");
            // With no variable set, Integer.MAX_VALUE is above every threshold, so no log line is
            // printed at all.
            int _logLevel = Integer.MAX_VALUE;
            if (StringUtils.hasValue(logLevelName)) {
                if ("DEBUG".equalsIgnoreCase(logLevelName)) {
                    _logLevel = 0;
                } else if ("INFO".equalsIgnoreCase(logLevelName)) {
                    _logLevel = 1;
                } else if ("WARN".equalsIgnoreCase(logLevelName)) {
                    _logLevel = 2;
                } else if ("ERROR".equalsIgnoreCase(logLevelName)) {
                    _logLevel = 3;
                } else {
                    // An unrecognized level is reported but leaves the level at Integer.MAX_VALUE,
                    // so logging stays off.
                    System.err.println("[ERROR] Unknown log level: " + logLevelName);
                }
            }
            logLevel = _logLevel;
            // Must follow the assignment of logLevel, since the log methods read it.
            logInfo("Environment started @ " + formatTime(AWS_LAMBDA_INIT_TIME));
            // init posts its own error to the Runtime API before throwing, so wrapping here only
            // makes the class load fail afterwards.
            handlerInvoker = init();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static String formatTime(long timestamp) {
        // Renders epoch milliseconds with TIME_FORMAT, including the zone offset, such as "+0000".
        return TIME_FORMAT.format(new Date(timestamp));
    }

    private static void logDebug(String message) {
        // Example: with logLevel 1 (INFO) this test fails and debug messages are dropped, while
        // logInfo's test 1 <= 1 passes.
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

    private static void logError(Throwable error) {
        if (logLevel <= 3) {
            // Prints the message line first and then the full rendering from ExceptionUtils, both
            // to stderr.
            System.err.println("[ERROR] " + formatTime(System.currentTimeMillis()) + " " + error.getMessage());
            System.err.println(ExceptionUtils.toString(error));
        }
    }

    /**
     * Writes into the map held in the private field "m" of the map returned by System.getenv, so
     * later System.getenv calls in this process, including the handler's, see the new value.
     */
    private static void setEnv(String key, String value) {
        try {
            Map<String, String> env = System.getenv();
            Field field = env.getClass().getDeclaredField("m");
            field.setAccessible(true);
            ((Map<String, String>) field.get(env)).put(key, value);
            field.setAccessible(false);
        } catch (Exception e) {
            // Any reflection failure is rethrown unchecked through sneakyThrow; in main it lands
            // in the invocation error path.
            ExceptionUtils.sneakyThrow(e);
        }
    }

    /**
     * Same reflective access as setEnv, removing the key instead of setting it.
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
     * Holds the whole response body and one value per header name, as collected by
     * sendHttpRequest.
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
     * Opens one connection, optionally writes the body, reads the whole response into memory and
     * always disconnects in finally. HttpURLConnection's getInputStream throws an IOException for
     * error statuses, so callers get an exception rather than an error body.
     */
    private static HttpResponse sendHttpRequest(String path, Map<String, String> requestHeaders, String requestMethod, boolean doInput, boolean doOutput, byte[] request) throws IOException {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod(requestMethod);
            conn.setDoInput(doInput);
            conn.setDoOutput(doOutput);

            if (requestHeaders != null) {
                // Headers are set before the output stream is opened, because the connection
                // cannot take new request properties once it is connected.
                requestHeaders.entrySet().stream().forEach(e -> conn.setRequestProperty(e.getKey(), e.getValue()));
            }

            if (doOutput) {
                OutputStream os = conn.getOutputStream();
                // A null body with doOutput true still opens the output stream, so the request
                // goes out with an empty body.
                if (request != null) {
                    os.write(request);
                    os.flush();
                }
            }

            InputStream is = conn.getInputStream();

            byte[] response = IOUtils.readAll(is);

            Map<String, String> responseHeaders = new HashMap<>();
            conn.getHeaderFields().entrySet().stream().forEach(e -> {
                String headerName = e.getKey();
                List<String> headerValues = e.getValue();
                // When a header repeats, only its last value is kept; HttpURLConnection also
                // reports the status line under a null key, which HashMap accepts.
                responseHeaders.put(headerName, headerValues.get(headerValues.size() - 1));
            });

            return new HttpResponse(response, responseHeaders);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * doOutput is false, so the request argument is never written for GET requests.
     */
    private static HttpResponse sendGetRequest(String path, Map<String, String> requestHeaders, byte[] request) throws IOException {
        return sendHttpRequest(path, requestHeaders, "GET", true, false, request);
    }

    private static HttpResponse sendPostRequest(String path, Map<String, String> requestHeaders, byte[] request) throws IOException {
        return sendHttpRequest(path, requestHeaders, "POST", true, true, request);
    }

    /**
     * Resolves the handler named in _HANDLER and wraps it in an invoker. On any failure it posts
     * the error to the init error endpoint and rethrows, so class loading fails.
     */
    private static HandlerInvoker init() throws Exception {
        try {
            // _HANDLER is the function's handler from the function configuration, as "class" or "class::method"
            String handlerName = System.getenv("_HANDLER");

            String handlerClassName;
            String handlerMethodName;

            int methodIdx = handlerName.indexOf("::");
            // Example: "pkg.MyHandler::handle" gives class "pkg.MyHandler" and method "handle";
            // without "::" the method stays null. A name that starts with "::" gives index 0 and
            // is also taken as a class name only.
            if (methodIdx > 0) {
                handlerClassName = handlerName.substring(0, methodIdx);
                handlerMethodName = handlerName.substring(methodIdx + 2);
            } else {
                handlerClassName = handlerName;
                handlerMethodName = null;
            }

            // Handlers under this package prefix are used as they are; all others get
            // LambdaSupport.initialize first and are wrapped by the invokers.
            boolean managedHandler = handlerClassName.startsWith("com.melravo.trace.lambda.");

            if (!managedHandler) {
                LambdaSupport.initialize();
            }

            Class handlerClass = ClassUtils.getClassWithException(handlerClassName);

            // The interface checks come first, so a class implementing either interface is used
            // through that interface and any "::method" part is ignored.
            if (RequestHandler.class.isAssignableFrom(handlerClass)) {
                return new RequestHandlerInvoker(handlerClass, null, managedHandler);
            } else if (RequestStreamHandler.class.isAssignableFrom(handlerClass)) {
                return new RequestStreamHandlerInvoker(handlerClass, null, managedHandler);
            } else if (methodIdx > 0) {
                List<Method> handlerMethods = new ArrayList<>();
                // The break stops at the first public method with the given name, so the list
                // holds at most one method, and overloads after it are not considered.
                for (Method method : handlerClass.getMethods()) {
                    if (method.getName().equals(handlerMethodName)) {
                        handlerMethods.add(method);
                        break;
                    }
                }

                StringBuilder errorBuilder = new StringBuilder();
                for (Method handlerMethod : handlerMethods) {
                    try {
                        // A non-void method is treated as a typed request handler; a void method
                        // goes to the stream invoker, which hands it to the proxy stream handler.
                        boolean hasReturn = !handlerMethod.getReturnType().equals(Void.TYPE);
                        if (hasReturn) {
                            return new RequestHandlerInvoker(handlerClass, handlerMethod, managedHandler);
                        } else {
                            return new RequestStreamHandlerInvoker(handlerClass, handlerMethod, managedHandler);
                        }
                    } catch (Throwable t) {
                        // A constructor failure is recorded and the loop moves on; an empty list
                        // reaches the throw below with no detail lines.
                        errorBuilder.append("- ").append(t.getMessage()).append("\n");
                    }
                }

                throw new IllegalArgumentException("No suitable handler method could be found\n" + errorBuilder.toString());
            } else {
                throw new IllegalArgumentException(String.format("Handler class must be sub-type of on of the '%s' and '%s' interfaces",
                        RequestHandler.class.getName(), RequestStreamHandler.class.getName()));
            }

        } catch (Exception e) {
            // If posting the init error fails, that IOException propagates instead of the original
            // exception.
            logError(e);
            logDebug("Sending init error to " + INIT_ERROR_URL + " ...");
            String errorResponse = errorToJson(e);
            // The double-brace map is an anonymous HashMap subclass whose initializer adds the
            // error content type.
            sendPostRequest(INIT_ERROR_URL, new HashMap<String, String>() {
                {
                    put("Content-Type", "application/vnd.aws.lambda.error+json");
                }
            }, errorResponse.getBytes());
            logDebug("Sent init error");
            throw e;
        }
    }

    /**
     * Runs forever, handling one invocation per pass; an IOException from the next-invocation or
     * error post ends main.
     */
    public static void main(String[] args) throws IOException {
        while (true) {
            logDebug("Starting loop ...");

            logDebug("Waiting next request ...");
            // Blocks until the Runtime API hands over the next event; the body is the raw event
            // and the headers carry the invocation metadata.
            HttpResponse httpResponse = sendGetRequest(NEXT_INVOCATION_URL, null, null);
            logDebug("Received next request ...");

            long requestStartTime = System.currentTimeMillis();

            String functionArn = httpResponse.headers.get("Lambda-Runtime-Invoked-Function-Arn");
            String invocationId = httpResponse.headers.get("Lambda-Runtime-Aws-Request-Id");
            // Read before the try block, so a missing deadline header throws out of main instead
            // of being posted as an invocation error.
            long invocationDeadline = Long.parseLong(httpResponse.headers.get("Lambda-Runtime-Deadline-Ms"));
            String traceId = httpResponse.headers.get("Lambda-Runtime-Trace-Id"); // if present then should be added to the env as _X_AMZN_TRACE_ID

            logInfo("Received request with id=" + invocationId + ", invocationDeadline=" + invocationDeadline +
                    (traceId != null ? ", traceId=" + traceId : "") + " to function with arn=" + functionArn);

            try {
                // Set or removed on every pass, so a trace id from the previous invocation never
                // stays visible to the next.
                if (traceId != null) {
                    setEnv("_X_AMZN_TRACE_ID", traceId);
                } else {
                    removeEnv("_X_AMZN_TRACE_ID");
                }

                logDebug("Received request: " + new String(httpResponse.response));

                byte[] response = invokeHandler(httpResponse.response, functionArn, invocationId, invocationDeadline);

                logDebug("Received response: " + new String(response));
                String responseUrl = INVOCATION_RESPONSE_URL.replace("$INVOCATION_ID", invocationId);
                logDebug("Sending response to " + responseUrl + " ...");
                sendPostRequest(responseUrl, null, response);
                logDebug("Sent response");

                long requestEndTime = System.currentTimeMillis();
                logInfo("Request handled in " + (requestEndTime - requestStartTime) + " milliseconds");
                // Only the first pass sees 0, because the finally block increments the count after
                // every pass, failed ones included.
                if (requestCount == 0) {
                    logInfo("This is the very first request to the container and " + (requestEndTime - AWS_LAMBDA_INIT_TIME) + " milliseconds have passed since the container start.");
                }
            } catch (Exception e) {
                logError(e);
                String invocationErrorUrl = INVOCATION_ERROR_URL.replace("$INVOCATION_ID", invocationId);
                logDebug("Sending invocation error to " + invocationErrorUrl + " ...");
                String errorResponse = errorToJson(e);
                sendPostRequest(invocationErrorUrl, new HashMap<String, String>() {
                    {
                        put("Content-Type", "application/vnd.aws.lambda.error+json");
                    }
                }, errorResponse.getBytes());
                logDebug("Sent invocation error");
            } finally {
                requestCount++;
            }
            logDebug("Finished loop");
        }
    }

    /**
     * Builds the Runtime API error body, for example
     * {"errorMessage":"boom","errorType":"java.lang.IllegalStateException","stackTrace":["a.B.c(B.java:10)"]};
     * a null message becomes "".
     */
    private static String errorToJson(Throwable t) {
        JSONObject errorObj = new JSONObject();
        errorObj.put("errorMessage", t.getMessage() != null ? t.getMessage() : "");
        errorObj.put("errorType", t.getClass().getName());
        JSONArray stackTraceErrorObj = new JSONArray();
        for (StackTraceElement ste : t.getStackTrace()) {
            StringBuilder sb = new StringBuilder();
            sb.append(ste.getClassName()).append(".").append(ste.getMethodName());
            if (ste.isNativeMethod()) {
                sb.append("(Native Method)");
            } else {
                String fileName = ste.getFileName();
                int lineNumber = ste.getLineNumber();
                // A negative line number means none is known, so only the file name is shown, or
                // "Unknown Source" when the file name is missing too.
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
        return errorObj.toString();
    }

    /**
     * Example: a log stream name of "x[7]abc" gives "7". A '[' at index 0 or a missing ']' leaves
     * the version null.
     */
    private static String getFunctionVersion() {
        String functionVersion = System.getenv("AWS_LAMBDA_FUNCTION_VERSION");
        if (functionVersion == null) {
            String logStreamName = System.getenv("AWS_LAMBDA_LOG_STREAM_NAME");
            if (logStreamName != null) {
                int versionStart = logStreamName.indexOf("[");
                int versionEnd = logStreamName.indexOf("]", versionStart);
                if (versionStart > 0 && versionEnd > 0) {
                    functionVersion = logStreamName.substring(versionStart + 1, versionEnd);
                }
            }
        }
        return functionVersion;
    }

    private static Context createContext(String functionArn, String invocationId, long invocationDeadline) {
        // Combines the per-invocation deadline, request id and ARN with the function values cached
        // at class load.
        return new LambdaContext(invocationDeadline, AWS_LAMBDA_FUNCTION_MEMORY_SIZE, invocationId, AWS_LAMBDA_LOG_GROUP_NAME, AWS_LAMBDA_LOG_STREAM_NAME,
                AWS_LAMBDA_FUNCTION_NAME, AWS_LAMBDA_FUNCTION_VERSION, functionArn);
    }

    private static byte[] invokeHandler(byte[] request, String functionArn, String invocationId, long invocationDeadline) throws IOException {
        return handlerInvoker.invokeHandler(request, functionArn, invocationId, invocationDeadline);
    }

    private static Object createHandler(Class handlerClass) throws Exception {
        // Requires an accessible no-argument constructor; every discovered LambdaInitListener is
        // then given the new instance before it serves any request.
        Object handler = handlerClass.newInstance();
        for (LambdaInitListener initListener : InstanceDiscovery.instancesOf(LambdaInitListener.class)) {
            initListener.onInit(handler);
        }
        return handler;
    }

    /**
     * Deserializes the event bytes into the handler's request type, calls the handler, and
     * serializes its return value with Jackson.
     */
    private static class RequestHandlerInvoker implements HandlerInvoker {
        private final RequestHandler requestHandler;
        private final PojoSerializerFactory.PojoSerializer requestSerializer;
        private final ObjectMapper objectMapper;

        private RequestHandlerInvoker(Class handlerClass, Method handlerMethod, boolean managedHandler) throws Exception {
            if (handlerMethod == null) {
                // With no method, the class itself must be a RequestHandler, since the request
                // type and the call both come from that interface.
                if (!RequestHandler.class.isAssignableFrom(handlerClass)) {
                    throw new IllegalArgumentException("When no handler method is specified, handler must be a sub-type of " + RequestHandler.class.getName());
                }
            }

            final int parameterCount = LambdaUtils.checkRequestHandlerMethod(handlerMethod);

            // The request type is the method's first parameter, or else it is derived from the
            // handler class by LambdaUtils.
            final Class<?> requestType = handlerMethod != null ? handlerMethod.getParameterTypes()[0] : LambdaUtils
                    .getRequestClass(handlerClass);

            requestSerializer = EventConfiguration.getEventSerializerFor(requestType);

            objectMapper = JacksonFactory.getInstance().getMapper();

            // Managed handlers are cast directly; other handlers are wrapped, so a named method is
            // reached through reflection.
            requestHandler = managedHandler ? (RequestHandler) createHandler(handlerClass)
                    : wrapRequestHandlerWith(createHandler(handlerClass), handlerMethod, parameterCount);
        }

        private static RequestHandler wrapRequestHandlerWith(final Object requestHandler, final Method handlerMethod, final int parameterCount) {
            // An instance that already is a LambdaRequestHandler is used as it is, without a
            // wrapper.
            if (requestHandler instanceof LambdaRequestHandler) {
                return (LambdaRequestHandler) requestHandler;
            } else {
                return new LambdaRequestHandler() {
                    @Override
                    public Object doHandleRequest(Object o, Context context) throws Exception {
                        if (handlerMethod == null) {
                            return ((RequestHandler) requestHandler).handleRequest(o, context);
                        }

                        // A one-parameter method receives only the event; otherwise the event and
                        // the Context are passed.
                        if (parameterCount == 1) {
                            return handlerMethod.invoke(requestHandler, o);
                        }

                        return handlerMethod.invoke(requestHandler, o, context);
                    }
                };
            }
        }

        @Override
        public byte[] invokeHandler(byte[] request, String functionArn, String invocationId, long invocationDeadline) {
            Context lambdaContext = createContext(functionArn, invocationId, invocationDeadline);
            Object requestObj = requestSerializer.fromJson(new ByteArrayInputStream(request));
            Object responseObj = requestHandler.handleRequest(requestObj, lambdaContext);
            ByteArrayOutputStream responseOutputStream = new ByteArrayOutputStream();
            try {
                objectMapper.writeValue(responseOutputStream, responseObj);
            } catch (IOException e) {
                // The checked IOException is rethrown unchecked, so main reports it as an
                // invocation error.
                ExceptionUtils.sneakyThrow(e);
            }
            return responseOutputStream.toByteArray();
        }
    }

    /**
     * Gives the handler the raw event bytes as a stream and returns whatever it wrote, with no
     * serialization here.
     */
    private static class RequestStreamHandlerInvoker implements HandlerInvoker {
        private final RequestStreamHandler requestStreamHandler;

        private RequestStreamHandlerInvoker(Class handlerClass, Method handlerMethod, boolean managedHandler) throws Exception {
            requestStreamHandler = managedHandler ? (RequestStreamHandler) createHandler(handlerClass)
                    : wrapRequestStreamHandler(createHandler(handlerClass), handlerMethod);
        }

        /**
         * Instances of either handler type are used as they are; any other object, including one
         * reached through a named method, is wrapped in the proxy stream handler.
         */
        private static RequestStreamHandler wrapRequestStreamHandler(final Object requestStreamHandler, final Method handlerMethod) {
            if (requestStreamHandler instanceof LambdaRequestStreamHandler) {
                return (LambdaRequestStreamHandler) requestStreamHandler;
            } else if (requestStreamHandler instanceof MelravoLambdaHandler) {
                return (MelravoLambdaHandler) requestStreamHandler;
            } else {
                return new MelravoLambdaHandler.ProxyLambdaRequestStreamHandler(requestStreamHandler, handlerMethod);
            }
        }

        @Override
        public byte[] invokeHandler(byte[] request, String functionArn, String invocationId, long invocationDeadline) throws IOException {
            Context lambdaContext = createContext(functionArn, invocationId, invocationDeadline);
            ByteArrayInputStream requestInputStream = new ByteArrayInputStream(request);
            ByteArrayOutputStream responseOutputStream = new ByteArrayOutputStream();
            requestStreamHandler.handleRequest(requestInputStream, responseOutputStream, lambdaContext);
            return responseOutputStream.toByteArray();
        }
    }

    /**
     * The one call main makes per invocation: raw event bytes in, response bytes out, with the
     * invocation metadata used for the Context.
     */
    private static interface HandlerInvoker {
        byte[] invokeHandler(byte[] request, String functionArn, String invocationId, long invocationDeadline) throws IOException;
    }
}
