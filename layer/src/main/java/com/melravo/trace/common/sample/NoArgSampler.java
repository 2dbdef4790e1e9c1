package com.melravo.trace.common.sample;

/**
 * Represents a sampler that does not depend on any input.
 */
public interface NoArgSampler extends Sampler {

    /**
     * Determine whether a data should be sampled.
     * @return true if the data should be sampled; false otherwise.
     */
    boolean isSampled();

    /**
     * The argument is ignored, so any input, including null, gives the same answer as isSampled().
     */
    @Override
    default boolean isSampled(Object arg)
    {
        return isSampled();
    }
}
