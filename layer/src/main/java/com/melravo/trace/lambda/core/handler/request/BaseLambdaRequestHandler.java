/*
 * Runs each Lambda invocation through a fixed hook sequence before and after the subclass's own
 * request handling. When support is enabled, handleRequest builds a LambdaContext, calls
 * beforeRequest, then ensureInitialized, then records the invocation. Warmup requests end after
 * the warmup hooks. Other requests go through onStart, then onRequest, which may skip the real
 * work, then the response or error hooks, and finally onFinish. The response holder is created per
 * invocation and lets hooks supply a result when work or an error is skipped.
 */
package com.melravo.trace.lambda.core.handler.request;

import com.amazonaws.services.lambda.runtime.Context;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.lambda.core.LambdaSupport;
import com.melravo.trace.lambda.core.handler.BaseLambdaHandler;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaHandlerConfig;
import com.melravo.trace.lambda.core.handler.ResponseHolder;

public abstract class BaseLambdaRequestHandler<Req, Res> extends BaseLambdaHandler<Req, Res> implements LambdaRequestHandler<Req, Res> {
  public BaseLambdaRequestHandler() {
    super();
  }

  public BaseLambdaRequestHandler(LambdaHandlerConfig<Req, Res> handlerConfig) {
    super(handlerConfig);
  }

  /**
   * Returns null after both warmup hooks, so onStart, onResponse and onFinish never run for a
   * warmup.
   */
  protected Res doHandleWarmupRequest(Req request, LambdaContext context) {
    handleWarmupRequest(context);
    onWarmupRequest(context);
    return null;
  }

  /**
   * Returns whatever a hook stored in the holder, cast unchecked to Res, or null if nothing was
   * stored.
   */
  protected Res onSkippedRequest(Req request, LambdaContext lambdaContext, ResponseHolder responseHolder) {
    Object res = responseHolder.getResponse();
    if (res != null) {
      return (Res) res;
    } else {
      return null;
    }
  }

  /**
   * Lets a hook that swallows an error still supply a substitute response through the holder.
   */
  protected Res onSkippedError(Req request, LambdaContext lambdaContext, Throwable error, ResponseHolder responseHolder) {
    Object res = responseHolder.getResponse();
    if (res != null) {
      return (Res) res;
    } else {
      return null;
    }
  }

  @Override
  public Res handleRequest(Req request, Context context) {
    // Disabled mode skips every hook and statistic and calls doHandleRequest directly, passing any
    // throwable to sneakyThrow.
    if (LambdaSupport.isDisabled()) {
      try {
        return doHandleRequest(request, context);
      } catch (Throwable t) {
        ExceptionUtils.sneakyThrow(t);
        return null;
      }
    }

    /* Lambda Handler Bootstrapping */
    final long start = System.currentTimeMillis();

    /* Build Core Request Context */
    final LambdaContext lambdaContext = createLambdaContext(context, request);
    // The start time is taken before the context is built, so the time passed to the invocation
    // statistic includes this bootstrapping.
    beforeRequest(lambdaContext);

    /* Initialize */
    ensureInitialized(lambdaContext);

    /* Lambda Execution */
    updateStatOnInvocation(start);
    if (isWarmupRequest(request, lambdaContext)) {
      return doHandleWarmupRequest(request, lambdaContext);
    } else {
      // Set only by the outer catch, so the finally block can tell a pending failure from a normal
      // return.
      Throwable caughtError = null;
      try {
        onStart(lambdaContext);

        /* Create Response Holder */
        final ResponseHolder responseHolder = createResponseHolder();

        /* Actual Request Handling */
        boolean skip = !onRequest(request, lambdaContext, responseHolder);

        try {
          Res result;
          // onRequest returning false skips doExecuteHandleRequest, and the result then comes from
          // the response holder.
          if (skip) {
            result = onSkippedRequest(request, lambdaContext, responseHolder);
          } else {
            result = doExecuteHandleRequest(request, lambdaContext, start);
          }
          // Reached for both normal and skipped results, but never when an error is thrown.
          onResponse(result, lambdaContext);
          return result;
        } catch (Throwable error) {
          lambdaContext.log(error);
          // An InternalError bypasses processError and onError, so no hook can swallow it;
          // onErrorThrow is notified before it is rethrown.
          if (error instanceof InternalError) {
            onErrorThrow(request, lambdaContext, error);
            ExceptionUtils.sneakyThrow(error);
          }

          // The error returned by processError, which may differ from the caught one, is what
          // onError sees and what is finally thrown.
          error = processError(lambdaContext, error);
          skip = !onError(request, lambdaContext, error, responseHolder);
          if (skip) {
            return onSkippedError(request, lambdaContext, error, responseHolder);
          } else {
            onErrorThrow(request, lambdaContext, error);
            return ExceptionUtils.sneakyThrow(error);
          }
        }
      } catch (Throwable ex) {
        caughtError = ex;
        return ExceptionUtils.sneakyThrow(ex);
      } finally {
        try {
          // If onFinish fails while an error is already propagating, the finish error is only
          // logged and the original is rethrown. If nothing failed before, the finish error
          // replaces the normal return.
          onFinish(lambdaContext);
        } catch (Throwable ex) {
          if (caughtError != null) {
            lambdaContext.log("Internal error occurred during 'finish' phase", ex);
            ExceptionUtils.sneakyThrow(caughtError);
          } else {
            ExceptionUtils.sneakyThrow(ex);
          }
        }
      }
    }
  }
}
