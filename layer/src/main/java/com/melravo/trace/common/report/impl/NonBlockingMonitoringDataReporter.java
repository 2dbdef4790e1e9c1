/*
 * Makes reporting asynchronous by handing each single item or collection to a delegate reporter on
 * a pool of background threads. Every call wraps its data in a task that carries a
 * CompletableFuture, submits the task and returns the future at once. The task completes the
 * future when the delegate returns; when the delegate throws, it completes the future
 * exceptionally and rethrows. The pool is built from a parallelism value and an in-flight limit,
 * and a terminator registered at construction shuts it down and waits for queued work. The
 * delegate is either passed in or resolved from properties.
 */
package com.melravo.trace.common.report.impl;

import com.melravo.trace.common.instance.InstanceScope;
import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.report.AsyncMonitoringDataReporter;
import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.common.terminate.EnvironmentTerminator;
import com.melravo.trace.common.terminate.EnvironmentTerminatorManager;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.common.util.ExecutorUtils;
import com.melravo.trace.common.util.InstanceUtils;
import com.melravo.trace.common.util.PropertyUtils;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class NonBlockingMonitoringDataReporter<M extends MonitoringData> implements AsyncMonitoringDataReporter<M> {

    /**
     * Defaults, each overridable by its property: 10000 in-flight items, twice the processor count
     * as parallelism (16 on 8 processors), and 300 seconds to wait on termination.
     */
    private static final int DEFAULT_MAX_IN_FLIGHT_MONITORING_DATA =
            PropertyUtils.getIntegerProperty("melravo.report.nonblocking.inflight.max", 10000);
    private static final int DEFAULT_PARALLEL_MONITORING_DATA_REPORTER =
            PropertyUtils.getIntegerProperty("melravo.report.nonblocking.parallelism", Runtime.getRuntime().availableProcessors() * 2);
    private static final int DEFAULT_WAIT_ON_TERMINATION_SECONDS =
            PropertyUtils.getIntegerProperty("melravo.report.nonblocking.ontermination.wait.seconds", 300);

    private final MonitoringDataReporter<M> monitoringDataReporter;
    private final ExecutorService monitoringDataReporterExecutor;

    public NonBlockingMonitoringDataReporter() {
        this(getDefaultMonitoringDataReporter());
    }

    public NonBlockingMonitoringDataReporter(MonitoringDataReporter<M> monitoringDataReporter) {
        this(monitoringDataReporter,
                DEFAULT_MAX_IN_FLIGHT_MONITORING_DATA,
                DEFAULT_PARALLEL_MONITORING_DATA_REPORTER,
                DEFAULT_WAIT_ON_TERMINATION_SECONDS);
    }

    public NonBlockingMonitoringDataReporter(MonitoringDataReporter<M> monitoringDataReporter,
                                             int maxInFlightMonitoringData,
                                             int parallelMonitoringDataReporter,
                                             long waitOnTerminationSeconds) {
        this.monitoringDataReporter = monitoringDataReporter;

        // The parallelism and in-flight limit are passed to ExecutorUtils, which builds the pool,
        // along with the label "nonblocking-reporter".
        this.monitoringDataReporterExecutor = ExecutorUtils.newMaxSizedExecutorService(
                parallelMonitoringDataReporter,
                maxInFlightMonitoringData,
                "nonblocking-reporter");

        // Registered in the constructor, so each instance adds its own terminator for its own
        // pool.
        EnvironmentTerminatorManager.registerEnvironmentTerminator(new EnvironmentTerminator() {
            @Override
            public int order() {
                return Integer.MAX_VALUE;
            }

            @Override
            public void terminate() {
                // shutdown stops new submissions but lets already queued tasks run. The wait is
                // capped at waitOnTerminationSeconds, and an interrupt ends the wait early without
                // being reported.
                monitoringDataReporterExecutor.shutdown();
                try {
                    monitoringDataReporterExecutor.awaitTermination(waitOnTerminationSeconds, TimeUnit.SECONDS);
                } catch (InterruptedException ignore) {
                }
            }
        });
    }

    /**
     * Used by the no-argument constructor: InstanceUtils resolves the delegate from the two
     * properties named below, in global scope. The result is a raw type, hence the unchecked
     * warning.
     */
    @SuppressWarnings("unchecked")
    private static MonitoringDataReporter getDefaultMonitoringDataReporter() {
        return InstanceUtils.getInstanceFromProperties(
                "melravo.report.nonblocking.reporter.factory",
                "melravo.report.nonblocking.reporter",
                InstanceScope.GLOBAL);
    }

    /**
     * Returns as soon as the task is submitted; the future is dropped here, so delivery failures
     * do not reach this caller.
     */
    @Override
    public void report(M monitoringData) {
        reportAsync(monitoringData);
    }

    @Override
    public void report(Collection<M> monitoringDataCollection) {
        reportAsync(monitoringDataCollection);
    }

    @Override
    public CompletableFuture<Void> reportAsync(M monitoringData) {
        // The future is created inside the task, so it is the same object the worker thread later
        // completes.
        MonitoringDataReporterTask monitoringDataReporterTask = new MonitoringDataReporterTask(monitoringData);
        monitoringDataReporterExecutor.submit(monitoringDataReporterTask);

        return monitoringDataReporterTask.monitoringDataFuture;
    }

    @Override
    public CompletableFuture<Void> reportAsync(Collection<M> monitoringDataCollection) {
        BatchMonitoringDataReporterTask batchMonitoringDataReporterTask = new BatchMonitoringDataReporterTask(monitoringDataCollection);
        monitoringDataReporterExecutor.submit(batchMonitoringDataReporterTask);

        return batchMonitoringDataReporterTask.monitoringDataFuture;
    }

    /**
     * Runs one delegate report call on a pool thread and mirrors its outcome into
     * monitoringDataFuture.
     */
    private class MonitoringDataReporterTask implements Runnable {

        private final M monitoringData;
        private final CompletableFuture<Void> monitoringDataFuture;

        private MonitoringDataReporterTask(M monitoringData) {
            this.monitoringData = monitoringData;
            this.monitoringDataFuture = new CompletableFuture<>();
        }

        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            try {
                monitoringDataReporter.report(monitoringData);
                monitoringDataFuture.complete(null);
            } catch (Throwable t) {
                // The future is completed before the rethrow so that waiting callers see the
                // failure; sneakyThrow then passes the original Throwable on unchanged, whether it
                // is checked or not.
                monitoringDataFuture.completeExceptionally(t);
                ExceptionUtils.sneakyThrow(t);
            }
        }
    }

    /**
     * Works like MonitoringDataReporterTask but hands the whole collection to the delegate's batch
     * report in one call.
     */
    private class BatchMonitoringDataReporterTask implements Runnable {

        private final Collection<M> monitoringDataCollection;
        private final CompletableFuture<Void> monitoringDataFuture;

        private BatchMonitoringDataReporterTask(Collection<M> monitoringDataCollection) {
            this.monitoringDataCollection = monitoringDataCollection;
            this.monitoringDataFuture = new CompletableFuture<>();
        }

        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            try {
                monitoringDataReporter.report(monitoringDataCollection);
                monitoringDataFuture.complete(null);
            } catch (Throwable t) {
                monitoringDataFuture.completeExceptionally(t);
                ExceptionUtils.sneakyThrow(t);
            }
        }
    }
}
