/*
 * Checks that wrappers for runnables, callables, suppliers, executors and queues carry the span
 * active at the time of wrapping or enqueueing over to another thread and activate it there. Each
 * task wrapper leaves the worker with no active span once it has run. Queues do the opposite: the
 * span of the last item taken stays active on the taking thread, replacing the span of any item
 * taken earlier. The tracer is local to the thread, so the single-thread executor serves as the
 * other side.
 */
package com.melravo.trace.core;

import com.melravo.trace.core.concurrent.TraceAwareBlockingQueue;
import com.melravo.trace.core.concurrent.TraceAwareCallable;
import com.melravo.trace.core.concurrent.TraceAwareExecutor;
import com.melravo.trace.core.concurrent.TraceAwareQueue;
import com.melravo.trace.core.concurrent.TraceAwareRunnable;
import com.melravo.trace.core.concurrent.TraceAwareSupplier;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.core.scope.impl.ThreadLocalMelravoScopeManager;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.impl.StandardMelravoSpanRecorder;
import com.melravo.trace.core.span.impl.StandardMelravoTracer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class TraceAwareConcurrencyTest {

    private final MelravoTracer tracer = new StandardMelravoTracer(null, new ThreadLocalMelravoScopeManager(),
            new StandardMelravoSpanRecorder(), null, null, null);
    /**
     * A single worker thread makes tasks run in order on one thread. That lets a later task
     * observe the span state left by an earlier one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicReference<MelravoSpan> seen = new AtomicReference<>();

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    private void recordActiveSpan() {
        seen.set(tracer.activeSpan());
    }

    @Test
    public void wrappersCarryTheActiveSpanToAnotherThread() throws Exception {
        MelravoSpan span = tracer.buildSpan("parent").start();
        try (MelravoScope ignored = tracer.activateSpan(span)) {
            // The wrapper is built while span is active and then runs on the worker, where it sees
            // the same span.
            executor.submit(new TraceAwareRunnable(this::recordActiveSpan, tracer)).get();
            assertSame(span, seen.getAndSet(null));

            assertSame(span, executor.submit(new TraceAwareCallable<>(() -> tracer.activeSpan(), tracer)).get());

            assertSame(span, CompletableFuture.supplyAsync(
                    new TraceAwareSupplier<>(() -> tracer.activeSpan(), tracer), executor).get());

            new TraceAwareExecutor(executor, tracer).execute(this::recordActiveSpan);
            // execute does not wait. This empty task queues behind the wrapped one on the same
            // thread, so its get guarantees the wrapped task has run.
            executor.submit(() -> { }).get();
            assertSame(span, seen.getAndSet(null));
        }
        // After all the wrapped tasks, a plain task on the worker sees no active span, so each
        // wrapper cleaned up after itself.
        executor.submit(this::recordActiveSpan).get();
        assertNull(seen.get());
    }

    @Test
    public void queuesActivateTheSpanOfTheProducerOnTake() throws Exception {
        // The producer's active span is captured when put or offer is called, not when the queue
        // is created.
        TraceAwareBlockingQueue<String> blockingQueue = new TraceAwareBlockingQueue<>(new LinkedBlockingQueue<>(), tracer);
        TraceAwareQueue<String> queue = new TraceAwareQueue<>(new ConcurrentLinkedQueue<>(), tracer);
        MelravoSpan span = tracer.buildSpan("producer").start();
        try (MelravoScope ignored = tracer.activateSpan(span)) {
            blockingQueue.put("item");
            queue.offer("item");
        }

        assertSame("item", executor.submit(() -> blockingQueue.poll(1, TimeUnit.SECONDS)).get());
        executor.submit(this::recordActiveSpan).get();
        // After the poll, the producer's span is still active on the worker thread, so the next
        // task on that thread sees it.
        assertSame(span, seen.getAndSet(null));

        // A separate executor gives the plain queue a thread that the blocking queue has not
        // touched.
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            assertSame("item", other.submit(queue::poll).get());
            assertSame(span, other.submit(tracer::activeSpan).get());
        } finally {
            other.shutdownNow();
        }
    }

    @Test
    public void queuesKeepOnlyTheLastTakenSpanActive() throws Exception {
        TraceAwareBlockingQueue<String> queue = new TraceAwareBlockingQueue<>(new LinkedBlockingQueue<>(), tracer);
        // Each item is put under its own span, which is active only for that put.
        for (String name : new String[] {"first", "second", "third"}) {
            try (MelravoScope ignored = tracer.activateSpan(tracer.buildSpan(name).start())) {
                queue.put(name);
            }
        }
        queue.take();
        queue.take();
        // After taking first and then second, only second's span is active.
        assertEquals("second", tracer.activeSpan().getOperationName());
        // Closing that one scope leaves no active span, so first's scope was not kept underneath
        // second's.
        tracer.scopeManager().active().close();
        assertNull(tracer.activeSpan());

        List<String> drained = new ArrayList<>();
        // drainTo moves the one item left and returns the count, 1.
        assertEquals(1, queue.drainTo(drained, Integer.MAX_VALUE));
        assertEquals(Arrays.asList("third"), drained);
    }
}
