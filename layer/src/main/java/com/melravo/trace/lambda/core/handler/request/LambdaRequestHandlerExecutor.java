/*
 * Runs a plain Supplier inside the request lifecycle without the caller implementing a handler
 * interface. Each thread keeps one SuppliedLambdaRequestHandler per input class. Each call
 * installs its supplier on that handler and invokes it.
 */
package com.melravo.trace.lambda.core.handler.request;

import com.amazonaws.services.lambda.runtime.Context;
import com.melravo.trace.lambda.core.LambdaSupport;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class LambdaRequestHandlerExecutor {

  private static final ThreadLocal<Map<Class, SuppliedLambdaRequestHandler>> threadLocalHandlerStore;

  static {
    // Initialization runs once, when the class is loaded and before the store exists.
    LambdaSupport.initialize();
    threadLocalHandlerStore = ThreadLocal.withInitial(HashMap::new);
  }

  private static <O, I> SuppliedLambdaRequestHandler<I, O> getHandler(I input) {
    final Map<Class, SuppliedLambdaRequestHandler> store = threadLocalHandlerStore.get();
    // A null input is grouped under Object.class, so all null inputs share one handler.
    final Class inputType = input != null ? input.getClass() : Object.class;
    SuppliedLambdaRequestHandler handler = store.get(inputType);
    if (handler == null) {
      handler = new SuppliedLambdaRequestHandler(inputType);
      store.put(inputType, handler);
    }
    return handler;
  }

  @SuppressWarnings("unchecked")
  public static <O, I> O execute(I input, Context context, Supplier<O> handler) {
    final SuppliedLambdaRequestHandler<I, O> suppliedLambdaRequestHandler = getHandler(input);
    // The supplier is replaced on every call, so the reused handler always runs the latest
    // supplier, while its statistics accumulate across calls with the same input class.
    suppliedLambdaRequestHandler.supplier = handler;
    return suppliedLambdaRequestHandler.handleRequest(input, context);
  }

}
