package com.melravo.trace.utils.http;

import java.io.IOException;
import java.util.Map;

/**
 * HTTP client bound to one URL.
 */
public interface HttpClient {

    /**
     * @return the URL that this client sends requests to
     */
    String url();

    /**
     * Posts the given body with the given headers.
     *
     * @param body    the body of the request
     * @param headers the headers of the request
     * @return the response, to be closed by the caller
     */
    Response post(String body, Map<String, String> headers) throws IOException;
}
