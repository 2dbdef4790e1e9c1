package com.melravo.trace.lambda.core.handler;

/**
 * Holds the response that a plugin gives when it skips the handling of a request or of its error.
 *
 * @param <Res> Lambda response object type
 */
public class ResponseHolder<Res> {

    /**
     * Null means no response was set, and the skip hooks then return null.
     */
    private Res response;

    public Res getResponse() {
        return response;
    }

    public void setResponse(Res response) {
        this.response = response;
    }
}
