/*
 * Declares the fluent builder contract for Invocation records: each with-method records one field
 * and returns the builder, so calls can be chained before build, which comes from the parent
 * builder type, produces the Invocation. The group methods take whole collections or maps, while
 * withTag and withResource add single entries; in StandardInvocationBuilder both forms accumulate
 * rather than replace.
 */
package com.melravo.trace.invocation.model;

import com.melravo.trace.common.model.ApplicationAwareMonitoringDataBuilder;

import java.util.Collection;
import java.util.Map;

public interface InvocationBuilder extends ApplicationAwareMonitoringDataBuilder<Invocation, InvocationBuilder>
{

	InvocationBuilder withTraceId(String traceId);

	InvocationBuilder withTransactionId(String transactionId);

	InvocationBuilder withSpanId(String spanId);

	InvocationBuilder withIncomingTraceLinks(Collection<String> incomingTraceLinks);

	InvocationBuilder withOutgoingTraceLinks(Collection<String> outgoingTraceLinks);

	InvocationBuilder withApplicationPlatform(String applicationPlatform);

	InvocationBuilder withApplicationResourceName(String applicationResourceName);

	InvocationBuilder withApplicationRegion(String applicationRegion);

	InvocationBuilder withStartTimestamp(long startTimestamp);

	InvocationBuilder withFinishTimestamp(long finishTimestamp);

	InvocationBuilder withErroneous(boolean erroneous);

	InvocationBuilder withErrorType(String errorType);

	InvocationBuilder withErrorMessage(String errorMessage);

	InvocationBuilder withErrorCode(int errorCode);

	InvocationBuilder withColdStart(boolean coldStart);

	InvocationBuilder withTimeout(boolean timeout);

	/**
	 * Single-entry form of withTags; StandardInvocationBuilder drops a null value instead of
	 * storing it.
	 */
	InvocationBuilder withTag(String name, Object value);

	InvocationBuilder withTags(Map<String, Object> tags);

	InvocationBuilder withResource(Resource resource);

	InvocationBuilder withResources(Collection<Resource> resources);

}
