/*
 * A sample RequestHandler that takes and returns the same bean type, turning a name into a
 * greeting message and rejecting a missing or empty name.
 */
package com.melravo.trace.examples;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestHandler;

/**
 * An example user function: greets the name it is given, and fails when it is given none.
 */
public class GreetingHandler implements RequestHandler<GreetingHandler.Greeting, GreetingHandler.Greeting> {

    /**
     * A mutable bean with a default constructor and getter and setter pairs, used for both the
     * request and the response; only name is read from the request.
     */
    public static class Greeting {

        private String name;
        private String message;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    @Override
    public Greeting handleRequest(Greeting request, Context context) {
        // Both null and "" throw, while the name Ada gives the message "Hello, Ada!".
        if (request.getName() == null || request.getName().isEmpty()) {
            throw new IllegalArgumentException("No name to greet");
        }
        Greeting greeting = new Greeting();
        greeting.setName(request.getName());
        greeting.setMessage("Hello, " + request.getName() + "!");
        return greeting;
    }
}
