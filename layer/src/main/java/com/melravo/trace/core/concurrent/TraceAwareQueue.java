/*
 * Queue decorator that stores each inserted element wrapped with the span active on the inserting
 * thread. When an element is read back, that span is activated on the reading thread. remove,
 * poll, element, peek and the iterator go through unwrap, and each scope it opens is kept in a
 * per-thread slot and closed by the next unwrap on that thread. toArray strips wrappers without
 * activating spans. Lookups wrap their argument and rely on WrappedElement equality, which
 * compares only the inner element.
 */
package com.melravo.trace.core.concurrent;

import com.melravo.trace.core.MelravoTracer;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.core.span.MelravoSpan;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

public class TraceAwareQueue<E> implements Queue<E> {
    /**
     * Readers accept both WrappedElement and other objects from this delegate; the latter are
     * returned unchanged.
     */
    protected final Queue delegate;
    protected final MelravoTracer tracer;
    /**
     * The scope that unwrap last activated on each thread, closed by the next unwrap.
     */
    protected final ThreadLocal<MelravoScope> unwrappedScope = new ThreadLocal<>();

    public TraceAwareQueue(final Queue delegate) {
        this.delegate = delegate;
        this.tracer = TraceSupport.getTracer();
    }

    public TraceAwareQueue(final Queue delegate, final MelravoTracer tracer) {
        this.delegate = delegate;
        this.tracer = tracer;
    }

    /**
     * Pairs an element with the span captured at insertion, which is null when no span was active.
     */
    protected class WrappedElement {
        protected final E element;
        protected final MelravoSpan span;

        protected WrappedElement(final E element, final MelravoSpan span) {
            this.element = element;
            this.span = span;
        }

        /**
         * Equality ignores the span, so a lookup wrapper built under the current span matches a
         * stored wrapper of the same element inserted under another span.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o != null && getClass() == o.getClass()) {
                final WrappedElement that = (WrappedElement) o;
                return Objects.equals(element, that.element);
            }
            return false;
        }

        /**
         * Hashes only the element, to stay consistent with equals; a null element makes this throw
         * NullPointerException.
         */
        @Override
        public int hashCode() {
            return element.hashCode();
        }
    }

    protected class WrapAwareIterator implements Iterator<E> {
        private final Iterator<WrappedElement> iter;

        protected WrapAwareIterator(final Iterator<WrappedElement> iter) {
            this.iter = iter;
        }

        @Override
        public boolean hasNext() {
            return iter.hasNext();
        }

        @Override
        public E next() {
            return unwrap(iter.next());
        }
    }

    /**
     * Reads the calling thread's active span at this moment, which may be null.
     */
    protected WrappedElement wrap(final Object element) {
        final MelravoSpan span = tracer.activeSpan();
        return new WrappedElement((E) element, span);
    }

    /**
     * Every element shares one span read once up front, and the list is sized to the input.
     */
    protected Collection<WrappedElement> wrapAll(final Collection elements) {
        final MelravoSpan span = tracer.activeSpan();
        final List<WrappedElement> wrappedElements = new ArrayList(elements.size());
        for (final Object element : elements) {
            final WrappedElement wrappedElement = new WrappedElement((E) element, span);
            wrappedElements.add(wrappedElement);
        }
        return wrappedElements;
    }

    /**
     * Raw elements, inserted without wrapping, are returned as they are; the scope activated for a
     * wrapped element stays open until the next wrapped element is unwrapped on the same thread.
     */
    protected E unwrap(final Object element) {
        if (element instanceof TraceAwareQueue.WrappedElement) {
            final WrappedElement wrappedElement = (WrappedElement) element;
            // Closing the previous scope first keeps at most one unwrap scope open per thread.
            // Example: poll A then poll B on one thread closes A's scope before B's span is
            // activated.
            final MelravoScope previousScope = unwrappedScope.get();
            if (previousScope != null) {
                previousScope.close();
            }
            unwrappedScope.set(wrappedElement.span != null ? tracer.scopeManager().activate(wrappedElement.span, false) : null);
            return wrappedElement.element;
        }
        return (E) element;
    }

    /**
     * Returns a new array of the same length with wrappers replaced by their elements, without
     * activating spans.
     */
    protected Object[] unwrapAll(final Object[] wrappedElements) {
        final Object[] elements = new Object[wrappedElements.length];
        for (int i = 0; i < wrappedElements.length; i++) {
            final Object wrappedElement = wrappedElements[i];
            if (wrappedElement instanceof TraceAwareQueue.WrappedElement) {
                elements[i] = ((WrappedElement) wrappedElement).element;
            } else {
                elements[i] = wrappedElement;
            }
        }
        return elements;
    }

    @Override
    public boolean offer(final E e) {
        return delegate.offer(wrap(e));
    }

    @Override
    public E remove() {
        return unwrap(delegate.remove());
    }

    @Override
    public E poll() {
        return unwrap(delegate.poll());
    }

    @Override
    public E element() {
        return unwrap(delegate.element());
    }

    @Override
    public E peek() {
        // peek also activates the element's span, although the element stays queued; on an empty
        // queue, null passes through.
        return unwrap(delegate.peek());
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    /**
     * Wrapping o lets the delegate's equals comparison against stored wrappers match on the
     * element alone; the same holds for remove and the bulk methods.
     */
    @Override
    public boolean contains(final Object o) {
        return delegate.contains(wrap(o));
    }

    @Override
    public Iterator<E> iterator() {
        return new WrapAwareIterator(delegate.iterator());
    }

    @Override
    public Object[] toArray() {
        return unwrapAll(delegate.toArray());
    }

    @Override
    public <T> T[] toArray(T[] a) {
        // When a is large enough it is filled in place, and a null is written after the last
        // element.
        final Object[] array = toArray();
        // Example: with 3 elements, an a of length 2 is replaced by a new array of length 3, while
        // an a of length 5 is kept, filled at 0 to 2, with null at 3.
        if (a.length <= array.length) {
            a = (T[]) Array.newInstance(a.getClass().getComponentType(), array.length);
        }
        for (int i = 0; i < array.length; i++) {
            a[i] = (T) array[i];
        }
        if (a.length > array.length) {
            a[array.length] = null;
        }
        return a;
    }

    @Override
    public boolean add(final E e) {
        return delegate.add(wrap(e));
    }

    @Override
    public boolean remove(final Object o) {
        return delegate.remove(wrap(o));
    }

    @Override
    public boolean containsAll(final Collection<?> c) {
        return delegate.containsAll(wrapAll(c));
    }

    @Override
    public boolean addAll(final Collection<? extends E> c) {
        return delegate.addAll(wrapAll(c));
    }

    @Override
    public boolean removeAll(final Collection<?> c) {
        return delegate.removeAll(wrapAll(c));
    }

    @Override
    public boolean retainAll(final Collection<?> c) {
        return delegate.retainAll(wrapAll(c));
    }

    @Override
    public void clear() {
        delegate.clear();
    }
}
