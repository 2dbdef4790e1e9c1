/*
 * Every handler receives the same shared configuration instance, whose settings are all the
 * interface defaults. The handler argument is not consulted, so the result never depends on it.
 */
package com.melravo.trace.lambda.core.handler;

/**
 * Provides the configuration of the handlers that give none.
 */
public final class LambdaHandlerConfigProvider {

    @SuppressWarnings("rawtypes")
    private static final LambdaHandlerConfig DEFAULT_LAMBDA_HANDLER_CONFIG = new LambdaHandlerConfig() {
    };

    private LambdaHandlerConfigProvider() {
    }

    @SuppressWarnings("unchecked")
    public static <Req, Res> LambdaHandlerConfig<Req, Res> getDefaultLambdaHandlerConfig(LambdaHandler<Req, Res> handler) {
        return DEFAULT_LAMBDA_HANDLER_CONFIG;
    }
}
