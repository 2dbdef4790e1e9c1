/*
 * A test handler that implements the request stream handler interface directly, with no base
 * class, and echoes the request's id into a new response. The routing interface lets routing tests
 * pick it by its request type. Request and response are plain beans whose setters return this, and
 * the response implements HasId so tests can read its id without knowing its concrete class.
 */
package com.melravo.trace.lambda.core.handler;

import com.amazonaws.services.lambda.runtime.Context;
import com.melravo.trace.lambda.core.handler.requeststream.LambdaRequestStreamHandler;
import com.melravo.trace.lambda.core.routing.RoutingAwareLambdaHandler;

/**
 * Answers each request with a response of the same id, for the tests; routed by its request type.
 */
public class FooLambdaRequestStreamHandler implements LambdaRequestStreamHandler<FooLambdaRequestStreamHandler.FooRequest, FooLambdaRequestStreamHandler.FooResponse>,
        RoutingAwareLambdaHandler<FooLambdaRequestStreamHandler.FooRequest, FooLambdaRequestStreamHandler.FooResponse> {

    @Override
    public FooResponse doHandleRequest(FooRequest request, Context context) {
        // The id is copied as it is, including null, into a fresh response for each call.
        return new FooResponse().setId(request.getId());
    }

    public static class FooRequest {

        private String id;

        public String getId() {
            return id;
        }

        /**
         * Returns this so a request can be built and passed in one expression.
         */
        public FooRequest setId(String id) {
            this.id = id;
            return this;
        }
    }

    public static class FooResponse implements HasId {

        private String id;

        @Override
        public String getId() {
            return id;
        }

        /**
         * Returns this, matching the request setter, so a response can be built inline.
         */
        public FooResponse setId(String id) {
            this.id = id;
            return this;
        }
    }
}
