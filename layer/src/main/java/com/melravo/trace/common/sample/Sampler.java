package com.melravo.trace.common.sample;

/**
 * Represents a sampler which determines whether a data should
 * be sampled based on the input.
 * @param <A> the type of the input to the sampler.
 */
public interface Sampler<A> {

    /**
     * Determine whether a data should be sampled.
     * @param arg the input to the sampler.
     * @return true if the data should be sampled; false otherwise.
     */
    boolean isSampled(A arg);
}
