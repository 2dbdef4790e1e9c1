package com.melravo.trace.lambda.core.runner;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestStreamHandler;
import com.melravo.trace.lambda.core.handler.request.LambdaRequestHandler;
import com.melravo.trace.lambda.core.handler.requeststream.LambdaRequestStreamHandler;
import com.melravo.trace.lambda.cr.LambdaContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Runs handlers in this JVM, as Lambda would, with a local context: the handler's class name as the function name
 * and the longest timeout that Lambda allows.
 */
public final class LocalEmbeddedLambdaRunner {

    /**
     * 15 minutes, 900000 ms.
     */
    private static final long TIMEOUT = TimeUnit.MINUTES.toMillis(15);

    private LocalEmbeddedLambdaRunner() {
    }

    /**
     * @return the response of the handler to the request
     */
    @SuppressWarnings("unchecked")
    public static Object runHandler(LambdaRequestHandler requestHandler, Object request) {
        // The request object goes to the handler as it is, with no JSON round trip.
        return requestHandler.handleRequest(request, createContext(requestHandler));
    }

    /**
     * Writes the request as JSON to the handler and reads its output back.
     *
     * @return the response of the handler read as the given class, or null if it wrote nothing
     */
    public static Object runHandler(LambdaRequestStreamHandler requestStreamHandler, Object request,
                                    Class<?> responseClass) throws IOException {
        // The request goes to JSON and the output back through the shared mapper, which ignores
        // unknown properties.
        byte[] response = runStreamHandler(requestStreamHandler, LocalCommandLineLambdaRunner.mapper.writeValueAsBytes(request));
        return response.length > 0 ? LocalCommandLineLambdaRunner.mapper.readValue(response, responseClass) : null;
    }

    /**
     * All output is buffered in memory and returned whole.
     */
    static byte[] runStreamHandler(RequestStreamHandler requestStreamHandler, byte[] request) throws IOException {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        requestStreamHandler.handleRequest(new ByteArrayInputStream(request), response, createContext(requestStreamHandler));
        return response.toByteArray();
    }

    static Context createContext(Object handler) {
        // An anonymous class has an empty simple name, which leaves the names and ARN below
        // without a function name.
        String functionName = handler.getClass().getSimpleName();
        // The first argument is now plus TIMEOUT. The second is the JVM's max heap in MiB:
        // 2147483648 bytes >> 20 gives 2048.
        return new LambdaContext(System.currentTimeMillis() + TIMEOUT, (int) (Runtime.getRuntime().maxMemory() >> 20),
                UUID.randomUUID().toString(), "/aws/lambda/" + functionName, "local", functionName, "$LATEST",
                "arn:aws:lambda:local:000000000000:function:" + functionName);
    }
}
