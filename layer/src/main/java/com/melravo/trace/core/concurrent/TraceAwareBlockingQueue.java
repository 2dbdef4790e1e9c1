/*
 * Adds the blocking operations to the trace-aware queue. put and timed offer store each element
 * wrapped with the span active on the inserting thread. take and timed poll return it through
 * unwrap, which activates that span on the removing thread. drainTo moves elements out without
 * activating any span.
 */
package com.melravo.trace.core.concurrent;

import com.melravo.trace.core.MelravoTracer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class TraceAwareBlockingQueue<E> extends TraceAwareQueue<E> implements BlockingQueue<E> {

    /**
     * Same object as the superclass delegate, held here with the blocking type so blocking calls
     * need no cast.
     */
    private final BlockingQueue delegate;

    public TraceAwareBlockingQueue(final BlockingQueue delegate) {
        super(delegate);
        this.delegate = delegate;
    }

    public TraceAwareBlockingQueue(final BlockingQueue delegate, final MelravoTracer tracer) {
        super(delegate, tracer);
        this.delegate = delegate;
    }

    @Override
    public void put(final E e) throws InterruptedException {
        delegate.put(wrap(e));
    }

    @Override
    public boolean offer(final E e, final long timeout, final TimeUnit unit) throws InterruptedException {
        return delegate.offer(wrap(e), timeout, unit);
    }

    @Override
    public E take() throws InterruptedException {
        // unwrap activates the stored span on the taking thread and keeps its scope open until the
        // next unwrap there, so that span stays active after take returns.
        return unwrap(delegate.take());
    }

    @Override
    public E poll(final long timeout, final TimeUnit unit) throws InterruptedException {
        // When the wait times out, the delegate returns null, and unwrap passes it through as
        // null.
        return unwrap(delegate.poll(timeout, unit));
    }

    @Override
    public int remainingCapacity() {
        return delegate.remainingCapacity();
    }

    @Override
    public int drainTo(final Collection<? super E> c) {
        // Drains into a scratch list first so that wrappers can be stripped before elements reach
        // c; unlike take, no span is activated.
        final List tempElements = new ArrayList();
        final int count = delegate.drainTo(tempElements);
        for (final Object element : tempElements) {
            if (element instanceof TraceAwareQueue.WrappedElement) {
                final WrappedElement wrappedElement = (WrappedElement) element;
                c.add(wrappedElement.element);
            } else {
                c.add((E) element);
            }
        }
        return count;
    }

    @Override
    public int drainTo(final Collection<? super E> c, final int maxElements) {
        // The initial list capacity is maxElements, capped at the queue's size, so a negative value
        // throws from ArrayList before the delegate is reached.
        final List tempElements = new ArrayList(Math.min(maxElements, delegate.size()));
        // Example: with 5 queued elements and maxElements 3, the list starts with capacity 3 and
        // the delegate moves at most 3 elements.
        final int count = delegate.drainTo(tempElements, maxElements);
        for (final Object element : tempElements) {
            if (element instanceof TraceAwareQueue.WrappedElement) {
                final WrappedElement wrappedElement = (WrappedElement) element;
                c.add(wrappedElement.element);
            } else {
                c.add((E) element);
            }
        }
        return count;
    }
}
