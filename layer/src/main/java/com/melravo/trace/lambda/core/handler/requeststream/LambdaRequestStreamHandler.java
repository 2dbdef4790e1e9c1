package com.melravo.trace.lambda.core.handler.requeststream;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestStreamHandler;
import com.melravo.trace.lambda.core.handler.LambdaHandler;
import com.melravo.trace.lambda.core.handler.LambdaHandlerConfig;
import com.melravo.trace.lambda.core.handler.LambdaHandlerConfigProvider;
import com.melravo.trace.lambda.core.handler.LambdaHandlerStat;
import com.melravo.trace.lambda.core.serde.SerDe;
import com.melravo.trace.lambda.core.serde.impl.JsonSerDe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lambda request stream handler providing default serialization and de-serialization to/from JSON of request and response objects
 * respectively to fulfill {@link RequestStreamHandler} interface.
 *
 * @param <Req> Lambda request object type
 * @param <Res> Lambda response object type
 */
public interface LambdaRequestStreamHandler<Req, Res> extends LambdaHandler<Req, Res>, RequestStreamHandler {

    //--------------
    // Business logic handling
    //--------------

    Res doHandleRequest(Req request, Context context) throws Exception;


    //--------------
    // Lambda handler configuration
    //--------------

    /**
     * Provides the {@link SerDe} for reading request object from the input stream and writing response object to the output stream. JSON
     * serialization as provided by {@link JsonSerDe} is used by default.
     *
     * @return SerDe instance to be used for request and response objects
     */
    default SerDe<Req, Res> getSerDe() {
        // A new SerDe is built on every call; the delegate calls this once when it is created.
        return new JsonSerDe<>(getRequestClass());
    }

    /**
     * Provides the handler configuration.
     *
     * @return configuration for handler
     * @see LambdaHandlerConfig
     */
    @Override
    default LambdaHandlerConfig<Req, Res> getConfig() {
        return LambdaHandlerConfigProvider.getDefaultLambdaHandlerConfig(this);
    }

    /**
     * Provides the delegated handler which performs the request handling on behalf of this handler.
     *
     * @return delegated Lambda handler for this handler
     */
    default DelegatedLambdaRequestStreamHandler<Req, Res> getDelegatedRequestStreamHandler() {
        // The delegate is cached per thread, so repeated invocations reuse the same delegate and
        // its state.
        return DelegatedLambdaRequestStreamHandlerFactory.getDelegatedRequestStreamHandler(this);
    }

    @Override
    default void handleRequest(InputStream requestStream, OutputStream responseStream, Context context) throws IOException {
        // All lifecycle handling runs in the delegate, which calls back into doHandleRequest of
        // this handler.
        getDelegatedRequestStreamHandler().handleRequest(requestStream, responseStream, context);
    }


    //--------------
    // Statistics related to given request stream handler
    //--------------

    /**
     * {@inheritDoc}
     */
    @Override
    default LambdaHandlerStat getLambdaHandlerStat() {
        // Statistics live in the delegate, so calling this creates the delegate if it does not yet
        // exist on this thread.
        return getDelegatedRequestStreamHandler().getLambdaHandlerStat();
    }
}
