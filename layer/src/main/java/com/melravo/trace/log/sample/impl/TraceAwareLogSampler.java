package com.melravo.trace.log.sample.impl;

import com.melravo.trace.log.model.Log;
import com.melravo.trace.log.sample.LogSampler;

/**
 * Filters by trace id first, then by transaction id within that trace. A log lacking the id being
 * checked follows sampleNonTracedLogs, and a null log is never sampled.
 */
public class TraceAwareLogSampler implements LogSampler {

    private final String traceId;
    private final String transactionId;
    private final boolean sampleNonTracedLogs;

    public TraceAwareLogSampler(String traceId, String transactionId, boolean sampleNonTracedLogs) {
        this.traceId = traceId;
        this.transactionId = transactionId;
        this.sampleNonTracedLogs = sampleNonTracedLogs;
    }

    @Override
    public boolean isSampled(Log log) {
        if (log != null) {
            if (traceId == null) {
                if (transactionId == null) { //No trace or transaction to filter by
                    // With no filter set, every non-null log passes and sampleNonTracedLogs is
                    // ignored.
                    return true;
                } else { //Filter by transaction only
                    String logTransactionId = log.getTransactionId();
                    if (logTransactionId == null) { //Log with no association
                        return sampleNonTracedLogs;
                    } else { //Log with any association
                        return transactionId.equals(logTransactionId);
                    }
                }
            } else {
                String logTraceId = log.getTraceId();

                if (logTraceId == null) { //Log with no association
                    return sampleNonTracedLogs;
                } else { //Log with any association
                    if (traceId.equals(logTraceId)) {
                        if (transactionId == null) { //Filter by trace only
                            return true;
                        } else { //Also filter by transaction within the trace
                            String logTransactionId = log.getTransactionId();
                            if (logTransactionId == null) { //Log with no association
                                return sampleNonTracedLogs;
                            } else { //Log with any association
                                return transactionId.equals(logTransactionId);
                            }
                        }
                    } else {
                        // A different trace rejects the log even when its transaction id would
                        // match.
                        return false;
                    }
                }
            }
        }

        return false;
    }
}
