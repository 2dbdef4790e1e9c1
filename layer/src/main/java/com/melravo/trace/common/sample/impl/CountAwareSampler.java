package com.melravo.trace.common.sample.impl;

import com.melravo.trace.common.sample.NoArgSampler;
import com.melravo.trace.common.util.PropertyUtils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Represents a count-aware sampler which determines whether a data should
 * be sampled based on its index. If <code>x</code> pieces of data are
 * put into the sampler using the {@link CountAwareSampler#isSampled()}
 * method in sequence, only the <code>f(x - n)</code> pieces will be sampled,
 * where <code>f</code> is the reduction function indicating a non-negative
 * integer and n is the initial count, normally, <code>n</code> is 0.
 */
public class CountAwareSampler implements NoArgSampler
{

    /**
     * Read once when the class loads. Later property changes do not affect the default.
     */
    private static final long DEFAULT_COUNT_FREQ = PropertyUtils.getLongProperty("melravo.sampler.countaware.countfreq", 100L);

    private final long countFreq;

    private final AtomicLong counter;

    /**
     * Constructs a count-aware sampler which samples 1 out of every
     * <code>DEFAULT_COUNT_FREQ</code> pieces of data.
     */
    public CountAwareSampler()
    {
        this(DEFAULT_COUNT_FREQ);
    }

    /**
     * Constructs a count-aware sampler which samples 1 out of every
     * <code>countFreq</code> pieces of data.
     * @param countFreq the number of data after which a data is sampled.
     */
    public CountAwareSampler(long countFreq)
    {
        this.countFreq = countFreq;
        // Starting at 0 makes the first call sampled.
        this.counter = new AtomicLong(0L);
    }

    /**
     * Constructs a count-aware sampler which samples 1 out of every
     * <code>countFreq</code> pieces of data, starts from an initial count.
     * @param initialCount the initial number of data.
     * @param countFreq the number of data after which a data is sampled.
     */
    public CountAwareSampler(long initialCount, long countFreq)
    {
        this.countFreq = countFreq;
        // Example: initialCount 5 and countFreq 10 sample the 6th call (counter 10), then the
        // 16th, then the 26th.
        this.counter = new AtomicLong(initialCount);
    }

    /**
     * Determine whether data should be sampled. 1 out of every <code>countFreq</code>
     * pieces of data will be sampled.
     * @see NoArgSampler#isSampled()
     */
    public boolean isSampled()
    {
        // getAndIncrement gives each concurrent caller its own index. Example: with countFreq 100
        // from 0, calls 1, 101 and 201 are sampled. A countFreq of 0 throws ArithmeticException.
        return counter.getAndIncrement() % countFreq == 0L;
    }
}
