/*
 * Builds a Lambda context for a named function. Its deadline is the given timeout from now, 60
 * seconds by default, it has a random request id, and its log group and ARN come from the function
 * name. Messages sent through its logger are kept in logged, with byte messages decoded as UTF-8.
 */
package com.melravo.trace.lambda.core;

import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.melravo.trace.lambda.cr.LambdaContext;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Lambda context for the tests; what is logged through it is kept.
 */
public class TestContext extends LambdaContext {

    /**
     * A copy-on-write list, so messages logged from other threads are kept, and tests can iterate
     * it while logging goes on.
     */
    public final List<String> logged = new CopyOnWriteArrayList<>();

    public TestContext(String functionName) {
        this(functionName, 60000);
    }

    public TestContext(String functionName, int timeoutMillis) {
        super(System.currentTimeMillis() + timeoutMillis, 512, UUID.randomUUID().toString(),
                "/aws/lambda/" + functionName, "2026/12/12/[$LATEST]test", functionName, "$LATEST",
                "arn:aws:lambda:us-east-1:123456789012:function:" + functionName + ":live");
    }

    @Override
    public LambdaLogger getLogger() {
        // Each call returns a new logger, but every one of them adds to the same logged list.
        return new LambdaLogger() {
            @Override
            public void log(String message) {
                logged.add(message);
            }

            @Override
            public void log(byte[] message) {
                log(new String(message, StandardCharsets.UTF_8));
            }
        };
    }
}
