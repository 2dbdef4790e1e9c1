/*
 * Samples a log only when its level code is at least the configured threshold: threshold 3 accepts
 * code 4 but rejects code 2, and a null log is never sampled.
 */
package com.melravo.trace.log.sample.impl;

import com.melravo.trace.log.model.Log;
import com.melravo.trace.log.sample.LogSampler;

public class LogLevelAwareLogSampler implements LogSampler {
    private final int logLevelCode;

    public LogLevelAwareLogSampler(int logLevelCode) {
        this.logLevelCode = logLevelCode;
    }

    @Override
    public boolean isSampled(Log log) {
        if (log != null) {
            return log.getLogLevelCode() >= logLevelCode;
        }

        return false;
    }
}
