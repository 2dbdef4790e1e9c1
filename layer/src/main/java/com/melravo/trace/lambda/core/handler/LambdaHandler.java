package com.melravo.trace.lambda.core.handler;

import com.melravo.trace.lambda.core.util.LambdaUtils;

/**
 * Base contract of the Lambda handlers of the framework.
 *
 * @param <Req> Lambda request object type
 * @param <Res> Lambda response object type
 */
public interface LambdaHandler<Req, Res> {

    /**
     * @return the request class, by default the request type argument that the handler's class gives to
     *         {@link LambdaHandler} or to the Lambda <code>RequestHandler</code>
     */
    @SuppressWarnings("unchecked")
    default Class<Req> getRequestClass() {
        // This is looked up from the runtime class, so it follows the concrete handler class, not
        // the class that declares this method.
        return (Class<Req>) LambdaUtils.getRequestClass(getClass());
    }

    /**
     * Both warmup hooks below do nothing unless a handler overrides them.
     */
    LambdaHandlerConfig<Req, Res> getConfig();

    LambdaHandlerStat getLambdaHandlerStat();

    /**
     * Does the work of a warmup request.
     */
    default void handleWarmupRequest(LambdaContext context) {
    }

    /**
     * Called on each warmup request, after it was handled.
     */
    default void onWarmupRequest(LambdaContext context) {
    }
}
