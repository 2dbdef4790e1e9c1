/*
 * Wraps a user-supplied LambdaRequestHandler so that its calls run through the base request
 * lifecycle while the actual work stays in the wrapped handler. The wrapped handler is needed
 * while the superclass constructor runs, before the field is assigned. To cover that, the static
 * config helpers, evaluated as the super() argument, park it in a thread-local, and each
 * constructor clears that thread-local once the field is set.
 */
package com.melravo.trace.lambda.core.handler.request;

import com.amazonaws.services.lambda.runtime.Context;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaHandler;
import com.melravo.trace.lambda.core.handler.LambdaHandlerConfig;
import com.melravo.trace.lambda.core.handler.LambdaHandlerConfigProvider;
import com.melravo.trace.lambda.core.handler.plugin.LambdaHandlerPlugin;

import java.util.List;

public class DelegatedLambdaRequestHandler<Req, Res> extends BaseLambdaRequestHandler<Req, Res> {

  /**
   * Holds the wrapped handler only while a constructor of this class is running on the current
   * thread.
   */
  private static final ThreadLocal<LambdaRequestHandler> threadLocalLambdaRequestHandler = new ThreadLocal<>();

  private final LambdaRequestHandler<Req, Res> requestHandler;

  public DelegatedLambdaRequestHandler(LambdaRequestHandler<Req, Res> requestHandler) {
    super(getLambdaHandlerConfig(requestHandler));
    this.requestHandler = requestHandler;
    // Cleared after construction so the thread-local does not keep the handler alive.
    threadLocalLambdaRequestHandler.remove();
  }

  public DelegatedLambdaRequestHandler(LambdaRequestHandler<Req, Res> requestHandler, LambdaHandlerConfig<Req, Res> handlerConfig) {
    super(getLambdaHandlerConfig(requestHandler, handlerConfig));
    this.requestHandler = requestHandler;
    threadLocalLambdaRequestHandler.remove();
  }

  @SuppressWarnings("rawtypes")
  private static LambdaHandlerConfig getLambdaHandlerConfig(LambdaRequestHandler requestHandler) {
    threadLocalLambdaRequestHandler.set(requestHandler);
    // The default config is derived from the wrapped handler, not from this wrapper.
    return LambdaHandlerConfigProvider.getDefaultLambdaHandlerConfig(requestHandler);
  }

  @SuppressWarnings("rawtypes")
  private static LambdaHandlerConfig getLambdaHandlerConfig(LambdaRequestHandler requestHandler, LambdaHandlerConfig handlerConfig) {
    threadLocalLambdaRequestHandler.set(requestHandler);
    return handlerConfig;
  }

  /**
   * Until the constructor assigns the field, it is still null, so any override called from the
   * superclass constructor falls back to the parked thread-local value.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private LambdaRequestHandler<Req, Res> getRequestHandler() {
    if (requestHandler != null) {
      return requestHandler;
    } else {
      return (LambdaRequestHandler<Req, Res>) threadLocalLambdaRequestHandler.get();
    }
  }

  @Override
  protected List<LambdaHandlerPlugin<Req, Res>> getPlugins(LambdaHandler<Req, Res> lambdaHandler, LambdaHandlerConfig<Req, Res> handlerConfig) {
    // Plugins are found on the wrapped user handler's class rather than on this wrapper's.
    return super.getPlugins(getRequestHandler(), handlerConfig);
  }

  /**
   * Plugins are initialized against the wrapped handler, matching how getPlugins finds them.
   */
  @Override
  protected void initPlugins(LambdaHandler<Req, Res> lambdaHandler, List<LambdaHandlerPlugin<Req, Res>> lambdaHandlerPlugins) {
    super.initPlugins(getRequestHandler(), lambdaHandlerPlugins);
  }

  @Override
  public Class<Req> getRequestClass() {
    return getRequestHandler().getRequestClass();
  }

  /**
   * These forwarders read the field directly, so they must only be called after construction.
   */
  @Override
  public boolean isWarmupRequest(Req request, Context context) {
    return requestHandler.isWarmupRequest(request, context);
  }

  @Override
  public void onWarmupRequest(LambdaContext context) {
    requestHandler.onWarmupRequest(context);
  }

  /**
   * Forwards to doHandleRequest and not handleRequest, because the interface's default
   * handleRequest routes back into this wrapper.
   */
  @Override
  public Res doHandleRequest(Req request, Context context) throws Exception {
    return requestHandler.doHandleRequest(request, context);
  }
}
