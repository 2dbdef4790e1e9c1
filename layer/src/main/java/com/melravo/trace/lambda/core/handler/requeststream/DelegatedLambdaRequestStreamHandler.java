/*
 * Wraps a user LambdaRequestStreamHandler so the request lifecycle in
 * BaseLambdaRequestStreamHandler can run on its behalf, while the business call and warmup
 * callback go back to the wrapped handler. The base constructor calls getRequestClass() before
 * this class's field is assigned, so each constructor hands the wrapped handler over in two steps.
 * First, a static getLambdaHandlerConfig helper, evaluated as a super argument, stores the handler
 * in a thread-local. Then the constructor body assigns the field and clears the thread-local.
 * getRequestStreamHandler reads the field first and the thread-local second, so it works both
 * during and after construction.
 */
package com.melravo.trace.lambda.core.handler.requeststream;

import com.amazonaws.services.lambda.runtime.Context;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaHandler;
import com.melravo.trace.lambda.core.handler.LambdaHandlerConfig;
import com.melravo.trace.lambda.core.handler.LambdaHandlerConfigProvider;
import com.melravo.trace.lambda.core.handler.plugin.LambdaHandlerPlugin;
import com.melravo.trace.lambda.core.serde.SerDe;

import java.util.List;

/**
 * [Internal]
 *
 * Delegated lambda handler intended for delivering the request handling to the wrapped {@link LambdaRequestStreamHandler}
 * implementation.
 *
 * @param <Req> Lambda request object type
 * @param <Res> Lambda response object type
 */
public class DelegatedLambdaRequestStreamHandler<Req, Res> extends BaseLambdaRequestStreamHandler<Req, Res> {

    /**
     * Still null while the super constructor runs, because it is assigned only after super
     * returns.
     */
    private final LambdaRequestStreamHandler<Req, Res> requestStreamHandler;
    // Holds the wrapped handler while the super constructor runs, before the field above is assigned
    private static final ThreadLocal<LambdaRequestStreamHandler> threadLocalLambdaRequestStreamHandler = new ThreadLocal<>();

    public DelegatedLambdaRequestStreamHandler(LambdaRequestStreamHandler<Req, Res> requestStreamHandler) {
        super(getLambdaHandlerConfig(requestStreamHandler));
        this.requestStreamHandler = requestStreamHandler;
        // Once the field holds the handler, the thread-local entry is no longer needed and is
        // removed so it does not linger on the thread.
        threadLocalLambdaRequestStreamHandler.remove();
    }

    public DelegatedLambdaRequestStreamHandler(SerDe<Req, Res> serDe,
                                               LambdaRequestStreamHandler<Req, Res> requestStreamHandler) {
        // Uses the caller's SerDe but the default config that the provider derives from the
        // wrapped handler.
        super(serDe, getLambdaHandlerConfig(requestStreamHandler));
        this.requestStreamHandler = requestStreamHandler;
        threadLocalLambdaRequestStreamHandler.remove();
    }

    public DelegatedLambdaRequestStreamHandler(LambdaRequestStreamHandler<Req, Res> requestStreamHandler,
                                               LambdaHandlerConfig<Req, Res> handlerConfig) {
        // The caller's config passes through unchanged; the helper call exists only to record the
        // handler before super runs.
        super(getLambdaHandlerConfig(requestStreamHandler, handlerConfig));
        this.requestStreamHandler = requestStreamHandler;
        threadLocalLambdaRequestStreamHandler.remove();
    }

    public DelegatedLambdaRequestStreamHandler(SerDe<Req, Res> serDe,
                                               LambdaRequestStreamHandler<Req, Res> requestStreamHandler,
                                               LambdaHandlerConfig<Req, Res> handlerConfig) {
        super(serDe, getLambdaHandlerConfig(requestStreamHandler, handlerConfig));
        this.requestStreamHandler = requestStreamHandler;
        threadLocalLambdaRequestStreamHandler.remove();
    }

    @SuppressWarnings("unchecked")
    private static LambdaHandlerConfig getLambdaHandlerConfig(LambdaRequestStreamHandler requestStreamHandler) {
        // Set before returning so the handler is already in place when the super constructor
        // reaches getRequestClass().
        threadLocalLambdaRequestStreamHandler.set(requestStreamHandler);
        return LambdaHandlerConfigProvider.getDefaultLambdaHandlerConfig(requestStreamHandler);
    }

    @SuppressWarnings("unchecked")
    private static LambdaHandlerConfig getLambdaHandlerConfig(
            LambdaRequestStreamHandler requestStreamHandler, LambdaHandlerConfig handlerConfig
    ) {
        threadLocalLambdaRequestStreamHandler.set(requestStreamHandler);
        return handlerConfig;
    }

    private LambdaRequestStreamHandler<Req, Res> getRequestStreamHandler() {
        // During super construction this is null and the thread-local answers; after construction
        // the thread-local is cleared and the field answers.
        if (requestStreamHandler != null) {
            return requestStreamHandler;
        }
        return threadLocalLambdaRequestStreamHandler.get();
    }

    @Override
    protected List<LambdaHandlerPlugin<Req, Res>> getPlugins(LambdaHandler<Req, Res> lambdaHandler, LambdaHandlerConfig<Req, Res> handlerConfig) {
        // Plugins are found on the wrapped user handler's class rather than on this delegate's.
        return super.getPlugins(getRequestStreamHandler(), handlerConfig);
    }

    @Override
    protected void initPlugins(LambdaHandler<Req, Res> lambdaHandler, List<LambdaHandlerPlugin<Req, Res>> lambdaHandlerPlugins) {
        super.initPlugins(getRequestStreamHandler(), lambdaHandlerPlugins);
    }

    @Override
    public Class<Req> getRequestClass() {
        // The base constructor calls this to set requestType and build its default JsonSerDe,
        // which is why it uses the fallback lookup.
        return getRequestStreamHandler().getRequestClass();
    }

    @Override
    public void onWarmupRequest(LambdaContext context) {
        // Reads the field directly, so it relies on construction having finished.
        requestStreamHandler.onWarmupRequest(context);
    }

    @Override
    public Res doHandleRequest(Req request, Context context) throws Exception {
        return requestStreamHandler.doHandleRequest(request, context);
    }
}
