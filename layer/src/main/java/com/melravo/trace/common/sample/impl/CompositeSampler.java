package com.melravo.trace.common.sample.impl;

import com.melravo.trace.common.sample.Sampler;

/**
 * Represents a composite sampler which composite two or more
 * samplers using the AND or OR operator.
 */
public class CompositeSampler implements Sampler
{
    /**
     * Types of operators to compose samplers.
     */
    public static enum SamplerCompositionOperator
    {
        AND, OR
    };

    /**
     * With an empty array, AND returns true and OR returns false.
     */
    private final Sampler[] samplers;
    private final SamplerCompositionOperator operator;

    /**
     * Constructs a composite sampler based on the specified operator and samplers.
     * @param operator the {@link SamplerCompositionOperator} to compose samplers.
     * @param samplers the samplers to be composed.
     */
    public CompositeSampler(SamplerCompositionOperator operator, Sampler... samplers)
    {
        this.samplers = samplers;
        this.operator = operator;
    }

    @Override
    public boolean isSampled(Object arg)
    {
        // Any operator other than AND, including null, takes the OR branch.
        if(this.operator == SamplerCompositionOperator.AND)
        {
            boolean isSampled = true;
            for (Sampler sampler : this.samplers)
            {
                // &= and |= do not short-circuit, so every sampler is called on every check.
                // Stateful samplers such as CountAwareSampler advance even after the result is
                // already decided.
                isSampled &= sampler.isSampled(arg);
            }
            return isSampled;
        }
        else
        {
            boolean isSampled = false;
            for (Sampler sampler : this.samplers)
            {
                isSampled |= sampler.isSampled(arg);
            }
            return isSampled;
        }
    }
}
