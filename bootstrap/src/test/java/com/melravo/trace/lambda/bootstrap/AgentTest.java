/*
 * Calls premain directly and checks that it moves _HANDLER's value to MELRAVO_LAMBDA_HANDLER and
 * replaces only a whole matching word in sun.java.command.
 */
package com.melravo.trace.lambda.bootstrap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AgentTest {

    private static final String COMMAND = "sun.java.command";

    // _HANDLER is com.example.UserHandler in this test's environment
    @Test
    public void premainSwapsTheHandlerAndRewritesTheCommandLineOnlyWhereItMatches() {
        // On a match the two spaces collapse to one, and UserHandlerX stays because it is not the
        // whole name.
        System.setProperty(COMMAND, "lambdainternal.AWSLambda  com.example.UserHandler com.example.UserHandlerX");
        Agent.premain(null, null);
        assertEquals(AgentLambdaHandler.class.getName(), System.getenv("_HANDLER"));
        assertEquals("com.example.UserHandler", System.getenv("MELRAVO_LAMBDA_HANDLER"));
        assertEquals("lambdainternal.AWSLambda " + AgentLambdaHandler.class.getName() + " com.example.UserHandlerX",
                System.getProperty(COMMAND));

        // No word equals the handler name here, so the command is left alone with both of its
        // spaces kept.
        System.setProperty(COMMAND, "lambdainternal.AWSLambda  other.Handler");
        Agent.premain(null, null);
        assertEquals("lambdainternal.AWSLambda  other.Handler", System.getProperty(COMMAND));
    }
}
