/*
 * Keeps, per thread, one DelegatedLambdaRequestHandler for each user handler, so repeated
 * invocations reuse the same wrapper and its state. A lookup first checks the last handler used on
 * this thread, then a HashMap keyed by the handler's equals and hashCode. When neither matches, it
 * builds a new wrapper from the handler's own config.
 */
package com.melravo.trace.lambda.core.handler.request;

import java.util.HashMap;
import java.util.Map;

final class DelegatedLambdaRequestHandlerFactory {
  /**
   * The repository is per thread, so the plain HashMap and the cached pair are never shared across
   * threads, and each thread builds its own wrappers.
   */
  private static final ThreadLocal<DelegatedLambdaRequestHandlerRepo> THREAD_LOCAL_HANDLER_REPO = new ThreadLocal<DelegatedLambdaRequestHandlerRepo>() {
    @Override
    protected DelegatedLambdaRequestHandlerRepo initialValue() {
      return new DelegatedLambdaRequestHandlerRepo();
    }
  };

  private DelegatedLambdaRequestHandlerFactory() {
    // Prevent object instantiation
  }

  @SuppressWarnings("unchecked")
  static <Req, Res> DelegatedLambdaRequestHandler<Req, Res> getDelegatedRequestHandler(LambdaRequestHandler<Req, Res> lambdaRequestHandler) {
    final DelegatedLambdaRequestHandlerRepo handlerRepo = THREAD_LOCAL_HANDLER_REPO.get();
    // Fast path for the common case of the same handler being invoked again on this thread.
    if (lambdaRequestHandler.equals(handlerRepo.cachedLambdaRequestHandler)) {
      return handlerRepo.cachedDelegatedLambdaRequestHandler;
    } else {
      DelegatedLambdaRequestHandler delegatedLambdaRequestHandler = handlerRepo.requestHandlerMap.get(lambdaRequestHandler);
      if (delegatedLambdaRequestHandler == null) {
        // Uses the handler's getConfig, so an override of that method takes effect.
        delegatedLambdaRequestHandler = new DelegatedLambdaRequestHandler<>(lambdaRequestHandler, lambdaRequestHandler.getConfig());
        handlerRepo.requestHandlerMap.put(lambdaRequestHandler, delegatedLambdaRequestHandler);
      }
      // Remembers this pair for the fast path on the next call.
      handlerRepo.cachedLambdaRequestHandler = lambdaRequestHandler;
      handlerRepo.cachedDelegatedLambdaRequestHandler = delegatedLambdaRequestHandler;
      return delegatedLambdaRequestHandler;
    }
  }

  private static class DelegatedLambdaRequestHandlerRepo {
    @SuppressWarnings("rawtypes")
    private Map<LambdaRequestHandler, DelegatedLambdaRequestHandler> requestHandlerMap = new HashMap<>();

    @SuppressWarnings("rawtypes")
    private LambdaRequestHandler cachedLambdaRequestHandler;

    @SuppressWarnings("rawtypes")
    private DelegatedLambdaRequestHandler cachedDelegatedLambdaRequestHandler;
  }
}
