package com.melravo.trace.lambda.core.runner;

import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.RequestStreamHandler;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melravo.trace.common.util.ClassUtils;
import com.melravo.trace.lambda.core.handler.LambdaHandler;
import com.melravo.trace.lambda.core.util.LambdaUtils;

import java.nio.charset.StandardCharsets;

/**
 * Runs a handler from the command line: <code>LocalCommandLineLambdaRunner &lt;handler class&gt; &lt;request
 * JSON&gt;</code> prints the handler's response JSON. The handler needs a public no-argument constructor.
 */
public final class LocalCommandLineLambdaRunner {

    /**
     * Shared with LocalEmbeddedLambdaRunner. Unknown properties are ignored, so request JSON may
     * carry fields the request class lacks.
     */
    public static final ObjectMapper mapper =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private LocalCommandLineLambdaRunner() {
    }

    /**
     * @param args the handler's class name and the request as JSON
     * @return the response as JSON, or null if a stream handler wrote nothing
     */
    @SuppressWarnings("unchecked")
    public static String run(String[] args) throws Exception {
        if (args.length != 2) {
            throw new IllegalArgumentException("Usage: LocalCommandLineLambdaRunner <handler class> <request JSON>");
        }
        // A handler without a public no-argument constructor fails here. Exceptions thrown by the
        // constructor pass up.
        Object handler = ClassUtils.getClassWithException(args[0]).newInstance();
        // Checked first, so a class that is both kinds of handler runs as a stream handler.
        if (handler instanceof RequestStreamHandler) {
            byte[] response = LocalEmbeddedLambdaRunner.runStreamHandler((RequestStreamHandler) handler,
                    args[1].getBytes(StandardCharsets.UTF_8));
            // An empty output gives null, which main prints as "null".
            return response.length > 0 ? new String(response, StandardCharsets.UTF_8) : null;
        }
        if (handler instanceof RequestHandler) {
            // A LambdaHandler names its request class itself. Any other class gets it from its
            // generic RequestHandler type, or Object when none is given.
            Class<?> requestClass = handler instanceof LambdaHandler
                    ? ((LambdaHandler) handler).getRequestClass() : LambdaUtils.getRequestClass(handler.getClass());
            Object response = ((RequestHandler) handler).handleRequest(mapper.readValue(args[1], requestClass),
                    LocalEmbeddedLambdaRunner.createContext(handler));
            return mapper.writeValueAsString(response);
        }
        throw new IllegalArgumentException(args[0] + " is neither a " + RequestHandler.class.getName() + " nor a "
                + RequestStreamHandler.class.getName());
    }

    public static void main(String[] args) throws Exception {
        System.out.println(run(args));
    }
}
