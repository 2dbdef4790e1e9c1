package com.melravo.trace.lambda.core.handler;

/**
 * Holds the context of the invocation that the current thread handles.
 */
public final class LambdaContextProvider {

    /**
     * Each thread holds its own context, so code running on another thread sees null unless the
     * context is set there too.
     */
    private static final ThreadLocal<LambdaContext> CURRENT_CONTEXT = new ThreadLocal<>();

    private LambdaContextProvider() {
    }

    public static LambdaContext getCurrentContext() {
        return CURRENT_CONTEXT.get();
    }

    /**
     * @param lambdaContext the context of the current invocation, or null when it is over
     */
    public static void setCurrentContext(LambdaContext lambdaContext) {
        if (lambdaContext != null) {
            CURRENT_CONTEXT.set(lambdaContext);
        } else {
            // Removing the entry, rather than storing null, leaves a reused thread with no
            // reference to an ended invocation.
            CURRENT_CONTEXT.remove();
        }
    }
}
