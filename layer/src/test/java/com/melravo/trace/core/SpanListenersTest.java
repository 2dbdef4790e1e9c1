/*
 * Registers span listeners on a tracer and watches their effects on spans. A tag injector adds
 * tags either when init completes or when the span finishes. An error injector throws a configured
 * or default exception when init completes, subject to a percentage. A filtering listener relays
 * only spans that match at least one of its filters. The last test builds listeners from JSON
 * system properties, some of them compressed, and skips unknown types.
 */
package com.melravo.trace.core;

import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.core.scope.impl.ThreadLocalMelravoScopeManager;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanListener;
import com.melravo.trace.core.span.impl.ErrorInjectorSpanListener;
import com.melravo.trace.core.span.impl.FilteringSpanListener;
import com.melravo.trace.core.span.impl.StandardMelravoSpanRecorder;
import com.melravo.trace.core.span.impl.StandardMelravoTracer;
import com.melravo.trace.core.span.impl.TagInjectorSpanListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SpanListenersTest {

    /**
     * JUnit 4 creates a new instance for each test, so listeners registered in one test do not
     * carry over to the next.
     */
    private final MelravoTracer tracer = new StandardMelravoTracer(null, new ThreadLocalMelravoScopeManager(),
            new StandardMelravoSpanRecorder(), null, null, null);

    @Test
    public void tagInjectorTagsOnInitOrOnFinish() {
        // false means the tag is added when init completes. The true on the next line defers it
        // until the span finishes.
        tracer.registerSpanListener(new TagInjectorSpanListener(false, Collections.singletonMap("team", "a")));
        tracer.registerSpanListener(new TagInjectorSpanListener(true, Collections.singletonMap("stage", "b")));
        MelravoSpan span = tracer.buildSpan("span").start();

        span.initCompleted();
        assertEquals("a", span.getTag("team"));
        assertNull(span.getTag("stage"));

        span.finish();
        assertEquals("b", span.getTag("stage"));
    }

    @Test
    public void errorInjectorThrowsItsErrorThroughTheSpan() {
        // The injector throws from initCompleted, and the exception propagates to the caller.
        tracer.registerSpanListener(ErrorInjectorSpanListener.builder()
                .errorType(IllegalStateException.class).errorMessage("boom").build());
        MelravoSpan span = tracer.buildSpan("span").start();
        try {
            span.initCompleted();
            fail("The injected error should be thrown");
        } catch (IllegalStateException e) {
            assertEquals("boom", e.getMessage());
        }

        // Clearing the listeners stops the earlier injector from firing before the new one.
        tracer.clearSpanListeners();
        // With no error type set, a plain RuntimeException is thrown, checked by its exact class.
        tracer.registerSpanListener(ErrorInjectorSpanListener.builder().errorMessage("default").build());
        try {
            tracer.buildSpan("span").start().initCompleted();
            fail("The default error should be thrown");
        } catch (RuntimeException e) {
            assertEquals(RuntimeException.class, e.getClass());
            assertEquals("default", e.getMessage());
        }

        tracer.clearSpanListeners();
        // A percentage of 0 never injects, so the initCompleted call below returns normally.
        tracer.registerSpanListener(ErrorInjectorSpanListener.builder()
                .errorType(IllegalStateException.class).injectPercentage(0).build());
        tracer.buildSpan("span").start().initCompleted();
        try {
            // The range is checked in build, so 101 is refused before any span is involved.
            ErrorInjectorSpanListener.builder().injectPercentage(101).errorType(RuntimeException.class).build();
            fail("A percentage over 100 should be refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void filteringListenerRelaysOnlyMatchingSpans() {
        List<String> finished = new ArrayList<>();
        MelravoSpanListener recording = new MelravoSpanListener() {
            @Override
            public void onSpanFinished(MelravoSpan span) {
                finished.add(span.getOperationName());
            }
        };
        // Filters are OR-ed together. query matches by class name and get matches by its db tag;
        // call matches neither, so it is not relayed.
        tracer.registerSpanListener(FilteringSpanListener.builder().listener(recording)
                .filter(FilteringSpanListener.filterBuilder().className("Jdbc").build())
                .filter(FilteringSpanListener.filterBuilder().tag("db", "redis").build())
                .build());

        tracer.buildSpan("query").withClassName("Jdbc").start().finish();
        tracer.buildSpan("get").withClassName("Redis").withTag("db", "redis").start().finish();
        tracer.buildSpan("call").withClassName("Http").start().finish();

        assertEquals(java.util.Arrays.asList("query", "get"), finished);
    }

    @Test
    public void listenersAreConfiguredByProperties() throws Exception {
        // Each config names a listener type and its settings. The filtering listener nests a tag
        // injector as its target listener.
        String tagInjector = "{\"type\":\"TagInjectorSpanListener\",\"config\":{\"tags\":{\"team\":\"a\"}}}";
        String filtering = "{\"type\":\"FilteringSpanListener\",\"config\":{"
                + "\"listener\":{\"type\":\"TagInjectorSpanListener\",\"config\":{\"tags\":{\"jdbc\":true}}},"
                + "\"filters\":[{\"className\":\"Jdbc\"}]}}";
        System.setProperty("melravo.trace.span.listenerconfig", tagInjector);
        // The second key holds the compressed and encoded form of the JSON, and it is still read.
        System.setProperty("melravo.trace.span.listenerconfig.2", StringUtils.compressAndEncode(filtering));
        // An unknown listener type is skipped, which is why only 2 listeners are registered.
        System.setProperty("melravo.trace.span.listenerconfig.3", "{\"type\":\"NoSuchListener\",\"config\":{}}");
        try {
            for (MelravoSpanListener listener : TraceSupport.discoverSpanListenersFromConfigurations()) {
                tracer.registerSpanListener(listener);
            }
        } finally {
            // The properties are cleared in finally so that they cannot affect later tests.
            System.clearProperty("melravo.trace.span.listenerconfig");
            System.clearProperty("melravo.trace.span.listenerconfig.2");
            System.clearProperty("melravo.trace.span.listenerconfig.3");
        }
        assertEquals(2, tracer.getSpanListeners().size());

        MelravoSpan jdbc = tracer.buildSpan("query").withClassName("Jdbc").start();
        MelravoSpan http = tracer.buildSpan("call").withClassName("Http").start();
        jdbc.initCompleted();
        http.initCompleted();
        // The top-level injector tags every span, but the nested one applies only to Jdbc spans.
        // So http gets team but not jdbc.
        assertEquals("a", http.getTag("team"));
        assertNull(http.getTag("jdbc"));
        assertTrue(jdbc.getTag("jdbc"));
    }
}
