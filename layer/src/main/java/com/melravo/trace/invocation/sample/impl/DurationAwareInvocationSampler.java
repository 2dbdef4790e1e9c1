package com.melravo.trace.invocation.sample.impl;

import com.melravo.trace.invocation.model.Invocation;
import com.melravo.trace.invocation.sample.InvocationSampler;

/**
 * An {@link InvocationSampler} that samples invocations according to a certain threshold of duration.
 */
public class DurationAwareInvocationSampler implements InvocationSampler {
  private final long duration;
  private final boolean longerThan;

  /**
   * The default ctor that samples invocations with a duration longer than the provided {@code duration} param.
   *
   * @param duration The threshold of duration in milliseconds.
   */
  public DurationAwareInvocationSampler(long duration) {
    this.duration = duration;
    this.longerThan = true;
  }

  /**
   * The custom ctor that samples invocations with a duration longer than (or equal to or shorter than) the provided {@code duration} param.
   *
   * @param duration The threshold of duration in milliseconds.
   * @param longerThan The sampling case; when true, invocations longer than the threshold are sampled, otherwise invocations with a duration equal to or shorter than the threshold are sampled.
   */
  public DurationAwareInvocationSampler(long duration, boolean longerThan) {
    this.duration = duration;
    this.longerThan = longerThan;
  }

  @Override
  public boolean isSampled(Invocation invocation) {
    // A null invocation is never sampled, in either mode.
    if(invocation != null) {
      // The two modes are exact complements. With a threshold of 100, a duration of 100 is sampled
      // only when longerThan is false, and 101 only when it is true.
      if (longerThan) {
        return invocation.getDuration() > duration;
      } else {
        return invocation.getDuration() <= duration;
      }
    }
    return false;
  }
}
