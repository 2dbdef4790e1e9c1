/*
 * Keeps one delegate per wrapped handler, per thread, so repeated handleRequest calls reuse the
 * same DelegatedLambdaRequestStreamHandler instead of building a new one. Each thread gets its own
 * repo, with a HashMap keyed by handler and a one-entry cache of the last pair served. A handler
 * used on two threads therefore gets two separate delegates.
 */
package com.melravo.trace.lambda.core.handler.requeststream;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory providing the delegation mechanism with ThreadLocal cache of handlers.
 */
final class DelegatedLambdaRequestStreamHandlerFactory {

    private static final ThreadLocal<DelegatedLambdaRequestStreamHandlerRepo> THREAD_LOCAL_HANDLER_REPO
            = new ThreadLocal<DelegatedLambdaRequestStreamHandlerRepo>() {
        @Override
        protected DelegatedLambdaRequestStreamHandlerRepo initialValue() {
            return new DelegatedLambdaRequestStreamHandlerRepo();
        }
    };

    private DelegatedLambdaRequestStreamHandlerFactory() {
    }

    @SuppressWarnings("unchecked")
    static <Req, Res> DelegatedLambdaRequestStreamHandler<Req, Res> getDelegatedRequestStreamHandler(
            LambdaRequestStreamHandler<Req, Res> lambdaRequestStreamHandler
    ) {
        DelegatedLambdaRequestStreamHandlerRepo handlerRepo = THREAD_LOCAL_HANDLER_REPO.get();

        // Fast path for the handler served last. The argument must not be null, because equals is
        // called on it.
        if (lambdaRequestStreamHandler.equals(handlerRepo.cachedLambdaRequestStreamHandler)) {
            return handlerRepo.cachedDelegatedLambdaRequestStreamHandler;
        }

        DelegatedLambdaRequestStreamHandler delegatedLambdaRequestStreamHandler
                = handlerRepo.requestStreamHandlerMap.get(lambdaRequestStreamHandler);

        // On a miss, the delegate is built from the handler's own getSerDe() and getConfig(). Map
        // lookup relies on the handler's equals and hashCode.
        if (delegatedLambdaRequestStreamHandler == null) {
            delegatedLambdaRequestStreamHandler
                    = new DelegatedLambdaRequestStreamHandler<>(
                            lambdaRequestStreamHandler.getSerDe(), lambdaRequestStreamHandler, lambdaRequestStreamHandler.getConfig());
            handlerRepo.requestStreamHandlerMap.put(lambdaRequestStreamHandler, delegatedLambdaRequestStreamHandler);
        }

        // Refreshed on both a map hit and a new entry, so the next call for the same handler takes
        // the fast path.
        handlerRepo.cachedLambdaRequestStreamHandler = lambdaRequestStreamHandler;
        handlerRepo.cachedDelegatedLambdaRequestStreamHandler = delegatedLambdaRequestStreamHandler;

        return delegatedLambdaRequestStreamHandler;
    }

    private static class DelegatedLambdaRequestStreamHandlerRepo {
        private Map<LambdaRequestStreamHandler, DelegatedLambdaRequestStreamHandler> requestStreamHandlerMap
                = new HashMap<LambdaRequestStreamHandler, DelegatedLambdaRequestStreamHandler>();
        private LambdaRequestStreamHandler cachedLambdaRequestStreamHandler;
        private DelegatedLambdaRequestStreamHandler cachedDelegatedLambdaRequestStreamHandler;
    }
}
