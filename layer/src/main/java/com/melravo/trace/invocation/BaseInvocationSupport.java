/*
 * Holds process-wide invocation reporting state: a reporter and a sampler, each picked from
 * configuration properties when the class loads and each swappable later, plus a flag that records
 * whether the trace support class can be loaded. Callers get a builder from builder(), can stamp
 * an invocation with the active trace, transaction and span ids, and then pass it to
 * reportInvocation, which runs it past the sampler before the reporter. ensureInitialized
 * registers the invocation API service implementation, at most once per successful call.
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

import org.slf4j.Logger;

public abstract class BaseInvocationSupport {

    protected static final Logger LOGGER = LoggerFactory.getLogger(BaseInvocationSupport.class);

    /**
     * The configured reporter is wrapped in a delegate so setInvocationReporter can swap the
     * target later while this final field, and anything holding it, stays the same.
     */
    protected static final DelegatedMonitoringDataReporter delegatedInvocationReporter = new DelegatedMonitoringDataReporter(
        (MonitoringDataReporter) InstanceUtils.getInstanceFromProperties(
            "melravo.invocation.report.reporter.factory", 
            "melravo.invocation.report.reporter",
            InstanceScope.GLOBAL,
            MonitoringSupport.getMonitoringDataReporter()));

    /**
     * Uses the same delegate pattern as the reporter, but the sampler is looked up from its own
     * pair of properties with no fourth argument.
     */
    protected static final DelegatedSampler delegatedInvocationSampler = new DelegatedSampler(
        (Sampler) InstanceUtils.getInstanceFromProperties(
            "melravo.invocation.sample.samplerfactory", 
            "melravo.invocation.sample.sampler", 
            InstanceScope.GLOBAL));

    protected static final boolean traceSupportEnabled;

    static {
        // Probes for the trace support class; if loading it fails, the flag stays false and every
        // getActive*Id method below returns null instead of calling into it.
        boolean traceSupportAvailable = false;
        try {
            ClassUtils.getClassWithException(TraceSupport.class.getName());
            traceSupportAvailable = true;
        }
        catch(ClassNotFoundException | NoClassDefFoundError exc) {
            // Trace support is not on the classpath
        }
        traceSupportEnabled = traceSupportAvailable;
    }

    protected static boolean initialized = false;

    protected BaseInvocationSupport() {
    }

    /**
     * Synchronized so concurrent callers register the service only once; the flag is set only
     * after doInitialize returns, so a registration that throws is retried on the next call.
     */
    public static synchronized void ensureInitialized() {
        if(!initialized) {
            doInitialize();
            initialized = true;
        }
    }

    private static void doInitialize() {
        InvocationAPI.setInvocationAPIService(new InvocationAPIServiceImpl());
    }

    /**
     * Returns the delegate wrapper itself, whereas getInvocationReporter returns the reporter
     * wrapped inside its delegate.
     */
    public static Sampler getInvocationSampler() {
        return delegatedInvocationSampler;
    }

    public static void setInvocationSampler(Sampler sampler) {
        delegatedInvocationSampler.setDelegatedSampler(sampler);
    }

    public static MonitoringDataReporter getInvocationReporter() {
        return delegatedInvocationReporter.getDelegatedMonitoringDataReporter();
    }
    
    public static void setInvocationReporter(MonitoringDataReporter invocationReporter) {
        delegatedInvocationReporter.setDelegatedMonitoringDataReporter(invocationReporter);
    }
    
    public static InvocationBuilder builder() {
        return new StandardInvocationBuilder();
    }

    public static boolean isTraceSupportEnabled() {
        return traceSupportEnabled;
    }

    public static String getActiveTraceId() {
        if(traceSupportEnabled) {
            return TraceSupport.getActiveTraceId();
        }
        return null;
    }

    public static String getActiveTransactionId() {
        if(traceSupportEnabled) {
            return TraceSupport.getActiveTransactionId();
        }
        return null;
    }

    public static String getActiveSpanId() {
        if(traceSupportEnabled) {
            return TraceSupport.getActiveSpanId();
        }
        return null;
    }

    /**
     * Copies whichever of the three active ids are present onto the invocation. The result depends
     * only on the span id: with a trace id but no span id, the trace id is still set and false is
     * returned.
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
		return false;
	}

    public static void reportInvocation(Invocation invocation) {
        reportInvocation(delegatedInvocationReporter, invocation);
    }

    /**
     * A null reporter falls back to the shared delegate; the invocation is reported only when the
     * sampler accepts it.
     */
    public static void reportInvocation(MonitoringDataReporter invocationReporter, Invocation invocation) {
        if(invocationReporter == null) {
            invocationReporter = delegatedInvocationReporter;
        }

        if(delegatedInvocationSampler == null) {
            invocationReporter.report(invocation);
        }
        else if(delegatedInvocationSampler.isSampled(invocation)) {
            invocationReporter.report(invocation);
        }
    }
}
