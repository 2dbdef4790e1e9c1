/*
 * Adds the write side to handler statistics: counters grow by one or by a given amount, and latest
 * times are overwritten.
 */
package com.melravo.trace.lambda.core.handler;

/**
 * {@link LambdaHandlerStat} that can be updated.
 */
public interface ModifiableLambdaHandlerStat extends LambdaHandlerStat {

    void increaseInvocationCount();

    void increaseInvocationCount(long count);

    void updateLatestInvocationTime(long time);

    void increaseRequestCount();

    void updateLatestRequestTime(long time);
}
