/*
 * Plain user handlers in the three shapes the tests invoke: a typed RequestHandler, a
 * RequestStreamHandler and ordinary instance methods on Methods. Each shape delegates to the same
 * two static functions, so every form gives the same result for the same input. greet builds a
 * "Hello, <name>!" message or throws when the name is missing, and shout writes the request text
 * back in upper case.
 */
package com.melravo.trace.userfunction;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.RequestStreamHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Handlers written as a user writes them, without the framework, for the tests.
 */
public class UserHandlers {

    public static class Greeting {

        public String name;
        public String message;
    }

    /**
     * A request with a null name fails with IllegalArgumentException instead of greeting; for the
     * name "Ann" the message is "Hello, Ann!".
     */
    static Greeting greet(Greeting request) {
        if (request.name == null) {
            throw new IllegalArgumentException("No name to greet");
        }
        Greeting greeting = new Greeting();
        greeting.message = "Hello, " + request.name + "!";
        return greeting;
    }

    static void shout(InputStream requestStream, OutputStream responseStream) throws IOException {
        byte[] request = new byte[requestStream.available()];
        requestStream.read(request);
        // The text is decoded and re-encoded as UTF-8, so a request of "hi" comes back as "HI".
        responseStream.write(new String(request, StandardCharsets.UTF_8).toUpperCase().getBytes(StandardCharsets.UTF_8));
    }

    public static class Greeter implements RequestHandler<Greeting, Greeting> {

        @Override
        public Greeting handleRequest(Greeting request, Context context) {
            return greet(request);
        }
    }

    public static class Shouter implements RequestStreamHandler {

        @Override
        public void handleRequest(InputStream requestStream, OutputStream responseStream, Context context) throws IOException {
            shout(requestStream, responseStream);
        }
    }

    /**
     * Handlers named as <code>class::method</code>.
     */
    public static class Methods {

        public Greeting greet(Greeting request, Context context) {
            return UserHandlers.greet(request);
        }

        /**
         * Takes no Context, unlike greet, so the two methods cover both parameter lists.
         */
        public void shout(InputStream requestStream, OutputStream responseStream) throws IOException {
            UserHandlers.shout(requestStream, responseStream);
        }
    }
}
