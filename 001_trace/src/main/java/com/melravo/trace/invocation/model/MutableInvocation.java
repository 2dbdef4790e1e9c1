/*
 * Defines the writable side of an invocation record, pairing the read view from Invocation with
 * setters for trace and span identifiers, trace links, application platform, resource name and
 * region, start and finish timestamps, error and cold-start or timeout flags, two tag maps and
 * resources. The only behaviour it supplies itself is setError, which maps a Throwable onto the
 * separate error fields; every other member is left to implementing classes.
 */
package com.melravo.trace.invocation.model;

import com.melravo.trace.common.model.MutableApplicationAwareMonitoringData;

import java.util.Collection;
import java.util.Map;

/**
 * The invocation model for recording and storing the trace data of ongoing invocation.
 *
 * @see com.melravo.trace.invocation.InvocationSupport
 */
public interface MutableInvocation extends Invocation, MutableApplicationAwareMonitoringData {

    void setTraceId(String traceId);

    void setTransactionId(String transactionId);

    void setSpanId(String spanId);

    /**
     * Incoming and outgoing trace links have separate setters, so one direction can be replaced
     * without touching the other.
     */
    void setIncomingTraceLinks(Collection<String> traceLinks);

    void setOutgoingTraceLinks(Collection<String> traceLinks);

    void setApplicationPlatform(String applicationPlatform);

    void setApplicationResourceName(String applicationResourceName);

    void setApplicationRegion(String applicationRegion);

    void setStartTimestamp(long startTimestamp);

    void setFinishTimestamp(long finishTimestamp);

    void setErroneous(boolean erroneous);

    void setErrorType(String errorType);

    void setErrorMessage(String errorMessage);

    void setErrorCode(int errorCode);

    void setColdStart(boolean coldStart);

    void setTimeout(boolean timeout);

    /**
     * Sets erroneous, message and type but leaves the error code unchanged; t must be non-null,
     * since t.getMessage() is called on it directly.
     */
    default void setError(Throwable t) {
        setErroneous(true);
        // A null message is stored as an empty string, so the message field is never set to null
        // by this method.
        setErrorMessage(t.getMessage() != null ? t.getMessage() : "");
        // Uses the simple class name, so an IllegalStateException gives "IllegalStateException"
        // without its package.
        setErrorType(t.getClass().getSimpleName());
    }

    void setTags(Map<String, Object> tags);

    void setTag(String key, Object value);

    <T> T removeTag(String key);

    /**
     * User tags have their own setters and remove method, kept apart from the tags set above.
     */
    void setUserTags(Map<String, Object> userTags);

    void setUserTag(String key, Object value);

    <T> T removeUserTag(String key);

    void setResources(Collection<Resource> resources);

}
