/*
 * Answers the "stat" control request with a snapshot of the handler's invocation and request
 * counters plus the Lambda function's identity and log locations. handleControlRequest only
 * captures the handler's stat object and the context. The map itself is built each time getValues
 * runs, and Jackson uses that map as the serialized response.
 */
package com.melravo.trace.lambda.core.handler.control.stat;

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

public class StatControlRequestHandler implements ControlRequestHandler<StatControlRequestHandler.StatControlResponse> {

  @Override
  public String getControlRequestType() {
    return "stat";
  }

  @Override
  public StatControlResponse handleControlRequest(Map<String, String> controlRequestArguments,
      Map<String, String> controlRequestProperties, LambdaHandler handler,
      LambdaContext context) throws Throwable {
    // Only the reference is kept here, and its getters are not called until getValues builds the
    // map.
    LambdaHandlerStat lambdaHandlerStat = handler.getLambdaHandlerStat();
    return new StatControlResponse(lambdaHandlerStat, context);
  }

  public static class StatControlResponse extends AbstractControlResponse {

    private final LambdaHandlerStat lambdaHandlerStat;
    private final Context context;

    public StatControlResponse(LambdaHandlerStat lambdaHandlerStat, Context context) {
      this.lambdaHandlerStat = lambdaHandlerStat;
      this.context = context;
    }

    @JsonValue
    public Map<String, Object> getValues() {
      Map<String, Object> values = new HashMap<>(16);
      // A null stat object leaves out the five counter keys, but the identity keys below are still
      // written, so readers must treat the counters as optional.
      if (lambdaHandlerStat != null) {
        values.put("invocationCount", lambdaHandlerStat.getInvocationCount());
        // Date(long) reads the stored value as milliseconds since the epoch, so a value of 0 shows
        // up as the epoch itself rather than as a missing time.
        values.put("latestInvocationTime", new Date(lambdaHandlerStat.getLatestInvocationTime()));
        values.put("requestCount", lambdaHandlerStat.getRequestCount());
        values.put("latestRequestTime", new Date(lambdaHandlerStat.getLatestRequestTime()));
        values.put("properties", lambdaHandlerStat.getProperties());
      }
      // Unlike the block above, these lines call the context directly, so a non-null context is
      // required.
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
