/*
 * A test handler on the base request handler class that echoes the request's id into a new
 * response. It also implements the routing interface, so routing tests can pick it by its request
 * type. Request and response are plain beans whose setters return this, and the response
 * implements HasId so its id can be read without knowing its class.
 */
package com.melravo.trace.lambda.core.handler;

import com.amazonaws.services.lambda.runtime.Context;
import com.melravo.trace.lambda.core.handler.request.BaseLambdaRequestHandler;
import com.melravo.trace.lambda.core.routing.RoutingAwareLambdaHandler;

/**
 * Answers each request with a response of the same id, for the tests; routed by its request type.
 */
public class BarLambdaRequestHandler extends BaseLambdaRequestHandler<BarLambdaRequestHandler.BarRequest, BarLambdaRequestHandler.BarResponse>
        implements RoutingAwareLambdaHandler<BarLambdaRequestHandler.BarRequest, BarLambdaRequestHandler.BarResponse> {

    @Override
    public BarResponse doHandleRequest(BarRequest request, Context context) {
        // The id is copied as it is, including null, into a fresh response for each call.
        return new BarResponse().setId(request.getId());
    }

    public static class BarRequest {

        private String id;

        public String getId() {
            return id;
        }

        /**
         * Returns this so a request can be built and passed in one expression.
         */
        public BarRequest setId(String id) {
            this.id = id;
            return this;
        }
    }

    public static class BarResponse implements HasId {

        private String id;

        @Override
        public String getId() {
            return id;
        }

        /**
         * Returns this, as the request setter does, so a response can be built in one expression.
         */
        public BarResponse setId(String id) {
            this.id = id;
            return this;
        }
    }
}
