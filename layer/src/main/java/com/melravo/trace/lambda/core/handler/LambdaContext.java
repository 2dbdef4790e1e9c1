package com.melravo.trace.lambda.core.handler;

import com.amazonaws.services.lambda.runtime.ClientContext;
import com.amazonaws.services.lambda.runtime.CognitoIdentity;
import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.lambda.core.util.LambdaUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The context of one invocation of a handler: the Lambda runtime's {@link Context}, to which every {@link Context}
 * method is handed on, and the state of the invocation.
 */
public class LambdaContext implements Context {

    /**
     * Every Context method is handed on to this wrapped context; this class adds only the state of
     * the invocation.
     */
    private final Context context;
    /**
     * Fields are volatile and the map is concurrent, so a value set on one thread is seen by reads
     * on any other thread.
     */
    private final Map<String, Object> tempProperties = new ConcurrentHashMap<>();
    private volatile Object request;
    private volatile Object response;
    private volatile Throwable error;
    private volatile Throwable thrownError;
    /**
     * Timestamps, size and flags stay 0 or false, and request, response and errors stay null,
     * until a setter is called.
     */
    private volatile long requestStartTimestamp;
    private volatile long requestFinishTimestamp;
    private volatile long requestSize;
    private volatile boolean preInitialized;
    private volatile boolean preWarmedUp;

    protected LambdaContext(Context context) {
        this.context = context;
    }

    /**
     * The request stays null until setRequest is called.
     */
    public static LambdaContext create(Context context, LambdaHandler handler) {
        return create(context, handler, null);
    }

    /**
     * @param context the Lambda runtime's context of the invocation
     * @param handler the handler of the invocation
     * @param request the request of the invocation, if it is already read
     * @return a new context for the invocation
     */
    public static LambdaContext create(Context context, LambdaHandler handler, Object request) {
        LambdaContext lambdaContext = new LambdaContext(context);
        lambdaContext.setRequest(request);
        return lambdaContext;
    }

    /**
     * @return the Lambda runtime's context
     */
    public Context getContext() {
        return context;
    }

    @Override
    public String getAwsRequestId() {
        return context.getAwsRequestId();
    }

    @Override
    public String getLogGroupName() {
        return context.getLogGroupName();
    }

    @Override
    public String getLogStreamName() {
        return context.getLogStreamName();
    }

    @Override
    public String getFunctionName() {
        return context.getFunctionName();
    }

    @Override
    public String getFunctionVersion() {
        return context.getFunctionVersion();
    }

    @Override
    public String getInvokedFunctionArn() {
        return context.getInvokedFunctionArn();
    }

    @Override
    public CognitoIdentity getIdentity() {
        return context.getIdentity();
    }

    @Override
    public ClientContext getClientContext() {
        return context.getClientContext();
    }

    @Override
    public int getRemainingTimeInMillis() {
        return context.getRemainingTimeInMillis();
    }

    @Override
    public int getMemoryLimitInMB() {
        return context.getMemoryLimitInMB();
    }

    @Override
    public LambdaLogger getLogger() {
        return context.getLogger();
    }

    /**
     * Each of these is worked out by LambdaUtils from the wrapped context on every call; nothing
     * is cached here.
     */
    public String getAccountId() {
        return LambdaUtils.getAccountId(context);
    }

    public String getAlias() {
        return LambdaUtils.getAlias(context);
    }

    public String getInstanceId() {
        return LambdaUtils.getInstanceId(context);
    }

    public Object getRequest() {
        return request;
    }

    public void setRequest(Object request) {
        this.request = request;
    }

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    /**
     * @return the error that the handling of the request ended with
     */
    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    /**
     * @return the error thrown to the Lambda runtime
     */
    public Throwable getThrownError() {
        return thrownError;
    }

    public void setThrownError(Throwable thrownError) {
        this.thrownError = thrownError;
    }

    public long getRequestStartTimestamp() {
        return requestStartTimestamp;
    }

    public void setRequestStartTimestamp(long requestStartTimestamp) {
        this.requestStartTimestamp = requestStartTimestamp;
    }

    public long getRequestFinishTimestamp() {
        return requestFinishTimestamp;
    }

    public void setRequestFinishTimestamp(long requestFinishTimestamp) {
        this.requestFinishTimestamp = requestFinishTimestamp;
    }

    public long getRequestSize() {
        return requestSize;
    }

    public void setRequestSize(long requestSize) {
        this.requestSize = requestSize;
    }

    public boolean isPreInitialized() {
        return preInitialized;
    }

    public void setPreInitialized(boolean preInitialized) {
        this.preInitialized = preInitialized;
    }

    public boolean isPreWarmedUp() {
        return preWarmedUp;
    }

    public void setPreWarmedUp(boolean preWarmedUp) {
        this.preWarmedUp = preWarmedUp;
    }

    /**
     * Puts a property that lives as long as this invocation, unless it is already there.
     *
     * @return the value the property already had, or null if it was put now
     */
    public Object addTempPropertyIfAbsent(String name, Object value) {
        // The check and the put are one atomic step, so only one of two racing callers gets null
        // back. A null name or value throws NullPointerException, since the map is a
        // ConcurrentHashMap. Properties are never removed here; they go when the context is
        // dropped.
        return tempProperties.putIfAbsent(name, value);
    }

    public void log(Throwable error) {
        // Logs through the runtime's logger with an [ERROR] prefix, so the entry can be told apart
        // from plain output.
        getLogger().log("[ERROR] " + ExceptionUtils.toString(error));
    }

    public void log(String message, Throwable error) {
        // The message comes first, then the error on its own line.
        getLogger().log("[ERROR] " + message + "\n" + ExceptionUtils.toString(error));
    }
}
