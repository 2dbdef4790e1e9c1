/*
 * Answers the "warmup" control request by running the handler's two warmup hooks. It then replies
 * with the same snapshot the stat request gives: invocation and request counters plus the
 * function's identity and log locations. The response keeps only the stat object and the context.
 * The map is assembled in getValues, which Jackson uses as the serialized form.
 */
package com.melravo.trace.lambda.core.handler.control.warmup;

import com.amazonaws.services.lambda.runtime.Context;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaHandler;
import com.melravo.trace.lambda.core.handler.LambdaHandlerStat;
import com.melravo.trace.lambda.core.handler.control.AbstractControlResponse;
import com.melravo.trace.lambda.core.handler.control.ControlRequestHandler;
import com.melravo.trace.lambda.core.util.LambdaUtils;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WarmupControlRequestHandler implements ControlRequestHandler<WarmupControlRequestHandler.WarmupControlResponse> {

  @Override
  public String getControlRequestType() {
    return "warmup";
  }

  @Override
  public WarmupControlResponse handleControlRequest(Map<String, String> controlRequestArguments,
      Map<String, String> controlRequestProperties, LambdaHandler handler,
      LambdaContext context) throws Throwable {
    // handleWarmupRequest runs before the onWarmupRequest callback, and an exception from either
    // escapes through the throws clause, so no response is built.
    handler.handleWarmupRequest(context);
    handler.onWarmupRequest(context);
    // The stat object is fetched only after both hooks have run, so any changes they make to it
    // can appear in the reply.
    LambdaHandlerStat lambdaHandlerStat = handler.getLambdaHandlerStat();
    return new WarmupControlResponse(lambdaHandlerStat, context);
  }

  public static class WarmupControlResponse extends AbstractControlResponse {

    private final LambdaHandlerStat lambdaHandlerStat;
    private final Context context;

    public WarmupControlResponse(LambdaHandlerStat lambdaHandlerStat, Context context) {
      this.lambdaHandlerStat = lambdaHandlerStat;
      this.context = context;
    }

    @JsonValue
    public Map<String, Object> getValues() {
      Map<String, Object> values = new HashMap<>(16);
      // With a null stat object the counter keys are absent, but the function identity keys are
      // still filled in from the context.
      if (lambdaHandlerStat != null) {
        values.put("invocationCount", lambdaHandlerStat.getInvocationCount());
        values.put("latestInvocationTime", new Date(lambdaHandlerStat.getLatestInvocationTime()));
        values.put("requestCount", lambdaHandlerStat.getRequestCount());
        values.put("latestRequestTime", new Date(lambdaHandlerStat.getLatestRequestTime()));
        values.put("properties", lambdaHandlerStat.getProperties());
      }
      // These lines call the context directly, so the context must be non-null even when the stat
      // object is null.
      values.put("instanceId", LambdaUtils.getInstanceId(context));
      values.put("functionName", context.getFunctionName());
      values.put("functionVersion", LambdaUtils.getFunctionVersion(context));
      values.put("functionAlias", LambdaUtils.getAlias(context));
      values.put("functionArn", LambdaUtils.getInvokedFunctionArn(context));
      values.put("logGroupName", context.getLogGroupName());
      values.put("logStreamName", context.getLogStreamName());
      return returnValues(values);
    }

  }
}
