package com.melravo.trace.lambda.core.serde;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the requests of a stream handler and writes its responses.
 *
 * @param <Req> Lambda request object type
 * @param <Res> Lambda response object type
 */
public interface SerDe<Req, Res> {

    /**
     * Turns the request payload into the handler's request object.
     */
    Req readRequest(InputStream requestStream) throws IOException;

    /**
     * Writes the handler's response as the invocation's output.
     */
    void writeResponse(Res response, OutputStream responseStream) throws IOException;
}
