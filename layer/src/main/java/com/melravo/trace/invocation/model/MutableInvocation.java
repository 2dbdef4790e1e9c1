/*
 * Extends the read-only Invocation view with setters, so tracing code can fill in a record step by
 * step while it runs. Trace links, tags, user tags and resources can be added singly or in groups,
 * and tags can be removed by name. setError bundles the error bookkeeping into one call.
 */
package com.melravo.trace.invocation.model;

import com.melravo.trace.common.model.MutableApplicationAwareMonitoringData;
import com.melravo.trace.common.util.ExceptionUtils;

import java.util.Collection;
import java.util.Map;

public interface MutableInvocation extends Invocation, MutableApplicationAwareMonitoringData
{

	void setTraceId(String traceId);

	void setTransactionId(String transactionId);

	void setSpanId(String spanId);

	void addIncomingTraceLink(String incomingTraceLink);

	void setIncomingTraceLinks(Collection<String> incomingTraceLinks);

	void addOutgoingTraceLink(String outgoingTraceLink);

	void setOutgoingTraceLinks(Collection<String> outgoingTraceLinks);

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
	 * Marks the invocation erroneous and mirrors the throwable into both the error fields and the
	 * error.* tags, storing a null message as an empty string so neither place receives null;
	 * error.stack holds the text from ExceptionUtils.toString.
	 */
	default void setError(Throwable error)
	{
		setErroneous(true);
		setErrorType(error.getClass().getName());
		setErrorMessage(error.getMessage() != null ? error.getMessage() : "");

		setTag("error", true);
		setTag("error.kind", error.getClass().getName());
		setTag("error.message", error.getMessage() != null ? error.getMessage() : "");
		setTag("error.stack", ExceptionUtils.toString(error));
	}

	void setTags(Map<String, Object> tags);

	void setTag(String name, Object value);

	<T> T removeTag(String name);

	void setUserTags(Map<String, Object> tags);

	void setUserTag(String name, Object value);

	<T> T removeUserTag(String name);

	void setResources(Collection<Resource> resources);

}
