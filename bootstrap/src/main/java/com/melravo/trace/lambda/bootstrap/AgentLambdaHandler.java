/*
 * Lambda handler that gets the real tracing handler from Agent.init, using the thread's context
 * class loader, and forwards every request stream to it unchanged.
 */
package com.melravo.trace.lambda.bootstrap;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestStreamHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lambda handler that delegates to the Melravo lambda handler created by the agent
 */
public class AgentLambdaHandler implements RequestStreamHandler {

    private final RequestStreamHandler melravoHandler;

    public AgentLambdaHandler() {
        // Agent.init throws IllegalStateException if exporting the agent jar or creating the
        // handler fails, so construction fails instead of leaving a null delegate.
        this.melravoHandler = Agent.init(Thread.currentThread().getContextClassLoader());
    }

    @Override
    public void handleRequest(InputStream inputStream, OutputStream outputStream, Context context) throws IOException {
        melravoHandler.handleRequest(inputStream, outputStream, context);
    }
}
