/*
 * Tracks futures that must finish before an invocation counts as complete, in one static map
 * guarded by the class lock. Callers register futures, with or without a timeout, and
 * waitForBarriers blocks on each in turn, collects failures by future and empties the map.
 */
package com.melravo.trace.lambda.core.handler.barrier;

import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.lambda.core.handler.LambdaContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class InvocationCompletionBarrier {
	/**
	 * Insertion order is kept, so futures are awaited in the order first added; adding the same
	 * future again replaces its settings but keeps its place.
	 */
	private static final Map<Future, BarrierInfo> BARRIER_INFO_MAP = new LinkedHashMap<Future, BarrierInfo>();

	private InvocationCompletionBarrier() {

	}

	public synchronized static void addBarrier(final Future future) {
		BARRIER_INFO_MAP.put(future, new BarrierInfo(future));
	}

	public synchronized static void addBarrier(final Future future, final long timeout, final TimeUnit unit) {
		BARRIER_INFO_MAP.put(future, new BarrierInfo(future, timeout, unit));
	}

	public synchronized static void removeBarrier(final Future future) {
		BARRIER_INFO_MAP.remove(future);
	}

	/**
	 * The class lock is held for the whole wait, so adds and removes from other threads block
	 * until it returns.
	 */
	public synchronized static Map<Future, Throwable> waitForBarriers(final LambdaContext lambdaContext) {
		Map<Future, Throwable> errorMap = new HashMap<Future, Throwable>();
		for (Iterator<BarrierInfo> iter = BARRIER_INFO_MAP.values().iterator(); iter.hasNext();) {
			BarrierInfo barrierInfo = iter.next();
			try {

				// A negative timeout, including the -1 set by the one-argument constructor, means
				// waiting without limit.
				if (barrierInfo.timeout < 0) {
					barrierInfo.future.get();
				} else {
					barrierInfo.future.get(barrierInfo.timeout, barrierInfo.unit);
				}
			} catch (Throwable e) {
				Throwable t = e;
				// Timeouts and interrupts land here too; an ExecutionException is unwrapped so the
				// map holds the task's own error.
				if (t instanceof ExecutionException) {
					t = t.getCause();
				}
				errorMap.put(barrierInfo.future, t);
				lambdaContext.getLogger().log("[ERROR] Error occurred while waiting future " + barrierInfo.future + "\n"
						+ ExceptionUtils.toString(t));
			} finally {
				// Each entry is removed whether it succeeded or failed.
				iter.remove();
			}
		}
		return errorMap;
	}

	public synchronized static void clearBarriers() {
		BARRIER_INFO_MAP.clear();
	}

	private static class BarrierInfo {
		private final Future future;
		private final long timeout;
		private final TimeUnit unit;

		private BarrierInfo(Future future) {
			this.future = future;
			this.timeout = -1;
			this.unit = null;
		}

		private BarrierInfo(Future future, long timeout, TimeUnit unit) {
			this.future = future;
			this.timeout = timeout;
			this.unit = unit;
		}
	}
}
