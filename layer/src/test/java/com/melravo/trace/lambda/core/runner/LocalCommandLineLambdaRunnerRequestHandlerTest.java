/*
 * Reruns the inherited request-handler tests through the command-line runner. The handler's class
 * name and the request as JSON are passed as two string arguments, and the JSON that run returns
 * is read back into the expected response class.
 */
package com.melravo.trace.lambda.core.runner;

import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.lambda.core.handler.HasId;
import com.melravo.trace.lambda.core.handler.LambdaRequestHandlerTest;
import com.melravo.trace.lambda.core.handler.request.LambdaRequestHandler;

public class LocalCommandLineLambdaRunnerRequestHandlerTest extends LambdaRequestHandlerTest {

    @Override
    protected Object invokeRequestHandler(LambdaRequestHandler requestHandler, Object request, Class<? extends HasId> expectedResponseClass) {
        try {
            String responseJson = LocalCommandLineLambdaRunner.run(new String[]{requestHandler.getClass().getName(), LocalCommandLineLambdaRunner.mapper.writeValueAsString(request)});
            return LocalCommandLineLambdaRunner.mapper.readValue(responseJson, expectedResponseClass);
        } catch (Throwable t) {
            // Rethrows any failure, checked or not, unchanged, so the inherited test sees the
            // original error. The return below exists only because the method must return a value.
            ExceptionUtils.sneakyThrow(t);
            return null;
        }
    }

}
