package com.melravo.trace.lambda.core.handler;

import com.melravo.trace.lambda.core.handler.plugin.LambdaHandlerPlugin;

import java.util.List;

/**
 * Configuration of a Lambda handler. Every setting has a default; an implementation overrides those it changes and
 * may carry the annotations that configure plugins.
 *
 * @param <Req> Lambda request object type
 * @param <Res> Lambda response object type
 */
public interface LambdaHandlerConfig<Req, Res> {

    /**
     * @return true if the plugins are initialized on a thread of their own, not on the one creating the handler
     */
    default boolean initPlugingsAsync() {
        return false;
    }

    /**
     * @return true if the plugins are told when a request is about to time out
     */
    default boolean checkTimeout() {
        return true;
    }

    /**
     * @return how long before the Lambda timeout, in milliseconds, a request is taken as timed out
     */
    default long getTimeoutMargin() {
        // With a 3000 ms Lambda timeout, a request counts as timed out once 500 ms remain, after
        // 2500 ms. This only applies while checkTimeout is true.
        return 500L;
    }

    /**
     * @return true if the plugins listed for discovery are used
     */
    default boolean enablePluginDiscovery() {
        return true;
    }

    /**
     * @return the plugins of this configuration, in addition to the discovered and annotated ones
     */
    default List<? extends LambdaHandlerPlugin<Req, Res>> getPlugins() {
        // Null means there are no extra plugins, so callers must accept null as well as an empty
        // list.
        return null;
    }
}
