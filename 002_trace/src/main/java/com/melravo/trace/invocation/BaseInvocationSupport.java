/*
 * Holds process-wide state for invocation reporting: a delegating sampler and reporter built from
 * configured factories at class load, and a flag for whether TraceSupport can be loaded.
 * reportInvocation passes an invocation through the sampler to a reporter. The trace-id accessors
 * return ids only when TraceSupport is present and null otherwise, and
 * injectTraceInformationIfAvailable copies those ids onto a MutableInvocation. ensureInitialized
 * registers the invocation API service once.
 */
package com.melravo.trace.invocation;

import com.melravo.trace.api.invocation.annotations.InvocationAPI;
import com.melravo.trace.common.MonitoringSupport;
import com.melravo.trace.common.instance.InstanceScope;
import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.common.report.impl.DelegatedMonitoringDataReporter;
import com.melravo.trace.common.sample.Sampler;
import com.melravo.trace.common.sample.impl.DelegatedSampler;
import com.melravo.trace.common.util.ClassUtils;
import com.melravo.trace.common.util.InstanceUtils;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.invocation.api.InvocationAPIServiceImpl;
import com.melravo.trace.invocation.model.Invocation;
import com.melravo.trace.invocation.model.InvocationBuilder;
import com.melravo.trace.invocation.model.MutableInvocation;
import com.melravo.trace.invocation.model.impl.StandardInvocationBuilder;
import com.melravo.trace.thirdparty.org.slf4j.Logger;

public abstract class BaseInvocationSupport {
    protected static final Logger LOGGER = LoggerFactory.getLogger(BaseInvocationSupport.class);

    /**
     * Both delegates are built once, during class initialization, from configured factories. The
     * setters below swap only the inner instance, so the sampler handed out earlier sees the change;
     * getInvocationReporter hands out the current inner reporter, whose type its callers check.
     */
    protected static final DelegatedMonitoringDataReporter delegatedInvocationReporter = new DelegatedMonitoringDataReporter(InstanceUtils.getInstanceFromProperties("melravo.invocation.report.reporter.factory", "melravo.invocation.report.reporter", InstanceScope.GLOBAL, MonitoringSupport.getMonitoringDataReporter()));
    protected static final DelegatedSampler delegatedInvocationSampler = new DelegatedSampler((Sampler) InstanceUtils.getInstanceFromProperties("melravo.invocation.sample.samplerfactory", "melravo.invocation.sample.sampler", InstanceScope.GLOBAL));

    /**
     * Fixed once by the static block below and never changed afterwards.
     */
    protected static final boolean traceSupportEnabled;

    static {
        boolean traceSupportAvailable;
        try {
            // Probes for the class by name; both a missing class and one that fails to link leave
            // the flag false, and the getActive methods then return null without touching
            // TraceSupport.
            ClassUtils.getClassWithException(TraceSupport.class.getName());
            traceSupportAvailable = true;
        }
        catch (ClassNotFoundException | NoClassDefFoundError e) {
            traceSupportAvailable = false;
        }
        traceSupportEnabled = traceSupportAvailable;
    }

    protected BaseInvocationSupport() {
    }

    /**
     * Read and set inside the synchronized ensureInitialized.
     */
    protected static boolean initialized = false;

    public synchronized static void ensureInitialized() {
        if (!initialized) {
            doInitialize();
            // Set only after doInitialize returns, so a call that throws leaves the flag false and
            // the next call tries again.
            initialized = true;
        }
    }

    private static void doInitialize() {
        InvocationAPI.setInvocationAPIService(new InvocationAPIServiceImpl());
    }

    public static Sampler getInvocationSampler() {
        return delegatedInvocationSampler;
    }

    public static void setInvocationSampler(final Sampler sampler) {
        delegatedInvocationSampler.setDelegatedSampler(sampler);
    }

    public static MonitoringDataReporter getInvocationReporter() {
        return delegatedInvocationReporter.getDelegatedMonitoringDataReporter();
    }

    public static void setInvocationReporter(final MonitoringDataReporter invocationReporter) {
        delegatedInvocationReporter.setDelegatedMonitoringDataReporter(invocationReporter);
    }

    /**
     * Returns a new builder on each call, so builders are not shared between callers.
     */
    public static InvocationBuilder builder() {
        return new StandardInvocationBuilder();
    }

    public static boolean isTraceSupportEnabled() {
        return traceSupportEnabled;
    }

    /**
     * The flag check keeps TraceSupport from being referenced when it could not be loaded.
     */
    public static String getActiveTraceId() {
        if (traceSupportEnabled) {
            return TraceSupport.getActiveTraceId();
        }
        else {
            return null;
        }
    }

    public static String getActiveTransactionId() {
        if (traceSupportEnabled) {
            return TraceSupport.getActiveTransactionId();
        }
        else {
            return null;
        }
    }

    public static String getActiveSpanId() {
        if (traceSupportEnabled) {
            return TraceSupport.getActiveSpanId();
        }
        else {
            return null;
        }
    }

    /**
     * Each id is copied only when it is non-null, so existing values are never cleared. The result
     * reflects only the span id: an invocation can receive a trace id and still return false.
     */
    public static boolean injectTraceInformationIfAvailable(final MutableInvocation invocation) {
        final String traceId = getActiveTraceId();
        if (traceId != null) {
            invocation.setTraceId(traceId);
        }

        final String transactionId = getActiveTransactionId();
        if (transactionId != null) {
            invocation.setTransactionId(transactionId);
        }

        final String spanId = getActiveSpanId();
        if (spanId != null) {
            invocation.setSpanId(spanId);
            return true;
        }
        else {
            return false;
        }
    }

    public static void reportInvocation(final Invocation invocation) {
        // Goes through the delegating reporter, so the inner reporter current at the moment of the
        // call receives the invocation.
        reportInvocation(delegatedInvocationReporter, invocation);
    }

    /**
     * A null reporter falls back to the delegating reporter.
     */
    public static void reportInvocation(MonitoringDataReporter invocationReporter, final Invocation invocation) {
        if (invocationReporter == null) {
            invocationReporter = delegatedInvocationReporter;
        }

        if (delegatedInvocationSampler == null) {
            invocationReporter.report(invocation);
        }
        else if (delegatedInvocationSampler.isSampled(invocation)) {
            invocationReporter.report(invocation);
        }
    }
}
