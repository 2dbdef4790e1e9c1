package com.melravo.trace.common.sample.impl;

import com.melravo.trace.common.sample.NoArgSampler;
import com.melravo.trace.common.util.PropertyUtils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Represents a time-aware sampler which determines whether a data
 * should be sampled based on the time passed since the last point.
 * At most one piece of data can be sampled during a period as
 * defined by the {@link TimeAwareSampler#timeFreq} parameter.
 *
 * CountAwareSampler and {@link TimeAwareSampler} can be used
 * together for limiting the number of samples per time slot.
 */
public class TimeAwareSampler implements NoArgSampler
{
    /**
     * 5 * 60 * 1000 ms is 300000 ms, or five minutes. The value is read once at class load.
     */
    private static final long DEFAULT_TIME_FREQ = PropertyUtils.getLongProperty("melravo.sampler.timeaware.timefreq", 5 * 60 * 1000L);

    private final long timeFreq;

    private final AtomicLong latestTime;

    /**
     * Constructs a time-aware sampler which samples one piece of data
     * every <code>DEFAULT_TIME_FREQ</code> millisecond.
     */
    public TimeAwareSampler()
    {
        this(DEFAULT_TIME_FREQ);
    }

    /**
     * Constructs a time-aware sampler which samples one piece of data
     * every <code>timeFreq</code> millisecond.
     * @param timeFreq time between two consecutive samples.
     */
    public TimeAwareSampler(long timeFreq)
    {
        this.timeFreq = timeFreq;
        // latestTime starts at 0, so the first call samples whenever the clock is more than
        // timeFreq ms past the epoch.
        this.latestTime = new AtomicLong(0L);
    }

    /**
     * Constructs a time-aware sampler which samples one piece of data
     * every <code>timeFreq</code> millisecond from a initial time defined
     * by <code>initialTime</code> millisecond.
     * @param initialTime the initial time used for the calculation.
     * @param timeFreq time between two consecutive samples.
     */
    public TimeAwareSampler(long initialTime, long timeFreq)
    {
        this.timeFreq = timeFreq;
        this.latestTime = new AtomicLong(initialTime);
    }

    /**
     * Determine whether data should be sampled. One piece of data
     * every <code>timeFreq</code> millisecond will be sampled.
     * @see NoArgSampler#isSampled()
     */
    public boolean isSampled()
    {
        boolean updated;
        do
        {
            long currentTimeValue = System.currentTimeMillis();
            long latestTimeValue = this.latestTime.longValue();

            // The test is strictly greater. Example: with timeFreq 300000 and a sample at t=1000,
            // a call at t=301000 is rejected and one at t=301001 is sampled.
            if(currentTimeValue <= latestTimeValue + this.timeFreq)
            {
                return false;
            }
            // Only one thread can move latestTime from the value it read. A thread that loses
            // retries, sees the newer time and returns false, so each window gives at most one
            // sample.
            updated = this.latestTime.compareAndSet(latestTimeValue, currentTimeValue);
        }
        while (!updated);

        return true;
    }
}
