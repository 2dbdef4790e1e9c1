/*
 * Checks each sampler on its own. A count-based sampler samples one call in every freq, and a
 * time-based one samples once per period. A composite asks every sampler and joins the answers
 * with AND or OR. A thread-local sampler builds a separate sampler for each thread from a factory.
 * A delegating sampler answers "sampled" when it has no delegate, and also when it is asked again
 * from inside its own delegate on the same thread.
 */
package com.melravo.trace.common.sample;

import com.melravo.trace.common.factory.Factory;
import com.melravo.trace.common.sample.impl.CompositeSampler;
import com.melravo.trace.common.sample.impl.CompositeSampler.SamplerCompositionOperator;
import com.melravo.trace.common.sample.impl.CountAwareSampler;
import com.melravo.trace.common.sample.impl.DelegatedSampler;
import com.melravo.trace.common.sample.impl.ThreadLocalSampler;
import com.melravo.trace.common.sample.impl.TimeAwareSampler;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SamplersTest {

    @Test
    public void countAwareSamplerSamplesOneOfEveryCountFreq() {
        // With a freq of 3, calls 1 and 4 are sampled and calls 2 and 3 are not.
        CountAwareSampler sampler = new CountAwareSampler(3);
        assertTrue(sampler.isSampled());
        assertFalse(sampler.isSampled());
        assertFalse(sampler.isSampled());
        assertTrue(sampler.isSampled());

        // Starting at a count of 2 shifts the cycle: the first call is not sampled and the second
        // is.
        CountAwareSampler fromInitialCount = new CountAwareSampler(2, 3);
        assertFalse(fromInitialCount.isSampled());
        assertTrue(fromInitialCount.isSampled());
    }

    @Test
    public void timeAwareSamplerSamplesOncePerPeriod() throws InterruptedException {
        TimeAwareSampler sampler = new TimeAwareSampler(50);
        assertTrue(sampler.isSampled());
        assertFalse(sampler.isSampled());
        // Sleeping 60 ms takes the clock past the period of 50, so the next call is sampled again.
        Thread.sleep(60);
        assertTrue(sampler.isSampled());
        // Starting the period now means nothing is sampled until the full 60000 has passed.
        assertFalse(new TimeAwareSampler(System.currentTimeMillis(), 60000).isSampled());
    }

    @Test
    public void compositeSamplerAsksEverySamplerWithAndOr() {
        Sampler<Object> yes = arg -> true;
        Sampler<Object> no = arg -> false;
        CountAwareSampler counting = new CountAwareSampler(2);
        // Every sampler is asked, even once the result is settled. Here counting gives its first
        // answer, true, which the AND with no turns into false.
        assertFalse(new CompositeSampler(SamplerCompositionOperator.AND, no, counting).isSampled(null));
        assertFalse(new CompositeSampler(SamplerCompositionOperator.AND, yes, counting).isSampled(null));
        assertTrue(new CompositeSampler(SamplerCompositionOperator.OR, no, yes).isSampled(null));
        // An OR with no samplers at all yields false.
        assertFalse(new CompositeSampler(SamplerCompositionOperator.OR).isSampled(null));
    }

    @Test
    public void threadLocalSamplerKeepsOneSamplerPerThread() throws InterruptedException {
        // The factory builds a new CountAwareSampler(2) for each thread that asks.
        Factory<Sampler> samplerFactory = () -> new CountAwareSampler(2);
        ThreadLocalSampler sampler = new ThreadLocalSampler(samplerFactory);
        assertTrue(sampler.isSampled(null));
        assertFalse(sampler.isSampled(null));

        AtomicBoolean sampledOnOtherThread = new AtomicBoolean();
        // The other thread gets its own fresh sampler, so its first call is sampled even though
        // the main thread's sampler has just said no.
        Thread other = new Thread(() -> sampledOnOtherThread.set(sampler.isSampled(null)));
        other.start();
        other.join();
        assertTrue(sampledOnOtherThread.get());
    }

    @Test
    public void delegatedSamplerAsksItsDelegateOnce() {
        DelegatedSampler<String> sampler = new DelegatedSampler<>(null);
        // With no delegate the answer is "sampled".
        assertTrue(sampler.isSampled("a"));

        sampler.setDelegatedSampler(arg -> arg.equals("b"));
        assertFalse(sampler.isSampled("a"));
        assertTrue(sampler.isSampled("b"));

        // A delegate that asks the sampler again on the same thread gets a "sampled" answer instead of a loop
        sampler.setDelegatedSampler(arg -> sampler.isSampled(arg) && arg.equals("b"));
        // The inner call returns true, and then "a".equals("b") is false, so the result is false
        // without any recursion.
        assertFalse(sampler.isSampled("a"));
    }
}
