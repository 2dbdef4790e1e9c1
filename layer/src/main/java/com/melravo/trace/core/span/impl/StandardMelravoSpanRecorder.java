/*
 * Keeps recorded spans in a two-level concurrent map, from trace id to transaction id to a
 * lock-free queue, with null ids filed under the empty string. add() creates missing levels with
 * putIfAbsent, so racing threads end up sharing one map and one queue. The get methods return
 * read-only or composite views over the live queues, while the remove methods detach entries and
 * return them. After stopRecording(), add() ignores every span, and nothing here resets that;
 * clear() and the remove methods still drain what is stored.
 */
package com.melravo.trace.core.span.impl;

import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanRecorder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.collections4.collection.CompositeCollection;

/**
 * Records spans grouped by trace id and transaction id.
 */
public class StandardMelravoSpanRecorder implements MelravoSpanRecorder
{
	private final Map<String, Map<String, ConcurrentLinkedQueue<MelravoSpan>>> spanMap = new ConcurrentHashMap<>();
	/**
	 * Volatile, so a stop on one thread is seen by add() on other threads.
	 */
	private volatile boolean stopRecording;

	@Override
	public Collection<MelravoSpan> get()
	{
		// The composite is a view over the queues that exist now, not a copy. Spans added to those
		// queues later show up, but queues created after this call do not.
		CompositeCollection<MelravoSpan> allSpans = new CompositeCollection<>();
		
		Iterator<Map.Entry<String, Map<String, ConcurrentLinkedQueue<MelravoSpan>>>> iter1 = spanMap.entrySet().iterator();
		while (iter1.hasNext())	{
			Map.Entry<String, Map<String, ConcurrentLinkedQueue<MelravoSpan>>> e1 = iter1.next();
			Map<String, ConcurrentLinkedQueue<MelravoSpan>> traceSpans = e1.getValue();
			
			Iterator<Map.Entry<String, ConcurrentLinkedQueue<MelravoSpan>>> iter2 = traceSpans.entrySet().iterator();
			while (iter2.hasNext())
			{
				Map.Entry<String, ConcurrentLinkedQueue<MelravoSpan>> e2 = iter2.next();
				ConcurrentLinkedQueue<MelravoSpan> transactionSpans = e2.getValue();				
				allSpans.addComposited(transactionSpans);
			}
		}

		return allSpans;
	}

	@Override
	public Map<String, Collection<MelravoSpan>> get(String traceId)
	{
		// Null maps to the empty-string key used by add(), so spans without a trace id are found
		// with either null or "".
		if (traceId == null) traceId = "";
		
		Map<String, ConcurrentLinkedQueue<MelravoSpan>> traceSpans = spanMap.get(traceId);
		if (traceSpans == null) return Collections.emptyMap();
		// Read-only, but backed by the live trace map, so it reflects later adds, and its values
		// are the live queues.
		return Collections.unmodifiableMap(traceSpans);
	}
	
	@Override
	public Collection<MelravoSpan> get(String traceId, String transactionId)
	{
		if (traceId == null) traceId = "";
		if (transactionId == null) transactionId = "";
		
		Map<String, ConcurrentLinkedQueue<MelravoSpan>> traceSpans = spanMap.get(traceId);
		if (traceSpans == null) return Collections.emptyList();
		
		ConcurrentLinkedQueue<MelravoSpan> transactionSpans = traceSpans.get(transactionId);
		if (transactionSpans == null) return Collections.emptyList();
		
		return Collections.unmodifiableCollection(transactionSpans);
	}
	
	@Override
	public void add(MelravoSpan span)
	{
		if (stopRecording) return;
		
		// Get the trace id
		String traceId = span.getTraceId();
		if (traceId == null) traceId = "";
		
		// Insert trace map
		Map<String, ConcurrentLinkedQueue<MelravoSpan>> traceSpans = spanMap.get(traceId);
		
		// Reads first and builds a new map only on a miss. putIfAbsent decides the winner, so a
		// concurrent add on the same trace never replaces a map that already holds spans.
		if (traceSpans == null)
		{
			Map<String, ConcurrentLinkedQueue<MelravoSpan>> newTraceSpans = new ConcurrentHashMap<>();
			Map<String, ConcurrentLinkedQueue<MelravoSpan>> existingTraceSpans = spanMap.putIfAbsent(traceId, newTraceSpans);
			if (existingTraceSpans == null)
				traceSpans = newTraceSpans;
			else
				traceSpans = existingTraceSpans;
		}
		
		// Get the transaction id
		String transactionId = span.getTransactionId();
		if (transactionId == null) transactionId = "";
		
		// Insert transaction list
		ConcurrentLinkedQueue<MelravoSpan> transactionSpans = traceSpans.get(transactionId);
		
		// The same putIfAbsent pattern guards the per-transaction queue.
		if (transactionSpans == null)
		{
			ConcurrentLinkedQueue<MelravoSpan> newTransactionSpans = new ConcurrentLinkedQueue<>();
			ConcurrentLinkedQueue<MelravoSpan> existingTransactionSpans = traceSpans.putIfAbsent(transactionId, newTransactionSpans);
			if (existingTransactionSpans == null)
				transactionSpans = newTransactionSpans;
			else
				transactionSpans = existingTransactionSpans;
		}

		transactionSpans.add(span);
	}

	@Override
	public Collection<MelravoSpan> remove()
	{
		List<MelravoSpan> allSpans = new ArrayList<>(spanMap.size() * 10);
		
		Iterator<Map.Entry<String, Map<String, ConcurrentLinkedQueue<MelravoSpan>>>> iter1 = spanMap.entrySet().iterator();
		while (iter1.hasNext()) {
			Map.Entry<String, Map<String, ConcurrentLinkedQueue<MelravoSpan>>> e1 = iter1.next();
			Map<String, ConcurrentLinkedQueue<MelravoSpan>> traceSpans = e1.getValue();
			// Each map and queue is unlinked before it is copied, so an add() that starts after the
			// unlink puts its span into a new queue instead of one already copied and dropped.
			iter1.remove();
			
			Iterator<Map.Entry<String, ConcurrentLinkedQueue<MelravoSpan>>> iter2 = traceSpans.entrySet().iterator();
			while (iter2.hasNext())
			{
				Map.Entry<String, ConcurrentLinkedQueue<MelravoSpan>> e2 = iter2.next();
				ConcurrentLinkedQueue<MelravoSpan> transactionSpans = e2.getValue();
				iter2.remove();
				allSpans.addAll(transactionSpans);
			}
		}
		
		return allSpans;
	}
	
	@Override
	public Map<String, Collection<MelravoSpan>> remove(String traceId)
	{
		if (traceId == null) traceId = "";
		
		// Unlike the other lookups, this returns null rather than an empty map when the trace is
		// unknown.
		Map<String, ConcurrentLinkedQueue<MelravoSpan>> traceSpans = spanMap.remove(traceId);
		if (traceSpans == null) return null;
		return Collections.unmodifiableMap(traceSpans);
	}
	
	@Override
	public Collection<MelravoSpan> remove(String traceId, String transactionId)
	{
		if (traceId == null) traceId = "";
		if (transactionId == null) transactionId = "";
		
		// Only the transaction's queue is removed; the trace's map stays, possibly empty.
		Map<String, ConcurrentLinkedQueue<MelravoSpan>> traceSpans = spanMap.get(traceId);
		if (traceSpans == null) return Collections.emptyList();
		
		ConcurrentLinkedQueue<MelravoSpan> transactionSpans = traceSpans.remove(transactionId);
		if (transactionSpans == null) return Collections.emptyList();
		
		return Collections.unmodifiableCollection(transactionSpans);
	}

	@Override
	public void clear()
	{
		// Leaves the stopRecording flag unchanged.
		spanMap.clear();
	}

	@Override
	public void stopRecording()
	{
		stopRecording = true;
	}
}
