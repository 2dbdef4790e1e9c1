package com.melravo.trace.lambda.core.handler;

/**
 * A response that carries the id of the request it answers.
 */
public interface HasId {

    /**
     * One type through which the tests read the id of any Foo or Bar response.
     */
    String getId();
}
