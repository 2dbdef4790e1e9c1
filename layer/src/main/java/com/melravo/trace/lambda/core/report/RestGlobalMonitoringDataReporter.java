/*
 * Buffers monitoring data through BaseRestMonitoringDataReporter and keeps one shared instance per
 * base URL. On the first onInvocationStart for a context, it registers a
 * BatchedMonitoringDataSendFuture with InvocationCompletionBarrier, and onInvocationEnd does
 * nothing. When that future's get() runs, it builds batches from the reporter's buffered data,
 * sends them, logs any failure to the context logger, clears the buffer and marks itself done. The
 * buffer is shared reporter state, so onInvocationStart must precede the get() that flushes it.
 */
package com.melravo.trace.lambda.core.report;

import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.barrier.InvocationCompletionBarrier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Basic {@link InvocationAwareMonitoringDataReporter} that sends serialized monitoring data to the Melravo Data
 * Collection end point.
 *
 * @see RestGlobalCompositeMonitoringDataReporter
 * @see InvocationAwareMonitoringDataReporter
 */
public class RestGlobalMonitoringDataReporter extends BaseRestMonitoringDataReporter<MonitoringData>
    implements MonitoringDataReporter<MonitoringData> {

    /**
     * Plain HashMap. It is read and written only inside the synchronized static
     * getOrCreateSharedInstance(String).
     */
    private static final Map<String, RestGlobalMonitoringDataReporter> SHARED_INSTANCES =
        new HashMap<String, RestGlobalMonitoringDataReporter>();

    /**
     * Random per instance. It makes the temp property key unique to this reporter and is the sole
     * basis of the send future's equality.
     */
    private final String id = UUID.randomUUID().toString();

    public RestGlobalMonitoringDataReporter() {
        super("monitoring-data");
    }

    public RestGlobalMonitoringDataReporter(String baseUrl) {
        super(baseUrl, "monitoring-data");
    }

    /**
     * Returns the {@link RestGlobalMonitoringDataReporter} registered at the default base url.
     *
     * @return The {@link RestGlobalMonitoringDataReporter}.
     */
    public static RestGlobalMonitoringDataReporter getOrCreateSharedInstance() {
        return getOrCreateSharedInstance(DEFAULT_BASE_URL);
    }

    /**
     * Returns the {@link RestGlobalMonitoringDataReporter} registered at the specified base url. If it is not
     * registered, creates one and registers it before returning it
     *
     * @param baseUrl The rest service base url.
     * @return The {@link RestGlobalMonitoringDataReporter}.
     */
    public synchronized static RestGlobalMonitoringDataReporter getOrCreateSharedInstance(String baseUrl) {
        // Lazily creates the reporter, so repeated calls with the same baseUrl return the same
        // object.
        RestGlobalMonitoringDataReporter monitoringDataReporter = SHARED_INSTANCES.get(baseUrl);
        if (monitoringDataReporter == null) {
            monitoringDataReporter = new RestGlobalMonitoringDataReporter(baseUrl);
            SHARED_INSTANCES.put(baseUrl, monitoringDataReporter);
        }

        return monitoringDataReporter;
    }

    @Override
    public void onInvocationStart(LambdaContext lambdaContext) {
        // Unlike the composite reporters, the key prefix is a fixed literal rather than
        // getClass().getSimpleName().
        final Object oldValue =
            lambdaContext.addTempPropertyIfAbsent("RestGlobalMonitoringDataReporter@" + id, true);
        if (oldValue == null) {
            super.onInvocationStart(lambdaContext);
            InvocationCompletionBarrier.addBarrier(new BatchedMonitoringDataSendFuture(id, lambdaContext));
        }
    }

    @Override
    public void onInvocationEnd(LambdaContext lambdaContext) {
        // Do nothing, the barrier's send future sends the buffered data
    }


    /**
     * A non-static inner class, so get() can reach the outer reporter's buffered queue and
     * batch/send methods.
     */
    private class BatchedMonitoringDataSendFuture implements Future {
        private final String id;
        private final LambdaContext lambdaContext;
        /**
         * Volatile so that isDone() on another thread sees the value set at the end of get().
         */
        private volatile boolean done = false;

        private BatchedMonitoringDataSendFuture(String id, LambdaContext lambdaContext) {
            this.id = id;
            this.lambdaContext = lambdaContext;
        }

        public boolean cancel(boolean mayInterruptIfRunning) {
            throw new UnsupportedOperationException();
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean isDone() {
            return done;
        }

        /**
         * Synchronized together with the done check, so batches are built and sent at most once.
         * Later or concurrent calls return null without resending.
         */
        public synchronized Object get() throws InterruptedException, ExecutionException {
            if (done) {
                return null;
            }

            try {
                final List<String> batchedMonitoringDataList = generateBatchedMonitoringDataList();
                sendBatchedMonitoringDataList(lambdaContext, batchedMonitoringDataList);
            } catch (Throwable t) {
                lambdaContext.getLogger().log("[ERROR] " + ExceptionUtils.toString(t));
            } finally {
                // Runs even when sending failed, so buffered data that failed to send is dropped,
                // not retried.
                bufferedMonitoringDataQueue.clear();
                done = true;

            }
            return null;
        }

        public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
            // Timed waits and cancel() are unsupported. Callers must use the untimed get().
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BatchedMonitoringDataSendFuture that = (BatchedMonitoringDataSendFuture) o;

            // Two futures from the same reporter compare equal whatever their LambdaContext,
            // because only the id is compared.
            return id != null ? id.equals(that.id) : that.id == null;
        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }
    }


}
