package com.melravo.trace.common.sample.impl;

import com.melravo.trace.common.factory.Factory;
import com.melravo.trace.common.sample.Sampler;

import java.util.function.Supplier;

/**
 * Represents a sampler that holds a thread local sampler which
 * maintains the sampling information per-thread.
 */
public class ThreadLocalSampler implements Sampler
{
    /**
     * Each thread gets its own sampler, created on that thread's first isSampled call. State such
     * as counters is therefore kept per thread.
     */
    private final ThreadLocal<Sampler> threadLocalSampler;

    /**
     * Constructs a thread-local sampler, wrapping a supplier.
     * @param samplerSupplier the sampler supplier.
     */
    public ThreadLocalSampler(Supplier<Sampler> samplerSupplier)
    {
        this.threadLocalSampler = new ThreadLocal<Sampler>()
        {
            @Override
            protected Sampler initialValue()
            {
                // Called once per thread. If it returns null, isSampled throws
                // NullPointerException on that thread.
                return samplerSupplier.get();
            }
        };
    }

    /**
     * Constructs a thread-local sampler, wrapping a factory.
     * @param samplerFactory the sampler factory.
     */
    public ThreadLocalSampler(Factory<Sampler> samplerFactory)
    {
        this.threadLocalSampler = new ThreadLocal<Sampler>()
        {
            @Override
            protected Sampler initialValue()
            {
                // Same per-thread rule as the supplier form: create() runs once per thread, on
                // first use.
                return samplerFactory.create();
            }
        };
    }

    @Override
    public boolean isSampled(Object arg)
    {
        return this.threadLocalSampler.get().isSampled(arg);
    }
}
