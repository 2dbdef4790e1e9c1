package com.melravo.trace.lambda.core.handler;

import java.util.Map;

/**
 * Statistics of a Lambda handler: the invocations it received (warmups included) and the requests it handled.
 */
public interface LambdaHandlerStat {

    /**
     * Invocations count warmups as well as requests, so the two counts can differ.
     */
    long getInvocationCount();

    long getLatestInvocationTime();

    long getRequestCount();

    long getLatestRequestTime();

    Map<String, Object> getProperties();
}
