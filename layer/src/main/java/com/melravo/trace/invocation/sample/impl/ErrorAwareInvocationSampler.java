package com.melravo.trace.invocation.sample.impl;

import com.melravo.trace.invocation.model.Invocation;
import com.melravo.trace.invocation.sample.InvocationSampler;

/**
 * An {@link InvocationSampler} that samples (occurred) invocations when they are erroneous, which is mostly useful in collecting invocation data
 * only when there is an error.
 */
public class ErrorAwareInvocationSampler implements InvocationSampler {

  @Override
  public boolean isSampled(Invocation invocation) {
    // A null invocation is never sampled. Otherwise the decision rests on the error flag alone.
    if(invocation != null) {
      return invocation.isErroneous();
    }
    return false;
  }
}
