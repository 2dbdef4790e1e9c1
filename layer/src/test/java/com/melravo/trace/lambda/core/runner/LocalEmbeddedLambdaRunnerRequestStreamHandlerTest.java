/*
 * Runs the inherited stream-handler tests in the same process. Unlike the request-handler variant,
 * the expected response class is passed to runHandler, since the runner rather than the test turns
 * the stream handler's output into an object.
 */
package com.melravo.trace.lambda.core.runner;

import com.melravo.trace.lambda.core.handler.HasId;
import com.melravo.trace.lambda.core.handler.LambdaRequestStreamHandlerTest;
import com.melravo.trace.lambda.core.handler.requeststream.LambdaRequestStreamHandler;

import java.io.IOException;

public class LocalEmbeddedLambdaRunnerRequestStreamHandlerTest extends LambdaRequestStreamHandlerTest {

    @Override
    protected Object invokeRequestStreamHandler(LambdaRequestStreamHandler requestStreamHandler, Object request, Class<? extends HasId> expectedResponseClass) throws IOException {
        return LocalEmbeddedLambdaRunner.runHandler(requestStreamHandler, request, expectedResponseClass);
    }

}
