package com.melravo.trace.common.report.impl;

import com.melravo.trace.common.instance.InstanceScope;
import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.report.BufferingMonitoringDataReporter;
import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.common.util.ExecutorUtils;
import com.melravo.trace.common.util.InstanceUtils;
import com.melravo.trace.common.util.PropertyUtils;

import java.io.Closeable;
import java.io.Flushable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;

/**
 * <p>
 * A {@link MonitoringDataReporter} implementation that wraps any specified {@link MonitoringDataReporter} and provides
 * monitoring data buffering capability.
 * </p>
 * <p>
 * the buffering reporter will buffer the monitoring data submitted by {@link #report(MonitoringData)} in a local buffer
 * before the size of the buffer reaches the defined maximum buffer size ({@link #getMaxBufferSize()}).
 * </p>
 * <p>
 * The buffered monitoring data will be reported when: <li>the size of the local buffer reaches to defined maximum
 * <li>explicit invocation of {@link #flush()}</li> <li>system shutdown</li> <li>the time exceeds for each
 * maximum buffer time interval</li>.
 * </p>
 * 
 */
public class BufferedMonitoringDataReporter<M extends MonitoringData>
		implements BufferingMonitoringDataReporter<M>, Closeable, Flushable {
	/**
	 * Read once when the class loads; later changes to the property have no effect on instances
	 * created afterwards.
	 */
	private static final int DEFAULT_MAX_BUFFERED_MONITORING_DATA = PropertyUtils.getIntegerProperty(
			"melravo.report.buffered.buffer.size.max", getDefaultMaxBufferedMonitoringData());
	/**
	 * Milliseconds, as the scheduler below uses them, so the default is 10 seconds.
	 */
	private static final int DEFAULT_MAX_BUFFER_TIME = PropertyUtils
			.getIntegerProperty("melravo.report.buffered.maxbuffertime", 10000);
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final MonitoringDataReporter<M> monitoringDataReporter;
	private final int maxBufferedMonitoringData;
	private final MonitoringDataBuffer monitoringDataBuffer;
	private final ScheduledExecutorService scheduledExecutorService;
	private final ScheduledFuture scheduledFuture;
	private final AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * Constructs the monitoring data reporter that gets the delegated {@link MonitoringDataReporter} from
	 * {@link InstanceUtils#getInstanceFromProperties(String, String, InstanceScope)} and uses the default maximum buffer
	 * size and the default maximum buffer time.
	 * 
	 * @see InstanceUtils#getInstanceFromProperties(String, String, InstanceScope)
	 */
	public BufferedMonitoringDataReporter() {
		this(getDefaultMonitoringDataReporter());

	}

	/**
	 * Constructs the monitoring data reporter that using the specified {@link MonitoringDataReporter} as the delegated
	 * reporter and uses the default maximum buffer size and the default maximum buffer time.
	 * 
	 * @param monitoringDataReporter the {@link MonitoringDataReporter} as the delegated reporter.
	 */
	public BufferedMonitoringDataReporter(MonitoringDataReporter<M> monitoringDataReporter) {
		this(monitoringDataReporter, DEFAULT_MAX_BUFFERED_MONITORING_DATA, DEFAULT_MAX_BUFFER_TIME);
	}

	/**
	 * Constructs the monitoring data reporter.
	 * 
	 * @param monitoringDataReporter    the {@link MonitoringDataReporter} as the delegated reporter.
	 * @param maxBufferedMonitoringData the maximum number of monitoring data buffered in memory.
	 * @param maxBufferTime             the maximum time the monitoring data to be buffered in memory.
	 */
	public BufferedMonitoringDataReporter(MonitoringDataReporter<M> monitoringDataReporter,
			int maxBufferedMonitoringData, int maxBufferTime) {
		this.monitoringDataReporter = monitoringDataReporter;
		this.maxBufferedMonitoringData = maxBufferedMonitoringData;
		this.monitoringDataBuffer = new MonitoringDataBuffer(maxBufferedMonitoringData);
		this.scheduledExecutorService = ExecutorUtils.newScheduledExecutorService("buffered-monitoring-data-flusher");
		// Errors are logged and not rethrown, because a scheduled task that throws is never run
		// again and timed flushing would stop. The first run comes one full period after
		// construction.
		this.scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedMonitoringDataReporter.this.flush();
				} catch (Throwable t) {
					logger.error("Unable to flush", t);
				}
			}
		}, maxBufferTime, maxBufferTime, TimeUnit.MILLISECONDS);
	}

	/**
	 * Gets default maximum buffer size: the maximum heap size divided by 10000, capped at 1000000.
	 * 
	 * @return default maximum buffer size.
	 */
	private static int getDefaultMaxBufferedMonitoringData() {
		// Heap bytes / 10 / 1000, e.g. a 4 GiB heap gives 4294967296 / 10 / 1000 = 429496 items.
		// The cap of 1000000 applies from a heap of 10^10 bytes up.
		return (int) Math.min(1000000,
				(Runtime.getRuntime().maxMemory() / 10L/* 1/10 of the heap */) / 1000);
	}

	private static MonitoringDataReporter getDefaultMonitoringDataReporter() {
		return InstanceUtils.getInstanceFromProperties(
				"melravo.report.buffered.reporter.factory", "melravo.report.buffered.reporter",
				InstanceScope.GLOBAL);
	}

	@Override
	public void report(M monitoringData) {
		// Data reported after close is dropped without error.
		if (!closed.get()) {
			monitoringDataBuffer.buffer(monitoringData);
			// Close may have run its final flush while this item was being added, so flush again
			// to avoid leaving it in the buffer.
			if (closed.get()) {
				flush();
			}
		}
	}

	/**
	 * Gets the current buffer size.
	 * 
	 * @return the current buffer size
	 */
	public int getCurrentBufferSize() {
		// Counts the queue currently held, which a flush may swap at any time;
		// ConcurrentLinkedQueue.size walks the whole queue.
		return monitoringDataBuffer.buffer.size();
	}

	/**
	 * Gets the maximum size of the buffer.
	 * 
	 * @return the maximum size of the buffer.
	 */
	public int getMaxBufferSize() {
		return maxBufferedMonitoringData;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public void flush() {
		monitoringDataBuffer.flush();
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public void close() {
		if (closed.compareAndSet(false, true)) {
			// Stops the timer before the last flush, interrupting a timer flush in progress. The
			// wrapped reporter is not closed here.
			this.scheduledFuture.cancel(true);
			this.scheduledExecutorService.shutdown();
			flush();
		}
	}

	/**
	 * <p>
	 * Represents the buffer for holding buffered monitoring data.
	 * </p>
	 * 
	 * 
	 */
	private class MonitoringDataBuffer {
		private final int maxSize;
		/**
		 * Read lock lets many producers add at once to the concurrent queue; the write lock keeps
		 * them out while the queue is swapped and handed off.
		 */
		private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
		private ConcurrentLinkedQueue<M> buffer = new ConcurrentLinkedQueue<>();
		private final AtomicInteger count = new AtomicInteger();

		/**
		 * Constructs the instance.
		 * 
		 * @param maxSize the maximum size of the buffer
		 */
		public MonitoringDataBuffer(int maxSize) {
			this.maxSize = maxSize;
		}

		/**
		 * Buffers the specified monitoring data into the buffer
		 * 
		 * @param monitoringData the monitoring data to be buffered.
		 */
		private final void buffer(M monitoringData) {
			Lock readLock = readWriteLock.readLock();
			readLock.lock();
			boolean readLockUnlocked = false;
			try {
				buffer.add(monitoringData);
				// A maxSize of zero or less makes every report trigger a flush.
				if (count.incrementAndGet() >= maxSize) {
					// The read lock must be released first: ReentrantReadWriteLock cannot upgrade
					// a read lock, so this thread's own tryLock of the write lock would fail.
					readLock.unlock();
					readLockUnlocked = true;
					flush();
				}
			} finally {
				// Skip when already released above, to avoid unlocking twice.
				if (!readLockUnlocked) readLock.unlock();
			}
		}

		/**
		 * Forces flush the buffered monitoring data to the delegated reporter.
		 */
		private void flush() {
			Lock writeLock = readWriteLock.writeLock();
			// When another flush runs or producers hold read locks, this flush is skipped; items
			// stay buffered until the next trigger, so the buffer can exceed maxSize.
			if (writeLock.tryLock()) { // use tryLock instead of lock to avoid long time-waiting.
				try {
					ConcurrentLinkedQueue<M> b = buffer;
					buffer = new ConcurrentLinkedQueue<>();
					count.set(0);
					// Reported while still holding the write lock, so producers wait until the
					// wrapped reporter returns. Its exception reaches the caller of report, or the
					// timer, which logs it.
					monitoringDataReporter.report(b);
				} finally {
					writeLock.unlock();
				}
			}
		}
	}
}
