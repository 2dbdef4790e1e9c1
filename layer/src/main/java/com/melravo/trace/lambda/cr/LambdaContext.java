package com.melravo.trace.lambda.cr;

import com.amazonaws.services.lambda.runtime.ClientContext;
import com.amazonaws.services.lambda.runtime.CognitoIdentity;
import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;

import java.nio.charset.StandardCharsets;

/**
 * The {@link Context} of an invocation that a runtime of the agent's own runs: the values it was given, with the
 * time left counted down to the deadline. Its logger writes to the standard output; it has no identity and no
 * client context.
 */
public class LambdaContext implements Context {

    /**
     * One logger instance is shared by every context, so all invocations write to the same
     * standard output.
     */
    private static final LambdaLogger LOGGER = new LambdaLogger() {
        @Override
        public void log(String message) {
            // print adds no line end; a message shows up on its own line only if it carries its
            // own line break.
            System.out.print(message);
        }

        @Override
        public void log(byte[] message) {
            // Bytes are always decoded as UTF-8, whatever the platform default charset is.
            log(new String(message, StandardCharsets.UTF_8));
        }
    };

    private final long deadline;
    private final int memoryLimitInMB;
    private final String awsRequestId;
    private final String logGroupName;
    private final String logStreamName;
    private final String functionName;
    private final String functionVersion;
    private final String invokedFunctionArn;

    /**
     * @param deadline the time, in milliseconds since the epoch, by which the invocation must end
     */
    public LambdaContext(long deadline, int memoryLimitInMB, String awsRequestId, String logGroupName,
                         String logStreamName, String functionName, String functionVersion, String invokedFunctionArn) {
        this.deadline = deadline;
        this.memoryLimitInMB = memoryLimitInMB;
        this.awsRequestId = awsRequestId;
        this.logGroupName = logGroupName;
        this.logStreamName = logStreamName;
        this.functionName = functionName;
        this.functionVersion = functionVersion;
        this.invokedFunctionArn = invokedFunctionArn;
    }

    @Override
    public String getAwsRequestId() {
        return awsRequestId;
    }

    @Override
    public String getLogGroupName() {
        return logGroupName;
    }

    @Override
    public String getLogStreamName() {
        return logStreamName;
    }

    @Override
    public String getFunctionName() {
        return functionName;
    }

    @Override
    public String getFunctionVersion() {
        return functionVersion;
    }

    @Override
    public String getInvokedFunctionArn() {
        return invokedFunctionArn;
    }

    @Override
    public CognitoIdentity getIdentity() {
        return null;
    }

    @Override
    public ClientContext getClientContext() {
        return null;
    }

    @Override
    public int getRemainingTimeInMillis() {
        // The difference goes negative once the deadline has passed. A gap wider than
        // Integer.MAX_VALUE milliseconds (about 24.8 days) wraps on the int cast.
        return (int) (deadline - System.currentTimeMillis());
    }

    @Override
    public int getMemoryLimitInMB() {
        return memoryLimitInMB;
    }

    @Override
    public LambdaLogger getLogger() {
        return LOGGER;
    }
}
