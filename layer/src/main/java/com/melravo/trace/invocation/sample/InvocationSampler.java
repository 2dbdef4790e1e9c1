/*
 * Fixes the generic Sampler type to Invocation, giving invocation samplers one shared type.
 */
package com.melravo.trace.invocation.sample;

import com.melravo.trace.common.sample.Sampler;
import com.melravo.trace.invocation.model.Invocation;

public interface InvocationSampler extends Sampler<Invocation> {
}
