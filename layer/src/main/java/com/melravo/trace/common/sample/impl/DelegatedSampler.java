package com.melravo.trace.common.sample.impl;

import com.melravo.trace.common.sample.Sampler;

/**
 * Represents a delegated sampler which determines whether
 * a data should be sampled using the delegated sampler that
 * can be updated dynamically as needed.
 * @param <A> the type of the input to the sampler.
 */
public class DelegatedSampler<A> implements Sampler<A>
{
    /**
     * Per-thread flag set while isSampled is running on this thread.
     */
    private final ThreadLocal<Boolean> threadLocalSamplerInUse = new ThreadLocal<>();

    /**
     * volatile so that a sampler set on one thread is seen by other threads on their next call.
     */
    private volatile Sampler<A> delegatedSampler;

    /**
     * Constructs a delegated sampler which delegates to another sampler
     * to sample data.
     * @param delegatedSampler the delegated sampler.
     */
    public DelegatedSampler(Sampler<A> delegatedSampler)
    {
        this.delegatedSampler = delegatedSampler;
    }

    /**
     * Get the delegated sampler.
     * @return the delegated sampler.
     */
    public Sampler<A> getDelegatedSampler()
    {
        return this.delegatedSampler;
    }

    /**
     * Set the delegated sampler.
     * @param delegatedSampler the delegated sampler.
     */
    public void setDelegatedSampler(Sampler<A> delegatedSampler)
    {
        if(delegatedSampler instanceof DelegatedSampler)
        {
            // Nested delegated samplers are not rejected.
        }
        this.delegatedSampler = delegatedSampler;
    }

    @Override
    public boolean isSampled(A arg)
    {
        // Guard against re-entrant sampling on the same thread.
        if(Boolean.TRUE.equals(threadLocalSamplerInUse.get()))
        {
            // A nested call on the same thread, such as one from inside the delegate, is sampled
            // without calling the delegate again. This stops unbounded recursion.
            return true;
        }
        threadLocalSamplerInUse.set(true);
        try
        {
            // Read once so that a concurrent setDelegatedSampler cannot swap the sampler between
            // the null check and the call.
            Sampler<A> sampler = this.delegatedSampler;
            if(sampler == null)
            {
                // With no delegate, everything is sampled.
                return true;
            }
            return sampler.isSampled(arg);
        }
        finally
        {
            // Clearing the flag in finally covers the case where the delegate throws. Otherwise
            // later calls on this thread would be treated as nested.
            this.threadLocalSamplerInUse.remove();
        }
    }
}
