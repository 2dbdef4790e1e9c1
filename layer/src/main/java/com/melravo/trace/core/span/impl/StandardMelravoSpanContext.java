/*
 * Holds a span's fixed trace, transaction and span ids plus two mutable baggage maps and a
 * volatile sampled flag. Baggage items are copied into a new ConcurrentHashMap, while a supplied
 * local baggage map is kept by reference, so everyone holding that map shares its entries. The
 * five-argument constructor marks the context as sampled and not remote.
 */
package com.melravo.trace.core.span.impl;

import com.melravo.trace.core.span.MelravoSpanContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandardMelravoSpanContext implements MelravoSpanContext
{
	final String traceId;
	final String transactionId;
	final String spanId;
	final Map<String,String> baggageItems;
	final Map<String,Object> localBaggageItems;
	final boolean remote;
	/**
	 * Volatile, so a setSampled() on one thread is seen by isSampled() on other threads.
	 */
	volatile boolean sampled;

	public StandardMelravoSpanContext(String traceId, String transactionId, String spanId, Map<String,String> baggageItems, Map<String,Object> localBaggageItems)
	{
		this(traceId, transactionId, spanId, baggageItems, localBaggageItems, true, false);
	}

	public StandardMelravoSpanContext(String traceId, String transactionId, String spanId, Map<String,String> baggageItems, Map<String,Object> localBaggageItems, boolean sampled, boolean remote)
	{
		this.traceId = traceId;
		this.transactionId = transactionId;
		this.spanId = spanId;

		if (baggageItems != null)
			this.baggageItems = new ConcurrentHashMap<String,String>(baggageItems);
		else
			this.baggageItems = new ConcurrentHashMap<String,String>();

		// Only maps created here are guaranteed to be concurrent; a caller-supplied local map
		// keeps whatever thread behaviour it already has.
		if (localBaggageItems != null)
			this.localBaggageItems = localBaggageItems;
		else
			this.localBaggageItems = new ConcurrentHashMap<String,Object>();

		this.sampled = sampled;
		this.remote = remote;
	}

	@Override
	public String getTraceId()
	{
		return traceId;
	}
	
	@Override
	public String getTransactionId()
	{
		return transactionId;
	}

	@Override
	public String getSpanId()
	{
		return spanId;
	}

	@Override
	public Map<String,String> getBaggageItems()
	{
		// Returns the live internal map, so changes made through it alter this context.
		return baggageItems;
	}

	@Override
	public String toTraceId()
	{
		return getTraceId();
	}

	@Override
	public String toSpanId()
	{
		return getSpanId();
	}

	@Override
	public Iterable<Map.Entry<String,String>> baggageItems()
	{
		return baggageItems.entrySet();
	}

	@Override
	public String getBaggageItem(String key)
	{
		return baggageItems.get(key);
	}

	@Override
	public void setBaggageItem(String key, String value)
	{
		// ConcurrentHashMap throws NullPointerException for a null key or value.
		baggageItems.put(key, value);
	}
	
	@Override
	public Map<String, Object> getLocalBaggageItems()
	{
		return localBaggageItems;
	}

	@Override
	public <T> T getLocalBaggageItem(String key)
	{
		// The cast is unchecked. A wrong T surfaces as a ClassCastException at the caller's
		// assignment, not here.
		return (T)localBaggageItems.get(key);
	}

	@Override
	public void setLocalBaggageItem(String key, Object value)
	{
		localBaggageItems.put(key, value);
	}

	@Override
	public boolean isSampled()
	{
		return sampled;
	}

	@Override
	public void setSampled(boolean sampled)
	{
		this.sampled = sampled;
	}

	@Override
	public boolean isRemote()
	{
		return remote;
	}

	@Override
	public String toString()
	{
		return "StandardMelravoSpanContext{" +
				"traceId='" + traceId + '\'' +
				", transactionId='" + transactionId + '\'' +
				", spanId='" + spanId + '\'' +
				", baggageItems=" + baggageItems +
				", localBaggageItems=" + localBaggageItems +
				", sampled=" + sampled +
				", remote=" + remote +
				'}';
	}
}
