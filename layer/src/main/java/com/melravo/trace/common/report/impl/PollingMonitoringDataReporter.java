/*
 * Buffers monitoring data in a bounded queue and lets a fixed set of background pollers take it
 * out in batches and pass each batch to a delegate reporter. report only enqueues, so callers
 * never wait on delivery. Pollers loop until the reporter is closed and the queue is empty. close
 * marks the reporter closed, interrupts the pollers, waits for them through a latch and then
 * flushes anything still queued on the calling thread. Each batch gets up to two delivery
 * attempts, after which it is dropped with a log entry, and a terminator registered at
 * construction calls close.
 */
package com.melravo.trace.common.report.impl;

import com.melravo.trace.common.instance.InstanceScope;
import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.report.BufferingMonitoringDataReporter;
import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.common.terminate.EnvironmentTerminator;
import com.melravo.trace.common.terminate.EnvironmentTerminatorManager;
import com.melravo.trace.common.util.ExecutorUtils;
import com.melravo.trace.common.util.InstanceUtils;
import com.melravo.trace.common.util.PropertyUtils;

import java.io.Closeable;
import java.io.Flushable;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class PollingMonitoringDataReporter<M extends MonitoringData> implements BufferingMonitoringDataReporter<M>, Closeable, Flushable {

    private static final Logger LOGGER = LoggerFactory.getLogger(PollingMonitoringDataReporter.class);

    /**
     * Defaults overridable by properties: a queue capacity of 10000, two pollers per processor and
     * batches of up to 10 items.
     */
    private static final int DEFAULT_MAX_BUFFERED_MONITORING_DATA =
            PropertyUtils.getIntegerProperty("melravo.report.polling.buffer.size.max", 10000);
    private static final int DEFAULT_POLLER_COUNT =
            PropertyUtils.getIntegerProperty("melravo.report.polling.poller.count", 2 * Runtime.getRuntime().availableProcessors());
    private static final int DEFAULT_MAX_POLLING_SIZE =
            PropertyUtils.getIntegerProperty("melravo.report.polling.batch.size", 10);

    private final MonitoringDataReporter<M> monitoringDataReporter;
    private final int maxBufferedMonitoringData;
    /**
     * Shared between callers, pollers and flush; its capacity is maxBufferedMonitoringData.
     */
    private final BlockingQueue<M> monitoringDataBuffer;
    private final int batchSize;
    private final ExecutorService executorService;
    /**
     * Set once by close; pollers read it to stop waiting for new data, and report reads it to stop
     * accepting data.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Counted down once by each poller as it exits, so close can wait for all of them.
     */
    private final CountDownLatch pollerCompletedLatch;

    public PollingMonitoringDataReporter() {
        this(getDefaultMonitoringDataReporter());
    }

    public PollingMonitoringDataReporter(MonitoringDataReporter<M> monitoringDataReporter) {
        this(monitoringDataReporter, DEFAULT_MAX_BUFFERED_MONITORING_DATA, DEFAULT_POLLER_COUNT, DEFAULT_MAX_POLLING_SIZE);
    }

    public PollingMonitoringDataReporter(MonitoringDataReporter<M> monitoringDataReporter,
                                         int maxBufferedMonitoringData,
                                         int pollerCount,
                                         int batchSize) {
        this.monitoringDataReporter = monitoringDataReporter;
        this.maxBufferedMonitoringData = maxBufferedMonitoringData;
        this.monitoringDataBuffer = new LinkedBlockingQueue<>(maxBufferedMonitoringData);
        this.batchSize = batchSize;

        this.executorService = ExecutorUtils.newFixedExecutorService(pollerCount, "polling-reporter");
        // The latch count equals pollerCount, matching one countDown per submitted poller.
        this.pollerCompletedLatch = new CountDownLatch(pollerCount);
        for (int i = 0; i < pollerCount; i++) {
            executorService.submit(new MonitoringDataPoller(monitoringDataReporter, monitoringDataBuffer, pollerCompletedLatch));
        }

        EnvironmentTerminatorManager.registerEnvironmentTerminator(new EnvironmentTerminator() {
            @Override
            public int order() {
                return Integer.MAX_VALUE;
            }

            @Override
            public void terminate() {
                PollingMonitoringDataReporter.this.close();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static MonitoringDataReporter getDefaultMonitoringDataReporter() {
        return InstanceUtils.getInstanceFromProperties(
                "melravo.report.polling.reporter.factory",
                "melravo.report.polling.reporter",
                InstanceScope.GLOBAL);
    }

    @Override
    public void report(M monitoringData) {
        if (!closed.get()) {
            // offer does not block: when the queue already holds maxBufferedMonitoringData items,
            // the new item is dropped silently.
            monitoringDataBuffer.offer(monitoringData);
            // Recheck after offering: if close ran in between, the pollers may already have
            // finished, so the caller flushes the queue itself rather than leaving its item
            // behind.
            if (closed.get()) {
                flush();
            }
        }
    }

    @Override
    public int getCurrentBufferSize() {
        return monitoringDataBuffer.size();
    }

    @Override
    public int getMaxBufferSize() {
        return maxBufferedMonitoringData;
    }

    /**
     * Drains the queue on the calling thread in batches of up to batchSize until a poll finds it
     * empty; for example, 25 items with a batch size of 10 go out as 10, 10 and 5. Each batch is
     * tried twice and then dropped, and errors are logged, never thrown.
     */
    @Override
    public void flush() {
        LOGGER.debug("Flushing monitoring data ...");
        while (true) {
            List<M> monitoringDataList = new ArrayList<>(batchSize);
            for (int i = 0; i < batchSize; i++) {
                M monitoringData = monitoringDataBuffer.poll();
                if (monitoringData == null) {
                    break;
                } else {
                    monitoringDataList.add(monitoringData);
                }
            }

            if (monitoringDataList.isEmpty()) {
                return;
            }

            try {
                monitoringDataReporter.report(monitoringDataList);
            } catch (Throwable t) {
                LOGGER.error("Error occurred while flushing monitoring data. Trying again ...", t);
                try {
                    monitoringDataReporter.report(monitoringDataList);
                } catch (Throwable t2) {
                    LOGGER.error("Error occurred while flushing monitoring data.", t2);
                }
            }
        }
    }

    @Override
    public void close() {
        // compareAndSet lets only the first close do the shutdown, whether it is called directly
        // or from the terminator.
        if (closed.compareAndSet(false, true)) {
            LOGGER.debug("Closing ...");

            // shutdownNow interrupts pollers blocked in the timed poll; once they see closed, they
            // switch to non-blocking polls, drain the queue and exit.
            executorService.shutdownNow();
            try {
                LOGGER.debug("Waiting pollers to complete ...");
                // Waits at most 30 seconds; after a timeout or interrupt it still goes on to
                // flush, possibly while pollers are still draining.
                boolean completed = pollerCompletedLatch.await(30, TimeUnit.SECONDS);
                if (completed) {
                    LOGGER.debug("Pollers have completed");
                } else {
                    LOGGER.warn("Timeout while waiting pollers to complete");
                }
            } catch (InterruptedException ignore) {
            }

            // Sends whatever the pollers left behind, including items enqueued by report during
            // the close.
            flush();
        }
    }

    private class MonitoringDataPoller implements Runnable {

        private final MonitoringDataReporter<M> monitoringDataReporter;
        private final BlockingQueue<M> monitoringDataBuffer;
        private final CountDownLatch pollerCompletedLatch;

        private MonitoringDataPoller(MonitoringDataReporter<M> monitoringDataReporter,
                                     BlockingQueue<M> monitoringDataBuffer,
                                     CountDownLatch pollerCompletedLatch) {
            this.monitoringDataReporter = monitoringDataReporter;
            this.monitoringDataBuffer = monitoringDataBuffer;
            this.pollerCompletedLatch = pollerCompletedLatch;
        }

        /**
         * Thread.interrupted is evaluated first and clears the thread's interrupt flag as a side
         * effect, so a retry after an interrupted report runs without that flag set.
         */
        private boolean isInterrupted(Throwable error) {
            return Thread.interrupted() || error instanceof InterruptedException || error instanceof InterruptedIOException;
        }

        @Override
        public void run() {
            try {
                // Keeps running after close until the queue is empty, so the pollers deliver
                // queued data where they can.
                while (!closed.get() || !monitoringDataBuffer.isEmpty()) {
                    try {
                        List<M> monitoringDataList = new ArrayList<>(batchSize);
                        for (int i = 0; i < batchSize; i++) {
                            try {
                                // While the reporter is open, each poll waits up to 5 seconds, so
                                // a partial batch is sent after 5 seconds without new data. Once
                                // it is closed, a poll on an empty queue returns null at once and
                                // the loop can end.
                                M monitoringData = closed.get() ? monitoringDataBuffer.poll() : monitoringDataBuffer.poll(5, TimeUnit.SECONDS);
                                if (monitoringData == null) {
                                    break;
                                } else {
                                    monitoringDataList.add(monitoringData);
                                }
                            } catch (InterruptedException e) {
                                // An interrupt ends batch collection; the items already taken are
                                // still reported.
                                break;
                            }
                        }

                        if (!monitoringDataList.isEmpty()) {
                            try {
                                monitoringDataReporter.report(monitoringDataList);
                            } catch (Throwable t) {
                                if (!isInterrupted(t)) {
                                    LOGGER.error("Error occurred while reporting monitoring data. Trying again ...", t);
                                }
                                // The retry has no handler of its own here; if it also fails, the
                                // outer catch logs the error and the batch is dropped.
                                monitoringDataReporter.report(monitoringDataList);
                            }
                        }
                    } catch (Throwable t) {
                        // Errors caused by the interrupt from close are not logged.
                        if (!isInterrupted(t)) {
                            LOGGER.error("Error occurred while polling and reporting monitoring data", t);
                        }
                    }
                }
            } finally {
                // Counted down however the loop ends, so close does not wait the full 30 seconds
                // for a poller that has exited.
                pollerCompletedLatch.countDown();
            }
        }
    }
}
