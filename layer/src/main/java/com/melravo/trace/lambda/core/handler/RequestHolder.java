package com.melravo.trace.lambda.core.handler;

/**
 * Holds the request of an invocation once it is read.
 *
 * @param <Req> Lambda request object type
 */
public class RequestHolder<Req> {

    /**
     * Null until set, and stays null if reading the request fails.
     */
    private Req request;

    public Req getRequest() {
        return request;
    }

    public void setRequest(Req request) {
        this.request = request;
    }
}
