/*
 * Extends the AWS RequestHandler so that an implementation only writes doHandleRequest. Its
 * default handleRequest routes each call through a per-thread cached delegating wrapper that
 * applies the shared lifecycle. Statistics are read back from that same wrapper.
 */
package com.melravo.trace.lambda.core.handler.request;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.melravo.trace.common.entity.SelfAware;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.lambda.core.LambdaSupport;
import com.melravo.trace.lambda.core.handler.LambdaHandler;
import com.melravo.trace.lambda.core.handler.LambdaHandlerConfig;
import com.melravo.trace.lambda.core.handler.LambdaHandlerConfigProvider;
import com.melravo.trace.lambda.core.handler.LambdaHandlerStat;

public interface LambdaRequestHandler<Req, Res> extends LambdaHandler<Req, Res>, RequestHandler<Req, Res> {
  /**
   * Core Method for Request Handling. Offloading actual request handling to subclass.
   *
   * @param request Input Request
   * @param context Current AWS Lambda Context
   * @return Lambda Response
   */
  Res doHandleRequest(Req request, Context context) throws Exception;

  /**
   * A SelfAware request that reports itself empty counts as a warmup; any other request type never
   * does.
   */
  default boolean isWarmupRequest(Req request, Context context) {
    if (request instanceof SelfAware) {
      SelfAware selfAware = (SelfAware) request;
      return selfAware.isEmpty();
    } else {
      return false;
    }
  }

  @Override
  default LambdaHandlerConfig<Req, Res> getConfig() {
    return LambdaHandlerConfigProvider.getDefaultLambdaHandlerConfig(this);
  }

  /**
   * Returns the same wrapper for handlers that are equal, per thread, so lifecycle state persists
   * between invocations.
   */
  default DelegatedLambdaRequestHandler<Req, Res> getDelegatedRequestHandler() {
    return DelegatedLambdaRequestHandlerFactory.getDelegatedRequestHandler(this);
  }

  default Res executeHandleRequest(Req req, Context context) {
    return getDelegatedRequestHandler().handleRequest(req, context);
  }

  /**
   * When support is disabled, the wrapper is never created and doHandleRequest is called directly.
   */
  default Res handleRequest(Req req, Context context) {
    if (LambdaSupport.isDisabled()) {
      try {
        return doHandleRequest(req, context);
      } catch (Throwable t) {
        ExceptionUtils.sneakyThrow(t);
        return null;
      }
    }
    return executeHandleRequest(req, context);
  }

  /**
   * Reads the statistics gathered by the wrapper's lifecycle, since this interface keeps no state
   * of its own.
   */
  @Override
  default LambdaHandlerStat getLambdaHandlerStat() {
    return getDelegatedRequestHandler().getLambdaHandlerStat();
  }
}
