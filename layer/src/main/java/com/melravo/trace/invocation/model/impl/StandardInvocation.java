/*
 * Mutable implementation of an invocation record that tracing code fills in through the setters
 * while the invocation runs and that is then read through the Invocation getters. Trace links,
 * tags, user tags and resources live in concurrent collections created with the object and not
 * reassigned here, so the group setters merge into them instead of swapping them out. Null
 * arguments to those group setters, to setTag, setUserTag and setErrorMessage are ignored, leaving
 * the earlier value in place.
 */
package com.melravo.trace.invocation.model.impl;

import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.common.model.impl.BaseStandardApplicationAwareMonitoringData;
import com.melravo.trace.invocation.model.MutableInvocation;
import com.melravo.trace.invocation.model.Resource;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandardInvocation extends BaseStandardApplicationAwareMonitoringData implements MutableInvocation
{

	protected String traceId;

	protected String transactionId;
	
	protected String spanId;
	
	/**
	 * Concurrent-backed sets, so links can be added from several threads and a repeated link is
	 * stored once.
	 */
	protected final Collection<String> incomingTraceLinks = Collections.newSetFromMap(new ConcurrentHashMap<>());
		
	protected final Collection<String> outgoingTraceLinks = Collections.newSetFromMap(new ConcurrentHashMap<>());

	protected String applicationPlatform;

	protected String applicationResourceName;

	protected String applicationRegion;

	protected long startTimestamp;

	protected long finishTimestamp;

	protected boolean erroneous;

	/**
	 * Defaults match StandardInvocationBuilder and Invocation.getErrorCode, so a record with no
	 * error set reports an empty type and message and code -1.
	 */
	protected String errorType = "";

	protected String errorMessage = "";

	protected int errorCode = -1;

	protected boolean coldStart;
	
	protected boolean timeout;

	/**
	 * ConcurrentHashMap rejects null values, which is why setTag and setUserTag return early on
	 * null.
	 */
	protected final Map<String, Object> tags = new ConcurrentHashMap<>();

	protected final Map<String, Object> userTags = new ConcurrentHashMap<>();

	/**
	 * A set keyed by Resource equality: a second resource with the same type, name and operation
	 * is not added, and its statistics are not merged into the held one.
	 */
	protected Collection<Resource> resources =  Collections.newSetFromMap(new ConcurrentHashMap<>());

	public StandardInvocation(String id, String applicationId, String applicationInstanceId, String applicationDomainName,
							  String applicationClassName, String applicationName, String applicationVersion, String applicationStage,
							  String applicationRuntime, String applicationRuntimeVersion, Map<String, Object> applicationTags)
	{
		super(id, applicationId, applicationInstanceId, applicationDomainName, applicationClassName, applicationName, applicationVersion,
		      applicationStage, applicationRuntime, applicationRuntimeVersion, applicationTags);
	}

	public StandardInvocation(String id, ApplicationInfo applicationInfo)
	{
		super(id, applicationInfo);
	}

	@Override
	public String getTraceId()
	{
		return traceId;
	}

	@Override
	public void setTraceId(String traceId)
	{
		this.traceId = traceId;
	}

	@Override
	public String getTransactionId()
	{
		return transactionId;
	}

	@Override
	public void setTransactionId(String transactionId)
	{
		this.transactionId = transactionId;
	}

	@Override
	public String getSpanId()
	{
		return spanId;
	}

	@Override
	public void setSpanId(String spanId)
	{
		this.spanId = spanId;
	}

	@Override
	public Collection<String> getIncomingTraceLinks()
	{
		// Returns a read-only live view: callers cannot modify it but do see links added
		// afterwards.
		return Collections.unmodifiableCollection(this.incomingTraceLinks);
	}

	@Override
	public void addIncomingTraceLink(String incomingTraceLink)
	{
		this.incomingTraceLinks.add(incomingTraceLink);
	}

	@Override
	public void setIncomingTraceLinks(Collection<String> incomingTraceLinks)
	{
		// Adds to the existing links instead of replacing them; calling it with {a} and then {b}
		// leaves {a, b}.
		if (incomingTraceLinks == null)
			return;
		this.incomingTraceLinks.addAll(incomingTraceLinks);
	}
	
	@Override
	public Collection<String> getOutgoingTraceLinks()
	{
		return Collections.unmodifiableCollection(this.outgoingTraceLinks);
	}

	@Override
	public void addOutgoingTraceLink(String outgoingTraceLink)
	{
		this.outgoingTraceLinks.add(outgoingTraceLink);
	}

	@Override
	public void setOutgoingTraceLinks(Collection<String> outgoingTraceLinks)
	{
		if (outgoingTraceLinks == null)
			return;
		this.outgoingTraceLinks.addAll(outgoingTraceLinks);
	}
	
	@Override
	public String getApplicationPlatform()
	{
		return applicationPlatform;
	}

	@Override
	public void setApplicationPlatform(String applicationPlatform)
	{
		this.applicationPlatform = applicationPlatform;
	}

	@Override
	public String getApplicationResourceName()
	{
		return applicationResourceName;
	}

	@Override
	public void setApplicationResourceName(String applicationResourceName)
	{
		this.applicationResourceName = applicationResourceName;
	}

	@Override
	public String getApplicationRegion()
	{
		return applicationRegion;
	}

	@Override
	public void setApplicationRegion(String functionRegion)
	{
		this.applicationRegion = functionRegion;
	}

	@Override
	public long getStartTimestamp()
	{
		return startTimestamp;
	}

	@Override
	public void setStartTimestamp(long startTimestamp)
	{
		this.startTimestamp = startTimestamp;
	}

	@Override
	public long getFinishTimestamp()
	{
		return finishTimestamp;
	}

	@Override
	public void setFinishTimestamp(long finishTimestamp)
	{
		this.finishTimestamp = finishTimestamp;
	}

	@Override
	public String getErrorType()
	{
		return errorType;
	}

	@Override
	public void setErrorType(String errorType)
	{
		this.errorType = errorType;
	}

	@Override
	public String getErrorMessage()
	{
		return errorMessage;
	}

	@Override
	public void setErrorMessage(String errorMessage)
	{
		// A null message is ignored and the previous text, initially empty, stays.
		if (errorMessage != null)
		{
			this.errorMessage = errorMessage;
		}
	}

	@Override
	public int getErrorCode()
	{
		return errorCode;
	}

	@Override
	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	@Override
	public boolean isErroneous()
	{
		return erroneous;
	}

	@Override
	public void setErroneous(boolean erroneous)
	{
		this.erroneous = erroneous;
	}

	@Override
	public boolean isColdStart()
	{
		return coldStart;
	}

	@Override
	public void setColdStart(boolean coldStart)
	{
		this.coldStart = coldStart;
	}

	@Override
	public boolean isTimeout()
	{
		return timeout;
	}

	@Override
	public void setTimeout(boolean timeout)
	{
		this.timeout = timeout;
	}

	@Override
	public Map<String, Object> getTags()
	{
		// Returns the backing map itself, not a copy, so changes made through it alter this
		// invocation's tags.
		return tags;
	}

	@Override
	public void setTags(Map<String, Object> tags)
	{
		if (tags == null)
			return;
		// Merges into the current tags; keys in the argument overwrite existing values and all
		// other keys remain.
		this.tags.putAll(tags);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getTag(String name)
	{
		// The cast is unchecked: asking for the wrong type fails with ClassCastException at the
		// caller's assignment, not here.
		return (T) tags.get(name);
	}

	@Override
	public void setTag(String name, Object value)
	{
		if (value == null)
			return;
		this.tags.put(name, value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T removeTag(String name)
	{
		return (T) tags.remove(name);
	}

	@Override
	public Map<String, Object> getUserTags()
	{
		// Returns the live user-tag map, which is kept separate from the tags map.
		return userTags;
	}

	@Override
	public void setUserTags(Map<String, Object> tags)
	{
		if (tags == null)
			return;
		this.userTags.putAll(tags);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getUserTag(String name)
	{
		return (T) userTags.get(name);
	}

	@Override
	public void setUserTag(String name, Object value)
	{
		// Same null-skipping rule as setTag, applied to the separate user-tag map.
		if (value == null)
			return;
		this.userTags.put(name, value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T removeUserTag(String name)
	{
		return (T) userTags.remove(name);
	}

	@Override
	public Collection<Resource> getResources() {
		if (resources == null)
			return null;
		return Collections.unmodifiableCollection(this.resources);
	}

	@Override
	public void setResources(Collection<Resource> resources) {
		if (resources == null)
			return;
		// Resources equal to one already held are skipped by the set, and the held record keeps
		// its own statistics.
		this.resources.addAll(resources);
	}

	@Override
	public String toString() {
		// duration comes from getDuration, so while finishTimestamp is still below startTimestamp,
		// e.g. 0 against a start of 1000, it shows the time elapsed since start instead of a
		// negative value.
		return "StandardInvocation{" +
				"traceId='" + traceId + '\'' +
				", transactionId='" + transactionId + '\'' +
				", spanId='" + spanId + '\'' +
				", incomingTraceLinks=" + incomingTraceLinks +
				", outgoingTraceLinks=" + outgoingTraceLinks +
				", applicationPlatform='" + applicationPlatform + '\'' +
				", applicationResourceName='" + applicationResourceName + '\'' +
				", applicationRegion='" + applicationRegion + '\'' +
				", startTimestamp=" + startTimestamp +
				", finishTimestamp=" + finishTimestamp +
				", duration=" + getDuration() +
				", erroneous=" + erroneous +
				", errorType='" + errorType + '\'' +
				", errorMessage='" + errorMessage + '\'' +
				", errorCode=" + errorCode +
				", coldStart=" + coldStart +
				", timeout=" + timeout +
				", tags=" + tags +
				", userTags=" + userTags +
				", resources=" + resources +
				'}';
	}
}
