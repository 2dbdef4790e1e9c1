/*
 * Plays the Lambda runtime's part in the agent's child JVM. It instantiates the handler named by
 * _HANDLER, reads private agent state by reflection and prints it, then sends the JSON string from
 * its first argument through that handler. AgentIT matches each printed line, so their wording
 * must stay exactly as it is.
 */
package com.melravo.trace.lambda.bootstrap;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.RequestStreamHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;

/**
 * Does what the Lambda runtime does after the agent's premain: creates the handler named by _HANDLER and gives it
 * one request. It prints what {@link Agent#init(ClassLoader)} created.
 */
public final class AgentInitMain {

    public static void main(String[] args) throws Exception {
        // After premain, _HANDLER names the agent's wrapper, which must be a RequestStreamHandler
        // or this cast fails.
        RequestStreamHandler handler = (RequestStreamHandler) Class.forName(System.getenv("_HANDLER")).newInstance();
        Field melravoHandlerField = AgentLambdaHandler.class.getDeclaredField("melravoHandler");
        melravoHandlerField.setAccessible(true);
        Class<?> melravoHandlerClass = melravoHandlerField.get(handler).getClass();
        System.out.println("handler " + melravoHandlerClass.getName() + " from "
                + new File(melravoHandlerClass.getProtectionDomain().getCodeSource().getLocation().getFile()).getName());
        Field activatedField = Class.forName("com.melravo.trace.instrument.agent.InstrumentSupport").getDeclaredField("activated");
        activatedField.setAccessible(true);
        System.out.println("instrumentation activated " + activatedField.get(null));

        Context context = (Context) Class.forName("com.melravo.trace.lambda.cr.LambdaContext")
                .getConstructor(long.class, int.class, String.class, String.class, String.class, String.class,
                        String.class, String.class)
                .newInstance(System.currentTimeMillis() + 60000, 512, "request-1", "/aws/lambda/greeting", "local",
                        "greeting", "$LATEST", "arn:aws:lambda:local:000000000000:function:greeting");
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        // AgentIT passes "Ada" with its quotes, a JSON string, and expects the response stream to
        // hold "Hello, Ada!" in quotes.
        handler.handleRequest(new ByteArrayInputStream(args[0].getBytes("UTF-8")), response, context);
        System.out.println("response " + response.toString("UTF-8"));
    }

    /**
     * The user handler that _HANDLER names before premain swaps it out, turning Ada into Hello,
     * Ada!.
     */
    public static class GreetingHandler implements RequestHandler<String, String> {

        @Override
        public String handleRequest(String name, Context context) {
            return "Hello, " + name + "!";
        }
    }
}
