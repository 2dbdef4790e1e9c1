package com.melravo.trace.lambda.core.handler.requeststream;

import com.amazonaws.services.lambda.runtime.Context;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.lambda.core.LambdaSupport;
import com.melravo.trace.lambda.core.handler.BaseLambdaHandler;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaHandlerConfig;
import com.melravo.trace.lambda.core.handler.RepeatableInputStream;
import com.melravo.trace.lambda.core.handler.RequestHolder;
import com.melravo.trace.lambda.core.handler.ResponseHolder;
import com.melravo.trace.lambda.core.handler.control.ControlRequestManager;
import com.melravo.trace.lambda.core.serde.SerDe;
import com.melravo.trace.lambda.core.serde.impl.JsonSerDe;
import com.melravo.trace.lambda.core.util.LambdaUtils;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base implementation of a lambda request stream handler which provides default functionality for the input stream and output stream
 * handling (e.g. provides abstract method for handling the request and response). By default, the generic request and response objects are
 * treated as Lambda pojos and read from and written to the respective streams using JSON serialization. Default behavior can be changed by
 * overriding the method which performs actual reading from the input stream and writing to the output stream.
 *
 * @param <Req> Lambda request object type
 * @param <Res> Lambda response object type
 */
public abstract class BaseLambdaRequestStreamHandler<Req, Res> extends BaseLambdaHandler<Req, Res> implements
                                                                                                   LambdaRequestStreamHandler<Req, Res> {

    protected final Class<Req> requestType;
    protected final SerDe<Req, Res> serDe;

    /**
     * Error responses are written with Jackson directly rather than the SerDe; target auto-close
     * is off so the target stream is never closed by this mapper.
     */
    protected final ObjectMapper errorSerializer = new ObjectMapper().configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

    /**
     * getRequestClass() is called from the constructor, so overrides run before subclass fields
     * are assigned and must not depend on them.
     */
    public BaseLambdaRequestStreamHandler() {
        // Request class is needed to know how to deserialize the request
        this.requestType = getRequestClass();
        this.serDe = new JsonSerDe<>(requestType);
    }

    /**
     * The given SerDe is kept as is; requestType is still resolved from getRequestClass() for
     * other uses.
     */
    public BaseLambdaRequestStreamHandler(SerDe<Req, Res> serDe) {
        this.requestType = getRequestClass();
        this.serDe = serDe;
    }

    public BaseLambdaRequestStreamHandler(LambdaHandlerConfig<Req, Res> handlerConfig) {
        super(handlerConfig);
        // Request class is needed to know how to deserialize the request
        this.requestType = getRequestClass();
        // Calls getRequestClass() a second time instead of reusing requestType; an override should
        // return the same class on each call.
        this.serDe = new JsonSerDe<>(getRequestClass());
    }

    public BaseLambdaRequestStreamHandler(SerDe<Req, Res> serDe, LambdaHandlerConfig<Req, Res> handlerConfig) {
        super(handlerConfig);
        this.requestType = getRequestClass();
        this.serDe = serDe;
    }


    //--------------
    // Business logic handling template method hooks
    //--------------

    protected Res handleRequestInternal(Req request, LambdaContext lambdaContext, long timeStart,
                                        boolean onRequestFailed, ResponseHolder responseHolder) throws Throwable {
        // When onRequest rejected the request, the business handler is not called and any response
        // already placed in the holder is returned instead.
        Res response;

        if (onRequestFailed) {
            response = onSkippedRequest(request, lambdaContext, responseHolder);
        } else {
            response = doExecuteHandleRequest(request, lambdaContext, timeStart);
        }

        return response;
    }

    protected Object onError(Throwable error, Req request, LambdaContext lambdaContext, ResponseHolder responseHolder) {
        // The error is logged before any processing, so it is recorded even if a later hook
        // throws.
        lambdaContext.log(error);

        // Avoid any processing if the error was thrown on platform level
        if (error instanceof InternalError) {
            // InternalError bypasses processError and the skip decision: it is always rethrown
            // after onErrorThrow.
            onErrorThrow(request, lambdaContext, error);
            ExceptionUtils.sneakyThrow(error);
        }

        // Process the error before handling it
        error = processError(lambdaContext, error);

        // onError returning false means the error is swallowed and the holder's response, if any,
        // is used as the error response.
        boolean onErrorSkipped = !onError(request, lambdaContext, error, responseHolder);
        if (onErrorSkipped) {
            return onSkippedError(request, lambdaContext, error, responseHolder);
        }

        onErrorThrow(request, lambdaContext, error);
        // sneakyThrow rethrows the checked or unchecked error without wrapping; the return only
        // satisfies the compiler.
        return ExceptionUtils.sneakyThrow(error);
    }


    //--------------
    // Warmup request handling template method hooks
    //--------------

    protected boolean isWarmupRequest(InputStream requestStream, OutputStream responseStream, LambdaContext context) throws IOException {
        // available() is only an estimate of buffered bytes, so a larger payload not yet buffered
        // can also count as warmup.
        int available = requestStream.available();

        // a request stream of at most 3 bytes (e.g. only brackets [] or curly braces {}) is treated as a warmup request
        return available <= 3;
    }

    protected void doHandleWarmupRequest(InputStream requestStream, OutputStream responseStream, LambdaContext context) {
        handleWarmupRequest(context);
        onWarmupRequest(context);
    }

    /**
     * Returns null when no response was set, which doHandleRequestStream then passes to onResponse
     * and the SerDe.
     */
    protected Res onSkippedRequest(Req request, LambdaContext lambdaContext, ResponseHolder responseHolder) {
        Object result = responseHolder.getResponse();

        if (result != null) {
            return (Res) result;
        }

        return null;
    }

    protected Res onSkippedError(Req request, LambdaContext lambdaContext, Throwable error, ResponseHolder responseHolder) {
        Object result = responseHolder.getResponse();

        if (result != null) {
            return (Res) result;
        }

        return null;
    }

    //--------------
    // Control request handling template method hooks
    //--------------

    protected boolean isControlRequest(RepeatableInputStream requestStream, OutputStream responseStream, LambdaContext context)
            throws IOException {
        return ControlRequestManager.isControlRequest(requestStream);
    }

    protected void handleControlRequest(RepeatableInputStream requestStream, OutputStream responseStream, LambdaContext context)
            throws IOException {
        ControlRequestManager.handleControlRequest(requestStream, this, responseStream, context);
    }


    //--------------
    // Business logic request handling template method hooks
    //--------------

    protected void doHandleRequestStream(InputStream requestStream, OutputStream responseStream, LambdaContext context,
                                         long timeStart, RequestHolder<Req> requestHolder, ResponseHolder<Res> responseHolder)
            throws Throwable {

        // The request is stored in the holder right after reading so onError can see it if a later
        // step fails; if reading fails the holder has no request.
        Req request = serDe.readRequest(requestStream);
        requestHolder.setRequest(request);

        boolean onRequestFailed = !onRequest(request, context, responseHolder);
        Res response = handleRequestInternal(request, context, timeStart, onRequestFailed, responseHolder);

        onResponse(response, context);
        // onResponse runs before writing, so a failure there stops the response from being written
        // and goes through onError.
        serDe.writeResponse(response, responseStream);
    }



    //--------------
    // Main Lambda request handler exposed to AWS
    //--------------

    @Override
    public final void handleRequest(InputStream requestStream, OutputStream responseStream, Context context) throws IOException {
        if (LambdaSupport.isDisabled()) {
            try {
                // With support disabled, no lifecycle hooks, stats or warmup checks run; only
                // read, handle and write.
                Req request = serDe.readRequest(requestStream);

                Res response = doHandleRequest(request, context);
                serDe.writeResponse(response, responseStream);
            } catch (Throwable error) {
                ExceptionUtils.sneakyThrow(error);
            }

            return;
        }

        // Start of the request lifecycle
        long timeStart = System.currentTimeMillis();

        //--------------
        // State for in progress request handling
        //--------------
        // Prepare the lambda context
        LambdaContext lambdaContext = createLambdaContext(context, null);
        // Recorded before any reads, while available() still reflects the full request.
        lambdaContext.setRequestSize(requestStream.available());

        //--------------
        // Warmup of respective request handling
        //--------------

        // Hook to execute BEFORE request handling
        beforeRequest(lambdaContext);

        // Initialize the handler if not done yet
        ensureInitialized(lambdaContext);

        // Collect stats on invocation
        updateStatOnInvocation(timeStart);

        // Check if warmup request
        if (isWarmupRequest(requestStream, responseStream, lambdaContext)) {
            doHandleWarmupRequest(requestStream, responseStream, lambdaContext);

            return;
        }

        // Ensure the request stream is repeatable (allows re-reading and re-processing of request content)
        if (!(requestStream instanceof RepeatableInputStream)) {
            // Wrapping is needed because the control check consumes bytes that business handling
            // must read again.
            requestStream = new RepeatableInputStream(requestStream);
        }
        // Integer.MAX_VALUE keeps the mark valid however much the control check reads.
        requestStream.mark(Integer.MAX_VALUE);

        // Check if control request and handle it without further business request handling
        if (isControlRequest((RepeatableInputStream)requestStream, responseStream, lambdaContext)) {
            handleControlRequest((RepeatableInputStream)requestStream, responseStream, lambdaContext);
            return;
        }

        // Reset input stream for business request handling
        requestStream.reset();

        // Check if the request is wrapped and handle it if so
        LambdaUtils.checkAndHandleWrappedRequest((RepeatableInputStream)requestStream);


        //--------------
        // Business request handling - extraction of actual lambda request body and lambda response handler
        //--------------

        // Holder of the request of this invocation
        RequestHolder<Req> requestHolder = createRequestHolder();
        // Holder of the response of this invocation
        ResponseHolder<Res> responseHolder = createResponseHolder();

        Throwable caughtError = null;

        // Native-Lambda-model lifecycle handling
        try {
            //--------------
            // Start (execute right BEFORE REQUEST HANDLING i.e. any read operations from InputStream)
            //--------------
            // Lifecycle hook to execute BEFORE request handling
            onStart(lambdaContext);

            //--------------
            // Request handling: read request's body, handle the request and write response
            //--------------
            doHandleRequestStream(requestStream, responseStream, lambdaContext, timeStart, requestHolder, responseHolder);
        } catch (Throwable throwable) {
            // Kept so that an exception from onFinish cannot hide the original failure.
            caughtError = throwable;

            Object errorResponse = onError(throwable, requestHolder.getRequest(), lambdaContext, responseHolder);
            // A null error response leaves the output stream empty.
            if (errorResponse != null) {
                errorSerializer.writeValue(responseStream, errorResponse);
            }


        } finally {
            //--------------
            // Finish (execute right AFTER REQUEST HANDLING i.e. all the read operations from InputStream)
            //--------------
            try {
                // Lifecycle hook to execute AFTER the request handling
                onFinish(lambdaContext);
            } catch (Throwable error) {
                if (caughtError != null) {
                    // Log exception from onFinish error as well if there was already an error thrown during processing
                    lambdaContext.log("Internal error occurred during 'finish' phase", error);
                    // When both phases failed, the onFinish error is only logged and the original
                    // error is thrown.
                    ExceptionUtils.sneakyThrow(caughtError);
                } else {
                    ExceptionUtils.sneakyThrow(error);
                }
            }
        }
    }

}
