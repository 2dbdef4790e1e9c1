package com.melravo.trace.lambda.core.handler.plugin;

import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaHandler;
import com.melravo.trace.lambda.core.handler.LambdaHandlerConfig;
import com.melravo.trace.lambda.core.handler.ResponseHolder;

/**
 * A plugin of Lambda handlers: hooks called through the life of a handler and of each of its requests. Every hook
 * does nothing by default.
 *
 * @param <Req> Lambda request object type
 * @param <Res> Lambda response object type
 */
public interface LambdaHandlerPlugin<Req, Res> {

    /**
     * @return the name of the plugin; a plugin replaces another of the same name
     */
    String name();

    /**
     * @return the order of the plugin; the lower order comes first
     */
    default int order() {
        // Plugins left at the default tie at 0, and their order relative to each other is not
        // defined.
        return 0;
    }

    default boolean isEnabled() {
        // A disabled plugin is dropped when the plugin list is built and is never called.
        return true;
    }

    default void onInstantiate(LambdaHandler<Req, Res> handler, LambdaHandlerConfig<Req, Res> config, long instantiationTimestamp) {
    }

    default void beforeInit(LambdaHandler<Req, Res> handler, LambdaHandlerConfig<Req, Res> config) {
    }

    default void onInit(LambdaHandler<Req, Res> handler, LambdaHandlerConfig<Req, Res> config) {
    }

    default void afterInit(LambdaHandler<Req, Res> handler, LambdaHandlerConfig<Req, Res> config) {
    }

    default void onInitError(LambdaHandler<Req, Res> handler, LambdaHandlerConfig<Req, Res> config, Throwable error) {
    }

    default void onInitExit(LambdaHandler<Req, Res> handler, LambdaHandlerConfig<Req, Res> config) {
    }

    default void onStart(LambdaHandler<Req, Res> handler, LambdaContext context) {
    }

    /**
     * @return false to skip the handling of the request; the response is then taken from the holder
     */
    default boolean onRequest(LambdaHandler<Req, Res> handler, Req request, LambdaContext context, ResponseHolder responseHolder) {
        // Returning true lets the request go on to business handling.
        return true;
    }

    default void onResponse(LambdaHandler<Req, Res> handler, Res response, LambdaContext context) {
    }

    /**
     * @return false to swallow the error; the response is then taken from the holder
     */
    default boolean onError(LambdaHandler<Req, Res> handler, Req request, LambdaContext context, Throwable error,
                            ResponseHolder responseHolder) {
        // Returning true lets the error go on to be rethrown.
        return true;
    }

    default void onErrorThrow(LambdaHandler<Req, Res> handler, Req request, LambdaContext context, Throwable error) {
    }

    default void onFinish(LambdaHandler<Req, Res> handler, LambdaContext context) {
    }

    /**
     * Called last for each request, after the invocation completed.
     */
    default void finalize(LambdaHandler<Req, Res> handler, LambdaContext context) {
    }

    default void onTimeout(LambdaHandler<Req, Res> handler, Req request, LambdaContext context, long configuredTimeout,
                           long timeSinceStart) {
    }
}
