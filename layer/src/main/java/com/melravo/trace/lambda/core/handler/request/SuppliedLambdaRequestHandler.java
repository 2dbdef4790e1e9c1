/*
 * Lifecycle handler whose request class is fixed at construction and whose work is delegated to a
 * supplier that is swapped in before each invocation.
 */
package com.melravo.trace.lambda.core.handler.request;

import com.amazonaws.services.lambda.runtime.Context;

import java.util.function.Supplier;

public class SuppliedLambdaRequestHandler<Req, Res> extends BaseLambdaRequestHandler<Req, Res> {
  private final Class<Req> requestClass;
  /**
   * Package-private so the executor can set it before each call; if it is still null,
   * doHandleRequest throws a NullPointerException.
   */
  Supplier<Res> supplier;

  SuppliedLambdaRequestHandler(Class<Req> requestClass) {
    this.requestClass = requestClass;
  }

  @Override
  public Class<Req> getRequestClass() {
    return requestClass;
  }

  @Override
  public Res doHandleRequest(Req request, Context context) {
    return supplier.get();
  }
}
