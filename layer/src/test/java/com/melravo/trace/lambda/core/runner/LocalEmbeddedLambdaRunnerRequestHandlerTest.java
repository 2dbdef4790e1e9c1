/*
 * Runs the inherited request-handler tests in the same process: each handler and request go
 * straight to LocalEmbeddedLambdaRunner.runHandler, and its result is what the tests check.
 */
package com.melravo.trace.lambda.core.runner;

import com.melravo.trace.lambda.core.handler.HasId;
import com.melravo.trace.lambda.core.handler.LambdaRequestHandlerTest;
import com.melravo.trace.lambda.core.handler.request.LambdaRequestHandler;

public class LocalEmbeddedLambdaRunnerRequestHandlerTest extends LambdaRequestHandlerTest {

    @Override
    protected Object invokeRequestHandler(LambdaRequestHandler requestHandler, Object request, Class<? extends HasId> responseClass) {
        return LocalEmbeddedLambdaRunner.runHandler(requestHandler, request);
    }

}
