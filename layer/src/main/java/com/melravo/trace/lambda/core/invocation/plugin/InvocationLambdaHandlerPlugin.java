/*
 * Tracks one Lambda request as an invocation record through the handler's lifecycle callbacks.
 * onRequest builds the record from the Lambda context and publishes it three ways: in the instance
 * field, in a static field that getCurrentInvocation reads, and in the generic invocation context.
 * A thrown handler error marks the record erroneous. Then onTimeout, or onFinish when no timeout
 * report has cleared the record first, adds agent tags, user tags and trace data, reports it and
 * clears the per-request tag state; both run under one mutex. finalize drops every reference
 * afterwards, and the instantiation timestamp is kept only until init exit or the first request.
 */
package com.melravo.trace.lambda.core.invocation.plugin;

import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.invocation.InvocationContext;
import com.melravo.trace.invocation.model.InvocationBuilder;
import com.melravo.trace.invocation.model.MutableInvocation;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaHandler;
import com.melravo.trace.lambda.core.handler.LambdaHandlerConfig;
import com.melravo.trace.lambda.core.handler.LambdaHandlerStat;
import com.melravo.trace.lambda.core.handler.ResponseHolder;
import com.melravo.trace.lambda.core.handler.plugin.LambdaHandlerPlugin;
import com.melravo.trace.lambda.core.invocation.InvocationSupport;
import com.melravo.trace.lambda.core.report.InvocationAwareMonitoringDataReporter;
import com.melravo.trace.lambda.core.util.LambdaUtils;

public class InvocationLambdaHandlerPlugin<Req, Res> implements LambdaHandlerPlugin<Req, Res> {
    /**
     * Static copy of the latest request's record, so static callers such as the tag support class
     * can reach it without the plugin instance; finalize sets it to null.
     */
    protected static volatile MutableInvocation currentInvocation;
    /**
     * Record of the request in progress; onTimeout sets it to null after reporting, which makes
     * onFinish skip a second report.
     */
    protected volatile MutableInvocation invocation;
    /**
     * The context of the invocation for the invocation API, which reaches the current invocation through
     * the generic invocation support.
     */
    protected volatile InvocationContext invocationContext;
    /**
     * -1 marks that no instantiation time is pending, so the request's own start timestamp is used
     * instead.
     */
    protected volatile long instantiationTimestamp = -1;

    /**
     * Guards onTimeout and onFinish so that a timeout report and a normal finish cannot interleave
     * on the same record.
     */
    protected final Object mutex = new Object();

    @Override
    public String name() {
        return "invocation";
    }


    @Override
    public int order() {
        // Integer.MIN_VALUE + 1 leaves only Integer.MIN_VALUE itself as a smaller order value.
        return Integer.MIN_VALUE + 1;
    }


    @Override
    public void onInstantiate(LambdaHandler<Req, Res> lambdaHandler, LambdaHandlerConfig<Req, Res> lambdaHandlerConfig, long instantiationTimestamp) {
        // Remembered so that a cold first request can be timed from instantiation rather than from
        // its own start.
        this.instantiationTimestamp = instantiationTimestamp;
    }


    @Override
    public void onInitExit(LambdaHandler<Req, Res> handler, LambdaHandlerConfig<Req, Res> config) {
        // After init exits, requests are timed from their own start timestamp rather than from
        // instantiation.
        this.instantiationTimestamp = -1;
    }


    @Override
    public void onStart(LambdaHandler<Req, Res> lambdaHandler, LambdaContext lambdaContext) {
        // Both tag maps are static and shared, so leftovers from a previous request are cleared
        // before this one starts.
        InvocationSupport.removeAgentTags();
        InvocationSupport.removeTags();

        if (InvocationSupport.isTraceSupportEnabled()) {
            InvocationTraceHelper.removeIncomingTraceLinks();
        }
    }


    @Override
    public boolean onRequest(LambdaHandler<Req, Res> lambdaHandler, Req request, LambdaContext lambdaContext, ResponseHolder responseHolder) {
        try {
            // Only an invocation-aware reporter is told that the invocation is starting, and it is
            // told before the record is built; other reporter types get no notice.
            MonitoringDataReporter reporter = InvocationSupport.getInvocationReporter();

            if (reporter instanceof InvocationAwareMonitoringDataReporter) {
                ((InvocationAwareMonitoringDataReporter)reporter).onInvocationStart(lambdaContext);
            }

            // The same new record goes to the instance field, the static current field and a new
            // generic context, so all three point at one record.
            invocation = createInvocation(lambdaHandler, lambdaContext);
            currentInvocation = invocation;
            invocationContext = new InvocationContext(invocation);
            com.melravo.trace.invocation.InvocationSupport.setCurrentInvocationContext(invocationContext);
        }
        finally {
            // Runs even if building fails, so an instantiation time is applied to at most one
            // request.
            instantiationTimestamp = -1;
        }

        return true;
    }


    protected MutableInvocation createInvocation(LambdaHandler<Req, Res> lambdaHandler, LambdaContext lambdaContext) {
        InvocationBuilder invocationBuilder = InvocationSupport.builder();

        invocationBuilder.withApplicationPlatform("AWS Lambda");
        invocationBuilder.withApplicationRegion(LambdaUtils.getRegion());

        // With no pending instantiation time, or for a pre-initialized or pre-warmed context, the
        // request start is used; otherwise, for example with an instantiation time of 1000 and a
        // request start of 1500, the record starts at 1000.
        if (instantiationTimestamp == -1) {
            invocationBuilder.withStartTimestamp(lambdaContext.getRequestStartTimestamp());
        }
        else if (lambdaContext.isPreInitialized() || lambdaContext.isPreWarmedUp()){
            invocationBuilder.withStartTimestamp(lambdaContext.getRequestStartTimestamp());
        }
        else {
            invocationBuilder.withStartTimestamp(instantiationTimestamp);
        }

        // Without handler stats no cold-start flag is set on the builder, but the coldstart tag
        // below still reads false.
        LambdaHandlerStat handlerStat = lambdaHandler.getLambdaHandlerStat();
        boolean coldStart = false;

        if (handlerStat != null) {
            // Any count above 1 is treated as warm; a count of 1 or less counts as cold unless the
            // context was pre-initialized or pre-warmed.
            if (handlerStat.getInvocationCount() > 1) {
                invocationBuilder.withColdStart(false);
            }
            else if (lambdaContext.isPreInitialized() || lambdaContext.isPreWarmedUp()){
                invocationBuilder.withColdStart(false);
            }
            else {
                invocationBuilder.withColdStart(true);
                coldStart = true;
            }
        }

        invocationBuilder.withTag("aws.region", LambdaUtils.getRegion());
        invocationBuilder.withTag("aws.account_no", lambdaContext.getAccountId());
        invocationBuilder.withTag("aws.lambda.name", lambdaContext.getFunctionName());
        invocationBuilder.withTag("aws.lambda.arn", lambdaContext.getInvokedFunctionArn());
        invocationBuilder.withTag("aws.lambda.log_group_name", lambdaContext.getLogGroupName());
        invocationBuilder.withTag("aws.lambda.log_stream_name", lambdaContext.getLogStreamName());
        // Uses the local flag, so this tag is true only when the builder was marked cold.
        invocationBuilder.withTag("aws.lambda.invocation.coldstart", coldStart);
        invocationBuilder.withTag("aws.lambda.invocation.request_id", lambdaContext.getAwsRequestId());
        invocationBuilder.withTag("aws.lambda.memory_limit", lambdaContext.getMemoryLimitInMB());

        // The X-Ray ids are tagged only when the environment provides them.
        String xRayTraceId = LambdaUtils.getXRayTraceIdFromEnvironmentVariable();
        if (xRayTraceId != null) {
            invocationBuilder.withTag("aws.xray.trace.id", xRayTraceId);
        }
        
        String xRaySegmentId = LambdaUtils.getXRaySegmentIdFromEnvironmentVariable();
        if (xRaySegmentId != null) {
            invocationBuilder.withTag("aws.xray.segment.id", xRaySegmentId);
        }
        
        // Used heap in megabytes: total minus free memory, divided by 1024 twice with integer
        // division, so 52,428,800 bytes gives 50. It is stored as a static agent tag and copied
        // onto the record when onTimeout or onFinish runs.
        InvocationSupport.setAgentTag("aws.lambda.invocation.memory_usage", (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024);

        MutableInvocation invocation = invocationBuilder.buildAs(MutableInvocation.class);

        // Trace information is injected first, so the AWS request id becomes the transaction id
        // only when the record still has a null or empty one after injection.
        InvocationSupport.injectTraceInformationIfAvailable(invocation);

        if (StringUtils.isNullOrEmpty(invocation.getTransactionId())) {
            invocation.setTransactionId(lambdaContext.getAwsRequestId());
        }

        return invocation;
    }


    @Override
    public void onErrorThrow(LambdaHandler<Req, Res> lambdaHandler, Req request, LambdaContext lambdaContext, Throwable error) {
        // Stored on the context even when no record exists, so the error is kept whatever the
        // state of the invocation.
        lambdaContext.setThrownError(error);

        if (invocation != null) {
            invocation.setErroneous(true);
            invocation.setErrorType(error.getClass().getName());

            String message = error.getMessage();

            // A null message becomes an empty string before it is stored, the same rule the error
            // helpers in the support class follow.
            if (message == null) {
                message = "";
            }

            invocation.setErrorMessage(message);
        }
    }


    @Override
    public void onTimeout(LambdaHandler<Req, Res> lambdaHandler, Req request, LambdaContext lambdaContext, long configuredTimeout, long timeSinceStart) {
        synchronized (mutex) {
            // Null if onRequest never ran or finalize already cleared it; nothing is reported
            // then. Cleared here once reported, so onFinish does not report it again.
            if (invocation != null) {
                // invocationContext is set in the same onRequest step as invocation and cleared
                // with it in finalize, so it is non-null here.
                invocation.setTimeout(true);

                invocation.setTag("aws.lambda.invocation.timeout", true);
                invocation.setTags(InvocationSupport.getAgentTags());

                invocation.setUserTags(InvocationSupport.getTags());
                invocation.setUserTags(invocationContext.getTags());

                if (InvocationSupport.isTraceSupportEnabled()) {
                    InvocationTraceHelper.processInvocationAccordingToTrace(invocation);
                }

                // For example, function f with timeSinceStart 3100 and configuredTimeout 3000
                // gives "Request to function f has not finished in 3100 milliseconds. Timeout for
                // the request is 3000 milliseconds".
                TimeoutError ex = new TimeoutError(String.format("Request to function %s has not finished in %d milliseconds." +
                        " Timeout for the request is %d milliseconds", lambdaContext.getFunctionName(), timeSinceStart, configuredTimeout));
                invocation.setError(ex);

                // The finally block notifies the reporter, clears tags and links, and drops the
                // record even when reporting throws, so per-request state does not carry into the
                // next request.
                try {
                    reportInvocation(lambdaHandler, lambdaContext, invocation);
                } finally {
                    MonitoringDataReporter reporter = InvocationSupport.getInvocationReporter();

                    if (reporter instanceof InvocationAwareMonitoringDataReporter) {
                        ((InvocationAwareMonitoringDataReporter) reporter).onInvocationEnd(lambdaContext);
                    }

                    InvocationSupport.removeAgentTags();
                    InvocationSupport.removeTags();

                    if (InvocationSupport.isTraceSupportEnabled()) {
                        InvocationTraceHelper.removeIncomingTraceLinks();
                    }
                    invocation = null;
                }
            }
        }
    }


    @Override
    public void onFinish(LambdaHandler<Req, Res> lambdaHandler, LambdaContext lambdaContext) {
        synchronized (mutex) {
            if (invocation != null) {
                // A finish timestamp of zero or less means none was recorded, so the current
                // wall-clock time is used.
                long finishTimestamp = lambdaContext.getRequestFinishTimestamp() > 0 ? lambdaContext.getRequestFinishTimestamp() : System.currentTimeMillis();
                invocation.setFinishTimestamp(finishTimestamp);
                // An invocation that timed out was reported and cleared by onTimeout, so this one
                // finished in time.
                invocation.setTimeout(false);

                invocation.setTag("aws.lambda.invocation.timeout", false);

                invocation.setTags(InvocationSupport.getAgentTags());

                invocation.setUserTags(InvocationSupport.getTags());
                invocation.setUserTags(invocationContext.getTags());

                if (InvocationSupport.isTraceSupportEnabled()) {
                    InvocationTraceHelper.processInvocationAccordingToTrace(invocation);
                }

                try {
                    reportInvocation(lambdaHandler, lambdaContext, invocation);
                } finally {
                    MonitoringDataReporter reporter = InvocationSupport.getInvocationReporter();

                    if (reporter instanceof InvocationAwareMonitoringDataReporter) {
                        ((InvocationAwareMonitoringDataReporter) reporter).onInvocationEnd(lambdaContext);
                    }

                    // Unlike onTimeout, this path leaves invocation set; finalize clears it later.
                    InvocationSupport.removeAgentTags();
                    InvocationSupport.removeTags();

                    if (InvocationSupport.isTraceSupportEnabled()) {
                        InvocationTraceHelper.removeIncomingTraceLinks();
                    }
                }
            }
        }
    }


    @Override
    public void finalize(LambdaHandler<Req, Res> lambdaHandler, LambdaContext lambdaContext) {
        // Clears both references to the record; the generic context is removed only if onRequest
        // created one.
        this.invocation = null;
        currentInvocation = null;
        if (invocationContext != null) {
            com.melravo.trace.invocation.InvocationSupport.removeCurrentInvocationContext();
            invocationContext = null;
        }
    }


    /**
     * Subclasses can override this hook to change how a completed record is sent; this version
     * passes the record to the invocation support.
     */
    protected void reportInvocation(LambdaHandler<Req, Res> lambdaHandler, LambdaContext lambdaContext, MutableInvocation invocation) {
        InvocationSupport.reportInvocation(invocation);
    }


    /**
     * Exception type used as the error of a timed-out record; its private constructor limits
     * creation to the enclosing plugin class.
     */
    protected static class TimeoutError extends Exception {
        private TimeoutError(String errorMessage) {
            super(errorMessage);
        }
    }


    /**
     * Static accessor that the invocation support uses; it returns null before the first onRequest
     * and after finalize.
     */
    public static MutableInvocation getCurrentInvocation() {
        return currentInvocation;
    }
}
