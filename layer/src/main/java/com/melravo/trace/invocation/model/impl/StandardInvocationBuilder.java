/*
 * Collects invocation fields through chained with-calls and turns them into a StandardInvocation
 * in build. Trace links, tags and resources are gathered in plain lists and a HashMap that stay
 * null until first used, and the with-methods for them append rather than replace. build creates
 * the invocation from the id and application info, falling back to the application info from
 * MonitoringSupport, then copies each field across through the invocation's setters, where null
 * groups are skipped and duplicates collapse into sets.
 */
package com.melravo.trace.invocation.model.impl;

import com.melravo.trace.common.MonitoringSupport;
import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.common.model.impl.BaseStandardApplicationAwareMonitoringDataBuilder;
import com.melravo.trace.invocation.model.Invocation;
import com.melravo.trace.invocation.model.InvocationBuilder;
import com.melravo.trace.invocation.model.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardInvocationBuilder
		extends BaseStandardApplicationAwareMonitoringDataBuilder<Invocation, InvocationBuilder>
		implements InvocationBuilder
{

	private String traceId;

	private String transactionId;

	private String spanId;

	/**
	 * Lists keep duplicates here; they are removed only when build copies them into the
	 * invocation's sets.
	 */
	private List<String> incomingTraceLinks;

	private List<String> outgoingTraceLinks;

	private String applicationPlatform;

	private String applicationResourceName;

	private String applicationRegion;

	private long startTimestamp;

	private long finishTimestamp;

	private boolean erroneous;

	/**
	 * Defaults mirror StandardInvocation, so an unset error type and message become empty strings
	 * and the code stays -1.
	 */
	private String errorType = "";

	private String errorMessage = "";

	private int errorCode = -1;

	private boolean coldStart;
	
	private boolean timeout;

	private Map<String, Object> tags;

	private List<Resource> resources;

	@Override
	public InvocationBuilder withTraceId(String traceId)
	{
		this.traceId = traceId;
		return this;
	}

	@Override
	public InvocationBuilder withTransactionId(String transactionId)
	{
		this.transactionId = transactionId;
		return this;
	}

	@Override
	public InvocationBuilder withSpanId(String spanId)
	{
		this.spanId = spanId;
		return this;
	}

	@Override
	public InvocationBuilder withIncomingTraceLinks(Collection<String> incomingTraceLinks)
	{
		// Created on first use; later calls append, so two calls with [a] and [b] give [a, b]. The
		// argument must be non-null.
		if (this.incomingTraceLinks == null)
			this.incomingTraceLinks = new ArrayList<>();
		this.incomingTraceLinks.addAll(incomingTraceLinks);
		return this;
	}

	@Override
	public InvocationBuilder withOutgoingTraceLinks(Collection<String> outgoingTraceLinks)
	{
		if (this.outgoingTraceLinks == null)
			this.outgoingTraceLinks = new ArrayList<>();
		this.outgoingTraceLinks.addAll(outgoingTraceLinks);
		return this;
	}

	@Override
	public InvocationBuilder withApplicationPlatform(String applicationPlatform)
	{
		this.applicationPlatform = applicationPlatform;
		return this;
	}

	@Override
	public InvocationBuilder withApplicationResourceName(String applicationResourceName)
	{
		this.applicationResourceName = applicationResourceName;
		return this;
	}

	@Override
	public InvocationBuilder withApplicationRegion(String applicationRegion)
	{
		this.applicationRegion = applicationRegion;
		return this;
	}

	@Override
	public InvocationBuilder withStartTimestamp(long startTimestamp)
	{
		this.startTimestamp = startTimestamp;
		return this;
	}

	@Override
	public InvocationBuilder withFinishTimestamp(long finishTimestamp)
	{
		this.finishTimestamp = finishTimestamp;
		return this;
	}

	@Override
	public InvocationBuilder withErroneous(boolean erroneous)
	{
		this.erroneous = erroneous;
		return this;
	}

	@Override
	public InvocationBuilder withErrorType(String errorType)
	{
		this.errorType = errorType;
		return this;
	}

	@Override
	public InvocationBuilder withErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
		return this;
	}

	@Override
	public InvocationBuilder withErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
		return this;
	}

	@Override
	public InvocationBuilder withColdStart(boolean coldStart)
	{
		this.coldStart = coldStart;
		return this;
	}

	@Override
	public InvocationBuilder withTimeout(boolean timeout)
	{
		this.timeout = timeout;
		return this;
	}

	@Override
	public InvocationBuilder withTag(String name, Object value)
	{
		// A null value is dropped without creating the map, matching StandardInvocation.setTag.
		if (value == null)
			return this;
		if (this.tags == null)
		{
			this.tags = new HashMap<>();
		}
		this.tags.put(name, value);
		return this;
	}

	@Override
	public InvocationBuilder withTags(Map<String, Object> tags)
	{
		// Merges into tags from earlier withTag or withTags calls; the argument must be non-null.
		if (this.tags == null)
		{
			this.tags = new HashMap<>();
		}
		this.tags.putAll(tags);
		return this;
	}

	@Override
	public InvocationBuilder withResource(Resource resource) {
		// Resources are kept in order and with duplicates until build, where among equal resources
		// (same type, name and operation) only the first is kept and none are merged.
		if (this.resources == null)
		{
			this.resources = new ArrayList<>();
		}
		this.resources.add(resource);
		return this;
	}

	@Override
	public InvocationBuilder withResources(Collection<Resource> resources) {
		if (this.resources == null)
		{
			this.resources = new ArrayList<>();
		}
		this.resources.addAll(resources);
		return this;
	}

	@Override
	public Invocation build()
	{
		// An application info given to this builder wins; otherwise the one from MonitoringSupport
		// is used.
		final ApplicationInfo applicationInfo = this.applicationInfo != null
				? this.applicationInfo : MonitoringSupport.getApplicationInfo();
		final StandardInvocation standardInvocation = new StandardInvocation(id, applicationInfo);

		standardInvocation.setTraceId(traceId);
		standardInvocation.setTransactionId(transactionId);
		standardInvocation.setSpanId(spanId);
		// Null checks keep unset groups from reaching the invocation; its setters also ignore
		// null, so the outcome is the same either way.
		if (incomingTraceLinks != null)
			standardInvocation.setIncomingTraceLinks(incomingTraceLinks);
		if (outgoingTraceLinks != null)
			standardInvocation.setOutgoingTraceLinks(outgoingTraceLinks);
		standardInvocation.setApplicationPlatform(applicationPlatform);
		standardInvocation.setApplicationResourceName(applicationResourceName);
		standardInvocation.setApplicationRegion(applicationRegion);
		standardInvocation.setStartTimestamp(startTimestamp);
		standardInvocation.setFinishTimestamp(finishTimestamp);
		standardInvocation.setErroneous(erroneous);
		standardInvocation.setErrorType(errorType);
		// A null message passed through withErrorMessage leaves the invocation's empty default in
		// place.
		standardInvocation.setErrorMessage(errorMessage);
		standardInvocation.setErrorCode(errorCode);
		standardInvocation.setColdStart(coldStart);
		standardInvocation.setTimeout(timeout);
		// Entries are copied into the invocation's own concurrent map, so later changes to this
		// builder do not reach an already built invocation.
		if (tags != null)
			standardInvocation.setTags(tags);
		if (resources != null)
			standardInvocation.setResources(resources);

		// Each build call creates a new invocation; Resource objects are shared by reference
		// between the builder and every invocation built from it, not copied.
		return standardInvocation;
	}

}
