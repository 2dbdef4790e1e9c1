/*
 * Reruns the inherited stream-handler tests through the command-line runner. It passes the class
 * name and JSON request as arguments and parses the returned JSON into the expected response type.
 */
package com.melravo.trace.lambda.core.runner;

import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.lambda.core.handler.HasId;
import com.melravo.trace.lambda.core.handler.LambdaRequestStreamHandlerTest;
import com.melravo.trace.lambda.core.handler.requeststream.LambdaRequestStreamHandler;

import java.io.IOException;

public class LocalCommandLineLambdaRunnerRequestStreamHandlerTest extends LambdaRequestStreamHandlerTest {

    @Override
    protected Object invokeRequestStreamHandler(LambdaRequestStreamHandler requestStreamHandler, Object request, Class<? extends HasId> expectedResponseClass) throws IOException {
        try {
            String responseJson = LocalCommandLineLambdaRunner.run(new String[]{requestStreamHandler.getClass().getName(), LocalCommandLineLambdaRunner.mapper.writeValueAsString(request)});
            // A null result from run is returned as null instead of being passed to readValue, so
            // the inherited test receives the null itself.
            if (responseJson == null) {
                return null;
            }
            return LocalCommandLineLambdaRunner.mapper.readValue(responseJson, expectedResponseClass);
        } catch (Throwable t) {
            ExceptionUtils.sneakyThrow(t);
            return null;
        }
    }
}
